package unnamed;

import java.io.InputStream;
import net.sourceforge.bravazo.mobile.Strings;

public class ReplyListenerScreen extends BaseScreen {
    public ReplyListenerScreen() {
        type = 3;
        setLayout(0);
        init();
        register();
    }

    /**
     * A null stream is ignored.
     */
    public final void load(final InputStream in) {
        if (in != null) {
            parse(in);
        }
    }

    /**
     * Commands 1 and 4 show a message and close the screen unless command 2 has already marked a
     * reply. Other codes are ignored.
     */
    public final void onCommand(final int cmd) {
        switch (cmd) {
            case 1:
                new MessageAlert(Strings.ey, null, Strings.f, (byte)0);
                if (!replied) {
                    close();
                }
                break;
            case 2:
                replied = true;
                break;
            case 4:
                new MessageAlert(Strings.ef, null, Strings.f, (byte)0);
                if (!replied) {
                    close();
                }
                break;
        }
    }

    /**
     * Returns true whether or not the screen was already registered.
     */
    protected synchronized final boolean register() {
        if (registered) {
            return true;
        }
        ListenerRegistry.getInstance().add(this);
        return true;
    }

    /**
     * dispose runs before the screen is removed from the registry.
     */
    protected synchronized final void unregister() {
        if (!registered) {
            return;
        }
        dispose();
        ListenerRegistry.getInstance().remove(this);
    }
}
