package unnamed;

/**
 * GPS type 4: moves clockwise on the circle of GPSProvider/simulatorRadius (cm) around
 * simulatorCenterX (longitude) and simulatorCenterY (latitude), in 1e-5 degrees, at
 * simulatorSpeed (cm/s), starting north of the centre. A new fix each second, with course and
 * speed.
 */
final class SimulatorEngine extends Engine {
	/** cm along a meridian per 1e-5 degree, on the sphere of GeoUtils (6372795 m). */
	private static final double CM_PER_UNIT = 637279500.0 * Math.PI / 180 / 100000;
	private final int centerX, centerY, radius, speed;
	private long resumed;
	private boolean running;

	SimulatorEngine() {
		VariableStore vs = VariableStore.getInstance();
		centerX = vs.getInt("GPSProvider", "simulatorCenterX");
		centerY = vs.getInt("GPSProvider", "simulatorCenterY");
		radius = vs.getInt("GPSProvider", "simulatorRadius");
		speed = vs.getInt("GPSProvider", "simulatorSpeed");
		setState(0);
	}

	protected final void onResume() {
		resumed = System.currentTimeMillis();
		running = true;
	}

	protected final void onPause() {
		running = false;
	}

	/** The point reached now: the angle run is the arc length over the radius. */
	protected final void tick() {
		if (!running) {
			return;
		}
		double angle = radius == 0 ? 0 : speed * ((System.currentTimeMillis() - resumed) / 1000.0) / radius;
		double north = radius * Math.cos(angle);
		double east = radius * Math.sin(angle);
		int lat = centerY + (int) Math.floor(north / CM_PER_UNIT + 0.5);
		int lon = centerX + (int) Math.floor(east / (CM_PER_UNIT * Math.cos(Math.toRadians(centerY / 1e5))) + 0.5);
		if (lon > 18000000) {
			lon -= 36000000;
		} else if (lon < -18000000) {
			lon += 36000000;
		}
		// clockwise: the course is the bearing from the centre plus 90 degrees
		int course = ((int) Math.floor(Math.toDegrees(angle) * 100 + 0.5) + 9000) % 36000;
		deliver(new GeoPoint(lon, lat, course, speed, 0));
	}
}
