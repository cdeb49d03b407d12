package kmi.tools;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Fills HTML templates: each $key$ in the template file becomes the value of key in the given
 * Parameters; a $key$ whose key (letters, digits, underscore) has no value becomes empty text. Any
 * other $...$ that names no key stays as it is.
 */
public final class HTMLTemplateMgr {

	private static String _templateDir = ".";

	private HTMLTemplateMgr() {}

	public static void setTemplateDir(String dir) {
		_templateDir = dir;
	}

	/** The filled template, or a short error page when the template can't be read. */
	public static String getHTML(String templateName, Parameters params) {
		String text;
		File f = new File(templateName).isAbsolute() ? new File(templateName) : new File(_templateDir, templateName);
		try {
			text = new String(Files.readAllBytes(f.toPath()));
		}
		catch (IOException e) {
			return "<html><body>Cannot read template " + f.getPath() + "</body></html>";
		}
		StringBuffer sb = new StringBuffer();
		int pos = 0;
		while (true) {
			int a = text.indexOf('$', pos);
			int b = a < 0 ? -1 : text.indexOf('$', a + 1);
			if (b < 0)
				break;
			String name = text.substring(a + 1, b);
			String value = params.getValue(name);
			if (value == null && !name.matches("\\w+")) {
				sb.append(text.substring(pos, b));
				pos = b;
			}
			else {
				sb.append(text.substring(pos, a)).append(value == null ? "" : value);
				pos = b + 1;
			}
		}
		return sb.append(text.substring(pos)).toString();
	}
}
