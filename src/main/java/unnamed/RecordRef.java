/*
 * Holds one record's location as a store id and record id, plus an index.
 */
package unnamed;

final class RecordRef {
	short storeId;
	int recordId;
	int index;
	RecordRef(MapStore store) {}
	RecordRef(MapStore store, short storeId, int recordId) { this.storeId = storeId; this.recordId = recordId; }
}
