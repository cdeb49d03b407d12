/*
 * Replacement for a class of the iText 5 PDF library, which no registry may serve here (AGPL).
 * Only the members that kmi.guiutil.KPdfWriter and its tests call; the work is handed on to
 * OpenPDF (com.lowagie.*).
 */
package com.itextpdf.text;

public class Paragraph extends com.lowagie.text.Paragraph implements Element {
	public Paragraph(String s, Font font) {
		super(s, font);
	}
}
