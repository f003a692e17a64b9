package org.microemu.cldc.comm;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import javax.microedition.io.CommConnection;
import javax.microedition.io.ConnectionNotFoundException;

import org.microemu.microedition.io.ConnectionImplementation;

/**
 * Stand-in for a phone's serial port (the comm: scheme, which MicroEmulator lacks). MicroEmulator
 * makes one instance per Connector.open("comm:..."). "comm:N" or "comm:COMN" (options after ';',
 * e.g. baudrate=4800) is served by the TCP port 4800 + N on 127.0.0.1; the system property
 * bravazo.comm.base replaces 4800. NmeaFeeder beside this file serves such a port.
 */
public class Connection implements ConnectionImplementation, CommConnection {
	private Socket socket;
	private int baudRate = 9600;

	public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts)
			throws IOException {
		String spec = name.substring(name.indexOf(':') + 1);
		String[] parts = spec.split(";");
		String port = parts[0].toUpperCase().startsWith("COM") ? parts[0].substring(3) : parts[0];
		for (int i = 1; i < parts.length; i++) {
			if (parts[i].startsWith("baudrate=")) {
				baudRate = Integer.parseInt(parts[i].substring(9));
			}
		}
		int tcpPort;
		try {
			tcpPort = Integer.getInteger("bravazo.comm.base", 4800).intValue() + Integer.parseInt(port.trim());
		} catch (NumberFormatException e) {
			throw new ConnectionNotFoundException("no serial port " + name);
		}
		try {
			socket = new Socket("127.0.0.1", tcpPort);
		} catch (IOException e) {
			throw new ConnectionNotFoundException("serial port " + name + ": nothing on TCP port " + tcpPort);
		}
		return this;
	}

	public int getBaudRate() {
		return baudRate;
	}

	public int setBaudRate(int baudrate) {
		int old = baudRate;
		baudRate = baudrate;
		return old;
	}

	public InputStream openInputStream() throws IOException {
		return socket.getInputStream();
	}

	public DataInputStream openDataInputStream() throws IOException {
		return new DataInputStream(openInputStream());
	}

	public OutputStream openOutputStream() throws IOException {
		return socket.getOutputStream();
	}

	public DataOutputStream openDataOutputStream() throws IOException {
		return new DataOutputStream(openOutputStream());
	}

	public void close() throws IOException {
		socket.close();
	}
}
