/*
 * Shows a dialog for calibrating one LBB against a DMM. It loads the board's database entry
 * through ConfigFile and lists twelve values read from it, with built-in defaults. Each of the
 * eleven Cal buttons goes through an adapter to a handler that puts the unit into a known state
 * with QTestUnit.lbbCommand (and sometimes ATest.setRange), prompts for a reading, checks it with
 * rangeCheck and, if accepted, updates the shown text, the formatted value string, the raw reading
 * and _dataChanged. The gain stage gain has no button; it is recomputed from the reference and
 * gain readings. OK writes the values and operator details into the entry, and OK and Cancel both
 * send BITINIT before disposing.
 */
package kmi.utilities;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import kmi.guiutil.GUI;
import kmi.tools.ConfigFile;
import kmi.tools.LocalCalendar;
import kmi.tools.Misc;

/**
 *  LBB cal dialog
 */
class Q8LBBCalDlg extends JDialog {

    /*
     * member vars
     */
    JPanel panel1 = new JPanel();
    /**
     * panel2 holds insetsPanel2, the one-column grid of calibration rows, at the top of panel1,
     * while insetsPanel1 holds the OK and Cancel buttons at its bottom.
     */
    JPanel panel2 = new JPanel();
    JPanel insetsPanel1 = new JPanel();
    JPanel insetsPanel2 = new JPanel();
    JButton okButton = new JButton();
    JButton cancelButton = new JButton();

    /*
     * V3P3P Section
     */
    JPanel v3p3p = new JPanel();
    /**
     * Every calibration section below has the same parts: a row panel, a Cal button, a label, a
     * read-only text field and a String holding the formatted value. Each place that changes the
     * String also sets the field's text, so the two stay in step. OK writes the String, not the
     * field text, to the database.
     */
    JButton v3p3pCal = new JButton("Cal");
    JLabel v3p3pLabel = new JLabel("V3P3P: ");
    JTextField v3p3pText = new JTextField(9);
    /**
     * Stays null until jbInit fills it from the database entry or the default.
     */
    String v3p3pStr = null;

    /*
     * REFP2048 Section
     */
    JPanel refp2048 = new JPanel();
    JButton refp2048Cal = new JButton("Cal");
    JLabel refp2048Label = new JLabel("REFP2048: ");
    JTextField refp2048Text = new JTextField(9);
    String refp2048Str = null;

    /*
     * REF+ Section
     */
    JPanel refPlus = new JPanel();
    JButton refPlusCal = new JButton("Cal");
    JLabel refPlusLabel = new JLabel("REF+: ");
    JTextField refPlusText = new JTextField(9);
    String refPlusStr = null;

    /*
     * REF- Section
     */
    JPanel refMinus = new JPanel();
    JButton refMinusCal = new JButton("Cal");
    JLabel refMinusLabel = new JLabel("REF-: ");
    JTextField refMinusText = new JTextField(9);
    String refMinusStr = null;

    /*
     * Gain(8.8Plus) Section
     */
    JPanel gain8p8Plus = new JPanel();
    JButton gain8p8PlusCal = new JButton("Cal");
    JLabel gain8p8PlusLabel = new JLabel("GAIN8.8+: ");
    JTextField gain8p8PlusText = new JTextField(9);
    String gain8p8PlusStr = null;

    /*
     * Gain(8.8Minus) Section
     */
    JPanel gain8p8Minus = new JPanel();
    JButton gain8p8MinusCal = new JButton("Cal");
    JLabel gain8p8MinusLabel = new JLabel("GAIN8.8-: ");
    JTextField gain8p8MinusText = new JTextField(9);
    String gain8p8MinusStr = null;

    /*
     * Gain Stage Gain section
     */
    JPanel gainStageGain = new JPanel();
    JLabel gainStageGainLabel = new JLabel("Gain stage gain: ");
    JTextField gainStageGainText = new JTextField(9);
    /**
     * This section has no Cal button; its String is only loaded in jbInit or recomputed by the
     * REF+, REF-, GAIN8.8+ and GAIN8.8- handlers.
     */
    String gainStageGainStr = null;

    /*
     * +RAIL Section
     */
    JPanel plusRail = new JPanel();
    JButton plusRailCal = new JButton("Cal");
    JLabel plusRailLabel = new JLabel("+RAIL: ");
    /**
     * The rail fields are narrower than the others because rail values are formatted with 2 places
     * instead of 6.
     */
    JTextField plusRailText = new JTextField(6);
    String plusRailStr = null;

    /*
     * -RAIL Section
     */
    JPanel minusRail = new JPanel();
    JButton minusRailCal = new JButton("Cal");
    JLabel minusRailLabel = new JLabel("-RAIL: ");
    JTextField minusRailText = new JTextField(7);
    String minusRailStr = null;

    /*
     * HIGH RANGE REFERENCE SPAN
     */
    JPanel highRangeSpan = new JPanel();
    JButton highRangeSpanCal = new JButton("Cal");
    JLabel highRangeSpanLabel = new JLabel("High range span: ");
    /**
     * The span fields are the widest (10 columns) since spans such as 18.000000 have two integer
     * digits plus six places.
     */
    JTextField highRangeSpanText = new JTextField(10);
    String highRangeSpanStr = null;

    /*
     * LOW RANGE REFERENCE SPAN
     */
    JPanel lowRangeSpan = new JPanel();
    JButton lowRangeSpanCal = new JButton("Cal");
    JLabel lowRangeSpanLabel = new JLabel("Low range span: ");
    JTextField lowRangeSpanText = new JTextField(10);
    String lowRangeSpanStr = null;

    /*
     * SECONDARY REFERENCE
     */
    JPanel secReference = new JPanel();
    JButton secReferenceCal = new JButton("Cal");
    JLabel secReferenceLabel = new JLabel("Secondary Reference: ");
    JTextField secReferenceText = new JTextField(9);
    String secReferenceStr = null;

