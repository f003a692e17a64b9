package unnamed;

import java.lang.reflect.Field;
import java.net.ServerSocket;

import com.intel.bluetooth.BlueCoveImpl;

/** BlueCove's emulator in the test JVM, and small readers of the Bluetooth screens. */
final class BtAir {
    /**
     * Hosts the emulated air on a free port (stand-in names and a 2 s search from
     * stubs/bluecove.emulator.properties) and makes this thread's stack, the phone's, the one the
     * MIDlet's threads use. Call before anything touches Bluetooth.
     */
    static void start() throws Exception {
        ServerSocket s = new ServerSocket(0);
        System.setProperty("bluecove.emu.rmiRegistryPort", String.valueOf(s.getLocalPort()));
        s.close();
        System.setProperty("bluecove.stack", "emulator");
        System.setProperty("bluecove.emu.rmiRegistry", "true");
        System.setProperty("bluecove.emulator.properties", "stubs/bluecove.emulator.properties");
        BlueCoveImpl.useThreadLocalBluetoothStack();
        BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
    }

    /** The text of a MessageAlert. */
    static String text(Object box) throws Exception {
        Field f = MessageAlert.class.getDeclaredField("text");
        f.setAccessible(true);
        return (String) f.get(box);
    }
}
