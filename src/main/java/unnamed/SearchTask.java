package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;

import net.sourceforge.bravazo.mobile.Strings;

/**
 * Runs a POI search off the event thread: by name when query is set, otherwise near (x, y) within
 * radius. Then shows the result list, or a notice and the search form again when nothing was found.
 */
final class SearchTask extends Thread {
	int[] ids;
	String query;
	boolean[] categoryFlags;
	int x, y, radius;
	private final SearchScreen screen;

	SearchTask(SearchScreen screen) {
		this.screen = screen;
	}

	public final void run() {
		Display display = SearchScreen.getDisplay(screen);
		CompactIndexSearcher searcher = SearchScreen.getSearcher(screen);
		String notice = null;
		try {
			int found;
			if (query != null) {
				found = searcher.searchPrefix(ids, query, categoryFlags);
			} else {
				found = searcher.findNearest(ids, x, y, radius, categoryFlags);
			}
			// -2: no searched layer in the maps, -1: no map within the distance, 0: no match. 101
			// means more than 100 matched and the first 100 are listed.
			if (found <= 0) {
				notice = found == -2 ? Strings.MSG_NO_DATA : Strings.MSG_NOT_FOUND;
			}
		} catch (LookupException e) {
			notice = e.getErrorText();
		}
		if (notice == null) {
			display.setCurrent(SearchScreen.buildPoiListView(screen));
			return;
		}
		final Alert alert = new Alert(Strings.TITLE_NOTICE, notice, null, AlertType.INFO);
		alert.setTimeout(Alert.FOREVER);
		// after the progress form that the search screen has asked for, then the search form again
		display.callSerially(new Runnable() {
			public void run() {
				SearchScreen.getDisplay(screen).setCurrent(alert, SearchScreen.getSearchForm(screen));
			}
		});
	}
}
