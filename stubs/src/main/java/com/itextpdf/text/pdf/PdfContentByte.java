/*
 * Replacement for a class of the iText 5 PDF library, which no registry may serve here (AGPL).
 * Only the members that kmi.guiutil.KPdfWriter and its tests call; the work is handed on to
 * OpenPDF (com.lowagie.*).
 */
package com.itextpdf.text.pdf;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;

public class PdfContentByte {
	final com.lowagie.text.pdf.PdfContentByte cb;

	PdfContentByte(com.lowagie.text.pdf.PdfContentByte cb) {
		this.cb = cb;
	}

	public void transform(AffineTransform af) {
		cb.transform(af);
	}

	public Graphics2D createGraphicsShapes(float width, float height, boolean convertImagesToJPEG, float quality) {
		return cb.createGraphicsShapes(width, height, convertImagesToJPEG, quality);
	}

	public PdfOutline getRootOutline() {
		return new PdfOutline(cb.getRootOutline());
	}
}
