/*
 * Holds a fixed build time string and build number, each returned unchanged by a static getter.
 */
package kmi.terminal;

public class KMITermBuild
{
	private static String _buildTime = "Fri Sep 20 09:14:00 2002";
	private static int _buildNumber = 23872;

	public static String getBuildTime()
	{
		return _buildTime;
	}

	public static int getBuildNumber()
	{
		return _buildNumber;
	}
}
