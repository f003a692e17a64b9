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
		CompactIndexSearcher searcher = SearchScreen.getPoiList(screen);
		int found;
		try {
			if (query != null) {
				found = searcher.searchPrefix(ids, query, categoryFlags);
			} else {
				found = searcher.findNearest(ids, x, y, radius, categoryFlags);
			}
		} catch (LookupException e) {
			e.showError();
			return;
		}
		// -2: no searched layer in the maps, -1: no map within the distance, 0: no match. 101 means
		// more than 100 matched and the first 100 are listed.
		if (found <= 0) {
			Alert notice = new Alert(Strings.TITLE_NOTICE, found == -2 ? Strings.MSG_NO_DATA : Strings.MSG_NOT_FOUND, null, AlertType.INFO);
			notice.setTimeout(Alert.FOREVER);
			display.setCurrent(notice, SearchScreen.getSearchForm(screen));
		} else {
			display.setCurrent(SearchScreen.buildPoiListView(screen));
		}
	}
}
