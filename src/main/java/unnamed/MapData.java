package unnamed;

final class MapData {
	RouteRecord meta;
	short storeId;
	int recordId;
	short[] layerStoreIds = new short[32];
	int[] layerRecordIds = new int[32];
	short[] tileStoreIds;
	int[] tileRecordIds;
	MapData(MapStore store, RouteRecord meta) { this.meta = meta; }
	final boolean covers(int x, int y) { return false; }
	final int tileIndex(int level, int x, int y) { return 0; }
}
