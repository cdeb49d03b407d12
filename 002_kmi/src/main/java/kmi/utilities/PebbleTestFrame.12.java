package kmi.utilities;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import kmi.guiutil.GUI;
import kmi.tools.ConfigFile;
import kmi.tools.DataConnection;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.SimpleSocket;
import kmi.tools.SystemCall;

/**
 * Frame for discovering and testing Pebble units.
 */
public class PebbleTestFrame extends JFrame {

  public static JScrollPane jScrollPane1 = new JScrollPane();

  /**
   * Must be set before either worker starts, because both read it without a null check.
   */
  public static ConfigFile _cfg = null;

  // COM port search state: 0 = in progress, 1 = found, -1 = failed
  private static int _comFindState = 0;
  public static JButton _allLBBButton = new JButton();
  public static JButton _allCOMButton = new JButton();
  public static JButton _startButton = new JButton();
  public static JButton _abortButton = new JButton();
  public static Vector _commPortList = new Vector();

  // output of eepromread, filled in by PlinkWorker
  String[] pebbleInfoResults = null;

  class DiscoveryWorker extends Thread
  {
    boolean _done = false;
    PebbleTestFrame _stf = null;

    DiscoveryWorker(PebbleTestFrame stf) { // constructor
      _stf = stf;
    }

    public void error(String message)
    {
    }

    /**
     * Only the first call has any effect. run checks _done only at the top of its loop, so setting
     * it does not cut the current pass short.
     */
    public void interrupt() {
      if (!_done) {
        _done = true;
        super.interrupt();
      }
    }

