/*
 * Runs a Swing desktop tool that keeps Scrum project state entirely in folders and config files
 * under a Projects directory named in the user's KScrum.cfg. The constructor reads that user file
 * and the installation's Variables.cfg, builds button panels whose enabled state follows the Admin
 * and Lead flags, and calls KBInit to show the top menu. Each press goes to actionPerformed, which
 * picks items through selectProject, selectPhase, selectBacklogTask and selectPhaseTask and opens
 * ParamEditor on a config file. It then moves or rewrites Task_, Phase_ and Project_ entries
 * between BackLog, Phases, Rejected and Closed folders. KBInit swaps the panels mainpanel holds
 * and refills the read-only status area with project titles.
 */
package kmi.utilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.JToolBar;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import kmi.guiutil.GUI;
import kmi.parameditor.ParamEditor;
import kmi.tools.ConfigFile;
import kmi.tools.FileUtil;
import kmi.tools.SystemCall;

/**
 * This class uses files to maintain the Scrum project status.
 *
 */
public class KScrumAppFrame implements ActionListener {

  /**
   * Command-line arguments; only their count is used, to decide where the window icon is loaded
   * from.
   */
  String[] _args = null;
  /**
   * Both are reset to null at the end of every KBInit call.
   */
  String _title = null, _version = null;
  String responseMSG = "";

  //
  // Parameters
  //
  public int DEBUG = 0;
  /**
   * Shown in the About message built by actionPerformed.
   */
  public String VERSION = "1.0";

  /**
   * Mode codes passed to KBInit, each selecting a different set of panels for mainpanel. Any other
   * value leaves mainpanel as it was, though the frame is still repacked.
   */
  public static final int SCRUM_TOP = 0;
  public static final int SCRUM_ADMIN_TOP = 100;
  public static final int SCRUM_PROJECT_TOP = 200;

  JFrame frame =
      new JFrame("KScrum");
  /**
   * Panels are created once and re-added to mainpanel by KBInit on each mode change. adminPanel
   * holds project admin buttons, project1Panel backlog actions, project2Panel phase actions and
   * project3Panel task actions.
   */
  JPanel mainpanel = new JPanel(new FlowLayout()),
      textPanel = new JPanel(new BorderLayout()),
      topPanel = new JPanel(),
      adminPanel = new JPanel(),
      project1Panel = new JPanel(),
      project2Panel = new JPanel(),
      project3Panel = new JPanel(),
      statusPanel = new JPanel(),
      userPanel = new JPanel();

  JLabel selectionText = new JLabel("Selection:");

  JToolBar toolbar =new JToolBar();
  JMenuBar menuBar = new JMenuBar();
  JMenu help = new JMenu("Help");
  JMenuItem helpAbout = new JMenuItem("About");

  /**
   * A button's action command defaults to its label, so actionPerformed matches on either the
   * source or that label text; changing a label changes which branch its text selects.
   */
  JButton adminButton = new JButton("Admin"),
      projectButton = new JButton("Project"),
      addProjectButton =
          new JButton("Add Project"),
      editProjectButton =
          new JButton("Edit Project"),
      closeProjectButton =
          new JButton("Close Project"),
      addTaskButton =
          new JButton("Add Task"),
      editBacklogButton =
          new JButton("Edit Backlog Task"),
      schedTaskButton =
          new JButton("Schedule Task"),
      deschedTaskButton =
          new JButton("Deschedule Task"),
      addPhaseButton =
          new JButton("Add Phase"),
      editPhaseButton =
          new JButton("Edit Phase"),
      closePhaseButton =
          new JButton("Close Phase"),
      adjPriorityButton =
          new JButton("Adj Priorities"),
      editTaskButton =
          new JButton("Edit Task"),
      addInterruptButton =
          new JButton("Add Interruption"),
      rejectTaskButton =
          new JButton("Reject Backlog Task");
  /**
   * statusBar shows the menu title passed to KBInit; userBar shows the role, name and ID.
   */
  JLabel statusBar = new JLabel();
  JLabel userBar = new JLabel();
  /**
   * Gets this frame as its owner; displayAllText writes styled text through its append overloads.
   */
  AttributedTextPane statusarea =
      new AttributedTextPane(this);
  //
  // Configuration items
  //
  String _userCfgName = null;
  /**
   * Parsed from KScrum.cfg in the user's home folder; ID, Name, Email and Projects must all be
   * present or the constructor exits.
   */
  ConfigFile _userCfg = null;
  String _userID = null, _userName = null, _userEMail = null;
  /**
   * Read from the Admin and Lead keys, false when absent; together they decide which buttons are
   * enabled, which panels appear and who passes the owner checks.
   */
  boolean _userAdmin = false, _userLead = false;
  String _topCfgName = null;
  ConfigFile _topCfg = null;
  /**
   * Default phase velocity, replaced by Velocity from Variables.cfg and seeded into each new phase
   * config.
   */
  double _velocity = 0.8;

  //
  // CONFIGURABLES
  //
  String _projects = null;

