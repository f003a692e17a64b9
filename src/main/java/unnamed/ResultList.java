package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.List;

/**
 * An implicit list of the given items.
 */
public final class ResultList extends List {
	public ResultList(Vector items) {
		super("", List.IMPLICIT);
	}
}
