package unnamed;

/**
 * A position: longitude and latitude in 1e-5 degrees, altitude in cm, speed in cm/s, course in
 * 1/100 degree. Flags: 1 latitude, 2 longitude, 4 altitude, 8 course, 16 speed, 256 checksum ok.
 * The constructors set the flags of the values they are given and the time to now; the setters
 * NmeaParser calls take degrees, metres and m/s and set the flag of their value.
 */
public final class GeoPoint {
	private int longitude, latitude, altitude, speed, course;
	private int flags;
	private long time;
	private float hdop, vdop;
	public final SatelliteList satellites = new SatelliteList();

	/** An empty point for the NMEA parser: no flag set. */
	GeoPoint() {
		time = System.currentTimeMillis();
	}

	public GeoPoint(int longitude, int latitude, int altitude) {
		this();
		this.longitude = longitude;
		this.latitude = latitude;
		this.altitude = altitude;
		flags = 1 | 2 | 4;
	}

	public GeoPoint(int longitude, int latitude, int course, int speed, int altitude) {
		this(longitude, latitude, altitude);
		this.course = course;
		this.speed = speed;
		flags |= 8 | 16;
	}

	public final boolean hasFlag(short mask) {
		return (flags & mask) == mask;
	}

	public final void setFlag(int mask, boolean value) {
		if (value) {
			flags |= mask;
		} else {
			flags &= ~mask;
		}
	}

	public final int getLatitude() {
		return latitude;
	}

	public final int getLongitude() {
		return longitude;
	}

	public final int getAltitude() {
		return altitude;
	}

	public final int getSpeed() {
		return speed;
	}

	public final int getCourse() {
		return course;
	}

	public final long getTime() {
		return time;
	}

	/** Both latitude and longitude are known. */
	public final boolean isValid() {
		return hasFlag((short) 3);
	}

	/** Great-circle distance in cm. */
	public final int distanceTo(GeoPoint p) {
		return GeoUtils.greatCircleDistance(longitude, latitude, p.longitude, p.latitude);
	}

	/** Initial great-circle bearing to p in 1/100 degree, 0 to 35999, clockwise from north. */
	public final int bearingTo(GeoPoint p) {
		double lat1 = Math.toRadians(latitude / 1e5);
		double lat2 = Math.toRadians(p.latitude / 1e5);
		double dLon = Math.toRadians((p.longitude - longitude) / 1e5);
		double y = Math.sin(dLon) * Math.cos(lat2);
		double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLon);
		double angle;
		// atan2 from GeoMath.atan (CLDC has no Math.atan2)
		if (x > 0) {
			angle = GeoMath.atan(y / x);
		} else if (x < 0) {
			angle = GeoMath.atan(y / x) + (y >= 0 ? Math.PI : -Math.PI);
		} else {
			angle = y > 0 ? Math.PI / 2 : (y < 0 ? -Math.PI / 2 : 0);
		}
		int result = (int) Math.floor(Math.toDegrees(angle) * 100 + 0.5);
		return (result + 36000) % 36000;
	}

	/** Degrees; the sign comes from setLatitudeSign. */
	public final void setLatitude(double v) {
		latitude = (int) Math.floor(v * 1e5 + 0.5);
		flags |= 1;
	}

	public final void setLongitude(double v) {
		longitude = (int) Math.floor(v * 1e5 + 0.5);
		flags |= 2;
	}

	/** -1 makes the latitude southern. */
	public final void setLatitudeSign(int s) {
		latitude = s < 0 ? -Math.abs(latitude) : Math.abs(latitude);
	}

	/** -1 makes the longitude western. */
	public final void setLongitudeSign(int s) {
		longitude = s < 0 ? -Math.abs(longitude) : Math.abs(longitude);
	}

	/** Metres. */
	public final void setAltitude(float v) {
		altitude = (int) Math.floor(v * 100 + 0.5);
		flags |= 4;
	}

	/** m/s. */
	public final void setSpeed(float v) {
		speed = (int) Math.floor(v * 100 + 0.5);
		flags |= 16;
	}

	/** Degrees. */
	public final void setCourse(float v) {
		course = (int) Math.floor(v * 100 + 0.5) % 36000;
		flags |= 8;
	}

	/** ms since 1970. */
	public final void setTime(long t) {
		time = t;
	}

	public final void setHdop(float v) {
		hdop = v;
	}

	public final void setVdop(float v) {
		vdop = v;
	}
}
