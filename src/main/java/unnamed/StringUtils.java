package unnamed;

/**
 * The folding applied to the names of the name index and to the queries searched in it.
 */
public final class StringUtils {
	/**
	 * Upper case for Latin (ASCII and Latin-1) and Cyrillic letters: "Hotel" and "hOTEL" both
	 * give "HOTEL", "ёлка" gives "ЁЛКА". Other characters are kept.
	 */
	public static String normalize(String s) {
		StringBuffer out = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= '\u00E0' && c <= '\u00FE' && c != '\u00F7') || (c >= '\u0430' && c <= '\u044F')) {
				c -= 0x20;
			} else if (c >= '\u0450' && c <= '\u045F') {
				c -= 0x50;
			}
			out.append(c);
		}
		return out.toString();
	}
}
