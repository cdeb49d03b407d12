/*
 * Replacement for a class of the iText 5 PDF library, which no registry may serve here (AGPL).
 * Only the members that kmi.guiutil.KPdfWriter and its tests call; the work is handed on to
 * OpenPDF (com.lowagie.*).
 */
package com.itextpdf.text.pdf;

public class PdfStream {
	public static final int NO_COMPRESSION = com.lowagie.text.pdf.PdfStream.NO_COMPRESSION;
}
