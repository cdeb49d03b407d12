/*
 * Resets three passwords given on the command line: the admin and client entries in
 * /usr/tomcat/conf/tomcat-users.xml, and the console, admin and client values inside a config.jar.
 * When /usr/tomcat exists, PWSetGo copies the users file line by line into a temp file, putting
 * MD5 hex digests from md5PW on the two user lines, and copies the result back. It then unzips the
 * chosen config.jar into /tmp/rockcfg and edits its .cfg files through ConfigFile. It rebuilds the
 * jar in two steps: getAllFiles fills the fileList field, and writeZipFile must run after it to
 * read that list. The new jar is copied to three destinations, and then the staging directory is
 * emptied.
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
import java.security.MessageDigest;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kmi.tools.ConfigFile;
import kmi.tools.FileUtil;
import kmi.tools.Misc;
import kmi.tools.SystemCall;
import kmi.tools.UserMsg;

public class PWSet
{
   String Version = "1.0";
   String serialNo = "";

   /**
    * Files and directories gathered by getAllFiles, in walk order; nothing clears it, so each call
    * appends to what earlier calls added.
    */
   Vector fileList = new Vector();
   Vector dbFile = new Vector();

   public PWSet(String[] args)
   {
      PWSetGo(args);
   }

   public static void main(String[] args)
   {
      // Exactly three arguments are expected, in the order admin, client, console password; any
      // other count only shows a message.
      if (args.length==3 && args!=null)
         new PWSet(args);
      else
         UserMsg.info("Error: Invalid number of password parameters.  Please fix and retry.");
   }

   public void PWSetGo(String[] args)
   {
      String adminPW = args[0];
      String clientPW = args[1];
      String conPW = args[2];

      if(new File("/usr/tomcat/").exists())
      {
         UserMsg.info("Setting tomcat passwords...");
         String md5AdminPW = md5PW("rock",adminPW);
         System.out.println("tcadmin = "+md5AdminPW);
         String md5ClientPW = md5PW("client",clientPW);
         System.out.println("tcclient = "+md5ClientPW);

         File tcFile = new File("/usr/tomcat/conf/tomcat-users.xml");
         try
         {
            BufferedReader tcIn = new BufferedReader(new FileReader(tcFile));
            BufferedWriter tcOut = new BufferedWriter(new FileWriter(new File("/usr/tomcat/conf/tomcat-users-tmp.xml")));
            String line = tcIn.readLine();
            while (line!=null)
            {
               // A line containing username="rock" anywhere is replaced whole by a new user
               // element, so other attributes on that line are lost; every other line is copied
               // unchanged, and newLine ends each written line.
               if(line.contains("username=\"rock\""))
               {
                  tcOut.write("<user username=\"rock\" password=\""+md5AdminPW+"\" roles=\"fullaccess, tomcat, admin, manager-gui\"/>");
                  tcOut.flush();
               }
               else if(line.contains("username=\"client\""))
               {
                  tcOut.write("<user username=\"client\" password=\""+md5ClientPW+"\" roles=\"client, tomcat, admin, manager-gui\"/>");
                  tcOut.flush();
               }
               else
               {
                  tcOut.write(line);
                  tcOut.flush();
               }
               tcOut.newLine();
               line = tcIn.readLine();
            }//EndWhile

            tcIn.close();
            tcOut.close();
            //Set as main pw file
            FileUtil.copy("/usr/tomcat/conf/tomcat-users-tmp.xml","/usr/tomcat/conf/tomcat-users.xml");
         }
         catch (Exception e1)
         {
            System.out.println("Failure to set pw's.  Exception: "+e1);
         }
      }

      try
      {
         //Clear stage directory
         SystemCall.run("rm -r /tmp/rockcfg/*",true);
         //Recreate stage directory
         SystemCall.run("mkdir /tmp/rockcfg/",true);

         //Copy incoming config to staging area
         String configFilePath="";
         // The injar copy is used when it exists; otherwise the copy in the config directory is
         // used.
         if(new File("/usr/rock/SMARTSDist/injar/config.jar").exists())
         {
            configFilePath = "/usr/rock/SMARTSDist/injar/config.jar";
            UserMsg.info("Using config file "+configFilePath);
         }
         else
         {
            configFilePath = "/usr/rock/SMARTSDist/config/config.jar";
            UserMsg.info("Using config file "+configFilePath);
         }
         System.out.println("Unzipping...");
         SystemCall.run("unzip -o " + configFilePath + " -d /tmp/rockcfg/", true);

         // Replace lines/values in files
         System.out.println("Setting config file...");

         ConfigFile confFile = new ConfigFile("/tmp/rockcfg/modules/CommandConsole.cfg");
         confFile.read();
         // The console gets the plain password, and HTTPConfig, if present, gets role:password
         // pairs built from the plain arguments, not from the digests.
         confFile.setValue("ConsolePassword",conPW);

         if (new File("/tmp/rockcfg/modules/HTTPConfig.cfg").exists())
         {
            confFile = new ConfigFile("/tmp/rockcfg/modules/HTTPConfig.cfg");
            confFile.read();
            confFile.setValue("AdminPasswords", "rock:" + args[0]);
            confFile.setValue("ClientPasswords", "client:" + args[1]);
         }

         System.out.println("zipping...");
         //re-zip file
         getAllFiles(new File("/tmp/rockcfg/"));
         writeZipFile(new File("/tmp/rockcfg/"), fileList);

         //just in case
         System.out.println("copying config.jar...");
         Misc.sleep(5000);
         // The same rebuilt jar overwrites the injar copy and both save copies.
         FileUtil.copy("/tmp/rockcfg/config.jar", "/usr/rock/SMARTSDist/injar/config.jar");
         FileUtil.copy("/tmp/rockcfg/config.jar", "/usr/rock/SMARTSDist/save/factory.jar");
         FileUtil.copy("/tmp/rockcfg/config.jar", "/usr/rock/SMARTSDist/save/user.jar");
         Misc.sleep(3000);

         deleteDir(new File("/tmp/rockcfg/"));
      }
      catch(Exception e)
      {
         System.out.println("PWSet: Failed to copy/unpack config.jar:"+e);
      }
   }

   /**
    * Deletes every entry below dir, each directory's contents before the directory itself, but
    * leaves dir in place.
    */
   public void deleteDir(File dir)
   {
      File[] files = dir.listFiles();
      for(int x=0; x<files.length; x++)
      {
         File f = files[x];
         if (f.isDirectory())
         {
            deleteDir(f);
         }
         f.delete();
      }
   }


   /**
    * Joins role, a fixed middle word and the password with colons, hashes the UTF-8 bytes with MD5
    * and returns 32 lowercase hex digits; on any exception it returns the empty string.
    */
   public String md5PW(String role, String dpw)
   {
      String ret = "";
      //Digest the pw

      String weld=role+":RockHound:"+dpw;

      try
      {
         byte[] b;
         b = weld.getBytes("UTF-8");
         MessageDigest md = MessageDigest.getInstance("MD5");
         byte[] digest = md.digest(b);
         StringBuffer hexString = new StringBuffer();
         for (int i=0; i<digest.length; i++)
            hexString.append(Integer.toHexString(0x0100 + (digest[i] & 0x00FF)).substring(1,3));
         ret = hexString.toString();
      }
      catch(Exception e)
      {
         System.out.println("Failed to digest pw... ?");
      }

      return ret;
   }

   /**
    * Depth-first walk that adds each directory to fileList before its contents; an IOException
    * from getCanonicalPath ends the walk at that level after printing its trace.
    */
   public void getAllFiles(File currentDirectory)
   {
      try
      {
         File[] files = currentDirectory.listFiles();
         for(int x=0; x<files.length; x++)
         {
            File f = files[x];
            fileList.add(f);
            System.out.println("File added: " + f.getAbsolutePath());
            if (f.isDirectory())
            {
               System.out.println("directory:" + f.getCanonicalPath());
               getAllFiles(f);
            }
            else
            {
               System.out.println("     file:" + f.getCanonicalPath());
            }
         }
      }
      catch (IOException e)
      {
         e.printStackTrace();
      }
   }

   public static void writeZipFile(File rootDir, Vector fileList)
   {
      try
      {
         // The output path is fixed whatever rootDir is; directories in the list are skipped
         // because file entry names already carry their folder paths, and IO errors are rethrown
         // unchecked for PWSetGo's catch to report.
         FileOutputStream fos = new FileOutputStream(new File("/tmp/rockcfg/config.jar"));
         ZipOutputStream zipOut = new ZipOutputStream(fos);
         for(int x=0; x<fileList.size(); x++)
         {
            File f = (File) (fileList.elementAt(x));
            if (!f.isDirectory())
            {
               PWSet.addToZip(rootDir, f, zipOut);
            }
         }
         zipOut.close();
         fos.close();
      }
      catch (FileNotFoundException e)
      {
         e.printStackTrace();
         throw new RuntimeException(e);
      }
      catch (IOException e)
      {
         e.printStackTrace();
         throw new RuntimeException(e);
      }
   }

   public static void addToZip(File parent,  File file, ZipOutputStream zipOut) throws FileNotFoundException, IOException
   {
      FileInputStream fis = new FileInputStream(file);
      // The entry name is the file's canonical path with the parent's canonical path and the
      // following separator removed: parent /tmp/rockcfg and file
      // /tmp/rockcfg/modules/CommandConsole.cfg give modules/CommandConsole.cfg.
      ZipEntry zipEntry = new ZipEntry(file.getCanonicalPath().substring(parent.getCanonicalPath().length()+1, file.getCanonicalPath().length()));
      System.out.println("Writing '" + zipEntry + "' to zip file");
      zipOut.putNextEntry(zipEntry);
      byte[] bytes = new byte[1024];
      int length;
      // read returns -1 at end of file, which ends the loop.
      while((length = fis.read(bytes)) >= 0)
      {
         zipOut.write(bytes, 0, length);
      }
      zipOut.closeEntry();
      fis.close();
   }

}