    /*
     * tracks calibration answers
     * for LBB database
     */
    String askedV3P3PCal = null;
    /**
     * Each asked field holds the operator's raw typed reading, unformatted, for its quantity. Null
     * means that quantity was not accepted in this session, and OK writes only the non-null ones.
     * The high and low range spans each keep two readings, one plus and one minus.
     */
    String askedRefp2048Cal = null;
    String askedRefPlusCal = null;
    String askedRefMinusCal = null;
    String askedGain8p8PlusCal = null;
    String askedGain8p8MinusCal = null;
    String askedMinusRailCal = null;
    String askedPlusRailCal = null;
    String askedHighRangePlusCal = null;
    String askedHighRangeMinusCal = null;
    String askedLowRangePlusCal = null;
    String askedLowRangeMinusCal = null;
    String askedSecReferenceCal = null;
    
    BorderLayout borderLayout1 = new BorderLayout();
    BorderLayout borderLayout2 = new BorderLayout();
    FlowLayout flowLayout1 = new FlowLayout();
    FlowLayout flowLayout2 = new FlowLayout();
    GridLayout gridLayout1 = new GridLayout();
    /**
     * The owning frame; it supplies the LBB name and serial, the selected unit that every
     * lbbCommand targets, and the range limits used by several handlers.
     */
    Q8BenchFrame _stf = null;
    /**
     * Set by any handler that accepts a reading; OK and Cancel check it to decide whether to ask
     * about saving or discarding.
     */
    boolean _dataChanged = false;
    ConfigFile icfg = null; // handle on LBB database entry

    /**
     *
     *  Constructor
     *
     */
    public Q8LBBCalDlg(Q8BenchFrame stf) {
        _stf = stf;
        // Window events must be enabled for the processWindowEvent override below to receive
        // WINDOW_CLOSING.
        enableEvents(AWTEvent.WINDOW_EVENT_MASK);
        try {
            // Any exception from building the components is reported with a beep and an error box
            // instead of being thrown to the caller.
            jbInit();
        }
        catch(Exception e) {
            Misc.beep();
            GUI.error("LBBCalDlg 1: " + e.toString());
            e.printStackTrace();
        }
        // pack runs even after a failed jbInit, so the dialog is sized to whatever components were
        // added.
        pack();
    }

    /**
     *
     *  VISIBLE?
     *
     */
    public void setVisible(boolean b) {
        // center on parent window ..
        GUI.centerComponent(this, _stf);
        // The dialog is centred on the owning frame before each show or hide, so _stf must be set.
        super.setVisible(b);
    }

