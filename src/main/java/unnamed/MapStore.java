package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

public final class MapStore {
	// set when a new map is being downloaded. that map has a record that has been
	// written, but no update records, or entry in maps. once the map has been
	// successfully downloaded, pending is added to maps with the real offsets.
	public MapData pendingMap;
	public PendingEdits pendingEdits;

	private final static String MAIN_STORE_NAME = "bravazo.main";
	private final static String MAP_STORE_BASE_NAME = "bravazo.maps.";

	// index of the map store new records are written to.
	// 0 is reserved for the temporary store.
	public short storeIndex;

	// this hashtable consists of keys (Integer(mapId))
	// of any map that is currently on the device.
	public Hashtable maps;

	// streams are documented in openTile. lastStreamId keeps track of
	// what numbers are available for new streams.
	public final Hashtable openStreams = new Hashtable();
	public int lastStreamId;

	// record id of the waypoint data in bravazo.waypoints
	public int waypointsRecordId;

	// record stores used:
	// bravazo.main: index of the stored maps.
	// bravazo.maps.#: map records.
	// bravazo.maps.0: temporary store used while a map is downloaded or deleted.
	// bravazo.tracks: recorded tracks.
	// bravazo.waypoints: waypoints.

	public static MapStore instance;
	public static MapStore getInstance() {
		if (instance == null)
			instance = new MapStore();
		return instance;
	}

	public MapStore() {
		RecordStore main = null;
		RecordStore mapStore = null;
		RecordStore wpts = null;
		RecordStore tracks = null;

		this.maps = new Hashtable();
		this.lastStreamId = 0;

		// maps bundled as resources
		InputStream myIndex = getClass().getResourceAsStream("/maps.dat");
		// /maps.dat holds an int count followed by int map ids. Each map's first record is read
		// from /m<hex id>/meta, and ids without that resource are skipped.
		try {
			if (myIndex != null) {
				DataInputStream in = new DataInputStream(myIndex);
				int nmaps = in.readInt();
				for (int i = 0; i < nmaps; i++) {
					int mapId = in.readInt();
					InputStream meta = getClass().getResourceAsStream("/m" + Integer.toString(mapId, 16) + "/" + "meta");
					if (meta != null) {
						this.maps.put(new Integer(mapId), new MapData(this, new RouteRecord(new DataInputStream(meta), false)));
						meta.close();
					}
				}
				myIndex.close();
			}
		} catch (IOException e) {
			throw new LookupException(5);
		}

		try {
			short openStoreId = -1;
			// Record 1 of the main store is the map index: short store index, int map count, then
			// per map an int map id, the short store and int record of its first record, a
			// short+int pair for each bit set in meta.layerMask, and one pair for each of
			// meta.levelCount tile indexes. saveMapIndex writes the same layout.
			main = RecordStore.openRecordStore(MAIN_STORE_NAME, true);
			DataInputStream index = new DataInputStream(new ByteArrayInputStream(main.getRecord(1)));
			this.storeIndex = index.readShort();
			// find maps we have
			int nmaps = index.readInt();
			for (int i = 0; i < nmaps; i++) {
				int mapid = index.readInt();
				short meta_sid = index.readShort();
				int meta_rid = index.readInt();
				// Entries are read in order, so a store is reopened only when the store id changes
				// from one map to the next.
				if ((mapStore == null) || (meta_sid != openStoreId)) {
					if (mapStore != null)
						mapStore.closeRecordStore();
					mapStore = RecordStore.openRecordStore(MAP_STORE_BASE_NAME + meta_sid, false);
					openStoreId = meta_sid;
				}
				// store id, record id
				DataInputStream rec = new DataInputStream(new ByteArrayInputStream(mapStore.getRecord(meta_rid)));
				MapData map = new MapData(this, new RouteRecord(rec, true));
				rec.close();
				// add map to list
				map.storeId = meta_sid;
				map.recordId = meta_rid;
				for (int k = 0; k < 32; k++) {
					if ((map.meta.layerMask & (1 << k)) != 0) {
						map.layerStoreIds[k] = index.readShort();
						map.layerRecordIds[k] = index.readInt();
					}
				}
				for (int k = 0; k < map.meta.levelCount; k++) {
					map.tileStoreIds[k] = index.readShort();
					map.tileRecordIds[k] = index.readInt();
				}
				index.close();
				this.maps.put(new Integer(mapid), map);
			}
			if (mapStore != null)
				mapStore.closeRecordStore();
			main.closeRecordStore();
		} catch (InvalidRecordIDException e) {
			// the main store is new: write its index record and create the first map store.
			try {
				// Six bytes: store index 1 in bytes 0..1 and a map count of 0 in bytes 2..5. The
				// first map store is then created empty.
				byte[] index = new byte[6];
				this.storeIndex = 1;
				index[0] = (byte) (this.storeIndex >>> 8);
				index[1] = (byte) (this.storeIndex);
				main.addRecord(index, 0, index.length);
				main.closeRecordStore();
				main = RecordStore.openRecordStore(MAP_STORE_BASE_NAME + this.storeIndex, true);
				main.closeRecordStore();
			} catch (RecordStoreException ex) {
				closeQuietly(main);
				closeQuietly(mapStore);
				throw new LookupException(4);
			}
		} catch (IOException e) {
			throw new LookupException(5);
		} catch (RecordStoreException e) {
			closeQuietly(main);
			closeQuietly(mapStore);
			throw new LookupException(5);
		}

		// try to delete the temporary maps store if there is one
		try {
			// Opening with create off throws when store 0 does not exist, which skips the purge.
			// addMap and deleteMap create store 0 before changing records, and it is removed after
			// they complete without error. Finding it here means such an operation was cut short.
			closeQuietly(RecordStore.openRecordStore(MAP_STORE_BASE_NAME + 0, false));
			if (purgeUnusedStores())
				RecordStore.deleteRecordStore(MAP_STORE_BASE_NAME + 0);
		} catch (Exception e) {
		}

		// open the waypoints store
		try {
			wpts = RecordStore.openRecordStore("bravazo.waypoints", true);
			// Record 1 is the waypoint index: int id of the waypoint data record, int count, then
			// per waypoint an int byte offset and a UTF label. The data record is added after it,
			// so its id can then be written into the header.
			if (wpts.getNumRecords() == 0) {
				try {
					byte[] index = new byte[8];
					byte[] empty = new byte[0];
					wpts.addRecord(index, 0, index.length);
					this.waypointsRecordId = wpts.addRecord(empty, 0, empty.length);
					index[0] = (byte) (this.waypointsRecordId >> 24);
					index[1] = (byte) (this.waypointsRecordId >>> 16);
					index[2] = (byte) (this.waypointsRecordId >>> 8);
					index[3] = (byte) (this.waypointsRecordId);
					wpts.setRecord(1, index, 0, index.length);
				} catch (RecordStoreException e) {
					throw new LookupException(4);
				}
			} else {
				byte[] index = wpts.getRecord(1);
				// Big-endian int. The lower bytes are masked against sign extension; the top byte
				// needs no mask, since the shift by 24 drops its extension. Bytes 00 00 00 02 give
				// 2.
				this.waypointsRecordId = (index[0] << 24) | ((index[1] << 16) & 0xFF0000) |
										 ((index[2] << 8) & 0xFF00) | (index[3] & 0xFF);
			}
			wpts.closeRecordStore();
		} catch (RecordStoreException e) {
			closeQuietly(wpts);
			throw new LookupException(5);
		}

		// open the tracks store
		try {
			tracks = RecordStore.openRecordStore("bravazo.tracks", true);
			// Record 1 of the tracks store is the track index: int count, then per track its
			// record id and UTF label. A new store gets a count of zero.
			if (tracks.getNumRecords() == 0) {
				byte[] index = new byte[4];
				tracks.addRecord(index, 0, index.length);
			}
			tracks.closeRecordStore();
		} catch (RecordStoreException e) {
			closeQuietly(tracks);
			throw new LookupException(5);
		}
	}

