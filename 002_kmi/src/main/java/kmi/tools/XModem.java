package kmi.tools;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sends a file by XMODEM over an open DataConnection: 128-byte blocks, with CRC-16 when the
 * receiver asks for it with 'C', else with the 8-bit checksum when it starts with NAK. The last
 * block is padded with ^Z. Progress goes to the status callback.
 */
public class XModem
{
  private static final int SOH = 0x01;
  private static final int EOT = 0x04;
  private static final int ACK = 0x06;
  private static final int NAK = 0x15;
  private static final int CAN = 0x18;
  private static final int PAD = 0x1a;
  private static final int BLOCK_SIZE = 128;
  private static final int START_TIMEOUT = 60000;
  private static final int ACK_TIMEOUT = 10000;
  private static final int MAX_RETRIES = 10;

  private DataConnection _con;
  private StringCallback _status;

  public XModem(DataConnection con, StringCallback status)
  {
    _con = con;
    _status = status;
  }

  /**
   * Returns true when the receiver acknowledged every block and the end of the file.
   */
  public boolean send(String fileName)
  {
    try
    {
      byte[] data = readFile(fileName);
      InputStream in = _con.getInputStream();
      OutputStream out = _con.getOutputStream();

      _status.handle("Waiting for receiver...");
      int c;
      long end = System.currentTimeMillis() + START_TIMEOUT;
      do
      {
        c = read(in, (int)(end - System.currentTimeMillis()));
        if (c < 0 || c == CAN)
        {
          _status.handle("Receiver did not start the transfer.");
          return false;
        }
      } while (c != NAK && c != 'C');
      boolean crc = (c == 'C');

      int blocks = (data.length + BLOCK_SIZE - 1) / BLOCK_SIZE;
      for (int b = 0; b < blocks; b++)
      {
        if (!transmit(in, out, packet(data, b, crc)))
          return false;
        _status.handle("Sent block " + (b + 1) + " of " + blocks);
      }
      if (!transmit(in, out, new byte[] { (byte)EOT }))
        return false;
      _status.handle("Transfer completed.");
      return true;
    }
    catch (IOException e)
    {
      _status.handle("Transfer failed: " + e.getMessage());
      return false;
    }
  }

  private static byte[] readFile(String fileName) throws IOException
  {
    FileInputStream in = new FileInputStream(fileName);
    try
    {
      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      byte[] chunk = new byte[4096];
      int n;
      while ((n = in.read(chunk)) > 0) buf.write(chunk, 0, n);
      return buf.toByteArray();
    }
    finally
    {
      in.close();
    }
  }

  /**
   * Block b (numbered from 1, modulo 256, on the wire) with its check bytes.
   */
  private static byte[] packet(byte[] data, int b, boolean crc)
  {
    byte[] p = new byte[3 + BLOCK_SIZE + (crc ? 2 : 1)];
    p[0] = SOH;
    p[1] = (byte)(b + 1);
    p[2] = (byte)~(b + 1);
    int sum = 0;
    int crc16 = 0;
    for (int i = 0; i < BLOCK_SIZE; i++)
    {
      int pos = b * BLOCK_SIZE + i;
      int v = (pos < data.length) ? data[pos] & 0xff : PAD;
      p[3 + i] = (byte)v;
      sum += v;
      crc16 ^= v << 8;
      for (int k = 0; k < 8; k++)
        crc16 = ((crc16 & 0x8000) != 0) ? (crc16 << 1) ^ 0x1021 : crc16 << 1;
    }
    if (crc)
    {
      p[3 + BLOCK_SIZE] = (byte)(crc16 >> 8);
      p[4 + BLOCK_SIZE] = (byte)crc16;
    }
    else
    {
      p[3 + BLOCK_SIZE] = (byte)sum;
    }
    return p;
  }

  /**
   * Sends a packet until the receiver acknowledges it; gives up on cancel or after the retries.
   */
  private boolean transmit(InputStream in, OutputStream out, byte[] packet) throws IOException
  {
    for (int tries = 0; tries < MAX_RETRIES; tries++)
    {
      out.write(packet);
      out.flush();
      int c;
      do
      {
        c = read(in, ACK_TIMEOUT);
      } while (c >= 0 && c != ACK && c != NAK && c != CAN);
      if (c == ACK) return true;
      if (c == CAN)
      {
        _status.handle("Transfer cancelled by the receiver.");
        return false;
      }
    }
    out.write(new byte[] { (byte)CAN, (byte)CAN });
    out.flush();
    _status.handle("Transfer failed: no acknowledge from the receiver.");
    return false;
  }

  /**
   * One byte, or -1 when none came within the time.
   */
  private static int read(InputStream in, int timeout) throws IOException
  {
    long end = System.currentTimeMillis() + timeout;
    while (in.available() == 0)
    {
      if (System.currentTimeMillis() >= end) return -1;
      try { Thread.sleep(10); }
      catch (InterruptedException e) { throw new IOException("interrupted"); }
    }
    return in.read();
  }
}