  /**
   * Sets up the widgets, reads the user and installation configuration
   * and shows the frame.
   */
  public KScrumAppFrame(String[] args) {

    _args = args;

    // With no arguments the icon comes from the kscrum.gif class resource, which
    // FileUtil.getResourceFile turns into a file path; a null path keeps the default icon. With
    // any argument, kscrum.gif is loaded from the working directory instead.
    if (_args.length == 0) {
      String imf =
          FileUtil.getResourceFile(this.getClass().getResourceAsStream("kscrum.gif"),
          "kscrum.gif");
      if ( imf != null ) frame.setIconImage(Toolkit.getDefaultToolkit().getImage(imf));
    }
    else {
      frame.setIconImage(Toolkit.getDefaultToolkit().getImage("kscrum.gif"));
    }

    //
    // Setup widgets
    //
    mainpanel.setLayout(new BoxLayout(mainpanel,
        BoxLayout.Y_AXIS));
    // This title is replaced by "Existing projects:" the first time KBInit shows the admin or
    // project view.
    textPanel.setBorder(new TitledBorder(new EtchedBorder(),
        "Current Step:"));
    statusarea.setEditable(false);
    JScrollPane scrollPane =
        new JScrollPane(statusarea);

    // Every one of the sixteen buttons gets the same maximum size of 100 by 26 pixels.
    adminButton.setMaximumSize(new Dimension(100,26));
    projectButton.setMaximumSize(new Dimension(100,26));
    addProjectButton.setMaximumSize(new Dimension(100,26));
    editProjectButton.setMaximumSize(new Dimension(100,26));
    closeProjectButton.setMaximumSize(new Dimension(100,26));
    addTaskButton.setMaximumSize(new Dimension(100,26));
    schedTaskButton.setMaximumSize(new Dimension(100,26));
    deschedTaskButton.setMaximumSize(new Dimension(100,26));
    editBacklogButton.setMaximumSize(new Dimension(100,26));
    addPhaseButton.setMaximumSize(new Dimension(100,26));
    editPhaseButton.setMaximumSize(new Dimension(100,26));
    closePhaseButton.setMaximumSize(new Dimension(100,26));
    adjPriorityButton.setMaximumSize(new Dimension(100,26));
    editTaskButton.setMaximumSize(new Dimension(100,26));
    addInterruptButton.setMaximumSize(new Dimension(100,26));
    rejectTaskButton.setMaximumSize(new Dimension(100,26));

    help.add(helpAbout);
    menuBar.add(help);
    // All buttons and the About item share this object as listener, so actionPerformed has to tell
    // them apart by source or command.
    helpAbout.addActionListener(this);

    projectButton.addActionListener(this);
    projectButton.setToolTipText("Project status, updates, and reports");
    adminButton.addActionListener(this);
    adminButton.setToolTipText("Administrative tools for managing Scrum");
    addProjectButton.addActionListener(this);
    addProjectButton.setToolTipText("Add new project");
    editProjectButton.addActionListener(this);
    editProjectButton.setToolTipText("Edit existing project");
    closeProjectButton.addActionListener(this);
    closeProjectButton.setToolTipText("Close existing project");
    addTaskButton.addActionListener(this);
    addTaskButton.setToolTipText("Add new task to existing project backlog");
    schedTaskButton.addActionListener(this);
    schedTaskButton.setToolTipText("Schedule a task from the project backlog");
    deschedTaskButton.addActionListener(this);
    deschedTaskButton.setToolTipText("Deschedule a task back to the project backlog");
    editBacklogButton.addActionListener(this);
    editBacklogButton.setToolTipText("Edit task in the existing project backlog");
    addPhaseButton.addActionListener(this);
    addPhaseButton.setToolTipText("Add new active phase to an existing project");
    editPhaseButton.addActionListener(this);
    editPhaseButton.setToolTipText("Edit an existing project phase");
    closePhaseButton.addActionListener(this);
    closePhaseButton.setToolTipText("Close an open project phase after all tasks done");
    adjPriorityButton.addActionListener(this);
    adjPriorityButton.setToolTipText("Adjust priorities of phase tasks using notepad");
    editTaskButton.addActionListener(this);
    editTaskButton.setToolTipText("Edit a task in a current project phase");
    addInterruptButton.addActionListener(this);
    addInterruptButton.setToolTipText("Add an interruption task to the current project phase");
    rejectTaskButton.addActionListener(this);
    rejectTaskButton.setToolTipText("Reject a task from the project backlog");

    statusBar.setBorder(BorderFactory.createLoweredBevelBorder());
    statusBar.setToolTipText("Status bar");
    statusBar.setPreferredSize(new Dimension(580,25));
    statusPanel.setLayout(new FlowLayout(FlowLayout.LEADING));
    statusPanel.add(statusBar);
    statusBar.setForeground(Color.blue);
    // Holds "*" only until the KBInit call below writes the first menu title.
    statusBar.setText("*");

    //
    // Now handle user configuration
    //
    _userCfgName =
        System.getProperty("user.home") +
        File.separatorChar + "KScrum.cfg";
    _userCfg = new ConfigFile(_userCfgName);
    try {
      _userCfg.read();
    }
    catch (IOException e) {
      GUI.error("No User configuration found!");
      System.exit(0);
    }
    _userID = _userCfg.getValue("ID");
    if (_userID == null) {
      GUI.error("No User ID found!");
      System.exit(0);
    }
    _userName = _userCfg.getValue("Name");
    if (_userName == null) {
      GUI.error("No User name found!");
      System.exit(0);
    }
    _userEMail = _userCfg.getValue("Email");
    if (_userEMail == null) {
      GUI.error("No User email found!");
      System.exit(0);
    }
    _projects = _userCfg.getValue("Projects");
    if (_projects == null) {
      GUI.error("No Projects directory specified!");
      System.exit(0);
    }
    // Projects must name an existing directory; the two checks give separate messages for a
    // missing path and for a path that is a plain file.
    if (!(new File(_projects)).exists()) {
      GUI.error("Projects directory does not exist!");
      System.exit(0);
    }
    if (!(new File(_projects)).isDirectory()) {
      GUI.error("Projects directory not a directory?");
      System.exit(0);
    }
    // Both flags default to false, so a user file without them describes a plain user.
    _userAdmin = _userCfg.getBoolean("Admin", false);
    _userLead = _userCfg.getBoolean("Lead", false);
    //
    // Configure the user status bar
    //
    userBar.setBorder(BorderFactory.createLoweredBevelBorder());
    userBar.setToolTipText("User bar");
    userBar.setPreferredSize(new Dimension(580,25));
    userPanel.setLayout(new FlowLayout(FlowLayout.LEADING));
    userPanel.add(userBar);
    userBar.setForeground(Color.black);
    String uStr = "";
    // Builds the role prefix for the user bar; for example Admin true, Lead false, Name X and ID 7
    // give "Administrator: X (7)".
    if (_userAdmin && _userLead) uStr = "Administrator, Lead: ";
    else if (_userAdmin) uStr = "Administrator: ";
    else if (_userLead) uStr = "Project Lead: ";
    else uStr = "User: ";
    String bst = uStr + _userName +
                 " (" + _userID + ")";
    userBar.setText(bst);

    //
    // Now handle the variables that govern this installation
    //
    _topCfgName = _projects +
        (_projects.endsWith(File.separator) ? "" : File.separator) + "Variables.cfg";
    // A separator is inserted when the Projects value lacks one, so Variables.cfg is found inside
    // that folder. The installation config is also required, and the application
    // exits if it cannot be read.
    _topCfg = new ConfigFile(_topCfgName);
    try {
      _topCfg.read();
    }
    catch (IOException e) {
      GUI.error("No top level variables found!");
      System.exit(0);
    }
    // Without a Velocity key the default 0.8 stays in place.
    _velocity = _topCfg.getDouble("Velocity", 0.8);
    //
    // Place widgets
    //
    textPanel.add(scrollPane,
        BorderLayout.CENTER);
    topPanel.add(adminButton);
    topPanel.add(projectButton);
    adminPanel.add(addProjectButton);
    adminPanel.add(editProjectButton);
    adminPanel.add(closeProjectButton);
    project1Panel.add(addTaskButton);
    project1Panel.add(editBacklogButton);
    project1Panel.add(schedTaskButton);
    project1Panel.add(deschedTaskButton);
    project2Panel.add(addPhaseButton);
    project2Panel.add(editPhaseButton);
    project2Panel.add(closePhaseButton);
    project2Panel.add(adjPriorityButton);
    // Plain users get only Edit Task in project3Panel; leads and admins also get Add Interruption
    // and Reject Backlog Task.
    if (!_userLead && !_userAdmin)
      project3Panel.add(editTaskButton);
    else {
      project3Panel.add(editTaskButton);
      project3Panel.add(addInterruptButton);
      project3Panel.add(rejectTaskButton);
    }

    // Admin alone unlocks the Admin button, Lead alone unlocks the backlog, phase and interruption
    // actions, and Edit Task is open to everyone. An admin who is not a lead therefore sees the
    // lead panels placed but their buttons disabled.
    adminButton.setEnabled(_userAdmin);
    addTaskButton.setEnabled(_userLead);
    editBacklogButton.setEnabled(_userLead);
    schedTaskButton.setEnabled(_userLead);
    deschedTaskButton.setEnabled(_userLead);
    addPhaseButton.setEnabled(_userLead);
    editPhaseButton.setEnabled(_userLead);
    closePhaseButton.setEnabled(_userLead);
    adjPriorityButton.setEnabled(_userLead);
    editTaskButton.setEnabled(true);
    addInterruptButton.setEnabled(_userLead);
    rejectTaskButton.setEnabled(_userLead);
    //
    // End setup of widgets
    //
    frame.setJMenuBar(menuBar);
    // This first layout includes textPanel, but the KBInit call for the top menu that follows
    // rebuilds mainpanel without it.
    mainpanel.add(userPanel);
    mainpanel.add(textPanel);
    mainpanel.add(topPanel);
    mainpanel.add(statusPanel);
    frame.add(mainpanel);

    //
    // Initialize key-board for scrum project mangement
    //
    KBInit(SCRUM_TOP, "Top Menu");

    frame.setResizable(true);
    // Shown only after KBInit has filled and packed the frame.
    frame.setVisible(true);

  }

