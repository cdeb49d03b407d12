/*
 * Builds a PDF with iText by acting as the Document itself. initDoc binds a PdfWriter to this
 * object and an output file, sets page size and margins, opens the document and fetches the root
 * outline. Text pages, tables and Swing panels are then added through shared state fields (font,
 * alignment, page flags, current table and cell style) that setters change between calls.
 * setBookmark arms a one-shot flag that the next page print consumes to add an outline entry.
 */
package kmi.guiutil;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfDestination;
import com.itextpdf.text.pdf.PdfOutline;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfStream;
import com.itextpdf.text.pdf.PdfWriter;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.io.FileOutputStream;

import javax.swing.JPanel;

import kmi.tools.Misc;
import kmi.tools.UserMsg;

public class KPdfWriter extends Document
{
	/**
	 * Null until initDoc succeeds; the panel-printing methods draw through its direct content.
	 */
	PdfWriter writer;
	String cTitle = null;
	/**
	 * Set by setBookmark and cleared by the next page print, which adds the outline entry titled
	 * cTitle.
	 */
	boolean firstBkmrkFlag = false;
  PdfOutline root;
  PdfDestination hide;

	Font _font = null;
	Font _tfont = null;
	BaseColor _bgColor = null;

	boolean _landscape = false;
	boolean _legal = false;
	/**
	 * _endpage asks for a page break after the next paragraph; _newpage asks for one before it.
	 */
	boolean _endpage = true;
	boolean _newpage = true;
	int _align = Element.ALIGN_LEFT;
	PdfPTable _table = null;
	int _rows = -1;
	int _cols = -1;

	public KPdfWriter() {
	}

	/**
	 * Sets up portrait letter with a 60-point left margin and 36 on the other sides. The style
	 * fields are reset after the try block, so they are set even when opening the file fails.
	 */
	public void initDoc(String file) {
		try {
			writer = PdfWriter.getInstance(this,
				new FileOutputStream(file));
			/* no compression */
			writer.setCompressionLevel(PdfStream.NO_COMPRESSION);
			setPageSize(PageSize.LETTER);
			setMargins(60, 36, 36, 36);
			open();
			root = writer.getDirectContent().getRootOutline();
		} catch (Exception e) {
			error(e.toString());
		}
		_font = new Font(Font.FontFamily.COURIER, 10, Font.NORMAL);
		_landscape = false;
		_legal = false;
		_endpage = true;
		_newpage = true;
		_align = Element.ALIGN_LEFT;
		_bgColor = BaseColor.WHITE;
	}

	/**
	 * Landscape uses rotated legal or letter with even 36-point margins; portrait ignores legal
	 * and uses letter.
	 */
	public void initDoc(String file, boolean landscape, boolean legal) {
		try {
			writer = PdfWriter.getInstance(this, 
				new FileOutputStream(file));
			/* no compression */
			writer.setCompressionLevel(PdfStream.NO_COMPRESSION);
			if (landscape) {
				if (legal)
					setPageSize(PageSize.LEGAL.rotate());
				else
					setPageSize(PageSize.LETTER.rotate());
				setMargins(36, 36, 36, 36);
				_landscape = true;
				_legal = legal;
			} else {
				setPageSize(PageSize.LETTER);
				setMargins(60, 36, 36, 36);
				_landscape = false;
				_legal = false;
			}
			open();
			root = writer.getDirectContent().getRootOutline();
		} catch (Exception e) {
			error(e.toString());
		}
		_font = new Font(Font.FontFamily.COURIER, 10, Font.NORMAL);
		_endpage = true;
		_newpage = true;
		_align = Element.ALIGN_LEFT;
		_bgColor = BaseColor.WHITE;
	}

	public void printPdfPage(String s) {
		boolean ok;
		Paragraph p;
 
		// Page size and margins are set again on each call because iText applies them at the next
		// new page, so a setLandscape call between pages takes effect here.
		if (_landscape) {
			if (_legal)
				setPageSize(PageSize.LEGAL.rotate());
			else
				setPageSize(PageSize.LETTER.rotate());
			setMargins(36, 36, 36, 36);
		} else {
			setPageSize(PageSize.LETTER);
			setMargins(60, 36, 36, 36);
		}
		if (_newpage) {
			newPage();
		}

		ok = false;
		// Adds the outline entry under root with a FIT destination, once per setBookmark.
		if (firstBkmrkFlag) { 
			ok = true;
			firstBkmrkFlag = false;
			hide = new PdfDestination(PdfDestination.FIT);
		}

		try {
			if (ok) {
				new PdfOutline(root, hide, cTitle);
				ok = false;
			}
			p = new Paragraph(s, _font);
			p.setAlignment(_align);
			add(p);
			// Both flags act once. After setEndPage(false), no break follows this paragraph and
			// _endpage returns to true; if setNewPage(false) is also called before the next print,
			// both strings share a page, and the break after the second sets _newpage back to
			// true.
			if (_endpage) {
				newPage();
				_newpage = true;
			} else {
				_endpage = true;
			}

		} catch (Exception e) {
			error(e.toString());
			e.printStackTrace();
		}

	}

	public void setFont(Font f) {
		_font = f;
	}

	public void setLandscape(boolean flag, boolean legal) {
		_landscape = flag;
		_legal = legal;
	}

	public void setEndPage(boolean flag) {
		_endpage = flag;
	}

	public void setNewPage(boolean flag) {
		_newpage = flag;
	} 

	public void alignment(int align) {
		_align = align;
	}