    public void run()
    {
      PebbleBTestUnit.init(_stf);
      // The buttons stay disabled during discovery. The first three are re-enabled only if at
      // least one unit was found, and the abort button is not re-enabled here.
      _allLBBButton.setEnabled(false);
      _allCOMButton.setEnabled(false);
      _startButton.setEnabled(false);
      _abortButton.setEnabled(false);
      jScrollPane1.getViewport().removeAll();

      while (!_done) {
        String tmpDir =
            System.getProperty("java.io.tmpdir");
        if (!tmpDir.endsWith(File.separator)) {
          tmpDir += File.separator;
        }
        String ipaddrList =
            _cfg.getValue("Eth1Network", "192.168.1.");
        int list_ipaddr_start =
            _cfg.getInt("Eth1Start", 2);
        int list_ipaddr_end =
            _cfg.getInt("Eth1End", 254);

        // output of the unit scan
        String results_output[] = null;

        // Reset list of known Pebbles.
        // These are rebuilt with each
        // new scan.
        String pebble_ipaddr[] = new String[255];
        String pebble_sn[] = new String[255];
        String pebble_osver[] = new String[255];
        int pebble_count = 0;
        for (int i = 0; i < 255; i++) {
          pebble_ipaddr[i] = null;
          pebble_sn[i] = null;
          pebble_osver[i] = null;
        }

        // First, re-scan for autodiscovered Pebbles
        String PebbleDir = _cfg.getValue("PebbleDir", "C:\\Pebble\\");
        try {
          statusMsg("Polling for units...");

          // re-init the arrays with
          // list of known Pebbles
          String scan_cmd[] = new String[5];
          scan_cmd[0] = "java";
          scan_cmd[1] = "-jar";
          scan_cmd[2] = PebbleDir + "Programs" + File.separator + "KMIScan.jar";
          scan_cmd[3] = "-text";
          scan_cmd[4] = _cfg.getValue("Eth1Network", "192.168.1.");
          results_output = SystemCall.runWithStdIO(scan_cmd, null, null);

        }
        catch (Exception ex) {
          ex.printStackTrace();
        }

        // store the results
        if (results_output != null) {
          for (int i = 0; i < results_output.length; i++) {
            StringTokenizer st = new StringTokenizer(results_output[i]);
            if (st.countTokens() == 4) {
              String ipaddr = st.nextToken();
              if (ipaddr.startsWith("ipadd=")) ipaddr = ipaddr.substring(6);
              String type = st.nextToken();
              if (type.startsWith("type=")) type = type.substring(5);
              if (type.equalsIgnoreCase("Pebble")) {
                String sn = st.nextToken();
                if (sn.startsWith("tag=")) sn = sn.substring(4);
                String osver = st.nextToken();
                if (osver.startsWith("osver=")) osver = osver.substring(6);
                pebble_ipaddr[pebble_count] = ipaddr;
                pebble_sn[pebble_count] = sn;
                pebble_osver[pebble_count] = osver;
                pebble_count++;
              }
            }
          }
        }

        // Second, let's ping everything and
        // see who is alive
        StringTokenizer ip_st = new StringTokenizer(ipaddrList, ",");
        StringBuffer cmd = new StringBuffer();
        while (ip_st.hasMoreTokens()) {
          String ipaddr = ip_st.nextToken();
          if (!ipaddr.endsWith(".")) ipaddr += ".";
          int i = list_ipaddr_start;
          for (; i <= list_ipaddr_end; i++) {
            String ip = ipaddr + i;
            statusMsg("Polling " + ip + "...");
            // autodiscovered?
            boolean autodiscovered = false;
            // Only addresses the scan reported are pinged and queried. The others only update the
            // status text.
            for (int j = 0; j < pebble_count; j++) {
              if (ip.equalsIgnoreCase(pebble_ipaddr[j])) {
                autodiscovered = true;
                break;
              }
            }
            try {
              // if autodiscovered,
              // check that it answers a ping
              if (autodiscovered) {
                cmd = new StringBuffer();
                // Sends one echo request with a 500 ms wait. An exit code of 0 is taken as a
                // reply.
                cmd.append("ping -n 1 -w 500 ").append(ip);
                int result = SystemCall.run(cmd.toString(), true);
                if (result == 0) {

                  // K, ping result good
                  // This has to be a Pebble
                  String id = "0123456789ABCDEF";
                  String tag = "1";

                  Parameters eepromread =
                      new Parameters();

                  // we try to read eepromread
                  // 3 times, after which we give up
                  for (int j = 0; j < 3; j++) {
                    PlinkWorker pworker =
                        new PlinkWorker(ip);
                    pworker.start();
                    // Now let's allow plink up to 10s
                    // to finish
                    for (int k = 0; k < 100 && pebbleInfoResults == null; k++) {
                      Misc.sleep(100);
                    }
                    // plink output available?
                    if (pebbleInfoResults != null) {
                      break;
                    }
                    // let's let user know
                    // we have to mess up his
                    // PuTTY settings
                    statusMsg("Accept keys of unknown unit with PuTTY");
                    // The stalled worker is dropped. The next pass builds a new one, whose
                    // constructor clears pebbleInfoResults again.
                    pworker.interrupt();
                    pworker = null;
                    String putty[] = new String[2];
                    putty[0] = "putty";
                    putty[1] = ip;
                    int putty_result = SystemCall.run(putty, true);
                  }

                  // plink worked, lets
                  // read its output
                  if (pebbleInfoResults != null) {
                    if (pebbleInfoResults.length > 0) {
                      for (int j = 0; j < pebbleInfoResults.length; j++) {
                        // Only lines with exactly two "="-separated parts are kept, e.g.
                        // "UnitTagNo=42". Lines with an empty value or a second "=" are dropped.
                        StringTokenizer st = new StringTokenizer(pebbleInfoResults[j], "=");
                        if (st.countTokens() == 2) {
                          eepromread.setValue(st.nextToken(), st.nextToken());
                        }
                      }
                    }
                  }

                  // outputs read?
                  if (eepromread.size() > 0) {
                    id = eepromread.getValue("ESerialNo", id);
                    tag = eepromread.getValue("UnitTagNo", tag);
                  }

                  // make sure tag is
                  // a 4-digit string
                  while (tag.length() < 4) {
                    tag = "0" + tag;
                  }

                  // remember Pebble?
                  if (tag != null && !tag.equals("0001")) {
                    int ix = PebbleBTestUnit.count();
                    PebbleBTestUnit unit = new PebbleBTestUnit();
                    unit.setEth1(ip);
                    unit.setSN(tag);
                    unit.setESN(id);
                    PebbleBTestUnit.setLBBSocket(ix, null);
                    unit._lbbConnection = null;
                    updateGUIDisplay(jScrollPane1);
                  }
                }
              }
            }
            catch (Exception ex) {
              ex.printStackTrace();
            }
          }
        }

        if (PebbleBTestUnit.count() <= 0) {
          statusMsg("Discovery completed - No units found");
        }
        else {
          statusMsg("Discovery completed");
          _allLBBButton.setEnabled(true);
          _allCOMButton.setEnabled(true);
          _startButton.setEnabled(true);
          GUI.info("" + PebbleBTestUnit.count() + " units discovered");
        }

        // The loop therefore makes exactly one discovery pass.
        _done = true;
      }
    }
    boolean dataAvailable(SimpleSocket xs)
    {
      try {
        if (xs.getInputStream().available() > 0) {
          return true;
        }
        return false;
      }
      catch (IOException ex) {
        return false;
      }
    }
    /**
     * -1 covers no data, end of stream and I/O errors alike.
     */
    int getTelnetByte(SimpleSocket xs)
    {
      try {
        // Is data available?
        if (xs.getInputStream().available() <= 0) {
          return -1;
        }
        return xs.getInputStream().read();
      }
      catch (IOException ex) {}
      return -1;
    }
    boolean sendTelnetByte(SimpleSocket xs, int b)
    {
      try {
        xs.getOutputStream().write(b);
      }
      catch (IOException ex) {
        return false;
      }
      return true;
    }
    boolean sendTelnetBuf(SimpleSocket xs, String str)
    {
      if (!str.equals("\r")) {
        DateFormat logdf = new SimpleDateFormat("HH:mm:ss");
        logdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        String timetag = logdf.format(new java.util.Date());
      }
      try {
        xs.getOutputStream().write(str.getBytes());
      }
      catch (IOException ex) {
        return false;
      }
      return true;
    }
    /**
     * The timeout is in milliseconds, counted in 100 ms steps. Any byte other than ch restarts it,
     * so with 1000 it gives up only after 10 empty polls in a row.
     */
    boolean wait(SimpleSocket xs, int ch, int timeout)
    {
      int timer = timeout;

      while (timer > 0) {
        int rxed = getTelnetByte(xs);
        if (rxed >= 0) {
          DateFormat logdf = new SimpleDateFormat("HH:mm:ss");
          logdf.setTimeZone(TimeZone.getTimeZone("GMT"));
          String timetag = logdf.format(new java.util.Date());
          if (rxed == ch) {
            return true;
          }
          timer = timeout;
        }
        else {
          Misc.sleep(100);
          timer -= 100;
        }
      }

      return false;
    }

