/*
 * Searches the .cfg files in the current directory for settings lines under a given header and
 * name, and prints each match together with the file's prefix. It takes header and name as its two
 * arguments and returns without output if either is missing.
 */
package kmi.utilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.StringTokenizer;

public class cfgextract
{
	public cfgextract(String[] args)
	{
		String cfgpath = ".";
		String header = args.length > 0 ? args[0] : null;
		if (header == null) return;
		String name = args.length > 1 ? args[1] : null;
		if (name == null) return;
		File dir1 = new File(cfgpath);
		if (dir1.exists())
		{
			File[] files = dir1.listFiles();
			try
			{
				for (int ai=0;ai<files.length;++ai)
				{
					if (files[ai].isDirectory()) continue;
					String fname,prefix;
					fname = files[ai].getName().toLowerCase();
					// Only files whose lowercased name splits on "_" into exactly three parts are
					// read; for "Site_A_B.cfg" the prefix is "site".
					if (fname.endsWith(".cfg"))
					{
						StringTokenizer st2 = new StringTokenizer(fname,"_");
						if (st2.countTokens() == 3)
						{
							prefix = st2.nextToken();
							String aname = (new StringBuffer().append(cfgpath).append(File.separator).append(files[ai].getName()).toString());
							BufferedReader br = new BufferedReader(new FileReader(aname));
							try
							{
							String buffer;
							while (null != (buffer = br.readLine()))
							{
								// A line is kept when it starts with header + "_" and contains "_"
								// + name somewhere after its first character.
								if (!buffer.startsWith((new StringBuffer().append(header).append("_").toString()))) continue;
								if (buffer.indexOf((new StringBuffer().append("_").append(name).toString())) <= 0) continue;
								// Splitting on both "_" and "=" must give exactly five parts. For
								// example "H_S_N_V=10" (header H, name N) prints "site H_S V 10".
								// The third part is skipped, not compared with name.
								StringTokenizer st0 = new StringTokenizer(buffer, "_=");
								if (st0.countTokens() != 5) continue;
									String h = st0.nextToken();
									String s = st0.nextToken();
									st0.nextToken();
									String v = st0.nextToken();
									StringTokenizer st1 = new StringTokenizer(buffer, "=");
									if (st1.countTokens() != 2) continue;
									st1.nextToken();
									String val = st1.nextToken();
									System.out.println(new StringBuffer().append(prefix).append(" ").append(h).append("_").append(s).append(" ").append(v).append(" ").append(val).toString());
							}
							}
							finally
							{
								br.close();
							}
						}
					}
				}
			}
			catch (IOException ioex)
			{
				// Because the catch sits outside the file loop, an I/O error ends the scan of
				// every remaining file.
				System.err.println((new StringBuffer().append("Read error: ").append(ioex.toString())).toString());
			}
		}
		// The process exits here whenever the directory step is reached, even when "." does not
		// exist; only the missing-argument returns avoid it.
		System.exit(0);
	}
	
	public static void main(String[] args)
	{
		new cfgextract(args);
	}
}
