package unnamed;

/**
 * The position source of the stored GPSProvider type.
 */
public abstract class Engine {
	public static Engine tickEvent;
	public int state;
	public int idleState;
	public GeoPoint argument;
	public long startMillis;
	public static Engine getInstance() throws SpeedUnitLabel { return null; }
	public static boolean isRunning() { return false; }
	public final void reload() throws SpeedUnitLabel {}
	public final void addListener(RecorderListener l) {}
	public final void removeListener(RecorderListener l) {}
	public final GeoPoint getCurrentPoint() { return argument; }
	public final int getState() { return state; }
	protected final void setState(int s) {}
	final void runPending() {}
	protected abstract void onResume();
	protected abstract void onPause();
}
