package unnamed;

import java.util.Vector;

final class PendingEdits {
	int mapId;
	Vector[] layerEdits = new Vector[32];
	Vector[] tileEdits;
	PendingEdits(MapStore store, RouteRecord meta, int mapId) { this.mapId = mapId; }
}
