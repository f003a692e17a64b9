package unnamed;

import java.util.Vector;

/**
 * The records of a map being received: a list per name-index layer set in meta.layerMask and a
 * list per level, each of RecordRefs numbered by their index.
 */
final class PendingEdits {
	int mapId;
	Vector[] layerEdits = new Vector[32];
	Vector[] tileEdits;

	PendingEdits(MapStore store, RouteRecord meta, int mapId) {
		this.mapId = mapId;
		for (int k = 0; k < 32; k++) {
			if ((meta.layerMask & (1 << k)) != 0)
				layerEdits[k] = new Vector();
		}
		tileEdits = new Vector[meta.levelCount];
		for (int k = 0; k < meta.levelCount; k++)
			tileEdits[k] = new Vector();
	}
}
