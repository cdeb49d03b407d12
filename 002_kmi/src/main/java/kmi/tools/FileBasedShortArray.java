package kmi.tools;

import java.io.IOException;

/**
 * A short array kept in memory up to ramSamples and spooled to a temp file beyond.
 */
public class FileBasedShortArray
{
  private final FileBasedIntArray _values;

  public FileBasedShortArray(String namePrefix, int ramSamples, int size) throws IOException
  {
    _values = new FileBasedIntArray(namePrefix, ramSamples, size);
  }

  public void set(short value, int index)
  {
    _values.set(value, index);
  }

  public short get(int index)
  {
    return (short) _values.get(index);
  }

  public void cleanup()
  {
    _values.cleanup();
  }
}