  /**
   * Dispatches on the event source or its action command, trying branches in order so the first
   * match runs. Most branches start with selectProject, which already turns away users who are
   * neither the project's Owner nor an admin, and return quietly when a choice dialog or an editor
   * is cancelled.
   */
  public void actionPerformed(ActionEvent e) {
    if (e.getSource() == projectButton |
        e.getActionCommand().equals("Project")) {
      // The Project and Admin buttons only switch the visible panels and refresh the project list.
      KBInit(SCRUM_PROJECT_TOP, "Project Menu");
    }
    else if (e.getSource() == adminButton |
             e.getActionCommand().equals("Admin")) {
      KBInit(SCRUM_ADMIN_TOP, "Admin Tools");
    }
    else if (e.getSource() == addProjectButton |
             e.getActionCommand().equals("Add Project")) {
      // The editor writes to a fixed ScrumProject.cfg in the temp folder; deleting it first makes
      // each new project start from an empty file rather than the previous project's values.
      String tempDir = System.getProperty("java.io.tmpdir");
      if (!tempDir.endsWith(File.separator)) tempDir += File.separator;
      String cfgName = tempDir + "ScrumProject.cfg";
      (new File(cfgName)).delete();
      InputStream is = this.getClass().getClassLoader().getResourceAsStream("scrumAddProject.ped");
      ParamEditor pedit = new ParamEditor(frame,
          "Creating Project", is, cfgName);
      if (pedit.isCancelled()) return;
      try {
        ConfigFile pcfg = new ConfigFile(cfgName);
        pcfg.read();
        // The folder name drops every space from the title, so "Big Plan" becomes Project_BigPlan
        // holding the copied project.cfg; redrawing the admin view then lists the new title.
        String title = pcfg.getValue("Title");
        (new File(_projects + File.separator + "Project_" +
                  strReplace(title, " ", null))).mkdirs();
        FileUtil.copy(cfgName,
                      _projects + File.separator +
                      "Project_" + strReplace(title, " ", null) +
                      File.separator + "project.cfg");
        KBInit(SCRUM_ADMIN_TOP, "Admin Tools");
      }
      catch (IOException ioe) {
        GUI.error("Creating project folder: " + ioe.toString());
        return;
      }
    }
    else if (e.getSource() == editProjectButton |
             e.getActionCommand().equals("Edit Project")) {
      // selectProject has already applied the owner check; ParamEditor edits project.cfg in place,
      // so only the cancel notice follows.
      String here = selectProject();
      if (here == null) return;
      InputStream is = this.getClass().getClassLoader().getResourceAsStream("scrumAddProject.ped");
      String cfg = here + File.separator + "project.cfg";
      ParamEditor pedit = new ParamEditor(frame,
          "Edit Project", is, cfg);
      if (pedit.isCancelled()) {
        GUI.info("Edits cancelled");
        return;
      }
    }
    else if (e.getSource() == closeProjectButton |
             e.getActionCommand().equals("Close Project")) {
      // The whole project folder moves into Projects/Closed under its own folder name. Closed
      // lacks the Project_ prefix, so selectProject and KBInit no longer list the project
      // afterwards.
      String here = selectProject();
      if (here == null) return;
      (new File(_projects + File.separator + "Closed")).mkdirs();
      File pd = new File(here);
      String pname = pd.getName();
      String parent =
          _projects + File.separator + "Closed" + File.separator + pname;
      recursiveMove(here, parent);
      KBInit(SCRUM_ADMIN_TOP, "Admin Tools");
    }
    else if (e.getSource() == addTaskButton |
             e.getActionCommand().equals("Add Task")) {
      // Requires a project the user owns or administers; when project.cfg cannot be read, the
      // owner test is skipped and the task is still added.
      String here = selectProject();
      String parent = null;
      if (here == null) return;
      String hereDir = here + File.separator;
      if (!(new File(hereDir)).isDirectory()) {
        GUI.error("Can't open project folder");
        return;
      }
      try {
        ConfigFile pcfg = new ConfigFile(hereDir + "project.cfg");
        pcfg.read();
        String owner = pcfg.getValue("Owner");
        if (!_userID.equalsIgnoreCase(owner) && !_userAdmin) {
          GUI.error("Sorry, but only the Product Owner or an Administrator can do this");
          return;
        }
      }
      catch (IOException exp) {
        ;
      }
      // New tasks land in BackLog as Task_ plus the title without spaces plus .cfg, the name
      // pattern every task lister filters on.
      parent = here + File.separator + "BackLog";
      (new File(parent)).mkdirs();
      // Same temp-file pattern as Add Project: ScrumTask.cfg is cleared so the editor starts from
      // an empty task.
      String TempDir = System.getProperty("java.io.tmpdir");
      if (!TempDir.endsWith(File.separator))
        TempDir = TempDir + File.separator;
      String cfgName = TempDir + "ScrumTask.cfg";
      (new File(cfgName)).delete();
      InputStream is = this.getClass().getClassLoader().getResourceAsStream("scrumAddTask.ped");
      ParamEditor pedit = new ParamEditor(frame,
          "Creating Task", is, cfgName);
      if (pedit.isCancelled()) return;
      try {
        ConfigFile pcfg = new ConfigFile(cfgName);
        pcfg.read();
        String title = pcfg.getValue("Title");
        FileUtil.copy(cfgName,
                      parent + File.separator +
                      "Task_" + strReplace(title, " ", null) +
                      ".cfg");
      }
      catch (IOException ioe) {
        GUI.error("Creating task entry: " + ioe.toString());
      }
    }
    else if (e.getSource() == addPhaseButton |
             e.getActionCommand().equals("Add Phase")) {
      String here = selectProject();
      if (here == null) {
        GUI.error("Projects folder is NOT a folder");
        return;
      }
      String hereDir = here + File.separator;
      if (!(new File(hereDir)).isDirectory()) {
        GUI.error("Can't open project folder");
        return;
      }
      try {
        ConfigFile pcfg = new ConfigFile(hereDir + "project.cfg");
        pcfg.read();
        String owner = pcfg.getValue("Owner");
        if (!_userID.equalsIgnoreCase(owner) && !_userAdmin) {
          GUI.error("Sorry, but only the Product Owner or an Administrator can do this");
          return;
        }
      }
      catch (IOException exp) {;
      }
      String tempDir = System.getProperty("java.io.tmpdir");
      if (!tempDir.endsWith(File.separator)) tempDir += File.separator;
      String cfgName = tempDir + "ScrumPhase.cfg";
      (new File(cfgName)).delete();
      // Seeds the fresh temp config with the installation velocity, for example "0.8", before the
      // editor opens it.
      ConfigFile thecfg = new ConfigFile(cfgName);
      thecfg.setValue("Velocity", "" + _velocity);
      InputStream is = this.getClass().getClassLoader().getResourceAsStream("scrumAddPhase.ped");
      ParamEditor pedit = new ParamEditor(frame,
          "Creating Phase", is, cfgName);
      if (pedit.isCancelled()) return;
      try {
        ConfigFile pcfg = new ConfigFile(cfgName);
        pcfg.read();
        String title = pcfg.getValue("Title");
        // The phase lives in Phases/Phase_ plus the title without spaces, with its settings in
        // phase.cfg, which is the layout selectPhase reads back.
        String parent =
            here + File.separator + "Phases" + File.separator +
            "Phase_" + strReplace(title, " ", null);
        (new File(parent)).mkdirs();
        FileUtil.copy(cfgName,
                      parent + File.separator + "phase.cfg");
      }
      catch (IOException ioe) {
        GUI.error("Creating project phase: " + ioe.toString());
      }
    }
    else if (e.getSource() == editPhaseButton |
             e.getActionCommand().equals("Edit Phase")) {
      String here = selectProject();
      String parent = null;
      if (here == null) return;
      String hereDir = here + File.separator;
      if (!(new File(hereDir)).isDirectory()) {
        GUI.error("Can't open project folder");
        return;
      }
      try {
        ConfigFile pcfg = new ConfigFile(hereDir + "project.cfg");
        pcfg.read();
        String owner = pcfg.getValue("Owner");
        if (!_userID.equalsIgnoreCase(owner) && !_userAdmin) {
          GUI.error("Sorry, but only the Product Owner or an Administrator can do this");
          return;
        }
      }
      catch (IOException exp) {;
      }
      // Makes sure Phases exists; selectPhase then reports when no phase folder holds a readable
      // phase.cfg.
      parent = here + File.separator + "Phases";
      (new File(parent)).mkdirs();
      String phase = selectPhase(here);
      if (phase == null) return;
      InputStream is = this.getClass().getClassLoader().getResourceAsStream("scrumAddPhase.ped");
      String cfg = phase + File.separator + "phase.cfg";
      // The editor writes straight into phase.cfg, so a cancel leaves nothing else to undo.
      new ParamEditor(frame, "Edit Project phase", is,
                      cfg);
    }
    else if (e.getSource() == closePhaseButton |
             e.getActionCommand().equals("Close Phase")) {
      String here = selectProject();
      String parent = null;
      if (here == null) return;
      String hereDir = here + File.separator;
      if (!(new File(hereDir)).isDirectory()) {
        GUI.error("Can't open project folder");
        return;
      }
      try {
        ConfigFile pcfg = new ConfigFile(hereDir + "project.cfg");
        pcfg.read();
        String owner = pcfg.getValue("Owner");
        if (!_userID.equalsIgnoreCase(owner) && !_userAdmin) {
          GUI.error("Sorry, but only the Product Owner or an Administrator can do this");
          return;
        }
      }
      catch (IOException exp) {;
      }
      parent = here + File.separator + "Phases";
      (new File(parent)).mkdirs();
      String phase = selectPhase(here);
      if (phase == null) return;
      // Every task file in the phase must be finished: Remaining and TestRemaining at or below
      // zero and State Closed or Rejected, ignoring case. Absent keys default to 1 and "XX", so a
      // task missing any of them blocks the close, and the first unfinished task stops it
      // entirely. When the phase has no Task_ files at all, nothing further happens.
      String[] names = limitedList(phase, false, "Task_",
                                   ".cfg");
      if (names != null) {
        for (int i = 0; i < names.length; i++) {
          String fname = phase + File.separator + names[i];
          try {
            ConfigFile pcfg = new ConfigFile(fname);
            pcfg.read();
            String title = pcfg.getValue("Title");
            if (pcfg.getInt("Remaining", 1) > 0 ||
                pcfg.getInt("TestRemaining", 1) > 0 ||
                (!pcfg.getValue("State", "XX").
                 equalsIgnoreCase("Closed") &&
                 !pcfg.getValue("State", "XX").
                 equalsIgnoreCase("Rejected"))) {
              GUI.error(title +
                        " does not appear to be completed");
              return;
            }
          }
          catch (IOException exp) {;
          }
        }
        // After the final edit, State is set to Closed before any file is copied, so the closed
        // copy of phase.cfg carries it; every .cfg file of the phase is then copied out and
        // removed.
        InputStream is = this.getClass().getClassLoader().getResourceAsStream("scrumAddPhase.ped");
        String cfg = phase + File.separator + "phase.cfg";
        ParamEditor pedit = new ParamEditor(frame,
            "Phase final edit", is, cfg);
        if (pedit.isCancelled()) return;
        try {
          ConfigFile pcfg = new ConfigFile(phase +
              File.separator + "phase.cfg");
          pcfg.read();
          pcfg.setValue("State", "Closed");
          String finalDir = here + File.separator + "Closed";
          (new File(finalDir)).mkdirs();
          // Closed phases go under the project's own Closed folder, outside Phases, so selectPhase
          // no longer offers them.
          File pd = new File(phase);
          String pname = pd.getName();
          String finalPhase = finalDir + File.separator + pname;
          (new File(finalPhase)).mkdirs();
          String[] fnames = limitedList(phase, false, null, ".cfg");
          if (fnames != null) {
            for (int i = 0; i < fnames.length; i++) {
              FileUtil.copy(phase + File.separator +
                            fnames[i],
                            finalPhase + File.separator +
                            fnames[i]);
              (new File(phase + File.separator + fnames[i])).delete();
            }
            (new File(phase)).delete();
          }
        }
        catch (IOException ioe) {
          GUI.error("Close: " + ioe.toString());
          return;
        }
      }
    }
    else if (e.getSource() == editBacklogButton |
             e.getActionCommand().equals("Edit Backlog Task")) {
      String here = selectProject();
      String parent = null;
      if (here == null) return;
      String hereDir = here + File.separator;
      if (!(new File(hereDir)).isDirectory()) {
        GUI.error("Can't open project folder");
        return;
      }
      try {
        ConfigFile pcfg = new ConfigFile(hereDir + "project.cfg");
        pcfg.read();
        String owner = pcfg.getValue("Owner");
        if (!_userID.equalsIgnoreCase(owner) && !_userAdmin) {
          GUI.error("Sorry, but only the Product Owner or an Administrator can do this");
          return;
        }
      }
      catch (IOException exp) {;
      }
      parent = here + File.separator + "BackLog";
      (new File(parent)).mkdirs();
      // ParamEditor edits the chosen backlog file in place; no copy or move follows.
      String task = selectBacklogTask(here);
      if (task == null) return;
      InputStream is = this.getClass().getClassLoader().getResourceAsStream("scrumAddTask.ped");
      ParamEditor pedit = new ParamEditor(frame,
          "Edit backlog Task", is, task);
    }
    else if (e.getSource() == rejectTaskButton |
             e.getActionCommand().equals("Reject Backlog Task")) {
      String here = selectProject();
      String parent = null;
      if (here == null) return;
      // Repeats until the user cancels the task choice or the rejection-notes editor, so several
      // tasks can be rejected in one go. Each annotated file is copied into the project's Rejected
      // folder under its own name and then deleted from BackLog.
      while (true) {
        String task = selectBacklogTask(here);
        if (task == null) return;
        InputStream is = this.getClass().getClassLoader().getResourceAsStream("scrumAddTask.ped");
        ParamEditor pedit = new ParamEditor(frame,
            "Add rejection notes", is, task);
        if (pedit.isCancelled()) return;
        File tfp = new File(task);
        String fname = tfp.getName();
        try {
          parent = here + File.separator + "Rejected";
          (new File(parent)).mkdirs();
          FileUtil.copy(task,
                        parent + File.separator + fname);
          (new File(task)).delete();
        }
        catch (IOException ioe) {
          GUI.error("Copy: " + ioe.toString());
          return;
        }
      }
    }
    else if (e.getSource() == schedTaskButton |
             e.getActionCommand().equals("Schedule Task")) {
      String here = selectProject();
      String phase = null;
      if (here == null) return;
      // Each round picks a backlog task and a target phase, edits the task with the scheduling
      // form, rounds both estimates with estAdjust and moves the file into the phase. Any cancel
      // leaves the loop with break rather than return, so the priority step after the loop still
      // runs.
      while (true) {
        String task = selectBacklogTask(here);
        if (task == null) break;
        phase = selectPhase(here);
        if (phase == null) break;
        InputStream is = this.getClass().getClassLoader().getResourceAsStream("scrumSchedTask.ped");
        ParamEditor pedit = new ParamEditor(frame,
            "Edit Project phase", is, task);
        if (pedit.isCancelled()) break;
        File tfp = new File(task);
        String fname = tfp.getName();
        try {
          String action = null;
          ConfigFile pcfg = new ConfigFile(task);
          pcfg.read();
          // Missing estimates count as 8. Example: Effort 5 becomes 8 with Remaining 8, and
          // TestEffort 3 becomes 4 with TestRemaining 4; State becomes Active.
          int est = pcfg.getInt("Effort", 8);
          est = estAdjust(est);
          pcfg.setValue("Effort", "" + est);
          pcfg.setValue("Remaining", "" + est);
          est = pcfg.getInt("TestEffort", 8);
          est = estAdjust(est);
          pcfg.setValue("TestEffort", "" + est);
          pcfg.setValue("TestRemaining", "" + est);
          pcfg.setValue("State", "Active");
          action = null;
          FileUtil.copy(task,
                        phase + File.separator + fname);
          (new File(task)).delete();
        }
        catch (IOException ioe) {
          GUI.error("Copy: " + ioe.toString());
          break;
        }
      }
      // phase holds the last chosen phase, or null when the very first choice was cancelled, in
      // which case countTasks gives 0 and nothing is reordered. Only that last phase is reordered,
      // even when several phases received tasks.
      if (countTasks(phase) > 1) priorityAdjustments(phase);
    }
    else if (e.getSource() == addInterruptButton |
             e.getActionCommand().equals("Add Interruption")) {
      String here = selectProject();
      String phase = null;
      if (here == null) return;
      phase = selectPhase(here);
      if (phase == null) return;
      // The title is asked for before the form opens so the temp config can be seeded with it,
      // together with Type Interruption, no tester, zero test effort and RelativePriority 1000.
      String title = GUI.getString("Title of the interruption",
                                   "Title");
      if (title == null) return;
      String tempDir = System.getProperty("java.io.tmpdir");
      if (!tempDir.endsWith(File.separator)) tempDir += File.separator;
      String cfgName = tempDir + "ScrumTask.cfg";
      try {
        (new File(cfgName)).delete();
        ConfigFile pcfg = new ConfigFile(cfgName);
        pcfg.setValue("Title", title);
        pcfg.setValue("Type", "Interruption");
        pcfg.setValue("Tester", "NA");
        pcfg.setValue("TestEffort", "0");
        pcfg.setValue("RelativePriority", "1000");
        InputStream is = null;
        is = this.getClass().getClassLoader().getResourceAsStream("scrumSchedTask.ped");
        ParamEditor pedit = new ParamEditor(frame,
            "Creating Interruption", is, cfgName);
        if (pedit.isCancelled()) return;
        pcfg = new ConfigFile(cfgName);
        pcfg.read();
        // After editing, Remaining copies Effort (0 when absent) and the test fields are forced
        // back to NA and 0 whatever the form held. The file then goes straight into the phase as
        // Task_ plus the title without spaces plus .cfg, bypassing the backlog.
        pcfg.setValue("Remaining", pcfg.getValue("Effort", "0"));
        pcfg.setValue("Tester", "NA");
        pcfg.setValue("TestEffort", "0");
        pcfg.setValue("TestRemaining", "0");
        pcfg.setValue("State", "Active");
        String taskTitle = pcfg.getValue("Title");
        FileUtil.copy(cfgName,
                      phase + File.separator + "Task_" +
                      strReplace(taskTitle, " ", null) +
                      ".cfg");
        // Sorting in priorityAdjustments is ascending, so the seeded priority of 1000 places the
        // interruption after any task numbered lower until the user moves its line.
        if (countTasks(phase) > 1) priorityAdjustments(phase);
      }
      catch (IOException ioe) {
        GUI.error("Interruption: " + ioe.toString());
      }
    }
    else if (e.getSource() == deschedTaskButton |
             e.getActionCommand().equals("Deschedule Task")) {
      String here = selectProject();
      String phase = null;
      if (here == null) return;
      phase = selectPhase(here);
      if (phase == null) return;
      // Each chosen phase task has its developer, tester, estimates, remaining effort and
      // justification cleared, RelativePriority reset to 1000 and State set to On hold, then moves
      // back into BackLog. The loop ends when the task choice is cancelled.
      while (true) {
        String task = selectPhaseTask(phase);
        if (task == null) return;
        File tfp = new File(task);
        String fname = tfp.getName();
        try {
          ConfigFile pcfg = new ConfigFile(task);
          pcfg.read();
          pcfg.setValue("Developer", null);
          pcfg.setValue("Effort", null);
          pcfg.setValue("Remaining", null);
          pcfg.setValue("Tester", null);
          pcfg.setValue("TestEffort", null);
          pcfg.setValue("TestRemaining", null);
          pcfg.setValue("Justification", null);
          pcfg.setValue("RelativePriority", "1000");
          pcfg.setValue("State", "On hold");
          String parent = null;
          parent = here + File.separator + "BackLog";
          (new File(parent)).mkdirs();
          FileUtil.copy(task,
                        parent + File.separator + fname);
          (new File(task)).delete();
        }
        catch (IOException ioe) {
          GUI.error("Copy: " + ioe.toString());
          return;
        }
      }
    }
    else if (e.getSource() == editTaskButton |
             e.getActionCommand().equals("Edit Task")) {
      String here = selectProject();
      String phase = null;
      if (here == null) return;
      phase = selectPhase(here);
      if (phase == null) return;
      while (true) {
        String task = selectPhaseTask(phase);
        if (task == null) return;
        InputStream is = null;
        // Users who are neither lead nor admin get the scrumUEditTask form; everyone else gets the
        // full scheduling form.
        if (!_userLead && !_userAdmin) {
          is = this.getClass().getClassLoader().getResourceAsStream("scrumUEditTask.ped");
        }
        else {
          is = this.getClass().getClassLoader().getResourceAsStream("scrumSchedTask.ped");
        }
        ParamEditor pedit = new ParamEditor(frame,
            "Edit Task", is, task);
        if (pedit.isCancelled()) return;
        try {
          ConfigFile pcfg = new ConfigFile(task);
          pcfg.read();
          // Reconciles State with remaining effort, with missing values counting as 0. Example:
          // State Closed with Remaining 3 goes back to Active, while Remaining 0 and TestRemaining
          // 0 force Closed whatever state was picked.
          if (pcfg.getValue("State", "XX").equalsIgnoreCase("Closed") &&
              (pcfg.getInt("Remaining", 0) > 0 ||
               pcfg.getInt("TestRemaining", 0) > 0)) {
            GUI.error("Can't close project while has remaining effort. Re-opening");
            pcfg.setValue("State", "Active");
          }
          if (pcfg.getInt("Remaining", 0) == 0 &&
              pcfg.getInt("TestRemaining", 0) == 0) {
            pcfg.setValue("State", "Closed");
          }
        }
        catch (IOException ioe) {
          GUI.error("Check: " + ioe.toString());
        }
      }
    }
    else if (e.getSource() == adjPriorityButton |
             e.getActionCommand().equals("Adj Priorities")) {
      String here = selectProject();
      String phase = null;
      if (here == null) return;
      phase = selectPhase(here);
      // When the phase choice is cancelled, phase is null, countTasks returns 0 and the info
      // message shows.
      if (countTasks(phase) > 1) priorityAdjustments(phase);
      else {
        GUI.info("Only one task, no need to prioritize");
      }
    }
    else if (e.getActionCommand().equals("About")) {
      GUI.info("Acme Scrum v" + VERSION +
               "\nCopyright (c) 2015, Acme Corp.");
    }
  }

