package kmi.tools;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;

/**
 * An int array that keeps its first ramSamples values in memory and spools the rest to a temp
 * file, so very long series fit. The file is read and written a page at a time. cleanup()
 * deletes the temp file.
 */
public class FileBasedIntArray
{
  private static final int PAGE = 16384;

  private final String _prefix;
  private final int    _max;
  private final int[]  _ram;
  private File             _tmp  = null;
  private RandomAccessFile _file = null;
  private final int[] _page = new int[PAGE];
  private int     _pageNo = -1;
  private boolean _dirty = false;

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
    _page[page(index - _ram.length)] = value;
    _dirty = true;
  }

  /** A value never set reads as 0. */
  public int get(int index)
  {
    check(index);
    if (index < _ram.length)
    {
      return _ram[index];
    }
    return _page[page(index - _ram.length)];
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
    _pageNo = -1;
    _dirty = false;
  }

  private void check(int index)
  {
    if (index < 0 || index >= _max)
    {
      throw new ArrayIndexOutOfBoundsException(index);
    }
  }

  /** Brings the page of spooled value i into _page and returns i's place in it. */
  private int page(int i)
  {
    int p = i / PAGE;
    if (p != _pageNo)
    {
      try
      {
        if (_file == null)
        {
          _tmp = File.createTempFile(_prefix + "-kmi", ".tmp");
          _tmp.deleteOnExit();
          _file = new RandomAccessFile(_tmp, "rw");
        }
        ByteBuffer bytes = ByteBuffer.allocate(PAGE * 4);
        if (_dirty)
        {
          bytes.asIntBuffer().put(_page);
          _file.seek((long) _pageNo * PAGE * 4);
          _file.write(bytes.array());
        }
        java.util.Arrays.fill(bytes.array(), (byte) 0);
        _file.seek((long) p * PAGE * 4);
        // past the end of the file the page reads as zeros
        int n = 0;
        while (n < bytes.capacity())
        {
          int r = _file.read(bytes.array(), n, bytes.capacity() - n);
          if (r < 0)
          {
            break;
          }
          n += r;
        }
        bytes.asIntBuffer().get(_page);
        _pageNo = p;
        _dirty = false;
      }
      catch (IOException e)
      {
        throw new UncheckedIOException(e);
      }
    }
    return i % PAGE;
  }
}
