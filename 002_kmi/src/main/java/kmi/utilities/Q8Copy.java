/*
 * Gathers a unit's compressed data files, either over SSH from a digitizer or from a local
 * directory. It unzips them into a per-tag temp directory and joins them into one file named
 * Q8_<tag>. It then registers the unit in a stations INI, builds the unit's profile from a model
 * INI and starts the viewer through a batch file. All the work runs in order inside the
 * constructor, and main only builds the object. A worker thread fills q8InfoResults while the
 * constructor polls it, and most failing steps print to stderr and return at once.
 */
package kmi.utilities;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.StringTokenizer;
import java.util.zip.GZIPInputStream;

import javax.swing.JFileChooser;

import kmi.guiutil.GUI;
import kmi.guiutil.StringSelectDialog;
import kmi.tools.ConfigFile;
import kmi.tools.FileUtil;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.SystemCall;

/**
 * Holds the fixed directory names plus the two result arrays that the constructor, and in one case
 * the worker thread, fill in.
 */
public class Q8Copy {

	// set version number //
	static String VERSION="1.3";
	/**
	 * Read first and then updated with LastIP, LastTag or LastDir, so each dialog starts from the
	 * previous answer.
	 */
	static String CFGFILE="Q8Copy.cfg";
	/**
	 * Suffixed with the padded tag to form TEMPDIR, for example Q8Temp_0012 for tag 12.
	 */
	static String TEMPDIRBASE="Q8Temp";
	/**
	 * Must hold stations660.ini and the viewer executable that the launch batch file starts.
	 */
	static String PROGRAMSDIR="Q8Programs";
	/**
	 * Must hold the template station660.ini that is copied into each unit profile.
	 */
	static String MODELDIR="Q8Model";
	/**
	 * Each unit gets a subdirectory <tag>-1 here with ASL, DATASETS and FOURK folders.
	 */
	static String UNITSDIR="Q8Units";
	/**
	 * Stays null until a file selection has been made.
	 */
	String TEMPDIR=null;

