package kmi.altus;

import javax.swing.JFrame;

import kmi.tools.DataConnection;
import kmi.tools.Language;

/**
 * Sensor editor: the parameter editor limited to the channel parameters, where the sensor rows
 * (serial number, sensitivity, natural frequency, damping, cal coil, gain) may be edited. To
 * Recorder sends them as EDIT mode commands (THR_SENDSENSORPARMS) rather than as a parameter block.
 */
public class SensorEditDlg extends ParamEditDlg
{
   public SensorEditDlg(JFrame frame, DataConnection con, boolean online)
   {
      super(frame, con, online);
      setTitle(Language.translate("Altus Sensor Edit"));
   }

   void setupParamsToEdit()
   {
      super.setupParamsToEdit();
      for (int ix = 0; ix < _paramList.size(); ix++)
      {
         ClassedParameter cPar = (ClassedParameter)_paramList.get(ix);
         if (cPar._category != CAT_CHANNELS)
            continue;
         switch (cPar._index)
         {
            case CHAN_SENSORSN:
            case CHAN_SENSITIVITY:
            case CHAN_NATFREQ:
            case CHAN_DAMPING:
            case CHAN_EPICALCOIL:
            case CHAN_GAIN:
               cPar._readOnly = false;
         }
      }
   }

   synchronized void buttonEnables(boolean state)
   {
      super.buttonEnables(false);
      channelParamsButton.setEnabled(state);
   }

   /**
    * The parameter editor's To Recorder starts the workers (or reports why it can't), in the
    * states that send the sensor commands.
    */
   void toRecorderStates()
   {
      _digitizerRxWorker.initialState(THR_INIT);
      _digitizerTxWorker.initialState(THR_SENDSENSORPARMS);
   }
}
