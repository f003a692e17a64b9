package unnamed;

import java.io.IOException;
import java.io.OutputStream;

import javax.bluetooth.LocalDevice;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

import org.microemu.cldc.comm.NmeaFeeder;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.MicroeditionConnector;

/**
 * Stand-in for a Bluetooth GPS receiver: an emulated device on BlueCove's emulator (its friendly
 * name comes from stubs/bluecove.emulator.properties by its address) offering the serial port
 * profile. Each second the connected phone gets a $GPGGA and a $GPRMC sentence of a position moving
 * on NmeaFeeder's loop; stopping closes the link, which the phone reads as the end of the stream.
 *
 * <pre>java -Dbluecove.stack=emulator -cp ... unnamed.BluetoothGpsStub [address [latitude longitude]]</pre>
 * Defaults: 0B1000000A01 ("GPS Receiver"), 50.0875 14.4214. Enter on its console or a kill stops it.
 */
public final class BluetoothGpsStub implements Runnable {
	public static final String ADDRESS = "0B1000000A01";

	private final String address;
	private final double latitude, longitude;
	private StreamConnectionNotifier service;
	private StreamConnection link;
	private OutputStream out;
	private volatile boolean stopped;

	public BluetoothGpsStub(String address, double latitude, double longitude) {
		this.address = address;
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public static void main(String[] args) throws Exception {
		final BluetoothGpsStub gps = new BluetoothGpsStub(args.length > 0 ? args[0] : ADDRESS,
				args.length > 2 ? Double.parseDouble(args[1]) : 50.0875, args.length > 2 ? Double.parseDouble(args[2]) : 14.4214);
		gps.start();
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				gps.stop();
			}
		});
		System.out.println("GPS receiver " + gps.address + " serving NMEA; Enter stops it");
		if (System.in.read() == -1) {
			Thread.sleep(Long.MAX_VALUE);
		}
		System.exit(0);
	}

	/** Brings the device up on a thread of its own; returns once its service is offered. */
	public synchronized void start() throws InterruptedException {
		Thread t = new Thread(this, "GPS receiver " + address);
		t.setDaemon(true);
		t.start();
		while (service == null && !stopped) {
			wait(100);
		}
	}

	/** Closes the link and the service, and releases the device. */
	public void stop() {
		stopped = true;
		try {
			if (out != null) {
				out.close();
			}
			if (link != null) {
				link.close();
			}
			if (service != null) {
				service.close();
			}
		} catch (Exception e) {
			// the stack may be shut down already (at the JVM's exit)
		}
	}

	public void run() {
		try {
			BlueCoveImpl.useThreadLocalBluetoothStack();
			BlueCoveImpl.setConfigProperty("bluecove.stack", "emulator");
			BlueCoveImpl.setConfigProperty("bluecove.deviceAddress", address);
			LocalDevice.getLocalDevice();
			StreamConnectionNotifier n = (StreamConnectionNotifier) MicroeditionConnector.open("btspp://localhost:1101;name=GPS");
			synchronized (this) {
				service = n;
				notifyAll();
			}
			long start = System.currentTimeMillis();
			while (!stopped) {
				link = n.acceptAndOpen();
				out = link.openOutputStream();
				System.out.println("phone connected");
				try {
					while (!stopped) {
						long now = System.currentTimeMillis();
						out.write(NmeaFeeder.sentences((now - start) / 1000.0, latitude, longitude, now).getBytes("US-ASCII"));
						out.flush();
						Thread.sleep(1000);
					}
				} catch (IOException e) {
					System.out.println("phone left");
				}
				link.close();
			}
		} catch (Exception e) {
			if (!stopped) {
				e.printStackTrace();
			}
		} finally {
			stopped = true;
			BlueCoveImpl.shutdownThreadBluetoothStack();
			synchronized (this) {
				notifyAll();
			}
		}
	}
}
