package unnamed;

/**
 * The Bluetooth device search and connection.
 */
public final class ListenerRegistry {
	public static int mode = 3;
	private static ListenerRegistry instance;

	public static ListenerRegistry getInstance() {
		if (instance == null) {
			instance = new ListenerRegistry();
		}
		return instance;
	}

	public static void reset() {}
	public static void clearResults() {}
	public static void cancel() {}
	public static void finish() {}
	public static void prepare() {}
	public static boolean isReady() { return true; }
	public final void select(int mode, boolean b) {}
	public final void addListener(ScreenListener l) {}
	public final void run() {}
	public final boolean isConnected() { return false; }
	public final void request(String name) {}
	public final void setFilter(String filter) {}
	public final boolean isBusy() { return false; }
	public final void add(ReplyListenerScreen source) {}
	public final void remove(ReplyListenerScreen source) {}
}
