/*
 * A Swing window for a small record tool. Customers are stored as numbered cust*.cfg files under
 * Customers, and registrations as numbered reg*.cfg files under Registrations. Each menu item
 * forwards through a small inner adapter to a handler method. Most handlers scan one of those
 * directories, build display labels, ask for a choice through choiceSelect, and then either open a
 * ParamEditor on the chosen or newly seeded file or write license files whose per-module check
 * values come from RegData and RegCalc. The constructor stores itself in the static primaryFrame,
 * which the static dialog helpers use as owner, so those helpers expect a frame to have been built
 * first. Status text goes to a single static label.
 */
package kmi.utilities;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;

import kmi.guiutil.ExtFileFilter;
import kmi.guiutil.GUI;
import kmi.guiutil.StringSelectDialog;
import kmi.parameditor.ParamEditor;
import kmi.registration.RegCalc;
import kmi.registration.RegData;
import kmi.tools.ConfigFile;
import kmi.tools.Language;
import kmi.tools.Misc;
import kmi.tools.Parameters;
import kmi.tools.SystemCall;

public class RHDBFrame extends JFrame {
  //This is the central frame for program
  static RHDBFrame primaryFrame = null;
  JPanel contentPane;
  JTextArea textArea = new JTextArea();
  JScrollPane jScrollPane1 = new JScrollPane();
  JToolBar toolBar = new JToolBar();
  BorderLayout borderLayout1 = new BorderLayout();
  JPanel jPanel3 = new JPanel();
  JPanel jPanel2 = new JPanel();
  JPanel jPanel1 = new JPanel();
  BorderLayout borderLayout2 = new BorderLayout();
  /**
   * Static so that the static statusMsg can reach it without a frame reference; jbInit places this
   * one shared label at the bottom of the window.
   */
  static JLabel statusBar = new JLabel();
  BorderLayout borderLayout3 = new BorderLayout();
  BorderLayout borderLayout4 = new BorderLayout();
  JMenuBar jMenuBar1 = new JMenuBar();
  JMenu jMenu3 = new JMenu();
  JMenuItem jMenuItem6 = new JMenuItem();
  JMenu jMenuN = new JMenu();
  JMenuItem jMenuItemNC = new JMenuItem();
  JMenuItem jMenuItemNR = new JMenuItem();
  JMenu jMenuE = new JMenu();
  JMenuItem jMenuItemEC = new JMenuItem();
  JMenuItem jMenuItemER = new JMenuItem();
  JMenu jMenuG = new JMenu();
  JMenuItem jMenuItemGR = new JMenuItem();
  JMenuItem jMenuItemGL = new JMenuItem();

  boolean fzboxcombine=false;

  private static final int DEFAULT_MSEED_EXP = 9;
  
