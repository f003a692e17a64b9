package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

/**
 * The Bluetooth device search and connection (JSR-82). mode is 0 for the GPS device search, 1
 * once the "no devices" notice has shown, 2 for the PC sync and 3 when idle. Devices found are
 * kept by friendly name; the serial port stream of the chosen one goes to the registered
 * Bluetooth source. For the PC sync the registry offers the phone's sync service.
 */
public final class ListenerRegistry implements DiscoveryListener {
	public static int mode = 3;
	private static ListenerRegistry instance;

	/** The serial port profile that GPS receivers offer. */
	private static final UUID SERIAL_PORT = new UUID(0x1101);
	/** The phone's sync service, that the PC connects to. */
	public static final String SYNC_UUID = "B7A2A20C0D5E4E0C9E6B5A7C3D2E1F01";

	private final Hashtable devices = new Hashtable();
	private DiscoveryAgent agent;
	private ScreenListener listener;
	private ReplyListenerScreen source;
	private String filter;
	private boolean searching;
	private int searchId = -1;
	private boolean canceled;
	private String url;
	private StreamConnection connection;
	/** A stream connected before any Bluetooth source was registered. */
	private InputStream stream;
	private StreamConnectionNotifier service;
	private String failure;
	private boolean waiting;

	public static ListenerRegistry getInstance() {
		if (instance == null) {
			instance = new ListenerRegistry();
		}
		return instance;
	}

	/**
	 * Stops a running device or service search; a connection still being opened is dropped once
	 * it opens.
	 */
	public static void reset() {
		ListenerRegistry r = getInstance();
		r.canceled = true;
		try {
			if (r.searching) {
				r.searching = false;
				r.agent.cancelInquiry(r);
			}
			if (r.searchId != -1) {
				r.agent.cancelServiceSearch(r.searchId);
			}
		} catch (Exception e) {
		}
		r.searchId = -1;
	}

	/** Forgets the devices found. */
	public static void clearResults() {
		getInstance().devices.clear();
	}

	/** Closes a connection whose stream no source has taken yet. */
	public static void cancel() {
		ListenerRegistry r = getInstance();
		if (r.stream != null) {
			r.stream = null;
			r.close();
		}
	}

	/** Stops offering the sync service; a worker waiting on it gets an IOException. */
	public static void finish() {
		ListenerRegistry r = getInstance();
		StreamConnectionNotifier n = r.service;
		r.service = null;
		r.waiting = false;
		if (n != null) {
			try {
				n.close();
			} catch (IOException e) {
			}
		}
	}

	/** Offers the sync service, unless it is offered already; a failure's text is kept. */
	public static void prepare() {
		ListenerRegistry r = getInstance();
		if (r.service != null) {
			return;
		}
		try {
			r.service = (StreamConnectionNotifier) Connector.open("btspp://localhost:" + SYNC_UUID + ";name=Bravazo sync");
			r.failure = null;
		} catch (Exception e) {
			r.failure = e.toString();
		}
	}

	/** True while a worker already waits on the sync service for the PC. */
	public static boolean isReady() {
		return getInstance().waiting;
	}

	/**
	 * Waits on the sync service until the PC connects, then stops offering it.
	 */
	static StreamConnection accept() throws IOException {
		ListenerRegistry r = getInstance();
		StreamConnectionNotifier n = r.service;
		if (n == null) {
			throw new IOException(r.failure);
		}
		r.waiting = true;
		try {
			return n.acceptAndOpen();
		} finally {
			if (r.service == n) {
				finish();
			}
		}
	}

	/** Sets mode; unless keep is set, the devices found are forgotten. */
	public final void select(int mode, boolean keep) {
		ListenerRegistry.mode = mode;
		if (!keep) {
			clearResults();
		}
	}

	public final void setListener(ScreenListener l) {
		listener = l;
	}

	/**
	 * Starts the device search. Each device found is added to the listener's list as it comes;
	 * the end of the search shows the list. When no search can start, none runs, and the list
	 * shown next tells that no device was found.
	 */
	public final void startSearch() {
		try {
			agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
			searching = true;
			agent.startInquiry(DiscoveryAgent.GIAC, this);
		} catch (Exception e) {
			searching = false;
			e.printStackTrace();
		}
	}

	/** True while the device search runs. */
	public final boolean isSearching() {
		return searching;
	}

	/**
	 * Connects the serial port service of the device found under name. The stream goes to the
	 * Bluetooth source and the listener returns (handleAction 0); a failure shows its text.
	 */
	public final void request(String name) {
		RemoteDevice device = (RemoteDevice) devices.get(name);
		canceled = false;
		url = null;
		if (device == null) {
			listener.showFailure(null);
			return;
		}
		try {
			searchId = agent.searchServices(null, new UUID[] { SERIAL_PORT }, device, this);
		} catch (Exception e) {
			listener.showFailure(e.getMessage());
		}
	}

	/** Only devices whose friendly name starts with filter are listed; null lists all. */
	public final void setFilter(String filter) {
		this.filter = filter;
	}

	/** True while the PC sync holds the registry. */
	public final boolean isBusy() {
		return mode == 2;
	}

	/** Registers the Bluetooth source; a stream connected before it goes to it at once. */
	public final void add(ReplyListenerScreen source) {
		this.source = source;
		if (stream != null) {
			source.load(stream);
			stream = null;
		}
	}

	/** Unregisters the Bluetooth source and closes its connection. */
	public final void remove(ReplyListenerScreen source) {
		if (this.source == source) {
			this.source = null;
			close();
		}
	}

	public final void deviceDiscovered(RemoteDevice device, DeviceClass deviceClass) {
		String name;
		try {
			name = device.getFriendlyName(false);
		} catch (IOException e) {
			name = null;
		}
		if (name == null || name.length() == 0) {
			name = device.getBluetoothAddress();
		}
		if (!searching || (filter != null && !name.startsWith(filter))) {
			return;
		}
		devices.put(name, device);
		listener.addItem(name);
	}

	/** A search stopped by reset shows nothing. */
	public final void inquiryCompleted(int discoveryType) {
		if (!searching) {
			return;
		}
		searching = false;
		listener.showList();
	}

	public final void servicesDiscovered(int transactionId, ServiceRecord[] records) {
		url = records[0].getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
	}

	public final void serviceSearchCompleted(int transactionId, int responseCode) {
		searchId = -1;
		if (canceled) {
			return;
		}
		if (url == null) {
			listener.showFailure(null);
			return;
		}
		final String target = url;
		new Thread(new Runnable() {
			public void run() {
				connect(target);
			}
		}).start();
	}

	private void connect(String target) {
		try {
			StreamConnection c = (StreamConnection) Connector.open(target);
			InputStream in = c.openInputStream();
			if (canceled) {
				in.close();
				c.close();
				return;
			}
			close();
			connection = c;
			if (source != null) {
				source.load(in);
			} else {
				stream = in;
			}
			listener.handleAction((byte) 0);
		} catch (Exception e) {
			if (!canceled) {
				listener.showFailure(e.getMessage());
			}
		}
	}

	private void close() {
		if (connection != null) {
			try {
				connection.close();
			} catch (IOException e) {
			}
			connection = null;
		}
	}
}