	/**
	 * Cells are laid out by cols alone, because PdfPTable starts a new row after every cols cells.
	 * A widthPercent of zero or less keeps iText's default width. The cell font is reset to null
	 * on every call.
	 */
	public void makeTable(int rows, int cols, int widthPercent) {
		_table = new PdfPTable(cols);
		if (widthPercent > 0)
			_table.setWidthPercentage(widthPercent);
		_rows = rows;
		_cols = cols;
		_tfont = null;	// default
	}

	public void cellColor(BaseColor bgColor) {
		_bgColor = bgColor;
	}

	public void tableAlign(int align) {
		_table.setHorizontalAlignment(align);
	} 

	/**
	 * Cells take the current _bgColor and _tfont and are right-aligned with no padding; makeTable
	 * must have been called first.
	 */
	public void tableCell(String s) {
		PdfPCell cell = new PdfPCell(new Phrase(s, _tfont));
		cell.setBackgroundColor(_bgColor);
		cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
		cell.setPadding(0f);
		_table.addCell(cell);
	}

	/**
	 * Works like the one-column form, but the cell spans cols columns of the current row.
	 */
	public void tableCell(String s, int cols) {
		PdfPCell cell = new PdfPCell(new Phrase(s, _tfont));
		cell.setBackgroundColor(_bgColor);
		cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
		cell.setPadding(0f);
		cell.setColspan(cols);
		_table.addCell(cell);
	} 

	public void cellFont(Font f) {
		_tfont = f;
	}

	/**
	 * _table is kept after adding, so cells added later keep growing the same table.
	 */
	public void addTable() {
		try {
			add(_table);
		} catch (Exception e) {
			error(e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Draws a Swing panel onto a new rotated letter page, scaled to fill 720 by 540 points.
	 * GUI.floater is called with a message before each step and with null at the end.
	 */
	public void printSAPdfPage(JPanel pnl) {

GUI.floater("starting print sa...");

Document document = new Document();

		setPageSize(PageSize.LETTER.rotate());
		setMargins(36, 36, 60, 36);
		newPage();

GUI.floater("getting height/width");
	double ratioY, ratioX;
	int y, x;

		y = pnl.getHeight();
		x = pnl.getWidth();
		ratioY = 540.0 / y; // 7.5 in
		ratioX = 720.0 / x; // 10.0 in

	try {
GUI.floater("creating pdf writer");
		PdfContentByte template = writer.getDirectContent();
		// The translate is applied inside the scaled space, so its 72 and 32 are scaled too. For
		// an 800 by 600 panel both ratios are 0.9, and the offset lands at 64.8 by 28.8 points.
		template.transform(AffineTransform.getScaleInstance(ratioX, ratioY));
		template.transform(AffineTransform.getTranslateInstance(72, 32));

GUI.floater("create graphics shapes");
		// The graphics is sized in panel pixels and draws text as shapes, with images turned into
		// JPEG at quality 0.95. dispose completes the drawing into the content stream, so it must
		// come after print.
		Graphics2D g2 = template.createGraphicsShapes(pnl.getWidth(), pnl.getHeight(), true, 0.95f);
GUI.floater("pnl.print..");
		pnl.print(g2);
		g2.dispose();
	} catch (Exception ex) {
GUI.floater("error: " + ex);
	  ex.printStackTrace();
	} finally {
		if (document.isOpen()) {
GUI.floater("close.");
			document.close();
		}
	}
GUI.floater(null);
	}

	/**
	 * Works like printSAPdfPage, but also adds any pending bookmark and reports errors through
	 * error. It always uses landscape letter, whatever setLandscape chose, and sleeps two seconds
	 * before GUI.floater(null).
	 */
	public void printPdfPage(KPrintPanel pnl) {
	boolean ok;

		setPageSize(PageSize.LETTER.rotate());
		setMargins(36, 36, 60, 36);
		newPage();
		try {
			new Font(Font.FontFamily.COURIER, 10, Font.NORMAL);

			ok = false;
			if (firstBkmrkFlag) { 
				ok = true;
				firstBkmrkFlag = false;
				hide = new PdfDestination(PdfDestination.FIT);
			}
			if (ok) {
				new PdfOutline(root, hide, cTitle);
				ok = false;
			}

		} catch (Exception e) {
			e.printStackTrace();
			error(e.toString());
		}


	double ratioY, ratioX;
	int y, x;

		y = pnl.getHeight();
		x = pnl.getWidth();
		ratioY = 540.0 / y; // 7.5 in
		ratioX = 720.0 / x; // 10.0 in

	try {
		PdfContentByte template = writer.getDirectContent();
		template.transform(AffineTransform.getScaleInstance(ratioX, ratioY));
		template.transform(AffineTransform.getTranslateInstance(72, 32));

		Graphics2D g2 = template.createGraphicsShapes(pnl.getWidth(), pnl.getHeight(), true, 0.95f);
		pnl.print(g2);
		g2.dispose();
	} catch (Exception ex) {
	  ex.printStackTrace();
	  error(ex.toString());
	}
		Misc.sleep((long)2000);
		GUI.floater(null);
	
	}

	/**
	 * Only the last title set before a page print is used.
	 */
	public void setBookmark(String s) {
		cTitle = s;
		firstBkmrkFlag = true;
	}

	/**
	 * Failures caught in initDoc and in the text, table and KPrintPanel print methods are passed
	 * here with a "PDF: " prefix.
	 */
	public void error(String s) {
		UserMsg.error("PDF: " + s);
	}

}
