/*
 * Prints serial-numbered bar code labels for a chosen part by writing a CSV data file and then
 * running a configured label-making executable on template files. Choosing a part in the combo box
 * calls enableDisable. It loads the four file paths from the config file in the user's home
 * directory, or asks for them, and then fills the serial and revision fields from that part's
 * config keys. The Print button calls print_actionPerformed, which checks the fields, may ask for
 * a date code, writes one CSV row per serial number, prints blank, data and blank labels in that
 * order, and then clears the form.
 */
package kmi.BarCodePrint;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.StringTokenizer;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JToolBar;

import kmi.guiutil.ExtFileFilter;
import kmi.guiutil.GUI;
import kmi.guiutil.LabeledChoiceField;
import kmi.guiutil.LabeledTextField;
import kmi.tools.ConfigFile;
import kmi.tools.Language;
import kmi.tools.Misc;
import kmi.tools.SystemCall;

public class BarCodePrintFrame implements ActionListener {
	/**
	 * Holds the four file paths and, per part prefix, the keys .Next, .Assy and .PLRev.
	 */
	String cfgName = System.getProperty("user.home") + File.separatorChar + "BarCodePrint.cfg";

	public String VERSION = "1.5";

	/**
	 * A value of -1 means no part is selected; print_actionPerformed refuses to print in that
	 * state.
	 */
	public int		typeIndex = -1;
	public String	typePrefix = "";

	public int firstSN = 0;			// first to print
	public int lastSN = 0;				// last serial number to print

	public String	btwFile;			// btw template file
	public String	csvFile;			// comma separated value
	public String	exeFile;			// bar code maker
	public String	blankFile;			// blank label template

	public String	assyRev;
	public String	plRev;

	/**
	 * Number of runs on the blank template before the data labels.
	 */
	static final int PREAMBLE = 2;	// Print two blanks
	/**
	 * Number of runs on the blank template after the data labels.
	 */
	static final int POSTAMBLE = 1;	// Print one blank

	JFrame frame = new JFrame("Acme Bar Code Print");
	JPanel partselection = new JPanel();
	JPanel firstselection = new JPanel();
	JPanel lastselection = new JPanel();
	JPanel assyselection = new JPanel();
	JPanel plselection = new JPanel();
	JPanel mainpanel = new JPanel();
	JPanel printpanel = new JPanel();
	JPanel printpane = new JPanel();
	JToolBar toolbar = new JToolBar();
	JMenuBar menuBar = new JMenuBar();
	JMenu mfile = new JMenu("File");
	JMenu help = new JMenu("Help");
	JMenuItem editConfig = new JMenuItem(Language.translate("Edit Config"));
	JMenuItem helpAbout = new JMenuItem(Language.translate("About"));

	JButton printButton = new JButton("Print");

	/**
	 * Parallel to prefixChoices by index. The first whitespace-delimited token of each entry is
	 * the part number written to the CSV.
	 */
	private String partChoices[] = {
		"114200-PL Etna2",
		"114204-PL iCOBI3",
		"113600-PL Pebble",
		"110230-PL Epi Module",
		"114260-PL Main board",
		"114250-PL Front panel",
		"114255-PL SD/GPS board",
		"114265-PL Sensor interface",
		"113710-PL Front Panel",
		"113715-PL Digitizer",
		"113720-PL Processor",
		"113725-PL GPS WIFI",
		"114789-PL Q8 Media/plug",
		"114500-00-PL Q8 Plastic",
		"114500-01-PL Q8 Alum", 
		"114500-02-PL No Mesh", 
		"114500-07-PL 7 Chan"
	};
	/**
	 * The last four entries share "Q8Unit", so those four parts share one set of .Next, .Assy and
	 * .PLRev config keys.
	 */
	private String prefixChoices[] = {
		"Etna2",
		"iCOBI3",
		"Pebble",
		"EpiModule",
		"Mainboard",
		"Frontpanel",
		"SDGPSboard",
		"Sensorinterface",
		"PblFrontPanel",
		"PblDigitizer",
		"PblProcessor",
		"PblGPS",
		"Q8MediaPlug",
		"Q8Unit",
		"Q8Unit",
		"Q8Unit",
		"Q8Unit"
	};
	private LabeledChoiceField partSelect = new LabeledChoiceField("Part:", partChoices, false,null,false);
	private LabeledTextField firstSelect = new LabeledTextField(Language.translate("First:"),"",true,null);
	private LabeledTextField lastSelect = new LabeledTextField(Language.translate("Last:"),"",true,null);
	private LabeledTextField assySelect = new LabeledTextField(Language.translate("Assy Rev:"),"",true,null);
	private LabeledTextField plSelect = new LabeledTextField(Language.translate("P/L Rev:"),"",true,null);

