package unnamed;

import javax.microedition.location.Location;
import javax.microedition.location.LocationException;
import javax.microedition.location.LocationListener;
import javax.microedition.location.LocationProvider;
import javax.microedition.location.QualifiedCoordinates;

/**
 * GPS type 1: the phone's own receiver through the Location API (JSR-179), a location each
 * second. Unknown altitude, speed or course (NaN) leave their flag unset.
 */
final class InternalEngine extends Engine implements LocationListener {
	private final LocationProvider provider;

	/** Code 4 when the phone gives no provider. */
	InternalEngine() throws SpeedUnitLabel {
		LocationProvider p;
		try {
			p = LocationProvider.getInstance(null);
		} catch (LocationException e) {
			p = null;
		}
		if (p == null) {
			throw new SpeedUnitLabel(4);
		}
		provider = p;
		setState(0);
	}

	protected final void onResume() {
		state = 1;
		provider.setLocationListener(this, 1, -1, -1);
	}

	protected final void onPause() {
		provider.setLocationListener(null, -1, -1, -1);
	}

	public final void locationUpdated(LocationProvider p, Location location) {
		if (!location.isValid()) {
			state = 1;
			return;
		}
		QualifiedCoordinates c = location.getQualifiedCoordinates();
		GeoPoint point = new GeoPoint();
		point.setLatitude(c.getLatitude());
		point.setLongitude(c.getLongitude());
		if (!Float.isNaN(c.getAltitude())) {
			point.setAltitude(c.getAltitude());
		}
		if (!Float.isNaN(location.getSpeed())) {
			point.setSpeed(location.getSpeed());
		}
		if (!Float.isNaN(location.getCourse())) {
			point.setCourse(location.getCourse());
		}
		point.setTime(location.getTimestamp());
		deliver(point);
	}

	/** Out of service: no source; temporarily unavailable: no fix. */
	public final void providerStateChanged(LocationProvider p, int newState) {
		if (newState == LocationProvider.OUT_OF_SERVICE) {
			state = 0;
		} else if (newState == LocationProvider.TEMPORARILY_UNAVAILABLE) {
			state = 1;
		}
	}
}
