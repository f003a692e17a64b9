/*
 * Drives the Bluetooth GPS choice end to end in the emulator. One MIDlet is started in up over a
 * fresh record store, with BlueCove's emulated air and a shared key driver. Each test opens
 * Settings > GPS, selects the Bluetooth entry and confirms. It then polls the current screen until
 * the device list, the map position or a message box appears. A BluetoothGpsStub at fixed
 * coordinates stands in as the receiver, so whether it is started or stopped decides what the
 * search finds and whether the connection holds.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import net.sourceforge.bravazo.mobile.Bravazo;
import net.sourceforge.bravazo.mobile.Strings;

import org.junit.BeforeClass;
import org.junit.Test;

/** Settings > GPS > Bluetooth searches devices (BlueCove's emulator), lists and connects one. */
public class BluetoothGpsTest {
    static Bravazo b;
    static MenuKeys keys;

    @BeforeClass
    public static void up() throws Exception {
        // A new in-memory record store, so settings stored by earlier test classes in this JVM do
        // not reach the MIDlet.
        Emu.freshRms();
        b = Emu.startBravazo();
        // Hosts the emulated air on a free port and makes this thread's Bluetooth stack the one
        // the MIDlet's threads use.
        BtAir.start();
        keys = new MenuKeys(b);
    }

    /** Settings > GPS, Bluetooth chosen, OK: the search starts. */
    static void search() throws Exception {
        // Settings entry 6 opens the GPS form; choice index 3 is the Bluetooth source.
        keys.pick(9, 6);
        Form form = (Form) keys.current();
        ((ChoiceGroup) form.get(0)).setSelectedIndex(3, true);
        Emu.fire(b, form, Emu.command(form, Strings.okLabel));
    }

    /** The list once the search has ended. */
    static List found() throws Exception {
        // Polls up to 200 times 50 ms, about 10 s. The ticker tells the finished list apart from
        // the same list while it is still searching.
        for (int i = 0; i < 200; i++) {
            Displayable d = keys.current();
            if (d instanceof List && ((List) d).getTicker().getString().equals(Strings.searchDoneTicker)) {
                return (List) d;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("search did not end: " + keys.current());
    }

    @Test
    public void receiverFoundPickedItsPositionsArriveAndItsLossIsTold() throws Exception {
        // Receiver at 50.0875 N, 14.4214 E, advertised at the stub's address.
        BluetoothGpsStub gps = new BluetoothGpsStub(BluetoothGpsStub.ADDRESS, 50.0875, 14.4214);
        gps.start();
        try {
            search();
            Displayable d = keys.current();
            // Right after OK the list carries the searching ticker; found() then waits for the
            // done ticker.
            assertEquals(Strings.searchingTicker, d.getTicker().getString());
            assertEquals("GPS Receiver", found().getString(0));
            keys.listCommand(0, Strings.okLabel);
            GeoPoint p = null;
            // Waits up to 5 s (100 × 50 ms) for the engine's first valid point.
            for (int i = 0; i < 100 && (p == null || !p.isValid()); i++) {
                Thread.sleep(50);
                p = Engine.getInstance().getCurrentPoint();
            }
            // Units of 1e-5 degrees: 50.0875 gives 5008750 and 14.4214 gives 1442140. The
            // tolerance of 2000 units is 0.02 degrees.
            assertEquals(5008750, p.getLatitude(), 2000);
            assertEquals(1442140, p.getLongitude(), 2000);
            assertTrue(keys.current() instanceof MainMenu);
            // the receiver stops: the Bluetooth source says the link is lost
            gps.stop();
            d = keys.current();
            // Polls up to 5 s for the message box raised when the link drops.
            for (int i = 0; i < 100 && !(d instanceof MessageAlert); i++) {
                Thread.sleep(50);
                d = keys.current();
            }
            assertEquals(Strings.bluetoothGpsLost, BtAir.text(d));
        } finally {
            // Also runs after a failed assertion, so the stub never outlives the test.
            gps.stop();
        }
    }

    @Test
    public void cancelledSearchShowsNothingAndNoDeviceGivesTheNotice() throws Exception {
        // Cancelling while the search runs, then waiting 2.5 s, longer than the emulated 2 s
        // search, checks that no late result replaces the menu.
        search();
        Displayable list = keys.current();
        Emu.fire(b, list, Emu.command(list, Strings.cancelLabel));
        Thread.sleep(2500);
        assertTrue(keys.current() instanceof MainMenu);

        // No stub is running now, so the search ends with the no-items notice.
        search();
        Displayable d = keys.current();
        for (int i = 0; i < 100 && !(d instanceof MessageAlert); i++) {
            Thread.sleep(50);
            d = keys.current();
        }
        assertEquals(Strings.noItemsText, BtAir.text(d));
    }

    @Test
    public void receiverGoneBeforeThePickShowsTheFailure() throws Exception {
        BluetoothGpsStub gps = new BluetoothGpsStub(BluetoothGpsStub.ADDRESS, 50.0875, 14.4214);
        gps.start();
        search();
        found();
        // The receiver disappears after it was listed and before it is picked; the 500 ms gives
        // the stub time to stop.
        gps.stop();
        Thread.sleep(500);
        keys.listCommand(0, Strings.okLabel);
        Displayable d = keys.current();
        // Skips the please-wait box. Either failure text passes, since connecting to a vanished
        // device can fail in more than one way.
        for (int i = 0; i < 100 && BtAir.text(d).equals(Strings.requestWaitText); i++) {
            Thread.sleep(50);
            d = keys.current();
        }
        assertTrue(BtAir.text(d), BtAir.text(d).startsWith(Strings.failurePrefix) || BtAir.text(d).equals(Strings.failureText));
        // OK on the failure box returns to the main menu.
        Emu.fire(b, d, Emu.command(d, Strings.okLabel));
        assertTrue(keys.current() instanceof MainMenu);
    }
}
