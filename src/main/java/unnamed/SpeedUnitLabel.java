/*
 * Exception whose codes 1 to 5 map to GPS error messages from Strings.
 */
package unnamed;

import net.sourceforge.bravazo.mobile.BravazoException;
import net.sourceforge.bravazo.mobile.Strings;

public final class SpeedUnitLabel extends BravazoException {
    public SpeedUnitLabel(final int code) {
        super(code);
    }

    public final String getErrorText() {
        switch(code) {
            case 1:
                return Strings.gpsErrorConnect;
            case 2:
                return Strings.gpsErrorUnsupported;
            case 3:
                return Strings.gpsErrorNoSerialPort;
            case 4:
                return Strings.gpsErrorNoLocation;
            case 5:
                return Strings.gpsErrorNoBluetooth;
            // Code 0 and any other unmatched code give an empty string rather than throwing.
            default:
                return "";
        }
    }
}
