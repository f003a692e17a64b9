/*
 * Static helpers that wrap angles into a full circle, interpolate between three tabulated values,
 * and turn an hour angle in hours, a declination and a latitude in degrees into a Point with
 * azimuth in x and altitude in y, both in degrees.
 */
package unnamed;

public final class AstroCalc {
	public static double wrapAngle(double v, int type) {
		// `type` unused
		v /= 360;
		// Maps any angle into [0, 360): -30 gives 360 * (-0.0833 + 1) = 330.
		return 360 * (v - Math.floor(v));
	}

	static double interpolate(double n, double y1, double y2, double y3) {
		// n = 0 returns y2, n = 1 returns y3 and n = -1 returns y1.
		return y2 + n / 2.0D * (y2 - y1 + (y3 - y2) + n * (y1 + y3 - y2 * 2.0D));
	}

	static Point equatorialToHorizontal(double hourAngle, double declination, double latitude) {
		hourAngle = Math.toRadians(hourAngle * 15.0D);
		declination = Math.toRadians(declination);
		latitude = Math.toRadians(latitude);
		Point result = new Point();
		double y = Math.sin(hourAngle);
		double x = Math.cos(hourAngle) * Math.sin(latitude) - Math.tan(declination) * Math.cos(latitude);
		double azimuth;
		// Quadrant-aware arctangent of y / x
		if ((y != 0.0D || x != 0.0D) && (!(x > 0.0D) || y != 0.0D)) {
			if (x < 0.0D && y == 0.0D) {
				azimuth = Math.PI;
			} else if (y > 0.0D) {
				azimuth = x == 0.0D ? 1.5707963267948966D
						: x > 0.0D ? GeoMath.atan(y / x) : Math.PI + GeoMath.atan(y / x);
			} else if (y < 0.0D) {
				azimuth = x == 0.0D ? -1.5707963267948966D
						: x > 0.0D ? GeoMath.atan(y / x) : GeoMath.atan(y / x) - Math.PI;
			} else {
				azimuth = 0.0D;
			}
		} else {
			azimuth = 0.0D;
		}
		result.x = Math.toDegrees(azimuth);
		result.x = wrapAngle(result.x, 360);
		result.y = Math.toDegrees(GeoMath.asin(Math.sin(latitude) * Math.sin(declination)
				+ Math.cos(latitude) * Math.cos(declination) * Math.cos(hourAngle)));
		return result;
	}
}
