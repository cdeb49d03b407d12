/*
 * Prints a layout of child panels onto an AWT PrintJob page at a common scale. printJobSetup must
 * run first: it takes the page Graphics, moves its origin in by a border and works out scaleX and
 * scaleY from this panel's size. printGraphic and printText then place each child at its scaled
 * position by resizing it temporarily, and printLegend adds centred text. printJobCompleted
 * disposes the Graphics and may end the job.
 */
package kmi.guiutil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.PrintJob;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;

import javax.swing.JPanel;

// class: KPrintPanel
// description: allows graphic and text panels to be laid out 
//		proportionally onto a PrintJob page.

public class KPrintPanel extends JPanel
{
	Graphics pg;
	double scaleX, scaleY;
	int border;

	/* --- Public Methods --- */

	public void printJobSetup(PrintJob pjob) {
		int w = getWidth();
		int h = getHeight();
		// Page resolution is in pixels per inch, so the border is half an inch on each side. On a
		// portrait page the height follows the panel's aspect ratio: at 72 per inch, a 612 by 792
		// page gives 540 by 720, and an 800 by 600 panel turns 720 into 405, so both scales are
		// 0.675.
		border = pjob.getPageResolution() / 2;
		int newW = pjob.getPageDimension().width - border * 2;
		int newH = pjob.getPageDimension().height - border * 2;
		pg = pjob.getGraphics();
		pg.translate(border, border);
		if (newW < newH)
			newH = (int)(newW * ((double)h / w));
		scaleX = (double) newW / w;
		scaleY = (double) newH / h;
	}

	public void printLegend(Font f, Color c, String s, boolean printOnTop) {
		pg.setColor(c);
		pg.setFont(f);
		Rectangle2D r2d = pg.getFontMetrics().getStringBounds(s, pg);
		double w = pg.getClipBounds().getWidth();
		double h = pg.getClipBounds().getHeight();
		// On top, the baseline is at 0, so the text sits in the top border. At the bottom, the
		// border shift is undone first so h is measured from the page corner, and the shift is
		// restored afterwards.
		if (printOnTop) {
			pg.drawString(s, (int)((w - r2d.getWidth()) / 2), 0);
			pg.drawString(s, (int)((w - r2d.getWidth()) / 2), 0);
		} else {
			pg.translate(-border, -border);
			pg.drawString(s, (int)((w - r2d.getWidth()) / 2), (int)(h - r2d.getHeight()));
			pg.drawString(s, (int)((w - r2d.getWidth()) / 2), (int)(h - r2d.getHeight()));
			pg.translate(border, border);
		}
	}

	/**
	 * pg is always disposed; the job is ended only when pageBreak is true.
	 */
	public void printJobCompleted(PrintJob pj, boolean pageBreak) {
		pg.dispose();
		if (pageBreak)
			pj.end();
		repaint();
	}

	public void printJobCompleted(PrintJob pj) {
		pg.dispose();
		pj.end();
		repaint();
	}

	public void printGraphic(KGraphicPanel pnl) {
		int w = pnl.getWidth();
		int h = pnl.getHeight();
		Shape oldClip = pg.getClip();
		int x = (int)(pnl.getX() * scaleX);
		int y = (int)(pnl.getY() * scaleY);
		pg.translate(x, y);
		// The child is resized to its scaled size while it draws and then restored, so both its
		// position and its size on paper follow scaleX and scaleY.
		pnl.setSize((int)(w * scaleX), (int)(h * scaleY));
		pnl.fillinTheDetails(pg, true);
		pg.translate(-x, -y);
		pg.setClip(oldClip);
		pnl.setSize(w, h);
	}

	public void printText(KTextPanel pnl) {
		int w = pnl.getWidth();
		int h = pnl.getHeight();
		Dimension d = pnl.getSize();
		Shape oldClip = pg.getClip();
		int x = (int)(pnl.getX() * scaleX);
		int y = (int)(pnl.getY() * scaleY);
		pg.translate(x, y);
		pnl.setSize((int)(w * scaleX), (int)(h * scaleY));
		// The font is switched to bold 9 for printing and afterwards set to plain 10, not to
		// whatever it was before.
		pnl.change_font("Courier", Font.BOLD, 9);
		try {
			pnl.print(pg);
		} catch (Exception e) {
		}
		pg.translate(-x, -y);
		pg.setClip(oldClip);
		pnl.setSize(d);
		pnl.change_font("Courier", Font.PLAIN, 10);
	}
}
