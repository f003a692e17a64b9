package unnamed;

/**
 * Inverse trigonometric functions, which CLDC's Math lacks. Results in radians, as Math's would
 * be: atan in -PI/2..PI/2, asin in -PI/2..PI/2, acos in 0..PI; NaN outside the domain.
 */
public final class GeoMath {
	public static double atan(double x) {
		if (x != x) {
			return x;
		}
		if (x < 0) {
			return -atan(-x);
		}
		// atan(x) = PI/2 - atan(1/x) brings x into 0..1
		if (x > 1) {
			return Math.PI / 2 - atan(1 / x);
		}
		// atan(x) = 2 atan(x / (1 + sqrt(1 + x*x))), twice: x below tan(PI/16), about 0.2
		x = x / (1 + Math.sqrt(1 + x * x));
		x = x / (1 + Math.sqrt(1 + x * x));
		// Taylor series x - x^3/3 + x^5/5 - ...
		double x2 = x * x;
		double power = x;
		double sum = 0;
		for (int n = 1; power > 1e-20; n += 2) {
			sum += ( (n & 2) == 0 ? power : -power ) / n;
			power *= x2;
		}
		return 4 * sum;
	}

	public static double asin(double x) {
		if (x > 1 || x < -1) {
			return Double.NaN;
		}
		if (x == 1 || x == -1) {
			return x * Math.PI / 2;
		}
		return atan(x / Math.sqrt((1 - x) * (1 + x)));
	}

	public static double acos(double x) {
		if (x > 1 || x < -1) {
			return Double.NaN;
		}
		if (x == -1) {
			return Math.PI;
		}
		// acos(x) = 2 atan(sqrt((1 - x) / (1 + x))), exact near x = 1 where PI/2 - asin(x) is not
		return 2 * atan(Math.sqrt((1 - x) / (1 + x)));
	}
}
