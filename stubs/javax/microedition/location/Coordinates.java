package javax.microedition.location;

/**
 * Stand-in for JSR-179's Coordinates: degrees (WGS84) and metres, altitude NaN when unknown.
 */
public class Coordinates {
	private final double latitude, longitude;
	private final float altitude;

	public Coordinates(double latitude, double longitude, float altitude) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.altitude = altitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public float getAltitude() {
		return altitude;
	}
}