    /**
     *
     *  Component init
     *
     */
    private void jbInit() throws Exception {

        // open LBB database entry
        icfg = new ConfigFile(_stf._lbbName);
        // If reading the entry fails, jbInit returns here before setting the title or adding any
        // component.
        try {
            icfg.read();
        } catch(IOException ioe) {
            Misc.beep();
            GUI.error("Can't LBB database entry!");
            return;
        }

        // The title uses _selectedLBB, the same value that OK stores under LBBSN.
        this.setTitle("LBB " + _stf._selectedLBB + " Calibration");

        // cannot resize
        this.setResizable(false);

        // get upper/lower rail specs ..
        Q8BenchFrame.railUpperLimit =
            Q8BenchFrame._cfg.getDouble("RailUpperLimit", 12.25);
        // These writes set static limits on Q8BenchFrame from the bench configuration (defaults
        // 12.25 and 11.95); the +RAIL and -RAIL handlers read them back when checking readings.
        Q8BenchFrame.railLowerLimit =
            Q8BenchFrame._cfg.getDouble("RailLowerLimit", 11.95);

        /*
         *------------------------------ V3P3P ------------------------------
         */
        v3p3p.setLayout(new FlowLayout(FlowLayout.LEFT));
        v3p3pCal.addActionListener(new Q8LBBCalDlg_v3p3pcal_actionAdapter(this));
        v3p3p.add(v3p3pCal);
        v3p3p.add(v3p3pLabel);
        // The stored value, or 3.3 if the entry has none, is formatted with 6 places, so the shown
        // text matches what OK would write back.
        v3p3pStr = Misc.places(icfg.getDouble("V3P3P", 3.3), 6); // default
        v3p3pText.setText(v3p3pStr);
        v3p3p.add(v3p3pText);
        // All value fields are read-only; the only way to change a value is its Cal button, which
        // range-checks the reading first.
        v3p3pText.setEditable(false);
        /*
         *------------------------------ REFP2048 ------------------------------
         */
        refp2048.setLayout(new FlowLayout(FlowLayout.LEFT));
        refp2048Cal.addActionListener(new Q8LBBCalDlg_refp2048cal_actionAdapter(this));
        refp2048.add(refp2048Cal);
        refp2048.add(refp2048Label);
        // Same pattern with key REFP2048 and default 2.048.
        refp2048Str = Misc.places(icfg.getDouble("REFP2048", 2.048), 6); // default
        refp2048Text.setText(refp2048Str);
        refp2048.add(refp2048Text);
        refp2048Text.setEditable(false);
        /*
         *------------------------------ REF+ ------------------------------
         */
        refPlus.setLayout(new FlowLayout(FlowLayout.LEFT));
        refPlusCal.addActionListener(new Q8LBBCalDlg_refpluscal_actionAdapter(this));
        refPlus.add(refPlusCal);
        refPlus.add(refPlusLabel);
        // The REF+ default of 1.024 falls inside the 1.0232 to 1.025 range that its handler
        // enforces.
        refPlusStr = Misc.places(icfg.getDouble("RefPlus", 1.024), 6); // default
        refPlusText.setText(refPlusStr);
        refPlus.add(refPlusText);
        refPlusText.setEditable(false);
        /*
         *------------------------------ REF- ------------------------------
         */
        refMinus.setLayout(new FlowLayout(FlowLayout.LEFT));
        refMinusCal.addActionListener(new Q8LBBCalDlg_refminuscal_actionAdapter(this));
        refMinus.add(refMinusCal);
        refMinus.add(refMinusLabel);
        // The REF- default of -1.024 mirrors REF+ and falls inside the -1.0247 to -1.0232 range.
        refMinusStr = Misc.places(icfg.getDouble("RefMinus", -1.024), 6); // default
        refMinusText.setText(refMinusStr);
        refMinus.add(refMinusText);
        refMinusText.setEditable(false);
        /*
         *------------------------------ Gain Stage Plus ------------------------------
         */
        gain8p8Plus.setLayout(new FlowLayout(FlowLayout.LEFT));
        gain8p8PlusCal.addActionListener(new Q8LBBCalDlg_gain8p8pluscal_actionAdapter(this));
        gain8p8Plus.add(gain8p8PlusCal);
        gain8p8Plus.add(gain8p8PlusLabel);
        // Gain defaults of 9.01 and -9.01 lie inside the ±8.966875 to ±9.050043 ranges checked by
        // the gain handlers.
        gain8p8PlusStr = Misc.places(icfg.getDouble("Gain8p8Plus", 9.01), 6); // default
        gain8p8PlusText.setText(gain8p8PlusStr);
        gain8p8Plus.add(gain8p8PlusText);
        gain8p8PlusText.setEditable(false);
        /*
         *------------------------------ Gain Stage Minus ------------------------------
         */
        gain8p8Minus.setLayout(new FlowLayout(FlowLayout.LEFT));
        gain8p8MinusCal.addActionListener(new Q8LBBCalDlg_gain8p8minuscal_actionAdapter(this));
        gain8p8Minus.add(gain8p8MinusCal);
        gain8p8Minus.add(gain8p8MinusLabel);
        gain8p8MinusStr = Misc.places(icfg.getDouble("Gain8p8Minus", -9.01), 6); // default
        gain8p8MinusText.setText(gain8p8MinusStr);
        gain8p8Minus.add(gain8p8MinusText);
        gain8p8MinusText.setEditable(false);
        /*
         *------------------------------ Gain Stage Gain ------------------------------
         */
        gainStageGain.setLayout(new FlowLayout(FlowLayout.LEFT));
        gainStageGain.add(gainStageGainLabel);
        // The gain stage gain is loaded as stored, with default 8.0, not recomputed from the
        // loaded gain and reference values; it changes only after one of the four inputs is
        // recalibrated.
        gainStageGainStr = Misc.places(icfg.getDouble("GainStageGain", 8.0), 6); // default
        gainStageGainText.setText(gainStageGainStr);
        gainStageGain.add(gainStageGainText);
        gainStageGainText.setEditable(false);
        /*
         *------------------------------ +Rail ------------------------------
         */
        plusRail.setLayout(new FlowLayout(FlowLayout.LEFT));
        plusRailCal.addActionListener(new Q8LBBCalDlg_plusrailcal_actionAdapter(this));
        plusRail.add(plusRailCal);
        plusRail.add(plusRailLabel);
        // Rail values use 2 places, unlike the other values, and the rail handlers format accepted
        // readings the same way.
        plusRailStr = Misc.places(icfg.getDouble("PlusRail", 12.0), 2); // default
        plusRailText.setText(plusRailStr);
        plusRail.add(plusRailText);
        plusRailText.setEditable(false);
        /*
         *------------------------------ -Rail ------------------------------
         */
        minusRail.setLayout(new FlowLayout(FlowLayout.LEFT));
        minusRailCal.addActionListener(new Q8LBBCalDlg_minusrailcal_actionAdapter(this));
        minusRail.add(minusRailCal);
        minusRail.add(minusRailLabel);
        minusRailStr = Misc.places(icfg.getDouble("MinusRail", -12.0), 2); // default
        minusRailText.setText(minusRailStr);
        minusRail.add(minusRailText);
        minusRailText.setEditable(false);
        /*
         *------------------------- High range span ------------------------
         */
        highRangeSpan.setLayout(new FlowLayout(FlowLayout.LEFT));
        highRangeSpanCal.addActionListener(new Q8LBBCalDlg_highrangespancal_actionAdapter(this));
        highRangeSpan.add(highRangeSpanCal);
        highRangeSpan.add(highRangeSpanLabel);
        // The high range span is stored under the key HighRangeRef, and OK writes it back under
        // that same key.
        highRangeSpanStr = Misc.places(icfg.getDouble("HighRangeRef", 18.0), 6); // default
        highRangeSpanText.setText(highRangeSpanStr);
        highRangeSpan.add(highRangeSpanText);
        highRangeSpanText.setEditable(false);
        /*
         *------------------------- Low range span ------------------------
         */
        lowRangeSpan.setLayout(new FlowLayout(FlowLayout.LEFT));
        lowRangeSpanCal.addActionListener(new Q8LBBCalDlg_lowrangespancal_actionAdapter(this));
        lowRangeSpan.add(lowRangeSpanCal);
        lowRangeSpan.add(lowRangeSpanLabel);
        // The low range span and secondary reference share the default 2.048 but use separate
        // keys, LowRangeRef and SecReference.
        lowRangeSpanStr = Misc.places(icfg.getDouble("LowRangeRef", 2.048), 6); // default
        lowRangeSpanText.setText(lowRangeSpanStr);
        lowRangeSpan.add(lowRangeSpanText);
        lowRangeSpanText.setEditable(false);
        /*
         *------------------------- Secondary Reference ------------------------
         */
        secReference.setLayout(new FlowLayout(FlowLayout.LEFT));
        secReferenceCal.addActionListener(new Q8LBBCalDlg_secreferencecal_actionAdapter(this));
        secReference.add(secReferenceCal);
        secReference.add(secReferenceLabel);
        secReferenceStr = Misc.places(icfg.getDouble("SecReference", 2.048), 6); // default
        secReferenceText.setText(secReferenceStr);
        secReference.add(secReferenceText);
        secReferenceText.setEditable(false);
        /*
         * all panels
         */
        panel1.setLayout(borderLayout1);
        panel2.setLayout(borderLayout2);
        insetsPanel1.setLayout(flowLayout1);
        // With 15 rows and 12 row panels added, GridLayout leaves three empty cells below the last
        // row.
        gridLayout1.setRows(15);
        gridLayout1.setColumns(1);
        insetsPanel2.setLayout(gridLayout1);
        // The wide left inset offsets the rows from the dialog edge.
        insetsPanel2.setBorder(new EmptyBorder(10, 60, 10, 10));
        okButton.addActionListener(new Q8LBBCalDlg_ok_actionAdapter(this));
        okButton.setText("OK");
        cancelButton.addActionListener(new Q8LBBCalDlg_cancel_actionAdapter(this));
        cancelButton.setText("Cancel");
        // panel1 is added before its children are filled in; Swing lays out at pack time, so this
        // order has no visible effect.
        getContentPane().add(panel1, null);
        // maintain order here ..
        insetsPanel2.add(v3p3p, null);
        // GridLayout places components in the order they are added, so this sequence sets the
        // top-to-bottom order of the rows.
        insetsPanel2.add(refp2048, null);
        insetsPanel2.add(refPlus, null);
        insetsPanel2.add(refMinus, null);
        insetsPanel2.add(gain8p8Plus, null);
        insetsPanel2.add(gain8p8Minus, null);
        insetsPanel2.add(gainStageGain, null);
        insetsPanel2.add(plusRail, null);
        insetsPanel2.add(minusRail, null);
        insetsPanel2.add(highRangeSpan, null);
        insetsPanel2.add(lowRangeSpan, null);
        insetsPanel2.add(secReference, null);
        panel2.add(insetsPanel2, BorderLayout.CENTER);
        insetsPanel1.add(okButton, null);
        insetsPanel1.add(cancelButton, null);
        panel1.add(insetsPanel1, BorderLayout.SOUTH);
        // The calibration grid sits at the top of panel1 and the buttons at the bottom.
        panel1.add(panel2, BorderLayout.NORTH);
    }

