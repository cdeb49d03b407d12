/*
 * Collects six-character tokens starting with 51 from lines typed on standard input and prints
 * them sorted and comma-separated. Input ends at end of stream, at a line beginning with DONE, or
 * silently on a read error. Tokens are split on spaces, underscores and equals signs, and
 * duplicates are kept.
 */
package kmi.utilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.StringTokenizer;
import java.util.Vector;

public class Q8SNExtract {
  String _snList = "";
  public Q8SNExtract(String[] args) {
    Vector snList = new Vector();
    BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
    System.out.print("Enter text now: ");
    String line;
    try  {
      while ( (line=br.readLine()) != null && !line.startsWith("DONE")) {
      	StringTokenizer st = new StringTokenizer(line, " _=");
      	while (st.hasMoreTokens()) {
      	  String s = st.nextToken();
      	  if (s.length() != 6) continue;
      	  if (s.startsWith("51")) snList.add(s);
      	  }
      	}
      }
    catch (IOException e) { }

    if (snList.size() > 1) {
      boolean moved = true;
      while (moved) {
        moved = false;
      	// Bubble sort: passes repeat until one makes no swap, giving ascending String order, e.g.
      	// 512000, 510001 becomes 510001, 512000.
      	for (int i=0; i<snList.size()-1; i++) {
      	  String s1 = (String) snList.get(i);
      	  String s2 = (String) snList.get(i+1);
      	  if (s1.compareTo(s2) > 0) {
      	    snList.set(i, s2);
      	    snList.set(i+1, s1);
            moved = true;
      	    }
      	  }
      	}
      }

    for (int i=0; i<snList.size(); i++) {
      String s = (String) snList.get(i);
      if (_snList.length() > 0) _snList = _snList + ",";
      _snList = _snList + s;
      }

    System.out.println(_snList);
    }

  public static void main(String[] args)
    {new Q8SNExtract(args);}
}