	public final int getAvailableSize() {
		try {
			// Reports only the current store; writeToMapStore moves on to further stores as each
			// one fills.
			RecordStore mapStore = RecordStore.openRecordStore(MAP_STORE_BASE_NAME + this.storeIndex, false);
			int size = mapStore.getSizeAvailable();
			mapStore.closeRecordStore();
			return size;
		} catch (RecordStoreException e) {
			throw new LookupException(5);
		}
	}

	public final IndexList getMapIndex() {
		Enumeration mapIndices = this.maps.keys();
		IndexList out = new IndexList(this.maps.size());
		Integer curKey;
		int index = 0;
		MapData md;
		// The order follows Hashtable enumeration, not the order in which maps were added.
		while (mapIndices.hasMoreElements()) {
			curKey = (Integer) mapIndices.nextElement();
			md = (MapData) this.maps.get(curKey);
			out.ids[index] = curKey;
			out.names[index] = md.meta.name;
			index++;
		}
		return out;
	}

	public final RouteRecord getMapMeta(int mapId) throws LookupException {
		try {
			return ((MapData) this.maps.get(new Integer(mapId))).meta;
		} catch (NullPointerException e) {
			throw new LookupException(1);
		}
	}

	// opens a tile as a stream and returns the stream's id. read from it with
	// readFromStream, which returns false at the end of the stream, and free
	// it with closeStream.
	public final int openTile(int mapId, int level, int x, int y) throws LookupException {
		TileStream stream = createTileReader(mapId, level, x, y);
		stream.open();
		synchronized (openStreams) {
			// find an id for the stream
			this.lastStreamId++;
			// The id is moved past ids still in use. After Integer.MAX_VALUE it wraps to negative
			// values and keeps counting.
			while (this.openStreams.containsKey(new Integer(this.lastStreamId)))
				this.lastStreamId++;
			this.openStreams.put(new Integer(this.lastStreamId), stream);
			return this.lastStreamId;
		}
	}

	public final void closeStream(int id) {
		TileStream tileStream;
		// Only the removal is locked; the stream is closed outside the lock. Unknown or already
		// closed ids are ignored.
		synchronized (this.openStreams) {
			tileStream = (TileStream) this.openStreams.remove(new Integer(id));
		}
		if (tileStream != null) {
			try {
				tileStream.stream.close();
			} catch (IOException e) {
			}
			// The references are dropped so the tile data can be collected even while a caller
			// still holds the TileStream.
			tileStream.stream = null;
			tileStream.data = null;
		}
	}

	public final boolean readFromStream(int id, StreamReader reader) throws LookupException {
		final TileStream tileStream = (TileStream)this.openStreams.get(new Integer(id));
		try {
			reader.read((DataInputStream) tileStream.stream);
			return true;
		} catch (EOFException e) {
			// EOFException marks the end of the tile, so false is the normal end of reading. Any
			// other failure becomes LookupException(5).
			return false;
		} catch (Exception e) {
			throw new LookupException(5);
		}
	}

	public final InputStream openLayerStream(int mapid, byte layer, int page) throws LookupException {
		try {
			MapData map = (MapData) this.maps.get(new Integer(mapid));
			// The layer exists only when its bit in meta.layerMask is set.
			if ((map.meta.layerMask & (1 << layer)) == 0) throw new LookupException(1);
			InputStream out;
			// page is the entry number inside the layer's index record.
			if (map.meta.inRecordStore) {
				// load map record
				byte[] data = readMapRecord(map.layerStoreIds[layer], map.layerRecordIds[layer], page);
				out = new ByteArrayInputStream(data);
			} else {
				// For map 26, layer 3 and page 256 the path is "/m1a/3-100.x".
				String location = "/m" + Integer.toString(mapid, 16) + "/";
				location += Integer.toString(layer, 16);
				location += "-";
				location += Integer.toString(page, 16);
				location += ".x";
				out = getClass().getResourceAsStream(location);
			}
			if (out == null)
				throw new LookupException(5);
			return out;
		} catch (RecordStoreException e) {
			throw new LookupException(5);
		} catch (Exception e) {
			// Every failure other than RecordStoreException ends here, including an unknown map id
			// and the LookupException thrown above.
			throw new LookupException(1);
		}
	}

