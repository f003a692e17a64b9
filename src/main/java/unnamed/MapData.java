package unnamed;

/**
 * A stored map: its header (meta: minX, minY, maxX, maxY in 1e-5 degrees, x being longitude;
 * levelCount levels with tile sizes tileWidths/tileHeights; layerMask = bit mask of the name-index
 * layers; inRecordStore = stored in RMS) and, for a map in RMS, where its index records are.
 */
final class MapData {
	RouteRecord meta;
	short storeId;
	int recordId;
	short[] layerStoreIds = new short[32];
	int[] layerRecordIds = new int[32];
	short[] tileStoreIds;
	int[] tileRecordIds;

	MapData(MapStore store, RouteRecord meta) {
		this.meta = meta;
		tileStoreIds = new short[meta.levelCount];
		tileRecordIds = new int[meta.levelCount];
	}

	final boolean covers(int x, int y) {
		return x >= meta.minX && x < meta.maxX && y >= meta.minY && y < meta.maxY;
	}

	/**
	 * Tiles of a level are counted row by row from the south-west corner: with tiles 1000 wide
	 * on a map 4000 wide, the tile at column 1 of row 2 is 2 * 4 + 1 = 9.
	 */
	final int tileIndex(int level, int x, int y) {
		int columns = (meta.maxX - meta.minX + meta.tileWidths[level] - 1) / meta.tileWidths[level];
		return (y - meta.minY) / meta.tileHeights[level] * columns + (x - meta.minX) / meta.tileWidths[level];
	}
}
