/*
 * Computes the MD5 of every file under a chosen directory, descending into subdirectories. It
 * writes a CSV row for each file (relative path, size in KB, modification time, hex digest) to
 * "MD5 Results.csv" inside that directory. MD5App holds the shared writer, while the FileSelection
 * thread shows a version banner, asks for the directory starting at the one remembered in the
 * config file, opens the writer and walks the tree through newDirMD5, which passes each file to
 * md5Func.
 */
package kmi.utilities;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JFileChooser;

import kmi.guiutil.GUI;
import kmi.seismic.MiniSeedChannelHolder;
import kmi.tools.ConfigFile;
import kmi.tools.Misc;

//Overview	This application builds an MD5 checksum for a directory of files.

public class MD5App  {

	String[] pArgs = null;
	File resultsFile = null;
	/**
	 * Opened by run before the walk and appended to by md5Func; it stays null when no run began.
	 */
	BufferedWriter fbuf = null;
	String localCfgName = System.getProperty("user.home") + File.separatorChar + "MD5AppConfig.cfg";

	// ------------------------------------------------------------------------------------- MD5App()
	public MD5App(String[] args) {
		pArgs = args;
		new FileSelection(this).start();
	}

	// ------------------------------------------------------------------------------------- main()
	public static void main(String[] args) {
		new MD5App(args);
	}
	
	//----------------------------------------------------------------------------------------- FileSelection
	public static class FileSelection extends Thread {
		File sourceFile = null;
		MiniSeedChannelHolder mSeed = null;
		String VERSION = "1.0";
		String rootDir = "";
		boolean batLaunch = false;
		private final MD5App owner;

		public FileSelection(MD5App owner) {
			this.owner = owner;
		}
		
		//MD5 function
		public void md5Func(File file){		
			try {
				String relativePath = file + "";
				// Strips the chosen root from the path, so root /data and file /data/a/b.bin give
				// "/a/b.bin"; rootDir must be set before the walk.
				relativePath = relativePath.substring(rootDir.length());							
				FileInputStream fis = new FileInputStream(file);
				byte[] dataBytes = new byte[1024];
				MessageDigest md = MessageDigest.getInstance("MD5");
				int nread;
				do{
					nread = fis.read(dataBytes);
					// Feeds only the bytes actually read from each 1024-byte block into the
					// digest.
					if (nread > 0) md.update(dataBytes, 0, nread);
				}while(nread != -1);
				fis.close();
				byte[] mdbytes = md.digest();
			
				StringBuffer sbMD5 = new StringBuffer();
				for(int i = 0; i < mdbytes.length; i++){
					// Adding 0x100 forces three hex digits and substring(1) keeps the last two, so
					// byte 0x0a becomes "0a"; 16 bytes give 32 characters.
					sbMD5.append(Integer.toString((mdbytes[i] & 0xff) + 0x100, 16).substring(1));
				}
				String md5 = sbMD5.toString();
				SimpleDateFormat dateString = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
				Date fileDate = new Date(file.lastModified());			
				// The newline comes before each row, so the header line needs none; flushing each
				// row keeps finished rows on disk if a later file fails.
				owner.fbuf.newLine();
				// Integer division truncates the size, so 1500 bytes show as 1.
				owner.fbuf.write(relativePath + "," + (file.length()/1024) + "," + dateString.format(fileDate) + "," + md5);
				owner.fbuf.flush();
				fis.close();
			} catch (Exception e){
				GUI.floater("Failed to write to results file... Exception: " + e);					
				Misc.sleep(3000);
				GUI.floater(null);	
			}
		}		
				
		//MD5 Directory func
		public void newDirMD5(File dirDir){
			File[] files;
			File sourceDir = new File(dirDir.getAbsolutePath());//The Directory Path			
			files = sourceDir.listFiles();						
			// listFiles gives null for an unreadable directory, which is then skipped.
			if (files != null && files.length > 0){
				for (int i = 0; i < files.length; i++){
					if(files[i].isDirectory()){
						newDirMD5(files[i]);
					} else {	
						try {
							// Skips the results file being written, and any file of that name
							// anywhere in the tree.
							if (!files[i].getName().equals("MD5 Results.csv")){
								md5Func(files[i]);
							}
						} catch(Exception e){
							GUI.floater("Failed to write...");
							Misc.sleep(500);
							GUI.floater(null);	
						}														
					}// if is file				
				}//for loop
			}// if length
		}//void
		
		public void run() {
			GUI.floater("MD5 App Software Version " + VERSION);
			Misc.sleep(4000);
			GUI.floater(null);
			
			// Any command-line argument ends the program right after the banner.
			if (owner.pArgs.length > 0) {	
				System.exit(0);				
			} else {//pArgs.length 				
				//Get start location for the files
				ConfigFile cfg = new ConfigFile(owner.localCfgName);
				try {cfg.read();}
			    catch (IOException e) {}
				// Starts at the remembered directory, or the chooser default when none is stored.
				JFileChooser fc = new JFileChooser(cfg.getValue("CurrentDirectory", ""));				
				fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				fc.setDialogTitle("Select directory you wish to MD5.");
				fc.setMultiSelectionEnabled(true);
				int returnVal = fc.showOpenDialog(null);				
				if (returnVal != JFileChooser.APPROVE_OPTION) {
					System.exit(0);
					return;
				}
				cfg.setValue("CurrentDirectory", fc.getSelectedFile() + "");
				sourceFile = fc.getSelectedFile();	
				rootDir = sourceFile + "";
				if (sourceFile.isDirectory()) {				
					String[] fileArray = sourceFile.list();
					int length = fileArray.length;
					// An empty directory gets a message and no results file.
					if (length > 0){
						try{
							GUI.floater("Beginning MD5 run...");	
							owner.resultsFile = new File(sourceFile + "/" + "MD5 Results.csv");
							owner.fbuf = new BufferedWriter(new FileWriter(owner.resultsFile));
							owner.fbuf.write("File Name,Size(KB),Date,MD5 Value");
							//Start MD5 Algorithm		
							newDirMD5(sourceFile);							
						} catch(Exception e) {							
							GUI.floater("Failed to complete.");
							Misc.sleep(1000);
							GUI.floater(null);							
						}
					} else {
						GUI.floater("Failed to select directory!");
						Misc.sleep(2000);
						GUI.floater(null);
					}
				} else {		
					GUI.floater("Failed to select directory!");
					Misc.sleep(2000);
					GUI.floater(null);		
				}	
				// A null writer means no run began, so the program exits without a completion
				// message.
				if (owner.fbuf == null) System.exit(0);
				try{
					owner.fbuf.close();
					GUI.floater("Complete.  Results file: " + owner.resultsFile);
					Misc.sleep(4000);
					GUI.floater(null);	
				} catch(Exception e){
					GUI.floater("Failed to close file");
					Misc.sleep(1000);
					GUI.floater(null);
				}
				System.exit(0);
			}				
			System.out.println("Done with conversion.");	
			GUI.floater("Done with conversion.");
			Misc.sleep(2000);
			System.exit(0);
		}
			

		public void outMsg(String msg) {
			// batLaunch picks console output instead of the on-screen floater.
			if (batLaunch) System.out.println(msg + "");
			else GUI.floater(msg + "");
		}
	}
}