  final int MAX_ARRAY = 52000000;
  final int RAMSAMPLES=1000000;
  //Construct the frame
  public RHDBFrame() {
    // Enabling window events makes processWindowEvent receive them even though no WindowListener
    // is registered.
    enableEvents(AWTEvent.WINDOW_EVENT_MASK);
    try {
      // Failures during setup are only printed, so the frame is still shown and registered as
      // primary even if initialisation stopped partway.
      jbInit();
    }
    catch(Exception e) {
      e.printStackTrace();
    }
    // Set last, after the components exist; choiceSelect and multiChoiceSelect read this field as
    // their dialog owner.
    primaryFrame = this;
  }
  //Component initialization
  private void jbInit() throws Exception  {
    //Setup
    GUI.setIconFile("kmilogo.gif");
    GUI.setGUIObject(this);
    // Looks up this class once, caches it in rhdbFrameClass, and loads the icon as a resource
    // relative to it, so the image must sit beside the class in the same package.
    setIconImage(Toolkit.getDefaultToolkit().getImage((rhdbFrameClass==null? (rhdbFrameClass=classForName("kmi.utilities.RHDBFrame")):rhdbFrameClass).getResource("kmilogo.gif")));
    contentPane = (JPanel) this.getContentPane();
    contentPane.setLayout(borderLayout1);
    this.setSize(new Dimension(600, 300));
    this.setTitle("KMI RHDB");
    textArea.setBorder(BorderFactory.createRaisedBevelBorder());
    textArea.setText("");
    jPanel1.setLayout(borderLayout2);
    statusBar.setBackground(Color.black);
    statusBar.setForeground(Color.red);
    statusBar.setText("Ready");
    jPanel2.setLayout(borderLayout3);
    jPanel3.setLayout(borderLayout4);

    //Create menu interactions
    jMenu3.setText("Help");
    // Every menu item gets its own adapter object, which forwards the click to the handler of the
    // same name on this frame.
    jMenuItem6.addActionListener(new RHDBFrame_aboutButton_actionAdapter(this));
    jMenuItem6.setText("About");
    jMenuN.setText("New");
    jMenuItemNC.setText("Customer");
    jMenuItemNC.addActionListener(new RHDBFrame_newCust_actionAdapter(this));
    jMenuItemNR.setText("Record");
    jMenuItemNR.addActionListener(new RHDBFrame_newRecord_actionAdapter(this));
    jMenuE.setText("Edit");
    jMenuItemEC.setText("Customer");
    jMenuItemEC.addActionListener(new RHDBFrame_editCust_actionAdapter(this));
    jMenuItemER.setText("Record");
    jMenuItemER.addActionListener(new RHDBFrame_editRecord_actionAdapter(this));
    jMenuG.setText("Generate");
    jMenuItemGR.setText("License");
    jMenuItemGR.addActionListener(new RHDBFrame_genLicense_actionAdapter(this));
    jMenuItemGL.setText("List of licenses");
    jMenuItemGL.addActionListener(new RHDBFrame_genListOfLicenses_actionAdapter(this));

    //Add components
    jPanel3.add(jMenuBar1, BorderLayout.NORTH);
    jPanel3.add(toolBar, BorderLayout.SOUTH);
    contentPane.add(jPanel3, BorderLayout.NORTH);
    contentPane.add(jScrollPane1, BorderLayout.CENTER);
    jScrollPane1.getViewport().add(textArea, null);
    contentPane.add(jPanel2, BorderLayout.SOUTH);
    jPanel2.add(statusBar, BorderLayout.SOUTH);
    jPanel2.add(jPanel1, BorderLayout.NORTH);
    jMenuBar1.add(jMenuN);
    jMenuBar1.add(jMenuE);
    jMenuBar1.add(jMenuG);
    jMenuBar1.add(jMenu3);
    jMenu3.add(jMenuItem6);
    jMenuN.add(jMenuItemNC);
    jMenuN.add(jMenuItemNR);
    jMenuE.add(jMenuItemEC);
    jMenuE.add(jMenuItemER);
    jMenuG.add(jMenuItemGR);
    jMenuG.add(jMenuItemGL);
  }
  //File | Exit action performed
  public void fileExit_actionPerformed(ActionEvent e) {
    System.exit(0);
  }
  //Overridden so we can exit when window is closed
  protected void processWindowEvent(WindowEvent e) {
    // The superclass runs first, so any registered listeners see the close event before the JVM
    // exits.
    super.processWindowEvent(e);
    if (e.getID() == WindowEvent.WINDOW_CLOSING) {
        System.exit(0);
    }
  }

  //Main menu options
  void aboutButton_actionPerformed(ActionEvent e) {
    GUI.info("KMI RHDB Program - v1.2\nCopyright (c) 2012-2014, Example Instruments, Inc.");
  }