	//Construct the application
	public void BarCodePrintFrame() {

		// This is an ordinary void method named like the class, not a constructor, so the window
		// exists only after a caller invokes it on a new instance.
		frame.setIconImage(Toolkit.getDefaultToolkit().getImage("kmilogo.png"));

		mainpanel.setLayout(new BoxLayout(mainpanel, BoxLayout.Y_AXIS));
		partselection.setLayout(new BoxLayout(partselection, BoxLayout.LINE_AXIS));
		firstselection.setLayout(new BoxLayout(firstselection, BoxLayout.LINE_AXIS));
		lastselection.setLayout(new BoxLayout(lastselection, BoxLayout.LINE_AXIS));
		assyselection.setLayout(new BoxLayout(assyselection, BoxLayout.LINE_AXIS));
		plselection.setLayout(new BoxLayout(plselection, BoxLayout.LINE_AXIS));
		printpanel.setLayout(new BoxLayout(printpanel, BoxLayout.LINE_AXIS));

		printpanel.setMaximumSize(new Dimension(450,50));
		partselection.setMaximumSize(new Dimension(450,50));
		firstselection.setMaximumSize(new Dimension(450,50));
		lastselection.setMaximumSize(new Dimension(450,50));
		assyselection.setMaximumSize(new Dimension(450,50));
		plselection.setMaximumSize(new Dimension(450,50));
		printButton.setMaximumSize(new Dimension(100,26));

		// Menu items
		mfile.add(editConfig);
		menuBar.add(mfile);
		help.add(helpAbout);
		menuBar.add(help);

		// connect listeners
		editConfig.addActionListener(new editConfig_actionAdapter(this));
		printButton.addActionListener(new print_actionAdapter(this));
		// The frame handles About itself; actionPerformed matches on the item's text, which is the
		// translated "About".
		helpAbout.addActionListener(this);

		partSelect.getComboBox().addActionListener(new partSelect_actionAdapter(this));
		// The listener is attached before this reset, so if the reset fires an action event,
		// enableDisable(-1) runs. That loads or asks for the config and disables the input fields.
		partSelect.getComboBox().setSelectedIndex(-1);

		partselection.add(partSelect);
		firstselection.add(firstSelect);
		lastselection.add(lastSelect);
		assyselection.add(assySelect);
		plselection.add(plSelect);

		// The 175-pixel spacer centers the 100-pixel button in the 450-pixel panel: (450 - 100) /
		// 2 = 175.
		printpanel.add(Box.createRigidArea(new Dimension(175,0))); // for centering button
		printpanel.add(printButton);

		frame.setJMenuBar(menuBar);
		mainpanel.add(partselection);
		mainpanel.add(firstselection);
		mainpanel.add(lastselection);
		mainpanel.add(assyselection);
		mainpanel.add(plselection);
		mainpanel.add(printpanel);

		frame.add(mainpanel);

		frame.setSize(450,350);
		frame.setLocation(450,250);
		frame.setResizable(false);
		frame.setVisible(true);
	}

	public void actionPerformed(ActionEvent evt) {
		String cmd = evt.getActionCommand();
		// The menu item's default action command is its text, so this comparison must use the same
		// translated string the item was built with.
		if(cmd.equals(Language.translate("About"))) {
			GUI.info("Acme Bar Code Print v"+VERSION+
				"\nCopyright (c) 2017-2023, Acme Instruments, Inc.");
		}
	}

