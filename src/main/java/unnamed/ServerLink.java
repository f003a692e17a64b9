/*
 * Keeps one socket session to a configured server. connect() opens the socket, starts this object
 * as the reader thread and sends a login frame, then waits until the reader posts the reply.
 * Outgoing frames go through sendFrame, which writes a CRC16 into their last two bytes and, when
 * asked, waits up to 30 seconds on the output stream's monitor. The reader thread fills
 * replyStatus and notifies that monitor. GPS fixes arrive through onPositionUpdate, which decides
 * whether to send a position and runs a parking watch. Incoming frames are recognised by their
 * two-byte tag, copied, CRC-checked and routed to handlers that update parking state, the shared
 * registry and listeners.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

public final class ServerLink implements RecorderListener, Runnable {
	
	// member fields
	private short			replyStatus, replyCode;
	/**
	 * Counts failed incoming frames since the last good reply or ack; finishRequest ends the
	 * session when it reaches 3.
	 */
	private int				retryCount;
	/**
	 * Reader thread. run() loops only while this field refers to the running thread, so clearing
	 * it in disconnect() ends the loop; isConnected() reports a session exactly when it is
	 * non-null.
	 */
	private Thread			worker = null;
	/**
	 * parkingSince is 0 when idle, the positive time of the first fix outside the trigger
	 * distance, or the negated time of a later fix back inside after the lag; lastSendTime is when
	 * the last position was sent.
	 */
	private long			parkingSince, lastSendTime;
	/**
	 * Single display target for status, error and parking notices; every call on it is guarded
	 * against null.
	 */
	private MainMenu		listener = null; /* Obhospodari zobrazeni dat */
	private GeoPoint		lastPosition;
	/**
	 * AppState objects told through onDataUpdated when an item's data arrives; access is
	 * synchronized on the vector itself.
	 */
	private Vector			listeners = new Vector(); /* Obhospodari pozadavky klientu */
	/**
	 * Shared registry of item names and positions, changed by subscribe, unsubscribe,
	 * handleDataUpdate and disconnect.
	 */
	private NamedObjectRegistry	store = NamedObjectRegistry.getInstance();
	
	public String	serverName;
	public int		serverPort;
	public boolean	sendInformation;
	public String	login;
	public String	password;
	public int		interval;
	/**
	 * The parking watch is active once the current time exceeds this value: 0 means active now,
	 * Long.MAX_VALUE means off, and a future time means it starts then.
	 */
	private long		parkingUntil;
	public String	parkingPassword;
	public GeoPoint	parkingPosition;
	/**
	 * Distance from parkingPosition, as measured by GeoPoint.distanceTo, beyond which the watch
	 * counts the vehicle as moved.
	 */
	public int		parkingTriggerDistance;
	/**
	 * Seconds a position must stay outside, or back inside, the trigger distance before the watch
	 * acts; multiplied by 1000 for millisecond comparisons.
	 */
	public int		parkingLag;
	
	/**
	 * Fixed 15-byte device ID sent in the login frame; a longer ID is cut and a shorter one leaves
	 * trailing bytes unset.
	 */
	private byte[] imei;
	private InputStream	input;
	private OutputStream output;
	private SocketConnection socket;
	
	/**
	 * Two-byte frame type tags. Outgoing frames start with one, and incoming frames are recognised
	 * by comparing their first two bytes; the login and connect-ack tags are the same.
	 */
	private static final byte[]
		loginHeader		= {'C','E'},	/* odesilany typ komunikace */
		connectAckHeader= {'C','E'},	/* 2. krok komunikace */
		positionHeader	= {'M','I'},
		updateHeader	= {'T','U'},
		commandHeader	= {'G','A'},
		ackHeader		= {'S','R'},	/* posila kod chyby, kdyz doslo k chybe */
		replyHeader		= {'R','P'},
		parkingStatusHeader = {'S','T'},
		parkingSettingsHeader = {'P','T'},
		alarmHeader     = {'A','A'},
		userInfoHeader	= {'U','I'},
		statusReplyHeader	= {'M','R'};

	/**
	 * Vendor-specific system property names that loadImei tries in order until one returns a
	 * value.
	 */
	private final static String[] imeiPropertyKeys =
	{
		"com.siemens.IMEI",
		"com.samsung.imei",
		"com.sonyericsson.imei",
		"IMEI",
		"com.motorola.IMEI",
		"phone.imei",
		"com.nokia.IMEI",
		"com.nokia.mid.imei",
		"device.imei"
	};
	
	/* ----- Singleton & init ----- */
	
	private static ServerLink instance;
	
	/**
	 * Lazily creates the singleton on the first call; construction reads configuration and can
	 * throw ErrorStrings.
	 */
	public static ServerLink getInstance()
		throws ErrorStrings
	{
		if (null == instance) instance = new ServerLink();
		return instance;
	}
	
	// setup fields from configuration
	private ServerLink()
		throws ErrorStrings
	{
		final VariableStore s;
		try {
			// A failed configuration lookup is reported as ErrorStrings code 2.
			s = VariableStore.getInstance();
		} catch (LookupException e) {
			throw new ErrorStrings(2);
		}
		
		this.serverName = s.getString("ServerConnection", "serverName");
		this.serverPort = s.getInt("ServerConnection", "serverPort");
		this.login = s.getString("ServerConnection", "login");
		this.password = s.getString("ServerConnection", "password");
		s.getInt("ServerConnection", "connectOnStartup");
		this.sendInformation = (s.getInt("ServerConnection", "sendInformation") == 1);
		this.interval = s.getInt("ServerConnection", "interval");
		// A non-zero parkingTracking arms the watch immediately (0); zero switches it off
		// (Long.MAX_VALUE).
		this.parkingUntil = (0 != s.getInt("ServerConnection", "parkingTracking") ? 0 : Long.MAX_VALUE);
		this.parkingPassword = s.getString("ServerConnection", "parkingPassword");
		this.parkingPosition = new GeoPoint(s.getInt("ServerConnection", "parkingPositionX"),
										  s.getInt("ServerConnection", "parkingPositionY"), 0);
		this.parkingTriggerDistance = s.getInt("ServerConnection", "parkingTriggerDistance");
		this.parkingLag = s.getInt("ServerConnection", "parkingLag");
		
		// IMEI
		loadImei();
	}
	
	public final void setListener(MainMenu display) {
		this.listener = display;
	}
	
	/**
	 * Synchronized because handleDataUpdate iterates this vector on the reader thread.
	 */
	public final void addListener(AppState navigator) {
		synchronized (listeners) {
			listeners.addElement(navigator);
		}
	}
	
	/* parking watch switched on or off in the settings */
	public final void setParking(boolean on) {
		// Clearing parkingSince drops any pending move timer, so a re-armed watch starts from
		// scratch.
		parkingUntil = on ? 0 : Long.MAX_VALUE;
		parkingSince = 0;
		if (listener != null) listener.showParking(on, false);
	}
	
	/* Zacina komunikovat s vnitrem serveru */
	public final void startSession() {
		// connect() runs on its own thread because it blocks on the socket and on the login reply;
		// the result or error goes to the listener.
		Thread t = new Thread (new Runnable(){
			public final void run() {
				try {
					short status = instance.connect();
					if (listener != null) listener.showStatus(status);
				} catch (ErrorStrings e) {
					if (listener != null) listener.showError(e);
				}
			}
		});
		t.start();
	}
	
	public final boolean isConfigured() {
		// A usable link needs a server name, a non-zero port, a login and a password; a null or
		// empty value fails.
		if (    ( serverName == null ) || ( login == null ) || ( password == null )) {
		    return false;
		}
		if (    ( serverName.equals("") )      ||
       (serverPort == 0)              ||
       (login.equals(""))             ||
       (password.equals(""))          )
		{
		    return false;
		}
		return true;
	}
	
	/* connect(): Fce musi projit kroky:
	 * - pripojit se k serveru
	 * - posila login/heslo
	 */
	public final short connect()
		throws ErrorStrings
	{
		// close existing connection, if any
		if (socket != null) disconnect();
		
		// An unconfigured link throws code 1 instead of returning a status.
		if (!isConfigured())
		{
			throw new ErrorStrings(1);
		}
		
		// basic connect
		try {
			String url = "socket://" + this.serverName + ":" + this.serverPort;
			socket = (SocketConnection) Connector.open(url);
			output = socket.openOutputStream();
			input = socket.openInputStream();
		} catch (Exception e) {
			// Any failure while opening the socket or its streams is reported as status 9, after
			// whatever was opened is released.
			disconnect();
			return 9;
		}
		
		// reset reply status
		retryCount = 0;
		// 11 marks a reply as pending; if no reply arrives before the wait ends, sendFrame returns
		// it unchanged.
		replyStatus = 11;
		
		// run worker thread
		worker = new Thread(this);
		// The reader must already be running when the login is sent, so it can catch the connect
		// ack and wake the waiting send.
		worker.start();
		
		// login & password: put together request packet & payload
		byte[] packet = null;
		// replyCode -1 puts run() in login mode, where only the connect ack or an ack is accepted;
		// the connect ack replaces it with the server's code.
		replyCode = (short)-1;
		
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			
			// Login frame: tag, short 1, the 15 device ID bytes, login and password as
			// length-prefixed modified UTF-8, then two bytes that sendFrame overwrites with the
			// CRC.
			dos.write(loginHeader);
			dos.writeShort(1);
			dos.write(imei);
			dos.writeUTF(login);
			dos.writeUTF(password);
			dos.writeShort(0); // crc placeholder
			// finalize
			dos.flush();
			packet = baos.toByteArray();
			dos.close();
		} catch (IOException e) {
			throw new ErrorStrings(3);
		}
		// send!
		short status = sendFrame(packet, true);
		
		// Status 9 (a failed write or an interrupted wait) and status 11 (no reply in time) both
		// close the link and return 9.
		if (status == 9 ||
			status == 11)
		{
			disconnect();
			return 9;
		} else if (status == 1) {
			// Status 1 from the server closes the link and is passed back unchanged.
			disconnect();
			return 1;
			
		} else if (status == 4) {
			// Status 4, which the reader posts on a CRC mismatch, is sent back to the server; the
			// check below then closes the link.
			sendStatus((short)4);
			
		} else if (replyCode != 1) {
			// Any other result whose login code is not 1, including status 3 while still in login
			// mode, becomes status 2 and is reported to the server.
			status = 2;
			sendStatus((short)2);
		}
		
		// Only status 0 keeps the session open.
		if (status != 0) disconnect();
		return status;
	}
	
	/* Zasle pozadavek na komunikaci dat mezi serverem a klientem (uztiv. daty) */
	public final short subscribe(String id)
		throws ErrorStrings
	{
		short status = sendUpdateRequest(true, id);
		if (status == 0) {
			// On success the item is registered with no data yet; handleDataUpdate fills it in
			// when positions arrive.
			store.register(id, null);
		}
		return status;
	}
	
	/* zrusi pozadavek na komunikaci */
	public final short unsubscribe(String id)
		throws ErrorStrings
	{
		short status = sendUpdateRequest(false, id);
		if (status == 0) {
			// Removes the first matching name and the value at the same index, keeping the
			// registry's two vectors aligned.
			for (int i = 0; i < store.names.size(); i++) {
				if (((String) store.names.elementAt(i)).equals(id)) {
					store.names.removeElementAt(i);
					store.values.removeElementAt(i);
					break;
				}
			}
		}
		return status;
	}
	
	/**
	 * Command frame: tag, command byte, a string (only commands 1 and 2 carry param, the others
	 * send an empty string), then the CRC; waits for the server's status.
	 */
	public final short sendCommand(byte command, String param)
		throws ErrorStrings
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		byte[] frame;
		try {
			dos.write(commandHeader);
			dos.writeByte(command);
			if (command == 2 || command == 1)
				dos.writeUTF(param);
			else dos.writeUTF("");
			dos.writeShort(0);
			dos.flush();
			frame = baos.toByteArray();
			dos.close();
		} catch (IOException ioe) {
			throw new ErrorStrings(3);
		}
		return sendFrame(frame, true);
	}
	
	// signal from gps - waiting for decision...
	public final void onPositionUpdate(GeoPoint cur) {
		long now = System.currentTimeMillis();
		boolean doSend = false;
		boolean degradedParking = false;
		
		// A regular position is due when reporting is on, more than interval seconds have passed
		// and the position has changed or none was sent yet; for example, interval 30 needs over
		// 30000 ms.
		if (sendInformation && now - lastSendTime > interval * 1000L) {
			if (lastPosition == null || cur.distanceTo(lastPosition) > 0) {
				doSend = true;
			}
		}
		
		// parking...
		if (now > parkingUntil) {
			// The watch is active here; dist is measured from the stored parking position.
			int dist = cur.distanceTo(parkingPosition);
			
			// auto-notify
			if (parkingUntil != 0) {
				// A timed watch whose start time has just passed tells the display once and
				// becomes a plain active watch.
				if (listener != null) listener.showParking(true, false);
				parkingUntil = 0;
			}
			
			// Still outside more than parkingLag seconds after the first outside fix, so a
			// position is sent with the degradedParking flag; for example, lag 60 needs over 60000
			// ms since parkingSince.
			if (dist > parkingTriggerDistance && parkingSince != 0 && (now - parkingSince) > parkingLag * 1000L) {
				doSend = degradedParking = true;
			} else if (dist > parkingTriggerDistance && parkingSince == 0) {
				// The first fix outside the radius starts the timer.
				parkingSince = now;
			} else if (dist <= parkingTriggerDistance && parkingSince != 0 && (now - Math.abs(parkingSince)) > parkingLag * 1000L) {
				if (parkingSince > 0) parkingSince = -now;
				else parkingSince = 0;
			}
		}
		
		// Nothing is sent without a running session, even when a send is due.
		if (false == isConnected()) doSend = false;
		if (!doSend) return;
		
		// Send!
		lastPosition = cur;
		try {
			sendPosition(degradedParking, false);
			// Advanced only when building the frame did not throw.
			lastSendTime = now;
		} catch (ErrorStrings e) {
			if (listener != null) listener.showError(e);
		}
	}
	
	// there is no signal filtration
	public final void onEngineStateChanged(Engine device) {}
	
	/**
	 * Reader loop: reads a two-byte tag and handles login and ack frames directly. Other frames
	 * are copied by dispatchFrame into tmpBaos, CRC-checked and routed by tag. ErrorStrings from
	 * one frame are shown and the loop goes on, while an IOException ends the session unless
	 * disconnect() already cleared worker.
	 */
	public final void run()
	{
	    try {
		final ByteArrayOutputStream tmpBaos = new ByteArrayOutputStream(512);
		final DataOutputStream tmpDos = new DataOutputStream(tmpBaos);
		// Reused buffer: bytes 0-1 hold the tag, and bytes 2-3 hold the code or status of short
		// frames.
		final byte[] header = new byte[10];
		byte[] frame;

		while (worker == Thread.currentThread()) {
		    try {
			for (int i =0; i < 2; i++) {
			    header[i] = (byte)input.read();
			}
			// header (2b)
			// until login is confirmed, only the connect ack or an ack is accepted
			if (replyCode == (short)-1 && !headerMatches(header, connectAckHeader))
			{
			    // An ack during login carries the status for the waiting send; any other tag is
			    // answered with error 3 and counted by finishRequest.
			    if (headerMatches(header, ackHeader)) {
				readReply(header);
				continue;
			    }
			    finishRequest((short)3, true);
			    continue;
			}
			
			// heder(2b) + velikost(2b) + CRC(2b) = 6b
			if (replyCode == (short)-1) {
			    // Connect ack: a two-byte code, then a CRC over the tag and code bytes, so code
			    // bytes 0x00 0x01 give code 1.
			    header[2] = (byte)input.read();
			    header[3] = (byte)input.read();
			    short readCode = (short)((header[2] << 8) | header[3]);
			    short readCRC = (short)((((short)input.read()) << 8) | ((short)input.read()));
			    
			    // A bad CRC posts status 4 and reports it to the server.
			    if(readCRC != crc16(header, 4))
			    {
				finishRequest((short)4, true);
				continue;
			    }
			    
			    // Setting the code and status under the output monitor and then notifying wakes
			    // the login send waiting in sendFrame.
			    synchronized (output) {
				replyCode = readCode;
				replyStatus = 0;
				retryCount = 0;
				output.notify();
				continue;
			    }
			}
			if (headerMatches(header, ackHeader)) {
			    readReply(header);
			    continue;
			}
			
			// odchyceni kodu vysledku z klienta
			short code = dispatchFrame(header, tmpDos);
			if (code == 0) {
			    // remaining bytes: CRC16
			    short readCRC = (short)((input.read() << 8) | (short)input.read());
			    frame = tmpBaos.toByteArray();
			    // Reset so the buffer starts empty for the next frame.
			    tmpBaos.reset();
		    
			    if (readCRC != crc16(frame, frame.length)) {
				// A bad CRC counts as a failure without sending an error back.
				finishRequest((short)4, false);
				continue;
			    }
			} else {
			    tmpBaos.reset();
			    finishRequest(code, true);
			    continue;
			}
    
			// A reply request is answered with status 0 and then the current position, neither
			// waiting for a reply.
			if (headerMatches(frame, replyHeader)) {
				sendStatus((short)0);
				sendPosition(false, false);
				continue;
			}	

			// Je to zaznam o parkovani?
			if (headerMatches(frame, parkingStatusHeader)) {
				handleParkingStatus(frame);
				continue;
			}
			// chce zmenit nastaveni parkovani/tracking
			if (headerMatches(frame, parkingSettingsHeader)) {
				handleParkingSettings(frame);
				continue;
			}
			// Alarm Report,....
			if (headerMatches(frame, alarmHeader)) {
				// Alarm frames are only acknowledged.
				sendStatus((short)0);
				continue;
			}
			// User.Info
			if (headerMatches(frame, userInfoHeader)) {
				handleDataUpdate(frame);
				continue;
			}
		    } catch (IOException e) {
				// a link closed by disconnect() is not reported
				if (worker != Thread.currentThread()) break;
				// Any other broken link closes the session and shows status 9.
				disconnect();
				if (listener != null)
				    listener.showStatus(9);
		    } catch (ErrorStrings e) {
			if (listener != null) listener.showError(e);
		    }
		}
	    } catch(Exception e) {}
	}
	
	/**
	 * Ends the session in an order that lets each waiter exit: clearing worker stops the reader
	 * loop, status 12 wakes any send blocked in sendFrame, then the streams and socket are closed
	 * and the registry is emptied.
	 */
	public final void disconnect() {
		if (worker != null) {
			worker.interrupt();
			worker = null;
		}
		if (output != null) {
			synchronized (output) {
				// A blocked sendFrame returns 12 when woken here.
				replyStatus = 12;
				output.notify();
			}
		}
		// Close failures are ignored so each resource still gets its close attempt.
		if (output != null) { try { output.close(); } catch (Exception e) { } }
		if (input != null) { try { input.close(); } catch (Exception e) { } }
		if (socket != null) { try { socket.close(); } catch (Exception e) { } }
		output = null;
		input = null;
		socket = null;
		
		// delete cache
		if (null != this.store) {
			// Both vectors are emptied together, so names and values stay index-aligned.
			this.store.values.removeAllElements();
			this.store.names.removeAllElements();
		}
	}
	
	/**
	 * A reader thread exists from connect() onward, even before the login is confirmed.
	 */
	public final boolean isConnected() {
		return worker != null;
	}
	
	/* ----- HELPERS ----- */
	
	// registers the singleton with the GPS engine, if there is one
	public static void registerWithHost()
	{
		Engine dev;
		try {
			// A failed engine lookup is swallowed and nothing is registered; the static instance
			// passed below is null until getInstance has run.
			dev = Engine.getInstance();
		} catch (Exception e) {
			dev = null;
		}

		if (null != dev) dev.addListener(instance);
	}
	
	private void loadImei()
	{
		String deviceID = null;
		imei = new byte[15];
		// Stops at the first key whose property is non-null.
		for (int i = 0; i < imeiPropertyKeys.length && null == (deviceID = System.getProperty(imeiPropertyKeys[i])); i++);
		// Copies at most 15 bytes of the platform-encoded string.
		if (null != deviceID) System.arraycopy(deviceID.getBytes(), 0, imei, 0, Math.min(15, deviceID.getBytes().length));
	}
	
	/* Kontrolni soucet pro data */
	private static short crc16(byte[] data, int size)
	{
		// Bitwise CRC-16 with polynomial 0x1021 and start value 0xFFFF, most significant bit
		// first, over the first size bytes; higher int bits build up but only the low 16 are
		// returned.
		int crc = 0xFFFF;
		for(int i = 0; i < size; ++ i)
		{
			byte k = data[i];
			for(int j = 0; j < 8; ++ j)
			{
				boolean crcBit15 = ((crc >> 15) & 1) == 1;
				boolean dataBit = ((k >> (7 - j)) & 1) == 1;
				crc <<= 1;
				if(crcBit15 ^ dataBit)
					crc ^= 0x1021;
			}
		}
		return (short)crc;
	}
	
	// doplni byty pro crc a vysle vse
	private short sendFrame(byte[] msg, boolean waitForReply) {
		// The last two bytes of msg are reserved: the CRC covers everything before them and is
		// stored there big-endian, so a 6-byte status frame is summed over its first 4 bytes.
		short csum = crc16(msg, msg.length - 2);
		msg[msg.length - 2] = (byte) (csum >> 8);
		msg[msg.length - 1] = (byte) csum;
		
		// Without a session the frame is dropped and 12 is returned, the same status that
		// disconnect() posts.
		if (output == null) return 12;
        // vysli
		synchronized (output) {
			// Marks a reply as pending; if the 30-second wait ends with no notify, 11 is returned.
			replyStatus = 11;
			try {
				output.write(msg);
			} catch (IOException e) {
				return 9;
			}
			
			// A send that does not wait reports success once the bytes are written.
			if (!waitForReply) return 0; 
			try {
				output.wait(30000);
				return replyStatus;
			} catch (InterruptedException e) {
			}
			// An interrupted wait reports 9.
			return 9;
		}
	}
	
	/* Doplni hlavicku porovnava s pozadovanym typem prikazu */
	private static boolean headerMatches(byte[] packet, byte[] checkedHeader)
	{
		// Compares only the first two bytes, so both arrays need at least two.
		return packet[0] == checkedHeader[0] && packet[1] == checkedHeader[1];
	}

	private void sendStatus(short status)
	{
		// Status frame: tag, big-endian status and 2 CRC bytes, so status 4 gives tag, 0x00, 0x04,
		// crc. It is sent without waiting because the reader thread calls it and cannot block on
		// its own reply.
		byte[] msg = new byte[6];
		System.arraycopy(statusReplyHeader, 0, msg, 0, statusReplyHeader.length);
		msg[msg.length - 4] = (byte)(status >> 8); 
		msg[msg.length - 3] = (byte)status;
		sendFrame(msg, false);
	}

	/* Odpoved serveru */
	private void readReply(byte[] header) throws IOException {
		// Ack frame: status in header bytes 2-3 and a CRC over those first 4 bytes; a valid ack
		// hands the status to the waiting sender.
		header[2] = (byte)input.read();
		header[3] = (byte)input.read();
		short readStatus = (short)((header[2] << 8) | header[3]);

		short readCRC = (short)((short)(input.read() << 8) | (short)input.read());
		
		if(readCRC != crc16(header, 4))
		{
			// A bad CRC counts as a failure without telling the server.
			finishRequest((short)4, false);
			return;
		}
		synchronized (output) {
			replyStatus = readStatus;
			retryCount = 0;
			output.notify();
		}
	}
	
	/* Pokud se typ hlavicky a hlavicka z paketu shoduji, zjisti o jaky typ */
	/* Odpoved serveru (pouze prijima data) */
	private short dispatchFrame(byte[] head, DataOutputStream dos)
		throws ErrorStrings
	{
		try {
			// Each known tag maps to a field layout for copyFormatted (u string, i int, b byte, s
			// short); reply and alarm frames have no body before the CRC.
			dos.write(head, 0, 2);
		} catch (Exception ex) {
			throw new ErrorStrings(3);
		}
		if (headerMatches(head, replyHeader))
			return copyFormatted(dos, "");
		// check for parking data
		if (headerMatches(head, parkingStatusHeader)) {
			return copyFormatted(dos, "ui");
		}
		// parking settings
		if (headerMatches(head, parkingSettingsHeader)) {
			return copyFormatted(dos, "ubbbiibi");
		}
		// alarm report
		if (headerMatches(head, alarmHeader)) {
			return copyFormatted(dos, "");
		}
		// check for data update
		if (headerMatches(head, userInfoHeader)) {
			return copyFormatted(dos, "uiisss");
		}
		// unknown header
		return 3;
	}
	
	/* Konci zpracovavani pozadavky */
	private void finishRequest(short error, boolean sendError)
	{
		// report the error to the server
		if (sendError) {
			sendStatus(error);
		}
		synchronized (output) {
			// The third consecutive failure ends the session and shows 12; earlier ones post the
			// error to any waiting send. A good reply or ack resets the count.
			retryCount++;
			if (retryCount == 3) {
				disconnect();
				if (listener != null) listener.showStatus(12);
			}
			else {
				replyStatus = error;
				output.notify();
			}
		}
	}
	
	/* Posila pozici*/
	private short sendPosition(final boolean degradedParking, final boolean wait)
		throws ErrorStrings
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		byte[] msg;
		
		// Without a position to send, it throws code 1.
		if (null == this.lastPosition)
			throw new ErrorStrings(1);
		
		// write out
		try {
			// Position frame: tag, latitude and longitude as ints, altitude, course and speed cut
			// to shorts, the parking flag as ASCII '1' or '0', then the CRC placeholder.
			dos.write(positionHeader);
			dos.writeInt(this.lastPosition.getLatitude());
			dos.writeInt(this.lastPosition.getLongitude());
			dos.writeShort((short)this.lastPosition.getAltitude());
			dos.writeShort((short)this.lastPosition.getCourse());
			dos.writeShort((short)this.lastPosition.getSpeed());
			dos.writeByte(degradedParking ? '1' : '0');
			dos.writeShort(0); // placeholder for CRC
			dos.flush();
			msg = baos.toByteArray();
			dos.close();
		} catch (IOException e) {
			throw new ErrorStrings(3);
		}
		// Sent without waiting, so the reader thread can also call it.
		return sendFrame(msg, false);
	}
	
	/* Zkopiruje polozky popsane ve fmt ze vstupu do formatovaneho packetu(dos) */
	/* @return 0 at ok; or 6 at read error */
	private short copyFormatted(DataOutputStream dos, final String fmt)
		throws ErrorStrings
	{
		// Reads each field named in fmt from the unbuffered socket stream and writes it back
		// unchanged into dos; for example, "ui" copies a string and then a 4-byte int, and letters
		// other than s, b, i and u copy nothing.
		final DataInputStream dis = new DataInputStream(input);
		short sval = 0;
		byte bval = 0;
		int ival = 0;
		String str = null;
		
		for (int i = 0; i < fmt.length(); ++i) {
			try {
				switch (fmt.charAt(i)) {
				case 's':
					sval = dis.readShort();
					break;
				case 'b':
					bval = dis.readByte();
					break;
				case 'i':
					ival = dis.readInt();
					break;
				case 'u':
					str = dis.readUTF();
				}
			} catch (IOException ioe) { return 6; }
			// write back the data
			try {
				switch (fmt.charAt(i)) {
				case 's':
					dos.writeShort(sval);
					break;
				case 'b':
					dos.writeByte(bval);
					break;
				case 'i':
					dos.writeInt(ival);
					break;
				case 'u':
					dos.writeUTF(str);
					break;
				}
			} catch (IOException ioe) { throw new ErrorStrings(3); }
		}
		return 0;
	}
	
	/* Nastavuje Stav Parkovani */
	private void handleParkingStatus(final byte[] frame)
		throws ErrorStrings
	{
		ByteArrayInputStream bais = new ByteArrayInputStream(frame);
		DataInputStream dis = new DataInputStream(bais);
		String pwd;
		int time;
		
		try {
			// Skips the 2-byte tag, then reads the password and a duration in seconds, matching
			// the "ui" layout.
			dis.skip(2);
			pwd = dis.readUTF();
			time = dis.readInt();
			// check password
			if (pwd.equals(this.parkingPassword)) {
				// Duration 0 arms the watch now; otherwise it starts once that many seconds pass
				// (600 gives now plus 600000 ms), and the display is told it is timed.
				if (time == 0) {
					parkingUntil = 0;
					if (listener != null) listener.showParking(true, false);
				} else {
					parkingUntil = System.currentTimeMillis() + time * 1000L;
					if (listener != null) listener.showParking(true, true);
				}
				// send back 'ok'
				sendStatus((short)0);
			} else {
				// send back 'bad password'
				sendStatus((short)1);
			}
		} catch (IOException e) {
			throw new ErrorStrings(4);
		}
	}
	
	private void handleParkingSettings(final byte[] frame)
		throws ErrorStrings
	{
		ByteArrayInputStream bais = new ByteArrayInputStream(frame);
		DataInputStream dis = new DataInputStream(bais);
		String pwd;
		
		try {
			// Reads the "ubbbiibi" layout: password, then three groups of a flag and values; a
			// flag of ASCII '1' applies its values, and otherwise they are read and dropped so the
			// stream stays aligned.
			dis.skip(2);
			pwd = dis.readUTF();
			// check password
			if (pwd.equals(this.parkingPassword)) {
				// turn parking on/off?
				if (dis.readByte() == (byte)'1') {
					// A second byte of '1' arms the watch; any other value turns it off.
					parkingUntil = (dis.readByte() == '1' ? 0 : Long.MAX_VALUE);
					if (listener != null) listener.showParking(parkingUntil == 0, false);
				} else {
					dis.readByte(); // skip
				}
				// update parking position?
				if (dis.readByte() == (byte)'1') {
					// Latitude comes first in the frame but is passed to GeoPoint after longitude,
					// the same argument order that handleDataUpdate uses.
					int lat = dis.readInt();
					int lon = dis.readInt();
					parkingPosition = new GeoPoint(lon, lat, 0);
				} else {
					dis.readInt(); // skipping
					dis.readInt();
				}
				if (dis.readByte() == (byte)'1') {
					parkingTriggerDistance = dis.readInt();
				} else {
					dis.readInt(); // skipping
				}

				// send back 'ok'
				sendStatus((short)0);
			} else {
				// send back 'bad password'
				sendStatus((short)1);
			}
		} catch (IOException e) {
			throw new ErrorStrings(4);
		}
	}
	
	/* Aktualizne data */
	private void handleDataUpdate(final byte[] packet)
		throws ErrorStrings
	{
		final ByteArrayInputStream bais = new ByteArrayInputStream(packet);
		final DataInputStream dis = new DataInputStream(bais);
		String id = null;
		GeoPoint p = null;
		
		try {
			// Reads the "uiisss" layout: item id, latitude, longitude, then altitude, direction
			// and speed as shorts; acknowledges with status 0 before storing.
			dis.skip(2);
			id = dis.readUTF();
			int lat = dis.readInt();
			int lon = dis.readInt();
			short alt = dis.readShort();
			short dir = dis.readShort();
			short speed = dis.readShort();
			p = new GeoPoint(lon, lat, dir, speed, alt);
			sendStatus((short)0);
		} catch (IOException e) {
			throw new ErrorStrings(4);
		}
		
		// store updated data
		store.register(id, p);
		// notify all navigators
		synchronized (listeners) {
			// Listeners are notified on the reader thread while the vector's lock is held.
			for (int i = 0; i < listeners.size(); ++i) {
				AppState nav = (AppState)listeners.elementAt(i);
				nav.onDataUpdated();
			}
		}
	}
	
	/* Zasle pozadavek na zapnuti/vypnuti aktualizaci dane polozky */
	private short sendUpdateRequest(boolean active, final String item)
		throws ErrorStrings
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		byte[] data;
		try {
			// Update frame: tag, ASCII '1' to start or '0' to stop updates, the item id, then the
			// CRC placeholder; waits for the server's status.
			dos.write(updateHeader);
			dos.writeByte(active ? '1' : '0');
			dos.writeUTF(item);
			dos.writeShort(0);
			dos.flush();
			data = baos.toByteArray();
			dos.close();
		} catch (IOException e) {
			throw new ErrorStrings(3);
		}
		return sendFrame(data, true);
	}
}