  /**
   * Finds the highest existing customer number, writes the next cust file seeded with Name and
   * CustID, and then lets the customer editor fill in the rest.
   */
  void newCust_actionPerformed(ActionEvent e) {
    String dir="Customers";
    // A null result means the prompt was cancelled, and nothing is created.
    String custName=GUI.getString("Name?","Customer Name");
    if(custName==null)
      return;
    File[]listing=new File(dir).listFiles();
    Vector nameList=new Vector();
    int maxCreated=0;
    for(int ii=0;ii<listing.length;ii++) {
      String fileName=listing[ii].getName();
      if(fileName.startsWith("cust") && fileName.endsWith(".cfg")) {
        nameList.add(fileName);
        // For "cust0007.cfg" the text after the prefix, "0007.cfg", goes to Misc.atoi, and the
        // largest value returned becomes maxCreated.
        int thisOne=Misc.atoi(fileName.substring(4));
        if(thisOne>maxCreated)
          maxCreated=thisOne;
      }
    }
    //We have the highest customer number, create new one above it
    //Deal with leading zeros
    String custNum=""+(maxCreated+1);
    // Pads to at least four digits: a highest value of 7 gives "8" and then "0008", so the file
    // becomes cust0008.cfg. Longer numbers are left as they are.
    while(custNum.length()<4)
      custNum="0"+custNum;
    String fileName="Customers"+File.separator+"cust"+custNum+".cfg";
    try {
      // FileWriter truncates any file of the same name. The two key lines plus blank lines form
      // the seed that the editor opens.
      BufferedWriter bw=new BufferedWriter(new FileWriter(fileName));
      bw.write("Name="+custName);bw.newLine();
      bw.write("CustID="+custNum);bw.newLine();
      bw.newLine();
      bw.newLine();
      bw.newLine();
      bw.close();bw=null;
      //Now run the ped file to fill it out
      ParamEditor pe=new ParamEditor(this,"Customer Info Editor","customer.ped",fileName);
      if(!pe.isCancelled()) {
        statusMsg("Customer entry created for "+custName);
      }
    } catch(IOException ioe) {
      // Write failures are only logged to stderr, and the user sees no dialog.
      System.err.println("NewCust error: "+ioe.toString());
    }
  }
  /**
   * Picks a customer by name, creates the next reg file stamped with that customer's padded
   * number, runs the record editor on it, then validates the result and deletes the file if a
   * required field is missing or its MAC is already used.
   */
  void newRecord_actionPerformed(ActionEvent e) {
    String dir="Registrations";
    //Get list of existing customer and select one
    int custNum=-1;
    File[]listing=new File("Customers").listFiles();
    Vector nameList=new Vector();
    Vector mapList=new Vector();
    for(int ii=0;ii<listing.length;ii++) {
      String fileName=listing[ii].getName();
      if(fileName.startsWith("cust") && fileName.endsWith(".cfg")) {
        //A customer file, what's the name?
        mapList.add(fileName);
        // A file that cannot be read is still listed, with the fallback name "NA".
        ConfigFile cf=new ConfigFile("Customers"+File.separator+fileName);
        try {cf.read();} catch(IOException ioe) {}
        nameList.add(cf.getValue("Name","NA"));
      }
    }
    String[]nameStr=new String[nameList.size()];
    for(int ii=0;ii<nameList.size();ii++)
      nameStr[ii]=(String)nameList.get(ii);
    String selName=choiceSelect("Customer?", nameStr);
    if(selName==null)
      return;
    //We have the customer name, map it to the customer number
    for(int ii=0;ii<nameList.size();ii++) {
      if(selName.equals((String)nameList.get(ii)))
        custNum=Misc.atoi(((String)mapList.get(ii)).substring(4));
    }
    // Zero or less means no name matched or the file number parsed as zero; in either case the
    // method stops before creating any file.
    if(custNum<=0)
      return;
    // Re-padded to four digits so that CustID matches the cust file naming, which genLicense
    // relies on to find the customer file.
    String custStr=""+custNum;
    while(custStr.length()<4)
      custStr="0"+custStr;
    //Find all registrations modules and create a new one
    listing=new File(dir).listFiles();
    //Only need the registration file names
    nameList=new Vector();
    int maxCreated=0;
    for(int ii=0;ii<listing.length;ii++) {
      String fileName=listing[ii].getName();
      if(fileName.startsWith("reg") && fileName.endsWith(".cfg")) {
        nameList.add(fileName);
        int thisOne=Misc.atoi(fileName.substring(3));
        if(thisOne>maxCreated)
          maxCreated=thisOne;
      }
    }
    //We have the highest registration module number, create new one above it
    //Deal with leading zeros
    String regNum=""+(maxCreated+1);
    // Registration numbers are padded to eight digits: a highest number of 41 gives
    // reg00000042.cfg.
    while(regNum.length()<8)
      regNum="0"+regNum;
    String fileName="Registrations"+File.separator+"reg"+regNum+".cfg";
    try {
      BufferedWriter bw=new BufferedWriter(new FileWriter(fileName));
      bw.write("RegID="+regNum);bw.newLine();
      bw.write("CustID="+custStr);bw.newLine();
      bw.newLine();
      bw.newLine();
      bw.newLine();
      bw.close();bw=null;
      //Now run the ped file to fill it out
      ParamEditor pe=new ParamEditor(this,"Record Info Editor","registration.ped",fileName);
      if(!pe.isCancelled()) {
        //Need to see if the MacAddr is already used, complain then
        //Check the MAC address - shouldn't be present
        String errMsg=null;
        ConfigFile cf=new ConfigFile(fileName);
        // Unlike in the listing loops, a read failure here is not swallowed; it jumps to the outer
        // catch and the new file is left unchecked.
        cf.read();
        String macAddr=cf.getValue("MacAddr");
        String staffStr=cf.getValue("Staff");
        String pkg=cf.getValue("Package");
        // The checks run in order, so only the first missing field among MacAddr, Staff and
        // Package is reported.
        if(macAddr==null)
          errMsg="MAC Address not specified";
        else if(staffStr==null)
          errMsg="Authorization not specified";
        else if(pkg==null)
          errMsg="Licensed package not specified";
        else {
          // Compares the new MAC, ignoring case, with MacAddr in each earlier reg file, and stops
          // at the first match so its RegID can be named.
          for(int ii=0;ii<nameList.size();ii++) {
            String otherFileName="Registrations"+File.separator+(String)nameList.get(ii);
            cf=new ConfigFile(otherFileName);
            cf.read();
            String mac=cf.getValue("MacAddr");
            String id=cf.getValue("RegID");
            cf=null;
            if(macAddr.equalsIgnoreCase(mac)) {
              errMsg="Duplicate MAC found in record "+id;
              break;
            }
          }
        }
        if(errMsg!=null) {
          GUI.error("*** "+errMsg);
          cf=null;
          // Deleting the rejected file frees its number, because the next run recomputes the
          // highest number from the files that remain.
          new File(fileName).delete();  //Remove that last record entry
          statusMsg("Record entry "+regNum+" aborted");
        }
        else
          statusMsg("Record entry "+regNum+" created");
      }
    } catch(IOException ioe) {
      System.err.println("NewRecord error: "+ioe.toString());
    }
  }
  /**
   * Lets the user pick a customer by name and reopens that customer's file in the customer editor.
   */
  void editCust_actionPerformed(ActionEvent e) {
    //Get list of existing customer and select one
    File[]listing=new File("Customers").listFiles();
    Vector nameList=new Vector();
    Vector mapList=new Vector();
    for(int ii=0;ii<listing.length;ii++) {
      String fileName=listing[ii].getName();
      if(fileName.startsWith("cust") && fileName.endsWith(".cfg")) {
        //A customer file, what's the name?
        mapList.add(fileName);
        ConfigFile cf=new ConfigFile("Customers"+File.separator+fileName);
        try {cf.read();} catch(IOException ioe) {}
        nameList.add(cf.getValue("Name","NA"));
      }
    }
    String[]nameStr=new String[nameList.size()];
    for(int ii=0;ii<nameList.size();ii++)
      nameStr[ii]=(String)nameList.get(ii);
    String selName=choiceSelect("Customer to edit?", nameStr);
    if(selName==null)
      return;
    //We have the customer name, map it to the customer file
    for(int ii=0;ii<nameList.size();ii++) {
      // There is no break, so if several files share the chosen name the editor opens for each of
      // them in turn.
      if(selName.equals((String)nameList.get(ii))) {
        String fileName="Customers"+File.separator+(String)mapList.get(ii);
        ParamEditor pe=new ParamEditor(this,"Customer Info Editor","customer.ped",fileName);
        if(!pe.isCancelled()) {
          statusMsg("Customer entry edited for "+selName);
        }
      }
    }
  }
  /**
   * Builds a label for each reg file and reopens the chosen file in the record editor.
   */
  void editRecord_actionPerformed(ActionEvent e) {
    //Edit a registration already present
    String dir="Registrations";
    File[]listing=new File(dir).listFiles();
    //Only need the registration file names
    Vector nameList=new Vector();
    Vector mapList=new Vector();
    for(int ii=0;ii<listing.length;ii++) {
      String fileName=listing[ii].getName();
      if(fileName.startsWith("reg") && fileName.endsWith(".cfg")) {
        mapList.add(fileName);
        ConfigFile cf=new ConfigFile("Registrations"+File.separator+fileName);
        try {cf.read();} catch(IOException ioe) {}
        String cId=cf.getValue("CustID","NA");
        String rId=cf.getValue("RegID","NA");
        String dtls=cf.getValue("Descr","NA");
        // Labels look like "00000042:0008 - Site A"; any missing key shows as "NA". The chosen
        // label is matched back to its file by position.
        nameList.add(rId+":"+cId+" - "+dtls);
      }
    }
    String[]nameStr=new String[nameList.size()];
    for(int ii=0;ii<nameList.size();ii++)
      nameStr[ii]=(String)nameList.get(ii);
    String selName=choiceSelect("Registration to edit?", nameStr);
    if(selName==null)
      return;
    //We have the selection, map it to the record file
    for(int ii=0;ii<nameList.size();ii++) {
      if(selName.equals((String)nameList.get(ii))) {
        String fileName="Registrations"+File.separator+(String)mapList.get(ii);
        ParamEditor pe=new ParamEditor(this,"Record Info Editor","registration.ped",fileName);
        if(!pe.isCancelled()) {
          statusMsg("Record entry edited for "+selName);
        }
      }
    }
  }
  /**
   * Lets the user pick a registration and writes license.cfg in the working directory. It holds a
   * commented header, identity lines and one check value per module entry, and the file is then
   * shown in a text editor.
   */
  void genLicense_actionPerformed(ActionEvent e) {
    //Get list of existing registration and select one
    File[]listing=new File("Registrations").listFiles();
    Vector nameList=new Vector();
    Vector mapList=new Vector();
    for(int ii=0;ii<listing.length;ii++) {
      String fileName=listing[ii].getName();
      if(fileName.startsWith("reg") && fileName.endsWith(".cfg")) {
        //A Registration file, what's the description details?
        mapList.add(fileName);
        ConfigFile cf=new ConfigFile("Registrations"+File.separator+fileName);
        try {cf.read();} catch(IOException ioe) {}
        String cId=cf.getValue("CustID","NA");
        String rId=cf.getValue("RegID","NA");
        String dtls=cf.getValue("Descr","NA");
        nameList.add(rId+":"+cId+" - "+dtls);
      }
    }
    String[]nameStr=new String[nameList.size()];
    for(int ii=0;ii<nameList.size();ii++)
      nameStr[ii]=(String)nameList.get(ii);
    String selName=choiceSelect("Record to license?", nameStr);
    if(selName==null)
      return;
    //We have the file name, find the customer name
    for(int ii=0;ii<nameList.size();ii++) {
      if(selName.equals((String)nameList.get(ii))) {
        String fileName="Registrations"+File.separator+(String)mapList.get(ii);
        ConfigFile cf=new ConfigFile(fileName);
        // Read errors are ignored, so any missing values fall back to "NA" in what follows.
        try {cf.read();} catch(IOException ioe) {}
        //Key used for the registration calculation
        int CALCKEY=6283;
        String pname=cf.getValue("Package","NA");
        String cname="Example Instruments Inc.";
        String cId=cf.getValue("CustID","NA");
        String custName="NA";
        // The customer file is found by the record's CustID, so it only resolves when CustID has
        // the four-digit padding used in cust file names; otherwise the customer name stays "NA".
        String custFileName="Customers"+File.separator+"cust"+cId+".cfg";
        ConfigFile custCf=new ConfigFile(custFileName);
        try {custCf.read();} catch(IOException ioe) {}
        custName=custCf.getValue("Name","NA");
        String rtoName=cf.getValue("RegID","NA");
        String hwName=cf.getValue("MacAddr","NA");
        String sName=cf.getValue("Descr","NA");
        //Part 1 is done, generate info
        try {
          // The output name is fixed, so each run overwrites the previous license.cfg.
          BufferedWriter bw = new BufferedWriter(new FileWriter("license.cfg"));
          bw.write("# Registration information");bw.newLine();
          bw.write("# "+new Date().toString());bw.newLine();
          bw.write("# Customer: "+custName);bw.newLine();
          bw.write("# Site: "+sName);bw.newLine();
          //Get the items
          for(int jj=0;jj<8;jj++) {
            String modName=cf.getValue("Module"+(jj+1));
            if(modName==null)
              continue;
            RegData rd=new RegData(pname,modName,cname,custName,rtoName,hwName);
            // The identity lines are written together with the Module1 entry, just before its
            // check value.
            if(jj==0) {
              bw.write("ProgramName="+pname);bw.newLine();
              bw.write("Copyright="+cname);bw.newLine();
              bw.write("SerialNumber="+rtoName);bw.newLine();
              bw.write("RegisteredTo="+custName);bw.newLine();
              bw.write("HWId="+hwName);bw.newLine();
            }
            //Compute the check value for this module
            long cmp=rd.getRegComposite();
            long chk=RegCalc.calc((short)CALCKEY,cmp);
            bw.write(modName+"="+chk);bw.newLine();
          }
          bw.close();bw=null;
          //Fireup notepad
          try {
            // Failures to show the file are only logged; the license file stays written.
            SystemCall.run("notepad license.cfg", false);
          } catch(Exception e2) {
            System.err.println("Displaying registration: "+e2.toString());
          }
        } catch(IOException ioe) {
          System.err.println("Writing registration: "+ioe.toString());
        }
      }
    }
  }
    /**
     * Uses one chosen record as a model and reads a text file of "MAC Description" lines. It
     * rejects the batch on any malformed line or duplicate, writes a new reg file per unit that
     * copies the model's customer, package, staff and modules, and then writes a license file for
     * the model and for each new record.
     */
    void genListOfLicenses_actionPerformed(ActionEvent e) {
    //Get list of existing registrations and select one
    //Find all registration modules
    String dir="Registrations";
    // Serves both as the file chooser's start directory and as the output directory for the
    // license files written below.
    String chooserPath="\\Users\\jdoe\\Desktop";
    File[]listing=new File(dir).listFiles();
    //Only need the registration file names
    Vector nameList=new Vector();
    Vector mapList=new Vector();
    String info="Generate a list of licenses\n\n"+
        "This mechanism will generate multiple licenses based"+
        "\non a model license (one completely configured record), and"+
        "\nwill ask for a TXT file that contains a list of"+
        "\nmultiple units to license similarly. The list"+
        "\nfile contains one line per unit with MAC address,"+
        "\nDescription - can have underscores a spaces like QSCD_Basalt_XXX),"+
        "\nthey should be space separated on each line.\n"+
        "\nA CFG file will be created for each record, including"+
        "\none for the model record.";
    GUI.info(info);
    int maxRegNum=0;
    for(int ii=0;ii<listing.length;ii++) {
      String fileName=listing[ii].getName();
      if(fileName.startsWith("reg") && fileName.endsWith(".cfg")) {
        mapList.add(fileName);
        // The same pass that builds labels also records the highest registration number, so new
        // records can be numbered after it.
        int thisOne=Misc.atoi(fileName.substring(3));
        if(thisOne>maxRegNum)
          maxRegNum=thisOne;
        ConfigFile cf=new ConfigFile("Registrations"+File.separator+fileName);
        try {cf.read();} catch(IOException ioe) {}
        String cId=cf.getValue("CustID","NA");
        String rId=cf.getValue("RegID","NA");
        String dtls=cf.getValue("Descr","NA");
        nameList.add(rId+":"+cId+" - "+dtls);
      }
    }
    String[]nameStr=new String[nameList.size()];
    for(int ii=0;ii<nameList.size();ii++)
      nameStr[ii]=(String)nameList.get(ii);
    String selName=choiceSelect("Record to use as model?", nameStr);
    if(selName==null)
      return;
    //We have the file name, find the customer name
    for(int ii=0;ii<nameList.size();ii++) {
      if(selName.equals((String)nameList.get(ii))) {
        String modelFileName="Registrations"+File.separator+(String)mapList.get(ii);
        ConfigFile cf=new ConfigFile(modelFileName);
        try {cf.read();} catch(IOException ioe) {}
        //We have the model data, now get the file name of unit mappings
        Vector regFiles=new Vector();
        regFiles.add(modelFileName);
        JFileChooser fc=new JFileChooser(chooserPath);
        fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        fc.setDialogTitle(Language.translate("Open an list of units to license"));
        fc.setFileFilter(new ExtFileFilter(".txt"));
        int option=fc.showOpenDialog(this);
        // Leaving the chooser without approving it ends the run before anything is written.
        if(option != JFileChooser.APPROVE_OPTION)
          return;
        //Get the list of units to license
        Vector unitList=new Vector();
        String fileName = fc.getSelectedFile().getPath();
        // Appends the extension when it is missing, so a typed "units" opens "units.txt".
        if(!fileName.toLowerCase().endsWith(".txt"))
          fileName=fileName+".txt";
        BufferedReader unitFile=null;
        try {
          unitFile=new BufferedReader(new FileReader(fileName));
        } catch(IOException ioe) {
          GUI.error("Could not open "+fileName);
          return;
        }
        try {
          while(true) {
            String ll=unitFile.readLine();
            if(ll==null)
              break;
            // Lines shorter than two characters are skipped.
            if(ll.length()<2)
              continue;
            StringTokenizer st=new StringTokenizer(ll);
            // Each line needs exactly two whitespace-separated tokens. "00:11:22:33:44:55
            // Site_North" gives MAC "00:11:22:33:44:55" and Descr "Site North". One bad line
            // aborts the whole batch before any file is written.
            if(st.countTokens()!=2) {
              GUI.error("Units list malformed line: "+ll);
              return;
            }
            Parameters unitData=new Parameters();
            unitData.setValue("MAC",st.nextToken());
            unitData.setValue("Descr",st.nextToken().replaceAll("_"," "));
            unitList.add(unitData);
          }
        } catch(IOException ioe) {}
        if(unitList.size()<1) {
          GUI.error("There are no units in the list!");
          return;
        }
        unitFile=null;
        //Verify that each unit in the list isn't a duplicate in each other or existing records
        for(int ii2=0;ii2<unitList.size();ii2++) {
          Parameters testParam=(Parameters)unitList.get(ii2);
          String macStr=testParam.getValue("MAC");
          String descStr=testParam.getValue("Descr");
          for(int jj=0;jj<unitList.size();jj++) {
            if(jj!=ii2) {  //Don't compare a unit with itself
              Parameters par=(Parameters)unitList.get(jj);
              String macStr2=par.getValue("MAC");
              String descStr2=par.getValue("Descr");
              if(macStr.equalsIgnoreCase(macStr2) || descStr.equalsIgnoreCase(descStr2)) {
                GUI.error("Unit list #"+(ii2+1)+" is duplicated");
                return;
              }
            }
            //Now go through the list of existing records to see if there's a duplicate
            for(int kk=0;kk<mapList.size();kk++) {
              String otherFileName=(String)mapList.get(kk);
              ConfigFile otherCf=new ConfigFile("Registrations"+File.separator+otherFileName);
              try {otherCf.read();} catch(IOException ioe) {}
              String macStr2=otherCf.getValue("MacAddr");
              if(macStr.equalsIgnoreCase(macStr2)) {
                GUI.error("Unit list #"+(ii2+1)+" is a duplicate of "+otherFileName);
                return;
              }
            }
          }
        }
        //No duplicates between units in list or existing records
        for(int ii2=0;ii2<unitList.size();ii2++) {
          Parameters unit=(Parameters)unitList.get(ii2);
          String mac=unit.getValue("MAC");
          String descr=unit.getValue("Descr").replaceAll("_"," ");
          // Numbers continue from the highest existing one: with 41 on disk and three units, the
          // new files are 42, 43 and 44, padded to eight digits.
          String regNum=""+(++maxRegNum);
          while(regNum.length()<8)
            regNum="0"+regNum;
          try {
            BufferedWriter bw=new BufferedWriter(new FileWriter(dir+
                File.separator+"reg"+regNum+".cfg"));
            bw.write("#Registrations\\reg"+regNum+".cfg");
            bw.newLine();
            bw.write("#"+new Date().toString());
            bw.newLine();
            // The MAC is stored upper case. CustID, Package and Staff come from the model, and
            // Module1 through Module8 are copied with an empty value wherever the model has none.
            bw.write("MacAddr="+mac.toUpperCase());
            bw.newLine();
            bw.write("CustID="+cf.getValue("CustID"));
            bw.newLine();
            bw.write("Descr="+descr);
            bw.newLine();
            bw.write("Package="+cf.getValue("Package"));
            bw.newLine();
            bw.write("RegID="+regNum);
            bw.newLine();
            bw.write("Staff="+cf.getValue("Staff"));
            bw.newLine();
            for(int mm=1;mm<9;mm++) {
              String valu=cf.getValue("Module"+mm,"");
              bw.write("Module"+mm+"="+valu);
              bw.newLine();
            }
            bw.close();bw=null;
          } catch(IOException ioe) {}
          regFiles.add(dir+File.separator+"reg"+regNum+".cfg");
        }
        // Second pass: the model first, then each new record. Each gets a license file built the
        // same way as in genLicense.
        String result="Licenses generated: \n\n";
        for(int ii2=0;ii2<regFiles.size();ii2++) {
          result+=(String)regFiles.get(ii2);
          result+="\n";

          cf=new ConfigFile((String)regFiles.get(ii2));
          try {cf.read();} catch(IOException ioe) {}
          //Key used for the registration calculation
          int CALCKEY=6283;
          String pname=cf.getValue("Package","NA");
          String cname="Example Instruments Inc.";
          String cId=cf.getValue("CustID","NA");
          String custName="NA";
          String custFileName="Customers"+File.separator+"cust"+cId+".cfg";
          ConfigFile custCf=new ConfigFile(custFileName);
          try {custCf.read();} catch(IOException ioe) {}
          custName=custCf.getValue("Name","NA");
          String rtoName=cf.getValue("RegID","NA");
          String hwName=cf.getValue("MacAddr","NA");
          String sName=cf.getValue("Descr","NA");
          //Part 1 is done, generate info
          try {
            BufferedWriter bw = new BufferedWriter(new FileWriter(chooserPath+
                File.separator + "license_"+sName.replaceAll(" ","_")+".cfg"));
            bw.write("# Registration information");bw.newLine();
            bw.write("# "+new Date().toString());bw.newLine();
            bw.write("# Customer: "+custName);bw.newLine();
            bw.write("# Site: "+sName);bw.newLine();
            //Get the items
            for(int jj=0;jj<9;jj++) {
              String modName=cf.getValue("Module"+(jj+1));
              if(modName==null)
                continue;
              RegData rd=new RegData(pname,modName,cname,custName,rtoName,hwName);
              if(jj==0) {
                bw.write("ProgramName="+pname);bw.newLine();
                bw.write("Copyright="+cname);bw.newLine();
                bw.write("SerialNumber="+rtoName);bw.newLine();
                bw.write("RegisteredTo="+custName);bw.newLine();
                bw.write("HWId="+hwName);bw.newLine();
              }
              //Compute the check value for this module
              long cmp=rd.getRegComposite();
              long chk=RegCalc.calc((short)CALCKEY,cmp);
              bw.write(modName+"="+chk);bw.newLine();
            }
            bw.close();bw=null;
          } catch(IOException ioe) {
            System.err.println("Writing registration: "+ioe.toString());
          }
        }
        // The summary lists the registration files processed, not the license file names.
        GUI.info(result);
      }
    }
  }
  //Static functions to interact with frame
  public static String choiceSelect(String select,String[] ss_list) {
    StringSelectDialog ssd=new StringSelectDialog(RHDBFrame.primaryFrame,select,
        "ModuleDoc",ss_list);
    return ssd.getSelection();
  }
  /**
   * Return a selection(s) of choice
   **/
  public static String[] multiChoiceSelect(String select,String[] ss_list) {
    StringSelectDialog ssd=new StringSelectDialog(RHDBFrame.primaryFrame,select,
        "ModuleDoc",ss_list,true);
    return ssd.getSelections();
  }
  /**
   * Passes a fixed question together with the caller's text to GUI.getYesNo and returns its
   * yes-or-no answer.
   */
  public static boolean confirm(String sureString) {
    return GUI.getYesNo("Are you sure you want to do this?",sureString);
  }
  /**
   * Static, so code without a frame reference can update the shared label.
   */
  public static void statusMsg(String barString) {
    statusBar.setText(barString);
  }
  //For testing standalone from module
  void initGUIForTest() {
    textArea.setText("");
  }
  void addToGUI(String addText) {
    textArea.append(addText);
    textArea.append("\n");
  }
  /**
   * Holds the cached Class object used in jbInit to load the icon resource.
   */
  static Class rhdbFrameClass;
  /**
   * Converts the checked ClassNotFoundException into an unchecked NoClassDefFoundError, so the
   * inline lookup in jbInit needs no try block.
   */
  static Class classForName(java.lang.String s) {
    try {
      return java.lang.Class.forName(s);
    }
    catch(ClassNotFoundException ex) {
        throw new NoClassDefFoundError(ex.getMessage());
    }
  }

