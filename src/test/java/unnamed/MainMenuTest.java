/*
 * Walks the whole main menu by key events in a single test. It first checks the Server entry's
 * connect error and two status texts. It then opens each entry in menu order with select, leaves
 * it by its way-back command, and steps down one. The cursor position is the state that links the
 * steps, so the calls must follow the menu order. Settings' eight forms are opened the same way,
 * an unattended message box is shown and dismissed, and the test ends with the entry below
 * Settings, whose select destroys the MIDlet.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import net.sourceforge.bravazo.mobile.Bravazo;
import net.sourceforge.bravazo.mobile.Strings;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The server status line, the main menu walked with keys, every screen opened and left again, exit. */
public class MainMenuTest {
    private Bravazo b;
    private MenuKeys m;

    private Displayable current() throws Exception {
        return m.current();
    }

    /** Select on the highlighted entry, then the opened screen's Back/Cancel; the menu is current again. */
    private Displayable openAndLeave(Class<?> type, String title) throws Exception {
        // Select opens the highlighted entry. The way back is the last command that has type BACK,
        // EXIT or CANCEL, or the cancel or back label. A null title skips the title check for
        // screens without a fixed one.
        Emu.key(b, -5);
        Displayable d = current();
        assertTrue(title + ": " + d, type.isInstance(d));
        if (title != null) assertEquals(title, d.getTitle());
        Command back = null;
        for (Command c : Emu.commands(d)) {
            int t = c.getCommandType();
            if (t == Command.BACK || t == Command.EXIT || t == Command.CANCEL || c.getLabel().equals(Strings.cancelLabel)
                    || c.getLabel().equals(Strings.back)) back = c;
        }
        assertNotNull("no way back from " + d, back);
        Emu.fire(b, d, back);
        assertTrue(title + " did not return: " + current(), current() instanceof MainMenu);
        // Moves down one, so the next call opens the following entry.
        Emu.key(b, -2);
        return d;
    }

    @Test
    public void serverLineThenEveryEntryOpensItsScreenAndReturnsThenExitEndsTheMidlet() throws Exception {
        Emu.freshRms();
        b = Emu.startBravazo();
        m = new MenuKeys(b);
        MainMenu menu = MainMenu.getInstance();

        // Server > Connect with no server set: ServerLink's error text; then the status codes
        for (int i = 0; i < 7; i++) Emu.key(b, -2);
        // After seven downs the cursor is on Server (entry 7). The first select opens its submenu
        // and the second runs its first entry, Connect.
        Emu.key(b, -5);
        Emu.key(b, -5);
        // Waits up to 5 s for the Alert, since no server is set.
        long end = System.currentTimeMillis() + 5000;
        while (!(current() instanceof Alert) && System.currentTimeMillis() < end) Thread.sleep(20);
        assertEquals(Strings.errorCode1Text, ((Alert) current()).getString());
        // Status codes 9 and 0 each replace the current screen with an Alert of their own text.
        menu.showStatus(9);
        assertEquals(Strings.statusConnectFailed, ((Alert) current()).getString());
        menu.showStatus(0);
        Thread.sleep(200);
        assertEquals(Strings.confirmationText, ((Alert) current()).getString());
        // Back out of the Server submenu, then seven ups return the cursor to entry 0.
        Display.getDisplay(b).setCurrent(menu);
        Emu.fire(b, menu, Emu.command(menu, Strings.backLabel));
        for (int i = 0; i < 7; i++) Emu.key(b, -1);

        // Entries 0 to 8 in menu order: map, search, distance, sun dial, the track recording
        // submenu, tracks, waypoints, the server submenu and a message box.
        openAndLeave(AppState.class, null);
        openAndLeave(Form.class, Strings.TITLE_SEARCH);
        openAndLeave(Form.class, Strings.TITLE_DISTANCE);
        openAndLeave(SunDialCanvas.class, null);
        openAndLeave(MainMenu.class, Strings.menuTrackRecording);
        openAndLeave(List.class, Strings.menuTracks);
        openAndLeave(List.class, Strings.menuWaypoints);
        openAndLeave(MainMenu.class, Strings.menuServer);
        openAndLeave(MessageAlert.class, null);
        // Settings: the eight forms, each left with Back, then Back out of the submenu
        Emu.key(b, -5);
        String[] titles = { Strings.languageTitle, Strings.poisTitle, Strings.mapDisplayTitle, Strings.mapStyleTitle,
                Strings.unitsTitle, Strings.serverTitle, Strings.gpsTitle, Strings.simulatorTitle };
        for (String title : titles) {
            Emu.key(b, -5);
            Displayable form = current();
            assertEquals(title, form.getTitle());
            Emu.fire(b, form, Emu.command(form, Strings.backLabel));
            assertSame(MainMenu.getInstance(), current());
            Emu.key(b, -2);
        }
        // Leaves Settings; the cursor stays on entry 9.
        Emu.fire(b, menu, Emu.command(menu, Strings.backLabel));
        // a message box nobody listens to (as the Bluetooth source shows one) goes back to the menu
        MessageAlert box = new MessageAlert(Strings.bluetoothGpsLost, null, Strings.messageOkLabel, (byte) 0);
        // Constructing the box alone makes it current.
        assertSame(box, current());
        Emu.fire(b, box, Emu.command(box, Strings.messageOkLabel));
        assertSame(menu, current());
        // Down to the entry after Settings. Its select ends the MIDlet, which the null MIDlet
        // context confirms.
        Emu.key(b, -2);
        Emu.fire(b, menu, Emu.command(menu, Strings.selectLabel));
        assertNull(MIDletBridge.getMIDletContext(b));
    }
}
