/*
 * Replacement for a class of the iText 5 PDF library, which no registry may serve here (AGPL).
 * Only the members that kmi.guiutil.KPdfWriter and its tests call; the work is handed on to
 * OpenPDF (com.lowagie.*).
 */
package com.itextpdf.text;

import java.awt.Color;

public class BaseColor extends Color {
	public static final BaseColor BLACK = new BaseColor(Color.BLACK);
	public static final BaseColor WHITE = new BaseColor(Color.WHITE);
	public static final BaseColor RED = new BaseColor(Color.RED);
	public static final BaseColor YELLOW = new BaseColor(Color.YELLOW);
	public static final BaseColor LIGHT_GRAY = new BaseColor(new Color(192, 192, 192));

	public BaseColor(Color c) {
		super(c.getRGB());
	}
}
