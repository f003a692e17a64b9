package unnamed;

import java.util.Timer;

import net.sourceforge.bravazo.mobile.FeatureChecker;

/**
 * The position source of the stored GPSProvider type: 0 manual (EmptyHandler), 1 internal
 * (InternalEngine), 2 serial (GpsReceiver), 3 Bluetooth (ReplyListenerScreen), 4 simulator
 * (SimulatorEngine). States: 0 no source, 1 source without a fix, 2 fix. A source changes
 * state; reportedState is the state the listeners were last told of (setState makes both equal).
 * Once a second, on a Timer, EntryScheduler hands currentPoint (the last fix) to the listeners
 * while state is 2, and current to onEngineStateChanged after each change of state.
 */
public abstract class Engine {
	/** The current engine, handed to onEngineStateChanged. */
	public static Engine current;
	private static Engine instance;
	private static Timer timer;
	public int state;
	public int reportedState;
	public GeoPoint currentPoint;
	public long startMillis;
	private EntryScheduler scheduler;
	/** The fix last written to GPSProvider/coordX,coordY, and when. */
	private GeoPoint stored;
	private long storedMillis;

	/**
	 * Builds the source of the stored type on the first call. When that fails (its API missing),
	 * the manual source runs instead and the error is thrown once.
	 */
	public static synchronized Engine getInstance() throws SpeedUnitLabel {
		if (instance == null) {
			startStored(null);
		}
		return instance;
	}

	/**
	 * Starts the source of the stored type after previous (null for none); when it fails, the
	 * manual source runs and the error is thrown.
	 */
	private static void startStored(Engine previous) throws SpeedUnitLabel {
		Engine engine;
		SpeedUnitLabel failure = null;
		try {
			engine = create();
		} catch (SpeedUnitLabel e) {
			engine = new EmptyHandler();
			failure = e;
		}
		engine.start(previous);
		if (failure != null) {
			throw failure;
		}
	}

	public static boolean isRunning() {
		return instance != null;
	}

	/**
	 * Codes (texts gpsErrorConnect..gpsErrorNoBluetooth): 2 no Location API or an unknown type,
	 * 3 no serial port, 4 the internal receiver cannot be had (InternalEngine), 5 no Bluetooth.
	 */
	private static Engine create() throws SpeedUnitLabel {
		switch (VariableStore.getInstance().getInt("GPSProvider", "type")) {
		case 0:
			return new EmptyHandler();
		case 1:
			if (!FeatureChecker.hasFeatures(FeatureChecker.LOCATION_FLAG)) {
				throw new SpeedUnitLabel(2);
			}
			return new InternalEngine();
		case 2:
			if (!FeatureChecker.hasFeatures(FeatureChecker.COMM_FLAG)) {
				throw new SpeedUnitLabel(3);
			}
			return new GpsReceiver();
		case 3:
			if (!FeatureChecker.hasFeatures(FeatureChecker.BLUETOOTH_FLAG)) {
				throw new SpeedUnitLabel(5);
			}
			return new ReplyListenerScreen();
		case 4:
			return new SimulatorEngine();
		default:
			throw new SpeedUnitLabel(2);
		}
	}

	/** Makes this the current engine; the listeners of previous, if any, go on with it. */
	private void start(Engine previous) {
		if (timer == null) {
			timer = new Timer();
		}
		if (previous == null) {
			scheduler = new EntryScheduler(this);
		} else {
			scheduler = new EntryScheduler(this, previous.scheduler);
			reportedState = previous.reportedState;
		}
		startMillis = System.currentTimeMillis();
		instance = this;
		current = this;
		onResume();
		timer.schedule(scheduler, 0, 1000);
	}

	/**
	 * Stops this source and starts the one of the stored type, keeping the listeners. When the
	 * new one fails, the manual source runs and the error is thrown.
	 */
	public final void reload() throws SpeedUnitLabel {
		synchronized (Engine.class) {
			scheduler.cancel();
			onPause();
			startStored(this);
		}
	}

	public final void addListener(RecorderListener l) {
		EntryScheduler.addEntry(scheduler, l, 1, -1);
	}

	public final void removeListener(RecorderListener l) {
		EntryScheduler.removeEntry(scheduler, l);
	}

	public final GeoPoint getCurrentPoint() {
		return currentPoint;
	}

	public final int getState() {
		return state;
	}

	/** Sets the state as one the listeners know: no onEngineStateChanged follows. */
	protected final void setState(int s) {
		state = s;
		reportedState = s;
	}

	/** A new fix from the source. */
	protected final void deliver(GeoPoint p) {
		currentPoint = p;
		state = 2;
	}

	/** Work of the source before each round of the listeners. */
	protected void tick() {
	}

	/**
	 * Runs before the listeners: the source's tick, then the fix is kept in GPSProvider/coordX
	 * (longitude) and coordY (latitude), at most every 5 s.
	 */
	final void runPending() {
		tick();
		GeoPoint p = currentPoint;
		long now = System.currentTimeMillis();
		if (state != 2 || p == null || !p.isValid() || (stored != null && (now - storedMillis < 5000
				|| p.getLongitude() == stored.getLongitude() && p.getLatitude() == stored.getLatitude()))) {
			return;
		}
		stored = p;
		storedMillis = now;
		try {
			VariableStore vs = VariableStore.getInstance();
			vs.setInt("GPSProvider", "coordX", p.getLongitude());
			vs.setInt("GPSProvider", "coordY", p.getLatitude());
		} catch (LookupException e) {
		}
	}

	/** The source starts delivering. */
	protected abstract void onResume();

	/** The source stops; called before the next source starts. */
	protected abstract void onPause();
}