	/**
	 * Gets the four file paths, then sets up the input fields for the part at index; -1 clears and
	 * disables them all. A config that is present but missing any path ends the program. A config
	 * that cannot be read makes the user pick each file instead, and cancelling any dialog ends
	 * the program.
	 */
	void enableDisable(int index) {
		ConfigFile cfg = new ConfigFile(cfgName);
		try {
			cfg.read();
			btwFile = cfg.getValue("BTWFile");
			csvFile = cfg.getValue("CSVFile");
			exeFile = cfg.getValue("EXEFile");
			blankFile = cfg.getValue("BLANKFile");
			if(btwFile==null || csvFile==null || exeFile==null || blankFile==null) {
				GUI.error("Corrupted configuration file");
				System.exit(0);
			}
		} catch(IOException e) {
			JFileChooser fc;
			// These locals shadow the fields until all four picks succeed; only then are they
			// copied into the fields and the config object.
			String exeFile, btwFile, csvFile, blankFile;
			fc = new JFileChooser(".");
			fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
			fc.setFileFilter(new ExtFileFilter(".exe"));
			fc.setDialogTitle("Select the bartender executable file");
			if(fc.showOpenDialog(null)!=JFileChooser.APPROVE_OPTION) System.exit(0);
			exeFile = fc.getSelectedFile().getPath();
			fc = new JFileChooser(".");
			fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
			fc.setFileFilter(new ExtFileFilter(".btw"));
			fc.setDialogTitle("Select the bar code template file");
			if(fc.showOpenDialog(null)!=JFileChooser.APPROVE_OPTION) System.exit(0);
			btwFile = fc.getSelectedFile().getPath();
			fc = new JFileChooser(".");
			fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
			fc.setFileFilter(new ExtFileFilter(".btw"));
			fc.setDialogTitle("Select the bar code BLANK file");
			if(fc.showOpenDialog(null)!=JFileChooser.APPROVE_OPTION) System.exit(0);
			blankFile = fc.getSelectedFile().getPath();
			fc = new JFileChooser(".");
			fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
			fc.setFileFilter(new ExtFileFilter(".csv"));
			fc.setDialogTitle("Select the csv data exchange file");
			if(fc.showOpenDialog(null)!=JFileChooser.APPROVE_OPTION) System.exit(0);
			csvFile = fc.getSelectedFile().getPath();
			this.btwFile = btwFile;
			cfg.setValue("BTWFile",this.btwFile);
			this.csvFile = csvFile;
			cfg.setValue("CSVFile",this.csvFile);
			this.exeFile = exeFile;
			cfg.setValue("EXEFile",this.exeFile);
			this.blankFile = blankFile;
			cfg.setValue("BLANKFile",this.blankFile);
		}
		// Index 3 gets a serial range but no revisions. Every other valid index also reads the
		// stored Assy and PL revisions, defaulting to "NC", and the default branch handles -1. The
		// serial range starts at the stored .Next value (default 1), with last equal to first.
		if(index>=0) typePrefix = prefixChoices[index];
		switch(index) {
			case 0:
			case 1:
			case 2:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
				firstSelect.getTextField().setEnabled(true);
				firstSN = cfg.getInt(typePrefix+".Next",1);
				firstSelect.setText(""+firstSN);
				lastSelect.getTextField().setEnabled(true);
				lastSN = firstSN;
				lastSelect.setText(""+lastSN);
				assySelect.getTextField().setEnabled(true);
				assyRev = cfg.getValue(typePrefix+".Assy","NC");
				assySelect.setText(assyRev);
				plSelect.getTextField().setEnabled(true);
				plRev = cfg.getValue(typePrefix+".PLRev","NC");
				plSelect.setText(plRev);
				break;
			case 3:
				firstSelect.getTextField().setEnabled(true);
				firstSN = cfg.getInt(typePrefix+".Next",1);
				firstSelect.setText(""+firstSN);
				lastSelect.getTextField().setEnabled(true);
				lastSN = firstSN;
				lastSelect.setText(""+lastSN);
				assySelect.getTextField().setEnabled(false);
				assyRev = "";
				assySelect.setText(assyRev);
				plSelect.getTextField().setEnabled(false);
				plRev = "";
				plSelect.setText(plRev);
				break;
			default:
				firstSelect.getTextField().setEnabled(false);
				firstSelect.setText("");
				lastSelect.getTextField().setEnabled(false);
				lastSelect.setText("");
				assySelect.getTextField().setEnabled(false);
				assyRev = "";
				assySelect.setText(assyRev);
				plSelect.getTextField().setEnabled(false);
				plRev = "";
				plSelect.setText(plRev);
				break;
		}
	}
	/**
	 * Copies the combo selection into typeIndex, which print_actionPerformed relies on.
	 */
	void partSelect_actionPerformed(ActionEvent e) {
		typeIndex = partSelect.getComboBox().getSelectedIndex();
		enableDisable(typeIndex);
	}
	/**
	 * Opens the config file in notepad for hand editing.
	 */
	void editConfig_actionPerformed(ActionEvent e) {
		try {
			SystemCall.run("notepad "+cfgName,true);
		} catch(Exception ex) {
			GUI.error(Language.translate("Can't notepad for")+" ("+cfgName+"): "+ex);
		}
	}
	/**
	 * Uses the file paths left in the fields by the last enableDisable call, not values from the
	 * config it reads here. Serial numbers and revisions come from the text fields at the time of
	 * the click.
	 */
	void print_actionPerformed(ActionEvent e) {
		ConfigFile cfg = new ConfigFile(cfgName);
		String date = null;
		int count = 0;
		boolean updateCfg = false;
		try {
			cfg.read();
			if(btwFile==null || csvFile==null || exeFile==null || blankFile==null) {
				GUI.error("Corrupted configuration file");
				return;
			}
			if(typeIndex<0) {
				GUI.error("Bad component type");
				return;
			}
			typePrefix = prefixChoices[typeIndex];
			firstSN = Misc.atoi(firstSelect.getText());
			lastSN = Misc.atoi(lastSelect.getText());
			assyRev = assySelect.getText();
			plRev = plSelect.getText();
			// Example: with a stored .Next of 5 and a first SN of 5, count <= firstSN, so
			// updateCfg stays false. With a first SN of 3, updateCfg becomes true. Either way the
			// range check below applies.
			count = cfg.getInt(typePrefix+".Next",1);
			if(count<=firstSN)	// ensure highest serial number has been used,
									// else don't update the configuration file.
			{
				updateCfg = false;
				if(firstSN>lastSN) {
					GUI.error("Last SN cannot be before first");
					return;
				}
			} else {
				updateCfg = true;
				if(firstSN>lastSN) {
					GUI.error("Last SN cannot be before first");
					return;
				}
			}
		} catch(IOException ex) {
			GUI.error("Could not read configuration");
			return;
		}
		// Indexes 4 to 11 (Main board through GPS WIFI) need a three-character date code. Its
		// value divided by 10 must not exceed 52: "051" parses to 51, 51 / 10 = 5, which passes;
		// "539" gives 53, which is rejected. Re-padding restores the leading zeros lost in
		// parsing, so 51 becomes "051".
		if(typeIndex>=4&&typeIndex<=11)	// Need to get date code
		{
			date = GUI.getString("Enter date code (WWY)","Date code");
			if(date == null) {
				GUI.error("No date code entered");
				return;
			}
			if(date.length()!=3) {
				GUI.error("Invalid date code");
				return;
			}
			int iDate = Misc.atoi(date);
			if(iDate/10>52) {
				GUI.error("Invalid date code");
				return;
			}
			date = ""+iDate;
			while(date.length()<3) date = "0" + date;	// pad to three digits
		}
		// Example: first 1 and last 60 give 60 labels, which is over 50, so the user must confirm.
		int howMany = (lastSN-firstSN)+1;
		if(howMany>50)
			if(!GUI.getYesNo("Really want to print "+howMany+" labels?","You sure?"))
				return;
		FileWriter fWriter = null;
		try {
			fWriter = new FileWriter(csvFile);
			BufferedWriter writer = new BufferedWriter(fWriter);
			// The CSV file is overwritten on each print.
			writer.write("TOTAL:TYPE:PARTNO:DASH:SERIALNO:ASSYREV:PLREV");
			writer.newLine();
			for(int ssn=firstSN;ssn<=lastSN;ssn++)
			{
				// replace type with part no (from choices description)
				String partNo = new StringTokenizer(partChoices[typeIndex]).nextToken();
				String partDescription = partNo;
				String partDash = "";
				StringTokenizer partStok = new StringTokenizer(partNo,"-");
				if(partStok.countTokens()==3) {
					partDescription = partStok.nextToken();
					partDash = "-"+partStok.nextToken()+"-"+partStok.nextToken();
				} else if(partStok.countTokens()==2) {
					partDescription = partStok.nextToken();
					partDash = "-"+partStok.nextToken();
				}
				// Leading zeros on serial number
				String ssnPrint = ""+ssn;
				// With a date code, the serial is zero-padded to four digits and the code is
				// prefixed: date "051" and serial 7 print as "0510007". Without one, the serial
				// prints unpadded.
				if(date!=null)	// calculated date code
				{
					while(ssnPrint.length()<4) ssnPrint = "0"+ssnPrint;
					ssnPrint = date+ssnPrint;
				}
				// Each row holds a comma-separated section, a colon, then the colon-separated
				// fields named in the header.
				String csvLine = "*K_PN,"+partNo+","+ssnPrint+","+
					assyRev+","+plRev+
					":"+"*K_PN:"+partDescription+":"+partDash+":"+ssnPrint+":"+
					assyRev+":"+plRev;
				writer.write(csvLine);
				writer.newLine();
			}
			writer.close();
			writer = null;
			// Each of the three print steps has its own catch, so a failed preamble still lets the
			// labels and postamble run. Each failure is shown separately.
			try {
				for(int i=0;i<PREAMBLE;i++) {
					SystemCall.run(exeFile
						+" /F=\""+blankFile+"\""
						+" /P /X",true);
				}
			} catch(Exception ex) {
				GUI.error("Can't print preamble: "+ex);
			}
			try {
				SystemCall.run(exeFile
					+" /F=\""+btwFile+"\""
					+" /P /X",true);
			} catch(Exception ex) {
				GUI.error("Can't print labels: "+ex);
			}
			try {
				for(int i=0;i<POSTAMBLE;i++) {
					SystemCall.run(exeFile
						+" /F=\""+blankFile+"\""
						+" /P /X",true);
				}
			} catch(Exception ex) {
				GUI.error("Can't print postamble: "+ex);
			}
		} catch(IOException e2) {
			System.err.println("CSV output: " + e2.toString());
			if(fWriter!=null) try { fWriter.close(); } catch(IOException e3) {}
			return;
		}
		GUI.info("Labels sent to printer");
		// New config values are set only when updateCfg is false, that is, when the stored .Next
		// was at most the first SN. Next then becomes last SN + 1, for example 12 after printing 5
		// to 11.
		if(!updateCfg) {
			int nextSN = lastSN + 1;
			cfg.setValue(typePrefix+".Next",""+nextSN);
			cfg.setValue(typePrefix+".Assy",assyRev);
			cfg.setValue(typePrefix+".PLRev",plRev);
		}
		// Resets the form so the next print needs a new part selection.
		partSelect.getComboBox().setSelectedIndex(-1);
		enableDisable(-1);
	}

	/**
	 * Sends Edit Config menu clicks to editConfig_actionPerformed on the owning frame.
	 */
	class editConfig_actionAdapter implements ActionListener {
		BarCodePrintFrame adaptee;

		editConfig_actionAdapter(BarCodePrintFrame adaptee) {
			this.adaptee = adaptee;
		}
		public void actionPerformed(ActionEvent e) {
			adaptee.editConfig_actionPerformed(e);
		}
	}

	/**
	 * Sends combo box selections to partSelect_actionPerformed.
	 */
	class partSelect_actionAdapter implements ActionListener {
		BarCodePrintFrame adaptee;

		partSelect_actionAdapter(BarCodePrintFrame adaptee) {
			this.adaptee = adaptee;
		}
		public void actionPerformed(ActionEvent e) {
			adaptee.partSelect_actionPerformed(e);
		}
	}

	/**
	 * Sends Print button clicks to print_actionPerformed.
	 */
	class print_actionAdapter implements ActionListener {
		BarCodePrintFrame adaptee;

		print_actionAdapter(BarCodePrintFrame adaptee) {
			this.adaptee = adaptee;
		}
		public void actionPerformed(ActionEvent e) {
			adaptee.print_actionPerformed(e);
		}
	}
}
