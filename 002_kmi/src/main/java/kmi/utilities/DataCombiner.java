/*
 * Merges the per-channel data files of three units into one output tree, renumbering channels so
 * that unit i's channels 1 to 4 become channels 4·i+1 to 4·i+4. For each entry in a unit's Data
 * folder it creates the matching folder under outDir. It then copies every file ending in .C01 to
 * .C04 there under its new name. Source and destination paths are fixed in the code.
 */
package kmi.utilities;

import java.io.File;
import java.io.IOException;

import kmi.tools.FileUtil;
import kmi.tools.Misc;

public class DataCombiner {
	static final int UNITS			= 3;
	static final int CHANNELS		= 4;

	String outDir = "X:\\Etna2\\Units\\AV1_1\\Data";
	
	public DataCombiner(String[] args) {
		System.out.println("DataCombiner v1.0");
		
		String dlist[] = new String[UNITS];
		dlist[0] = "X:\\Etna2\\Units\\0006_1\\Data";
		dlist[1] = "X:\\Etna2\\Units\\0007_1\\Data";
        dlist[2] = "X:\\Etna2\\Units\\0008_1\\Data";
        
        for (int i = 0; i < UNITS; i++) {
        	// Channel offset for this unit: 0, 4 and 8 for the three units.
        	int offset = i * CHANNELS;
			String dest[] = new File(dlist[i]).list();
        	
        	for (int k = 0; k < dest.length; k++) {
				// first check if destination directory exists
				String outFn = outDir+File.separator+dest[k];
				File outd = new File(outFn);
				if (!outd.exists()) {
					System.out.println("Create: "+outFn);
					outd.mkdirs();
				}
            	// get a list of files
            	String fn1 = dlist[i]+File.separator+dest[k];
            	System.out.println("Processing: "+fn1);
				String files[] = new File(fn1).list();
				
				for (int j = 0; j < files.length; j++) {
					String msname = files[j];
					if (msname.endsWith(".C01") || msname.endsWith(".C02") || msname.endsWith(".C03") || msname.endsWith(".C04")) {
						// get channel number
						int chan = Misc.atoi(msname.substring(msname.length()-2));
						String fname = msname.substring(0, msname.length()-4);
						String cname = ""+(chan + offset);
						while (cname.length() < 2) cname = "0"+cname;
						cname = fname+".C"+cname;
						// copy the file
						System.out.println("Copying "+fn1+File.separator+msname+" to "+outFn+File.separator+cname);
						try {
							FileUtil.copy(fn1+File.separator+msname, outFn+File.separator+cname);
						} catch (IOException e) {
							// A failed copy is only reported, and the loop goes on with the next
							// file.
							System.out.println("Could not copy");
						}
					}
				}
        	}
        }
	}

	public static void main(String[] args) {
		new DataCombiner(args);
	}

}
