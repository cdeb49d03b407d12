/*
 * Replacement for a class of the iText 5 PDF library, which no registry may serve here (AGPL).
 * Only the members that kmi.guiutil.KPdfWriter and its tests call; the work is handed on to
 * OpenPDF (com.lowagie.*).
 */
package com.itextpdf.text.pdf;

public class PdfOutline {
	final com.lowagie.text.pdf.PdfOutline outline;

	PdfOutline(com.lowagie.text.pdf.PdfOutline outline) {
		this.outline = outline;
	}

	public PdfOutline(PdfOutline parent, PdfDestination destination, String title) {
		this(new com.lowagie.text.pdf.PdfOutline(parent.outline, destination, title));
	}
}
