/*
 * Replacement for a class of the iText 5 PDF library, which no registry may serve here (AGPL).
 * Only the members that kmi.guiutil.KPdfWriter and its tests call; the work is handed on to
 * OpenPDF (com.lowagie.*).
 */
package com.itextpdf.text;

import com.lowagie.text.Rectangle;

public class PageSize {
	public static final Rectangle LETTER = com.lowagie.text.PageSize.LETTER;
	public static final Rectangle LEGAL = com.lowagie.text.PageSize.LEGAL;
}
