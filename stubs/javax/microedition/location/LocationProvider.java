package javax.microedition.location;

/**
 * Stand-in for JSR-179's LocationProvider (the phone's own GPS receiver, which MicroEmulator does
 * not have): it replays a figure of eight 600 m wide and 300 m high, one round in 10 minutes, around
 * bravazo.location.start ("latitude,longitude" in degrees; default 50.0875,14.4214), the altitude
 * going between 230 and 270 m. A listener gets the next point each interval on a thread of its
 * own, its speed and course worked out from the point before (NaN for a first point).
 */
public class LocationProvider {
	public static final int TEMPORARILY_UNAVAILABLE = 2;
	public static final int OUT_OF_SERVICE = 3;
	/** Metres per degree along a meridian (sphere of 6371 km). */
	private static final double M_PER_DEGREE = 6371000 * Math.PI / 180;

	private final double startLatitude, startLongitude;
	private volatile Thread replay;

	private LocationProvider(double startLatitude, double startLongitude) {
		this.startLatitude = startLatitude;
		this.startLongitude = startLongitude;
	}

	/** The criteria are not looked at. */
	public static LocationProvider getInstance(Criteria criteria) throws LocationException {
		String[] start = System.getProperty("bravazo.location.start", "50.0875,14.4214").split(",");
		return new LocationProvider(Double.parseDouble(start[0].trim()), Double.parseDouble(start[1].trim()));
	}

	/** The point at the given second of the figure: latitude, longitude, altitude. */
	private double[] point(double seconds) {
		double w = 2 * Math.PI / 600 * seconds;
		double east = 300 * Math.sin(w);
		double north = 150 * Math.sin(2 * w);
		return new double[] {startLatitude + north / M_PER_DEGREE,
				startLongitude + east / (M_PER_DEGREE * Math.cos(Math.toRadians(startLatitude))),
				250 + 20 * Math.sin(w)};
	}

	/** Replaces the listener; null stops the replay. interval in seconds, -1 for the default 1 s. */
	public void setLocationListener(final LocationListener listener, int interval, int timeout, int maxAge) {
		replay = null;
		if (listener == null) {
			return;
		}
		final int step = interval > 0 ? interval : 1;
		Thread thread = new Thread("location replay") {
			public void run() {
				double[] previous = null;
				for (int i = 0; replay == this; i++) {
					double[] p = point((double) i * step);
					float speed = Float.NaN, course = Float.NaN;
					if (previous != null) {
						double lat1 = Math.toRadians(previous[0]), lat2 = Math.toRadians(p[0]);
						double dLat = lat2 - lat1, dLon = Math.toRadians(p[1] - previous[1]);
						double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
								+ Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
						double metres = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)) * 6371000;
						speed = (float) (metres / step);
						course = (float) ((Math.toDegrees(Math.atan2(Math.sin(dLon) * Math.cos(lat2),
								Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLon))) + 360) % 360);
					}
					previous = p;
					listener.locationUpdated(LocationProvider.this, new Location(
							new QualifiedCoordinates(p[0], p[1], (float) p[2], 10, 15), speed, course,
							System.currentTimeMillis()));
					try {
						Thread.sleep(step * 1000L);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		};
		thread.setDaemon(true);
		replay = thread;
		thread.start();
	}
}
