/*
 * Compares the .cfg entries of two jar files chosen through file dialogs and prints the
 * differences to standard output. The constructor does all the work. It loads the last used folder
 * from ConfigCompare.cfg in the user's home and asks for the two jars. It then collects each jar's
 * .cfg entry names and reports names found in only one jar. For every name found in both, it
 * extracts the two entries into cfg1.cfg and cfg2.cfg in the working directory, parses them as
 * ConfigFile objects and prints each tag whose values differ, then ends the process with
 * System.exit(0).
 */
package kmi.utilities;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;
import java.util.jar.JarInputStream;
import java.util.zip.ZipEntry;

import javax.swing.JFileChooser;

import kmi.guiutil.ExtFileFilter;
import kmi.guiutil.GUI;
import kmi.tools.ConfigFile;

public class ConfigCompare {
	/**
	 * Settings file whose LastDstPath value sets the folder the first file dialog opens in.
	 */
	ConfigFile _localCfg = null;
	/**
	 * Absolute path of the first jar; its parent folder is where the second dialog opens.
	 */
	String _cfg1File = null;
	String _cfg1Parent = null;
	String _cfg2File = null;
	String _cfg2Parent = null;
	
	public ConfigCompare(String args[]) {
		System.out.println("ConfigCompare 1.0. When asked, specify two config (jar) files to compare.");
	
		String path = System.getProperty("user.home")+File.separatorChar+"ConfigCompare.cfg";
	
		_localCfg = new ConfigFile(path);
		try {
			// A read failure is only reported; the dialogs still open.
			_localCfg.read();		// read property values
		} catch (IOException e) {
			GUI.error("No ConfigCompare.cfg defined");
		}
		
		String lastDstPath = _localCfg.getValue("LastDstPath", System.getProperty("user.home"));
	
		// open file chooser to select file to open
		final JFileChooser fc = new JFileChooser(lastDstPath);
		fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		fc.setDialogTitle("Open Config file 1");
		ExtFileFilter extFilter = new ExtFileFilter(".jar");
		fc.setFileFilter(extFilter);

		// If either dialog is cancelled, the constructor returns without comparing anything and
		// without reaching System.exit.
		int returnVal = fc.showOpenDialog(null);
		if ( returnVal == JFileChooser.APPROVE_OPTION) {
			String dstPathAndName = fc.getSelectedFile().getAbsolutePath();
			_cfg1File = dstPathAndName;
			_cfg1Parent = new File(dstPathAndName).getParent();
			// LastDstPath is updated after each choice, so it ends up holding the second jar's
			// folder.
			_localCfg.setValue("LastDstPath", _cfg1Parent);
			
			// open file chooser to select file to open
			final JFileChooser fc2 = new JFileChooser(_cfg1Parent);
			fc2.setFileSelectionMode(JFileChooser.FILES_ONLY);
			fc2.setDialogTitle("Open Config file 2");
			// The same filter object built for the .jar extension is reused by the second dialog.
			fc2.setFileFilter(extFilter);
		
			int returnVal2 = fc2.showOpenDialog(null);
			if ( returnVal2 == JFileChooser.APPROVE_OPTION) {
				String dstPathAndName2 = fc2.getSelectedFile().getAbsolutePath();
				_cfg2File = dstPathAndName2;
				_cfg2Parent = new File(dstPathAndName2).getParent();
				_localCfg.setValue("LastDstPath", _cfg2Parent);
				
				// ...................................................................................
				// Create JarInputStreams to read the jar files.
				JarInputStream jis1 = null;
				ZipEntry jarEntry1 = null;
				Vector cfg1NameList = new Vector();
				
				JarInputStream jis2 = null;
				ZipEntry jarEntry2 = null;
				Vector cfg2NameList = new Vector();
				
				// open files of interest
				try {
					jis1 = new JarInputStream(new FileInputStream(_cfg1File));
					jarEntry1 = null;
					// Only entry names are collected in this pass; both jars are reopened later to
					// read contents, because a JarInputStream can only move forward.
					while ((jarEntry1 = jis1.getNextEntry()) != null) {
						if (jarEntry1.getName().endsWith(".cfg")) {
							cfg1NameList.add(jarEntry1.getName());
						}
					}
					jis2 = new JarInputStream(new FileInputStream(_cfg2File));
					jarEntry2 = null;
					while ((jarEntry2 = jis2.getNextEntry()) != null) {
						if (jarEntry2.getName().endsWith(".cfg")) {
							cfg2NameList.add(jarEntry2.getName());
						}
					}

					jis1.close(); jis1 = null;
					jis2.close(); jis2 = null;
					// Go through each list to make sure the contents of both are the same
					Vector list1Only = new Vector();
					// The two nested scans form a case-insensitive difference in each direction:
					// "A.cfg" in jar 1 matches "a.cfg" in jar 2, so neither lands in a unique
					// list.
					for ( int i = 0; i < cfg1NameList.size(); i++) {
						String name = (String)cfg1NameList.get(i);
						boolean oneToTwoMatch = false;
						for (int j = 0; j < cfg2NameList.size(); j++ ){
							String name2 = (String)cfg2NameList.get(j);
							if (name.equalsIgnoreCase(name2)) {
								oneToTwoMatch = true;
								break;			// yes it matched!
							}
						}
						if (!oneToTwoMatch) {
							list1Only.add(name);
						}
					}

					Vector list2Only = new Vector();
					for ( int i = 0; i < cfg2NameList.size(); i++) {
						String name = (String)cfg2NameList.get(i);
						boolean twoToOneMatch = false;
						for (int j = 0; j < cfg1NameList.size(); j++ ){
							String name2 = (String)cfg1NameList.get(j);
							if (name2.equalsIgnoreCase(name)) {
								twoToOneMatch = true;
								break;			// yes it matched!
							}
						}
						if (!twoToOneMatch) {
							list2Only.add(name);
						}
					}
					
					if (list1Only.size() == 0 && list2Only.size() == 0) {
						System.out.println("* The two configurations have the same files");
					} else {
						for ( int i = 0; i < list1Only.size(); i++) {
							String name = (String)list1Only.get(i);
							System.out.println(_cfg1File+" contains the unique file "+name);
							// Removing the unique names leaves only names present in both jars for
							// the content comparison. remove uses exact equals, which still finds
							// the name because it came from this same list.
							cfg1NameList.remove(name);
						}
						for ( int i = 0; i < list2Only.size(); i++) {
							String name = (String)list2Only.get(i);
							System.out.println(_cfg2File+" contains the unique file "+name);
							cfg2NameList.remove(name);
						}
					}
						
					boolean diffsFound = false;
					// Now compare each cfg file in list1 with list2
					for ( int i = 0; i < cfg1NameList.size(); i++) {
						String name = (String)cfg1NameList.get(i);
						// .......................................
						// get the file out of each jar file
						jis1 = new JarInputStream(new FileInputStream(_cfg1File));
						jarEntry1 = null;
						while ((jarEntry1 = jis1.getNextEntry()) != null) {
							// The match is case-insensitive, so name "main.cfg" taken from jar 1
							// also finds an entry "Main.cfg".
							if (jarEntry1.getName().endsWith(".cfg") && jarEntry1.getName().equalsIgnoreCase(name)) {
								// read jar entry and write to cfg1.cfg
								String cfgFileName = "cfg1.cfg";
								BufferedOutputStream jos = new BufferedOutputStream(new FileOutputStream(cfgFileName));
								byte dataArray[] = new byte[16384];
								int readResult = 0;
								// read returns -1 at the end of the current entry, which ends the
								// copy; the 16384-byte buffer only sets the chunk size.
								while ((readResult = jis1.read(dataArray, 0, 16384)) >= 0) {
									jos.write(dataArray, 0, readResult);
								}
								jis1.closeEntry();
								jos.close();
								// break leaves jarEntry1 pointing at the matched entry; if nothing
								// matched, the loop leaves it null.
								break;
							}
						}
						if (jis1 != null) { jis1.close(); jis1 = null; }
						jis2 = new JarInputStream(new FileInputStream(_cfg2File));
						jarEntry2 = null;
						while ((jarEntry2 = jis2.getNextEntry()) != null) {
							if (jarEntry2.getName().endsWith(".cfg") && jarEntry2.getName().equalsIgnoreCase(name)) {
								// read jar entry and write to cfg2.cfg
								String cfgFileName = "cfg2.cfg";
								BufferedOutputStream jos = new BufferedOutputStream(new FileOutputStream(cfgFileName));
								byte dataArray[] = new byte[16384];
								int readResult = 0;
								while ((readResult = jis2.read(dataArray, 0, 16384)) >= 0) {
									jos.write(dataArray, 0, readResult);
								}
								jis2.closeEntry();
								jos.close();
								break;
							}
						}
						if (jis1 != null) { jis1.close(); jis1 = null; }
						if (jis2 != null) { jis2.close(); jis2 = null; }

						// Both entries must have been found before parsing; otherwise the pair is
						// skipped and only the temporary files are removed.
						if (jarEntry1 != null && jarEntry2 != null) {
							ConfigFile cfg1 = new ConfigFile("cfg1.cfg");
							cfg1.read();
							
							ConfigFile cfg2 = new ConfigFile("cfg2.cfg");
							cfg2.read();
						
							// remove tags that match
							Enumeration _tags1 = cfg1.getTags();
							while (_tags1.hasMoreElements()) {
								String tag = (String)_tags1.nextElement();
								String val1 = cfg1.getValue(tag, "");
								String val2 = cfg2.getValue(tag, "");
								if (val1.equals(val2)) {
									// we can forget about this match
									cfg1.setValue(tag, null);
									cfg2.setValue(tag, null);
								}
							}

							// Whatever is left in cfg1 differs from or is missing in cfg2, and
							// both values are printed with "NULL" for an absent tag. For example,
							// timeout=30 in file 1 and no timeout in file 2 prints timeout=30 and
							// timeout=NULL.
							Enumeration _tags = cfg1.getTags();
							while (_tags.hasMoreElements()) {
								String tag = (String)_tags.nextElement();
								String val1 = cfg1.getValue(tag, "NULL");
								String val2 = cfg2.getValue(tag, "NULL");
								System.out.println(_cfg1File+"/"+name+": "+tag+"="+val1);
								System.out.println(_cfg2File+"/"+name+": "+tag+"="+val2);
								// to keep from repeat later in cfg2 loop
								cfg1.setValue(tag, null);
								cfg2.setValue(tag, null);
								diffsFound = true;
							}
							// This pass catches tags left only in cfg2, because tags already
							// printed from cfg1 were cleared from both files above.
							_tags = cfg2.getTags();
							while (_tags.hasMoreElements()) {
								String tag = (String)_tags.nextElement();
								String val1 = cfg1.getValue(tag, "NULL");
								String val2 = cfg2.getValue(tag, "NULL");
								System.out.println(_cfg1File+"/"+name+": "+tag+"="+val1);
								System.out.println(_cfg2File+"/"+name+": "+tag+"="+val2);
								// to keep from repeat later in cfg2 loop
								cfg1.setValue(tag, null);
								cfg2.setValue(tag, null);
								diffsFound = true;
							}
						}
						// The extracted copies are deleted after each name so the next name starts
						// without them.
						if ((new File("cfg1.cfg")).exists()) (new File("cfg1.cfg")).delete();
						if ((new File("cfg2.cfg")).exists()) (new File("cfg2.cfg")).delete();
					}
					// diffsFound is set only by the two printing loops, so this message appears
					// when every common file has identical tag values.
					if (!diffsFound) System.out.println("* No configuration differences found in any common file");
				} catch (IOException e) {
					// An I/O error stops the remaining comparisons; the finally block closes any
					// jar stream still open.
					GUI.error("Config comparison stopped before completion: " + e.getMessage());
				} finally {
					if (jis1 != null) {try {jis1.close();} catch (IOException e) {};}
					if (jis2 != null) {try {jis2.close();} catch (IOException e) {};}
				}
				
				// Reached only after both files were chosen; it ends the JVM, including the Swing
				// thread started by the dialogs.
				System.exit(0);
			}
		}
	}

	// ---------------------------------------------------------------------------
	/**
	Main method (for 'autonomous' classes)
	
	@param args arguments
	*/
	public static void main(String args[]) {
		// create a new instance of myself
		new ConfigCompare(args);
	}
}
