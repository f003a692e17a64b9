package unnamed;

/**
 * A stored map: its header (meta: category, x, y, size = minX, minY, maxX, maxY in 1e-5 degrees,
 * x being longitude; pointCount levels with tile sizes xs/ys; endTime = bit mask of the name-index
 * layers; reversed = stored in RMS) and, for a map in RMS, where its index records are.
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
		tileStoreIds = new short[meta.pointCount];
		tileRecordIds = new int[meta.pointCount];
	}

	final boolean covers(int x, int y) {
		return x >= meta.category && x < meta.y && y >= meta.x && y < meta.size;
	}

	/**
	 * Tiles of a level are counted row by row from the south-west corner: with tiles 1000 wide
	 * on a map 4000 wide, the tile at column 1 of row 2 is 2 * 4 + 1 = 9.
	 */
	final int tileIndex(int level, int x, int y) {
		int columns = (meta.y - meta.category + meta.xs[level] - 1) / meta.xs[level];
		return (y - meta.x) / meta.ys[level] * columns + (x - meta.category) / meta.xs[level];
	}
}
