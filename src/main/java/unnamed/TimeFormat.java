package unnamed;

public final class TimeFormat {
	public static String formatHours(double hours) { return ""; }
}