    /**
     *
     *  RANGE CHECK - low to high order sensitive!
     *
     */
    boolean rangeCheck(String str, double low, double high) {
        // low must be numerically smaller than high; if they are swapped, every value is rejected,
        // because each value is then either below low or above high. The error wording depends on
        // the sign of the reading so that negative quantities are described by magnitude.
        double val = Misc.atod(str);
        if(val < low) {
            if(val >= 0.0) {
                // non-negative
                Misc.beep();
                // Example: a reading of 3.0 with range 3.2 to 3.4 is below low and non-negative,
                // so it is reported as too low.
                GUI.error("Value of " + str + " is too low. Range is " + low + " to " + high);
            } else {
                // neg
                Misc.beep();
                // Example: with the REF- range -1.0247 to -1.0232, a reading of -1.03 is below low
                // but negative, so it is reported as too high with the range printed as -1.0232 to
                // -1.0247.
                GUI.error("Value of " + str + " is too high. Range is " + high + " to " + low);
            }
            return false;
        }
        if(val > high) {
            if(val >= 0.0) {
                // non-negative
                Misc.beep();
                GUI.error("Value of " + str + " is too high. Range is " + low + " to " + high);
            } else {
                // neg
                Misc.beep();
                // Example: with the same REF- range, -1.02 is above high and negative, so it is
                // reported as too low.
                GUI.error("Value of " + str + " is too low. Range is " + high + " to " + low);
            }
            return false;
        }
        // Values equal to low or high pass, since only strict comparisons reject.
        return true;
    }

    /**
     *
     * CALIBRATE V3P3P (LOCAL)
     *
     */
    void v3p3pcal_actionPerformed(ActionEvent e) {
        String dlgTitle = "V3P3P";
        String msg = "Enter measurement using DMM between TP3(+) and TP15(GNDA)";
        String str;

        // reset ..
        str = "BITINIT";
        // For V3P3P the unit is reset with BITINIT before the prompt, so the operator measures the
        // board in its reset state.
        QTestUnit.lbbCommand(_stf._selectedUnit, str);

        str = GUI.getString(msg, dlgTitle);
        if(null != str) {
            // The limits come from fields of the owning frame rather than constants.
            if(rangeCheck(str, _stf.v3p3pLowerLimit, _stf.v3p3pUpperLimit)) {
                // The stored value is the reading reformatted with 6 places, while askedV3P3PCal
                // keeps the text exactly as typed.
                v3p3pStr = Misc.places(Misc.atod(str), 6);
                v3p3pText.setText(v3p3pStr);
                askedV3P3PCal = str; // save user input
                _dataChanged = true;
            }
        }
    }

    /**
     *
     * CALIBRATE REFP2048 (LOCAL)
     *
     */
    void refp2048cal_actionPerformed(ActionEvent e) {
        String dlgTitle = "REFP2048";
        String msg = "Enter measurement using DMM between TP4(+) and TP1(GNDA)";
        String str;

        // reset ..
        str = "BITINIT";
        // Same reset-then-prompt sequence as V3P3P.
        QTestUnit.lbbCommand(_stf._selectedUnit, str);

        str = GUI.getString(msg, dlgTitle);
        if(null != str) {
            // The upper limit field is used under the name rep2p048UpperLimit, as declared on the
            // frame.
            if(rangeCheck(str, _stf.ref2p048LowerLimit, _stf.rep2p048UpperLimit)) {
                refp2048Str = Misc.places(Misc.atod(str), 6);
                refp2048Text.setText(refp2048Str);
                askedRefp2048Cal = str; // save user input
                _dataChanged = true;
            }
        }
    }

    /**
     *
     * CALIBRATE REF+ (LOCAL)
     *
     */
    void refpluscal_actionPerformed(ActionEvent e) {
        String dlgTitle = "REF+";
        String msg = "Enter measurement using DMM between TP13(+) and TP1(GNDA)";
        String str;

        // reset ..
        str = "BITINIT";
        QTestUnit.lbbCommand(_stf._selectedUnit, str);

        str = GUI.getString(msg, dlgTitle);
        if(null != str) {
            // The REF+ limits are fixed here, 1.0232 to 1.025.
            if(rangeCheck(str, 1.0232, 1.025)) {
                refPlusStr = Misc.places(Misc.atod(str), 6);
                refPlusText.setText(refPlusStr);
                // recalc. gain
                gainStageGainStr = Misc.places(
                    (Misc.atod(gain8p8PlusStr) - Misc.atod(gain8p8MinusStr)) / (Misc.atod(refPlusStr) - Misc.atod(refMinusStr))
                    ,6);
                // gainStageGainStr was just computed as (gain8.8+ − gain8.8−) / (REF+ − REF−),
                // using the current String fields, so values not yet recalibrated come from the
                // database or defaults. With the defaults 9.01, −9.01, 1.024 and −1.024 it is
                // 18.02 / 2.048 = 8.798828125 before formatting. Once both references have passed
                // their checks, the denominator is at least 1.0232 + 1.0232 = 2.0464.
                gainStageGainText.setText(gainStageGainStr);
                askedRefPlusCal = str; // save user input
                _dataChanged = true;
            }
        }
    }

