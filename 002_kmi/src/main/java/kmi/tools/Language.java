package kmi.tools;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Hashtable;

/**
 * Translation of the user interface text. A translation file holds lines
 * "English text=translated text" in UTF-8; '#' lines are comments. Text with no translation
 * comes back unchanged.
 */
public class Language {

	private static Hashtable _table = new Hashtable();

	/** Loads the translation file; it replaces the translations loaded before. */
	public void init(String fileName) throws IOException {
		Hashtable t = new Hashtable();
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), "UTF-8"));
		try {
			String line;
			while ((line = in.readLine()) != null) {
				int eq = line.indexOf('=');
				if (!line.startsWith("#") && eq > 0)
					t.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
			}
		}
		finally {
			in.close();
		}
		_table = t;
	}

	/** The translation of s, or s itself. */
	public static String translate(String s) {
		if (s == null)
			return null;
		String t = (String)_table.get(s.trim());
		return t == null ? s : t;
	}

	/** The translation of s with every character outside ASCII written as an HTML entity. */
	public String translateHTML(String s) {
		String t = translate(s);
		if (t == null)
			return null;
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < t.length(); i += Character.charCount(t.codePointAt(i))) {
			int c = t.codePointAt(i);
			if (c > 127)
				sb.append("&#").append(c).append(';');
			else
				sb.append((char)c);
		}
		return sb.toString();
	}
}
