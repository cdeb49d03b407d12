package kmi.smarts.lib;

/**
 * Names of runtime parameters are written as templates such as "$sta$.Name".
 */
public class ParamsList {
	/**
	 * Replaces every "$token$" in the template with the value, e.g.
	 * tokenize("$sta$.Name", "sta", "dig1") gives "dig1.Name".
	 */
	public static String tokenize( String template, String token, String value) {
		String key = "$" + token + "$";
		StringBuffer sb = new StringBuffer();
		int from = 0, at;
		while ((at = template.indexOf(key, from)) >= 0) {
			sb.append(template.substring(from, at));
			sb.append(value);
			from = at + key.length();
		}
		sb.append(template.substring(from));
		return sb.toString();
	}
}