  /**
   * Each adapter below keeps the frame it was given and forwards actionPerformed to one handler on
   * it. The event object is passed through unchanged.
   */
  class RHDBFrame_newCust_actionAdapter implements java.awt.event.ActionListener {
    RHDBFrame adaptee;
    RHDBFrame_newCust_actionAdapter(RHDBFrame adaptee) {
      this.adaptee = adaptee;
    }
    public void actionPerformed(ActionEvent e) {
      adaptee.newCust_actionPerformed(e);
    }
  }
  /**
   * Forwards the Help menu's About item.
   */
  class RHDBFrame_aboutButton_actionAdapter implements java.awt.event.ActionListener {
    RHDBFrame adaptee;
    RHDBFrame_aboutButton_actionAdapter(RHDBFrame adaptee) {
      this.adaptee = adaptee;
    }
    public void actionPerformed(ActionEvent e) {
      adaptee.aboutButton_actionPerformed(e);
    }
  }
  /**
   * Forwards New then Record.
   */
  class RHDBFrame_newRecord_actionAdapter implements java.awt.event.ActionListener {
    RHDBFrame adaptee;
    RHDBFrame_newRecord_actionAdapter(RHDBFrame adaptee) {
      this.adaptee = adaptee;
    }
    public void actionPerformed(ActionEvent e) {
      adaptee.newRecord_actionPerformed(e);
    }
  }
  /**
   * Forwards Edit then Customer.
   */
  class RHDBFrame_editCust_actionAdapter implements java.awt.event.ActionListener {
    RHDBFrame adaptee;
    RHDBFrame_editCust_actionAdapter(RHDBFrame adaptee) {
      this.adaptee = adaptee;
    }
    public void actionPerformed(ActionEvent e) {
      adaptee.editCust_actionPerformed(e);
    }
  }
  /**
   * Forwards Edit then Record.
   */
  class RHDBFrame_editRecord_actionAdapter implements java.awt.event.ActionListener {
    RHDBFrame adaptee;
    RHDBFrame_editRecord_actionAdapter(RHDBFrame adaptee) {
      this.adaptee = adaptee;
    }
    public void actionPerformed(ActionEvent e) {
      adaptee.editRecord_actionPerformed(e);
    }
  }
  /**
   * Forwards Generate then License, which writes a single license.cfg.
   */
  class RHDBFrame_genLicense_actionAdapter implements java.awt.event.ActionListener {
    RHDBFrame adaptee;
    RHDBFrame_genLicense_actionAdapter(RHDBFrame adaptee) {
      this.adaptee = adaptee;
    }
    public void actionPerformed(ActionEvent e) {
      adaptee.genLicense_actionPerformed(e);
    }
  }
  /**
   * Forwards Generate then List of licenses, the batch path driven by the units text file.
   */
  class RHDBFrame_genListOfLicenses_actionAdapter implements java.awt.event.ActionListener {
    RHDBFrame adaptee;
    RHDBFrame_genListOfLicenses_actionAdapter(RHDBFrame adaptee) {
      this.adaptee = adaptee;
    }
    public void actionPerformed(ActionEvent e) {
      adaptee.genListOfLicenses_actionPerformed(e);
    }
  }
}
