/*
 * Builds a test window that loads a two-channel event file into two stacked graph panels and then
 * applies one numbered operation at a time to both of them. jbInit builds the toolbar (run button,
 * selector combo, help button), a two-row grid holding both KGraphicPanels inside a KPrintPanel,
 * and a status bar, then calls updateIndexSelection to fill the combo. runButton_actionPerformed
 * dispatches on the number that starts the selected entry. Case 0 is the one that installs the
 * time series, FFT data sets and initial limits that the other cases adjust or read. Static fields
 * hold the view limits and toggle flags that each case applies to both panels alike, and closing
 * the window ends the application.
 */
package kmi.nmsmapper;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.PrintJob;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;

import kmi.altus.GenericEvent;
import kmi.guiutil.ExtFileFilter;
import kmi.guiutil.GUI;
import kmi.guiutil.KGraphicPanel;
import kmi.guiutil.KPrintPanel;
import kmi.tools.DataSet;
import kmi.tools.FFTDataSet;
import kmi.tools.Misc;

/**
 * This program shows how to use the KGraphicPanel class
 */

public class KGraphicTestFrame extends JFrame {

    /**
     * The frame's content pane, cast to JPanel in jbInit and laid out with borderLayout1 (toolbar
     * north, plots center, status panel south).
     */
    JPanel contentPane;

    /**
     * Run-button icon from loadImage; null when the resource is missing, and then the button is
     * shown without an icon.
     */
    ImageIcon image3;

    /**
     * Help-button icon, loaded the same way and null on the same condition.
     */
    ImageIcon image4;

    /**
     * Holds both plot panels in the two-row grid and also drives the multi-panel print jobs of
     * cases 25 and 26 through printJobSetup, printGraphic and printJobCompleted.
     */
    KPrintPanel graphicPane = new KPrintPanel();

    /**
     * Upper plot, fed from the first channel; it alone gets the extended right legend, and case 14
     * reads its frequency and FFT sets to set the limits for both panels.
     */
    KGraphicPanel testArea1 = new KGraphicPanel();

    /**
     * Lower plot, fed from the second channel; cases 29 to 35 change top and bottom titles on this
     * panel only.
     */
    KGraphicPanel testArea2 = new KGraphicPanel();

    JButton aboutButton = new JButton();

    /**
     * Triggers runButton_actionPerformed for whatever entry is selected in indexSelect.
     */
    JButton runButton = new JButton();

    /**
     * Filled by updateIndexSelection; each label starts with the number of the case that handles
     * it.
     */
    JComboBox indexSelect = new JComboBox();

    JToolBar toolBar = new JToolBar();

    BorderLayout borderLayout1 = new BorderLayout();

    /**
     * South panel whose only child is the status bar.
     */
    JPanel jPanel2 = new JPanel();

    /**
     * Starts as "Ready"; statusMsg replaces its text.
     */
    JLabel statusBar = new JLabel();

    BorderLayout borderLayout3 = new BorderLayout();

    /**
     * Set in jbInit to 2 rows by 1 column with a 5 pixel vertical gap, so the two plots share the
     * center height equally.
     */
    GridLayout gridLayout = new GridLayout();

    /**
     * Last value passed to updateIndexSelection, stored even when the combo is not refilled; it is
     * -1 after construction.
     */
    int _indexRunIndex = 0;

    /**
     * Current linear view limits pushed to both panels with setLinearDataLimits. Being static,
     * they are shared by every instance of this frame. Case 0 sets them to 0..points and
     * +2500..-2500, and the zoom cases change them in place.
     */
    static double left = 0, right = 0, top = 0, bottom = 0;

    /**
     * Toggled by case 7 and passed to both panels.
     */
    static boolean dacMode = false;

    /**
     * Toggled by case 8 and passed to both panels.
     */
    static boolean gridMode = false;

    /**
     * True while case 12's white-background scheme is active.
     */
    static boolean negative = false;

    /**
     * True while the panels show the FFT (alternate) data; case 21 also reads it to pick the left
     * title and axis format.
     */
    static boolean alternate = false;

    /**
     * Kept together with logY because every setLogLin call passes both axes.
     */
    static boolean logX = false;

    static boolean logY = false;

    /**
     * Toggled by case 19; only switches spectra between frequency and period and the bottom title.
     */
    static boolean periods = false;

    /**
     * Starts true to match setZoom(true) in case 0; case 22 clears it, so zoom and mouse edit are
     * tracked as exclusive.
     */
    static boolean zoom = true;

    /**
     * Starts true to match the "Volts" left titles set in case 0.
     */
    static boolean volts = true;

    /**
     * Toggled by case 22; case 20 clears it when zoom is toggled.
     */
    static boolean mouseedit = false;

    static boolean dashedLines = false;

    static boolean circleMode = false;

    //Construct the frame

