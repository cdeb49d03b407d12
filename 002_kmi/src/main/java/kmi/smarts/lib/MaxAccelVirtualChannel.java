/*
 * Abstract channel whose three calc methods return 0.0; VirtualChannel(int) just calls setType.
 */
package kmi.smarts.lib;

public abstract class MaxAccelVirtualChannel extends VirtualChannelObject
{
	public void VirtualChannel(int n)
	{
		setType(n);
	}

	double calcPfa()
	{
		return 0.0;
	}

	double calcPfv()
	{
		return 0.0;
	}

	double calcPid()
	{
		return 0.0;
	}
}
