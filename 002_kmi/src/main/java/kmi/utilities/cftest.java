/*
 * Fills a drive with text files over and over, one pass after another. Each pass deletes the .TXT
 * files in the drive root, then writes numbered files of a fixed size until free space falls below
 * about 1.2 files, then starts the next pass. The loop ends only on an I/O error, after which the
 * pass reached is printed. The first argument is the drive letter, and the optional second is a
 * starting pass number.
 */
package kmi.utilities;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import kmi.jsupport.JSupport;
import kmi.tools.LocalCalendar;
import kmi.tools.Misc;

public class cftest
{
	public cftest(String[] args)
	{
		if ((args == null) || (args[0]==null)) return;
		// A drive letter such as "D" becomes the root "D:\" ("D:/" on Linux, a folder of that name).
		String drive = new StringBuffer().append(args[0]).append(":").append(Misc.FILESEP).toString();
		long total = JSupport.getDiskKBTotal(drive);
		long remain = JSupport.getDiskKBAvailable(drive);
		System.out.println((new StringBuffer().append("Drive ").append(drive.toUpperCase()).append(" Selected").toString()));
		System.out.println((new StringBuffer().append("Total: ").append(total).append(", remain: ").append(remain).toString()));
		BufferedWriter bw = null;
		int pass = 1;
		if (args.length > 1 && args[1]!=null)
		{
			// A starting pass is taken only when it parses above 1; otherwise counting starts at
			// 1.
			if (Misc.atoi(args[1])>1) pass=Misc.atoi(args[1]);
		}
		try
		{
			while(true)
			{
				boolean gotit = false;
				// Repeats every second until the root can be listed. Every ".TXT" file there is
				// deleted, not just files this program wrote.
				while(!gotit)
				{
					System.out.println("Clearing data files...");
					File dir1 = new File(drive);
					if (dir1 != null)
					{
						File[] files = dir1.listFiles();
						if (files != null)
						{
							gotit = true;
							for (int i=0;i<files.length;++i)
							{
								if (files[i].getName().toUpperCase().endsWith(".TXT")) files[i].delete();
							}
						}
					}
					// The one-second wait also runs after a successful clear, before the pass
					// begins.
					Misc.sleep(1000);
				}
				LocalCalendar lcal = new LocalCalendar(System.currentTimeMillis());
				System.out.println((new StringBuffer().append(lcal.toUSAString()).append(": Disk filling pass #").append(pass).toString()));
				// The pass number is zero-padded to 8 digits and repeated to 256 characters, so
				// pass 3 writes lines of "00000003" repeated 32 times, and each file's content
				// shows which pass wrote it.
				String spass = (new StringBuffer().append("").append(pass).toString());
				while (spass.length() < 8) spass = (new StringBuffer().append("0").append(spass).toString());
				String sbase = "";
				while (sbase.length() < 256) sbase = (new StringBuffer().append(sbase).append(spass).toString());
				int fnum = 1;
				long avail;
				long fsize = 0L;
				// Write files until the remaining space is under 1.2 file sizes
				while (true)
				{
					// Names are "fnum_pass.TXT" left-padded with zeros to 12 characters; file 1 of
					// pass 1 is "000001_1.TXT".
					String afile = (new StringBuffer().append("").append(fnum).append("_").append(pass).append(".TXT").toString());
					while (afile.length() < 12) afile = (new StringBuffer().append("0").append(afile).toString());
					bw = new BufferedWriter(new FileWriter((new StringBuffer().append(drive).append(afile).toString())));
					// Each file holds 100000 lines of 256 characters plus a line separator, about
					// 25 MB: 25,700,000 bytes where the separator is one byte.
					for (int i=0;i<100000;++i)
					{
						bw.write(sbase);
						bw.newLine();
					}
					bw.close();
					// The size in KB is measured once per pass from its first file and used as the
					// unit for the stop test. With the example above it is 25097 KB, so the pass
					// ends once under about 30116 KB remain.
					if (fnum == 1)
					{
						File ftest = new File((new StringBuffer().append(drive).append(afile).toString()));
						fsize = ftest.length()/1024;
					}
					avail = JSupport.getDiskKBAvailable(drive);
					if (avail < (fsize * 1.2))
					{
						// The next pass begins by deleting this pass's .TXT files, so the drive
						// root is refilled from empty each time.
						++pass;
						break;
					}
					++fnum;
				}
			}
		}
		catch (IOException ioe)
		{
			System.out.println((new StringBuffer().append("** Error: ").append(ioe.toString()).toString()));
			System.out.println((new StringBuffer().append("** Survived ").append(pass).append(" passed before it died!").toString()));
		}
	}
	
	public static void main(String[] args)
	{
		new cftest(args);
	}
}
