/*
 * Drains a disk-backed queue of local file paths, uploading each one to the FTP host and base
 * directory given as the first two command-line arguments. The constructor runs the whole loop: it
 * peeks at the head path, starts an FTPWorker thread that calls ftpFile, and polls the shared
 * volatile _ftpResult until the worker reports through the synchronized report method or 60
 * seconds pass. A result of 1 removes the head entry; otherwise the entry stays and is retried
 * after a five-second pause. ftpFile connects, logs in, picks a remote subfolder from _dirLayout,
 * resolves name collisions and stores the file, while verifyFTPCmd turns any false FTP reply into
 * an FTPCommandException. When the queue has no more data, the program ends.
 */
package kmi.utilities;

import com.oroinc.net.ftp.FTP;
import com.oroinc.net.ftp.FTPClient;
import com.oroinc.net.ftp.FTPReply;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import kmi.smarts.lib.ParamsList;
import kmi.smarts.lib.RuntimeParams;
import kmi.tools.DiskStringQueue;
import kmi.tools.LogFile;
import kmi.tools.Misc;

/**
 * An application that resends, via FTP, the file names stored in a disk queue.
 * The host and base directory are given on the command line.
 */
public class FTPRecover
{
  String _host;
  
  String _baseDir;

  /**
   * Used to build the queue and log file names and as the prefix of console messages.
   */
  String _getName = "FTPSender";


  String _subDir = null;
  String _pass   = "ftp-password";
  String _user   = "rock";
  /**
   * Selects the remote subfolder scheme in ftpFile: BYDATE, CLONE, DCLONE or STATION; any other
   * value uploads straight into the current directory.
   */
  String _dirLayout = "DCLONE";
  String _smartsID  = null;
  String _prefix = null;
  String _partialExtention = ".partial";
  boolean _terminate = false;
  boolean _completionRename = false;
  /**
   * When true, an existing remote file of the same name is deleted, or the upload gets a
   * timestamped name if the delete fails; when false, the upload is skipped.
   */
  boolean _overwrite = true;
  boolean _passiveMode = false;
  /**
   * 0 means pending, 1 success, -1 failure; volatile because the worker thread writes it while the
   * constructor thread polls it.
   */
  volatile int _ftpResult = 0;
  /**
   * Identifies the current transfer so that report can ignore results from an older worker.
   */
  volatile FTPWorker _worker = null;

  LogFile _logFile;
  DiskStringQueue _queue;

  /**
   * Needs at least two arguments, host then base directory, and does not return until the queue is
   * empty.
   */
  public FTPRecover(String args[])
  {

    System.out.println("FTPRecovery v1.0");

    _host = args[0];
    _baseDir = args[1];
    System.out.println("To " + _host + ", " + _baseDir);


    String fnm;
    
    // init dynamic queue
    _queue = new DiskStringQueue("/usr/rock/SMARTSDist/" +  _getName + "Queue.dat");
    // The log is capped at 100 * 1024 = 102400 bytes.
    long ms = 100 * 1024;
    if (ms > 0)
    {
      try
      {
        fnm = "/usr/rock/SMARTSDist/" +  _getName + "Log.txt";
        _logFile = new LogFile(fnm);
        _logFile.setMaxSize(ms, 100);
      }
      catch (IOException e)
      {
        // If the log cannot be opened, _logFile stays null and ftpLog then prints nothing at all.
        System.out.println(_getName + ": " + e.getMessage());
      }
    }

    /* start worker */
    while (!_terminate)
    {
      while (_queue.hasData())
      {
        if(_terminate)
          break;

        Object o;
        // Peek instead of get, so the path stays queued until a transfer is confirmed.
        String localPath = _queue.peek();
        if (localPath == null)
        {
          System.out.println("No filename returned");
          _terminate = true;
          break;
        }

        if (_host == null)
        {
          System.out.println("No host specified");
          _terminate = true;
          break;
        }

        System.out.println("Trying to send " + localPath + "...");

        FTPWorker w = new FTPWorker(this, localPath);
        // Set under the same lock as report, so a worker that is not the current one cannot change
        // the fresh result.
        synchronized (this)
        {
          _ftpResult = 0;
          _worker = w;
        }
        w.start();
        // wait up to 60 seconds for the worker to finish
        int t = 600;
        while ( t-- > 0 && _ftpResult == 0)
          Misc.sleep(100);
        if (_ftpResult == 0)
        {
          System.out.println("*** Timeout");
          w.interrupt();
          o = null;
        }

        // on fail - retry later
        if (_ftpResult == 1)
        {
          // Only a reported success removes the entry; a failure or timeout leaves it at the head
          // for the next attempt.
          _queue.get();
          Misc.sleep(100);
          continue;
        }
        // Pause after a failure or timeout before retrying the same path.
        Misc.sleep(5000);
      }
      _terminate = true;
    }
  }

