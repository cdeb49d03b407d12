package kmi.tools;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;

/**
 * An int array that keeps its first ramSamples values in memory and spools the rest to a temp
 * file, so very long series fit. cleanup() deletes the temp file.
 */
public class FileBasedIntArray
{
  private final String _prefix;
  private final int    _max;
  private final int[]  _ram;
  private File             _tmp  = null;
  private RandomAccessFile _file = null;

  /**
   * @param namePrefix prefix of the temp file's name
   * @param ramSamples values kept in memory
   * @param maxSamples values the array can hold at most
   */
  public FileBasedIntArray(String namePrefix, int ramSamples, int maxSamples) throws IOException
  {
    _prefix = namePrefix;
    _max = maxSamples;
    _ram = new int[Math.max(0, Math.min(ramSamples, maxSamples))];
  }

  public void set(int value, int index)
  {
    check(index);
    if (index < _ram.length)
    {
      _ram[index] = value;
      return;
    }
    try
    {
      if (_file == null)
      {
        _tmp = File.createTempFile(_prefix + "-kmi", ".tmp");
        _tmp.deleteOnExit();
        _file = new RandomAccessFile(_tmp, "rw");
      }
      _file.seek((long) (index - _ram.length) * 4);
      _file.writeInt(value);
    }
    catch (IOException e)
    {
      throw new UncheckedIOException(e);
    }
  }

  /** A value never set reads as 0. */
  public int get(int index)
  {
    check(index);
    if (index < _ram.length)
    {
      return _ram[index];
    }
    try
    {
      long pos = (long) (index - _ram.length) * 4;
      if (_file == null || pos + 4 > _file.length())
      {
        return 0;
      }
      _file.seek(pos);
      return _file.readInt();
    }
    catch (IOException e)
    {
      throw new UncheckedIOException(e);
    }
  }

  /** Closes and deletes the temp file; the array is empty afterwards. */
  public void cleanup()
  {
    try
    {
      if (_file != null)
      {
        _file.close();
      }
    }
    catch (IOException e)
    {
    }
    if (_tmp != null)
    {
      _tmp.delete();
    }
    _file = null;
    _tmp = null;
  }

  private void check(int index)
  {
    if (index < 0 || index >= _max)
    {
      throw new ArrayIndexOutOfBoundsException(index);
    }
  }
}
