package kmi.seismic;

/**
 * A trigger (or alarm) algorithm fed one sample at a time; kmi.smarts.lib.TriggerBase holds the
 * ones its subclasses hand it.
 */
public interface Trigger
{
  /** Takes the next sample; true while the trigger condition holds. */
  boolean isExceeded(int sample);

  /** Tells the algorithm that the recorder as a whole is (or no longer is) triggered. */
  void notifyOfGlobalTrigger(boolean triggered);

  void reset();
}
