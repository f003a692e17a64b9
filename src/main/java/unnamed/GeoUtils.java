/*
 * Computes distances on a sphere of radius 6372795, with integer inputs taken as degrees times 1e5
 * and altitudes times 1e2. It also formats coordinates, distances and speeds as text, driven by
 * bit-coded format and unit values.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;

abstract public class GeoUtils
{
	/**
	 * Applies the spherical law of cosines with x as longitude and y as latitude in degrees, then
	 * multiplies the angle from GeoMath.acos by the radius and by 100.
	 */
	public static double greatCircleDistance(double x1, double y1, double x2, double y2)
	{
		return GeoMath.acos
			(
				  Math.sin(Math.toRadians(y1)) * Math.sin(Math.toRadians(y2)) +
				  Math.cos(Math.toRadians(y1)) * Math.cos(Math.toRadians(y2)) * Math.cos(Math.toRadians(x1 - x2))
			) * 6372795 * 100;
	}

	/**
	 * Measures the arc at the lower altitude above the radius, then takes the hypotenuse of that
	 * arc and the altitude difference.
	 */
	public static double spatialDistance(double x1, double y1, double z1, double x2, double y2, double z2)
	{
		double result = GeoMath.acos
			(
				  Math.sin(Math.toRadians(y1)) * Math.sin(Math.toRadians(y2)) +
				  Math.cos(Math.toRadians(y1)) * Math.cos(Math.toRadians(y2)) * Math.cos(Math.toRadians(x1 - x2))
			) * (6372795 + Math.min(z1, z2));
		double height = Math.max(z1, z2) - Math.min(z1, z2);
		result = Math.sqrt(result * result + height * height);

		return result * 100;
	}

	/**
	 * Rounds up, so any positive distance is at least 1.
	 */
	public static int greatCircleDistance(int x1, int y1, int x2, int y2)
	{
		return (int)Math.ceil(greatCircleDistance((double)x1 / 1e5, (double)y1 / 1e5, (double)x2 / 1e5, (double)y2 / 1e5));
	}

	public static int spatialDistance(int x1, int y1, int z1, int x2, int y2, int z2)
	{
		return (int)Math.ceil
		(
				spatialDistance
				(
						(double)x1 / 1e5, (double)y1 / 1e5, (double)z1 / 1e2,
						(double)x2 / 1e5, (double)y2 / 1e5, (double)z2 / 1e2
				)
		);
	}

	/**
	 * Bit 4 writes N/S or E/W (bit 2 chooses which) instead of a minus sign, and bit 1 rounds the
	 * last field. Values below 8 give decimal degrees, bit 8 gives degrees and minutes, and other
	 * values give degrees, minutes and seconds.
	 */
	public static String formatCoordinate(int coord, int format)
	{
		String result = "";
		if (coord < 0)
		{
			if ((format & 4) > 0)
			{
				coord = Math.abs(coord);
				result += (format & 2) > 0 ? "S" : "W";
			}
			else
			{
				coord = Math.abs(coord);
				result += "-";
			}
		}
		else
		{
			if ((format & 4) > 0)
			{
				result += (format & 2) > 0 ? "N" : "E";
			}
		}

		if (format < 8)
		{
			if ((format & 1) > 0)
			{
				// Rounds half up: 1250000 gives 13° and 1249999 gives 12°.
				result += "" + ((coord + 50000) / 100000) + "\u00B0";
			}
			else
			{
				// The fraction is padded to five digits and trailing zeros are cut, keeping one
				// after the point: 1203400 gives "12.034°" and 1200000 gives "12.0°".
				result += "" + (coord / 100000) + ".";

				String pad = "" + (coord % 100000);

				for (; pad.length() < 5;)
				{
					pad = "0" + pad;
				}

				result += pad;

				for (; result.endsWith("0") && !result.endsWith(".0");)
				{
					result = result.substring(0, result.length() - 1);
				}

				result += "\u00B0";
			}
		}
		else
		{
			// degrees holds whole degrees and minutes holds minutes scaled by 1e5: 1250000 gives 12
			// and 3000000, which is 30 minutes.
			int degrees =  coord / 100000;
			int  minutes = coord % 100000 * 60;

			if ((format & 8) > 0)
			{
				if ((format & 1) > 0)
				{
					// If rounding reaches 60 minutes, the degrees carry over and minutes reset to
					// 0.
					if ((minutes + 50000) / 100000 >= 60)
					{
						minutes = 0;
						degrees++;
					}
					else
					{
						minutes = (minutes + 50000) / 100000;
					}

					result += degrees + "\u00B0";
					result += minutes < 10 ? "0" : "";
					result += minutes + "'";
				}
				else
				{
					result += degrees + "\u00B0";
					// minutes is scaled by 1e5, so a value under 1000000 is under 10 minutes and
					// gets a leading zero, as in "12°05.5'".
					result += minutes < 1000000 ? "0" : "";

					result += (minutes / 100000) + ".";

					String pad = "" + (minutes % 100000);

					for (; pad.length() < 5;)
					{
						pad = "0" + pad;
					}

					result += pad;

					for (; result.endsWith("0") && !result.endsWith(".0");)
					{
						result = result.substring(0, result.length() - 1);
					}
					result += "'";
				}
			}
			else
			{
				// seconds holds seconds scaled by 1e5, and minutes becomes whole minutes.
				int seconds = minutes % 100000 * 60;
				minutes /= 100000;

				if ((format & 1) > 0)
				{
					// A rounded 60 carries into minutes and on into degrees, so 12°59'59.7"
					// becomes 13°00'00".
					if ((seconds + 50000) / 100000 >= 60)
					{
						seconds = 0;
						minutes++;
					}
					else
					{
						seconds = (seconds + 50000) / 100000;
					}
					if (minutes >= 60)
					{
						minutes = 0;
						degrees++;
					}
					result += degrees + "\u00B0";
					result += minutes < 10 ? "0" : "";
					result += minutes + "'";
					result += seconds < 10 ? "0" : "";
					result += seconds + "\"";
				}
				else
				{
					result += degrees + "\u00B0";
					result += minutes < 10 ? "0" : "";

					result += minutes + "'";
					result += seconds <= 1000000 ? "0" : "";
					result += (seconds / 100000) + ".";

					String pad = "" + (seconds % 100000);

					for (; pad.length() < 5;)
					{
						pad = "0" + pad;
					}

					result += pad;

					for (; result.endsWith("0") && !result.endsWith(".0");)
					{
						result = result.substring(0, result.length() - 1);
					}
					result += "\"";
				}
			}
		}

		return result;
	}

	public static String distanceUnit(int distance, int units)
	{
		// Codes 6/7 pick km at 1000000 cm or more and m below that; 14/15 pick mile at 1093613 or
		// more and yd below that. The masks keep the low bit, and unknown codes give "m".
		switch (units)
		{
		case 6:
		case 7:
			units = distance >= 1000000 ? units & 5 : units & 3;
			break;

		case 14:
		case 15:
			units = distance >= 1093613 ? units & 9 : units & 11;
			break;
		}

		switch (units)
		{
		case 2:
		case 3:
			return "m";

		case 4:
		case 5:
			return "km";

		case 8:
		case 9:
			return "mile";

		case 10:
		case 11:
			return "yd";

		case 12:
		case 13:
			return "ft";
		}

		return "m";
	}

	/**
	 * Divides the distance in centimetres by centimetres per unit. Bit 16 drops the unit name, an
	 * even code prints up to two decimals and an odd one a whole number, so 12345 gives "123.45m"
	 * with code 2 and "123m" with code 3.
	 */
	public static String formatDistance(int distance, int units)
	{
		float distf = distance;
		String ds = null;
		String units_ds = null;
		float value = distf;

		// do you want to exclude unit name from resulting string?
		boolean skipName = false;
		if ((units & 1 << 4) != 0)
		{
			skipName = true;
			units &= 0xF;
		}


		switch (units)
		{
		case 6:
		case 7:
			units = distance >= 1000000 ? units & 5 : units & 3;
			break;

		case 14:
		case 15:
			units = distance >= 1093613 ? units & 9 : units & 11;
			break;
		}

		switch (units)
		{
		case 2:
		case 3:
			value = distf / 100;
			units_ds = "m";
			break;

		case 4:
		case 5:
			value = (float)((double)distf / (double)100000);
			units_ds = "km";
			break;

		case 8:
		case 9:
			value = (float)((double)distf / (double)160940);
			units_ds = "mile";
			break;

		case 10:
		case 11:
			value = (float)((double)distf / 91.44);
			units_ds = "yd";
			break;

		case 12:
		case 13:
			value = (float)((double)distf / 30.48);
			units_ds = "ft";
			break;

		// Unknown codes are made odd, so they print whole metres.
		default:
			if ((units & 1) == 0)
				units++;
			value = distf / 100;
			units_ds = "m";
			break;
		}


		if ((units & 1) == 0)
		{
			// Rounded to two decimals first, so 3.998 carries into 4.0.
			value = (float)(Math.floor(value * 100 + 0.5) / 100);
			ds = "" + (int)Math.floor(value);
			float rem = value - (float)Math.floor(value);
			// Appends the two decimals. For a value of 3.456, rounded to 3.46, the remainder plus
			// 0.005 is 0.465, which gives ".46" and so "3.46".
			ds = ds + Double.toString(rem + 0.005).substring(1, 4);
			// Keeps one zero after the point, so 4.0 prints as "4.0" rather than "4.00".
			for (; ds.endsWith("0") && !ds.endsWith(".0");)
			{
				ds = ds.substring(0, ds.length() - 1);
			}
		}
		else
			ds = "" + (int)Math.floor(value + 0.5);

		ds += skipName ? "" : units_ds;

		return ds;
	}

	/**
	 * Other codes, including 2 and 3, give "m/s".
	 */
	public static String speedUnit(int units)
	{
		String result;
		switch (units)
		{
		case 4:
		case 5:
			result = "km/h";
			break;

		case 6:
		case 7:
			result = "mph";
			break;

		case 8:
		case 9:
			result = "kn";
			break;

		default:
			result = "m/s";
		}

		return result;
	}

	/**
	 * Speed is in centimetres per second, and bit 16 and the low bit act as in formatDistance:
	 * 1000 gives "36.0km/h" with code 4 and "36km/h" with code 5.
	 */
	public static String formatSpeed(int speed, int units)
	{
		float speedf = speed;
		String speed_ds = null;
		String units_ds = null;
		float value = speedf;

		// do you want to exclude unit name from resulting string?
		boolean skipName = false;
		if ((units & 1 << 4) != 0)
		{
			skipName = true;
			units &= 0xF;
		}

		switch (units)
		{
		case 2:
		case 3:
			value = speedf / 100;
			units_ds = "m/s";
			break;

		case 4:
		case 5:
			value = (float)((double)speedf * 0.036);
			units_ds = "km/h";
			break;

		case 6:
		case 7:
			value = (float)((double)speedf / 44.704);
			units_ds = "mph";
			break;

		case 8:
		case 9:
			value = (float)((double)speedf / 51.444444);
			units_ds = "kn";
			break;

		default:
			if ((units & 1) == 0)
				units++;
			value = speedf / 100;
			units_ds = "m/s";
			break;
		}

		if ((units & 1) == 0)
		{
			value = (float)(Math.floor(value * 100 + 0.5) / 100);
			speed_ds = "" + (int)Math.floor(value);
			float rem = value - (float)Math.floor(value);
			speed_ds = speed_ds + Double.toString(rem + 0.005).substring(1, 4);
			for (; speed_ds.endsWith("0") && !speed_ds.endsWith(".0");)
			{
				speed_ds = speed_ds.substring(0, speed_ds.length() - 1);
			}
		}
		else
			speed_ds = "" + (int)Math.floor(value + 0.5);

		speed_ds += skipName ? "" : units_ds;

		return speed_ds;
	}

	/**
	 * Floored remainder that takes the sign of y: modulo(-30, 360) gives 330, where -30 % 360
	 * gives -30; a y of zero gives NaN.
	 */
	public static double modulo(double x, int y)
	{
		double ret = (x / (double)y) - Math.floor(x / (double)y);
		ret *= (double)y;

		return ret;
	}

	/**
	 * Uses the default calendar and time zone; the hour is unpadded, and the long form adds
	 * day.month.year with months counted from 1.
	 */
	public static String formatTime(long time, boolean short_version)
	{
		Date date = new Date(time);
		Calendar cln = Calendar.getInstance();
		cln.setTime(date);

		String s = "" + cln.get(Calendar.HOUR_OF_DAY) + ":" + ((cln.get(Calendar.MINUTE) < 10) ? "0" :
			"") + cln.get(Calendar.MINUTE) + ":" +
			((cln.get(Calendar.SECOND) < 10) ? "0" : "") + cln.get(Calendar.SECOND);

		if (short_version)
			return s;

		return s + " " + cln.get(Calendar.DAY_OF_MONTH) + "." + (cln.get(Calendar.MONTH) + 1) + "." +
			cln.get(Calendar.YEAR);
	}
}
