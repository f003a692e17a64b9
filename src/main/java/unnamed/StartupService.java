package unnamed;

/**
 * Starts the position source and joins its listeners.
 */
public final class StartupService {
	private static StartupService instance;

	public static StartupService getInstance() {
		if (instance == null) {
			instance = new StartupService();
		}
		return instance;
	}
}
