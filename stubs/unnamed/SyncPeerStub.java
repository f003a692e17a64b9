package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.StreamConnection;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.MicroeditionConnector;

/**
 * Stand-in for the PC side of the sync: an emulated device on BlueCove's emulator that finds the
 * phone's sync service (ListenerRegistry.SYNC_UUID), connects, prints the phone's report and then
 * carries out its command line in the exchange ReportSender describes, printing each answer.
 *
 * <pre>java -Dbluecove.stack=emulator -cp ... unnamed.SyncPeerStub [command]...</pre>
 * Commands: send FOLDER [MAPID] (a map from a folder in the bundled layout: meta, LEVEL.X.Y.d tiles
 * and LAYER-PAGE.x index pages, numbers in hex but LEVEL; the id defaults to the hex after the
 * folder's leading "m"), delete MAPID, track ID FILE, waypoint ID FILE (fetched into FILE),
 * deltrack ID, delwaypoint ID. The session ends after the last command.
 */
public final class SyncPeerStub {
	public static final String ADDRESS = "0B1000000B01";

	private StreamConnection link;
	private Object stack;
	private DataInputStream in;
	private DataOutputStream out;
	public int reportType;
	public int[] mapIds, trackIds, waypointIds;
	public boolean[] unlocked;

	public static void main(String[] args) throws Exception {
		SyncPeerStub pc = connect(ADDRESS);
		System.out.println("report type " + pc.reportType);
		for (int i = 0; i < pc.mapIds.length; i++) {
			System.out.println("map " + pc.mapIds[i] + (pc.unlocked[i] ? " (stored on the phone)" : " (bundled)"));
		}
		for (int i = 0; i < pc.trackIds.length; i++) {
			System.out.println("track " + pc.trackIds[i]);
		}
		for (int i = 0; i < pc.waypointIds.length; i++) {
			System.out.println("waypoint " + pc.waypointIds[i]);
		}
		for (int i = 0; i < args.length; i++) {
			String c = args[i];
			int status;
			if (c.equals("send")) {
				File folder = new File(args[++i]);
				int id = i + 1 < args.length && args[i + 1].matches("-?\\d+") ? Integer.parseInt(args[++i])
						: Integer.parseInt(folder.getName().substring(1), 16);
				status = pc.sendMap(folder, id);
			} else if (c.equals("delete")) {
				status = pc.command(2, Integer.parseInt(args[++i]));
			} else if (c.equals("track") || c.equals("waypoint")) {
				status = pc.command(c.equals("track") ? 3 : 5, Integer.parseInt(args[++i]));
				File file = new File(args[++i]);
				if (status == 0) {
					Files.write(file.toPath(), pc.readRecord());
					System.out.println("written " + file);
				}
			} else if (c.equals("deltrack")) {
				status = pc.command(4, Integer.parseInt(args[++i]));
			} else if (c.equals("delwaypoint")) {
				status = pc.command(6, Integer.parseInt(args[++i]));
			} else {
				System.out.println("unknown command " + c);
				continue;
			}
			System.out.println(c + ": " + (status == 0 ? "done" : "error " + status));
		}
		pc.end();
		System.exit(0);
	}

	/**
	 * Brings the device up, finds the phone's sync service, connects and reads the report. The
	 * device's Bluetooth calls run on a thread of their own (its stack); the link is used from the
	 * caller's thread.
	 */
	public static SyncPeerStub connect(final String address) throws Exception {
		final SyncPeerStub pc = new SyncPeerStub();
		final Exception[] failure = new Exception[1];
		Thread t = new Thread("Sync PC " + address) {
			public void run() {
				try {
					BlueCoveImpl.useThreadLocalBluetoothStack();
					BlueCoveImpl.setConfigProperty("bluecove.stack", "emulator");
					BlueCoveImpl.setConfigProperty("bluecove.deviceAddress", address);
					pc.stack = BlueCoveImpl.getThreadBluetoothStackID();
					DiscoveryAgent agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
					String url = null;
					for (int i = 0; url == null && i < 5; i++) {
						url = agent.selectService(new UUID(ListenerRegistry.SYNC_UUID, false), ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
					}
					if (url == null) {
						throw new IOException("no phone offers the sync service");
					}
					pc.link = (StreamConnection) MicroeditionConnector.open(url);
				} catch (Exception e) {
					failure[0] = e;
				}
			}
		};
		t.start();
		t.join();
		if (failure[0] != null) {
			throw failure[0];
		}
		pc.in = pc.link.openDataInputStream();
		pc.out = pc.link.openDataOutputStream();
		pc.reportType = pc.in.readByte();
		pc.mapIds = new int[pc.in.readInt()];
		pc.unlocked = new boolean[pc.mapIds.length];
		for (int i = 0; i < pc.mapIds.length; i++) {
			pc.mapIds[i] = pc.in.readInt();
			pc.unlocked[i] = pc.in.readBoolean();
		}
		pc.trackIds = pc.readIds();
		pc.waypointIds = pc.readIds();
		return pc;
	}

	/** Sends the map in folder as mapId; returns the phone's status. */
	public int sendMap(File folder, int mapId) throws IOException {
		beginMap(mapId, Files.readAllBytes(new File(folder, "meta").toPath()));
		for (File f : folder.listFiles()) {
			String name = f.getName();
			if (name.endsWith(".d")) {
				String[] p = name.substring(0, name.length() - 2).split("\\.");
				tile(Integer.parseInt(p[0]), Integer.parseInt(p[1], 16), Integer.parseInt(p[2], 16), Files.readAllBytes(f.toPath()));
			} else if (name.endsWith(".x")) {
				String[] p = name.substring(0, name.length() - 2).split("-");
				out.writeByte(2);
				out.writeByte(Integer.parseInt(p[0], 16));
				out.writeInt(Integer.parseInt(p[1], 16));
				writeRecord(Files.readAllBytes(f.toPath()));
			}
		}
		out.writeByte(0);
		out.flush();
		return in.readByte();
	}

	/** The start of a map: its id and first record. */
	public void beginMap(int mapId, byte[] meta) throws IOException {
		out.writeByte(1);
		out.writeInt(mapId);
		writeRecord(meta);
	}

	public void tile(int level, int x, int y, byte[] record) throws IOException {
		out.writeByte(1);
		out.writeByte(level);
		out.writeInt(x);
		out.writeInt(y);
		writeRecord(record);
		out.flush();
	}

	/** A command with an id; returns the phone's status. After a fetch done, readRecord gives the data. */
	public int command(int code, int id) throws IOException {
		out.writeByte(code);
		out.writeInt(id);
		out.flush();
		return in.readByte();
	}

	public byte[] readRecord() throws IOException {
		byte[] data = new byte[in.readInt()];
		in.readFully(data);
		return data;
	}

	/** Ends the session. */
	public void end() throws Exception {
		out.writeByte(0);
		out.flush();
		close();
	}

	/** Drops the link, as a PC that goes away, and releases the device. */
	public void close() throws Exception {
		out.close();
		in.close();
		link.close();
		Thread t = new Thread() {
			public void run() {
				BlueCoveImpl.setThreadBluetoothStackID(stack);
				BlueCoveImpl.shutdownThreadBluetoothStack();
			}
		};
		t.start();
		t.join();
	}

	private void writeRecord(byte[] record) throws IOException {
		out.writeInt(record.length);
		out.write(record);
	}

	private int[] readIds() throws IOException {
		int[] ids = new int[in.readInt()];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = in.readInt();
		}
		return ids;
	}
}
