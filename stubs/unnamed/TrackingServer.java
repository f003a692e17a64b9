package unnamed;

/*
 * Stand-in for the tracking server that ServerLink talks to (a plain TCP server on localhost).
 * It speaks ServerLink's frames: two header letters, the fields, and a CRC-16 (0x1021, start 0xFFFF)
 * over header and fields. It checks the login and password given on its command line, prints each
 * frame the phone sends, and on typed commands sends a position request, parking status, parking
 * settings, an alarm and a user-info frame (a friend's position). It keeps the ids the phone
 * follows (follow adds one, unfollow removes it, a disconnect forgets all, as the phone does) and
 * sends a user-info frame only for a followed id.
 *
 *   java -cp target/classes unnamed.TrackingServer PORT LOGIN PASSWORD
 */

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashSet;
import java.util.Set;

public final class TrackingServer implements Runnable {
	private final ServerSocket listen;
	private final String login, password;
	private final PrintStream log;
	private OutputStream out; // the phone that connected last
	private final Set<String> followed = new HashSet<String>();

	public TrackingServer(int port, String login, String password, PrintStream log) throws IOException {
		this.listen = new ServerSocket(port, 5, InetAddress.getByName("localhost"));
		this.login = login;
		this.password = password;
		this.log = log;
		Thread t = new Thread(this, "tracking server");
		t.setDaemon(true);
		t.start();
	}

	public int getPort() {
		return listen.getLocalPort();
	}

