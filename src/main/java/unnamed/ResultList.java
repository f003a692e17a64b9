package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.List;

/**
 * An implicit list of the given items.
 */
public final class ResultList extends List {
	public ResultList(Vector items) {
		super("", List.IMPLICIT);
		for (int i = 0; i < items.size(); i++) {
			append(items.elementAt(i).toString(), null);
		}
	}
}
