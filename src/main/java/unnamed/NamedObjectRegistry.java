/*
 * Lazily created single registry keeping names and GeoPoint values in two parallel Vectors with
 * matching indexes. Registering a known name replaces its value in place, a new name appends to
 * both, and a null name is ignored.
 */
package unnamed;

import java.util.Vector;

public final class NamedObjectRegistry {
	private NamedObjectRegistry() {
	}

	private static NamedObjectRegistry instance;
	public Vector names = new Vector();
	public Vector values = new Vector();

	public static NamedObjectRegistry getInstance() {
		if (instance == null) {
			instance = new NamedObjectRegistry();
		}

		return instance;
	}

	public final void register(String name, GeoPoint object) {
		if (name == null) {
			return;
		}
		
		boolean found = false;
		
		for (int i = 0; i < this.names.size(); ++i) {
			if (((String) this.names.elementAt(i)).equals(name)) {
				found = true;
				this.values.setElementAt(object, i);
				break;
			}
		}
		
		if (!found) {
			this.names.addElement(name);
			this.values.addElement(object);
		}
	}
}
