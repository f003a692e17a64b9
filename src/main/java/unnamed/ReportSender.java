package unnamed;

/**
 * The PC sync session.
 */
public final class ReportSender {
	public static int reportType;
	private static ReportSender instance;

	public static ReportSender getInstance() {
		if (instance == null) {
			instance = new ReportSender();
		}
		return instance;
	}

	public final void send() {}
	public final void cancel() {}
	public final boolean isReady() { return false; }
	public final void setListener(ScreenListener l) {}
	public final void updateReport(int mapCount, int[] mapIds, boolean[] unlocked, int trackCount, int[] trackIds, int waypointCount, int[] waypointIds) {}
}
