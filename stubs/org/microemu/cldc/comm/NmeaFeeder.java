package org.microemu.cldc.comm;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for a serial GPS receiver: serves NMEA 0183 on a local TCP port, which the comm:
 * stand-in (Connection beside this file) reads as a serial port. Each second every client gets a
 * $GPGGA and a $GPRMC sentence (with checksums) of a position moving on a closed loop (800 m
 * east-west, 600 m north-south, one round in 5 minutes) that starts at the given point, with its
 * altitude (280 to 320 m), speed and course from the motion.
 *
 * <pre>java -cp target/classes org.microemu.cldc.comm.NmeaFeeder [tcpPort [latitude longitude]]</pre>
 * Defaults: port 4800 (serial port 0), 50.0875 14.4214.
 */
public final class NmeaFeeder {
	private static final double M_PER_DEGREE = 6371000 * Math.PI / 180;
	private static final double OMEGA = 2 * Math.PI / 300;

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 4800;
		double latitude = args.length > 2 ? Double.parseDouble(args[1]) : 50.0875;
		double longitude = args.length > 2 ? Double.parseDouble(args[2]) : 14.4214;
		final List<OutputStream> clients = new CopyOnWriteArrayList<OutputStream>();
		final ServerSocket server = new ServerSocket(port, 5, InetAddress.getByName("127.0.0.1"));
		Thread acceptor = new Thread() {
			public void run() {
				while (true) {
					try {
						Socket s = server.accept();
						clients.add(s.getOutputStream());
					} catch (IOException e) {
						return;
					}
				}
			}
		};
		acceptor.setDaemon(true);
		acceptor.start();
		System.out.println("NMEA feeder on 127.0.0.1:" + port);
		long start = System.currentTimeMillis();
		while (true) {
			long now = System.currentTimeMillis();
			byte[] data = sentences((now - start) / 1000.0, latitude, longitude, now).getBytes("US-ASCII");
			for (OutputStream out : clients) {
				try {
					out.write(data);
					out.flush();
				} catch (IOException e) {
					clients.remove(out);
				}
			}
			try {
				Thread.sleep(1000 - (System.currentTimeMillis() - now) % 1000);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** The $GPGGA and $GPRMC lines of the point reached t seconds after the start, at time now. */
	public static String sentences(double t, double latitude0, double longitude0, long now) {
		double a = OMEGA * t;
		double east = 400 * Math.sin(a);
		double north = 300 * (1 - Math.cos(a)) + 40 * Math.sin(3 * a);
		double vEast = 400 * OMEGA * Math.cos(a);
		double vNorth = 300 * OMEGA * Math.sin(a) + 120 * OMEGA * Math.cos(3 * a);
		double latitude = latitude0 + north / M_PER_DEGREE;
		double longitude = longitude0 + east / (M_PER_DEGREE * Math.cos(Math.toRadians(latitude0)));
		double altitude = 300 + 20 * Math.sin(a);
		double knots = Math.sqrt(vEast * vEast + vNorth * vNorth) * 3600 / 1852;
		double course = (Math.toDegrees(Math.atan2(vEast, vNorth)) + 360) % 360;
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		c.setTimeInMillis(now);
		String time = two(c.get(Calendar.HOUR_OF_DAY)) + two(c.get(Calendar.MINUTE)) + two(c.get(Calendar.SECOND))
				+ ".00";
		String date = two(c.get(Calendar.DAY_OF_MONTH)) + two(c.get(Calendar.MONTH) + 1) + two(c.get(Calendar.YEAR) % 100);
		String lat = angle(Math.abs(latitude), 2) + (latitude < 0 ? ",S" : ",N");
		String lon = angle(Math.abs(longitude), 3) + (longitude < 0 ? ",W" : ",E");
		return sentence(String.format(java.util.Locale.ROOT, "GPGGA,%s,%s,%s,1,08,0.9,%.1f,M,46.9,M,,", time, lat, lon,
				altitude))
				+ sentence(String.format(java.util.Locale.ROOT, "GPRMC,%s,A,%s,%s,%.1f,%.1f,%s,,", time, lat, lon, knots,
						course, date));
	}

	/** "$" body "*" checksum (XOR of the body's characters, two hex digits) CR LF. */
	public static String sentence(String body) {
		int sum = 0;
		for (int i = 0; i < body.length(); i++) {
			sum ^= body.charAt(i);
		}
		return "$" + body + "*" + String.format("%02X", sum) + "\r\n";
	}

	/** Degrees as NMEA's (d)ddmm.mmmm. */
	private static String angle(double degrees, int width) {
		int whole = (int) degrees;
		double minutes = (degrees - whole) * 60;
		if (minutes >= 59.99995) {
			whole++;
			minutes = 0;
		}
		String d = String.valueOf(whole);
		while (d.length() < width) {
			d = "0" + d;
		}
		return d + String.format(java.util.Locale.ROOT, "%07.4f", minutes);
	}

	private static String two(int n) {
		return n < 10 ? "0" + n : String.valueOf(n);
	}
}
