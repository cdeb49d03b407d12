package kmi.smarts.guilib;

import java.awt.Color;
import java.awt.FontMetrics;
import java.util.Vector;

import kmi.guiutil.StringTableScrollPane;
import kmi.smarts.lib.RuntimeParams;
import kmi.smarts.lib.SMARTSModule;
import kmi.tools.GMTCalendar;
import kmi.tools.Language;
import kmi.tools.Parameters;

/**
 * Background status update thread of OASISGUI, ported from PGAGUI.StatusUpdateWorker. Rows follow
 * OASISGUI's source, digitizer and name lists; the overall alarm light shows the trigger level
 * (green 0, yellow 1, orange 2, red 3) while data flow, gray when it has none.
 */
public class OASISStatusUpdateWorker extends Thread {
  /**
   * Time of the last pass. OASISGUI stamps arrivals with it, so arrival and timeout check come
   * from the same clock.
   */
  public long _lastStatusUpdateTime;
  boolean   _paused;
  long      _timeOfLastSystemActivity;
  long      _lastNArrivals;
  long      _lastNGroupsPublished;
  int       _lastDisplayedEventCount;
  long      _lastDataTime;
  long      _lastLogTime;
  String    _lastDisplayedEventTime;
  private final OASISGUI owner;

  public OASISStatusUpdateWorker(OASISGUI owner) {
    this.owner = owner;
    _paused = false;
    // -1 means no data flow has been seen yet. Until then the indicator stays gray.
    _timeOfLastSystemActivity = -1;
    _lastNArrivals = 0;
    _lastNGroupsPublished = 0;
    _lastDisplayedEventCount = 0;
    _lastDataTime = 0;
    _lastLogTime = 0;
    _lastDisplayedEventTime = "";
  }

  /**
   * run : periodically update the status displays and log files until interrupted
   */
  public void run() {
    Parameters params = RuntimeParams.getParams();
    try {
      while (!this.isInterrupted()) {
        if (!_paused) {
          _lastStatusUpdateTime = System.currentTimeMillis();
          StringTableScrollPane table = owner.digitizerActivity();
          // The table exists only once a digitizer is known.
          if (table != null) updateTable(table, params);

          // data flow activity: both counters must have moved since the last pass
          long nArrivals = params.getLong("DataIntegrator.NArrivals", 0);
          long nGroupsPublished = params.getLong("DataIntegrator.NGroupsPublished", 0);
          if (nArrivals != _lastNArrivals && nGroupsPublished != _lastNGroupsPublished) {
            _lastNArrivals = nArrivals;
            _lastNGroupsPublished = nGroupsPublished;
            _timeOfLastSystemActivity = _lastStatusUpdateTime;
            owner.setActivityColor(Color.green);
          }
          else if (_timeOfLastSystemActivity > 0 &&
              _lastStatusUpdateTime > _timeOfLastSystemActivity + 30000 &&
              owner.activityColor() != Color.red) {
            // allow up to 30 seconds before marking inactive, and log it once per drop
            owner.setActivityColor(Color.red);
            owner.systemLog("Data flow problems");
          }

          Color status = Color.gray;
          if (owner.activityColor() == Color.green) {
            int level = owner.triggerLevel();
            status = (level <= 0) ? Color.green : (level == 1) ? Color.yellow
                : (level == 2) ? Color.orange : Color.red;
          }
          owner.setStatusColor(status);
          owner.systemActivity().setBackground(status);

          // event, last event and data time updates
          boolean changed = false;
          long newestNomTQueued = params.getLong("DataIntegrator.NewestNomTQueued", 0);
          if (newestNomTQueued != _lastDataTime) {
            _lastDataTime = newestNomTQueued;
            changed = true;
          }
          int eventCount = SMARTSModule.getPersistentConfig().getInt("EventCount", 0);
          if (eventCount != _lastDisplayedEventCount) {
            _lastDisplayedEventCount = eventCount;
            changed = true;
            owner.systemLog("New event count: " + _lastDisplayedEventCount);
          }
          String lastEventLocal = params.getValue("LastEventLocal", Language.translate("None"));
          if (eventCount <= 0) {
            lastEventLocal = Language.translate("None");
          }
          if (!_lastDisplayedEventTime.equals(lastEventLocal)) {
            _lastDisplayedEventTime = lastEventLocal;
            changed = true;
          }
          if (changed) {
            if (_lastDataTime == 0) {
              owner.lastDataTime().setText(Language.translate("None"));
            }
            else {
              owner.lastDataTime().setText((new GMTCalendar(_lastDataTime)).toShortString());
            }
            owner.eventCount().setText("" + _lastDisplayedEventCount);
            owner.lastEvent().setText(_lastDisplayedEventTime);
            owner.statusPane().revalidate();
          }
        }
        sleep(10000);   // update every 10 seconds
      }
    }
    catch(InterruptedException iE) {
    }
  }