	// METHODS FOR APPENDING NEW MAPS:
	// addMap: called to create a pending map from its first record.
	// addTileRecord / addLayerTileRecord: called repeatedly with the contents
	// of update records.
	// commitMapEdit: stores or discards the pending map.
	public final void addMap(int mapId, byte[] record) {
		// check if this map had already been downloaded
		if (this.maps.containsKey(new Integer(mapId)))
			throw new LookupException(2);

		// LookupException is unchecked, so any failure here, including a full store from
		// writeToMapStore, is reported as LookupException(4).
		try {
			// Store 0 is created before the first record is written. It marks the download as
			// unfinished until commitMapEdit or deleteMapStores removes it.
			RecordStore temp = RecordStore.openRecordStore(MAP_STORE_BASE_NAME + 0, true);
			closeQuietly(temp);
			RecordRef firstRef = writeToMapStore(record);
			DataInputStream firstRecord = new DataInputStream(new ByteArrayInputStream(record));
			this.pendingMap = new MapData(this, new RouteRecord(firstRecord, true));
			firstRecord.close();
			this.pendingMap.storeId = firstRef.storeId;
			this.pendingMap.recordId = firstRef.recordId;
			this.pendingEdits = new PendingEdits(this, pendingMap.meta, mapId);
		} catch (Exception e) {
			throw new LookupException(4);
		}
	}

	public final void commitMapEdit(boolean commit) {
		if (commit) {
			// Index records are written only after all data records, each as a table of 6-byte
			// refs. A failure deletes everything written for the pending map and rethrows.
			try {
				// create index records, add reference locations to the
				// pending map.
				for (int layer = 0; layer < 32; layer++) {
					if (this.pendingEdits.layerEdits[layer] != null) {
						RecordRef ref = writeToMapStore(serializeRecords(this.pendingEdits.layerEdits[layer]));
						this.pendingMap.layerStoreIds[layer] = ref.storeId;
						this.pendingMap.layerRecordIds[layer] = ref.recordId;
					}
				}
				// add update records for each tile
				for (int tile = 0; tile < this.pendingMap.meta.levelCount; tile++) {
					RecordRef ref = writeToMapStore(serializeRecords(this.pendingEdits.tileEdits[tile]));
					this.pendingMap.tileStoreIds[tile] = ref.storeId;
					this.pendingMap.tileRecordIds[tile] = ref.recordId;
				}
			} catch (LookupException e) {
				deleteMapStores(this.pendingMap);
				throw e;
			}
			// The map is added to maps and to the saved index only after all its index records
			// exist, so the saved index never refers to an index record that was not written.
			try {
				this.maps.put(new Integer(this.pendingEdits.mapId), this.pendingMap);
				saveMapIndex();
			} catch (Exception e) {
				this.maps.remove(new Integer(this.pendingEdits.mapId));
				deleteMapStores(this.pendingMap);
				throw new LookupException(4);
			}
			// delete the temporary map store; a failure here is ignored.
			try {
				RecordStore.deleteRecordStore(MAP_STORE_BASE_NAME + 0);
			} catch (Exception e) {
			}
		} else {
			deleteMapStores(this.pendingMap);
		}
		// Cleared on both paths, so a new addMap can start.
		this.pendingMap = null;
		this.pendingEdits = null;
		System.gc();
	}

	// pendingEdits added to by addTileRecord and addLayerTileRecord.
	public final void addTileRecord(int level, int x, int y, byte[] record) throws LookupException {
		if (!this.pendingMap.covers(x, y)) throw new LookupException(1);
		int index = this.pendingMap.tileIndex(level, x, y);
		// make sure there isn't already a record at that index
		boolean found = false;
		// The data record is written at once and only its reference is kept. An index that is
		// already present is rejected with LookupException(2) before anything is written.
		for (int i = 0; i < this.pendingEdits.tileEdits[level].size(); i++) {
			if (((RecordRef) this.pendingEdits.tileEdits[level].elementAt(i)).index == index) {
				found = true;
				break;
			}
		}
		if (found)
			throw new LookupException(2);
		RecordRef ref = writeToMapStore(record);
		ref.index = index;
		this.pendingEdits.tileEdits[level].addElement(ref);
	}

	public final void addLayerTileRecord(int layer, int page, byte[] record) throws LookupException {
		if ((this.pendingMap.meta.layerMask & (1 << layer)) == 0) throw new LookupException(1);
		boolean found = false;
		for (int i = 0; i < this.pendingEdits.layerEdits[layer].size(); i++) {
			if (((RecordRef) this.pendingEdits.layerEdits[layer].elementAt(i)).index == page) {
				found = true;
				break;
			}
		}
		if (found)
			throw new LookupException(2);
		RecordRef ref = writeToMapStore(record);
		ref.index = page;
		this.pendingEdits.layerEdits[layer].addElement(ref);
	}

	public final void deleteMap(int mapId) {
		MapData map = (MapData) this.maps.get(new Integer(mapId));
		if (map == null)
			throw new LookupException(1);
		this.maps.remove(new Integer(mapId));
		try {
			closeQuietly(RecordStore.openRecordStore(MAP_STORE_BASE_NAME + 0, true));
			// The index is saved without the map before its records are deleted. A stop in between
			// leaves only records that nothing refers to, and the startup purge deletes those.
			saveMapIndex();
		} catch (Exception e) {
			throw new LookupException(4);
		}
		deleteMapStores(map);
	}

	public static IndexList loadWaypoints() {
		RecordStore wpts = null;
		try {
			wpts = RecordStore.openRecordStore("bravazo.waypoints", true);
			// will create database if it doesn't exist
			DataInputStream indices = new DataInputStream(new ByteArrayInputStream(wpts.getRecord(1)));
			indices.readInt(); // waypointsRecordId
			int count = indices.readInt();
			IndexList list = new IndexList(count);
			for (int i = 0; i < count; i++) {
				list.ids[i] = indices.readInt();
				list.names[i] = indices.readUTF();
			}
			wpts.closeRecordStore();
			return list;
		} catch (Exception e) {
			closeQuietly(wpts);
			throw new LookupException(5);
		}
	}

