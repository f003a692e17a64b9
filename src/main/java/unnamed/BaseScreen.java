package unnamed;

import java.io.InputStream;

/**
 * A position source reading NMEA sentences from the stream of its subclass.
 */
public abstract class BaseScreen extends Engine {
	protected int mode;
	protected boolean opened;
	protected final void setMode(int m) {}
	protected final void initialize() {}
	protected abstract boolean open();
	protected abstract void close();
	protected final boolean readFrom(InputStream in) { return false; }
	protected final void releaseResources() {}
	protected void onResume() {}
	protected void onPause() {}
}
