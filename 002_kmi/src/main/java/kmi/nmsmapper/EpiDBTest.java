/*
 * Runs one EpiDB.epiModuleLookup from the constructor against epimodule.mdb with the three SN
 * numbers, then prints the returned Parameters, or a message when the lookup returns null.
 */
package kmi.nmsmapper;

import kmi.tools.Parameters;

public class EpiDBTest
 {
 static final String DBNAME = "epimodule.mdb";

 int[] SN = { 15360, 15361, 15362 };

 public EpiDBTest()
  {
  EpiDB epiDB = new EpiDB();

  Parameters results = epiDB.epiModuleLookup(DBNAME, SN);


  if (results != null)
   { System.out.println("Lookup results: " + results.toString()); }
  else { System.out.println("No valid result from DB lookup"); }
  }


 /*** Test method. **********************************************************/

 /**
  Do some tests
 */
 public static void main(String[] args)
  {
  EpiDBTest test = new EpiDBTest();
  }
 }