    /**
     * Returns once the line has been silent for timeout ms. Any bytes that arrive meanwhile are
     * read and discarded.
     */
    void waitIdle(SimpleSocket xs, int timeout) {
      int timer = timeout;

      while (timer > 0) {
        int rxed = getTelnetByte(xs);
        if (rxed >= 0) {
          timer = timeout;
        }
        else {
          Misc.sleep(100);
          timer -= 100;
        }
      }
    }

    /**
     * Here the timeout is in seconds: 5 gives 50 polls of 100 ms. wait and waitIdle take
     * milliseconds instead.
     */
    boolean waitSomething(SimpleSocket xs, int timeout) {
      for (int i = 0; i < (timeout * 10); i++) {
        if (dataAvailable(xs)) {
          return true;
        }
        Misc.sleep(100);
      }
      return false;
    }
  }

  class ComTestWorker extends Thread
  {
    int _uix;
    boolean _done = false;

    ComTestWorker(int uix) { // constructor
      _uix = uix;
      // Resets the shared state to "in progress" so anything polling it sees only this search's
      // outcome.
      _comFindState = 0;
    }

    public void interrupt() {
      if (!_done) {
        _done = true;
        super.interrupt();
      }
    }

    void countdown(String msg, int timeout)
    {
      // Steps of 2 s: a timeout of 5 shows 5s, 3s and 1s, sleeping 6 s in all.
      for (int i = timeout; i > 0; i -= 2) {
        ((PebbleBTestUnit) PebbleBTestUnit._units.get(_uix))._currentTestLabel.
            setText(msg + " " + i + "s");
        Misc.sleep(2000);
      }
    }

