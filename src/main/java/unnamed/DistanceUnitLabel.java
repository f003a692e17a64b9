package unnamed;

import net.sourceforge.bravazo.mobile.DefaultError;
import net.sourceforge.bravazo.mobile.BravazoException;
import net.sourceforge.bravazo.mobile.Strings;

public final class DistanceUnitLabel extends BravazoException {
    public DistanceUnitLabel(final int code) {
        super(code);
    }

    /**
     * Codes 0 to 5 map to message strings. Any other code throws DefaultError(2) instead of
     * returning text.
     */
    public final String getErrorText() throws DefaultError {
        switch(code) {
            case 0:
                return Strings.dF;
            case 1:
                return Strings.ea;
            case 2:
                return Strings.eb;
            case 3:
                return Strings.ec;
            case 4:
                return Strings.ed;
            case 5:
                return Strings.ee;
            default:
                throw new DefaultError(2);
        }
    }
}