    public KGraphicTestFrame() {
        // Enabling window events makes processWindowEvent receive them without a listener, which
        // is how a window close reaches the exit code.
        enableEvents(AWTEvent.WINDOW_EVENT_MASK);
        // Any exception from jbInit is printed and construction still finishes, so the frame may
        // come up only partly built.
        try {
            jbInit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //Load an image resource, null if it can't be found

    ImageIcon loadImage(String fileName) {
        // getResource resolves a relative name against this class's package, so the images have to
        // sit beside the class on the classpath.
        URL imgURL = this.getClass().getResource(fileName);

        // A missing resource gives a null URL, which is reported on stderr instead of being
        // wrapped in an ImageIcon.
        if (imgURL != null) {
            return new ImageIcon(imgURL);
        }
        else {
            System.err.println("Unable to open " + fileName);
            // Callers pass this result straight to setIcon, so a missing image just leaves the
            // button without an icon.
            return null;
        }
    }

    //Component initialization

    private void jbInit() throws Exception {
        //Setup static GUI
        GUI.setIconFile("dmslogo.gif");
        GUI.setGUIObject(this);

        //Set icon

        this.setIconImage(Toolkit.getDefaultToolkit().getImage(this.getClass()
            .getResource("dmslogo.gif")));

        //Load local images
        image3 = loadImage("dmsrun.gif");
        // Both icons are loaded before the buttons are configured below, since setIcon takes
        // whatever these calls returned.
        image4 = loadImage("help.gif");

        // The cast relies on a JFrame's default content pane being a JPanel.
        contentPane = (JPanel) this.getContentPane();
        contentPane.setLayout(borderLayout1);
        // A fixed initial size is set directly; the frame is never packed.
        this.setSize(new Dimension(800, 600));
        this.setTitle("ACME Graphics Panel Test");

        // Raised bevel borders set the two stacked plots apart inside the grid.
        testArea1.setBorder(BorderFactory.createRaisedBevelBorder());
        testArea2.setBorder(BorderFactory.createRaisedBevelBorder());

        indexSelect.setToolTipText("Select the function to run");
        runButton.setIcon(image3);
        runButton.addActionListener(new KGraphicTestFrame_runButton_actionAdapter(
            this));
        runButton.setToolTipText("Run the selected test");
        aboutButton.setIcon(image4);
        aboutButton
            .addActionListener(new KGraphicTestFrame_aboutButton_actionAdapter(
            this));
        aboutButton.setToolTipText("Help");
        statusBar.setBackground(Color.black);
        statusBar.setForeground(Color.red);
        statusBar.setText("Ready");
        // jPanel2 uses its own BorderLayout so the status bar can be placed at its bottom edge.
        jPanel2.setLayout(borderLayout3);
        contentPane.add(toolBar, BorderLayout.NORTH);
        toolBar.add(runButton);
        toolBar.add(indexSelect);
        toolBar.add(aboutButton);
        // One column and two rows stack the panels vertically; the add order below puts testArea1
        // on top and testArea2 underneath.
        gridLayout.setColumns(1);
        gridLayout.setRows(2);
        gridLayout.setVgap(5);
        graphicPane.setLayout(gridLayout);
        graphicPane.add(testArea1, null);
        graphicPane.add(testArea2, null);

        contentPane.add(graphicPane, BorderLayout.CENTER);
        contentPane.add(jPanel2, BorderLayout.SOUTH);
        jPanel2.add(statusBar, BorderLayout.SOUTH);
        // Passing -1 fills the list and then clears the selection, so the run button reports an
        // error until the user picks an entry.
        updateIndexSelection( -1);

    } //jbInit()

    ////////////////////////////////////////////////////////////////////
    //              Fill the combo and set its index                  //
    ////////////////////////////////////////////////////////////////////

    void updateIndexSelection(int indexNumber) {
        // The list is rebuilt only when indexNumber is below KDMSIndexDlg.getIndexCount(); for the
        // -1 used at startup that holds whenever the count is zero or more.
        if (indexNumber < KDMSIndexDlg.getIndexCount()) {
            // Clearing first keeps repeated calls from adding each entry again.
            indexSelect.removeAllItems();
            // Entries are added in numeric order, so position k in the combo holds the label
            // starting with k, and setSelectedIndex(k) selects test k.
            indexSelect.addItem("0 - Basic plot");
            indexSelect.addItem("1 - Zoom in X");
            indexSelect.addItem("2 - Zoom out X");
            indexSelect.addItem("3 - Pan up");
            indexSelect.addItem("4 - Pan down");
            indexSelect.addItem("5 - Pan left");
            indexSelect.addItem("6 - Pan right");
            indexSelect.addItem("7 - Toggle DAC mode");
            indexSelect.addItem("8 - Toggle Grid mode");
            indexSelect.addItem("9 - Zoom in Y");
            indexSelect.addItem("10 - Zoom out Y");
            indexSelect.addItem("11 - Mean remove");
            indexSelect.addItem("12 - Negate display");
            indexSelect.addItem("13 - Autoscale Linear Y");
            indexSelect.addItem("14 - Toggle alternate data");
            indexSelect.addItem("15 - Toggle log X");
            indexSelect.addItem("16 - Toggle log Y");
            indexSelect.addItem("17 - Autoscale Log Y");
            indexSelect.addItem("18 - Autoscale Log X");
            indexSelect.addItem("19 - Toggle frequency/period");
            indexSelect.addItem("20 - Toggle zoom");
            indexSelect.addItem("21 - Toggle volts/g");
            indexSelect.addItem("22 - Toggle mouse edit");
            indexSelect.addItem("23 - Print first panel");
            indexSelect.addItem("24 - Print both panels");
            indexSelect.addItem("25 - Print whole graphic pane");
            indexSelect.addItem("26 - Print whole graphic pane (2 copies)");
            indexSelect.addItem("27 - Toggle dashed lines");
            indexSelect.addItem("28 - Toggle circle mode");
            indexSelect.addItem("29 - No top titles");
            indexSelect.addItem("30 - One top title");
            indexSelect.addItem("31 - Two top titles");
            indexSelect.addItem("32 - No bottom titles");
            indexSelect.addItem("33 - One bottom title");
            indexSelect.addItem("34 - Two bottom titles");
            indexSelect.addItem("35 - Three bottom titles");

            // An index of -1 leaves nothing selected; a value at or past the item count would
            // throw from JComboBox.
            indexSelect.setSelectedIndex(indexNumber);

        }
        // Recorded whether or not the list was rebuilt.
        _indexRunIndex = indexNumber;
    }

    /**
     * Runs the test chosen in the combo against both panels, updating the static limits and flags
     * where the test toggles or rescales something, and usually ends with a repaint of both
     * panels.
     */
    void runButton_actionPerformed(ActionEvent e) {
        //find out which index is selected
        if (indexSelect.getSelectedIndex() < 0) {
            // With no selection nothing is parsed; the user is told to pick an entry and the
            // method returns.
            GUI.error("You must first select an index before you can do something!");
            return;
        }

        //the leading number of the selected item picks the test
        int myIndex = Misc.atoi( (String) indexSelect.getSelectedItem());

        // Numbers with no matching case fall through the switch and do nothing, since there is no
        // default branch.
        switch (myIndex) {
            // Asks for an event file, requires at least two channels, copies the first two into
            // arrays, configures both panels, builds their FFT data and sets the starting limits.
            case 0: {
                //load a ALTUS EVT file
                JFileChooser chooser = new JFileChooser(".");
                chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
                chooser.setDialogTitle("Open an Altus EVT file");
                ExtFileFilter extFileFilter = new ExtFileFilter(".evt");

                chooser.setFileFilter(extFileFilter);

                if (chooser.showOpenDialog(this) ==
                    JFileChooser.APPROVE_OPTION) {
                    String myOpenFile = chooser.getSelectedFile().getPath();
                    // The check ignores case, so "RUN.EVT" is kept as is while "run1" becomes
                    // "run1.evt".
                    if (!myOpenFile.toLowerCase().endsWith(".evt")) {
                        myOpenFile += ".evt";
                    }
                    // Declared outside the try because the code after the try block still reads
                    // from it.
                    GenericEvent eventFile = null;
                    try {
                        eventFile = new GenericEvent();
                        // The file must both load and yield its time series; each failure shows a
                        // message and the break leaves the whole switch, so the panels keep their
                        // old contents.
                        if (eventFile.loadFromFile(myOpenFile)) {

                            // readTimeSeriesFromFile writes any error text into this buffer, which
                            // is shown if the read fails.
                            StringBuffer errors = new StringBuffer();
                            if (eventFile.readTimeSeriesFromFile(myOpenFile,
                                errors)) {
                                // Fewer than two used channels would leave nothing for the second
                                // panel, so the demo stops here.
                                if (eventFile.getUsedChannels() < 2) {
                                    GUI.error("** This demo needs two channels **");
                                    break;
                                }
                            }
                            else {
                                GUI.error("* " + errors.toString());
                                break;
                            }
                        }
                        else {
                            GUI.error("** Can't open input file! **");
                            break;
                        }
                    }
                    catch (IOException ex5) {
                        // An I/O failure during loading is reported like a failed open and ends
                        // the case the same way.
                        GUI.error("** Can't open input file! **");
                        break;
                    }

                    //===============================================================================================================================
                    //fill data to testArea direct from double[][]
                    int samplesPerSecond = eventFile.getSampleRate();
                    int points = eventFile.getScanCount();
                    // Row 0 gets channel 0 and row 1 gets channel 1, read scan by scan through
                    // getEvtData(channel, scan).
                    double[][] exampleData = new double[2][points];
                    for (int j = 0; j < points; j++) { //copy the first two channels
                        exampleData[0][j] = eventFile.getEvtData(0, j);
                        exampleData[1][j] = eventFile.getEvtData(1, j);
                    }
                    Font titleFont = new Font("Dialog", Font.BOLD, 14);
                    Font legendFont = new Font("Dialog", Font.BOLD, 10);

                    // Black background with green data and white titles is the same scheme case 12
                    // restores when its negative mode is turned off.
                    testArea1.setBackground(Color.black);
                    testArea1.setDataColor(0, Color.green);
                    testArea1.setBottomTitle("Time (sec)", titleFont,
                                             Color.white);
                    testArea1.setLeftTitle("Volts", titleFont, Color.white);
                    // Only testArea1 gets the three-entry extended right legend.
                    testArea1.extendedRightLegendFont(titleFont, Color.white);
                    String[] testLegend = {
                        "ABC", "DEF", "GHIJLK"};
                    testArea1.setExtendedRightLegend(testLegend);
                    testArea1.setSps(samplesPerSecond);
                    testArea1.setAxisLegends(titleFont, legendFont, Color.white,
                                             Color.gray);
                    // The same axis format case 14 restores for the time view and case 21 restores
                    // for volts.
                    testArea1.setYAxisFormat(0.001, 6);
                    // Matches the static zoom flag's starting value of true.
                    testArea1.setZoom(true);

                    testArea2.setBackground(Color.black);
                    testArea2.setDataColor(0, Color.green);
                    testArea2.setBottomTitle("Time (sec)", titleFont,
                                             Color.white);
                    testArea2.setLeftTitle("Volts", titleFont, Color.white);
                    testArea2.setSps(samplesPerSecond);
                    testArea2.setAxisLegends(titleFont, legendFont, Color.white,
                                             Color.gray);
                    testArea2.setYAxisFormat(0.001, 6);

                    testArea2.setZoom(true);
                    //set data for the testArea
                    DataSet myDataSet = new DataSet(exampleData[0]);
                    testArea1.setDataSet(0, myDataSet);
                    DataSet myDataSet2 = new DataSet(exampleData[1]);
                    testArea2.setDataSet(0, myDataSet2);

                    //lets create fft on the fly
                    FFTDataSet myFFTDataSet = new FFTDataSet(exampleData[0],
                        samplesPerSecond);
                    myFFTDataSet.sensitivity(1000);
                    int fftPoints = myFFTDataSet.fftPoints();
                    double[] myPeriod = new double[fftPoints];
                    double[] myFFT = new double[fftPoints];
                    for (int k = 0; k < fftPoints; k++) {
                        myPeriod[k] = myFFTDataSet.fftFreqAt(k); //fft freq-scale
                        myFFT[k] = myFFTDataSet.fftValueAt(k); //fft value
                    }

                    //set data for the fft (frequency scale)
                    DataSet myFreqDataSet = new DataSet(myPeriod);
                    // The frequency set serves as the x scale for the alternate data when the
                    // panel is switched to the FFT view.
                    testArea1.setFrequencyDataSet(0, myFreqDataSet);

                    //set the alternate data
                    DataSet myAlternateDataSet = new DataSet(myFFT);
                    testArea1.setAlternateDataSet(0, myAlternateDataSet);

                    //lets create fft on the fly
                    FFTDataSet myFFTDataSet2 = new FFTDataSet(exampleData[1],
                        samplesPerSecond);
                    myFFTDataSet2.sensitivity(1000);
                    int fftPoints2 = myFFTDataSet2.fftPoints();
                    double[] myPeriod2 = new double[fftPoints2];
                    double[] myFFT2 = new double[fftPoints2];
                    for (int k = 0; k < fftPoints2; k++) {
                        myPeriod2[k] = myFFTDataSet2.fftFreqAt(k); //fft freq-scale
                        myFFT2[k] = myFFTDataSet2.fftValueAt(k); //fft value
                    }
                    //set data for the fft (frequency scale)
                    DataSet myFreqDataSet2 = new DataSet(myPeriod2);
                    testArea2.setFrequencyDataSet(0, myFreqDataSet2);
                    DataSet myAlternateDataSet2 = new DataSet(myFFT2);
                    testArea2.setAlternateDataSet(0, myAlternateDataSet2);

                    // The x limits span sample indices rather than seconds; a file with 2000 scans
                    // gives left 0 and right 2000, with the y range fixed at +2500..-2500.
                    left = 0;
                    right = points;
                    top = 2500;
                    bottom = -2500;
                    testArea1.setLinearDataLimits(left, top, right, bottom);
                    testArea2.setLinearDataLimits(left, top, right, bottom);

                    //===============================================================================================================================
                    // key callbacks for both panels
                    testArea1.setKeyPressCallback(new KeyPressCallback1(
                        testArea1));
                    testArea2.setKeyPressCallback(new KeyPressCallback2(
                        testArea2));

                    //===============================================================================================================================
                    //blit out
                    testArea1.repaint();
                    testArea2.repaint();
                    //release
                    eventFile.cleanupBeforeExit();
                }

            }
                break;
            case 1: {
                // Shrinks the x range by 10 units at each end; 0..2000 becomes 10..1990.
                left += 10;
                right -= 10;
                testArea1.setLinearDataLimits(left, top, right, bottom);
                testArea2.setLinearDataLimits(left, top, right, bottom);
                testArea1.repaint();
                testArea2.repaint();
            }
                break;
            case 2: {
                // Widens the x range by 10 units at each end; 0..2000 becomes -10..2010.
                left -= 10;
                right += 10;
                testArea1.setLinearDataLimits(left, top, right, bottom);
                testArea2.setLinearDataLimits(left, top, right, bottom);
                testArea1.repaint();
                testArea2.repaint();
            }
                break;

            case 3: {
                // relativeLinearPan moves the panel's view without updating the static limits, so
                // a later zoom case resets the view from those limits and drops the pan.
                testArea1.relativeLinearPan(0, 10);
                testArea2.relativeLinearPan(0, 10);
                testArea1.repaint();
                testArea2.repaint();
            }
                break;

            case 4: {
                testArea1.relativeLinearPan(0, -10);
                testArea2.relativeLinearPan(0, -10);
                testArea1.repaint();
                testArea2.repaint();
            }
                break;

            case 5: {
                testArea1.relativeLinearPan( -10, 0);
                testArea2.relativeLinearPan( -10, 0);
                testArea1.repaint();
                testArea2.repaint();
            }
                break;

            case 6: {
                testArea1.relativeLinearPan(10, 0);
                testArea2.relativeLinearPan(10, 0);
                testArea1.repaint();
                testArea2.repaint();
            }
                break;

            case 7: {
                // The flag flips first and the same new value goes to both panels so they stay in
                // step.
                dacMode = !dacMode;
                testArea1.setDacMode(dacMode);
                testArea2.setDacMode(dacMode);
                testArea1.repaint();
                testArea2.repaint();
            }
                break;

            case 8: {
                gridMode = !gridMode;
                testArea1.setGridMode(gridMode);
                testArea2.setGridMode(gridMode);
                testArea1.repaint();
                testArea2.repaint();
            }
                break;

            case 9: {
                // Halving both y limits zooms in about zero: +2500..-2500 becomes +1250..-1250.
                bottom /= 2;
                top /= 2;
                testArea1.setLinearDataLimits(left, top, right, bottom);
                testArea2.setLinearDataLimits(left, top, right, bottom);
                testArea1.repaint();
                testArea2.repaint();
            }
                break;

            case 10: {
                // Doubling both y limits zooms out about zero: +2500..-2500 becomes +5000..-5000.
                top *= 2;
                bottom *= 2;
                testArea1.setLinearDataLimits(left, top, right, bottom);
                testArea2.setLinearDataLimits(left, top, right, bottom);
                testArea1.repaint();
                testArea2.repaint();
            }
                break;

            case 11: {
                // Works on each panel's slot 0 data set, whichever set case 0 last installed
                // there.
                testArea1.dataSet(0).removeMean();
                testArea2.dataSet(0).removeMean();
                testArea1.repaint();
                testArea2.repaint();
                break;
            }

            case 12: {
                // Switches between a white scheme with blue data and a red zoom color, and the
                // black scheme with green data and a blue zoom color; fonts are built fresh in
                // each branch.
                negative = !negative;
                if (negative) {
                    Font titleFont = new Font("Dialog", Font.BOLD, 14);
                    Font legendFont = new Font("Dialog", Font.BOLD, 10);

                    testArea1.setBackground(Color.white);
                    testArea1.setDataColor(0, Color.blue);
                    testArea1.setZoomColor(Color.red);
                    testArea1.setBottomTitle("Time (sec)", titleFont,
                                             Color.black);
                    testArea1.setLeftTitle("Volts", titleFont, Color.black);
                    testArea1.setAxisLegends(titleFont, legendFont, Color.black,
                                             Color.gray);

                    testArea2.setBackground(Color.white);
                    testArea2.setDataColor(0, Color.blue);
                    testArea2.setZoomColor(Color.red);
                    testArea2.setBottomTitle("Time (sec)", titleFont,
                                             Color.black);
                    testArea2.setLeftTitle("Volts", titleFont, Color.black);
                    testArea2.setAxisLegends(titleFont, legendFont, Color.black,
                                             Color.gray);
                }
                else {
                    Font titleFont = new Font("Dialog", Font.BOLD, 14);
                    Font legendFont = new Font("Dialog", Font.BOLD, 10);

                    testArea1.setBackground(Color.black);
                    testArea1.setDataColor(0, Color.green);
                    testArea1.setZoomColor(Color.blue);
                    testArea1.setBottomTitle("Time (sec)", titleFont,
                                             Color.white);
                    testArea1.setLeftTitle("Volts", titleFont, Color.white);
                    testArea1.setAxisLegends(titleFont, legendFont, Color.white,
                                             Color.gray);

                    testArea2.setBackground(Color.black);
                    testArea2.setDataColor(0, Color.green);
                    testArea2.setZoomColor(Color.blue);
                    testArea2.setBottomTitle("Time (sec)", titleFont,
                                             Color.white);
                    testArea2.setLeftTitle("Volts", titleFont, Color.white);
                    testArea2.setAxisLegends(titleFont, legendFont, Color.white,
                                             Color.gray);

                }
                testArea1.repaint();
                testArea2.repaint();
            }
                break;

            case 13: {
                // Autoscaling is done inside each panel, and the static limits are not changed, so
                // a later zoom case falls back to the old limits.
                testArea1.autoScaleLinearY(1);
                testArea2.autoScaleLinearY(1);
                testArea1.repaint();
                testArea2.repaint();
            }
                break;

            case 14: {
                // Turning alternate off restores the time view, with x from 0 to the upper panel's
                // slot 0 point count and y at +2500..-2500. Turning it on takes x from the first
                // and last frequency values and y from the FFT's max and min peaks, all read from
                // testArea1 and applied to both panels.
                alternate = !alternate;
                testArea1.setAlternate(alternate);
                testArea2.setAlternate(alternate);
                if (!alternate) {
                    left = 0;
                    right = testArea1.dataSet(0).points();
                    top = 2500;
                    bottom = -2500;
                    Font titleFont = new Font("Dialog", Font.BOLD, 14);
                    testArea1.setBottomTitle("Time (sec)", titleFont,
                                             Color.white);
                    testArea1.setLeftTitle("Volts", titleFont, Color.white);
                    testArea2.setBottomTitle("Time (sec)", titleFont,
                                             Color.white);
                    testArea2.setLeftTitle("Volts", titleFont, Color.white);
                    testArea1.setYAxisFormat(0.001, 6);
                    testArea2.setYAxisFormat(0.001, 6);
                }
                else {
                    // The point count gives the index of the last frequency value; a set running
                    // from 0 to 500 Hz gives left 0 and right 500.
                    int fftpoints = testArea1.frequencyDataSet(0, 0).points();
                    left = testArea1.frequencyDataSet(0, 0).valueAt(0);
                    right = testArea1.frequencyDataSet(0, 0).valueAt(fftpoints -
                        1);
                    top = testArea1.alternateDataSet(0, 0).maxPeak();
                    bottom = testArea1.alternateDataSet(0, 0).minPeak();
                    Font titleFont = new Font("Dialog", Font.BOLD, 14);
                    testArea1.setBottomTitle("Frequency (Hz)", titleFont,
                                             Color.white);
                    testArea1.setLeftTitle("FFT v/Hz", titleFont, Color.white);
                    testArea2.setBottomTitle("Frequency (Hz)", titleFont,
                                             Color.white);
                    testArea2.setLeftTitle("FFT v/Hz", titleFont, Color.white);
                    testArea1.setYAxisFormat(1, 8);
                    testArea2.setYAxisFormat(1, 8);
                    // The FFT view always starts in frequency units here, whatever the periods
                    // flag holds.
                    testArea1.setSpectraInPeriods(false);
                    testArea2.setSpectraInPeriods(false);
                }
                // Both branches end by pushing the new limits to both panels.
                testArea1.setLinearDataLimits(left, top, right, bottom);
                testArea2.setLinearDataLimits(left, top, right, bottom);
                testArea1.repaint();
                testArea2.repaint();
            }
                break;

            case 15: {
                logX = !logX;
                // Both flags are passed on each toggle so the other axis keeps its current scale.
                testArea1.setLogLin(logX, logY);
                testArea2.setLogLin(logX, logY);
                testArea1.repaint();
                testArea2.repaint();
            }
                break;

            case 16: {
                logY = !logY;
                testArea1.setLogLin(logX, logY);
                testArea2.setLogLin(logX, logY);
                testArea1.repaint();
                testArea2.repaint();
            }
                break;

            case 17: {
                // Log autoscaling is left to the panels, and the static linear limits are not
                // touched.
                testArea1.autoScaleLogY();
                testArea2.autoScaleLogY();
                testArea1.repaint();
                testArea2.repaint();
            }
                break;

            case 18: {
                testArea1.autoScaleLogX();
                testArea2.autoScaleLogX();
                testArea1.repaint();
                testArea2.repaint();
            }
                break;

            case 19: {
                // Only the spectra's x units and the bottom title change; the limits stay as they
                // were.
                periods = !periods;
                testArea1.setSpectraInPeriods(periods);
                testArea2.setSpectraInPeriods(periods);
                if (!periods) {
                    Font titleFont = new Font("Dialog", Font.BOLD, 14);
                    testArea1.setBottomTitle("Frequency (Hz)", titleFont,
                                             Color.white);
                    testArea2.setBottomTitle("Frequency (Hz)", titleFont,
                                             Color.white);
                }
                else {
                    Font titleFont = new Font("Dialog", Font.BOLD, 14);
                    testArea1.setBottomTitle("Period (Sec)", titleFont,
                                             Color.white);
                    testArea2.setBottomTitle("Period (Sec)", titleFont,
                                             Color.white);
                }
                testArea1.repaint();
                testArea2.repaint();
            }
                break;

            case 20: {
                // Turning zoom on or off also clears the mouse edit flag, but no repaint is
                // requested here.
                zoom = !zoom;
                mouseedit = false;
                testArea1.setZoom(zoom);
                testArea2.setZoom(zoom);
            }
                break;

            case 21: {
                // The left title and axis format depend on both flags: FFT views use "FFT g/Hz"
                // with (.8, 8) or "FFT v/Hz" with (1, 8), and time views use "g" with (.8e-3, 6)
                // or "Volts" with (1e-3, 6).
                volts = !volts;
                if (!volts) {
                    Font titleFont = new Font("Dialog", Font.BOLD, 14);
                    if (alternate) {
                        testArea1.setLeftTitle("FFT g/Hz", titleFont,
                                               Color.white);
                        testArea2.setLeftTitle("FFT g/Hz", titleFont,
                                               Color.white);
                        testArea1.setYAxisFormat(.8, 8);
                        testArea2.setYAxisFormat(.8, 8);
                    }
                    else {
                        testArea1.setLeftTitle("g", titleFont, Color.white);
                        testArea2.setLeftTitle("g", titleFont, Color.white);
                        testArea1.setYAxisFormat(.8e-3, 6);
                        testArea2.setYAxisFormat(.8e-3, 6);
                    }
                }
                else {
                    Font titleFont = new Font("Dialog", Font.BOLD, 14);
                    if (alternate) {
                        testArea1.setLeftTitle("FFT v/Hz", titleFont,
                                               Color.white);
                        testArea2.setLeftTitle("FFT v/Hz", titleFont,
                                               Color.white);
                        testArea1.setYAxisFormat(1, 8);
                        testArea2.setYAxisFormat(1, 8);
                    }
                    else {
                        testArea1.setLeftTitle("Volts", titleFont, Color.white);
                        testArea2.setLeftTitle("Volts", titleFont, Color.white);
                        testArea1.setYAxisFormat(1e-3, 6);
                        testArea2.setYAxisFormat(1e-3, 6);
                    }
                }
                testArea1.repaint();
                testArea2.repaint();
            }
                break;

            case 22: {
                // Entering or leaving mouse edit also clears the zoom flag, keeping the two
                // exclusive in this frame's state.
                mouseedit = !mouseedit;
                zoom = false;
                testArea1.setMouseEdit(mouseedit);
                testArea2.setMouseEdit(mouseedit);
                testArea1.repaint();
                testArea2.repaint();
            }
                break;

            case 23: {
                // print testArea1
                PrintJob pjob = getToolkit().getPrintJob(this, "My Print Job",
                    null);

                // getPrintJob returns null when the print dialog is cancelled, and then nothing is
                // printed.
                if (pjob != null) {
                    // Case 24 passes false for its first panel and true for its last in the same
                    // job; this single-panel print passes true.
                    testArea1.printMyPane(pjob, true);
                }
            }
                break;

            case 24: {
                // print testArea1 and testArea2
                PrintJob pjob = getToolkit().getPrintJob(this, "My Print Job 2",
                    null);

                if (pjob != null) {
                    // Both panels go through one job: the first call passes false and the final
                    // call passes true.
                    testArea1.printMyPane(pjob, false);
                    testArea2.printMyPane(pjob, true);
                }
            }
                break;

            case 25: {
                // print both panels through the graphic pane
                PrintJob pjob = getToolkit().getPrintJob(this,
                    "My BIG Print Job", null);
                if (pjob != null) {
                    // The order is setup, one printGraphic per panel, then completion.
                    graphicPane.printJobSetup(pjob);
                    graphicPane.printGraphic(testArea1);
                    graphicPane.printGraphic(testArea2);
                    graphicPane.printJobCompleted(pjob, true);
                }
            }
                break;

            case 26: {
                // print both panels through the graphic pane, twice
                PrintJob pjob = getToolkit().getPrintJob(this,
                    "My BIG Print Job", null);

                if (pjob != null) {
                    // The same PrintJob is set up and completed twice; the first completion passes
                    // false and the last passes true, giving two copies in one job.
                    graphicPane.printJobSetup(pjob);
                    graphicPane.printGraphic(testArea1);
                    graphicPane.printGraphic(testArea2);
                    graphicPane.printJobCompleted(pjob, false);
                    graphicPane.printJobSetup(pjob);
                    graphicPane.printGraphic(testArea1);
                    graphicPane.printGraphic(testArea2);
                    graphicPane.printJobCompleted(pjob, true);
                }
            }
                break;

            case 27: { //toggle dashing lines
                dashedLines = !dashedLines;
                if (dashedLines) {
                    // Applies to data slot 0 on each panel; a value of 0 turns dashing off again.
                    testArea1.setLineDashing(0, 5);
                    testArea2.setLineDashing(0, 5);
                }
                else {
                    testArea1.setLineDashing(0, 0);
                    testArea2.setLineDashing(0, 0);
                }
                testArea1.repaint();
                testArea2.repaint();
            }
                break;

            case 28: { //toggle circle mode
                circleMode = !circleMode;
                if (circleMode) {
                    // Slot 0 gets circles of 20 when on and 0 when off.
                    testArea1.setCircleMode(0, 20);
                    testArea2.setCircleMode(0, 20);
                }
                else {
                    testArea1.setCircleMode(0, 0);
                    testArea2.setCircleMode(0, 0);
                }
                testArea1.repaint();
                testArea2.repaint();
            }
                break;

            case 29: {
                Font titleFont = new Font("Dialog", Font.BOLD, 14);
                // Passing null text, font and color removes the top title from the lower panel.
                testArea2.setTopTitle(null, null, null);
                testArea2.repaint();
            }
                break;

            case 30: {
                Font titleFont = new Font("Dialog", Font.BOLD, 14);
                // Sets only the first top title; a second title set by case 31 is not cleared
                // here.
                testArea2.setTopTitle("Title 1", titleFont, Color.white);
                testArea2.repaint();
            }
                break;

            case 31: {
                Font titleFont = new Font("Dialog", Font.BOLD, 14);
                testArea2.setTopTitle("Title 1", titleFont, Color.white);
                // The second top title uses its own setter and is drawn together with the first.
                testArea2.setTopTitle2("Title 2",
                                       titleFont,
                                       Color.white);
                testArea2.repaint();
            }
                break;

            case 32: {
                Font titleFont = new Font("Dialog", Font.BOLD, 14);
                // Null arguments remove the bottom title from the lower panel, including the "Time
                // (sec)" title that case 0 set.
                testArea2.setBottomTitle(null, null, null);
                testArea2.repaint();
            }
                break;

            case 33: {
                Font titleFont = new Font("Dialog", Font.BOLD, 14);
                // Sets only the first bottom title; second or third titles from cases 34 and 35
                // are left in place.
                testArea2.setBottomTitle("Bottom Title 1", titleFont,
                                         Color.white);
                testArea2.repaint();
            }
                break;

            case 34: {
                Font titleFont = new Font("Dialog", Font.BOLD, 14);
                testArea2.setBottomTitle("Bottom Title 1", titleFont,
                                         Color.white);
                testArea2.setBottomTitle2("Bottom Title 2",
                                          titleFont,
                                          Color.white);
                testArea2.repaint();
            }
                break;

            case 35: {
                Font titleFont = new Font("Dialog", Font.BOLD, 14);
                testArea2.setBottomTitle("Bottom Title 1", titleFont,
                                         Color.white);
                testArea2.setBottomTitle2("Bottom Title 2",
                                          titleFont,
                                          Color.white);
                // The third bottom title uses its own setter, after the first two are set.
                testArea2.setBottomTitle3("Bottom Title 3",
                                          titleFont,
                                          Color.white);
                testArea2.repaint();
            }
                break;

        } //switch
    } //runButton_actionPerformed

    //File | Exit action performed

    public void fileExit_actionPerformed(ActionEvent e) {
        // System.exit runs after exitApp so the VM still ends if exitApp returns.
        KGraphicTest.exitApp();
        System.exit(0); // just to make sure exit
    }

    //Overridden so we can exit when window is closed

    protected void processWindowEvent(WindowEvent e) {
        // The superclass handles the event first, so registered window listeners run before the
        // application exits on WINDOW_CLOSING.
        super.processWindowEvent(e);
        if (e.getID() == WindowEvent.WINDOW_CLOSING) {
            KGraphicTest.exitApp();
            System.exit(0); // just to make sure exit
        }
    }

    /* Others helper subroutines */

    void aboutButton_actionPerformed(ActionEvent e) {
        GUI.info(
            "ACME Graphic Panel Test - v0.001\nCopyright (c) 2005, Acme Instruments, Inc.");
    }

    void statusMsg(String statusMsg) {
        // Replaces the whole status text, including the initial "Ready".
        statusBar.setText(statusMsg);
    }
}
