/*
 * Exception whose integer code, passed to the superclass at construction, is turned into
 * user-facing text by getErrorText.
 */
package unnamed;

import net.sourceforge.bravazo.mobile.DefaultError;
import net.sourceforge.bravazo.mobile.BravazoException;
import net.sourceforge.bravazo.mobile.Strings;

public final class ErrorStrings
extends BravazoException
{
    public ErrorStrings(final int errorCode) {
        super(errorCode);
    }
    
    @Override
    public final String getErrorText() throws DefaultError {
        switch (this.code) {
            case 0: {
                return Strings.errorCode0Text;
            }
            case 1: {
                return Strings.errorCode1Text;
            }
            case 2: {
                return Strings.errorCode2Text;
            }
            case 3: {
                return Strings.errorCode3Text;
            }
            case 4: {
                return Strings.errorCode4Text;
            }
            // Only codes 0 to 4 have a text; any other code, such as -1 or 5, makes getErrorText
            // throw DefaultError with code 2 instead of returning.
            default: {
                throw new DefaultError(2);
            }
        }
    }
}