  private static class FTPWorker extends Thread
  {
    String _fileName;
    private final FTPRecover _recover;

    FTPWorker(FTPRecover recover, String fnm)
    {
      super();
      _recover = recover;
      _fileName = fnm;
    }

    /**
     * Maps the boolean from ftpFile to 1 for success or -1 for failure.
     */
    public void run()
    {
      if (_recover.ftpFile(
          _fileName, _recover._baseDir, _recover._subDir, _recover._host, _recover._user, _recover._pass,
          _recover._completionRename))
      {
        _recover.report(this, 1);
      }
      else
      {
        _recover.report(this, -1);
      }
    }
  }


  /**
   * Upload a file using FTP.
   * Returns true when the file can be removed from the queue.
   */
  private boolean ftpFile(
      String localPath, 
      String remoteBaseDir, 
      String remoteSubDir, 
      String host, 
      String user, 
      String pass, 
      boolean renameAfterStore)
  {
    InputStream in = null;

    // verify file exists
    File file = null;
    file = new File(localPath);
    if (!file.exists())
    {
      System.out.println("FTP file is missing and will be ignored: " + localPath);
      Misc.sleep(100);
      // Reporting success here drops a path whose file no longer exists, instead of retrying it
      // forever.
      return true; // return success to remove this file from the queue
    }

    // connect to server
    FTPClient ftp = new FTPClient();
    try
    {
      ftp.connect(host);
      // The connection was made, but the server's greeting was not a positive completion.
      if (!FTPReply.isPositiveCompletion(ftp.getReplyCode()))
      {
        System.out.println(_getName + " FTP connection refused.");
        return false;
      }
      verifyFTPCmd(ftp.login(user, pass), "login");

      Misc.sleep(200);
      if (_passiveMode)
        ftp.enterLocalPassiveMode();
      else
        ftp.enterLocalActiveMode();

      if (remoteBaseDir != null)
        verifyFTPCmd(ftp.changeWorkingDirectory(remoteBaseDir), "cwd " + remoteBaseDir);

      if (remoteSubDir != null)
      {
        // The result of makeDirectory is ignored so an existing directory is fine; only the
        // following cwd must succeed.
        ftp.makeDirectory(remoteSubDir);
        verifyFTPCmd(ftp.changeWorkingDirectory(remoteSubDir), "cwd " + remoteSubDir);
      }

      // determine subfolder name
      String subdir = null;
      if (_dirLayout.equals("BYDATE"))
      {
        file = new File(localPath);
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        long ms = file.lastModified();
        // apply the local GPS UTC offset only when $sta$.LocalGPSTZString is configured
        String where = ParamsList.tokenize("$sta$.LocalGPSTZString", "sta", "dig1");
        // The offset is added in milliseconds before the calendar is set, so it can move the file
        // into a different date folder.
        if ( RuntimeParams.getParams().getValue(where) != null)
        {
          where = ParamsList.tokenize("$sta$.LocalGPSUTCOffsetMS", "sta", "dig1");
          ms += RuntimeParams.getParams().getLong(where, 0);
        }
        c.setTime(new Date(ms));
        subdir = 
            Misc.itoa(c.get(Calendar.YEAR), 4) +
            Misc.itoa(c.get(Calendar.MONTH) + 1, 2) +
            Misc.itoa(c.get(Calendar.DAY_OF_MONTH), 2);
      }
      else if (_dirLayout.equals("CLONE"))
      {
        // CLONE keeps the whole parent path: with '/' as separator, /a/b/f.dat gives /a/b.
        int p = localPath.lastIndexOf(File.separatorChar);
        if (p >= 0)
        {
          subdir = localPath.substring(0, p);
        }
      }
      else if (_dirLayout.equals("DCLONE"))
      {
        // DCLONE keeps only the last directory name: /a/b/f.dat gives a/b-free "b"; a path without
        // a separator gives no subfolder.
        int p = localPath.lastIndexOf(File.separatorChar);
        if (p >= 0)
        {
          subdir = localPath.substring(0, p);
        }
        p = (subdir == null) ? -1 : subdir.lastIndexOf(File.separatorChar);
        if ( p >= 0)
        {
          subdir = subdir.substring(p + 1);
        }
      }
      else if (_dirLayout.equals("STATION"))
      {
        subdir = _smartsID;
      }
      
      // make subfolder
      if (subdir != null)
      {
        ftp.makeDirectory(subdir);
        verifyFTPCmd(ftp.changeWorkingDirectory(subdir),  "cwd " + subdir);
      }

      // setup for binary transfer
      verifyFTPCmd(ftp.setFileType(FTP.BINARY_FILE_TYPE), "bin");

      // create remote file name
      String remotePath;
      // The remote name is the local base name, with _prefix in front when one is set.
      remotePath = localPath;
      int p = remotePath.lastIndexOf(File.separatorChar);
      if (p >= 0)
        remotePath = remotePath.substring(p + 1);
      if (_prefix != null)
        remotePath = _prefix + remotePath;

      // handle file already exists condition
      String newName = remotePath;
      int ii = -1;
      // The match is case-insensitive, so F.DAT on the server counts as an existing f.dat.
      String results[] = ftp.listNames(remotePath);
      if (results != null)
      {
        for (int i = 0; i < results.length; i++)
        {
          String item = results[i];
          if (remotePath.equalsIgnoreCase(item))
          {
            ii = i; 
            break;
          }
        }
      }
      if (ii >= 0)
      {
        if (!_overwrite)
        {
          ftpLog("FTP skipped (exists): " + localPath);
          // Returning true also removes a skipped file from the queue.
          return true;
        }
        if (!ftp.deleteFile(remotePath))
        {
          // The timestamp goes before the last dot: f.dat becomes f_<millis>.dat, and a name
          // without a dot gets _<millis> at its end.
          p = remotePath.lastIndexOf('.');
          if (p == -1)
          {
            newName = remotePath + "_" + System.currentTimeMillis();
          }
          else
          {
            newName = 
                remotePath.substring(0, p)
                + "_" + System.currentTimeMillis()
                + remotePath.substring(p);
          }
          ftpLog("FTP file " + remotePath + " exists at destination, new file save as " + newName);
        }
      }

      // do work
      in = new FileInputStream(localPath);
      if (renameAfterStore)
      {
        /*
         * Store under a partial name first and rename afterwards, so the
         * receiving side never sees a partial file during transfer.
         */
        String partialName = newName + _partialExtention;
        verifyFTPCmd(ftp.storeFile(partialName, in), "put " + partialName);
        Misc.sleep(200);
        verifyFTPCmd(ftp.rename(partialName, newName), "ren " + partialName + " to " + newName);
      }
      else
      {
        verifyFTPCmd(ftp.storeFile(newName, in), "put " + newName);
      }

      ftpLog("FTP succeeded for: " + localPath);
    } // try
    catch (FTPCommandException e)
    {
      // return early since we will disconnect in finally block.
      System.out.println(_getName + " FTP command failed: " + e.getMessage());
      return false;
    }
    // file missing errors
    catch (java.io.FileNotFoundException e)
    {
      // return early since we will disconnect in finally block.
      // return success to remove this file from the queue
      System.out.println("FTP file is missing (late) and will be ignored: " + localPath);
      return true;
    }
    catch (IOException e)
    {
      System.currentTimeMillis();

      System.out.println(_getName + " FTP error: " + e.getMessage());
      return false;
    }
    catch (Exception e)
    {
      System.out.println(_getName + " Transfer failed: " + e);
      return false;
    }
    finally
    {
      // close connection
      if (ftp.isConnected())
      {
        Misc.sleep(200);
        try { ftp.logout(); } catch (IOException e) {};
        try { ftp.disconnect(); } catch (IOException e) {};
      }
      if (in != null)
      {
        try { in.close(); } catch (IOException x) {};
      }
    }

    return true;
  }

  /**
   * Synchronized so it cannot interleave with the constructor resetting _ftpResult and replacing
   * _worker.
   */
  private synchronized void report(FTPWorker w, int result)
  {
    if (_worker == w)
      _ftpResult = result;
  }

  private void ftpLog(String ev)
  {
    if (_logFile != null)
    {
      System.out.println(_getName + ": " + ev);
      _logFile.append(null, ev);
    }
  }

  /**
   * The command text becomes the exception message, which ftpFile prints before returning false.
   */
  private void verifyFTPCmd(boolean success, String cmd) throws FTPCommandException
  {
    if (!success)
      throw new FTPCommandException(cmd);
  }
  
  /**
   * All the work happens inside the constructor, so the created object is not used afterwards.
   */
  public static void main(String args[])
  {
    FTPRecover f = new FTPRecover(args);
  }
}