	public final Waypoint readWaypoint(int id) {
		RecordStore wpts = null;
		try {
			wpts = RecordStore.openRecordStore("bravazo.waypoints", false);
			DataInputStream data = new DataInputStream(new ByteArrayInputStream(wpts.getRecord(this.waypointsRecordId)));
			// The id is a byte offset into the data record, so that many bytes are skipped before
			// reading.
			data.skip(id);
			Waypoint way = new Waypoint(data);
			data.close();
			way.id = id;
			wpts.closeRecordStore();
			return way;
		} catch (Exception e) {
			closeQuietly(wpts);
			throw new LookupException(5);
		}
	}

	public final int addWaypoint(Waypoint way) throws LookupException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			DataOutputStream data = new DataOutputStream(out);
			way.write(data);
			byte[] arr = out.toByteArray();
			data.close();
			return appendWaypointRecord(arr, way.label);
		} catch (IOException e) {
			throw new LookupException(4);
		}
	}

	public final int appendWaypointRecord(byte[] wpts, String label) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("bravazo.waypoints", false);
			byte[] data = store.getRecord(this.waypointsRecordId);
			if (data == null)
				data = new byte[0];
			ByteArrayOutputStream out = new ByteArrayOutputStream(data.length + 100);
			DataOutputStream stream = new DataOutputStream(out);
			stream.write(data);
			stream.write(wpts);
			byte[] arr = out.toByteArray();
			stream.close();
			store.setRecord(this.waypointsRecordId, arr, 0, arr.length);
			// The new waypoint's id is its byte offset in the data record, that is the data length
			// before appending: after 40 bytes of waypoints the next id is 40.
			int wptidx = data.length;
			data = store.getRecord(1);
			out = new ByteArrayOutputStream(data.length + 100);
			stream = new DataOutputStream(out);
			// The first 4 bytes (the data record id) are kept, the count in bytes 4..7 is
			// incremented, and the new entry goes after the existing ones.
			stream.write(data, 0, 4);
			int numWaypoints = (data[4] << 24) | ((data[5] << 16) & 0xFF0000) | ((data[6] << 8) & 0xFF00) | (data[7] & 0xFF);
			numWaypoints++;
			stream.writeInt(numWaypoints); // stream is now at 8
			stream.write(data, 8, data.length - 8);
			stream.writeInt(wptidx);
			stream.writeUTF(label);
			arr = out.toByteArray();
			stream.close();
			store.setRecord(1, arr, 0, arr.length);
			store.closeRecordStore();
			return wptidx;
		} catch (RecordStoreFullException e) {
			closeQuietly(store);
			throw new LookupException(3);
		} catch (Exception e) {
			closeQuietly(store);
			throw new LookupException(4);
		}
	}

	public final void deleteWaypoint(int id) {
		IndexList list = loadWaypoints();
		// find id to delete; change ids after it so they point to the right place in the new custom data record
		int delnum = -1, offset = -1;
		// Ids are offsets in ascending order, because appends only add at the end. So the deleted
		// waypoint's size is the next id minus its own, and later ids shrink by that size. Ids 0,
		// 20, 45 with 20 deleted give offset 25 and ids 0, 20. For the last waypoint, offset stays
		// -1.
		for (int i = 0; i < list.ids.length; i++) {
			if (offset != -1) {
				list.ids[i] -= offset;
			} else if ((list.ids[i] == id) && (i < list.ids.length - 1)) {
				delnum = i;
				offset = list.ids[i + 1] - list.ids[i];
			} else if (list.ids[i] == id) {
				delnum = i;
			}
		}
		if (delnum == -1)
			throw new LookupException(1);
		RecordStore wptstore = null;
		try {
			wptstore = RecordStore.openRecordStore("bravazo.waypoints", false);
			// rewrite the index without the deleted waypoint
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			DataOutputStream outputter = new DataOutputStream(out);
			outputter.writeInt(this.waypointsRecordId);
			outputter.writeInt(list.ids.length - 1);
			for (int i = 0; i < list.ids.length; i++) {
				if (i == delnum)
					continue;
				outputter.writeInt(list.ids[i]);
				outputter.writeUTF(list.names[i]);
			}
			byte[] arr = out.toByteArray();
			out.close();
			wptstore.setRecord(1, arr, 0, arr.length);
			// get record data
			byte[] data = wptstore.getRecord(this.waypointsRecordId);
			out = new ByteArrayOutputStream(data.length);
			// Bytes before id are kept and bytes from id + offset on are moved down. For the last
			// waypoint only the bytes before its id are kept.
			out.write(data, 0, id);
			if (delnum < list.ids.length - 1)
				out.write(data, id + offset, data.length - id - offset);
			arr = out.toByteArray();
			out.close();
			wptstore.setRecord(this.waypointsRecordId, arr, 0, arr.length);
			wptstore.closeRecordStore();
		} catch (Exception e) {
			closeQuietly(wptstore);
			throw new LookupException(4);
		}
	}

	public static IndexList loadTracks() {
		RecordStore trackstore = null;
		try {
			trackstore = RecordStore.openRecordStore("bravazo.tracks", false);
			DataInputStream indices = new DataInputStream(new ByteArrayInputStream(trackstore.getRecord(1)));
			int count = indices.readInt();
			IndexList list = new IndexList(count);
			for (int i = 0; i < count; i++) {
				list.ids[i] = indices.readInt();
				list.names[i] = indices.readUTF();
			}
			indices.close();
			trackstore.closeRecordStore();
			return list;
		} catch (Exception e) {
			closeQuietly(trackstore);
			throw new LookupException(5);
		}
	}

	private static InputStream openTrackStream(int id) {
		RecordStore tracks = null;
		try {
			tracks = RecordStore.openRecordStore("bravazo.tracks", false);
			byte[] record = tracks.getRecord(id);
			tracks.closeRecordStore();
			return new ByteArrayInputStream(record);
		} catch (RecordStoreException e) {
			closeQuietly(tracks);
			throw new LookupException(1);
		}
	}

	public final PlotSeries readTrack(int id) throws LookupException {
		try {
			DataInputStream istr = new DataInputStream(openTrackStream(id));
			PlotSeries track = new PlotSeries(istr);
			istr.close();
			track.id = id;
			return track;
		} catch (IOException e) {
			throw new LookupException(5);
		}
	}

	public final int addTrack(PlotSeries track) throws LookupException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			DataOutputStream stream = new DataOutputStream(out);
			track.write(stream);
			byte[] arr = out.toByteArray();
			stream.close();
			return appendTrackRecord(arr, track.label);
		} catch (IOException e) {
			throw new LookupException(4);
		}
	}

	public static int appendTrackRecord(byte[] record, String label) {
		RecordStore tracks = null;
		try {
			tracks = RecordStore.openRecordStore("bravazo.tracks", false);
			int myId = tracks.addRecord(record, 0, record.length);
			record = tracks.getRecord(1);
			ByteArrayOutputStream out = new ByteArrayOutputStream(record.length + label.length() + 40);
			DataOutputStream stream = new DataOutputStream(out);
			// The count is bytes 0..3 of record 1. The rest of the index is copied unchanged and
			// the new entry is appended.
			int count = (record[0] << 24) | ((record[1] << 16) & 0xFF0000) | ((record[2] << 8) & 0xFF00) | (record[3] & 0xFF);
			count++;
			stream.writeInt(count);
			stream.write(record, 4, record.length - 4);
			stream.writeInt(myId);
			stream.writeUTF(label);
			stream.flush();
			record = out.toByteArray();
			stream.close();
			tracks.setRecord(1, record, 0, record.length);
			tracks.closeRecordStore();
			return myId;
		} catch (Exception e) {
			closeQuietly(tracks);
			throw new LookupException(4);
		}
	}

	public final void deleteTrack(int trackId) {
		IndexList list = loadTracks();
		int delnum = -1;
		RecordStore tracks = null;
		for (int i = 0; i < list.ids.length; i++)
			if (list.ids[i] == trackId)
				delnum = i;
		if (delnum == -1)
			throw new LookupException(1);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			DataOutputStream stream = new DataOutputStream(out);
			tracks = RecordStore.openRecordStore("bravazo.tracks", false);
			stream.writeInt(list.ids.length - 1);
			for (int i = 0; i < list.ids.length; i++) {
				if (i == delnum)
					continue;
				stream.writeInt(list.ids[i]);
				stream.writeUTF(list.names[i]);
			}
			stream.flush();
			byte[] arr = out.toByteArray();
			stream.close();
			// The index is rewritten before the track record is deleted.
			tracks.setRecord(1, arr, 0, arr.length);
			tracks.deleteRecord(trackId);
			tracks.closeRecordStore();
		} catch (Exception e) {
			closeQuietly(tracks);
			throw new LookupException(4);
		}
	}

	/** Deletes the records of the map stores that no stored map references. */
	private boolean purgeUnusedStores() {
		String[] stores = RecordStore.listRecordStores();
		Vector removeStart = new Vector();
		Vector removeEnd = new Vector();
		// True lets the caller delete store 0. It is returned only when no record store is listed;
		// every other path returns false, so the caller keeps store 0.
		if (stores == null)
			return true;
		byte[] arr = serializeMapIndex();
		if (arr == null)
			return false;
		// For each map store the removal set starts as the single range [1, Integer.MAX_VALUE].
		// Every record id of that store that a stored map's index records or the map index refer
		// to is cut out of it, and purgeMapStore deletes what is left. Store 0 is handled like any
		// other.
		for (int i = 0; i < stores.length; i++) {
			if (!stores[i].startsWith(MAP_STORE_BASE_NAME))
				continue;
			int index = Integer.parseInt(stores[i].substring(MAP_STORE_BASE_NAME.length()));
			removeStart.addElement(new Integer(1));
			removeEnd.addElement(new Integer(Integer.MAX_VALUE));
			// A failure on one store is swallowed, and the next store is still purged.
			try {
				Enumeration maplist = this.maps.elements();
				while (maplist.hasMoreElements()) {
					MapData map = (MapData) maplist.nextElement();
					if (!map.meta.inRecordStore)
						continue;
					// load each relevant map record and subtract from the list
					for (int k = 0; k < map.tileStoreIds.length; k++) {
						RecordStore mstore = RecordStore.openRecordStore(MAP_STORE_BASE_NAME + map.tileStoreIds[k], false);
						byte[] rec = mstore.getRecord(map.tileRecordIds[k]);
						closeQuietly(mstore);
						collectRanges(rec, index, removeStart, removeEnd);
					}
					for (int k = 0; k < map.layerStoreIds.length; k++) {
						if (map.layerStoreIds[k] == 0)
							continue;
						RecordStore mstore = RecordStore.openRecordStore(MAP_STORE_BASE_NAME + map.layerStoreIds[k], false);
						byte[] rec = mstore.getRecord(map.layerRecordIds[k]);
						closeQuietly(mstore);
						collectRanges(rec, index, removeStart, removeEnd);
					}
				}
				collectRanges(arr, index, removeStart, removeEnd);
				purgeMapStore(index, removeStart, removeEnd);
			} catch (Exception e) {
			}
			removeStart.removeAllElements();
			removeEnd.removeAllElements();
		}
		return false;
	}

	/**
	 * Writes the first record and the index records of every stored map as the same 6-byte entries
	 * that collectRanges reads, so purgeUnusedStores keeps those records too. All layer slots are
	 * written, including unused ones.
	 */
	private byte[] serializeMapIndex() {
		try {
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			DataOutputStream stream = new DataOutputStream(bout);
			Enumeration maplist = this.maps.elements();
			while (maplist.hasMoreElements()) {
				MapData map = (MapData) maplist.nextElement();
				if (!map.meta.inRecordStore)
					continue;
				stream.writeShort(map.storeId);
				stream.writeInt(map.recordId);
				for (int k = 0; k < map.tileStoreIds.length; k++) {
					stream.writeShort(map.tileStoreIds[k]);
					stream.writeInt(map.tileRecordIds[k]);
				}
				for (int k = 0; k < map.layerStoreIds.length; k++) {
					stream.writeShort(map.layerStoreIds[k]);
					stream.writeInt(map.layerRecordIds[k]);
				}
			}
			stream.flush();
			byte[] arr = bout.toByteArray();
			stream.close();
			return arr;
		} catch (Exception e) {
			return null;
		}
	}

	// writes the map index to the main record store.
	private void saveMapIndex() throws IOException, RecordStoreException {
		RecordStore mainStore = null;
		int mapcount = 0;
		try {
			mainStore = RecordStore.openRecordStore(MAIN_STORE_NAME, false);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(out);
			Enumeration list = this.maps.elements();
			// Only maps with meta.inRecordStore are counted and written; the others come from resources
			// and are loaded again at each start. The count is found first because it is written
			// before the entries.
			while (list.hasMoreElements()) {
				MapData map = (MapData) list.nextElement();
				if (map.meta.inRecordStore)
					mapcount++;
			}
			dos.writeShort(this.storeIndex);
			dos.writeInt(mapcount);
			list = this.maps.keys();
			while (list.hasMoreElements()) {
				Integer key = (Integer) list.nextElement();
				MapData map = (MapData) this.maps.get(key);
				if (!map.meta.inRecordStore)
					continue;
				dos.writeInt(key.intValue());
				dos.writeShort(map.storeId);
				dos.writeInt(map.recordId);
				for (int i = 0; i < 32; i++) {
					if ((map.meta.layerMask & (0x01 << i)) != 0) {
						dos.writeShort(map.layerStoreIds[i]);
						dos.writeInt(map.layerRecordIds[i]);
					}
				}
				for (int i = 0; i < map.meta.levelCount; i++) {
					dos.writeShort(map.tileStoreIds[i]);
					dos.writeInt(map.tileRecordIds[i]);
				}
			}
			dos.flush();
			byte[] arr = out.toByteArray();
			dos.close();
			mainStore.setRecord(1, arr, 0, arr.length);
			mainStore.closeRecordStore();
		} catch (IOException i) {
			closeQuietly(mainStore);
			throw i;
		} catch (RecordStoreException i) {
			closeQuietly(mainStore);
			throw i;
		}
	}

	private static byte[] readMapRecord(short storeId, int recordId, int index) throws RecordStoreException {
		RecordStore mapStore = null; // null by default so we know to close it
		try {
			mapStore = RecordStore.openRecordStore(MAP_STORE_BASE_NAME + storeId, false);
			// The wanted entry starts at byte index * 6. For index 2 the store id is bytes 12..13
			// and the record id bytes 14..17. The low bytes are masked so their sign does not
			// spread into higher bits.
			byte[] data = mapStore.getRecord(recordId);
			// store id of the actual record
			short realStoreId = (short) ((data[index * 6] << 8) | (data[index * 6 + 1] & 0xFF));
			int realRecordId = (data[index * 6 + 2] << 24) | ((data[index * 6 + 3] << 16) & 0xFF0000) | ((data[index * 6 + 4] << 8) & 0xFF00) | (data[index * 6 + 5] & 0xFF);
			// The data record may lie in a different store from the index record; the store is
			// reopened only in that case.
			if (realStoreId != storeId) {
				mapStore.closeRecordStore(); // close again and open new one
				mapStore = RecordStore.openRecordStore(MAP_STORE_BASE_NAME + realStoreId, false);
			}
			data = mapStore.getRecord(realRecordId);
			mapStore.closeRecordStore(); // close finished record store
			return data;
		} catch (RecordStoreException e) {
			closeQuietly(mapStore);
			throw e;
		}
	}

	private RecordRef writeToMapStore(byte[] data) {
		RecordStore mapStore = null;
		try {
			RecordRef ref = new RecordRef(this);
			mapStore = RecordStore.openRecordStore(MAP_STORE_BASE_NAME + this.storeIndex, true);

			short storeId = this.storeIndex;
			do {
				try {
					ref.recordId = mapStore.addRecord(data, 0, data.length);
					ref.storeId = storeId;
					break;
				} catch (RecordStoreFullException e) {
					// if number of records is zero, no records can be added.
					if (mapStore.getNumRecords() == 0) {
						// This is the only way out of the loop besides a successful add: a store
						// that is full while holding no records can never take this record.
						mapStore.closeRecordStore();
						throw new LookupException(3);
					}
					// store ids are 16 bits; 0 is skipped.
					storeId = (short) ((storeId + 1) == 0 ? (storeId + 2) : (storeId + 1));
					mapStore.closeRecordStore();
					mapStore = RecordStore.openRecordStore(MAP_STORE_BASE_NAME + storeId, true);
					// keep trying until a record is added
				}
			} while (true);
			mapStore.closeRecordStore();

			// Only bytes 0..1 of main record 1 hold the store index, so they are patched in place
			// and the map list after them is kept as it is.
			if (storeId != this.storeIndex) {
				// store the new store index in the main record store.
				this.storeIndex = storeId;
				mapStore = RecordStore.openRecordStore(MAIN_STORE_NAME, false);
				data = mapStore.getRecord(1);
				data[0] = (byte) (this.storeIndex >>> 8);
				data[1] = (byte) (this.storeIndex);
				mapStore.setRecord(1, data, 0, data.length);
				mapStore.closeRecordStore();
			}
			return ref;
		} catch (RecordStoreException e) {
			closeQuietly(mapStore);
			throw new LookupException(4);
		}
	}

	// serializes a list of record ref objects, sorted by index.
	private static byte[] serializeRecords(Vector records) throws LookupException {
		// Bubble sort by index that stops after a pass with no swap. After sorting, entry i must
		// have index i, so the indices added to one list must be exactly 0..n-1, with no gaps or
		// duplicates; otherwise LookupException(5).
		boolean changed = true;
		for (int i = 1; changed && (i <= records.size()); i++) {
			changed = false;
			for (int pos = 0; pos < records.size() - i; pos++) {
				RecordRef a = (RecordRef)records.elementAt(pos);
				RecordRef b = (RecordRef)records.elementAt(pos + 1);
				if (a.index > b.index) {
					Object t = records.elementAt(pos);
					records.setElementAt(records.elementAt(pos + 1), pos);
					records.setElementAt(t, pos + 1);
					changed = true;
				}
			}
		}
		byte[] data = new byte[records.size() * 6];
		for (int i = 0; i < records.size(); i++) {
			RecordRef ref = (RecordRef) records.elementAt(i);
			if (ref.index != i)
				throw new LookupException(5);
			// Each entry is 6 bytes, big-endian: 2 for the store id and 4 for the record id. Store
			// 3, record 258 gives 00 03 00 00 01 02.
			data[i * 6 + 0] = (byte) (ref.storeId >>> 8);
			data[i * 6 + 1] = (byte) ref.storeId;
			data[i * 6 + 2] = (byte) (ref.recordId >> 24);
			data[i * 6 + 3] = (byte) (ref.recordId >>> 16);
			data[i * 6 + 4] = (byte) (ref.recordId >>> 8);
			data[i * 6 + 5] = (byte) ref.recordId;
		}
		return data;
	}

	// deletes every record of a map from the map stores.
	private void deleteMapStores(MapData map) {
		RecordStore mapStore = null;
		Vector records = new Vector();
		boolean success = true;
		for (int k = 0; k < 32; k++) {
			try {
				// writeToMapStore never hands out store 0, so a store id of 0 here means no record
				// was written for that slot.
				if (((map.meta.layerMask & (1 << k)) == 0) || (map.layerStoreIds[k] == 0))
					continue;
				mapStore = RecordStore.openRecordStore(MAP_STORE_BASE_NAME + map.layerStoreIds[k], false);
				byte[] locations = mapStore.getRecord(map.layerRecordIds[k]);
				mapStore.closeRecordStore();
				parseRecords(records, locations);
				records.addElement(new RecordRef(this, map.layerStoreIds[k], map.layerRecordIds[k]));
				// Records are deleted once more than 1000 refs have been collected, which bounds
				// the size of the vector.
				if (records.size() > 1000) {
					deleteRecords(records);
				}
			} catch (Exception e) {
				e.printStackTrace();
				closeQuietly(mapStore);
				success = false;
			}
		}
		for (int k = 0; k < map.meta.levelCount; k++) {
			try {
				if (map.tileStoreIds[k] == 0)
					continue;
				mapStore = RecordStore.openRecordStore(MAP_STORE_BASE_NAME + map.tileStoreIds[k], false);
				byte[] locations = mapStore.getRecord(map.tileRecordIds[k]);
				mapStore.closeRecordStore();
				parseRecords(records, locations);
				records.addElement(new RecordRef(this, map.tileStoreIds[k], map.tileRecordIds[k]));
				if (records.size() > 1000) {
					deleteRecords(records);
				}
			} catch (Exception e) {
				closeQuietly(mapStore);
				success = false;
			}
		}
		try {
			if (map.storeId != 0)
				records.addElement(new RecordRef(this, map.storeId, map.recordId));
			deleteRecords(records);
		} catch (Exception e) {
			closeQuietly(mapStore);
			success = false;
		}
		if (success) {
			// if complete success, remove the temporary store
			try {
				RecordStore.deleteRecordStore(MAP_STORE_BASE_NAME + 0);
			} catch (Exception e) {
			}
		}
	}

	// used only by deleteMapStores to convert record data to records objects.
	private void parseRecords(Vector records, byte[] data) {
		int recordId;
		short storeId;
		for (int i = 0; i < data.length; i += 6) {
			storeId = (short) ((data[i] << 8) | (data[i + 1] & 0xFF));
			recordId = (data[i + 2] << 24) | ((data[i + 3] << 16) & 0xFF0000) | ((data[i + 4] << 8) & 0xFF00) | (0xFF & data[i + 5]);
			records.addElement(new RecordRef(this, storeId, recordId));
		}
	}

	// deletes the given records, and every map store left empty.
	private static void deleteRecords(Vector records) throws RecordStoreException {
		RecordStore recordStore = null;
		short currentStore = -1;
		// Starts at -1 so that an empty list deletes no store.
		int postClosedRecords = -1;
		try {
			boolean changed = true;
			// Sorting by store id, then record id, groups each store's records. Every store is
			// then opened once and checked for emptiness when the next store begins.
			for (int i = 1; changed && (i <= records.size()); i++) {
				changed = false;
				for (int pos = 0; pos < records.size() - i; pos++) {
					RecordRef a = (RecordRef)records.elementAt(pos);
					RecordRef b = (RecordRef)records.elementAt(pos + 1);
					if ((a.storeId > b.storeId) || ((a.storeId == b.storeId) && (a.recordId > b.recordId))) {
						Object t = records.elementAt(pos);
						records.setElementAt(records.elementAt(pos + 1), pos);
						records.setElementAt(t, pos + 1);
						changed = true;
					}
				}
			}
			for (int i = 0; i < records.size(); i++) {
				RecordRef ref = (RecordRef) records.elementAt(i);
				if ((currentStore != ref.storeId) && (currentStore != -1)) {
					postClosedRecords = recordStore.getNumRecords();
					recordStore.closeRecordStore();
					recordStore = null;
					if (postClosedRecords == 0)
						RecordStore.deleteRecordStore(MAP_STORE_BASE_NAME + currentStore);
				}
				if (recordStore == null) {
					recordStore = RecordStore.openRecordStore(MAP_STORE_BASE_NAME + ref.storeId, false);
					currentStore = ref.storeId;
				}
				recordStore.deleteRecord(ref.recordId);
			}
			if (recordStore != null) {
				postClosedRecords = recordStore.getNumRecords();
				recordStore.closeRecordStore();
			}
			if (postClosedRecords == 0)
				RecordStore.deleteRecordStore(MAP_STORE_BASE_NAME + currentStore);
			// The vector is emptied so callers can keep filling it and flush it in batches.
			records.removeAllElements();
		} catch (RecordStoreException e) {
			closeQuietly(recordStore);
			throw e;
		}
	}

	private TileStream createTileReader(int mapId, int level, int x, int y) throws LookupException {
		try {
			MapData map = (MapData) this.maps.get(new Integer(mapId));
			if (map.covers(x, y) == false) throw new LookupException(1);
			if (map.meta.inRecordStore) {
				int index = map.tileIndex(level, x, y);
				byte[] data = readMapRecord(map.tileStoreIds[level], map.tileRecordIds[level], index);
				return new TileStream(this, data);
			} else {
				// Bundled tiles lie on a grid that starts at meta.minX with spacing
				// meta.tileWidths[level], and likewise for y with meta.minY and meta.tileHeights.
				// Coordinates are moved to their tile's origin: with minX 10, spacing 4 and x 17,
				// 10 + (7 / 4) * 4 = 14.
				x = map.meta.minX + ((x - map.meta.minX) / map.meta.tileWidths[level]) * map.meta.tileWidths[level];
				int tileY = map.meta.minY + ((y - map.meta.minY) / map.meta.tileHeights[level]) * map.meta.tileHeights[level];
				// The level is written in decimal, x and y in hex: map 26, level 2, x 14, y 32
				// gives "/m1a/2.e.20.d".
				String path = "/m" + Integer.toString(mapId, 16) + "/" + level + "." + Integer.toString(x, 16) + "." + Integer.toString(tileY, 16) + ".d";
				return new TileStream(this, readResource(path));
			}
		} catch (RecordStoreException e) {
			throw new LookupException(5);
		} catch (Exception e) {
			throw new LookupException(1);
		}
	}

	private byte[] readResource(String file) throws IOException {
		InputStream stream;

		// available() may count fewer bytes than the resource holds (a compressed jar entry), so
		// the length is taken as unknown.
		stream = getClass().getResourceAsStream(file);
		int len = -1;
		byte[] all;

		// When the length is unknown (-1), the stream is read to its end in 512-byte chunks, each
		// stored with its length, and these are then joined. Otherwise exactly len bytes are read.
		if (len == -1) {
			int readlen = 0;
			int pos = 0;
			byte[] buffer = new byte[512];
			Vector buffers = new Vector();
			Vector lengths = new Vector();

			do {
				readlen = stream.read(buffer = new byte[512]);
				if (readlen == -1)
					break;
				buffers.addElement(buffer);
				lengths.addElement(new Integer(readlen));
			} while (readlen != -1);

			len = 0;
			for (int i = 0; i < lengths.size(); i++)
				len += ((Integer) lengths.elementAt(i)).intValue();

			all = new byte[len];

			for (int i = 0; i < lengths.size(); i++) {
				System.arraycopy((byte[]) buffers.elementAt(i), 0, all, pos, ((Integer) lengths.elementAt(i)).intValue());
				pos += ((Integer) lengths.elementAt(i)).intValue();
			}
		} else {
			all = new byte[len];
			int read = 0;
			int pos = 0;
			while ((read != -1) && (pos < len)) {
				read = stream.read(all, pos, len - pos);
				pos += read;
			}
		}
		stream.close();
		return all;
	}

	public static void closeQuietly(RecordStore rs) {
		try {
			rs.closeRecordStore();
		} catch (Exception err) {
		}
	}

	/** Removes from the ranges every record of store <code>index</code> that <code>arr</code> references. */
	private void collectRanges(byte[] arr, int index, Vector start, Vector end) {
		int rangeStart = -1;
		int rangeEnd = -1;
		for (int i = 0; i < arr.length / 6; i++) {
			// The high byte is not masked, so curr keeps the sign of the 16-bit store id and
			// matches store names built from a negative short.
			int curr = (arr[i * 6] << 8) | (arr[i * 6 + 1] & 0xFF);
			if (curr != index)
				continue;
			int rec = (arr[i * 6 + 2] << 24) | ((arr[i * 6 + 3] << 16) & 0xFF0000) | ((arr[i * 6 + 4] << 8) & 0xFF00) | (arr[i * 6 + 5] & 0xFF);
			// Consecutive record ids are grouped into runs before subtracting. Ids 5, 6, 7, 10 give
			// [5,7] and [10,10].
			if (rec != rangeEnd + 1) {
				if (rangeEnd >= 0)
					subtractRange(rangeStart, rangeEnd, start, end);
				rangeStart = rec;
				rangeEnd = rec;
			} else {
				rangeEnd++;
			}
		}
		if (rangeEnd >= 0)
			subtractRange(rangeStart, rangeEnd, start, end);
	}

	/** Takes a range of records to keep out of the ranges to remove. */
	private static void subtractRange(int start, int end, Vector startSet, Vector endSet) {
		// find a range that surrounds (start, end) completely; subtract it
		for (int i = 0; i < startSet.size(); i++) {
			// Only a run lying wholly inside one range is subtracted, and only from the first such
			// range. Taking [5,7] out of [1,MAX] leaves [1,4] and [8,MAX]. The new upper part is
			// appended to both vectors, so starts and ends stay paired by position.
			if ((start < ((Integer)startSet.elementAt(i)).intValue()) || (end > ((Integer)endSet.elementAt(i)).intValue()))
				continue;
			if ((((Integer)startSet.elementAt(i)).intValue() == start) && (((Integer)endSet.elementAt(i)).intValue() == end)) {
				startSet.removeElementAt(i);
				endSet.removeElementAt(i);
			} else if (((Integer)startSet.elementAt(i)).intValue() == start) {
				startSet.setElementAt(new Integer(end + 1), i);
			} else if (((Integer)endSet.elementAt(i)).intValue() == end) {
				endSet.setElementAt(new Integer(start - 1), i);
			} else {
				endSet.addElement(endSet.elementAt(i));
				startSet.addElement(new Integer(end + 1));
				endSet.setElementAt(new Integer(start - 1), i);
			}
			return;
		}
	}

	/** Deletes the records of a map store that lie in one of the given ranges, and the store if it is left empty. */
	private static boolean purgeMapStore(int storeId, Vector start, Vector end) {
		RecordStore store = null;
		boolean success = true;
		RecordEnumeration items;
		try {
			store = RecordStore.openRecordStore(MAP_STORE_BASE_NAME + storeId, false);
			items = store.enumerateRecords(null, null, false);
		} catch (Exception e) {
			closeQuietly(store);
			return false;
		}
		while (items.hasNextElement()) {
			try {
				int id = items.nextRecordId();
				for (int i = 0; i < start.size(); i++) {
					// Ranges include both of their ends.
					if (!((id < ((Integer)start.elementAt(i)).intValue()) || (id > ((Integer)end.elementAt(i)).intValue()))) {
						store.deleteRecord(id);
						break;
					}
				}
			} catch (Exception e) {
				success = false;
			}
		}
		try {
			// delete the store if it is empty
			if (store.getNumRecords() == 0) {
				// The store is closed before deleteRecordStore, since an open record store cannot
				// be deleted.
				closeQuietly(store);
				RecordStore.deleteRecordStore(MAP_STORE_BASE_NAME + storeId);
			}
		} catch (Exception e) {
			success = false;
		}
		closeQuietly(store);
		return success;
	}
}
