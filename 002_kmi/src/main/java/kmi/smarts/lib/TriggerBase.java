package kmi.smarts.lib;

import kmi.seismic.Trigger;
import kmi.tools.Parameters;
import kmi.tools.UserMsg;

/**
 * This is an abstract base triggers class.
 * It can be used as a module, but only
 * with a sub-class extending this module
 * over any instance of this module. You can't just write
 *
 * obj = new TriggerBase()
 *
 * Use a sub-class instead.
 */
public abstract class TriggerBase extends SMARTSModule
{
  private Trigger _trigger = null;
  private Trigger _alarm = null;
  private String _uniqId = null;
  private boolean _prevSampleExceeded = false;
  private boolean _debugOutputTriggerInfo = false;
  private boolean _debugOutputDetriggerInfo = false;
  private boolean _debugOutputAllSamples = false;

  /** If this timer is positive, then the module is kb triggered */
  private int _kbTriggerSecs = 0;
  /** If this timer is positive, then the module is nw triggered */
  private int _nwTriggerSecs = 0;

  // the number of consecutive excursions of the
  // data stream above the trigger/detrigger thresholds to confirm a
  // trigger/detrigger.
  // Must be covered in re-read dynamic params method
  private int _triggerVotes = 0;
  private int _detriggerVotes = 0;

  /**
   * Marks the module ready for shutdown and resets
   * the trigger and alarm, if they exist.
   */
  public void onInit()
  {
    // The null checks are needed because the trigger and alarm exist only after the first arrival.
    setReadyForShutdown();
    if( _trigger != null ) _trigger.reset();
    if( _alarm != null ) _alarm.reset();
  }

  /**
   * This is called from onArrival on first
   * data sample just to know uniqId and sampling rate
   */
  protected abstract void createTriggerImpl( String uniqId, int samplingRate );

  /** To redefine trigger from sub-classes */
  public void setTriggerImpl( Trigger trigger )
  {
    _trigger = trigger;
    // The argument must not be null, because it is reset immediately.
    _trigger.reset();
  }

  /** To redefine alarm from sub-classes */
  public void setAlarmImpl( Trigger alarm )
  {
    _alarm = alarm;
    _alarm.reset();
  }

  /** We trigger on a single channel only */
  protected boolean isSingleChModule()
  {
    return true;
  }

  /**
   * onArrival callback implementation - we do triggering here.
   */
  public void onArrival( String topic, SMARTSData data )
  {
    // The sampling rate and uniqId are only known once the first block arrives, so the trigger is
    // created lazily here. createTriggerImpl must install both the trigger and the alarm, or the
    // loop below throws NullPointerException on the first sample.
    if( _trigger == null )
    {
      // create trigger
      createTriggerImpl( data.getUniqId(), data.getSPS() );
      // This must be set before the reread call, which does nothing while _uniqId is null.
      _uniqId = data.getUniqId();
      rereadDynamicTriggerBaseParameters();
      // debug mask bits: triggering, detriggering, all samples
      _debugOutputTriggerInfo = isDebugMask( 1 );
      _debugOutputDetriggerInfo = isDebugMask( 2 );
      // 8388608 is 1 << 23.
      _debugOutputAllSamples = isDebugMask( 8388608 );
      // Starting as exceeded means the first quiet sample publishes a cleared trigger bit, while
      // an exceeding first sample publishes nothing.
      _prevSampleExceeded = true;
    }

    int sampleCount = data.getNSamples();
    int[] samples = data.getSamples();
    SMARTSData output = null;
    boolean alarmOn = false;

    // isExceeded is evaluated first in the condition, so the trigger sees every sample even while
    // a forced trigger is running. Output is published only when the state changes, unless
    // all-samples debug is set.
    for( int i = 0; i < sampleCount; ++i )
    {

      //
      // Trigger
      //
      if( _trigger.isExceeded( samples[i] ) || _kbTriggerSecs > 0
          || _nwTriggerSecs > 0 )
      {
        if( !_prevSampleExceeded || _debugOutputAllSamples )
        {
          if( _debugOutputTriggerInfo )
          {
            if( _kbTriggerSecs > 0 )
            {
              UserMsg.debug( getName() + ": KBTriggered, dataT="
                             + data.getStartTime() );
            }
            else if( _nwTriggerSecs > 0 )
            {
              UserMsg.debug( getName() + ": NWTriggered, dataT="
                             + data.getStartTime() );
            }
            else
            {
              UserMsg.debug( getName() + ": " + _trigger.toString()
                             + ", dataT=" + data.getStartTime()
                             + ", sampleN=" + i );
            }
          }
          _prevSampleExceeded = true;

          // publish data with trigger bit set
          output = new SMARTSData( null,
                                   data.getSampleTime( i ),
                                   data.getSPS(),
                                   data.getChNumber(),
                                   data.getDigitizerId() );
          // Keyboard forcing takes priority over network forcing, which takes priority over the
          // threshold. Exactly one of the three flags ends up set.
          if( _kbTriggerSecs > 0 )
          {
            SDManipulator.setKbTriggered( output, true );
            SDManipulator.setTriggered( output, false );
            SDManipulator.setNwTriggered( output, false );
          }
          else if( _nwTriggerSecs > 0 )
          {
            SDManipulator.setNwTriggered( output, true );
            SDManipulator.setTriggered( output, false );
            SDManipulator.setKbTriggered( output, false );
          }
          else
          {
            SDManipulator.setTriggered( output, true );
            SDManipulator.setKbTriggered( output, false );
            SDManipulator.setNwTriggered( output, false );
          }
          // publish data with trigger bit set.
          publishOutput( output );
        }
      } // trigger
      else
      {
        //
        // Detrigger
        //
        if( _prevSampleExceeded || _debugOutputAllSamples )
        {
          if( _debugOutputDetriggerInfo )
          {
            UserMsg.debug( getName() + ": " + _trigger.toString() + ", dataT="
                           + data.getStartTime() + ", sampleN=" + i );
          }
          _prevSampleExceeded = false;
          // publish data with trigger bit cleared
          output = new SMARTSData( null,
                                   data.getSampleTime( i ),
                                   data.getSPS(),
                                   data.getChNumber(),
                                   data.getDigitizerId() );
          // clear trigger bit in these data
          SDManipulator.setTriggered( output, false );
          SDManipulator.setKbTriggered( output, false );
          // publish data with trigger bit cleared
          publishOutput( output );
        }
      } // detrigger

      //
      // Alarm
      //
      if( _alarm.isExceeded( samples[i] ) )
      {
        // The alarm is ORed over the whole block, so at most one broadcast goes out per arrival.
        alarmOn = true;
      }
    } // for samples

    //
    // If we have alarm, then publish it
    //
    if( alarmOn )
    {
      Parameters p = new Parameters();
      p.setValue( "Argc", "3" );
      p.setValue( "Argv0", "Notify" );
      p.setValue( "Argv1", "Alarm" );
      p.setValue( "Argv2", "On" );
      broadcast( p );
    }

    // if kb is running and at least one sample arrived
    if( _kbTriggerSecs > 0 && sampleCount > 0 ) _kbTriggerSecs--;
    // if nw is running and at least one sample arrived
    if( _nwTriggerSecs > 0 && sampleCount > 0 ) _nwTriggerSecs--;
  }