  /**
   * One row per digitizer: source, digitizer name (green with data, red after 30 s without),
   * then the enabled state of health fields, read under "&lt;src&gt;.Local&lt;key&gt;", or
   * "&lt;src&gt;.&lt;dig&gt;.Local&lt;key&gt;" when republished.
   */
  private void updateTable(StringTableScrollPane table, Parameters params) {
    Vector parameters = owner.parameters();
    Vector srcs = owner.srcList(), digs = owner.digList(), names = owner.nameList();
    long[] arrivals = owner.arrivalTimes();
    boolean bRepub = params.getBoolean("Republish", false);
    boolean bLog = false;
    double columnSizes[] = new double[table.getNColumns()];
    FontMetrics headerMetrics = table.getFontMetrics(table.getHeaderFont());
    for (int c = 0; c < table.getNColumns(); c++) {
      columnSizes[c] = 1.5*headerMetrics.getStringBounds(table.getColumnTitle(c),
          table.getGraphics()).getWidth();
    }
    FontMetrics cellMetrics = table.getFontMetrics(table.getCellFont());
    for (int i = 0; i < owner.nDigitizers() && i < names.size(); i++) {
      StringBuffer lvalue = new StringBuffer("Status ");
      String src = (String)srcs.get(i);
      table.setTextAt(i, 0, src);
      table.setTextAt(i, 1, (String)names.get(i));
      if (i < arrivals.length && arrivals[i] > 0) {
        if (_lastStatusUpdateTime > arrivals[i] + 30000) {
          table.setBgColorAt(i, 1, Color.red);
          table.setFgColorAt(i, 1, Color.white);
          lvalue.append(Language.translate("NO DATA"));
        }
        else {
          table.setBgColorAt(i, 1, Color.green);
          table.setFgColorAt(i, 1, Color.black);
          lvalue.append(Language.translate("OK"));
        }
      }
      else {
        lvalue.append(Language.translate("N/A"));
      }

      int column = 2;
      String prefix = bRepub ? src + "." + digs.get(i) + ".Local" : src + ".Local";
      for (int j = 0; parameters != null && j < parameters.size(); j++) {
        OASISDigitizerParameters parm = (OASISDigitizerParameters)parameters.get(j);
        if (parm.getEnable() == 1) {
          String pvalue = params.getValue(prefix + parm.getKeyname());
          String fvalue = Language.translate("N/A");
          if (pvalue != null) {
            fvalue = parm.format(pvalue);
            table.setBgColorAt(i, column, parm.color(pvalue));
            table.setFgColorAt(i, column, parm.fontColor(pvalue));
          }
          table.setTextAt(i, column, fvalue);
          double width = 1.2*cellMetrics.getStringBounds(fvalue, table.getGraphics()).getWidth();
          if (width > columnSizes[column]) {
            columnSizes[column] = width;
          }
          lvalue.append(",");
          lvalue.append(fvalue);
          column++;
        }
      }

      // log this digitizer entry if that time is up (interval in minutes)
      if (_lastStatusUpdateTime > _lastLogTime + owner.logInterval() * 60000) {
        owner.digitizerLog(i, lvalue.toString());
        bLog = true;
      }
    }
    for (int c = 0; c < table.getNColumns(); c++) {
      table.setColWidth(c, (int)columnSizes[c]);
    }
    if (bLog) {
      _lastLogTime = _lastStatusUpdateTime;
    }
    table.repaint();
  }

  /**
   * eventReset : reset count and last event information
   */
  public void eventReset() {
    SMARTSModule.getPersistentConfig().setValue("EventCount", "0");
    owner.systemLog("Event counts reset");
  }

  /**
   * alarmReset : the OASIS AlarmReset broadcast clears the trigger level of every OASIS view
   */
  public void alarmReset() {
    Parameters params = new Parameters();
    params.setValue("Argc", "2");
    params.setValue("Argv0", "OASIS");
    params.setValue("Argv1", "AlarmReset");
    SMARTSModule.broadcast(params);
  }

  /**
   * pause : allow blocking
   */
  public void pause() {
    _paused = true;
  }

  /**
   * unpause : enable non blocking
   */
  public void unpause() {
    _paused = false;
  }
}
