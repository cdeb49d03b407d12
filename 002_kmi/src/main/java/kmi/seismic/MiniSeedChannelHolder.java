package kmi.seismic;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import edu.iris.dmc.seedcodec.Codec;
import edu.iris.dmc.seedcodec.Steim1;
import edu.iris.dmc.seedcodec.Steim2;
import edu.iris.dmc.seedcodec.SteimException;
import edu.iris.dmc.seedcodec.SteimFrameBlock;

import kmi.tools.FileBasedIntArray;
import kmi.tools.FileBasedTempDataArray;

/**
 * One channel of MiniSEED data, in records of 2^exp bytes (9, 10 or 12: 512, 1024 or 4096).
 * <p>
 * Reading: readFile() (or record by record preset() and processRecord()) decodes the data records
 * (Steim1, Steim2, 16- and 32-bit integers, floats) and keeps the samples, the rate, the start
 * time and the SEED names of the first record's channel.
 * <p>
 * Writing: load the samples, set the names and the start time, compress with Steim1 or Steim2
 * into records (a 48-byte fixed header, blockette 1000, data from byte 64), then write
 * getCompressedData() as getDataRecLen()/4 ints per record.
 */
public class MiniSeedChannelHolder
{
  private static final int DATA_OFFSET = 64;
  private static final int RAM_INTS    = 1000000;

  private final int _exp;
  private final int _recLen;

  // the channel, read or to be written
  private String _station  = "";
  private String _location = "";
  private String _channel  = "";
  private String _network  = "";
  private int    _sps      = 0;
  private long   _startMsec = 0;

  // reading
  private int[]  _data      = new int[0];
  private int    _scanCount = 0;
  private int    _records   = 0;
  private int    _encoding  = -1;
  private byte[] _names     = null;

  // writing
  private int _nSamples = 0;
  private int _lastValue = 0;
  private FileBasedTempDataArray _samples = null;
  private FileBasedIntArray _compressed = null;

  /** A reader of records of 2^exp bytes. */
  public MiniSeedChannelHolder(int exp)
  {
    _exp = exp;
    _recLen = 1 << exp;
  }

  /** A writer of nSamples samples at sps samples per second (negative: seconds per sample). */
  public MiniSeedChannelHolder(int nSamples, int exp, int sps)
  {
    this(exp);
    _nSamples = nSamples;
    _sps = sps;
  }

  // ------------------------------------------------------------------ reading

  /**
   * Reads and decodes a whole file. False, with the reason in err, when the file holds no data
   * record or a record that isn't MiniSEED of this record length.
   */
  public boolean readFile(String path, StringBuffer err) throws IOException
  {
    File f = new File(path);
    if (f.length() < _recLen)
    {
      err.append(path + " is shorter than one " + _recLen + "-byte record");
      return false;
    }
    preset((int) f.length(), new StringBuffer());
    DataInputStream in = new DataInputStream(new FileInputStream(f));
    try
    {
      byte[] rec = new byte[_recLen];
      int count = (int) (f.length() / _recLen);
      for (int r = 0; r < count; r++)
      {
        in.readFully(rec);
        if (processRecord(0, rec, true, new StringBuffer()) == -1)
        {
          err.append("Record " + (r + 1) + " of " + path + " is not a valid " + _recLen + "-byte MiniSEED record");
          return false;
        }
      }
    }
    finally
    {
      in.close();
    }
    if (_records == 0)
    {
      err.append(path + " holds no data record");
      return false;
    }
    return true;
  }

  /** Empties the holder before records are fed to it; dataSize (bytes) sizes the sample buffer. */
  public void preset(int dataSize, StringBuffer seq)
  {
    _data = new int[Math.max(1024, Math.min(dataSize / 2, 1 << 22))];
    _scanCount = 0;
    _records = 0;
    _names = null;
    seq.setLength(0);
  }

