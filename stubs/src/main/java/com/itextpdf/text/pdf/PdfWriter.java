/*
 * Replacement for a class of the iText 5 PDF library, which no registry may serve here (AGPL).
 * Only the members that kmi.guiutil.KPdfWriter and its tests call; the work is handed on to
 * OpenPDF (com.lowagie.*).
 */
package com.itextpdf.text.pdf;

import java.io.OutputStream;

import com.itextpdf.text.Document;
import com.lowagie.text.DocumentException;

public class PdfWriter {
	final com.lowagie.text.pdf.PdfWriter writer;

	private PdfWriter(com.lowagie.text.pdf.PdfWriter writer) {
		this.writer = writer;
	}

	public static PdfWriter getInstance(Document document, OutputStream os) throws DocumentException {
		return new PdfWriter(com.lowagie.text.pdf.PdfWriter.getInstance(document, os));
	}

	public PdfContentByte getDirectContent() {
		return new PdfContentByte(writer.getDirectContent());
	}

	public void setCompressionLevel(int level) {
		writer.setCompressionLevel(level);
	}
}
