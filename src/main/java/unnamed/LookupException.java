package unnamed;

import net.sourceforge.bravazo.mobile.BravazoException;
import net.sourceforge.bravazo.mobile.DefaultError;
import net.sourceforge.bravazo.mobile.Strings;

/**
 * Storage and lookup error: 1 not found, 2 already exists, 3 store full, 4 write failed,
 * 5 read failed.
 */
public final class LookupException extends BravazoException {
	public LookupException(int code) {
		super(code);
	}

	public final String getErrorText() throws DefaultError {
		switch (code) {
		case 1:
			return Strings.lookupNotFound;
		case 2:
			return Strings.lookupExists;
		case 3:
			return Strings.lookupStoreFull;
		case 4:
			return Strings.lookupWriteFailed;
		case 5:
			return Strings.lookupReadFailed;
		default:
			throw new DefaultError(2);
		}
	}

	/**
	 * Shows the error to the user.
	 */
	public final void report() {
		showError();
	}
}