  /**
   * This function moves folder structures or files by copying each file
   * to the destination and deleting the source afterwards. It returns
   * FALSE when copying a plain file fails and TRUE otherwise.
   *
   * @param frm String
   * @param to String
   * @return boolean
   */
  public boolean recursiveMove(String frm, String to) {
    // Directories are recreated at the destination and each child is moved in turn; each child's
    // result is ignored, so only a plain file failing at this level makes the method return false.
    // The source folder delete succeeds only once all children are gone.
    if ((new File(frm)).isDirectory()) {
      (new File(to)).mkdirs();
      String[] names = (new File(frm)).list();
      for (int i = 0; i < names.length; i++) {
        recursiveMove(frm + File.separator + names[i],
                      to + File.separator + names[i]);
      }
      (new File(frm)).delete();
    }
    else {
      try {
        // The source file is deleted only after the copy returns without an IOException.
        FileUtil.copy(frm, to);
        (new File(frm)).delete();
      }
      catch (IOException ioe) {
        GUI.error("RecursiveCopy: " + ioe.toString());
        return false;
      }
    }
    return true;
  }

  /**
   * The function will use notepad to set priorities
   * @param phase String
   */
  public void priorityAdjustments(String phase) {
    // A null phase returns before the instructions are shown.
    if (phase == null) return;
    GUI.
        info("We will now use notepad to adjust task priorities for this phase." +
             "\r\n\r\nTo adjust priorities, rearrange the lines in the file." +
             "\r\nDO NOT make any other edits to the content of the file." +
             "\r\n\r\nSave the file and close notepad when done.");
    // Arrays are sized from countTasks, which counts the same readable Task_ files this loop
    // reads, so cnt ends equal to nTasks as long as the folder does not change in between.
    int nTasks = countTasks(phase);
    int[] check = new int[nTasks];
    int[] priority = new int[nTasks];
    String[] file = new String[nTasks];
    String[] title = new String[nTasks];
    if ((new File(phase)).isDirectory()) {
      int cnt = 0;
      String[] names = limitedList(phase, false, "Task_", ".cfg");
      if (names != null) {
        for (int i = 0; i < names.length; i++) {
          String fname = phase + File.separator + names[i];
          try {
            ConfigFile pcfg = new ConfigFile(fname);
            pcfg.read();
            file[cnt] = fname;
            title[cnt] = pcfg.getValue("Title");
            // A task without RelativePriority counts as priority 1.
            priority[cnt] = pcfg.getInt("RelativePriority", 1);
            cnt++;
          }
          catch (IOException exp) {;
          }
        }
      }
    }
    if (nTasks > 0) {
      // This does a bubble sort which is OK for small n
      int n = nTasks, newn = 1;
      while (newn != 0) {
        newn = 0;
        for (int i = 0; i < n - 1; i++) {
          if (priority[i] > priority[i + 1]) {
            int t = priority[i];
            priority[i] = priority[i + 1];
            priority[i + 1] = t;
            String s = file[i];
            file[i] = file[i + 1];
            file[i + 1] = s;
            s = title[i];
            title[i] = title[i + 1];
            title[i + 1] = s;
            newn = 1;
          }
        }
      }
      String TempDir = System.getProperty("java.io.tmpdir");
      if (!TempDir.endsWith(File.separator))
        TempDir = TempDir + File.separator;
      // Titles are written one per line to a fixed PrioritySort.txt in the temp folder, the
      // notepad command is run through SystemCall with true, and the file is read back afterwards;
      // any exception from the call itself is ignored.
      String txtName = TempDir + "PrioritySort.txt";
      (new File(txtName)).delete();
      try {
        BufferedWriter bw =
            new BufferedWriter(new FileWriter(txtName));
        for (int i = 0; i < nTasks; i++) {
          bw.write(title[i]);
          bw.newLine();
          check[i] = 0;
        }
        bw.close();
        String command = null;
        command = "notepad " + txtName;
        try {
          SystemCall.run(command, true);
        }
        catch (Exception exe) {;
        }
        BufferedReader br =
            new BufferedReader(new FileReader(txtName));
        int cnt = 0;
        String s;
        // Blank lines are skipped; every other line matches the first title it equals ignoring
        // case, and that task gets its 1-based position among matched lines. Example: lines B, a
        // blank, A give B priority 1 and A priority 2.
        while ( (s = br.readLine()) != null) {
          if (s.length() <= 0) continue;
          for (int i = 0; i < nTasks; i++) {
            if (s.equalsIgnoreCase(title[i])) {
              priority[i] = cnt + 1;
              cnt++;
              check[i]++;
              break;
            }
          }
        }
        br.close();
        command = null;
        boolean tst = true;
        // Each task must be matched exactly once. An added, removed or altered line leaves some
        // count at 0 or 2 and aborts before anything is saved; two tasks with the same title
        // always fail, since each line stops at the first equal title.
        for (int i = 0; i < nTasks; i++) {
          if (check[i] != 1) tst = false;
        }
        if (tst != true) {
          GUI.error("Sorry! You can't do anything to the file content\r\nother than rearranginng lines to set priorities!");
          return;
        }
        // Reached only on a full match; RelativePriority is set from 1 to n in the new line order.
        for (int i = 0; i < nTasks; i++) {
          ConfigFile pcfg = new ConfigFile(file[i]);
          pcfg.read();
          pcfg.setValue("RelativePriority", "" + priority[i]);
        }
      }
      catch (IOException ioe) {
        GUI.error("Sort: " + ioe.toString());
        return;
      }
    }
  }