    /**
     *
     * CALIBRATE REF- (LOCAL)
     *
     */
    void refminuscal_actionPerformed(ActionEvent e) {
        String dlgTitle = "REF-";
        String msg = "Enter measurement using DMM between TP11(+) and TP1(GNDA)";
        String str;

        // reset ..
        str = "BITINIT";
        QTestUnit.lbbCommand(_stf._selectedUnit, str);

        str = GUI.getString(msg, dlgTitle);
        if(null != str) {
            // The REF- limits are the negative side, -1.0247 to -1.0232, with low as the more
            // negative bound.
            if(rangeCheck(str, -1.0247, -1.0232)) {
                refMinusStr = Misc.places(Misc.atod(str), 6);
                refMinusText.setText(refMinusStr);
                // recalc. gain
                gainStageGainStr = Misc.places(
                    (Misc.atod(gain8p8PlusStr) - Misc.atod(gain8p8MinusStr)) / (Misc.atod(refPlusStr) - Misc.atod(refMinusStr))
                    ,6);
                // Same gain recomputation as in the REF+ handler, now using the new REF- value.
                gainStageGainText.setText(gainStageGainStr);
                askedRefMinusCal = str; // save user input
                _dataChanged = true;
            }
        }
    }

    /**
     *
     * CALIBRATE GAIN(+) (LOCAL)
     *
     */
    void gain8p8pluscal_actionPerformed(ActionEvent e) {
        String dlgTitle = "Gain8.8+";
        String msg = "Enter measurement using DMM between TP20(+) and TP1(GNDA)";
        String str;

        // ensure proper range is chosen ..
        if(!ATest.setRange("High1", true)) return;

        // set gain code
        str = "I2CBITS 0 63 24 0";
        // This is reached only if ATest.setRange("High1", true) returned true; otherwise the
        // method returns before sending any command. The I2CBITS command then drives the gain
        // output measured at TP20.
        QTestUnit.lbbCommand(_stf._selectedUnit, str);

        str = GUI.getString(msg, dlgTitle);
        if(null != str) {
            // Gain8.8+ must lie between 8.966875 and 9.050043.
            if(rangeCheck(str, 8.966875, 9.050043)) {
                gain8p8PlusStr = Misc.places(Misc.atod(str), 6);
                gain8p8PlusText.setText(gain8p8PlusStr);
                // recalc. gain
                gainStageGainStr = Misc.places(
                    (Misc.atod(gain8p8PlusStr) - Misc.atod(gain8p8MinusStr)) / (Misc.atod(refPlusStr) - Misc.atod(refMinusStr))
                    ,6);
                // Same gain recomputation, here driven by the new Gain8.8+ value.
                gainStageGainText.setText(gainStageGainStr);
                askedGain8p8PlusCal = str; // save user input
                _dataChanged = true;
            }
        }

        // reset ..
        str = "BITINIT";
        // Unlike the reset-first handlers, this BITINIT comes after the prompt and runs whether
        // the reading was accepted, rejected or cancelled, undoing the gain code set above.
        QTestUnit.lbbCommand(_stf._selectedUnit, str);
    }

    /**
     *
     * CALIBRATE GAIN(-) (LOCAL)
     *
     */
    void gain8p8minuscal_actionPerformed(ActionEvent e) {
        String dlgTitle = "Gain8.8-";
        String msg = "Enter measurement using DMM between TP21(+) and TP1(GNDA)";
        String str;

        // ensure proper range is chosen ..
        if(!ATest.setRange("High1", true)) return;

        // set gain code
        str = "I2CBITS 0 63 28 0";
        // Same range selection as Gain8.8+, but with a different I2CBITS argument for the negative
        // gain output at TP21.
        QTestUnit.lbbCommand(_stf._selectedUnit, str);

        str = GUI.getString(msg, dlgTitle);
        if(null != str) {
            // The range is the mirror of Gain8.8+, -9.050043 to -8.966875.
            if(rangeCheck(str, -9.050043, -8.966875)) {
                gain8p8MinusStr = Misc.places(Misc.atod(str), 6);
                gain8p8MinusText.setText(gain8p8MinusStr);
                // recalc. gain
                gainStageGainStr = Misc.places(
                    (Misc.atod(gain8p8PlusStr) - Misc.atod(gain8p8MinusStr)) / (Misc.atod(refPlusStr) - Misc.atod(refMinusStr))
                    ,6);
                // The recomputed gain uses the new Gain8.8- together with the current Gain8.8+ and
                // reference strings.
                gainStageGainText.setText(gainStageGainStr);
                askedGain8p8MinusCal = str; // save user input
                _dataChanged = true;
            }
        }

        // reset ..
        str = "BITINIT";
        // The reset runs on every path after the range has been set.
        QTestUnit.lbbCommand(_stf._selectedUnit, str);
    }

    /**
     *
     * CALIBRATE -RAIL (LOCAL)
     *
     */
    void minusrailcal_actionPerformed(ActionEvent e) {
        String dlgTitle = "-RAIL";
        String msg = "Enter measurement using DMM between TP17(+) and TP15(GNDA)";
        String str;

        // reset ..
        str = "BITINIT";
        QTestUnit.lbbCommand(_stf._selectedUnit, str);

        str = GUI.getString(msg, dlgTitle);
        if(null != str) {
            // The -RAIL range is the negated +RAIL range, so with the defaults a reading of -12.1
            // passes the -12.25 to -11.95 check.
            if(rangeCheck(str, -_stf.railUpperLimit, -_stf.railLowerLimit)) {
                // Rails keep 2 places, matching how jbInit shows them.
                minusRailStr = Misc.places(Misc.atod(str), 2);
                minusRailText.setText(minusRailStr);
                askedMinusRailCal = str; // save user input
                _dataChanged = true;
            }
        }
    }

