package kmi.utilities;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.StringTokenizer;

import kmi.tools.ConfigFile;
import kmi.tools.Misc;
import kmi.tools.SystemCall;

/**
 * This is just a test program to figure out inside/outside IP addresses.
 */
public class iftest
{
    /**
     * Holds the last address either lookup returned; each method sets it just before returning a
     * found address.
     */
    private static String _myIPAddr = null;

	//***********************************************************************

	public iftest(String[] args)
	{
        // Command-line arguments are ignored; both lookups run with their automatic checks.
        System.out.println("Inside: " + getMyInsideIPAddress(false));
        System.out.println("Outside: " + getMyOutsideIPAddress(null));
    }

	//***********************************************************************

	/**
	 * Get my inside IP address from the addresses of the local host name.
	 * If no usable address is found, the outside address is tried, and
	 * finally 127.0.0.1 is returned.
     *
	 * @param preferIPv6 try an IPv6 address first, then IPv4
	 * @return ip address (IPv6 or IPv4 based on preferences)
	 */
    public static final String getMyInsideIPAddress(boolean preferIPv6)
    {
        try
        {
            // On J9 the preferIPv6 flag is ignored, and only the text prefix "127.0." is rejected,
            // so an IPv6 address can be returned here.
            if (System.getProperty("java.vm.name").equalsIgnoreCase("J9"))
            {
                // try IPv4
                InetAddress []address = InetAddress.getAllByName(InetAddress.getLocalHost().getHostName());
                for (int i = 0; i < address.length; i++)
                {
                    String addr = address[i].getHostAddress();
                    System.out.println("iIP"+i+": "+addr);
                }

                for (int i = 0; i < address.length; i++)
                {
                    String addr = address[i].getHostAddress();
                    if (!addr.startsWith("127.0."))
                    {
                        _myIPAddr = addr;
                        return _myIPAddr;
                    }
                }
            }
            else
            {
                // If no non-loopback IPv6 address exists, this falls through to the IPv4 search
                // below.
                if (preferIPv6)
                {
                    // IPv6: you have to loop and pick proper hostname
                    InetAddress []address = Inet6Address.getAllByName(Inet6Address.getLocalHost().getHostName());
                    for (int i = 0; i < address.length; i++)
                    {
                        String addr = address[i].getHostAddress();
                        System.out.println("iIP"+i+": "+addr);
                    }

                    for (int i = 0; i < address.length; i++)
                    {
                        String addr = address[i].getHostAddress();
                        // take the first IPv6 address that is not the local loopback
                        if (address[i] instanceof Inet6Address && !address[i].isLoopbackAddress())
                        {
                            // Drop the scope id after '%', for example "fe80::1%7" becomes
                            // "fe80::1".
                            StringTokenizer st = new StringTokenizer(addr, "%"); // separate %7 address
                            _myIPAddr = st.nextToken();
                            return _myIPAddr;
                        }
                    }
                }

                // old version for IPv4
                InetAddress []address = InetAddress.getAllByName(InetAddress.getLocalHost().getHostName());
                for (int i = 0; i < address.length; i++)
                {
                    String addr = address[i].getHostAddress();
                    System.out.println("iIP"+i+": "+addr);
                }

                // return the first non-localloop address
                for (int i = 0; i < address.length; i++)
                {
                    String addr = address[i].getHostAddress();
                    if (address[i] instanceof Inet4Address && !address[i].isLoopbackAddress())
                    {
                        _myIPAddr = addr;
                        return _myIPAddr;
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Any lookup failure falls through to the outside lookup below.
            e.printStackTrace();
        }

        // still nothing
        String addr = getMyOutsideIPAddress(null);
        if (addr != null)
            return addr;

        // Last resort, so this method never returns null.
        return "127.0.0.1";
    }

    //***********************************************************************

	/**
	 * Get my IP.You won't get this normally from Java, so we read a config file.<br><br>
	 *
	 * This will read the external IP address from <b>./kmiipaddr_OS</b> depending
	 * on the OS you are running, or from OutsideIPAddr.cfg file on Windows. If either method fails
	 * then will return the first valid address available even if it is not external.
	 *
	 * @param addr preset IP address or null for autocheck
	 * @return the address used, or null if not found
	 */
	public static final String getMyOutsideIPAddress(String addr)
	{
		String IPADDR = "ipaddr";

		// A preset address is returned as given and does not update _myIPAddr.
		if (addr != null)
			return addr;

		if (!Misc.isWindows())
		{
			// Runs a program from the current working directory, named after the OS; only the
			// first output line is used.
			String f = "./kmiipaddr_"+Misc.getOSName();
			String ip[] = null;
			try
			{
				ip = SystemCall.runWithStdIO(f, null, null);
				if (ip != null && ip.length > 0 && ip[0].length() >= 7 && ip[0].length() <= 15)
				{
					System.out.println("kmiipaddr_"+Misc.getOSName()+": "+ip[0]);
					_myIPAddr = ip[0];
					return _myIPAddr;
				}
			}
			catch (Exception e)
			{
				// Falls through to the local host addresses below.
				System.err.println("Unable to execute "+f);
				// run local method...
			}
		}
		else
		{
			ConfigFile cf = new ConfigFile("OutsideIPAddr.cfg");
			try
			{
				cf.read();
				String ip = cf.getValue(IPADDR);
				if (ip != null && ip.length() >= 4)
				{
					System.out.println("OutsideIPAddr: "+ip);
					_myIPAddr = ip;
					return _myIPAddr;
				}
			}
			catch (IOException e)
			{
				// run local method...
			}
		}

		// still nothing?
		try
		{
			// first the IP address
			InetAddress []address = InetAddress.getAllByName(InetAddress.getLocalHost().getHostName());
			for (int i = 0; i < address.length; i++)
			{
				String a = address[i].getHostAddress();
				System.out.println("oIP"+i+": "+a);
			}

			// return the first non-localloop address
			for (int i = 0; i < address.length; i++)
			{
				String a = address[i].getHostAddress();
				// Returns the first address without the "127.0." prefix, which may be IPv6.
				if (!a.startsWith("127.0."))
				{
					_myIPAddr = a;
					return _myIPAddr;
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// finally return null
		return null;
	}

    //***********************************************************************

    public static void main(String[] args)
    {
        new iftest(args);
    }
}