  /**
   * This function returns the directory folder of a selected project,
   * or null.
   * @return String
   */
  public String selectProject() {
    // Lists Project_ folders under Projects, reads the Title from each project.cfg, and offers
    // those titles in a choice dialog.
    String here = null;
    if ( (new File(_projects)).isDirectory()) {
      int cnt = 0;
      String[] names = limitedList(_projects, true, "Project_", null);
      String[] title = null;
      if (names != null) {
        title = new String[names.length];
        for (int i = 0; i < names.length; i++) {
          String fname = _projects + File.separator +
                         names[i] + File.separator;
          if ( (new File(fname)).isDirectory()) {
            try {
              ConfigFile pcfg =
                  new ConfigFile(fname + "project.cfg");
              pcfg.read();
              title[cnt] = pcfg.getValue("Title");
              // Readable entries are packed to the front of names and title; cnt counts them, and
              // slots after cnt hold leftovers from the listing.
              names[cnt] = names[i];
              cnt++;
            }
            catch (IOException exp) {;
            }
          }
        }
      }
      if (names == null || cnt == 0) {
        GUI.error("No projects are yet defined!");
        return null;
      }
      String choice = GUI.getChoice(frame,
                                    "Select and existing project",
                                    "Select Project",
                                    title, null);
      if (choice == null) return null;
      for (int i = 0; i < names.length; i++) {
        // The choice is matched against titles ignoring case and the first match wins. The user ID
        // must equal the project's Owner ignoring case unless the user is an admin; an unreadable
        // project.cfg skips this check.
        if (choice.equalsIgnoreCase(title[i])) {
          String fname = _projects + File.separator +
                         names[i] + File.separator;
          if ( (new File(fname)).isDirectory()) {
            try {
              ConfigFile pcfg =
                  new ConfigFile(fname + "project.cfg");
              pcfg.read();
              String owner = pcfg.getValue("Owner");
              if (!_userID.equalsIgnoreCase(owner) &&
                  !_userAdmin) {
                GUI.
                    error("Sorry, but only the Product Owner or an Administrator can do this");
                return null;
              }
            }
            catch (IOException exp) {;
            }
            // The returned path has no trailing separator; callers append File.separator
            // themselves.
            here =
                _projects + File.separator + names[i];
            return here;
          }
          else {
            GUI.error("Can't open project folder");
            return null;
          }
        }
      }
    }
    else {
      GUI.error("Projects folder is NOT a folder");
    }
    return null;
  }