    public void run()
    {
      int countdownTimeout = 5;
      String comport = null;
      Object resObj = null;
      Vector comPortExclList = new Vector();

      // NonComList may be split by commas, semicolons or spaces. Excluded ports are matched
      // case-insensitively.
      if (_cfg.getValue("NonComList") != null) {
        StringTokenizer nst =
            new StringTokenizer(_cfg.getValue("NonComList"),
                ",; ");
        while (nst.hasMoreTokens()) {
          comPortExclList.add(nst.nextToken());
        }
      }

      String ldSN = PebbleBTestUnit.getSN(_uix);
      Parameters resp = null;

      // Set SCB 1 on the unit and wait
      CommandWorkerThread scbt =
              new CommandWorkerThread(_uix, ldSN, "ADCVAL");
      // SCB 1 stays set while every port is probed with ADCVAL 9. A port matches when SENAB.B.PR1
      // is at least 2, and a missing value reads as -1, which counts as not set.
      runRHRequest(_uix, "pblscb 1\r", 5);
      countdown("" + ldSN + " SCB 1", countdownTimeout);

      // Run loop for each com port
      loop:
          for (int ix = 0; ix < _commPortList.size(); ix++) {
            String port = (String) _commPortList.get(ix);
            for (int iy = 0; iy < comPortExclList.size(); iy++) {
              if (port.equalsIgnoreCase((String) comPortExclList.get(iy))) {
                port = null;
                break;
              }
            }
            // Port excluded?
            if (port == null) {
              continue loop;
            }

            // Reset error counter
            ( (PebbleBTestUnit) PebbleBTestUnit._units.get(_uix)).
                _errorCount = 0;
            PebbleBTestUnit.updateErrorCountLabel(_uix);

            // Enter program port to device data
            ( (PebbleBTestUnit) PebbleBTestUnit._units.get(_uix)).
                _lbbCommPort = port;
            ( (PebbleBTestUnit) PebbleBTestUnit._units.get(_uix)).
                _currentTestLabel.setText(port);
            updateGUIDisplay(jScrollPane1);

            // Release pre-existing socket to LBB
            DataConnection dc = PebbleBTestUnit.getLBBSocket(_uix);
            if (dc != null) {
              if (dc.isConnected()) {
                dc.disconnect();
              }
            }
            // Any connection to the previously tried port is closed and cleared before the next
            // port is probed.
            PebbleBTestUnit.setLBBSocket(_uix, null);

            // Run command to eventual result
            System.out.println("Trying " + port);
            resp = scbt.runLBBRequestQuick("ADCVAL 9");

            // LBB talking?
            if (resp != null) {
              // SCBIT 1 set?
              double scbit = resp.getDouble("SENAB.B.PR1", -1);
              if (scbit < 2) {
                System.out.println("* SCBIT 1 is not set");
              }
              else {
                // con-grats, you've found the program port at last!
                // remove from list of unused ports
                _commPortList.remove(port);
                comport = port; // keep this matched port
                break loop;
              }
            }
          }

      ( (PebbleBTestUnit) PebbleBTestUnit._units.get(_uix)).
          _currentTestLabel.setText("");
      // SCB is cleared after the loop whether or not a port matched.
      runRHRequest(_uix, "pblscb 0\r", 5);
      if (scbt != null) {
        scbt.interrupt();
      }
      scbt = null;
      resp = null;
      ( (PebbleBTestUnit) PebbleBTestUnit._units.get(_uix)).
          _errorCount = 0;
      PebbleBTestUnit.updateErrorCountLabel(_uix);

      // On failure the unit's port is blanked and the state set to -1.
      if (comport == null) {
        GUI.error("No COM port match for unit " + ldSN);
        _comFindState = -1;
        ( (PebbleBTestUnit) PebbleBTestUnit._units.get(_uix)).
            _lbbCommPort = "";
        updateGUIDisplay(jScrollPane1);
      }
      else {
        _comFindState = 1;
      }

      _done = true;
    }
  }

  private class PlinkWorker extends Thread
  {
    String _addr;

    PlinkWorker(String addr) { // constructor
      _addr = addr;
      // pebbleInfoResults is shared with the frame. Clearing it here keeps a previous run's output
      // from being read as this one's.
      pebbleInfoResults = null;
    }

    public void run()
    {
      try {
        StringBuffer cmd = new StringBuffer();
        cmd.append("plink \u002D").append("no-antispoof \u002D").append("ssh root@").append(_addr).append(" \u002D").append("pw PASSWORD \"").append("/usr/sbin/eepromread").append(
            "\"");
        pebbleInfoResults = SystemCall.runWithStdIO(cmd.toString(), null, null);
      }
      catch (Exception ex) {
        System.out.println("Failed plink: " + ex.toString());
      }
    }
  };

  class SymWindow
      extends WindowAdapter
  {
    public void windowClosing(WindowEvent event)
    {
      Object object = event.getSource();
      // Only closing events from this frame are passed on.
      if (object == PebbleTestFrame.this) {
        TesterFrame_windowClosing(event);
      }
    }

  }

};