	/**
	 * Output lines of the remote header query, written by PlinkWorker; null means no answer has
	 * arrived yet.
	 */
	String []q8InfoResults=null;
	/**
	 * Bare .gz file names offered in the selection dialog, filled by one of the two source
	 * branches.
	 */
	String []listUSBFiles=null;
	
	
	/////////////////////////////////////////////
	// Q8Copy()
	/////////////////////////////////////////////
	public Q8Copy(String []args) {

		// Shared loop index reused by several loops below.
		int i;
		// signon messages //
		System.out.println("Q8 Extract and Copy v"+VERSION);
		System.out.println("=========================");

		// parse the configuration file for items of interest //
		ConfigFile cfg=new ConfigFile(CFGFILE);

		try {

			// get config parameters //
			cfg.read();

			// get digitizer address if not known //
			String datatag="1";
			// Serial number default, kept when the header answer has no ser_no entry.
			String esn="0123456789ABCDEF";
			String address=null;
			String sourcedir="";
			// Yes chooses the remote branch, which sets address; No chooses the local branch,
			// which sets sourcedir.
			boolean isdirop=GUI.getYesNo("Extract from the digitizer (Yes) or from available files (No)?", "Digitizer?");
			if (isdirop) {
				// Returns null when cancelled, which ends the run before anything is changed.
				address=GUI.getString("Last used address", "IP Address", cfg.getValue("LastIP",""));
				if (address==null) {
					return;
				}
				cfg.setValue("LastIP", address);

				// get hardware paramaters //
				String line;
				// Collects key/value pairs parsed from the header query output.
				Parameters params=new Parameters();
				// get tag and esn
				qagain:
					for (int s = 0; s < 3; s++) {
						// Each of at most three attempts starts a fresh worker and waits for its
						// answer.
						GUI.floater("Gather Tag & ESN");
						// The worker's constructor clears q8InfoResults, so the poll below only
						// sees this attempt's answer.
						PlinkWorker pw=new PlinkWorker(this, address);
						pw.start();
						// wait for a while to get the results //
						int ctr=100;
						// Polls 100 times at 100 ms, giving each attempt about 10 seconds.
						while (ctr>0&&q8InfoResults==null) {
							Misc.sleep(100);
							ctr--;
						}
						
						// With no answer, the worker is interrupted and PuTTY is opened on the
						// address before the next attempt.
						if (q8InfoResults==null) {
							// try to resolve the key problem
							GUI.info("Accept keys of unknown unit with PuTTY");
							pw.interrupt();
							// launch putty
							String[] cmd = {
									"putty",address
							};
							SystemCall.run(cmd,true);
							continue qagain;
						} else break;
					}

				// the unit never answered: its tag is not known
				if (q8InfoResults==null) throw new IOException("No answer from "+address);
				// An empty answer array skips parsing, so the defaults for tag and serial stay in
				// place.
				if (q8InfoResults.length>0) {
					// parse answers for tag no //
					for (i=0; i<q8InfoResults.length; i++) {
						line=q8InfoResults[i];
						// Only lines that split into exactly two tokens are kept: "prop_tag=12" is
						// stored, while "a=" or "a=b=c" is skipped.
						StringTokenizer strtok=new StringTokenizer(line, "=");
						if (strtok.countTokens()==2) {
							params.setValue(strtok.nextToken(),strtok.nextToken());
						}
					}
				}
				// whatever happened, make assumption if params available
				if (params.size() > 0) {
					// Lookups fall back to the current defaults when a key is absent.
					esn = params.getValue("ser_no", esn);
					datatag = params.getValue("prop_tag", datatag);
				}

				// make sure datatag is four characters long
				while (datatag.length()<4) datatag="0"+datatag;

				// make sure something was returned //
				if (datatag==null) {
					System.err.println("* Error: Tag Number not found");
					GUI.floater(null);
					return;
				}

				// turn on USB power //
				GUI.floater("USB power on");
				try {
					// Powers the remote USB port; its output replaces the header answer, which is
					// no longer needed.
					q8InfoResults=SystemCall.runWithStdIO("plink -ssh root@"+address+" -pw PASSWORD_PLACEHOLDER \"usbpwr on\"", (String)null, null);
				} catch (Exception e) {
					System.err.println("* Failed USBPWR plink: "+e.toString());
					GUI.floater(null);
					return;
				}
				// get number of files //
				GUI.floater("Gather files available for processing");
				// Waits 3000 ms between switching on the port and listing its data files.
				Misc.sleep(3000);
				try {
					// Each output line is expected to be one full path of a .gz file on the remote
					// USB drive.
					listUSBFiles=SystemCall.runWithStdIO("plink -ssh root@"+address+" -pw PASSWORD_PLACEHOLDER \"ls /mnt/sysrw/media/usb0/data/*.gz\"", (String)null, null);
				} catch (Exception e) {
					System.err.println("* Failed USBPWR plink: "+e.toString());
					GUI.floater(null);
					return;
				}
				GUI.floater(null);
				
				// strip back the filename
				for (int i1 = 0; i1 < listUSBFiles.length; i1++) {
					// Keeps only the part after the last slash, so ".../data/x.gz" becomes "x.gz";
					// a slash at index 0 leaves the line unchanged.
					int l = listUSBFiles[i1].lastIndexOf("/");
					if (l>0 && l < listUSBFiles[i1].length()) listUSBFiles[i1] = listUSBFiles[i1].substring(l+1);
				}
			} else {
				// get tag no
				datatag=GUI.getString("Last used Tag No", "Tag No", cfg.getValue("LastTag",""));
				// Cancelling the tag dialog ends the run.
				if (datatag==null) return;
				// make sure datatag is four characters long
				while (datatag.length()<4) datatag="0"+datatag;
				cfg.setValue("LastTag",datatag);
				// gather .gz files in directory
				String lastSource=cfg.getValue("LastDir","");
				// list the directory selected by the user
				JFileChooser jfc=new JFileChooser();
				jfc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				jfc.setDialogTitle("Directory of .gz files from "+datatag);
				jfc.setCurrentDirectory(new File(lastSource));
				// Any result other than approval, such as cancelling, ends the run.
				if (jfc.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) {
					return;
				}
				sourcedir=jfc.getSelectedFile().getAbsolutePath();
				cfg.setValue("LastDir",sourcedir);
				int numgz=0;
				File f=new File(sourcedir);
				// listFiles returns null for an unreadable path, which leaves numgz at 0.
				File l[]=f.listFiles();
				if (l!=null) {
					for (i=0; i<l.length; i++) {
						if (l[i].getName().endsWith(".gz")) {
							numgz++;
						}
					}
				}
				// The return here guarantees that l is non-null in the filling loop below.
				if (numgz <= 0) {
					System.err.println("* No files found");
					return;
				}
				// setup usb file list //
				listUSBFiles=new String[numgz];
				int inx=0;
				for (i=0; i<l.length; i++) {
					if (l[i].getName().endsWith(".gz")) {
						listUSBFiles[inx++]=l[i].getName();
					}
				}
				for (int i1 = 0; i1 < listUSBFiles.length; i1++) {
					int ll = listUSBFiles[i1].lastIndexOf("/");
					if (ll>0 && ll < listUSBFiles[i1].length()) listUSBFiles[i1] = listUSBFiles[i1].substring(ll+1);
				}
			}
			// Offers the listed names for selection; a null result means nothing was chosen, and
			// the run stops.
			String []values = new StringSelectDialog(null, "Files to process", "Unit "+datatag, listUSBFiles, true, 1).getSelections();
			if (values == null) {
				System.err.println("* No files selected");
				return;
			}
			// clear out temp directory first //
			TEMPDIR=TEMPDIRBASE+"_"+datatag;
			// reset all //
			int ctr;
			// Creates the temp directory if needed and then deletes its entries; File.delete
			// cannot remove a non-empty subdirectory.
			File td=new File(TEMPDIR);
			if (!td.exists()) td.mkdirs();
			File []tdfiles=td.listFiles();
			if (tdfiles!=null) {
				for (ctr=0; ctr < tdfiles.length; ctr++) {
					tdfiles[ctr].delete();
				}
			}

			// transfer the selected files //
			if (isdirop) {
				// Copies each selected file from the remote data directory into TEMPDIR with pscp,
				// and stops at the first failure.
				for (i=0; i<values.length; i++) {
					String name=values[i];
					// transfer of individual files //
					try {
						GUI.floater("Transferring "+name);
						SystemCall.run("pscp -pw PASSWORD_PLACEHOLDER root@"+address+":/mnt/sysrw/media/usb0/data/"+name+" "+TEMPDIR,true);
					} catch (Exception e) {
						System.err.println("* Failed to transfer file: "+name);
						GUI.floater(null);
						return;
					}
				}
			} else {
				// Appends a separator so that the joined source paths are well formed.
				if (!sourcedir.endsWith(File.separator)) sourcedir = sourcedir + File.separator;
				for (i=0; i<values.length; i++) {
					GUI.floater("Transferring "+values[i]);
					FileUtil.copy(sourcedir+values[i],TEMPDIR+File.separator+values[i]);
				}
			}
			GUI.floater(null);

			// unzip the files //
			tdfiles=td.listFiles();
			if (tdfiles!=null) {
				for (ctr=0; ctr < tdfiles.length; ctr++) {
					GUI.floater("Unzip "+tdfiles[ctr].getName());
					if (tdfiles[ctr].getName().endsWith(".gz")) {
						// gunzip returns the number of bytes written, so an empty archive also
						// counts as a failure and aborts the run.
						if (gunzip(TEMPDIR,tdfiles[ctr].getName(),null,null)==0) {
							System.err.println("* Failed to unzip file: "+tdfiles[ctr].getName());
							GUI.floater(null);
							return;
						} else {
							// Deleting the archive leaves only unpacked files for the
							// concatenation step.
							tdfiles[ctr].delete();
						}
					}
				}
				GUI.floater(null);
			}

			// concatenate all files into a single MINISEED file  //
			try {
				GUI.floater("Concatenating...");
				// concatenate files in name order //
				File outFile=new File(td, "Q8_"+datatag);
				File []parts=td.listFiles();
				if (parts!=null) {
					// Sorting File objects orders them by pathname, so the data is appended in
					// file-name order.
					Arrays.sort(parts);
					FileOutputStream cos=new FileOutputStream(outFile);
					try {
						byte[] cbuf = new byte[4096];
						for (int p=0; p<parts.length; p++) {
							// Skips directories and the output file itself, so the file never
							// copies into itself.
							if (!parts[p].isFile() || parts[p].equals(outFile)) continue;
							FileInputStream cis=new FileInputStream(parts[p]);
							try {
								int n;
								// read returns -1 at end of stream, and each chunk of up to 4096
								// bytes is written as read.
								while ((n=cis.read(cbuf, 0, cbuf.length))>=0) {
									cos.write(cbuf, 0, n);
								}
							} finally {
								cis.close();
							}
						}
					} finally {
						cos.close();
					}
				}
			} catch (Exception e) {
				System.err.println("* Failed to Concatenate files");
				GUI.floater(null);
				return;
			}

			GUI.floater(null);
			// check whether the unit already has an entry in stations660.ini //
			String line;
			char ca0[]={'['};
			boolean isnewunit=false;
			try {
				// A missing stations file stops the run before any file under PROGRAMSDIR is
				// changed.
				BufferedReader br=new BufferedReader(new FileReader(PROGRAMSDIR+File.separator+"stations660.ini"));
				while (br!=null) {
					line=br.readLine();
					if (line==null) break;
					// Sets isnewunit to true when the header "[<tag>-1]" is found anywhere in the
					// file; the append below runs only while it stays false.
					if (line.equals(new String(ca0,0,1)+datatag+"-1]")) {
						isnewunit=true;
					}
				}
				br.close(); br=null;
			} catch (FileNotFoundException e) {
				System.err.println("* stations660.ini not found");
				return;
			} catch (IOException e) {
				System.err.println("* stations660.ini: "+e.toString());
				return;
			}
			// copy the current file to old and create a new version of the file
			(new File(PROGRAMSDIR+File.separator+"stations660.old")).delete();
			(new File(PROGRAMSDIR+File.separator+"stations660.ini")).renameTo(new File(PROGRAMSDIR+File.separator+"stations660.old"));
			boolean isfound=false;
			try {
				BufferedReader br=new BufferedReader(new FileReader(PROGRAMSDIR+File.separator+"stations660.old"));
				BufferedWriter bw=new BufferedWriter(new FileWriter(PROGRAMSDIR+File.separator+"stations660.ini"));

				while (br!=null) {
					line=br.readLine();
					if (line==null) break;

					// drop everything from the [Pecos4_Stations] section on //
					if (!isfound) {
						// The "[Pecos4_Stations]" line and every line after it are left out of the
						// rewritten file.
						if (line.equals("[Pecos4_Stations]")) {
							isfound=true;
						} else {
							bw.write(line); bw.newLine();
						}
					} else continue;
				}
				br.close(); br=null;
				bw.close(); bw=null;
			} catch (FileNotFoundException e) {
				System.err.println("* stations660.old not found");
				return;
			} catch (IOException e) {
				System.err.println("* stations660.ini: "+e.toString());
				return;
			}

			// append to units list in programs/stations660.ini //
			// setup path //
			File mapfile = new File(UNITSDIR);
			String unitspath=mapfile.getAbsolutePath(); 
			if (!isnewunit) {
				try {
					// Opens in append mode, so the new section follows the lines kept from the old
					// file.
					BufferedWriter bw=new BufferedWriter(new FileWriter(PROGRAMSDIR+File.separator+"stations660.ini",true));
					// if not found, then append to list //
					if (!isnewunit) {
						// For tag 0012 this writes "[0012-1]", an empty desc, dir=<abs
						// units>/0012-1/ and a source line.
						bw.write(new String(ca0,0,1)+datatag+"-1]");
						bw.newLine();
						bw.write("desc=");
						bw.newLine();
						bw.write("dir="+unitspath+File.separator+datatag+"-1"+File.separator);
						bw.newLine();
						bw.write("source=Cimarron");
						bw.newLine();
					}
					bw.close(); bw=null;
				} catch (IOException e) {
					System.err.println("* stations660.ini: "+e.toString());
					return;
				}
			}

			// make sure profile directories exits for station660.ini and ASL //
			if (!new File(UNITSDIR).exists()) new File(UNITSDIR).mkdirs();
			// Builds the profile tree <tag>-1 with ASL, DATASETS and FOURK folders, creating only
			// the parts that are missing.
			if (!new File(UNITSDIR+File.separator+datatag+"-1").exists()) new File(UNITSDIR+File.separator+datatag+"-1").mkdirs();
			if (!new File(UNITSDIR+File.separator+datatag+"-1"+File.separator+"ASL").exists()) new File(UNITSDIR+File.separator+datatag+"-1"+File.separator+"ASL").mkdirs();
			if (!new File(UNITSDIR+File.separator+datatag+"-1"+File.separator+"DATASETS").exists()) new File(UNITSDIR+File.separator+datatag+"-1"+File.separator+"DATASETS").mkdirs();
			if (!new File(UNITSDIR+File.separator+datatag+"-1"+File.separator+"FOURK").exists()) new File(UNITSDIR+File.separator+datatag+"-1"+File.separator+"FOURK").mkdirs();
			// if the station660.ini exists, delete it. We don't care about its contents now //
			(new File(UNITSDIR+File.separator+datatag+"-1"+File.separator+"station660.ini")).delete();
			// copy station660.ini model //
			try {
				// Copies the model line by line and replaces seven keys with tag-specific values,
				// for example id=0012_1 and file_0=Q8_0012.
				BufferedReader br=new BufferedReader(new FileReader(MODELDIR+File.separator+"station660.ini"));
				BufferedWriter bw=new BufferedWriter(new FileWriter(UNITSDIR+File.separator+datatag+"-1"+File.separator+"station660.ini"));
				while (br!=null) {
					line=br.readLine();
					if (line==null) break;

					// Keys are matched with startsWith, so only the first matching branch rewrites
					// a given line.
					if (line.startsWith("path_0=")) {
						bw.write("path_0="+unitspath+File.separator+datatag+"-1"+File.separator+"FOURK");
						bw.newLine();
					} else if (line.startsWith("id=")) {
						bw.write("id="+datatag+"_1");
						bw.newLine();
					} else if (line.startsWith("name_0=")) {
						bw.write("name_0="+datatag+"_1");
						bw.newLine();
					} else if (line.startsWith("file_0=")) {
						bw.write("file_0=Q8_"+datatag);
						bw.newLine();
					} else if (line.startsWith("datasets=")) {
						bw.write("datasets="+unitspath+File.separator+datatag+"-1"+File.separator+"DATASETS");
						bw.newLine();
					} else if (line.startsWith("fourk=")) {
						bw.write("fourk="+unitspath+File.separator+datatag+"-1"+File.separator+"FOURK");
						bw.newLine();
					} else if (line.startsWith("asldir=")) {
						bw.write("asldir="+unitspath+File.separator+datatag+"-1"+File.separator+"ASL");
						bw.newLine();
					} else {
						bw.write(line);
						bw.newLine();
					}
				}
				br.close(); br=null;
				bw.close(); bw=null;
			} catch (FileNotFoundException e) {
				System.err.println("* Model station660.ini not found");
				return;
			} catch (IOException e) {
				System.err.println("* station660.ini: "+e.toString());
				return;
			}

			// create the FOURK directory if it dosen't exist //
			File zff=new File(unitspath+File.separator+datatag+"-1"+File.separator+"FOURK");
			if (!zff.exists()) {
				zff.mkdirs();
			}
			// remove old version of file if it exists in appropriate FOURK directory //
			zff = new File(unitspath+File.separator+datatag+"-1"+File.separator+"FOURK"+File.separator+"Q8_"+datatag);
			// Removes any earlier combined file so the copy below places a fresh one.
			if (zff.exists()) {
				zff.delete();
			}
			// remove everything in the DATASETS directory //
			zff = new File(unitspath+File.separator+datatag+"-1"+File.separator+"DATASETS");
			if (!zff.exists()) {
				zff.mkdirs();
			}
			// Clears only plain files; any non-empty subdirectories in DATASETS remain.
			File files[]=zff.listFiles();
			if (files!=null) {
				for (ctr=0; ctr < files.length; ctr++) {
					files[ctr].delete();
				}
			}

			// copy datatag file to new location //
			FileUtil.copy(TEMPDIR+File.separator+"Q8_"+datatag, unitspath+File.separator+datatag+"-1"+File.separator+"FOURK"+File.separator+"Q8_"+datatag);

			// delete temp files //
			files=td.listFiles();
			if (files!=null) {
				for (ctr=0; ctr < files.length; ctr++) {
					files[ctr].delete();
				}
			}

			// setup path //
			File unitspath1 = new File(PROGRAMSDIR);
			String muuviapath=unitspath1.getAbsolutePath()+File.separator+"Cimarron4.exe"; 

			// launch cimarron application //
			try {
				// create file with rclaunch.bat with content //
				String rcLaun=System.getProperty("user.home")+File.separatorChar+"rclaunch.bat";
				File f=new File(rcLaun);
				if (f.exists()) f.delete();
				BufferedWriter bw=new BufferedWriter(new FileWriter(rcLaun));
				// if has DOS drive, then must perform the CD split into a drive switch //
				int inx=unitspath1.getAbsolutePath().indexOf(":");
				if (inx > 0) {
					String drive=unitspath1.getAbsolutePath().substring(0,inx+1);
					String remain=unitspath1.getAbsolutePath().substring(inx+1);
					bw.write(drive);
					bw.newLine();
					bw.write("cd "+remain);
					bw.newLine();
				} else {
					bw.write("cd "+unitspath1.getAbsolutePath());
					bw.newLine();
				}
				bw.write("start ."+File.separatorChar+"Cimarron4.exe");
				bw.newLine();
				bw.close(); bw=null;	

				// run the launcher batch file //
				String []cmdline = new String[1];
				cmdline[0]=rcLaun;
				// Runs the batch file, which starts the viewer from the programs directory.
				SystemCall.run(cmdline,false);
				GUI.info("Cimarron4 should be open now. To view the data:\n\n"+
						"- Select the unit to view by tag number, click Open\n"+
						"- Select File, Index MiniSEED Files\n"+
						"- Select the file Q8_"+datatag+", and Index Selected\n"+
				"- When complete, click Done\n"+
				"- Click New Plot and operate Cimarron4 normally");
			} catch (Exception e) {
				System.err.println("* Cannot start Cimarron4: "+e.toString());
				return;
			}


		} catch (IOException e) {
			System.err.println("* Error: "+e.toString());
		} catch (Exception e) {
			System.err.println("* Error: "+e.toString());
		}

		// exit safely //
		System.exit(0);
	}
	/**
	 * Unpacks dir/in into outdir/out, where outdir defaults to dir and out defaults to in without
	 * ".gz" ("a.gz" becomes "a"). It returns the count of uncompressed bytes written.
	 */
	public long gunzip(String dir, String in,String outdir,String out) throws Exception {
		long rc=0;
		int c;
		if (outdir==null) outdir=dir;
		if (in.endsWith(".gz")) {
			if (out==null) out=in.substring(0,in.length()-3);
			GZIPInputStream gzipInputStream = null;
			FileOutputStream fileOutputStream = null;
			try {
				// A missing or corrupt input throws out of the method, after the finally block has
				// closed any opened streams.
				gzipInputStream = new GZIPInputStream(new FileInputStream(dir+File.separator+in));
				fileOutputStream = new FileOutputStream(outdir+File.separator+out);
				byte[] buf = new byte[4096];
				while((c=gzipInputStream.read(buf, 0, buf.length))>=0) {
					rc=rc+c;
					fileOutputStream.write(buf, 0, c);
				}
			} finally {
				try {
					if(gzipInputStream!=null) {
						gzipInputStream.close();
					}
				} catch(IOException ignore) {

				}
				try {
					if(fileOutputStream!=null) {
						fileOutputStream.close();
					}
				} catch(IOException ignore) {
				}
			}
		} else {
			// Names that do not end in ".gz" are rejected, and nothing is read or written.
			throw new Exception("Error, input file must have .gz extension.");
		}
		return rc;
	}
	/////////////////////////////////////////////
	// main()
	/////////////////////////////////////////////
	public static void main(String[] args) {
		// All the processing happens inside the constructor.
		new Q8Copy(args);
	}
	////////////////////////////////////////////
	// PlinkWorker() 
	// worker thread to gather necessary 
	// connectivity information
	///////////////////////////////////////////
	private static class PlinkWorker extends Thread {
		/**
		 * SSH host that the header query is sent to.
		 */
		String _addr;
		private final Q8Copy owner;
		/**
		 * Clearing the owner's result marks the start of a new attempt for the constructor's
		 * polling loop.
		 */
		PlinkWorker(Q8Copy owner, String addr) {
			this.owner=owner;
			_addr=addr;
			owner.q8InfoResults=null;
		}
		/**
		 * On failure it only prints the error, so q8InfoResults stays null and the caller's wait
		 * runs out.
		 */
		public void run() {
			try {
				owner.q8InfoResults=SystemCall.runWithStdIO("plink -ssh root@"+_addr+" -pw PASSWORD_PLACEHOLDER \"q8bepromutil -readhdr\"", (String)null, null);
			} catch (Exception e) {
				System.err.println("* Failed plink: "+e.toString());
			}
		}
	}
}
