/*
 * Lets the user view and edit a date and time in six fields and hands the chosen instant back
 * through getTime. The constructor stores the starting time, and jbInit builds the panes. jbInit
 * then fills the fields through setTime, which splits a millisecond time into calendar fields,
 * caches them in the shared static strings and pushes them into the widgets. The PC Time button
 * refills the fields from the clock. OK rebuilds a time from the fields and Cancel stores -1; both
 * then dispose the dialog, so a caller reads getTime once it has closed.
 */
package kmi.altusfileassistant;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.util.Calendar;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

import kmi.guiutil.GUI;
import kmi.guiutil.LabeledChoiceField;
import kmi.guiutil.LabeledTextField;
import kmi.tools.GMTCalendar;
import kmi.tools.Language;
import kmi.tools.LocalCalendar;
import kmi.tools.Misc;

public class TimeSetDlg
extends JDialog
{
    // begin basic dialog support methods
    
    JFrame _parent = null;
    
    /**
     * jbInit must run before pack so the size covers every widget. An exception from it is only
     * printed, which leaves a dialog holding whatever parts were built before the failure.
     */
    public TimeSetDlg(JFrame parent, long time)
    {
        super(parent);
        _parent = parent;
        _time = time;
        try
        {
            jbInit();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        pack();
    }
    
    /**
     * Set once setVisible has packed the dialog, so later shows skip pack and keep any size the
     * dialog had.
     */
    private boolean _packed = false;
    
    public void setVisible(boolean visible)
    {
        if(visible && !_packed)
        {
            pack();
            _packed = true;
        }
        
        // Centering runs on every call, hiding included, so each show opens over the parent.
        GUI.centerComponent(this,_parent);
        
        super.setVisible(visible);
    }
    
    // end basic dialog support methods
    
    Border titledBorder1;
    Border titledBorder2;
    Border timeDateBorder;
    JPanel parametersPane = new JPanel();
    JPanel innerPane = new JPanel();
    JPanel timeDatePane = new JPanel();
    JPanel mainPane = new JPanel();
    BorderLayout borderLayout3 = new BorderLayout();
    JPanel okCancelPane = new JPanel();
    BorderLayout borderLayout2 = new BorderLayout();
    GridLayout gridLayout3 = new GridLayout();
    JButton pcTimeButton = new JButton();
    JButton cancelButton = new JButton();
    JButton okButton = new JButton();
    FlowLayout flowLayout1 = new FlowLayout();
    
    LabeledTextField year =
    new LabeledTextField(Language.translate("Year:"),"",true,null,true);
    
    /**
     * The position of each name equals the zero-based Calendar.MONTH value, with January at 0.
     * This lets setTime and okButton_actionPerformed use the combo index directly, so the order
     * must not change.
     */
    String[] monthChoices =
    {
        Language.translate("January"),
        Language.translate("February"),
        Language.translate("March"),
        Language.translate("April"),
        Language.translate("May"),
        Language.translate("June"),
        Language.translate("July"),
        Language.translate("August"),
        Language.translate("September"),
        Language.translate("October"),
        Language.translate("November"),
        Language.translate("December")
    };
    
    LabeledChoiceField month =
    new LabeledChoiceField(Language.translate("Month:"),monthChoices,true,null,true);
    
    LabeledTextField day =
    new LabeledTextField(Language.translate("Day:"),"",true,null,true);
    
    LabeledTextField hour =
    new LabeledTextField(Language.translate("Hour:"),"",true,null,true);
    
    LabeledTextField minute =
    new LabeledTextField(Language.translate("Minute:"),"",true,null,true);
    
    LabeledTextField second =
    new LabeledTextField(Language.translate("Second:"),"",true,null,true);
    
    /**
     * These are static, so every TimeSetDlg shares them and the latest setTime call on any dialog
     * overwrites them. They hold the same text that setTime writes into the fields.
     */
    static String _year = "",
                  _day = "",
                  _hour = "",
                  _minute = "",
                  _second = "";
    
    /**
     * Stays -1 until a setTime call stores a month index from 0 to 11.
     */
    static int _month = -1;
    
    BorderLayout borderLayout4 = new BorderLayout();
    BorderLayout borderLayout1 = new BorderLayout();
    
    /**
     * Milliseconds given to the constructor. PC Time replaces it with the clock, OK with the value
     * built from the fields, and Cancel with -1.
     */
    long _time = 0;
    
    private void jbInit()
    throws Exception
    {
        getContentPane().setBackground(SystemColor.control);
        
        setTitle(Language.translate("Set Time"));

        timeDateBorder = BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.black,1),Language.translate("Date/Time:"),TitledBorder.LEFT,TitledBorder.TOP,new Font("Dialog", Font.PLAIN, 12),Color.black);
        mainPane.setLayout(borderLayout2);
        innerPane.setMinimumSize(new Dimension(119, 91));
        innerPane.setLayout(borderLayout1);
        // GridLayout fills rows from left to right, so the adds below put year, month and day on
        // the first row and hour, minute and second on the second.
        timeDatePane.setLayout(gridLayout3);
        gridLayout3.setColumns(3);
        gridLayout3.setRows(2);
        gridLayout3.setVgap(5);
        gridLayout3.setHgap(5);
        
        // A missing image leaves the icon null, so that button shows only its text.
        image1 = loadImage("pctime.gif");
        image2 = loadImage("ok.gif");
        image3 = loadImage("cancel.gif");
        
        pcTimeButton.addActionListener(new TimeSetDlg_pcTimeButton_actionAdapter(this));
        pcTimeButton.setToolTipText(Language.translate("Set to PC time"));
        pcTimeButton.setText(Language.translate("PC Time"));
        pcTimeButton.setIcon(image1);
        cancelButton.addActionListener(new TimeSetDlg_cancelButton_actionAdapter(this));
        cancelButton.setToolTipText(Language.translate("Exit and discard changes"));
        cancelButton.setText(Language.translate("Cancel"));
        cancelButton.setIcon(image3);
        okButton.addActionListener(new TimeSetDlg_okButton_actionAdapter(this));
        okButton.setText(Language.translate("OK"));
        okButton.setToolTipText(Language.translate("Set the time as shown"));
        okButton.setIcon(image2);
        flowLayout1.setAlignment(FlowLayout.LEFT);
        getContentPane().setLayout(borderLayout4);
        getContentPane().add(innerPane,BorderLayout.CENTER);
        innerPane.add(parametersPane, BorderLayout.NORTH);
        parametersPane.add(timeDatePane, null);
        parametersPane.setBorder(timeDateBorder);
        year.setBorders(null,null);
        timeDatePane.add(year, null);
        month.setBorders(null,null);
        timeDatePane.add(month, null);
        day.setBorders(null,null);
        timeDatePane.add(day, null);
        hour.setBorders(null,null);
        timeDatePane.add(hour, null);
        minute.setBorders(null,null);
        timeDatePane.add(minute, null);
        second.setBorders(null,null);
        timeDatePane.add(second, null);
        innerPane.add(mainPane, BorderLayout.SOUTH);
        mainPane.add(okCancelPane, BorderLayout.EAST);
        okCancelPane.add(pcTimeButton, null);
        okCancelPane.add(okButton, null);
        okCancelPane.add(cancelButton, null);
        
        // The fields are filled last, after every widget exists. The starting time is split with
        // GMTCalendar here, while PC Time uses LocalCalendar.
        setTime(_time,true);
    }
    
    private ImageIcon image1;
    private ImageIcon image2;
    private ImageIcon image3;
    
    /**
     * Resolves the name through Class.getResource, relative to this class's package. On a miss it
     * prints to stderr and returns null instead of throwing.
     */
    ImageIcon loadImage(String imageName)
    {
        URL   imageURL = null;
        
        Class cl = getClass();
        imageURL = cl.getResource(imageName);
        
        if(imageURL != null)
        {
            return new ImageIcon(imageURL);
        }
        else
        {
            System.err.println("Unable to open " + imageName);
            return null;
        }
    }
    
    /**
     * The flag picks the calendar that splits the milliseconds. Each field is stored in the static
     * strings and then copied into its widget. HOUR_OF_DAY runs 0 to 23, so an afternoon hour such
     * as 14 shows as "14", not "2".
     */
    void setTime(long time, boolean gmt)
    {
        Calendar c = null;
        
        if(gmt)
        {
            c = new GMTCalendar(time);
        }
        else
        {
            c = new LocalCalendar(time);
        }
        _year = "" + c.get(Calendar.YEAR);
        _month = c.get(Calendar.MONTH);
        _day = "" + c.get(Calendar.DAY_OF_MONTH);
        _hour = "" + c.get(Calendar.HOUR_OF_DAY);
        _minute = "" + c.get(Calendar.MINUTE);
        _second = "" + c.get(Calendar.SECOND);
        
        year.setText(_year);
        // The month index selects the combo entry directly, which depends on the order of
        // monthChoices.
        month.getComboBox().setSelectedIndex(_month);
        day.setText(_day);
        hour.setText(_hour);
        minute.setText(_minute);
        second.setText(_second);
    }
    
    /**
     * Adds the offset that LocalCalendar reports for the stored instant to _time. For example,
     * _time 1000 with an offset of 3600000 returns 3601000. After Cancel, _time is -1, so the
     * result is -1 plus that offset.
     */
    public long getTime()
    {
        long offset = new LocalCalendar(_time).getTimeZoneOffset();
        
        return _time + offset;
    }
    
    void pcTimeButton_actionPerformed(ActionEvent e)
    {
        // Takes the clock and shows it as local fields. OK later reads those field values, not
        // this _time.
        _time = System.currentTimeMillis();
        setTime(_time,false);
    }
    
    void okButton_actionPerformed(ActionEvent e)
    {
        boolean useGMT = false;
        
        Calendar c = null;
        
        // useGMT is false, so only the LocalCalendar branch runs and the fields are read as local
        // time.
        if(useGMT)
        {
            c = new GMTCalendar();
        }
        else
        {
            c = new LocalCalendar();
        }
        // Misc.atoi turns each text into an int, while the month comes from the combo index rather
        // than from text. Calendar fields not set here keep the values the new calendar started
        // with.
        c.set(Calendar.YEAR,Misc.atoi(year.getText()));
        c.set(Calendar.MONTH,month.getComboBox().getSelectedIndex());
        c.set(Calendar.DAY_OF_MONTH,Misc.atoi(day.getText()));
        c.set(Calendar.HOUR_OF_DAY,Misc.atoi(hour.getText()));
        c.set(Calendar.MINUTE,Misc.atoi(minute.getText()));
        c.set(Calendar.SECOND,Misc.atoi(second.getText()));
        
        // Stored before dispose so the caller can read the result through getTime after the dialog
        // is gone.
        _time = c.getTimeInMillis();
        
        // close up shop
        dispose();
    }
    
    void cancelButton_actionPerformed(ActionEvent e)
    {
        // -1 marks a cancelled edit for whoever reads _time or getTime afterwards.
        _time = -1;
        
        // close up shop
        dispose();
    }
    
    /**
     * Each adapter only forwards its button's event to the matching handler on the dialog it was
     * built with.
     */
    class TimeSetDlg_pcTimeButton_actionAdapter implements ActionListener
    {
        TimeSetDlg adaptee;
        
        TimeSetDlg_pcTimeButton_actionAdapter(TimeSetDlg adaptee)
        {
            this.adaptee = adaptee;
        }
        
        public void actionPerformed(ActionEvent e)
        {
            adaptee.pcTimeButton_actionPerformed(e);
        }
    }
    
    class TimeSetDlg_okButton_actionAdapter implements ActionListener
    {
        TimeSetDlg adaptee;
        
        TimeSetDlg_okButton_actionAdapter(TimeSetDlg adaptee)
        {
            this.adaptee = adaptee;
        }
        
        public void actionPerformed(ActionEvent e)
        {
            adaptee.okButton_actionPerformed(e);
        }
    }
    
    class TimeSetDlg_cancelButton_actionAdapter implements ActionListener
    {
        TimeSetDlg adaptee;
        
        TimeSetDlg_cancelButton_actionAdapter(TimeSetDlg adaptee)
        {
            this.adaptee = adaptee;
        }
        
        public void actionPerformed(ActionEvent e)
        {
            adaptee.cancelButton_actionPerformed(e);
        }
    }
}
