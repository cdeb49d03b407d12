package kmi.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

/**
 * FTP transfers with one host (port 21). Each call logs in, changes to the remote directory, does
 * its one job and logs out. mode is the data connection mode of commons-net's FTPClient:
 * 2 (PASSIVE_LOCAL_DATA_CONNECTION_MODE) is passive, any other value active.
 */
public class FTPCom
{
  private static final int TIMEOUT = 30000;

  private String _host;

  public FTPCom(String host)
  {
    _host = host;
  }

  /**
   * Returns 1 when the file arrived, 0 when the transfer failed and -1 when no session could be
   * opened.
   */
  public int getAsciiFile(String remoteFile, String localFile, String remoteDir, String user,
                          String password, int mode)
  {
    return getFile(remoteFile, localFile, remoteDir, user, password, mode, FTP.ASCII_FILE_TYPE);
  }

  /**
   * As getAsciiFile, in binary.
   */
  public int getBinaryFile(String remoteFile, String localFile, String remoteDir, String user,
                           String password, int mode)
  {
    return getFile(remoteFile, localFile, remoteDir, user, password, mode, FTP.BINARY_FILE_TYPE);
  }

  private int getFile(String remoteFile, String localFile, String remoteDir, String user,
                      String password, int mode, int fileType)
  {
    FTPClient ftp = open(remoteDir, user, password, mode);
    if (ftp == null) return -1;
    boolean ok = false;
    try
    {
      OutputStream out = new FileOutputStream(localFile);
      try
      {
        ok = ftp.setFileType(fileType) && ftp.retrieveFile(remoteFile, out);
      }
      finally
      {
        out.close();
      }
    }
    catch (IOException e)
    {
      ok = false;
    }
    close(ftp);
    if (!ok) new File(localFile).delete();
    return ok ? 1 : 0;
  }

  /**
   * Stores the local file under the remote name; append adds it to the end of a remote file.
   */
  public boolean putBinaryFile(String localFile, String remoteFile, String remoteDir, String user,
                               String password, int mode, boolean append)
  {
    FTPClient ftp = open(remoteDir, user, password, mode);
    if (ftp == null) return false;
    boolean ok = false;
    try
    {
      InputStream in = new FileInputStream(localFile);
      try
      {
        ok = ftp.setFileType(FTP.BINARY_FILE_TYPE)
             && (append ? ftp.appendFile(remoteFile, in) : ftp.storeFile(remoteFile, in));
      }
      finally
      {
        in.close();
      }
    }
    catch (IOException e)
    {
      ok = false;
    }
    close(ftp);
    return ok;
  }

  /**
   * True when the remote file is gone afterwards, also when there was none.
   */
  public boolean deleteFile(String remoteFile, String remoteDir, String user, String password,
                            int mode)
  {
    FTPClient ftp = open(remoteDir, user, password, mode);
    if (ftp == null) return false;
    boolean ok;
    try
    {
      ok = ftp.deleteFile(remoteFile);
      if (!ok)
      {
        String[] names = ftp.listNames(remoteFile);
        ok = (names == null || names.length == 0);
      }
    }
    catch (IOException e)
    {
      ok = false;
    }
    close(ftp);
    return ok;
  }

  /**
   * A logged-in session in remoteDir, or null.
   */
  private FTPClient open(String remoteDir, String user, String password, int mode)
  {
    FTPClient ftp = new FTPClient();
    ftp.setConnectTimeout(TIMEOUT);
    ftp.setDefaultTimeout(TIMEOUT);
    ftp.setDataTimeout(TIMEOUT);
    try
    {
      ftp.connect(_host);
      ftp.setSoTimeout(TIMEOUT);
      if (FTPReply.isPositiveCompletion(ftp.getReplyCode()) && ftp.login(user, password))
      {
        if (mode == FTPClient.PASSIVE_LOCAL_DATA_CONNECTION_MODE) ftp.enterLocalPassiveMode();
        if (remoteDir == null || remoteDir.length() == 0 || ftp.changeWorkingDirectory(remoteDir))
          return ftp;
      }
    }
    catch (IOException e)
    {
    }
    close(ftp);
    return null;
  }

  private static void close(FTPClient ftp)
  {
    if (!ftp.isConnected()) return;
    try { ftp.logout(); }
    catch (IOException e) {}
    try { ftp.disconnect(); }
    catch (IOException e) {}
  }
}
