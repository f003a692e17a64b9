package unnamed;

import java.io.InputStream;

/**
 * Reads the NMEA lines of a BaseScreen's stream through NmeaParser into a GeoPoint. Each $GPRMC
 * ends a fix: a valid one goes to the engine, else the source counts as without a fix. A
 * sentence that fails to parse or whose checksum is wrong drops the fix it was part of. A task
 * that found its source closed opens it itself, again 2 s after each loss while the source runs;
 * one started on an open source ends with its stream.
 */
final class GpsReaderTask implements Runnable {
	private final BaseScreen source;

	GpsReaderTask(BaseScreen source) {
		this.source = source;
		synchronized (source) {
			source.reading = true;
		}
	}

	public final void run() {
		boolean reopen = !source.opened;
		InputStream in;
		while (source.running) {
			synchronized (source) {
				in = source.input;
				if (in == null && !reopen) {
					source.reading = false;
					return;
				}
			}
			if (in == null) {
				if (!source.open()) {
					pause(2000);
				}
				continue;
			}
			read(in);
			synchronized (source) {
				if (source.input == in) {
					source.close();
					// the Bluetooth receiver is gone: its source tells the user
					if (source.running && source instanceof ReplyListenerScreen) {
						((ReplyListenerScreen) source).onCommand(1);
					}
				}
			}
			if (reopen && source.running) {
				pause(2000);
			}
		}
		synchronized (source) {
			source.reading = false;
		}
	}

	private void read(InputStream in) {
		StringBuffer line = new StringBuffer();
		GeoPoint fix = new GeoPoint();
		try {
			int c;
			while (source.running && (c = in.read()) != -1) {
				if (c != '\n') {
					// a line longer than any sentence is noise
					if (c != '\r' && line.length() < 200) {
						line.append((char) c);
					}
					continue;
				}
				String sentence = line.toString();
				line.setLength(0);
				if (!sentence.startsWith("$")) {
					continue;
				}
				fix.setFlag(256, false);
				int type;
				try {
					type = NmeaParser.parseSentence(sentence, fix);
				} catch (RuntimeException e) {
					fix = new GeoPoint();
					continue;
				}
				if (sentence.indexOf('*') != -1 && !fix.hasFlag((short) 256)) {
					fix = new GeoPoint();
					continue;
				}
				if (type == 1) {
					if (fix.isValid()) {
						source.deliver(fix);
					} else {
						source.changeState(1);
					}
					fix = new GeoPoint();
				}
			}
		} catch (Exception e) {
			// the stream is lost
		}
	}

	private static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}
}
