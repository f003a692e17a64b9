package unnamed;

import java.io.InputStream;

/**
 * A position source reading NMEA sentences from the stream of its subclass. mode is the GPS type
 * of the source; open() gets the stream and hands it to readFrom, close() gives it up through
 * releaseResources. A GpsReaderTask reads the stream: the subclass may start one that opens the
 * source itself (and opens it again after a loss), else readFrom starts one for the stream it is
 * given, which ends with that stream.
 */
public abstract class BaseScreen extends Engine {
	protected int mode;
	protected boolean opened;
	/** The stream being read, null while not opened. */
	InputStream input;
	/** A GpsReaderTask exists for this source. */
	boolean reading;
	/** False once the source is stopped. */
	boolean running = true;

	/** Sets the state of the link: 0 closed, 1 open without a fix, 2 fix. */
	protected final void changeState(int m) {
		state = m;
	}

	/** Prepares the source before its first open: no stream, its state as the listeners know it. */
	protected final void initialize() {
		input = null;
		opened = false;
		setState(state);
	}

	protected abstract boolean open();

	protected abstract void close();

	/** Takes in as the stream to read; false for none or when the source is stopped. */
	protected final synchronized boolean readFrom(InputStream in) {
		if (in == null || !running) {
			return false;
		}
		input = in;
		opened = true;
		changeState(1);
		if (!reading) {
			new Thread(new GpsReaderTask(this)).start();
		}
		return true;
	}

	/** Closes the stream; the source is no longer opened. */
	protected final synchronized void releaseResources() {
		try {
			if (input != null) {
				input.close();
			}
		} catch (Exception e) {
		}
		input = null;
		opened = false;
		changeState(0);
	}

	protected void onResume() {
	}

	protected void onPause() {
		running = false;
		close();
	}
}
