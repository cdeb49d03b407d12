/*
 * Entry point whose main takes its arguments and does nothing.
 */
package kmi.utilities;

public class EtnaUnitTest
{
	public static void main(String[] args)
	{
	}
}
