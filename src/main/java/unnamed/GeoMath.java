package unnamed;

public final class GeoMath {
	public static double atan(double x) { return 0; }
	public static double asin(double x) { return 0; }
	public static double acos(double x) { return 0; }
}
