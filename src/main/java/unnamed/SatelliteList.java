package unnamed;

import java.util.Vector;

/**
 * The satellites of a fix, by their id.
 */
public final class SatelliteList {
	private final Vector ids = new Vector();
	private final Vector fixes = new Vector();

	/**
	 * The satellite of the given id, added when new; used marks the satellites of the solution.
	 */
	public final SatelliteFix getSatellite(byte id, boolean used) {
		int i = ids.indexOf(new Byte(id));
		if (i == -1) {
			ids.addElement(new Byte(id));
			fixes.addElement(new SatelliteFix(id));
			i = ids.size() - 1;
		}
		SatelliteFix satellite = (SatelliteFix) fixes.elementAt(i);
		if (used) {
			satellite.setUsed(true);
		}
		return satellite;
	}
}
