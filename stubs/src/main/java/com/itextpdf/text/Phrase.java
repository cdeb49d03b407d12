/*
 * Replacement for a class of the iText 5 PDF library, which no registry may serve here (AGPL).
 * Only the members that kmi.guiutil.KPdfWriter and its tests call; the work is handed on to
 * OpenPDF (com.lowagie.*).
 */
package com.itextpdf.text;

public class Phrase extends com.lowagie.text.Phrase {
	public Phrase(String s, Font font) {
		super(s, font);
	}
}
