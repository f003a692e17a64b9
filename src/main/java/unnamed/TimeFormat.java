package unnamed;

import java.util.Calendar;
import java.util.TimeZone;

public final class TimeFormat {
	/**
	 * Shows a time of day given in hours of universal time as the phone's clock shows it, "HH:MM"
	 * to the nearest minute. Callers show Strings.noValue themselves when there is no time.
	 */
	public static String formatHours(double hours) {
		Calendar now = Calendar.getInstance();
		int millis = ((now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)) * 60
				+ now.get(Calendar.SECOND)) * 1000;
		// offset of the phone's zone today, summer time included (era 1 is AD)
		int offset = TimeZone.getDefault().getOffset(1, now.get(Calendar.YEAR), now.get(Calendar.MONTH),
				now.get(Calendar.DAY_OF_MONTH), now.get(Calendar.DAY_OF_WEEK), millis);
		int minutes = (int) Math.floor((hours + offset / 3600000.0) * 60 + 0.5);
		minutes = ((minutes % 1440) + 1440) % 1440;
		return (minutes < 600 ? "0" : "") + minutes / 60 + (minutes % 60 < 10 ? ":0" : ":") + minutes % 60;
	}
}