  /**
   * Takes one record at offset of rec. Returns 0 for the first data record of the holder, 1 for
   * a further data record of the same channel, 2 for a record that is no data record or belongs
   * to another channel (skipped), and -1 for one that isn't valid with this record length. The
   * record's sequence number is left in seq. With decode false only the header is taken: the
   * scan count grows by the record's sample count but no sample is kept.
   */
  public int processRecord(int offset, byte[] rec, boolean decode, StringBuffer seq)
  {
    if (rec.length - offset < _recLen)
    {
      return -1;
    }
    for (int i = 0; i < 6; i++)
    {
      char c = (char) rec[offset + i];
      if (!(Character.isDigit(c) || c == ' ' || c == 0))
      {
        return -1;
      }
    }
    seq.setLength(0);
    seq.append(new String(rec, offset, 6).trim());
    char quality = (char) rec[offset + 6];
    if ("DRQM".indexOf(quality) < 0)
    {
      return (quality == ' ' || "VAST".indexOf(quality) >= 0) ? 2 : -1;
    }
    ByteBuffer h = ByteBuffer.wrap(rec, offset, _recLen).slice();
    int year = h.getShort(20);
    if (year < 1900 || year > 2500)
    {
      h.order(ByteOrder.LITTLE_ENDIAN);
      year = h.getShort(20);
      if (year < 1900 || year > 2500)
      {
        return -1;
      }
    }
    int nSamples = h.getShort(30) & 0xffff;
    int dataOffset = h.getShort(44) & 0xffff;
    int encoding = 10;
    boolean swap = false;
    int next = h.getShort(46) & 0xffff;
    for (int guard = 0; next >= 48 && next + 8 <= _recLen && guard < 16; guard++)
    {
      if ((h.getShort(next) & 0xffff) == 1000)
      {
        encoding = h.get(next + 4);
        swap = h.get(next + 5) == 0;
        if (h.get(next + 6) != _exp)
        {
          return -1;
        }
        break;
      }
      next = h.getShort(next + 2) & 0xffff;
    }
    if (dataOffset > _recLen || (nSamples > 0 && dataOffset < 48))
    {
      return -1;
    }
    byte[] names = Arrays.copyOfRange(rec, offset + 8, offset + 20);
    if (_names != null && !Arrays.equals(names, _names))
    {
      return 2;
    }
    int[] samples = null;
    if (decode && nSamples > 0)
    {
      try
      {
        samples = new Codec().decompress(encoding, Arrays.copyOfRange(rec, offset + dataOffset, offset + _recLen), nSamples, swap).getAsInt();
      }
      catch (Exception e)
      {
        return -1;
      }
    }
    int status = (_names == null) ? 0 : 1;
    if (_names == null)
    {
      _names = names;
      _station = text(rec, offset + 8, 5);
      _location = text(rec, offset + 13, 2);
      _channel = text(rec, offset + 15, 3);
      _network = text(rec, offset + 18, 2);
      _sps = rate(h.getShort(32), h.getShort(34));
      _encoding = encoding;
      _startMsec = startTime(h);
    }
    if (samples != null)
    {
      if (_scanCount + samples.length > _data.length)
      {
        _data = Arrays.copyOf(_data, Math.max(_data.length * 2, _scanCount + samples.length));
      }
      System.arraycopy(samples, 0, _data, _scanCount, samples.length);
    }
    _scanCount += nSamples;
    _records++;
    return status;
  }

  public int getScanCount()
  {
    return _scanCount;
  }

  public int getMData(int i)
  {
    return _data[i];
  }

  /** Samples per second; a rate below 1 is given as minus the seconds per sample (0.1 is -10). */
  public int getSamplerate()
  {
    return _sps;
  }

  public long getStartTimeMsec()
  {
    return _startMsec;
  }

  public String getFormattedTime()
  {
    SimpleDateFormat f = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
    f.setTimeZone(TimeZone.getTimeZone("GMT"));
    return f.format(new Date(_startMsec));
  }

  public String getStationID()
  {
    return _station;
  }

  public String getNetworkCode()
  {
    return _network;
  }

  public String getLocationID()
  {
    return _location;
  }

  public String getChannelID()
  {
    return _channel;
  }

  public String getEncodingFormat()
  {
    switch (_encoding)
    {
      case 1:  return "16-bit integers";
      case 3:  return "32-bit integers";
      case 4:  return "IEEE floats";
      case 5:  return "IEEE doubles";
      case 10: return "Steim1";
      case 11: return "Steim2";
      default: return "encoding " + _encoding;
    }
  }

  public String getCompressionStats()
  {
    double perSample = (_scanCount == 0) ? 0.0 : (double) _records * _recLen / _scanCount;
    return _records + " records of " + _recLen + " bytes, " + _scanCount + " samples, "
        + Math.round(perSample * 100.0) / 100.0 + " bytes per sample";
  }

