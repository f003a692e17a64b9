package unnamed;

public final class NumberParser {
	public static int parse(String text, boolean latitude) { return 0; }
	public static int parse(String text, int distanceUnits) { return 0; }
	public static int parseScaled(String text, int scale) { return 0; }
}