  /**
   * Re-reads vote parameters.
   */
  protected void rereadDynamicTriggerBaseParameters()
  {
    // Before the first data arrives there is no uniqId, so nothing is read.
    if( _uniqId != null )
    {
      //
      // Triggers votes
      //
      {
        String key = _uniqId + ".TriggerVotes";
        // The default is 1. The value is mirrored into RuntimeParams under
        // "<uniqId>.TriggerVotes".
        _triggerVotes = getConfig().getInt( "TriggerVotes", 1 );
        RuntimeParams.setParam( key, "" + _triggerVotes );
      }

      //
      // Detriggers votes
      //
      {
        String key = _uniqId + ".DetriggerVotes";
        _detriggerVotes = getConfig().getInt( "DetriggerVotes", 1 );
        RuntimeParams.setParam( key, "" + _detriggerVotes );
      }
    }
  }

  /**
   * Handles the KBTRI, NWTRI and NOTIFY commands.
   */
  protected void onBroadcast( Parameters p )
  {
    // A missing Argv0 gives "none", which matches no command.
    String cmd = p.getValue( "Argv0", "none" );

    if( cmd.equalsIgnoreCase( "KBTRI" ) )
    {
      // set time to trigger forcibly in secs
      int secs = p.getInt( "Argv1", 1 );
      // onArrival decrements the count once per non-empty block. For example, KBTRI 5 forces
      // triggering for the next 5 blocks that contain samples. Values below 1 are raised to 1.
      if( secs < 1 ) secs = 1;
      _kbTriggerSecs = secs;
    }
    else if( cmd.equalsIgnoreCase( "NWTRI" ) )
    {
      // set time to trigger forcibly in secs
      int secs = p.getInt( "Argv1", 1 );
      if( secs < 1 ) secs = 1;
      _nwTriggerSecs = secs;
    }
    else if( cmd.equalsIgnoreCase( "NOTIFY" ) )
    {
      // NOTIFY arriving before the first data block is ignored.
      if( _trigger != null )
      {
        if( p.getValue( "Argv1", "none" ).equalsIgnoreCase( "EVENTSTART" ) )
        {
          _trigger.notifyOfGlobalTrigger( true );
        }
        if( p.getValue( "Argv1", "none" ).equalsIgnoreCase( "EVENTEND" ) )
        {
          _trigger.notifyOfGlobalTrigger( false );
        }
      }
    }
  }

  /** Category in the manuals */
  public String getCategory()
  {
    return "Trigger";
  }
}
