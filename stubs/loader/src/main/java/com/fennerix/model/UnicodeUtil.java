// Stand-in for the program that loads the plug-in: text clean-up for XML.
package com.fennerix.model;

/**
 * Replaces characters that XML 1.0 does not allow.
 */
public class UnicodeUtil {

	private static final char SUBSTITUTE = '\uFFFD';

	/**
	 * The text with every character outside the XML 1.0 Char production (tab, newline, carriage
	 * return, U+0020-U+D7FF, U+E000-U+FFFD, U+10000-U+10FFFF) replaced by U+FFFD; null stays null.
	 */
	public static String substituteInvalidXMLCharacters(String text) {
		if (text == null)
			return null;
		StringBuilder sb = null;
		for (int i = 0; i < text.length(); ) {
			int cp = text.codePointAt(i);
			int len = Character.charCount(cp);
			boolean valid = cp == 0x9 || cp == 0xA || cp == 0xD || (cp >= 0x20 && cp <= 0xD7FF)
					|| (cp >= 0xE000 && cp <= 0xFFFD) || (cp >= 0x10000 && cp <= 0x10FFFF);
			if (!valid && sb == null)
				sb = new StringBuilder(text.length()).append(text, 0, i);
			if (sb != null) {
				if (valid)
					sb.appendCodePoint(cp);
				else
					sb.append(SUBSTITUTE);
			}
			i += len;
		}
		return sb != null ? sb.toString() : text;
	}
}
