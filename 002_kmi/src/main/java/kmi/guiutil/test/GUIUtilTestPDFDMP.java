/*
 * Writes text_dmp.pdf through KPdfWriter with mixed fonts, alignments, page settings and two
 * tables, while a Swing window shows two text pages. Font, alignment and page-break settings are
 * issued before the printPdfPage or table call that follows them. Each table is built with
 * makeTable, then cellFont and cellColor calls placed ahead of the tableCell calls, then addTable.
 * Bookmarks mark the first text, both tables and the second text page, and the document is closed
 * last, before exit.
 */
package kmi.guiutil.test;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Insets;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.UIManager;
import javax.swing.border.EtchedBorder;

import kmi.guiutil.KPdfWriter;
import kmi.guiutil.KPrintPanel;
import kmi.guiutil.KTextPanel;
import kmi.tools.Misc;

public class GUIUtilTestPDFDMP {
 private static final String EOL = System.getProperty("line.separator");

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
    // Opened with two extra true flags, before any page, font or table call.
    ePdfDoc.initDoc(new String("text_dmp.pdf"), true, true);
    System.out.println(" opened text_dmp.pdf");

    // layout components into frame

    BorderLayout cBoundLayout = new BorderLayout();
    JFrame eFrame = new JFrame();
    eFrame.setTitle("guiUtilPDFDMP Test");
    eFrame.setLayout(cBoundLayout);
    eFrame.setMinimumSize(new Dimension(800, 600));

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

    // The first page's text is split into three strings, each printed separately below with its
    // own font.
    String sPage = new String("First" + EOL + EOL);
    String sPage2 = new String("This is a test text string" + EOL);
    String sPage3 = new String("This is a another test text string");
    String sPage4 = new String("Second" + EOL + EOL +"This is a test text string for a new page");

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
    ePdfDoc.setBookmark("first text");

    // testing - output this page in large bold font to test font & size setting
    ePdfDoc.setFont(new Font(Font.FontFamily.HELVETICA, (float)18.0,
                    Font.BOLD));

    // Landscape and setEndPage(false) are set before the first print. setNewPage(false) is added
    // before the second print, and the third print has neither call ahead of it.
    ePdfDoc.setLandscape(true, true);
    ePdfDoc.setEndPage(false);
    ePdfDoc.printPdfPage(sPage);

    // The three pieces use Helvetica 18 bold, Courier 12 normal, and then Courier 10 italic.
    ePdfDoc.setFont(new Font(Font.FontFamily.COURIER, (float)12.0,
                    Font.NORMAL));

    ePdfDoc.setNewPage(false);
    ePdfDoc.setEndPage(false);
    ePdfDoc.printPdfPage(sPage2);

    ePdfDoc.setFont(new Font(Font.FontFamily.COURIER, (float)10.0,
                    Font.ITALIC));

    // Center alignment is set here, and the next alignment call comes only after the first table.
    ePdfDoc.alignment(Element.ALIGN_CENTER);
    ePdfDoc.printPdfPage(sPage3);

    // next screen - big table
    ePdfDoc.setBookmark("table");
    ePdfDoc.setFont(new Font(Font.FontFamily.HELVETICA, (float)18.0,
                    Font.BOLD));

    // setEndPage(false) again comes before the heading print, whose string ends in two EOLs ahead
    // of the table.
    ePdfDoc.setEndPage(false);
    ePdfDoc.printPdfPage(new StringBuffer().append("This is a Big 'ol Table").
                         append(EOL).append(EOL).toString());

    // row and col give the table size; row2 and col2 start at 1 because row 0 and column 0 hold
    // labels.
    int col = 35;
    int row = 20;
    int row2 = 1;
    int col2 = 1;

    // generate table events
    ePdfDoc.makeTable(row, col, 100);
    // cellFont and cellColor are called once, before the header loop, and not again inside it.
    ePdfDoc.cellFont(new Font(Font.FontFamily.HELVETICA, (float)10.0, Font.BOLD,
                     BaseColor.BLACK));
    ePdfDoc.cellColor(BaseColor.LIGHT_GRAY);
    // The header row gets col cells, labelled T1 to T35.
    for(int cC = 0; cC < col; cC++){
      ePdfDoc.tableCell(new StringBuffer().append("T").append(cC + 1).toString());
    }
    // Rows 1 to 19 each get one R label cell plus cells for iI 1 to 34, which is 35 cells per row,
    // so together with the header the loops emit 20 × 35 = 700 cells.
    for (int rR = row2; rR < row; rR++) {
      ePdfDoc.cellFont(new Font(Font.FontFamily.HELVETICA, (float)10.0, Font.BOLD,
                       BaseColor.BLACK));
      ePdfDoc.cellColor(BaseColor.LIGHT_GRAY);
      ePdfDoc.tableCell(new StringBuffer().append("R").append(rR).toString());
      for (int iI = col2; iI < col; iI++) {
	// Cells where the row equals the column form the diagonal and are set to 8-point black on
	// yellow; all others are 8-point red on white. For example, row 3 gives a yellow "3,3" cell.
	if (rR == iI) {
	  ePdfDoc.cellFont(new Font(Font.FontFamily.HELVETICA, (float)8.0, Font.NORMAL, 
                           BaseColor.BLACK));
	  ePdfDoc.cellColor(BaseColor.YELLOW);
	}
	else {
	  ePdfDoc.cellFont(new Font(Font.FontFamily.HELVETICA, (float)8.0, Font.NORMAL, 
                           BaseColor.RED));
	  ePdfDoc.cellColor(BaseColor.WHITE);
	}
	// The cell text is "row,column", for example "3,7".
	ePdfDoc.tableCell(new StringBuffer().append("").append(rR).append(",").
                          append(iI).toString());
      }
    }
    // addTable comes after the last tableCell of this table.
    ePdfDoc.addTable();