  /** Frees the decoded samples. */
  public void cleanupBeforeExit()
  {
    _data = new int[0];
    _scanCount = 0;
  }

  // ------------------------------------------------------------------ writing

  public void setStationName(byte[] name)
  {
    _station = new String(name).trim();
  }

  public void setNetworkCode(byte[] code)
  {
    _network = new String(code).trim();
  }

  public void setLocationCode(byte[] code)
  {
    _location = new String(code).trim();
  }

  public void setChannelName(byte[] name)
  {
    _channel = new String(name).trim();
  }

  /** Start time of the first sample: seconds since 1970 (GMT) and milliseconds. */
  public void setTime(int sec, short msec)
  {
    _startMsec = sec * 1000L + msec;
  }

  /** The sample before the first one (Steim differences continue from it). */
  public void setLastValue(int value)
  {
    _lastValue = value;
  }

  /** The last sample compressed. */
  public int getLastValue()
  {
    return _lastValue;
  }

  public void loadData(FileBasedTempDataArray samples)
  {
    _samples = samples;
  }

  public int getDataRecLen()
  {
    return _recLen;
  }

  public FileBasedIntArray getCompressedData()
  {
    return _compressed;
  }

  /** Steim1-compresses the loaded samples; returns the number of records (see compress). */
  public int compress_steim1(boolean fullRecordsOnly)
  {
    return compress(1, fullRecordsOnly);
  }

  /** Steim2-compresses the loaded samples; returns the number of records (see compress). */
  public int compress_steim2(boolean fullRecordsOnly)
  {
    return compress(2, fullRecordsOnly);
  }

  /** Deletes the temp file of the compressed records. */
  public void cleanup()
  {
    if (_compressed != null)
    {
      _compressed.cleanup();
    }
  }

  /**
   * Compresses the loaded samples into records numbered from 1. With fullRecordsOnly a last
   * record whose frames the samples don't fill is left out.
   */
  private int compress(int level, boolean fullRecordsOnly)
  {
    int frames = (_recLen - DATA_OFFSET) / 64;
    int perRecord = frames * 15 * 7;
    int words = _recLen / 4;
    int records = 0;
    try
    {
      cleanup();
      // compressed data rarely takes more words than there are samples; beyond that it spools
      _compressed = new FileBasedIntArray("mseed", Math.min(RAM_INTS, _nSamples + 2 * words), Integer.MAX_VALUE);
      int idx = 0;
      while (idx < _nSamples)
      {
        int[] chunk = new int[Math.min(perRecord, _nSamples - idx)];
        for (int i = 0; i < chunk.length; i++)
        {
          chunk[i] = _samples.get(idx + i);
        }
        SteimFrameBlock block = (level == 1) ? Steim1.encode(chunk, frames, _lastValue)
                                             : Steim2.encode(chunk, frames, _lastValue);
        int ns = block.getNumSamples();
        if (fullRecordsOnly && ns == chunk.length && block.numNonEmptyFrames() < frames)
        {
          break;
        }
        byte[] rec = new byte[_recLen];
        header(rec, records + 1, idx, ns, level == 1 ? 10 : 11);
        byte[] data = block.getEncodedData();
        System.arraycopy(data, 0, rec, DATA_OFFSET, Math.min(data.length, _recLen - DATA_OFFSET));
        ByteBuffer b = ByteBuffer.wrap(rec);
        for (int w = 0; w < words; w++)
        {
          _compressed.set(b.getInt(), records * words + w);
        }
        _lastValue = chunk[ns - 1];
        idx += ns;
        records++;
      }
    }
    catch (SteimException e)
    {
      throw new IllegalArgumentException(e.getMessage(), e);
    }
    catch (IOException e)
    {
      throw new UncheckedIOException(e);
    }
    return records;
  }