  /**
   * This function returns a list of only files or directories. If
   * names == true the directories are returned. If names == false then
   * the files in the directory are returned. The optional prefix limits
   * the returned entries to those whose names start with the prefix. If
   * suffix is non-null the entries' names must end with the suffix.
   * Returns null when nothing matches.
   * @param dirName String
   * @param names boolean
   * @param prefix String
   * @param suffix String
   * @return String[]
   */
  String[] limitedList(String dirName, boolean names, String prefix,
                       String suffix) {
    Vector ds = new Vector();
    String[] nds = null;
    File folder = new File(dirName);
    // A missing or non-directory path gives null, the same result as a folder with no matches.
    if (folder.isDirectory()) {
      String[] fs = folder.list();
      for (int i = 0; i < fs.length; i++) {
        String f = dirName + File.separator + fs[i];
        // names true keeps subfolders and false keeps everything else; prefix and suffix then test
        // the bare entry name. Example: Task_A.cfg, Task_B.txt and a folder Task_C, listed with
        // false, Task_ and .cfg, give just Task_A.cfg. The order is that of File.list, which
        // guarantees none.
        if ( (names == true) ? (new File(f)).isDirectory() :
            (!(new File(f)).isDirectory())) {
          if (prefix != null && !fs[i].startsWith(prefix))
            continue;
          if (suffix != null && !fs[i].endsWith(suffix))
            continue;
          ds.add(fs[i]);
        }
      }
      // Returns null rather than an empty array when nothing passed, which is what every caller
      // tests for.
      if (ds.size() > 0) {
        nds = new String[ds.size()];
        for (int i = 0; i < ds.size(); i++)
          nds[i] = (String) ds.get(i);
        return nds;
      }
    }
    return null;
  }

