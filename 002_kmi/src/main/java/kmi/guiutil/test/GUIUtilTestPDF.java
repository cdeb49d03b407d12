/*
 * Builds a Swing window and a PDF document side by side, showing three pages on screen and writing
 * each to text.pdf through KPdfWriter. The two text pages go into KTextPanels on screen and are
 * passed to printPdfPage as strings. The third page is a KGraphicPanel plot built from two
 * ten-point arrays, and it is written by passing the print panel itself. Each page follows the
 * same order: swap the panel contents, validate the frame, set a bookmark, print, then pause five
 * seconds. The document is opened first with initDoc and closed last, before exit.
 */
package kmi.guiutil.test;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.UIManager;
import javax.swing.border.EtchedBorder;

import kmi.guiutil.KGraphicPanel;
import kmi.guiutil.KPdfWriter;
import kmi.guiutil.KPrintPanel;
import kmi.guiutil.KTextPanel;
import kmi.tools.DataSet;
import kmi.tools.Misc;

public class GUIUtilTestPDF {
 /**
  * The platform line separator, used to build the page strings so that each EOL is one line break
  * on this system.
  */
 private static final String EOL = System.getProperty("line.separator");
  
  /**
   * freq and data are parallel ten-entry arrays; freq rises from 0.5 to 1.0, and data falls from
   * 3.579298 to 2.546921.
   */
  static final double freq[] = {0.5, 0.54, 0.583, 0.6300, 0.6800,
                                0.7350, 0.7940, 0.857, 0.9260, 1.0000};
  static final double data[] = {3.579298, 3.393964, 3.381396, 3.385775, 3.337693,
                                3.226517, 3.103192, 2.943989, 2.742387, 2.546921};

  static final int TEXT1 = 0;
  static final int TEXT2 = 1;
  static final int GRAPHIC = 2;

  /**
  * The usual main method.
  */

