package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.StreamConnection;

import net.sourceforge.bravazo.mobile.Strings;

/**
 * The PC sync session. send() has a worker wait on the phone's sync service for the PC; once it
 * connects, the phone sends its report and carries out the PC's commands until the PC ends the
 * session or the link breaks, then the listener's done box tells what was done.
 * The exchange, numbers big-endian as DataOutputStream writes them:
 * report: byte reportType, int map count, per map int id and boolean unlocked, int track count
 * and the track ids, int waypoint count and the waypoint ids.
 * command: byte code and int id. 1 map: then int length and the first record, then records, each
 * byte 1 tile (byte level, int x, int y) or byte 2 layer page (byte layer, int page) followed by
 * int length and the record; byte 0 ends the map. 2 delete map, 3 fetch track, 4 delete track,
 * 5 fetch waypoint, 6 delete waypoint. Code 0 (no id) ends the session.
 * answer: byte status, 0 done or the LookupException code; after a fetch done, int length and the
 * bytes that PlotSeries.write or Waypoint.write gives.
 */
public final class ReportSender {
	public static int reportType;
	private static ReportSender instance;

	private ScreenListener listener;
	private boolean ready;
	/** Counts the sessions started and cancelled; a worker of an older one shows nothing. */
	int session;
	private StreamConnection link;
	private int mapCount, trackCount, waypointCount;
	private int[] mapIds, trackIds, waypointIds;
	private boolean[] unlocked;
	private int received, deleted, sent;
	private String error;

	public static ReportSender getInstance() {
		if (instance == null) {
			instance = new ReportSender();
		}
		return instance;
	}

	/** Starts the session: a worker waits for the PC. */
	public final void send() {
		ready = false;
		session++;
		PendingQueue.startWorker();
	}

	/** Stops waiting for the PC, or the session under way; nothing more is shown. */
	public final void cancel() {
		session++;
		ListenerRegistry.finish();
		StreamConnection l = link;
		if (l != null) {
			try {
				l.close();
			} catch (IOException e) {
			}
		}
	}

	/** True once the session has ended and its outcome is shown. */
	public final boolean isReady() {
		return ready;
	}

	public final void setListener(ScreenListener l) {
		listener = l;
	}

	public final void updateReport(int mapCount, int[] mapIds, boolean[] unlocked, int trackCount, int[] trackIds, int waypointCount, int[] waypointIds) {
		this.mapCount = mapCount;
		this.mapIds = mapIds;
		this.unlocked = unlocked;
		this.trackCount = trackCount;
		this.trackIds = trackIds;
		this.waypointCount = waypointCount;
		this.waypointIds = waypointIds;
	}

	/** The session mine, run by its worker. */
	final void serve(int mine) {
		received = 0;
		deleted = 0;
		sent = 0;
		error = null;
		MapStore store = MapStore.getInstance();
		try {
			link = ListenerRegistry.accept();
			DataInputStream in = link.openDataInputStream();
			DataOutputStream out = link.openDataOutputStream();
			NavigationController.updateStatus();
			out.writeByte(reportType);
			out.writeInt(mapCount);
			for (int i = 0; i < mapCount; i++) {
				out.writeInt(mapIds[i]);
				out.writeBoolean(unlocked[i]);
			}
			writeIds(out, trackCount, trackIds);
			writeIds(out, waypointCount, waypointIds);
			out.flush();
			int command;
			while ((command = in.readByte()) != 0) {
				int id = in.readInt();
				byte[] data = null;
				try {
					switch (command) {
					case 1:
						receiveMap(store, id, in);
						received++;
						break;
					case 2:
						store.deleteMap(id);
						deleted++;
						break;
					case 3:
						ByteArrayOutputStream bytes = new ByteArrayOutputStream();
						store.readTrack(id).write(new DataOutputStream(bytes));
						data = bytes.toByteArray();
						sent++;
						break;
					case 4:
						store.deleteTrack(id);
						deleted++;
						break;
					case 5:
						checkWaypoint(id);
						bytes = new ByteArrayOutputStream();
						store.readWaypoint(id).write(new DataOutputStream(bytes));
						data = bytes.toByteArray();
						sent++;
						break;
					case 6:
						store.deleteWaypoint(id);
						deleted++;
						break;
					default:
						throw new LookupException(1);
					}
					out.writeByte(0);
					if (data != null) {
						out.writeInt(data.length);
						out.write(data);
					}
				} catch (LookupException e) {
					out.writeByte(e.getCode());
					error = e.getErrorText();
				}
				out.flush();
			}
		} catch (Exception e) {
			error = e.getMessage() == null ? e.toString() : e.getMessage();
		} finally {
			// An unfinished map is dropped.
			if (store.pendingMap != null) {
				store.commitMapEdit(false);
			}
			if (link != null) {
				try {
					link.close();
				} catch (IOException e) {
				}
				link = null;
			}
		}
		if (mine != session) {
			return;
		}
		ready = true;
		listener.showError(Strings.syncReceived + " " + received + ", " + Strings.syncDeleted + " " + deleted + ", " + Strings.syncSent + " " + sent + (error == null ? "" : ". " + error));
	}

	/**
	 * Stores the map sent as its first record and then its records. A map refused or failed is
	 * dropped, the rest of it read and skipped, and the error thrown at its end.
	 */
	private static void receiveMap(MapStore store, int mapId, DataInputStream in) throws IOException {
		LookupException failure = null;
		try {
			store.addMap(mapId, readRecord(in));
		} catch (LookupException e) {
			failure = e;
		}
		int kind;
		while ((kind = in.readByte()) != 0) {
			int level = in.readByte();
			int x = in.readInt();
			int y = kind == 1 ? in.readInt() : 0;
			byte[] record = readRecord(in);
			if (failure != null) {
				continue;
			}
			try {
				if (kind == 1) {
					store.addTileRecord(level, x, y, record);
				} else {
					store.addLayerTileRecord(level, x, record);
				}
			} catch (LookupException e) {
				failure = e;
				store.commitMapEdit(false);
			}
		}
		if (failure != null) {
			throw failure;
		}
		store.commitMapEdit(true);
	}

	private static byte[] readRecord(DataInputStream in) throws IOException {
		byte[] record = new byte[in.readInt()];
		in.readFully(record);
		return record;
	}

	private static void writeIds(DataOutputStream out, int count, int[] ids) throws IOException {
		out.writeInt(count);
		for (int i = 0; i < count; i++) {
			out.writeInt(ids[i]);
		}
	}

	/** Only ids in the waypoint index may be read or deleted. */
	private static void checkWaypoint(int id) {
		IndexList list = MapStore.loadWaypoints();
		for (int i = 0; i < list.count; i++) {
			if (list.ids[i] == id) {
				return;
			}
		}
		throw new LookupException(1);
	}
}