    /**
     *
     * CALIBRATE +RAIL (LOCAL)
     *
     */
    void plusrailcal_actionPerformed(ActionEvent e) {
        String dlgTitle = "+RAIL";
        String msg = "Enter measurement using DMM between TP16(+) and TP15(GNDA)";
        String str;

        // reset ..
        str = "BITINIT";
        QTestUnit.lbbCommand(_stf._selectedUnit, str);

        str = GUI.getString(msg, dlgTitle);
        if(null != str) {
            // The +RAIL limits are the statics set in jbInit from RailLowerLimit and
            // RailUpperLimit.
            if(rangeCheck(str, _stf.railLowerLimit, _stf.railUpperLimit)) {
                plusRailStr = Misc.places(Misc.atod(str), 2);
                plusRailText.setText(plusRailStr);
                askedPlusRailCal = str; // save user input
                _dataChanged = true;
            }
        }
    }

    /**
     *
     *  CALIBRATE HIGH RANGE SPAN VOLTAGE
     *
     */
    void highrangespancal_actionPerformed(ActionEvent e) {
        double difference;
        String dlgTitle1 = "High range+";
        String dlgTitle2 = "High range-";
        String msg = "Enter measurement using DMM between E63(+) and E61(-)";
        String strP;
        String strN;

        // ensure proper range is chosen ..
        if(!ATest.setRange("High1", true)) return;

        // set positive gain code
        strP = "I2CBITS 0 63 24 0";
        // The positive gain code here is the same one used for Gain8.8+, after selecting High1.
        QTestUnit.lbbCommand(_stf._selectedUnit, strP);

        strP = GUI.getString(msg, dlgTitle1);
        // A null from GUI.getString means the prompt was cancelled, and the method returns at
        // once.
        if(null == strP) return; // cancelled

        // set negative gain code
        strN = "I2CBITS 0 63 28 0";
        // The negative code matches the one used for Gain8.8-; both readings are taken between E63
        // and E61.
        QTestUnit.lbbCommand(_stf._selectedUnit, strN);

        strN = GUI.getString(msg, dlgTitle2);
        if(null == strN) return; // cancelled

        // check 2X range
        difference = Misc.atod(strP) - Misc.atod(strN);
        // Only the difference is range-checked, not each reading. It is turned back into a string
        // because rangeCheck parses its input, so any error message shows the difference rather
        // than the typed values.
        if(rangeCheck((new Double(difference)).toString(), 35.865702, 36.199572)) {
            // legal
            highRangeSpanStr = Misc.places((Misc.atod(strP) - Misc.atod(strN)) / 2.0, 6);
            // The span stored is half the plus-to-minus difference; for example, readings of 18.0
            // and -18.0 give a difference of 36.0, which is inside 35.865702 to 36.199572, and a
            // span of 18.000000.
            highRangeSpanText.setText(highRangeSpanStr);
            // save user inputs
            askedHighRangePlusCal = strP; 
            // Both raw readings are kept so OK can store them under separate keys.
            askedHighRangeMinusCal = strN;
            _dataChanged = true;
        }

        // reset ..
        strP = "BITINIT";
        // The reset follows whether or not the difference passed.
        QTestUnit.lbbCommand(_stf._selectedUnit, strP);
    }

    /**
     *
     *  CALIBRATE LOW RANGE SPAN VOLTAGE
     *
     */
    void lowrangespancal_actionPerformed(ActionEvent e) {
        String dlgTitle1 = "Low range+";
        String dlgTitle2 = "Low range-";
        String msg = "Enter measurement using DMM between E63(+) and E61(-)";
        String strP;
        String strN;

        // ensure proper range is chosen ..
        if(!ATest.setRange("Low8", true)) return;

        // set positive gain code
        strP = "I2CBITS 0 63 16 0";
        // The low range uses setRange("Low8") and different I2CBITS arguments from the high range.
        QTestUnit.lbbCommand(_stf._selectedUnit, strP);

        strP = GUI.getString(msg, dlgTitle1);
        if(null == strP) return; // cancelled

        // set negative gain code
        strN = "I2CBITS 0 63 20 0";
        // The negative gain code for the low range is set only after the positive reading has been
        // entered.
        QTestUnit.lbbCommand(_stf._selectedUnit, strN);

        strN = GUI.getString(msg, dlgTitle2);
        if(null == strN) return; // cancelled

        // check both ..
        if(rangeCheck(strP, 2.0461, 2.0497) && rangeCheck(strN, -2.0497, -2.0461)) {
            // half the span ..
            lowRangeSpanStr = Misc.places((Misc.atod(strP) - Misc.atod(strN)) / 2.0, 6);
            // Each reading is checked on its own, and && means the negative reading is not checked
            // once the positive one fails, so at most one error shows. For example, 2.048 and
            // -2.047 both pass and give a span of (2.048 + 2.047) / 2 = 2.0475.
            lowRangeSpanText.setText(lowRangeSpanStr);
            // save user inputs
            askedLowRangePlusCal = strP; 
            // Both raw low range readings are recorded only when the span is accepted.
            askedLowRangeMinusCal = strN;
            _dataChanged = true;
        }

        // reset ..
        strP = "BITINIT";
        // The reset runs after an accepted or rejected pair.
        QTestUnit.lbbCommand(_stf._selectedUnit, strP);
    }

    /**
     *
     *  CALIBRATE SECONDARY REFERENCE
     *
     */
    void secreferencecal_actionPerformed(ActionEvent e) {
        String dlgTitle1 = "Secondary Reference";
        String msg = "Enter measurement using DMM between TP2(+) and TP1(GNDA)";
        String strP;

        // ensure proper range is chosen ..
        if(!ATest.setRange("High1", true)) return;

        // No I2CBITS command is sent here; only the High1 range is selected before prompting for
        // the reading between TP2 and TP1.
        strP = GUI.getString(msg, dlgTitle1);
        if(null == strP) return; // cancelled

        // check ..
        if(rangeCheck(strP, 2.0473, 2.0487)) {
            // The accepted range is narrow, 2.0473 to 2.0487, and the value is stored formatted
            // with 6 places.
            secReferenceStr = Misc.places(Misc.atod(strP), 6);
            secReferenceText.setText(secReferenceStr);
            askedSecReferenceCal = strP; // save user input
            _dataChanged = true;
        }

        // reset ..
        strP = "BITINIT";
        // The reset runs after an accepted, rejected or cancelled reading.
        QTestUnit.lbbCommand(_stf._selectedUnit, strP);
    }

