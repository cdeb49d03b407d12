/*
 * Connects a SimpleSerialPort to one end of a pty pair in setUp and sends a seeded random file
 * over it with XModem, collecting every status message in _status. One test runs rx through socat
 * on the peer end and compares the file it writes. The other plays a receiver that asks for a
 * transfer, reads one byte and cancels. tearDown disconnects the port before closing the pty.
 */
package kmi.tools;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.Vector;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * XModem over a SimpleSerialPort on a socat pty pair; the receiver on the other end is lrzsz's rx
 * or the test itself.
 */
public class XModemTest
{
  private Pty _pty;
  private String _peer;
  private SimpleSerialPort _con;
  private final Vector<String> _status = new Vector<String>();
  /**
   * Keeps the status strings in arrival order; tests check the last one and print the whole list
   * when a send fails.
   */
  private final StringCallback _statusHandler = new StringCallback()
  {
    public void handle(String s)
    {
      _status.add(s);
    }
  };

  @Before
  public void setUp() throws Exception
  {
    _pty = new Pty();
    _peer = _pty.dir + "/peer";
    _con = new SimpleSerialPort(_pty.open("port", "pty,raw,echo=0,link=" + _peer), 115200, "8N1N");
    for (int i = 0; i < 100 && !new File(_peer).exists(); i++) Thread.sleep(50);
    _con.connect();
  }

  @After
  public void tearDown()
  {
    _con.disconnect();
    _pty.close();
  }

  private File firmware(int size) throws Exception
  {
    byte[] data = new byte[size];
    // Seeding with the size gives the same contents on every run for that size.
    new Random(size).nextBytes(data);
    File f = new File(_pty.dir, "firmware.bin");
    Files.write(f.toPath(), data);
    return f;
  }

  @Test
  public void sendsFileToRx() throws Exception
  {
    File f = firmware(1000);
    File out = new File(_pty.dir, "out.bin");
    // rx on a socket pair (socat's own) loses no byte when it ends, as it may on a terminal.
    Process rx = _pty.socat("FILE:" + _peer + ",raw,echo=0", "EXEC:rx -c " + out.getName());
    boolean sent = new XModem(_con, _statusHandler).send(f.getPath());
    assertTrue(_status.toString(), sent);
    rx.waitFor();
    byte[] got = Files.readAllBytes(out.toPath());
    byte[] data = Files.readAllBytes(f.toPath());
    // XModem sends whole 128-byte blocks, so 1000 bytes take 8 blocks, or 1024 bytes, with the
    // tail padded by 0x1A.
    assertEquals(1024, got.length);
    assertArrayEquals(data, Arrays.copyOf(got, data.length));
    assertEquals(0x1a, got[1023]);
    assertEquals("Transfer completed.", _status.lastElement());
  }

  @Test
  public void receiverCancelFails() throws Exception
  {
    File f = firmware(300);
    final InputStream peerIn = new FileInputStream(_peer);
    final OutputStream peerOut = new FileOutputStream(_peer);
    Thread receiver = new Thread()
    {
      public void run()
      {
        try
        {
          // 'C' asks the sender to start in CRC mode; after the first byte sent, the fake receiver
          // answers 0x18, which is CAN.
          peerOut.write('C');
          peerOut.flush();
          peerIn.read();
          peerOut.write(0x18);
          peerOut.flush();
        }
        catch (Exception e) {}
      }
    };
    receiver.setDaemon(true);
    receiver.start();
    assertFalse(new XModem(_con, _statusHandler).send(f.getPath()));
    assertEquals("Transfer cancelled by the receiver.", _status.lastElement());
  }
}
