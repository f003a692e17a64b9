package unnamed;

import net.sourceforge.bravazo.mobile.BravazoException;
import net.sourceforge.bravazo.mobile.Strings;

public final class SpeedUnitLabel extends BravazoException {
    public SpeedUnitLabel(final int code) {
        super(code);
    }

    /**
     * Codes 1 to 5 map to message strings. Code 0 and any other code give an empty string.
     */
    public final String getErrorText() {
        switch(code) {
            case 1:
                return Strings.ef;
            case 2:
                return Strings.eg;
            case 3:
                return Strings.eh;
            case 4:
                return Strings.ei;
            case 5:
                return Strings.ej;
            default:
                return "";
        }
    }
}