    /**
     *
     *  CANCEL BUTTON
     *
     */
    void cancel_actionPerformed(ActionEvent e) {
        String str;

        // have the cal data changed?
        if(_dataChanged) {
            // Answering no keeps the dialog open with its calibrated values; with no changes,
            // Cancel closes without asking.
            if(!GUI.getYesNo("Exit without saving changes?", "Discard?")) {
                return;
            }
        }
        // reset LBB ..
        str = "BITINIT";
        // The unit is reset before the dialog goes away, whatever state the last handler left it
        // in.
        QTestUnit.lbbCommand(_stf._selectedUnit, str);
        // done
        dispose();
    }

    /**
     *
     *  OK BUTTON
     *
     */
    void ok_actionPerformed(ActionEvent e) {

        String who = null;
        String dmmSN = null;
        String ts = null;
        String tsIso = null;

        // careful ..
        if(_dataChanged) {

            // Declining the save leads to the discard question in the else branch.
            if(GUI.getYesNo("Save changes to database?", "Save?")) {
                // save data at this point ..
                who = GUI.getString("Enter your initials here", "Who are you?");
                // Cancelling the initials prompt returns before anything is written, leaving the
                // dialog open.
                if(null == who) return; // canceled

                // prompt for DMM SN used
                dmmSN = GUI.getString("Enter SN of the DMM used", "Details");
                // Likewise, cancelling the DMM serial prompt writes nothing and keeps the dialog
                // open.
                if(null == dmmSN) return; // canceled

                // current date and time
                ts = (new LocalCalendar(System.currentTimeMillis())).toString();
                // drop the last three characters
                tsIso = ts.substring(0, ts.length() - 3);

                // The operator details and a timestamp are written first, then all twelve values.
                // A value not recalibrated in this session is written back as the formatted string
                // loaded or defaulted in jbInit.
                icfg.setValue("LBBSN", _stf._selectedLBB);
                icfg.setValue("CalDoneDate", tsIso);
                icfg.setValue("CalWho", who);
                icfg.setValue("DMMSN", dmmSN);

                // the val ..
                icfg.setValue("V3P3P", v3p3pStr);
                // These keys match the keys jbInit reads, so reopening the dialog shows the saved
                // values.
                icfg.setValue("REFP2048", refp2048Str);
                icfg.setValue("RefPlus", refPlusStr);
                icfg.setValue("RefMinus", refMinusStr);
                icfg.setValue("Gain8p8Plus", gain8p8PlusStr);
                icfg.setValue("Gain8p8Minus", gain8p8MinusStr);
                icfg.setValue("GainStageGain", gainStageGainStr);
                icfg.setValue("PlusRail", plusRailStr);
                icfg.setValue("MinusRail", minusRailStr);
                icfg.setValue("HighRangeRef", highRangeSpanStr);
                icfg.setValue("LowRangeRef", lowRangeSpanStr);
                icfg.setValue("SecReference", secReferenceStr);
                // the asked ..
                if(null != askedV3P3PCal) icfg.setValue("AskedV3P0MSPCal", askedV3P3PCal);
                // Raw readings are written only for quantities accepted in this session; the V3P3P
                // reading is written under the key AskedV3P0MSPCal.
                if(null != askedRefp2048Cal) icfg.setValue("AskedRefp2048Cal", askedRefp2048Cal);
                if(null != askedRefPlusCal) icfg.setValue("AskedRefPlusCal", askedRefPlusCal);
                if(null != askedRefMinusCal) icfg.setValue("AskedRefMinusCal", askedRefMinusCal);
                if(null != askedGain8p8PlusCal) icfg.setValue("AskedGain8p8PlusCal", askedGain8p8PlusCal);
                if(null != askedGain8p8MinusCal) icfg.setValue("AskedGain8p8MinusCal", askedGain8p8MinusCal);
                if(null != askedMinusRailCal) icfg.setValue("AskedMinusRailCal", askedMinusRailCal);
                if(null != askedPlusRailCal) icfg.setValue("AskedPlusRailCal", askedPlusRailCal);
                if(null != askedHighRangePlusCal) icfg.setValue("AskedHighRangePlusCal", askedHighRangePlusCal);
                if(null != askedHighRangeMinusCal) icfg.setValue("AskedHighRangeMinusCal", askedHighRangeMinusCal);
                if(null != askedLowRangePlusCal) icfg.setValue("AskedLowRangePlusCal", askedLowRangePlusCal);
                if(null != askedLowRangeMinusCal) icfg.setValue("AskedLowRangeMinusCal", askedLowRangeMinusCal);
                if(null != askedSecReferenceCal) icfg.setValue("AskedSecReferenceCal", askedSecReferenceCal);
            } else {
                // maybe discard?
                if(!GUI.getYesNo("Exit without saving changes?", "Discard?")) {
                    // Declining both the save and the discard keeps the dialog open with its
                    // values.
                    return;
                }
            }
        }

        // reset LBB ..
        String str = "BITINIT";
        // Reached when nothing changed, after a save, or after a confirmed discard; the unit is
        // reset before disposing.
        QTestUnit.lbbCommand(_stf._selectedUnit, str);

        // done
        dispose();
    }

    /**
     *
     *  WINDOW EVENTS
     *
     */
    protected void processWindowEvent(WindowEvent e) {
        super.processWindowEvent(e);
        // Closing the window by its frame disposes at once, without the discard question or the
        // BITINIT that OK and Cancel send.
        if(e.getID() == WindowEvent.WINDOW_CLOSING) {
            dispose();
        }
    }

    /**
     *
     *   EVENT ADAPTERS ..
     *
     */
    class Q8LBBCalDlg_v3p3pcal_actionAdapter implements java.awt.event.ActionListener {
        /**
         * Each adapter holds the dialog and forwards the button's ActionEvent to one handler; the
         * adaptee is passed in jbInit as this.
         */
        Q8LBBCalDlg adaptee;
        Q8LBBCalDlg_v3p3pcal_actionAdapter(Q8LBBCalDlg adaptee) {
            this.adaptee = adaptee;
        }
        public void actionPerformed(ActionEvent e) {
            adaptee.v3p3pcal_actionPerformed(e);
        }
    }

