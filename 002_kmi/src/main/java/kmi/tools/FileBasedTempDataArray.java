package kmi.tools;

import java.io.IOException;

/**
 * Sample buffer of a channel: an int value and a clock tag (the timing quality, e.g. 100 for a
 * locked clock) per sample, kept in memory up to ramSamples and spooled to a temp file beyond.
 */
public class FileBasedTempDataArray extends FileBasedIntArray
{
  private final FileBasedIntArray _clock;

  public FileBasedTempDataArray(String namePrefix, int ramSamples, int maxSamples) throws IOException
  {
    super(namePrefix, ramSamples, maxSamples);
    _clock = new FileBasedIntArray(namePrefix + "clk", ramSamples, maxSamples);
  }

  public void setClock(byte clock, int index)
  {
    _clock.set(clock, index);
  }

  /** The clock tag of a sample, 0 if none was set. */
  public byte getClock(int index)
  {
    return (byte) _clock.get(index);
  }

  public void cleanup()
  {
    super.cleanup();
    _clock.cleanup();
  }
}
