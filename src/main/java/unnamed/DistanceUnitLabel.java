/*
 * Exception carrying a numeric code that getErrorText turns into a message: codes 0 to 5 each
 * return one of the Strings track error texts.
 */
package unnamed;

import net.sourceforge.bravazo.mobile.DefaultError;
import net.sourceforge.bravazo.mobile.BravazoException;
import net.sourceforge.bravazo.mobile.Strings;

public final class DistanceUnitLabel extends BravazoException {
    public DistanceUnitLabel(final int code) {
        super(code);
    }

    public final String getErrorText() throws DefaultError {
        switch(code) {
            case 0:
                return Strings.trackErrorGeneric;
            case 1:
                return Strings.trackErrorExists;
            case 2:
                return Strings.trackErrorRecording;
            case 3:
                return Strings.trackErrorStore;
            case 4:
                return Strings.trackErrorData;
            case 5:
                return Strings.trackErrorNoTrack;
            // Any code outside 0 to 5 throws DefaultError with code 2 instead of returning text.
            default:
                throw new DefaultError(2);
        }
    }
}