    // test second table in document
    ePdfDoc.alignment(Element.ALIGN_LEFT);

    // next screen - second table
    ePdfDoc.setBookmark("table2");
    ePdfDoc.setFont(new Font(Font.FontFamily.HELVETICA, (float)18.0,
                    Font.BOLD));

    ePdfDoc.setEndPage(false);
    ePdfDoc.printPdfPage(new StringBuffer().append("This is a Different Table").
                         append(EOL).append(EOL).toString());

    col = 30;
    row = 20;
    row2 = 1;
    col2 = 1;

    // generate table events
    ePdfDoc.makeTable(row, col, -1);

    // set left, right, or center
    ePdfDoc.tableAlign(Element.ALIGN_LEFT);

    ePdfDoc.cellFont(new Font(Font.FontFamily.HELVETICA, (float)10.0, Font.BOLD,
                     BaseColor.BLACK));
    ePdfDoc.cellColor(BaseColor.LIGHT_GRAY);
    // The header loop stops at col - 1, giving 29 cells, T1 to T29; only T1 is passed the extra
    // right-alignment argument.
    for(int cC2 = 0; cC2 < col -1; cC2++) {
      if (cC2 == 0){
        // set alignment for cell
        ePdfDoc.tableCell(new StringBuffer().append("T").append(cC2 + 1).toString(),
                          Element.ALIGN_RIGHT);
      }
      else {
        ePdfDoc.tableCell(new StringBuffer().append("T").append(cC2 + 1).toString());
      }
    }
    for (int rR = row2; rR < row; rR++) {
      ePdfDoc.cellFont(new Font(Font.FontFamily.HELVETICA, (float)10.0, Font.BOLD,
                       BaseColor.BLACK));
      ePdfDoc.cellColor(BaseColor.LIGHT_GRAY);
      ePdfDoc.tableCell(new StringBuffer().append("R").append(rR).toString(),
                        Element.ALIGN_RIGHT);
      // Each row gets its right-aligned R label plus cells for iI 1 to 28, which is 29 cells per
      // row, the same count as the header.
      for (int iI = col2; iI < col -1 ; iI++) {
	if (rR == iI) {
	  ePdfDoc.cellFont(new Font(Font.FontFamily.HELVETICA, (float)8.0, Font.NORMAL,
                           BaseColor.BLACK));
	  ePdfDoc.cellColor(BaseColor.YELLOW);
	}
	else {
	  ePdfDoc.cellFont(new Font(Font.FontFamily.HELVETICA, (float)8.0, Font.NORMAL,
                           BaseColor.RED));
	  ePdfDoc.cellColor(BaseColor.WHITE);
	}
	ePdfDoc.tableCell(new StringBuffer().append("").append(rR).append(",").
                          append(iI).toString());
      }
    }
    ePdfDoc.addTable();
    System.out.println(" printed 1st text page");
    Misc.sleep(5000);

    System.out.println("  start second text page");
    _tPane[1].setBody(sPage4);
    _tPane[1].setText(_tPane[1].getBody());
    ePrintPanel.removeAll();
    eActivePanel.removeAll();
    ePrintPanel.add(new JScrollPane(_tPane[1]), null);
    eActivePanel.add(ePrintPanel);
    _tPane[1].repaint();
    eFrame.validate();
    System.out.println("  _tPane[1].repaint(), aFrame.validate()");
    ePdfDoc.setBookmark("second text");

    // testing - output next page in normal font
    ePdfDoc.alignment(Element.ALIGN_LEFT);
    // Left alignment and Courier 12 are set before the last page, and no setEndPage(false) call
    // comes before this print.
    ePdfDoc.setFont(new Font(Font.FontFamily.COURIER, (float)12.0,
                    Font.NORMAL));

    ePdfDoc.printPdfPage(sPage4);
    System.out.println(" printed 2nd text page");
    Misc.sleep(5000);

    System.out.println("   close PDF document");
    // The document is closed after the last page and before the exit.
    ePdfDoc.close();

    // Exit nicely.
    System.exit(0);
  }
}
