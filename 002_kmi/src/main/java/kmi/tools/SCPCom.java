package kmi.tools;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.EnumSet;
import java.util.concurrent.TimeUnit;
import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.scp.client.ScpClient;
import org.apache.sshd.scp.client.ScpClientCreator;

/**
 * Copies files by SCP over SSH with password login (Apache MINA sshd client). Results:
 * 0 done, 1 no connection, 2 login refused, 3 transfer failed. The timeout, in seconds, bounds
 * the connection and the login.
 */
public class SCPCom
{
  /**
   * Copies localFile to remoteDir/remoteName on the host.
   */
  public static int put(int timeout, String host, int port, String user, String password,
                        String localFile, String remoteDir, String remoteName)
  {
    return copy(timeout, host, port, user, password, true, localFile, remoteDir + "/" + remoteName);
  }

  /**
   * Copies remoteFile from the host to localFile.
   */
  public static int get(int timeout, String host, int port, String user, String password,
                        String remoteFile, String localFile)
  {
    return copy(timeout, host, port, user, password, false, localFile, remoteFile);
  }

  private static int copy(int timeout, String host, int port, String user, String password,
                          boolean put, String localFile, String remoteFile)
  {
    SshClient client = SshClient.setUpDefaultClient();
    client.start();
    try
    {
      ClientSession session;
      try
      {
        session = client.connect(user, host, port).verify(timeout, TimeUnit.SECONDS).getSession();
      }
      catch (IOException e)
      {
        return 1;
      }
      try
      {
        // Connected means the key exchange is done too: a port that takes the connection but
        // never speaks SSH is no connection.
        if (!session.waitFor(EnumSet.of(ClientSession.ClientSessionEvent.WAIT_AUTH,
                                        ClientSession.ClientSessionEvent.CLOSED),
                             TimeUnit.SECONDS.toMillis(timeout))
                    .contains(ClientSession.ClientSessionEvent.WAIT_AUTH))
          return 1;
        session.addPasswordIdentity(password);
        try
        {
          session.auth().verify(timeout, TimeUnit.SECONDS);
        }
        catch (IOException e)
        {
          return 2;
        }
        ScpClient scp = ScpClientCreator.instance().createScpClient(session);
        if (put) scp.upload(Paths.get(localFile), remoteFile);
        else scp.download(remoteFile, Paths.get(localFile));
        return 0;
      }
      catch (IOException e)
      {
        return 3;
      }
      finally
      {
        try { session.close(); }
        catch (IOException e) {}
      }
    }
    finally
    {
      client.stop();
    }
  }
}