  public static void main(String [] a) {

    // Try to make the dialog look like a native dialog.

    try {
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    } catch (Exception e) {}

    // initalize Document 
    KPdfWriter ePdfDoc = new KPdfWriter();
    // The document is opened here, before any setBookmark or printPdfPage call; the relative name
    // places text.pdf in the working directory.
    ePdfDoc.initDoc(new String("text.pdf"));
    System.out.println(" opened text.pdf");

    // layout components into frame

    BorderLayout cBoundLayout = new BorderLayout();
    JFrame eFrame = new JFrame();
    eFrame.setTitle("guiUtilPDF Test");
    eFrame.setLayout(cBoundLayout);
    eFrame.setMinimumSize(new Dimension(800, 600));

    // A 1-by-1 grid gives its single child the whole panel, so each page swapped in fills the
    // window area.
    GridLayout eActiveLayout = new GridLayout(1, 1, 5, 5);
    JPanel eActivePanel = new JPanel();
    eActivePanel.setBorder(new EtchedBorder());
    eActivePanel.setLayout(eActiveLayout);
    eFrame.add(eActivePanel, BorderLayout.CENTER);
    eFrame.validate();
    eFrame.setVisible(true);

    GridLayout eGridLayout = new GridLayout(1, 1, 10, 10);
    KPrintPanel ePrintPanel = new KPrintPanel();
    ePrintPanel.setLayout(eGridLayout);
    eActivePanel.add(ePrintPanel);
    eFrame.validate();
    eFrame.setVisible(true);
    System.out.println("  aFrame - ready for displays");
    Misc.sleep(2000);

    // for testing use static pages from text  
    System.out.println("  start first text screen");

    String sPage = new String("First" + EOL + EOL + "This is a test text string");
    String sPage2 = new String("Second" + EOL + EOL +"This is a test text string for a new page");

    KTextPanel _tPane[] = new KTextPanel[2];
    _tPane[0] = new KTextPanel();
    _tPane[1] = new KTextPanel();
    Insets mInset = new Insets(3, 10, 0, 0);

    _tPane[0].setMargin(mInset);
    _tPane[1].setMargin(mInset);
    System.out.println("  start first text page");
    _tPane[0].setBody(sPage);
    _tPane[0].setText(_tPane[0].getBody());
    ePrintPanel.add(new JScrollPane(_tPane[0]), null);
    eActivePanel.add(ePrintPanel);
    _tPane[0].repaint();
    eFrame.validate();
    System.out.println("  _tPane[0].repaint(), aFrame.validate()");
    // Each page sets its bookmark just before its printPdfPage call, always in that order.
    ePdfDoc.setBookmark("first text");
    ePdfDoc.printPdfPage(sPage);
    System.out.println(" printed 1st text page");
    Misc.sleep(5000);

    // next screen
    System.out.println("  start second text page");
    _tPane[1].setBody(sPage2);
    _tPane[1].setText(_tPane[1].getBody());
    // Both panels are cleared here: removeAll on eActivePanel also detaches ePrintPanel, which is
    // added back two lines below with the new scroll pane inside it.
    ePrintPanel.removeAll();
    eActivePanel.removeAll();
    ePrintPanel.add(new JScrollPane(_tPane[1]), null);
    eActivePanel.add(ePrintPanel);
    _tPane[1].repaint();
    eFrame.validate();
    System.out.println("  _tPane[1].repaint(), aFrame.validate()");
    ePdfDoc.setBookmark("second text");
    ePdfDoc.printPdfPage(sPage2);
    System.out.println(" printed 2nd text page");
    Misc.sleep(5000);

    // build Graphics screen for testing
    System.out.println("  start building KGraphicPanel");

    KGraphicPanel _kP[] = new KGraphicPanel[1];
    _kP[0] = new KGraphicPanel();
    _kP[0].setBorder(BorderFactory.createRaisedBevelBorder());
    _kP[0].setSps(200.0);
    _kP[0].numberOfSeries(2);
    DataSet freq1 = new DataSet(freq);
    DataSet data1 = new DataSet(data);
    System.out.println(new StringBuffer().append(" freq[0] = ").append(freq[0]).toString());
    System.out.println(new StringBuffer().append(" data[0] = ").append(data[0]).toString());

    // The same frequency set is stored under indexes 0 to 3.
    for(int fL = 0; fL < 4; fL++) {
      _kP[0].setFrequencyDataSet(fL, freq1);
    }
    // Index 0 gets freq1 as its data set and data1 as its alternate, and alternate mode is
    // switched on just below.
    _kP[0].setDataSet(0, freq1);
    _kP[0].setAlternateDataSet(0, data1);
    _kP[0].setAlternate(true);
    _kP[0].setAxes(true);
    _kP[0].setSpectraInPeriods(true);
    _kP[0].setLineThickness(0, 2);
    // 0.5 equals the smallest frequency, and 3.9372278 equals 1.1 times the largest data value
    // (3.579298 × 1.1).
    _kP[0].setLinearDataLimits(0.5, 3.9372278000000005, 1.0, 0.0);
    _kP[0].setLogLin(true, false);
    _kP[0].setZoom(false);
    _kP[0].setMouseEdit(false);

    Font titlefont = new Font("Courier", Font.BOLD, 12);
    Font axesfont = new Font("Courier", Font.BOLD, 10);
    // Despite its name, dkRed holds black, so all three titles are drawn in black.
    Color dkRed = Color.black;
    _kP[0].setTopTitle("Sample Velocity Spectra", titlefont, dkRed);
    _kP[0].setLeftTitle("Velocity", titlefont, dkRed);
    _kP[0].setBottomTitle("Bottom Title", titlefont, dkRed);
    _kP[0].setYAxisFormat(0.001, 6);
    _kP[0].setGridMode(true);
    _kP[0].setDacMode(false);
    _kP[0].setBackground(Color.white);
    _kP[0].setDataColor(0, Color.blue);
    _kP[0].setAxisLegends(titlefont, axesfont, Color.black, Color.lightGray);

    // populate the print panel with the graphic for PDF output
    ePrintPanel.removeAll();
    eActivePanel.removeAll();
    // The graphic is added directly, without a scroll pane, and below the whole print panel is
    // passed to printPdfPage instead of a string.
    ePrintPanel.add(_kP[0], null);
    eActivePanel.add(ePrintPanel, BorderLayout.CENTER);
    _kP[0].repaint();
    eFrame.validate();
    System.out.println(" at _kP[0].repaint() and aFrame.validate()");
    ePdfDoc.setBookmark("graphics");
    ePdfDoc.printPdfPage(ePrintPanel);

    Misc.sleep(5000);

    System.out.println("   close PDF document");
    // The document is closed after the final page is printed and before System.exit ends the
    // process.
    ePdfDoc.close();

    // Exit nicely.

    System.exit(0);
  }
}
