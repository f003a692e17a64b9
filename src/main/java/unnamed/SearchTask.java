package unnamed;

/**
 * Runs a POI search off the event thread.
 */
final class SearchTask extends Thread {
	int[] ids;
	String query;
	boolean[] categoryFlags;
	int x, y, radius;
	SearchTask(SearchScreen screen) {}
	public final void run() {}
}
