/*
 * Holds one void method, named after the class, that ignores its two strings.
 */
package kmi.utilities;

class CD1P1FileCompare
{
	
	public void CD1P1FileCompare(String file, String compare)
	{
	}
}
