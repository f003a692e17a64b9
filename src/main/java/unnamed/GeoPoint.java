package unnamed;

/**
 * A position: longitude and latitude in 1e-5 degrees, altitude in cm, speed in cm/s, course in
 * 1/100 degree. Flags: 1 latitude, 2 longitude, 4 altitude, 8 course, 16 speed, 256 checksum ok.
 */
public final class GeoPoint {
	public GeoPoint(int longitude, int latitude, int altitude) {}
	public GeoPoint(int longitude, int latitude, int course, int speed, int altitude) {}
	public final boolean hasFlag(short mask) { return false; }
	public final void setFlag(int mask, boolean value) {}
	public final int getLatitude() { return 0; }
	public final int getLongitude() { return 0; }
	public final int getAltitude() { return 0; }
	public final int getSpeed() { return 0; }
	public final int getCourse() { return 0; }
	public final long getTime() { return 0; }
	public final boolean isValid() { return false; }
	public final int distanceTo(GeoPoint p) { return 0; }
	public final int bearingTo(GeoPoint p) { return 0; }
	public final void setLatitude(double v) {}
	public final void setLongitude(double v) {}
	public final void setLatitudeSign(int s) {}
	public final void setLongitudeSign(int s) {}
	public final void setAltitude(float v) {}
	public final void setSpeed(float v) {}
	public final void setCourse(float v) {}
	public final void setTime(long t) {}
	public final void setHdop(float v) {}
	public final void setVdop(float v) {}
	public final SatelliteList satellites = new SatelliteList();
}
