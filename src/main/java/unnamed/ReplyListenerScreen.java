/*
 * A screen in mode 3 that registers itself with ListenerRegistry through the constructor's open
 * call and unregisters on close. Commands 1 and 4 each show an error alert and close the screen
 * unless command 2 has arrived earlier. load reads a stream only when one is given.
 */
package unnamed;

import java.io.InputStream;
import net.sourceforge.bravazo.mobile.Strings;

public class ReplyListenerScreen extends BaseScreen {
    private boolean replied;

    public ReplyListenerScreen() {
        mode = 3;
        changeState(0);
        initialize();
        open();
    }

    public final void load(final InputStream in) {
        if (in != null) {
            readFrom(in);
        }
    }

    public final void onCommand(final int cmd) {
        switch (cmd) {
            case 1:
                new MessageAlert(Strings.bluetoothGpsLost, null, Strings.messageOkLabel, (byte)0);
                // Once command 2 sets replied it is never cleared, so later alerts still show but
                // the screen stays registered.
                if (!replied) {
                    close();
                }
                break;
            case 2:
                replied = true;
                break;
            case 4:
                new MessageAlert(Strings.gpsErrorConnect, null, Strings.messageOkLabel, (byte)0);
                if (!replied) {
                    close();
                }
                break;
        }
    }

    protected synchronized final boolean open() {
        if (opened) {
            return true;
        }
        ListenerRegistry.getInstance().add(this);
        return true;
    }

    protected synchronized final void close() {
        if (!opened) {
            return;
        }
        releaseResources();
        ListenerRegistry.getInstance().remove(this);
    }
}
