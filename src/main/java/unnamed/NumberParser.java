package unnamed;

import net.sourceforge.bravazo.mobile.Strings;

/**
 * Reads the numbers typed into the forms. Bad text throws IllegalArgumentException whose message
 * is the text to show.
 */
public final class NumberParser {
	/**
	 * A coordinate in 1e-5 degrees, in any form GeoUtils.formatCoordinate prints: degrees,
	 * degrees and minutes, or degrees, minutes and seconds, ended by °, ' and " or by blanks, only
	 * the last with a fraction (point or comma); signed, or with a hemisphere letter before or
	 * after (N/S for a latitude, E/W for a longitude). Examples: "-12.5°", "N50°05.25'",
	 * "14°25'17.04\"E", "50 5 15".
	 */
	public static int parse(String text, boolean latitude) {
		String s = text.trim().toUpperCase();
		int sign = 1;
		char letter = 0;
		if (s.length() > 0 && "NSEW".indexOf(s.charAt(0)) != -1) {
			letter = s.charAt(0);
			s = s.substring(1);
		} else if (s.length() > 0 && "NSEW".indexOf(s.charAt(s.length() - 1)) != -1) {
			letter = s.charAt(s.length() - 1);
			s = s.substring(0, s.length() - 1);
		}
		s = s.trim();
		if (letter != 0) {
			if ((letter == 'N' || letter == 'S') != latitude) {
				throw new IllegalArgumentException(Strings.invalidValue);
			}
			if (letter == 'S' || letter == 'W') {
				sign = -1;
			}
		} else if (s.startsWith("-")) {
			sign = -1;
			s = s.substring(1);
		} else if (s.startsWith("+")) {
			s = s.substring(1);
		}

		// degrees, minutes, seconds
		double value = 0;
		double divisor = 1;
		int parts = 0;
		boolean fraction = false;
		int i = 0;
		while (i < s.length()) {
			int start = i;
			while (i < s.length() && (Character.isDigit(s.charAt(i)) || s.charAt(i) == '.' || s.charAt(i) == ',')) {
				i++;
			}
			if (i == start || fraction || parts == 3) {
				throw new IllegalArgumentException(Strings.invalidValue);
			}
			String number = s.substring(start, i);
			fraction = number.indexOf('.') != -1 || number.indexOf(',') != -1;
			double part = decimal(number);
			if (parts > 0 && part >= 60) {
				throw new IllegalArgumentException(Strings.invalidValue);
			}
			value += part / divisor;
			divisor *= 60;
			parts++;
			int separator = i;
			while (i < s.length() && "\u00B0'\" :".indexOf(s.charAt(i)) != -1) {
				i++;
			}
			if (i == separator && i < s.length()) {
				throw new IllegalArgumentException(Strings.invalidValue);
			}
		}
		if (parts == 0) {
			throw new IllegalArgumentException(Strings.invalidValue);
		}
		if (value > (latitude ? 90 : 180)) {
			throw new IllegalArgumentException(latitude ? Strings.latitudeOutOfRange : Strings.longitudeOutOfRange);
		}
		return sign * (int) Math.floor(value * 100000 + 0.5);
	}

	/**
	 * A distance in centimetres from a number in the distance units (GeoUtils' codes: 2 m, 4 km,
	 * 8 mile, 10 yd, 12 ft; bit 0 ignored; 6 and 14, which switch to the larger unit when
	 * printing, read as m and yd).
	 */
	public static int parse(String text, int distanceUnits) {
		int scale;
		switch (distanceUnits & 0xE) {
		case 4:
			scale = 10000000;
			break;
		case 8:
			scale = 16094000;
			break;
		case 10:
		case 14:
			scale = 9144;
			break;
		case 12:
			scale = 3048;
			break;
		default:
			scale = 10000;
			break;
		}
		return parseScaled(text, scale);
	}

	/**
	 * A distance in centimetres from a number (point or comma, not negative) in a unit of
	 * scale/100 cm: 10000 for metres.
	 */
	public static int parseScaled(String text, int scale) {
		double result = Math.floor(decimal(text.trim()) * scale / 100 + 0.5);
		if (result > Integer.MAX_VALUE) {
			throw new IllegalArgumentException(Strings.invalidValue);
		}
		return (int) result;
	}

	/** Digits with at most one decimal point or comma. */
	private static double decimal(String s) {
		boolean point = false;
		boolean digit = false;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (Character.isDigit(c)) {
				digit = true;
			} else if ((c == '.' || c == ',') && !point) {
				point = true;
			} else {
				throw new IllegalArgumentException(Strings.invalidValue);
			}
		}
		if (!digit) {
			throw new IllegalArgumentException(Strings.invalidValue);
		}
		return Double.parseDouble(s.replace(',', '.'));
	}
}
