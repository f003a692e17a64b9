package unnamed;

import net.sourceforge.bravazo.mobile.BravazoException;

/**
 * Starts the position source and joins its listeners: the map, the server link and a track
 * recording left by the previous run, which goes on.
 */
public final class StartupService {
	private static StartupService instance;

	private StartupService() {
		try {
			Engine.getInstance();
		} catch (SpeedUnitLabel e) {
			// the manual source runs instead
			e.showError();
		}
		Engine.getInstance().addListener(AppState.getInstance());
		try {
			ServerLink.getInstance();
			ServerLink.registerWithHost();
		} catch (BravazoException e) {
		}
		TrackRecorder recorder = TrackRecorder.getInstance();
		if (recorder.getName() != null) {
			try {
				recorder.open();
				AppState.getInstance().trackActive = true;
			} catch (DistanceUnitLabel e) {
			}
		}
	}

	public static StartupService getInstance() {
		if (instance == null) {
			instance = new StartupService();
		}
		return instance;
	}
}
