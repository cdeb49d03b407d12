package kmi.altus;

import java.awt.event.ActionEvent;

import javax.swing.JFrame;

import kmi.guiutil.GUI;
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

   void toRecorderButton_actionPerformed(ActionEvent e)
   {
      if (_evt == null)
      {
         readFirst();
         return;
      }
      if (_con == null)
      {
         GUI.error(Language.translate("Data connection not available"));
         return;
      }
      if (_digitizerRxWorker == null)
      {
         _digitizerRxWorker = new DigitizerRxWorker(this);
         _digitizerRxWorker.setName("RXWorker");
         _digitizerRxWorker.start();
      }
      if (_digitizerTxWorker == null)
      {
         _digitizerTxWorker = new DigitizerTxWorker(this);
         _digitizerTxWorker.setName("TXWorker");
         _digitizerTxWorker.start();
      }
      _digitizerRxWorker.initialState(THR_INIT);
      _digitizerTxWorker.initialState(THR_SENDSENSORPARMS);
   }
}
