package kmi.guiutil.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.SimpleBookmark;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

/** Runs the PDF test programs as their users do (they end with System.exit) in a folder of their own. */
public class GUIUtilTestPDFTest {
	private static PdfReader run(Class<?> program, String pdf) throws Exception {
		File dir = Files.createTempDirectory("pdf").toFile();
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), program.getName()).directory(dir).inheritIO().start();
		assertEquals(0, p.waitFor());
		return new PdfReader(new File(dir, pdf).getPath());
	}

	private static String titles(PdfReader r) {
		StringBuilder sb = new StringBuilder();
		for (Object o : SimpleBookmark.getBookmark(r)) sb.append(((HashMap<?, ?>)o).get("Title")).append(';');
		return sb.toString();
	}

	@Test
	public void textAndGraphPages() throws Exception {
		PdfReader r = run(GUIUtilTestPDF.class, "text.pdf");
		assertEquals(3, r.getNumberOfPages());
		assertEquals("first text;second text;graphics;", titles(r));
		// the graph page is drawn, not written: its content is paths, far more than a text page
		assertTrue(r.getPageContent(3).length > 10 * r.getPageContent(1).length);
	}

	@Test
	public void fontsAndTables() throws Exception {
		PdfReader r = run(GUIUtilTestPDFDMP.class, "text_dmp.pdf");
		assertTrue(titles(r).startsWith("first text;table;table2;"));
		// legal landscape
		assertEquals(1008f, r.getPageSizeWithRotation(1).getWidth(), 1f);
		StringBuilder all = new StringBuilder();
		for (int i = 1; i <= r.getNumberOfPages(); i++) all.append(new PdfTextExtractor(r).getTextFromPage(i));
		assertTrue(all.toString().contains("This is a Big 'ol Table"));
		assertTrue(all.toString().contains("R1"));
	}
}