  /**
   * This function returns the file of a selected backlog task ready
   * to be scheduled, or null.
   * @return String
   * @param parent String
   */
  public String selectBacklogTask(String parent) {
    String here = null;
    //
    // Must choose a task
    //
    String fname = parent + File.separator + "BackLog";
    (new File(fname)).mkdirs();
    if ( (new File(fname)).isDirectory()) {
      int cnt = 0;
      String[] names =
          limitedList(fname, false, "Task_", ".cfg");
      String[] titles = null;
      if (names != null) {
        titles = new String[names.length];
        for (int i = 0; i < names.length; i++) {
          fname = parent + File.separator +
                  "BackLog" + File.separator + names[i];
          try {
            ConfigFile pcfg = new ConfigFile(fname);
            pcfg.read();
            titles[cnt] = pcfg.getValue("Title");
            // Same packing of readable entries as selectProject: cnt counts titles actually read.
            names[cnt] = names[i];
            cnt++;
          }
          catch (IOException exp) {;
          }
        }
      }
      if (names == null || cnt == 0) {
        GUI.error("No backlog tasks remain for this project!");
        return null;
      }
      String choice = GUI.getChoice(frame,
                                    "Select task in project backlog",
                                    "Select Task",
                                    titles, null);
      if (choice == null) return null;
      for (int i = 0; i < names.length; i++) {
        // The first title equal to the choice, ignoring case, decides the returned file.
        if (choice.equalsIgnoreCase(titles[i])) {
          here =
              parent + File.separator + "BackLog" + File.separator +
              names[i];
          return here;
        }
      }
    }
    return null;
  }

  /**
   * The function will return the folder of one of the phases (or null)
   * @param parent String
   * @return String
   */
  public String selectPhase(String parent) {
    String here = null;
    // Phases is created on demand; only Phase_ subfolders with a readable phase.cfg are offered,
    // and the result is the phase folder path without a trailing separator.
    String fname = parent + File.separator + "Phases";
    (new File(fname)).mkdirs();
    if ( (new File(fname)).isDirectory()) {
      int cnt = 0;
      String[] names = null,
          title = null;
      names = limitedList(fname, true, "Phase_", null);
      if (names != null) {
        title = new String[names.length];
        for (int i = 0; i < names.length; i++) {
          fname = parent + File.separator +
                  "Phases" + File.separator + names[i];
          if ( (new File(fname)).isDirectory()) {
            try {
              ConfigFile pcfg =
                  new ConfigFile(fname + File.separator +
                                 "phase.cfg");
              pcfg.read();
              title[cnt] = pcfg.getValue("Title");
              names[cnt] = names[i];
              cnt++;
            }
            catch (IOException exp) {;
            }
          }
        }
      }
      if (names == null || cnt == 0) {
        GUI.error("No phases are yet defined!");
        return null;
      }
      String choice = GUI.getChoice(frame,
                                    "Select a phase of this project",
                                    "Select Phase",
                                    title, null);
      if (choice == null) return null;
      for (int i = 0; i < names.length; i++) {
        if (choice.equalsIgnoreCase(title[i])) {
          here =
              parent + File.separator + "Phases" + File.separator +
              names[i];
          return here;
        }
      }
    }
    return null;
  }

  /**
   * The function will return the task in a particular phase
   * @param phase String
   * @return String
   */
  public String selectPhaseTask(String phase) {
    // Returns the full path of the chosen Task_ .cfg file inside phase, or null when the folder is
    // missing, holds no readable tasks, or the dialog is cancelled. Unlike the other selectors it
    // creates no folder.
    if ( (new File(phase)).isDirectory()) {
      int cnt = 0;
      String[] names =
          limitedList(phase, false, "Task_", ".cfg");
      String[] title = null;
      if (names != null) {
        title = new String[names.length];
        for (int i = 0; i < names.length; i++) {
          String fname = phase + File.separator + names[i];
          try {
            ConfigFile pcfg = new ConfigFile(fname);
            pcfg.read();
            title[cnt] = pcfg.getValue("Title");
            names[cnt] = names[i];
            cnt++;
          }
          catch (IOException exp) {;
          }
        }
      }
      if (names == null || cnt == 0) {
        GUI.error("No tasks remain for this project phase!");
        return null;
      }
      String choice = GUI.getChoice(frame,
                                    "Select task in project phase",
                                    "Select Task",
                                    title, null);
      if (choice == null) return null;
      for (int i = 0; i < names.length; i++) {
        if (choice.equalsIgnoreCase(title[i])) {
          return phase + File.separator + names[i];
        }
      }
    }
    return null;
  }

  /**
   * The function will return the number of prioritizable tasks in the
   * phase
   * @param phase String
   * @return int
   */
  public int countTasks(String phase) {
    if (phase == null) return 0;
    int nTasks = 0;
    // Counts Task_ .cfg files whose config reads without error, the same files priorityAdjustments
    // loads; null, a missing folder or no matches all give 0.
    if ( (new File(phase)).isDirectory()) {
      String[] names = null;
      names = limitedList(phase, false, "Task_", ".cfg");
      if (names != null) {
        String[] title = new String[names.length];
        for (int i = 0; i < names.length; i++) {
          String fname = phase + File.separator + names[i];
          try {
            ConfigFile pcfg = new ConfigFile(fname);
            pcfg.read();
            title[nTasks] = pcfg.getValue("Title");
            nTasks++;
          }
          catch (IOException exp) {;
          }
        }
        return nTasks;
      }
    }
    return nTasks;
  }

  /**
   * Round the estimate up to one of the allowed sizes
   * if <=1 == 1
   * if <=2 == 2
   * if <=4 == 4
   * if <=8 == 8
   * if <=16 == 16
   * if <=24 == 24
   * if <=40 == 40
   * if <=80 == 80
   * if <=160 == 160
   * if <=320 == 320
   * if <=480 == 480
   * else == 960
   * @param val int
   * @return int
   *
   */
  public int estAdjust(int val) {
    // Example: 0 or less gives 1, 1 and 2 stay as they are, 3 gives 4, 25 gives 40, and 481 or
    // more gives 960.
    if (val < 1) return 1;
    if (val <= 2) return val;
    if (val <= 4) return 4;
    if (val <= 8) return 8;
    if (val <= 16) return 16;
    if (val <= 24) return 24;
    if (val <= 40) return 40;
    if (val <= 80) return 80;
    if (val <= 160) return 160;
    if (val <= 320) return 320;
    if (val <= 480) return 480;
    return 960;
  }