    /**
     * Forwards REFP2048 Cal clicks to refp2048cal_actionPerformed.
     */
    class Q8LBBCalDlg_refp2048cal_actionAdapter implements java.awt.event.ActionListener {
        Q8LBBCalDlg adaptee;
        Q8LBBCalDlg_refp2048cal_actionAdapter(Q8LBBCalDlg adaptee) {
            this.adaptee = adaptee;
        }
        public void actionPerformed(ActionEvent e) {
            adaptee.refp2048cal_actionPerformed(e);
        }
    }

    /**
     * Forwards REF+ Cal clicks to refpluscal_actionPerformed.
     */
    class Q8LBBCalDlg_refpluscal_actionAdapter implements java.awt.event.ActionListener {
        Q8LBBCalDlg adaptee;
        Q8LBBCalDlg_refpluscal_actionAdapter(Q8LBBCalDlg adaptee) {
            this.adaptee = adaptee;
        }
        public void actionPerformed(ActionEvent e) {
            adaptee.refpluscal_actionPerformed(e);
        }
    }

    /**
     * Forwards REF- Cal clicks to refminuscal_actionPerformed.
     */
    class Q8LBBCalDlg_refminuscal_actionAdapter implements java.awt.event.ActionListener {
        Q8LBBCalDlg adaptee;
        Q8LBBCalDlg_refminuscal_actionAdapter(Q8LBBCalDlg adaptee) {
            this.adaptee = adaptee;
        }
        public void actionPerformed(ActionEvent e) {
            adaptee.refminuscal_actionPerformed(e);
        }
    }

    /**
     * Forwards GAIN8.8+ Cal clicks to gain8p8pluscal_actionPerformed.
     */
    class Q8LBBCalDlg_gain8p8pluscal_actionAdapter implements java.awt.event.ActionListener {
        Q8LBBCalDlg adaptee;
        Q8LBBCalDlg_gain8p8pluscal_actionAdapter(Q8LBBCalDlg adaptee) {
            this.adaptee = adaptee;
        }
        public void actionPerformed(ActionEvent e) {
            adaptee.gain8p8pluscal_actionPerformed(e);
        }
    }

    /**
     * Forwards GAIN8.8- Cal clicks to gain8p8minuscal_actionPerformed.
     */
    class Q8LBBCalDlg_gain8p8minuscal_actionAdapter implements java.awt.event.ActionListener {
        Q8LBBCalDlg adaptee;
        Q8LBBCalDlg_gain8p8minuscal_actionAdapter(Q8LBBCalDlg adaptee) {
            this.adaptee = adaptee;
        }
        public void actionPerformed(ActionEvent e) {
            adaptee.gain8p8minuscal_actionPerformed(e);
        }
    }

    /**
     * Forwards +RAIL Cal clicks to plusrailcal_actionPerformed.
     */
    class Q8LBBCalDlg_plusrailcal_actionAdapter implements java.awt.event.ActionListener {
        Q8LBBCalDlg adaptee;
        Q8LBBCalDlg_plusrailcal_actionAdapter(Q8LBBCalDlg adaptee) {
            this.adaptee = adaptee;
        }
        public void actionPerformed(ActionEvent e) {
            adaptee.plusrailcal_actionPerformed(e);
        }
    }

    /**
     * Forwards -RAIL Cal clicks to minusrailcal_actionPerformed.
     */
    class Q8LBBCalDlg_minusrailcal_actionAdapter implements java.awt.event.ActionListener {
        Q8LBBCalDlg adaptee;
        Q8LBBCalDlg_minusrailcal_actionAdapter(Q8LBBCalDlg adaptee) {
            this.adaptee = adaptee;
        }
        public void actionPerformed(ActionEvent e) {
            adaptee.minusrailcal_actionPerformed(e);
        }
    }

    /**
     * Forwards high range span Cal clicks to highrangespancal_actionPerformed.
     */
    class Q8LBBCalDlg_highrangespancal_actionAdapter implements java.awt.event.ActionListener {
        Q8LBBCalDlg adaptee;
        Q8LBBCalDlg_highrangespancal_actionAdapter(Q8LBBCalDlg adaptee) {
            this.adaptee = adaptee;
        }
        public void actionPerformed(ActionEvent e) {
            adaptee.highrangespancal_actionPerformed(e);
        }
    }

    /**
     * Forwards low range span Cal clicks to lowrangespancal_actionPerformed.
     */
    class Q8LBBCalDlg_lowrangespancal_actionAdapter implements java.awt.event.ActionListener {
        Q8LBBCalDlg adaptee;
        Q8LBBCalDlg_lowrangespancal_actionAdapter(Q8LBBCalDlg adaptee) {
            this.adaptee = adaptee;
        }
        public void actionPerformed(ActionEvent e) {
            adaptee.lowrangespancal_actionPerformed(e);
        }
    }

    /**
     * Forwards secondary reference Cal clicks to secreferencecal_actionPerformed.
     */
    class Q8LBBCalDlg_secreferencecal_actionAdapter implements java.awt.event.ActionListener {
        Q8LBBCalDlg adaptee;
        Q8LBBCalDlg_secreferencecal_actionAdapter(Q8LBBCalDlg adaptee) {
            this.adaptee = adaptee;
        }
        public void actionPerformed(ActionEvent e) {
            adaptee.secreferencecal_actionPerformed(e);
        }
    }

    /**
     * Forwards Cancel clicks to cancel_actionPerformed.
     */
    class Q8LBBCalDlg_cancel_actionAdapter implements java.awt.event.ActionListener {
        Q8LBBCalDlg adaptee;
        Q8LBBCalDlg_cancel_actionAdapter(Q8LBBCalDlg adaptee) {
            this.adaptee = adaptee;
        }
        public void actionPerformed(ActionEvent e) {
            adaptee.cancel_actionPerformed(e);
        }
    }

    /**
     * Forwards OK clicks to ok_actionPerformed, where saving is confirmed.
     */
    class Q8LBBCalDlg_ok_actionAdapter implements java.awt.event.ActionListener {
        Q8LBBCalDlg adaptee;
        Q8LBBCalDlg_ok_actionAdapter(Q8LBBCalDlg adaptee) {
            this.adaptee = adaptee;
        }
        public void actionPerformed(ActionEvent e) {
            adaptee.ok_actionPerformed(e);
        }
    }
}
