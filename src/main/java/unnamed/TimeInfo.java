package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * The date and time fields are static, so the static Julian methods read whatever the most
 * recently constructed instance set. Only day, month and year are per instance, and they hold
 * local time.
 */
public final class TimeInfo {
	protected int day;
	protected int month;
	protected int year;
	
	private long timeMillis;
	private Date date;
	private static int hour;
	private static int minute;
	private static int second;
	private static int dayOfMonth;
	private static int monthOfYear;
	private static int fullYear;
	private Calendar calendar;
	
	protected static int rawOffsetMillis;
	private int daylightOffsetMillis;
	protected boolean usesDaylightTime;
	
	
	/**
	 * Sets the shared fields directly, with no time zone applied. The hour is truncated, so 13.75
	 * gives 13, and seconds are set to 0.
	 */
	public TimeInfo(int fullYear, int monthOfYear, int dayOfMonth, double hour) {
		usesDaylightTime = false;
		rawOffsetMillis = 0;
		TimeInfo.fullYear = fullYear;
		TimeInfo.monthOfYear = monthOfYear;
		TimeInfo.dayOfMonth = dayOfMonth;
		TimeInfo.hour = (int)Math.floor(hour);
		TimeInfo.minute = 0;
		TimeInfo.second = 0;
	}
	
	
	public TimeInfo() {
		timeMillis = java.lang.System.currentTimeMillis();
		date = new Date(timeMillis);
		calendar = java.util.Calendar.getInstance();
		
		TimeZone tz = calendar.getTimeZone();
		rawOffsetMillis = tz.getRawOffset();
		usesDaylightTime = tz.useDaylightTime(); 
		// only while summer time is in effect today (era 1 is AD)
		if (usesDaylightTime && tz.getOffset(1, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE),
				calendar.get(Calendar.DAY_OF_WEEK), calendar.get(Calendar.HOUR_OF_DAY) * 3600000) != rawOffsetMillis) {
			/* Летнее время считается сдвигом на один час */
			daylightOffsetMillis = 3600000;
		} else {
			daylightOffsetMillis = 0;
		}
		
		calendar = java.util.Calendar.getInstance();
		calendar.get(Calendar.SECOND);
		calendar.get(Calendar.MINUTE);
		calendar.get(Calendar.HOUR_OF_DAY);
		day = calendar.get(Calendar.DATE);
		month = calendar.get(Calendar.MONTH) + 1;
		year = calendar.get(Calendar.YEAR);
		
		// Subtracting the raw offset and then the one-hour daylight shift turns the local clock
		// into UTC before the shared fields are read.
		timeMillis -= rawOffsetMillis;
		date.setTime(timeMillis);
		calendar.setTime(date);
		timeMillis -= daylightOffsetMillis;
		date.setTime(timeMillis);
		calendar.setTime(date);
		second = calendar.get(Calendar.SECOND);
		minute = calendar.get(Calendar.MINUTE);
		hour = calendar.get(Calendar.HOUR_OF_DAY);
		dayOfMonth = calendar.get(Calendar.DATE);
		monthOfYear = calendar.get(Calendar.MONTH) + 1;
		fullYear = calendar.get(Calendar.YEAR);
	}
	
	/**
	 * Integer division drops any fraction, so an offset of 19800000 ms (5.5 hours) gives 5.
	 */
	protected static int getTimeZoneOffsetHours() {
		return rawOffsetMillis/3600000;
	}
	

	public static double getJulianDay() {
		//Julian Day Number for current time, setting time zone to UTC
		double dhour;
		int iYear;
		int iMonth;


		iYear = fullYear;
		iMonth = monthOfYear;

		//January and February count as months 13 and 14 of the previous year
		if (iMonth < 3) {iYear--; iMonth += 12;};
		dhour = (double)hour;
 	 	dhour += ((double)second/60.0 + minute)/60.0;
		dhour /= 24.0;

		return dhour + dayOfMonth + (153*iMonth - 457)/5 + iYear*365 + (iYear/4) - (iYear/100) + (iYear/400) + 1721118.5;
	}
	
	
	public static double getJulianDayMidnight() {
		//Julian Day Number, not correcting for time zones.

		int iYear;
		int iMonth;
		iYear = fullYear;
		iMonth = monthOfYear;

		//January and February count as months 13 and 14 of the previous year
		if (iMonth < 3) {iYear--; iMonth += 12;};

		// Uses the same formula as getJulianDay but adds no time-of-day part.
		return iYear*365 + (iYear/4) - (iYear/100) + (iYear/400) + dayOfMonth + (153*iMonth - 457)/5 + 1721118.5;
	}
	
	
	public static double getJulianDayOfYearStart() {
		int iYear;
		int iMonth;
		// Uses the year - 1 and month + 12 form of the same formula for January, with the day
		// fixed at 1.
		iYear = fullYear - 1;
		iMonth = 1 + 12;

		return iYear*365 + (iYear/4) - (iYear/100) + (iYear/400) + 1 + (153*iMonth - 457)/5 + 1721118.5;
	}


	static double getJulianCenturies(double julianDay) {
		// Counts Julian centuries from JD 2451545.0; for example, JD 2488070.0 gives 1.0.
		return (julianDay - 2451545.0)/36525.0;
	}
	
	
	static double getSiderealTimeHours(double julianDay) {
		double T, dSiderealTime;

		T = getJulianCenturies(julianDay);

		// The loops below wrap the result into the range 0 inclusive to 24 exclusive, in hours.
		dSiderealTime = 6.697374558 + T*2400.05133691 + T*T*(2.58622E-5) - T*T*(1.7E-9)*T;

		while (dSiderealTime >= 24.0) dSiderealTime -= 24.0;
		while (dSiderealTime < 0.0) dSiderealTime += 24.0;

		return dSiderealTime;
	}
}