  /**
   * This function is use to reset the statusarea and edit panel for the
   * next step.
   * @param mode int
   * @param title String
   */
  public void KBInit(int mode, String title) {

    // Every mode clears the status area and shows title in the status bar, then rebuilds mainpanel
    // from scratch; frame.pack at the end resizes the window to the new contents.
    statusarea.setText("");
    statusBar.setText(title);

    switch (mode) {
    case SCRUM_TOP:
      // The top menu holds only the user bar, the Admin and Project buttons and the status bar.
      mainpanel.removeAll();
      mainpanel.add(userPanel);
      mainpanel.add(topPanel);
      mainpanel.add(statusPanel);
      mainpanel.repaint();
      break;
    case SCRUM_ADMIN_TOP:
      mainpanel.removeAll();
      mainpanel.add(userPanel);
      textPanel.setBorder(new TitledBorder(new EtchedBorder(),
          "Existing projects:"));
      // Lists the Title of every Project_ folder whose project.cfg reads, indented by three
      // spaces; the admin and project views use the same listing.
      statusarea.setPreferredSize(new Dimension(600, 600));
      statusarea.append("Existing projects:" + "\r\n");
      if ( (new File(_projects)).isDirectory()) {
        String[] names = limitedList(_projects, true, "Project_", null);
        if (names != null) {
          for (int i = 0; i < names.length; i++) {
            String fname = _projects + File.separator + names[i] +
                           File.separator;
            try {
              ConfigFile pcfg =
                  new ConfigFile(fname + "project.cfg");
              pcfg.read();
              statusarea.append("   " + pcfg.getValue("Title") +
                                "\r\n");
            }
            catch (IOException exp) {;
            }
          }
        }
      }
      else {
        GUI.error("Projects folder is NOT a folder");
      }
      mainpanel.add(textPanel);
      mainpanel.add(adminPanel);
      mainpanel.add(topPanel);
      mainpanel.add(statusPanel);
      mainpanel.repaint();
      break;
    case SCRUM_PROJECT_TOP:
      mainpanel.removeAll();
      mainpanel.add(userPanel);
      textPanel.setBorder(new TitledBorder(new EtchedBorder(),
          "Existing projects:"));
      statusarea.setPreferredSize(new Dimension(600, 600));
      statusarea.append("Existing projects:" + "\r\n");
      if ( (new File(_projects)).isDirectory()) {
        String[] names = limitedList(_projects, true, "Project_", null);
        if (names != null) {
          for (int i = 0; i < names.length; i++) {
            String fname = _projects + File.separator + names[i] +
                           File.separator;
            try {
              ConfigFile pcfg =
                  new ConfigFile(fname + "project.cfg");
              pcfg.read();
              statusarea.append("   " + pcfg.getValue("Title") +
                                "\r\n");
            }
            catch (IOException exp) {;
            }
          }
        }
      }
      else {
        GUI.error("Projects folder is NOT a folder");
      }
      mainpanel.add(textPanel);
      // Plain users see only the task panel; leads and admins see backlog, task and phase panels
      // in that order.
      if (!_userAdmin && !_userLead) {
        mainpanel.add(project3Panel);
      }
      else {
        mainpanel.add(project1Panel);
        mainpanel.add(project3Panel);
        mainpanel.add(project2Panel);
      }
      mainpanel.add(topPanel);
      mainpanel.add(statusPanel);
      mainpanel.repaint();
      break;
    default:
      break;
    }
    frame.pack();
    _title = null;
    _version = null;
  }

  /**
   *
   * @param blob Vector
   */
  void displayAllText(Vector blob) {
    // This function appends the text to the display with the
    // useful mark-up styles in the text removed. The style
    // tags are <black>,<red>,<blue>,<b>,</b>,<i>,</i>,<u>,</u>,<std>.
    // The black, red, and blue tags turn on the respective colors. They
    // remain on until the next such tag.
    Color color = Color.black;
    boolean bold = false, ital = false, underln = false;
    String[] styles = {
        "<black>", "<red>", "<blue>", "<b>", "</b>", "<i>", "</i>",
        "<u>", "</u>", "<std>"};
    // Each entry of blob is one line of text; color and style flags are kept from line to line,
    // since they are set only before the loop.
    for (int i = 0; i < blob.size(); i++) {
      String txt = (String) blob.get(i);

      int tst = 1;
      while (tst != 0) {
        tst = 0;
        int pos = -1, posi = -1;
        // Finds the earliest style tag left in the text; with none left, the rest is appended with
        // a line break and continue leaves the loop because tst is 0.
        for (int j = 0; j < styles.length; j++) {
          int k = txt.indexOf(styles[j]);
          if (!(k < 0)) {
            if (posi >= 0) {
              if (k < posi) {
                posi = k;
                pos = j;
              }
            }
            else {
              posi = k;
              pos = j;
            }
          }
        }
        if (pos < 0) {
          statusarea.append(txt + "\r\n", color, bold, ital,
                            underln);
          continue;
        }
        else if (posi == 0) {
          // A tag at the start is stripped and changes the current style, with std resetting
          // everything to plain black. Example: "ab<red>cd" appends "ab" in black, then "cd" and
          // the line break in red.
          if (styles[pos].length() >= txt.length())
            txt = "";
          else
            txt = txt.substring(styles[pos].length());
          switch (pos) {
          case 0:
            color = Color.black;
            break;
          case 1:
            color = Color.red;
            break;
          case 2:
            color = Color.blue;
            break;
          case 3:
            bold = true;
            break;
          case 4:
            bold = false;
            break;
          case 5:
            ital = true;
            break;
          case 6:
            ital = false;
            break;
          case 7:
            underln = true;
            break;
          case 8:
            underln = false;
            break;
          case 9:
            color = Color.black;
            bold = false;
            ital = false;
            underln = false;
            break;
          }
        }
        else {
          // Text before the next tag is written in the current style, and the loop resumes at that
          // tag.
          String append = txt.substring(0, posi);
          statusarea.append(append, color, bold, ital,
                            underln);
          txt = txt.substring(posi);
        }
        tst = 1;
      }
    }
  }

  /**
   * Use this function to replace all occurrence of subStr with newStr
   * inside of str
   * @param str String
   * @param subStr String
   * @param newStr String
   * @return String
   */
  String strReplace(String str, String subStr, String newStr) {
    // Each pass searches from the start of the current string; with a null newStr every occurrence
    // is deleted. Example: "a b c" with " " and null gives "abc", which is how titles become
    // folder names.
    int pos = 0, subStrLen = subStr.length();
    pos = 0;
    while (pos >= 0) {
      pos = str.indexOf(subStr);
      if (pos >= 0) {
        if (newStr != null)
          str = str.substring(0, pos) + newStr +
                str.substring(pos + subStrLen);
        else
          str = str.substring(0, pos) +
                str.substring(pos + subStrLen);
      }
    }
    return str;
  }

  /**
   * Holds a step name with its description.
   */
  private class Choice {
    String _step = null;
    String _descr = null;

    public Choice(String step, String descr) {
      super();
      _step = step;
      _descr = descr;
    }
  }

  /**
   * Holds a variable name, a question and a vector of extra information.
   */
  private class Ask {
    String _var = null;
    String _question = null;
    Vector _info = null;

    public Ask(String var, String question, Vector info) {
      super();
      _var = var;
      _question = question;
      _info = info;
    }
  }

  /**
   * Text pane that appends text with color, bold, italic and underline
   * attributes.
   */
  private static class AttributedTextPane extends JTextPane {
    /**
     * Created once in the constructor; every append inserts into this document.
     */
    private DefaultStyledDocument m_defaultStyledDocument;
    private final KScrumAppFrame owner;

    public AttributedTextPane(KScrumAppFrame frm) {
      owner = frm;
      m_defaultStyledDocument = new DefaultStyledDocument();
      setDocument(m_defaultStyledDocument);
      setEditable(false);
    }

    /**
     *
     * @param str String
     * @param color Color
     * @param bold boolean
     * @param ital boolean
     * @param underln boolean
     */
    public void append(String str, Color color, boolean bold,
                       boolean ital, boolean underln) {
      // A fresh attribute set is built on each call and text is inserted at the end of the
      // document, so earlier text keeps its own style; any exception is printed rather than
      // thrown.
      try {
        SimpleAttributeSet attrSet = new SimpleAttributeSet();
        StyleConstants.setForeground(attrSet, color);
        StyleConstants.setBold(attrSet, bold);
        StyleConstants.setItalic(attrSet, ital);
        StyleConstants.setUnderline(attrSet, underln);
        m_defaultStyledDocument.insertString(
            m_defaultStyledDocument.getLength(), str, attrSet);
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }

    /**
     *
     * @param str String
     * @param color Color
     * @param bold boolean
     * @param ital boolean
     */
    public void append(String str, Color color, boolean bold,
                       boolean ital) {
      // The shorter overloads fill missing flags with false and the color with black, so append
      // with only a string writes plain black text.
      this.append(str, color, bold, ital, false);
    }

    /**
     *
     * @param str String
     * @param color Color
     * @param bold boolean
     */
    public void append(String str, Color color, boolean bold) {
      this.append(str, color, bold, false);
    }

    /**
     *
     * @param str String
     * @param color Color
     */
    public void append(String str, Color color) {
      this.append(str, color, false);
    }

    /**
     *
     * @param str String
     */
    public void append(String str) {
      this.append(str, Color.black);
    }
  }

}