  /** The fixed header and blockette 1000 of a record holding ns samples from sample idx. */
  private void header(byte[] rec, int seq, int idx, int ns, int encoding)
  {
    ByteBuffer h = ByteBuffer.wrap(rec);
    put(rec, 0, String.valueOf(1000000 + seq % 1000000).substring(1), 6);
    rec[6] = 'D';
    rec[7] = ' ';
    put(rec, 8, _station, 5);
    put(rec, 13, _location, 2);
    put(rec, 15, _channel, 3);
    put(rec, 18, _network, 2);
    double periodMsec = (_sps > 0) ? 1000.0 / _sps : -_sps * 1000.0;
    long t = _startMsec + Math.round(idx * periodMsec);
    Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
    c.setTimeInMillis(t);
    h.putShort(20, (short) c.get(Calendar.YEAR));
    h.putShort(22, (short) c.get(Calendar.DAY_OF_YEAR));
    rec[24] = (byte) c.get(Calendar.HOUR_OF_DAY);
    rec[25] = (byte) c.get(Calendar.MINUTE);
    rec[26] = (byte) c.get(Calendar.SECOND);
    h.putShort(28, (short) (c.get(Calendar.MILLISECOND) * 10));
    h.putShort(30, (short) ns);
    h.putShort(32, (short) _sps);
    h.putShort(34, (short) 1);
    // I/O flag "clock locked" when the first sample's clock tag says 100 (percent)
    rec[37] = (byte) ((_samples.getClock(idx) == 100) ? 0x20 : 0);
    rec[39] = 1;
    h.putShort(44, (short) DATA_OFFSET);
    h.putShort(46, (short) 48);
    h.putShort(48, (short) 1000);
    rec[52] = (byte) encoding;
    rec[53] = 1; // big-endian
    rec[54] = (byte) _exp;
  }

  /**
   * A file name "yyyyMMdd_HHmmss.STA.NET.LOC.CHA.mseed" for a GMT start time in seconds.
   *
   * @param byNumber name the channel "chNN" by its number instead of by its name
   * @param withNetwork include the network code
   * @param withLocation include the location code
   * @param part when above 0, appended as "_part" before the extension
   * @param hourOnly leave the minutes and seconds out of the time
   */
  public String makeFileName(int sec, byte[] station, byte[] network, byte[] location, int chNum, byte[] channel,
                             boolean byNumber, boolean withNetwork, boolean withLocation, int part, boolean hourOnly)
  {
    SimpleDateFormat f = new SimpleDateFormat(hourOnly ? "yyyyMMdd_HH" : "yyyyMMdd_HHmmss");
    f.setTimeZone(TimeZone.getTimeZone("GMT"));
    StringBuffer name = new StringBuffer(f.format(new Date(sec * 1000L)));
    name.append('.').append(new String(station).trim());
    if (withNetwork && new String(network).trim().length() > 0)
    {
      name.append('.').append(new String(network).trim());
    }
    if (withLocation && new String(location).trim().length() > 0)
    {
      name.append('.').append(new String(location).trim());
    }
    name.append('.').append(byNumber ? "ch" + (chNum < 10 ? "0" : "") + chNum : new String(channel).trim());
    if (part > 0)
    {
      name.append('_').append(part);
    }
    return name.append(".mseed").toString();
  }

  // ------------------------------------------------------------------ helpers

  private static String text(byte[] rec, int at, int len)
  {
    return new String(rec, at, len).replace('\0', ' ').trim();
  }

  /** Writes s into len bytes at at, padded with spaces. */
  private static void put(byte[] rec, int at, String s, int len)
  {
    for (int i = 0; i < len; i++)
    {
      rec[at + i] = (byte) ((i < s.length()) ? s.charAt(i) : ' ');
    }
  }

  /** The SEED rate factor and multiplier as an int rate (minus the period below 1 sample/s). */
  private static int rate(int factor, int multiplier)
  {
    double r = (factor == 0 || multiplier == 0) ? 0.0 : (factor > 0) ? (double) factor : -1.0 / factor;
    r = (multiplier > 0) ? r * multiplier : (multiplier < 0) ? -r / multiplier : r;
    if (r >= 1.0 || r == 0.0)
    {
      return (int) Math.round(r);
    }
    return -(int) Math.round(1.0 / r);
  }

  /** The record's start time in ms (GMT), with the time correction unless already applied. */
  private static long startTime(ByteBuffer h)
  {
    Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
    c.clear();
    c.set(Calendar.YEAR, h.getShort(20));
    c.set(Calendar.DAY_OF_YEAR, h.getShort(22));
    c.set(Calendar.HOUR_OF_DAY, h.get(24));
    c.set(Calendar.MINUTE, h.get(25));
    c.set(Calendar.SECOND, h.get(26));
    long t = c.getTimeInMillis() + (h.getShort(28) & 0xffff) / 10;
    if ((h.get(36) & 0x02) == 0)
    {
      t += h.getInt(40) / 10;
    }
    return t;
  }
}