	public static void main(String[] args) throws IOException {
		if (args.length != 3) {
			System.err.println("usage: TrackingServer PORT LOGIN PASSWORD");
			System.exit(2);
		}
		TrackingServer server = new TrackingServer(Integer.parseInt(args[0]), args[1], args[2], System.out);
		System.out.println("listening on localhost:" + server.getPort() + "; commands: request | status PWD SECONDS"
				+ " | settings PWD on|off|- LAT|- LON|- METRES|- | alarm | user ID LAT LON [ALT COURSE SPEED] | quit");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null && !line.trim().equals("quit");) {
			try {
				server.command(line);
			} catch (Exception e) {
				System.out.println("bad command: " + e);
			}
		}
		System.exit(0);
	}

	/* Accepts phones one after another; each is served on a thread of its own. */
	public void run() {
		while (true) {
			final Socket s;
			try {
				s = listen.accept();
			} catch (IOException e) {
				return;
			}
			log.println("phone connected from " + s.getRemoteSocketAddress());
			Thread t = new Thread(new Runnable() {
				public void run() {
					serve(s);
				}
			});
			t.setDaemon(true);
			t.start();
		}
	}

	/* Reads the phone's frames until it disconnects. */
	private void serve(Socket s) {
		try {
			final ByteArrayOutputStream raw = new ByteArrayOutputStream();
			DataInputStream in = new DataInputStream(new FilterInputStream(s.getInputStream()) {
				public int read() throws IOException {
					int b = super.read();
					if (b >= 0) raw.write(b);
					return b;
				}
				public int read(byte[] b, int off, int len) throws IOException {
					int n = super.read(b, off, len);
					if (n > 0) raw.write(b, off, n);
					return n;
				}
			});
			OutputStream o = s.getOutputStream();
			synchronized (this) {
				out = o;
			}
			while (true) {
				raw.reset();
				String type = "" + (char) in.readUnsignedByte() + (char) in.readUnsignedByte();
				String text;
				if (type.equals("CE")) {
					in.readShort();
					in.readFully(new byte[15]); // IMEI
					String l = in.readUTF(), p = in.readUTF();
					text = "login " + l;
					if (crcOk(in, raw)) {
						boolean ok = l.equals(login) && p.equals(password);
						log.println(text + (ok ? " accepted" : " refused: wrong login or password"));
						send(o, frame("CE", new Object[] { Short.valueOf((short) (ok ? 1 : 0)) }));
						continue;
					}
				} else if (type.equals("MI")) {
					int lat = in.readInt(), lon = in.readInt();
					short alt = in.readShort();
					int course = in.readUnsignedShort();
					short speed = in.readShort();
					boolean alarm = in.readByte() == '1';
					text = "position lat " + lat / 1e5 + " lon " + lon / 1e5 + " alt " + alt / 100.0 + " m course "
							+ course / 100.0 + " speed " + speed / 100.0 + " m/s" + (alarm ? " PARKING ALARM" : "");
					if (crcOk(in, raw)) {
						log.println(text);
						continue;
					}
				} else if (type.equals("MR")) {
					text = "phone status " + in.readShort()
							+ " (0 ok, 1 bad parking password, 2 wrong login, 3 bad frame, 4 CRC error)";
					if (crcOk(in, raw)) {
						log.println(text);
						continue;
					}
				} else if (type.equals("TU") || type.equals("GA")) {
					byte b = in.readByte();
					String id = in.readUTF();
					text = type.equals("TU") ? (b == '1' ? "subscribe " : "unsubscribe ") + id
							: "command " + b + " " + id;
					if (crcOk(in, raw)) {
						if (type.equals("TU")) {
							synchronized (followed) {
								if (b == '1') followed.add(id);
								else followed.remove(id);
							}
						}
						log.println(text);
						send(o, frame("SR", new Object[] { Short.valueOf((short) 0) }));
						continue;
					}
				} else {
					log.println("unknown frame " + type + ", closing the connection");
					break;
				}
				log.println(text + ": CRC error");
				send(o, frame("SR", new Object[] { Short.valueOf((short) 4) }));
			}
		} catch (IOException e) {
		}
		try {
			s.close();
		} catch (IOException e) {
		}
		synchronized (followed) {
			followed.clear();
		}
		log.println("phone disconnected");
	}

	private static boolean crcOk(DataInputStream in, ByteArrayOutputStream raw) throws IOException {
		byte[] data = raw.toByteArray();
		return in.readShort() == crc16(data, data.length);
	}

	/* One typed command: builds its frame and sends it to the phone. */
	public void command(String line) throws IOException {
		String[] w = line.trim().split("\\s+");
		byte[] f;
		if (w[0].equals("request")) {
			f = frame("RP", new Object[0]);
		} else if (w[0].equals("status")) {
			f = frame("ST", new Object[] { w[1], Integer.valueOf(Integer.parseInt(w[2])) });
		} else if (w[0].equals("settings")) {
			f = frame("PT", new Object[] { w[1],
					flag(!w[2].equals("-")), flag(w[2].equals("on")),
					flag(!w[3].equals("-")), Integer.valueOf(deg(w[3])), Integer.valueOf(deg(w[4])),
					flag(!w[5].equals("-")), Integer.valueOf(w[5].equals("-") ? 0 : (int) Math.round(Double.parseDouble(w[5]) * 100)) });
		} else if (w[0].equals("alarm")) {
			f = frame("AA", new Object[0]);
		} else if (w[0].equals("user")) {
			synchronized (followed) {
				if (!followed.contains(w[1])) {
					log.println("user " + w[1] + " is not followed");
					return;
				}
			}
			double alt = w.length > 4 ? Double.parseDouble(w[4]) : 0, course = w.length > 5 ? Double.parseDouble(w[5]) : 0,
					speed = w.length > 6 ? Double.parseDouble(w[6]) : 0;
			f = frame("UI", new Object[] { w[1], Integer.valueOf(deg(w[2])), Integer.valueOf(deg(w[3])),
					Short.valueOf((short) Math.round(alt * 100)), Short.valueOf((short) Math.round(course * 100)),
					Short.valueOf((short) Math.round(speed * 100)) });
		} else {
			throw new IOException("unknown command " + w[0]);
		}
		send(f);
	}

	/* Sends a frame to the phone that connected last. */
	public void send(byte[] frame) throws IOException {
		OutputStream o;
		synchronized (this) {
			o = out;
		}
		if (o == null) throw new IOException("no phone connected");
		send(o, frame);
	}

	private static Byte flag(boolean set) {
		return Byte.valueOf((byte) (set ? '1' : '0'));
	}

	private static int deg(String s) {
		return s.equals("-") ? 0 : (int) Math.round(Double.parseDouble(s) * 1e5);
	}

	private static void send(OutputStream o, byte[] frame) throws IOException {
		synchronized (o) {
			o.write(frame);
			o.flush();
		}
	}

	/* Header, fields (String as UTF, Integer, Short, Byte) and the CRC, as ServerLink reads them. */
	public static byte[] frame(String header, Object[] fields) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		d.writeBytes(header);
		for (int i = 0; i < fields.length; i++) {
			Object v = fields[i];
			if (v instanceof String) d.writeUTF((String) v);
			else if (v instanceof Integer) d.writeInt(((Integer) v).intValue());
			else if (v instanceof Short) d.writeShort(((Short) v).shortValue());
			else d.writeByte(((Byte) v).byteValue());
		}
		byte[] data = b.toByteArray();
		d.writeShort(crc16(data, data.length));
		return b.toByteArray();
	}

	static short crc16(byte[] data, int size) {
		int crc = 0xFFFF;
		for (int i = 0; i < size; i++) {
			for (int j = 7; j >= 0; j--) {
				boolean bit = ((crc >> 15) & 1) != ((data[i] >> j) & 1);
				crc <<= 1;
				if (bit) crc ^= 0x1021;
			}
		}
		return (short) crc;
	}
}
