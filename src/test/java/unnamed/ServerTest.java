/*
 * Drives the phone program through the Emu harness against a TrackingServer on a local port,
 * covering the Server settings form, a live session and the frame checks. The server prints its
 * events into log, and count and waitLog search that text, so most checks poll up to 250 times 20
 * ms for a line instead of reading a reply. The tests share static state and must run in name
 * order. Test a stores the port, the user and the password "wrong"; test b is refused with that
 * password, then logs in with "secret"; test c connects with what b left.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.ArrayList;

import javax.microedition.lcdui.*;

import net.sourceforge.bravazo.mobile.Bravazo;
import net.sourceforge.bravazo.mobile.Strings;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Settings > Server and the server session, from the main menu against the stand-in server. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ServerTest {
    static Bravazo b;
    static TrackingServer server;
    /**
     * Only grows and is never cleared, so counts cover every test so far; the times passed to
     * waitLog include lines logged earlier.
     */
    static final StringBuffer log = new StringBuffer();
    static ServerLink link;
    /**
     * Its names and values vectors run in step: a friend's position sits at the same index as the
     * name, and stays null until one arrives.
     */
    static NamedObjectRegistry friends = NamedObjectRegistry.getInstance();

    @BeforeClass
    public static void start() throws Exception {
        System.setProperty("com.samsung.imei", "35693");     // shorter than the 15 bytes sent
        Emu.freshRms();
        b = Emu.startBravazo();
        // the form's port field takes four digits
        for (int port = 7232; server == null; port++) {
            // A port already in use throws BindException and the loop tries the next one; server
            // stays null until a constructor call succeeds.
            try {
                // The PrintStream flushes automatically and appends each written byte to log as
                // one char.
                server = new TrackingServer(port, "joe", "secret", new PrintStream(new OutputStream() {
                    public void write(int c) { log.append((char) c); } }, true));
            } catch (java.net.BindException e) { }
        }
        link = ServerLink.getInstance();
    }

    @Test
    public void a_serverSettingsStoredAndApplied() throws Exception {
        menu(7, 0); // Connect before anything is set
        // Nothing is set yet, so the connect attempt ends in the error-code-1 alert; passing null
        // returns to the main menu.
        alert(Strings.errorCode1Text, null);

        Form f = serverForm();
        ((ChoiceGroup) f.get(0)).setSelectedIndex(1, true);
        // Items 1 to 5 get these values in order; "wrong" must stay, because test b expects its
        // first login to be refused.
        String[] values = { "joe", "wrong", "1", "localhost", "" + server.getPort() };
        for (int i = 0; i < 5; i++) ((TextField) f.get(i + 1)).setString(values[i]);
        // Turning item 6 on adds the parking fields, which takes the form from 7 items to 13.
        toggle(f, 6, true);
        assertEquals(13, f.size());
        text(f, 8, GeoUtils.formatCoordinate(5000000, 4 | 2));
        text(f, 9, GeoUtils.formatCoordinate(1400000, 4));
        text(f, 10, "pw");
        // With 150 in item 11 and "x" in item 12, the distance error is the one reported, so the
        // distance is checked first. Passing f to alert keeps the typed values for the next try.
        text(f, 11, "150");
        text(f, 12, "x");
        ok(f);
        alert(Strings.distanceTooLarge, f);
        text(f, 11, "100");
        ok(f);
        alert(Strings.invalidValue, f);
        text(f, 12, "1");
        ok(f);
        // The distance 100 is stored multiplied by 100, as 10000; it reads back as "100.0" below,
        // and the server's 25 in test b becomes 2500.
        assertEquals("localhost", link.serverName);
        assertEquals(server.getPort(), link.serverPort);
        assertTrue(link.sendInformation);
        assertEquals(10000, link.parkingTriggerDistance);
        assertEquals(1, link.parkingLag);
        assertEquals(5000000, link.parkingPosition.getLatitude());
        assertEquals(1400000, link.parkingPosition.getLongitude());
        assertEquals(0L, parkingUntil()); // the watch runs

        // the stored block: "current position" on and off gives back the coordinates
        f = serverForm();
        // Reopened with the parking values stored, the form already shows all 13 items.
        assertEquals(13, f.size());
        // Choosing the current position hides the two coordinate fields (13 to 11 items).
        // Unchecking it restores them with the stored values, so OK shows no alert.
        toggle(f, 7, true);
        assertEquals(11, f.size());
        toggle(f, 7, false);
        ok(f);
        assertFalse(Display.getDisplay(b).getCurrent() instanceof Alert);
        // The Y key holds the latitude and the X key holds the longitude.
        assertEquals(5000000, VariableStore.getInstance().getInt("ServerConnection", "parkingPositionY"));
        assertEquals(1400000, link.parkingPosition.getLongitude());
        f = serverForm();
        // Item 6 off drops the whole block (7 items); turning it on again refills the distance
        // from the stored 10000.
        toggle(f, 6, false);
        assertEquals(7, f.size());
        toggle(f, 6, true);
        assertEquals("100.0", ((TextField) f.get(11)).getString());

        // the current position, kept by the engine in GPSProvider
        VariableStore vs = VariableStore.getInstance();
        // GPSProvider's coordX and coordY act as the current position. With item 7 checked, OK
        // copies them into the parking position.
        vs.setInt("GPSProvider", "coordX", 1442000);
        vs.setInt("GPSProvider", "coordY", 5008000);
        f = serverForm();
        toggle(f, 7, true);
        ok(f);
        assertEquals(5008000, vs.getInt("ServerConnection", "parkingPositionY"));
        assertEquals(1442000, vs.getInt("ServerConnection", "parkingPositionX"));
        assertEquals(5008000, link.parkingPosition.getLatitude());
        f = serverForm();
        // The current-position choice is stored too: the form opens at 11 items with item 7
        // checked.
        assertEquals(11, f.size());
        assertTrue(((ChoiceGroup) f.get(7)).isSelected(0));
        toggle(f, 6, false);
        ok(f);
        // Turning parking off stops the watch. parkingUntil becomes Long.MAX_VALUE, where it is 0
        // while the watch runs.
        assertEquals(Long.MAX_VALUE, parkingUntil());
    }

    @Test
    public void b_sessionFromTheMenu() throws Exception {
        menu(7, 0); // the wrong password from the form
        // The login fails because test a stored the password "wrong".
        waitLog("login joe refused", 1);
        alert(Strings.statusLoginRefused, null);
        assertFalse(link.isConnected());
        link.password = "secret";
        menu(7, 0);
        waitLog("login joe accepted", 1);
        alert(Strings.confirmationText, null);
        assertTrue(link.isConnected());

        // positions at the interval (1 s)
        int lat = 5000000, lon = 1400000;
        // Only the first and third updates reach the server. The second comes 50 ms after the
        // first, inside the 1 s interval. The third carries lat + 20, 5000020, logged as 50.0002.
        link.onPositionUpdate(new GeoPoint(lon, lat, 0));
        Thread.sleep(50);
        link.onPositionUpdate(new GeoPoint(lon, lat + 10, 0));
        Thread.sleep(1100);
        link.onPositionUpdate(new GeoPoint(lon, lat + 20, 0));
        waitLog("position lat 50.0002 lon 14.0", 1);
        assertEquals(2, count("position lat"));

        // parking set by the server, then the phone away for longer than the lag (1 s)
        server.command("status bad 0");
        // With "bad" in place of the "pw" typed into item 10 in test a, the phone answers status 1
        // and the watch stays off.
        waitLog("phone status 1", 1);
        assertEquals(Long.MAX_VALUE, parkingUntil());
        // The phone accepts "pw", answers status 0 and starts the watch. The distance 25 is kept
        // as 2500 and 50.0 as 5000000.
        server.command("settings pw on 50.0 14.0 25");
        waitLog("phone status 0", 1);
        assertEquals(0L, parkingUntil());
        assertEquals(2500, link.parkingTriggerDistance);
        assertEquals(5000000, link.parkingPosition.getLatitude());
        GeoPoint away = new GeoPoint(lon, lat + 100, 0);
        // Two updates away from the parking place, then a wait longer than the 1 s lag, raise no
        // alarm. The alarm comes only with the next update after the lag.
        link.onPositionUpdate(away);
        Thread.sleep(50);
        link.onPositionUpdate(away);
        Thread.sleep(1100);
        assertEquals(0, count("PARKING ALARM"));
        link.onPositionUpdate(away);
        waitLog("PARKING ALARM", 1);
        server.command("status pw 30");
        waitLog("phone status 0", 2);
        // parkingUntil is now a time in milliseconds, more than 20000 ms past the current clock.
        assertTrue(parkingUntil() > System.currentTimeMillis() + 20000);

        server.command("alarm");
        // The "phone status 0" lines add up over the test, so each command waits for one more: 3,
        // then 4. The position count of 4 includes the two lines sent earlier.
        waitLog("phone status 0", 3);
        server.command("request");
        waitLog("phone status 0", 4);
        waitLog("position lat", 4);

        // a friend's position, follow and unfollow
        assertEquals(0, link.subscribe("anna"));
        waitLog("subscribe anna", 1);
        server.command("user anna 50.2 14.3");
        GeoPoint anna = (GeoPoint) friend("anna");
        assertEquals(5020000, anna.getLatitude());
        assertEquals(1430000, anna.getLongitude());
        // listeners is private, so reflection checks that AppState is registered to hear of
        // friends.
        Field listeners = ServerLink.class.getDeclaredField("listeners");
        listeners.setAccessible(true);
        assertTrue(((java.util.Vector) listeners.get(link)).contains(AppState.getInstance())); // told of friends
        assertEquals(0, link.subscribe("bob"));
        waitLog("subscribe bob", 1);
        assertTrue(friends.names.contains("bob"));
        // the map is drawn while bob has sent no position yet
        AppState.paint(AppState.getInstance(), javax.microedition.lcdui.Image.createImage(176, 176).getGraphics(), true);
        assertEquals(0, link.unsubscribe("bob"));
        waitLog("unsubscribe bob", 1);
        assertFalse(friends.names.contains("bob"));

        menu(7, 1); // Disconnect: no error shown
        // The count includes the earlier "phone disconnected" line already in the log.
        waitLog("phone disconnected", 2);
        // Gives the screen switch after disconnecting time to land before the current screen is
        // checked.
        Thread.sleep(200);
        assertTrue(Display.getDisplay(b).getCurrent() instanceof MainMenu);
        assertFalse(link.isConnected());
    }

    /** A frame with a bad CRC is dropped; the third failure ends the session. */
    @Test
    public void c_crcErrorsAndThreeFailures() throws Exception {
        // Reconnects with the password "secret" set in test b.
        assertEquals(0, link.connect());
        byte[] bad = TrackingServer.frame("UI", new Object[] { "carl", 5000000, 1400000, (short) 0, (short) 0, (short) 0 });
        // Flipping the lowest bit of the last byte spoils the frame's check value.
        bad[bad.length - 1] ^= 1;
        server.send(bad);
        // The good frame after a bad one is still read, so dropping a frame keeps the stream in
        // step.
        server.send(TrackingServer.frame("UI", new Object[] { "dana", 5000000, 1400000, (short) 0, (short) 0, (short) 0 }));
        friend("dana");
        assertFalse(friends.names.contains("carl"));
        server.send(bad);
        assertTrue(link.isConnected());
        // This is the third bad frame. It ends the session, shows the disconnected alert and
        // clears every friend, dana too.
        server.send(bad);
        alert(Strings.statusDisconnected, null);
        assertFalse(link.isConnected());
        assertEquals(0, friends.names.size());

        // a frame of an unknown kind is dropped whole: the next one is read as it came
        assertEquals(0, link.connect());
        server.send(new byte[] { 'Z', 'Z' });
        server.send(TrackingServer.frame("UI", new Object[] { "erik", 5000000, 1400000, (short) 0, (short) 0, (short) 0 }));
        friend("erik");
    }

    /** Waits for the position of the friend 'name' (null until one has come). */
    static Object friend(String name) throws InterruptedException {
        // Polls for up to 5 s, then asserts only that the name is registered; the returned
        // position may still be null.
        for (int i = 0; i < 250 && position(name) == null; i++) Thread.sleep(20);
        assertTrue(friends.names.contains(name));
        return position(name);
    }

    static Object position(String name) {
        int i = friends.names.indexOf(name);
        // An unknown name gives null, the same as a known friend with no position yet.
        return i < 0 ? null : friends.values.elementAt(i);
    }

    static long parkingUntil() throws Exception {
        // The field is private and read by reflection. 0 means the watch runs, Long.MAX_VALUE
        // means it is off, and other values are a time in milliseconds.
        Field f = ServerLink.class.getDeclaredField("parkingUntil");
        f.setAccessible(true);
        return f.getLong(link);
    }

    static int count(String text) {
        int n = 0;
        // Each search starts one char past the last hit, so overlapping matches are counted too.
        for (int i = log.indexOf(text); i >= 0; i = log.indexOf(text, i + 1)) n++;
        return n;
    }

    static void waitLog(String text, int times) throws InterruptedException {
        for (int i = 0; i < 250 && count(text) < times; i++) Thread.sleep(20);
        // On failure the message carries the whole log, to show what the server did print.
        assertTrue("stand-in did not print '" + text + "' " + times + " times:\n" + log, count(text) >= times);
    }

    /** Waits for an alert whose text starts with text, then shows next (the menu if null). */
    static void alert(String text, Displayable next) throws Exception {
        Display d = Display.getDisplay(b);
        Displayable cur = null;
        // The update step sleeps 20 ms after each failed check, giving the alert up to 5 s to
        // appear.
        for (int i = 0; i < 250; i++, Thread.sleep(20)) {
            cur = d.getCurrent();
            if (cur instanceof Alert && ((Alert) cur).getString().startsWith(text)) break;
        }
        assertTrue("no alert '" + text + "', have " + cur, cur instanceof Alert && ((Alert) cur).getString().startsWith(text));
        // The alert is replaced by hand, and Emu.flush then runs the pending screen change.
        d.setCurrent(next == null ? MainMenu.getInstance() : next);
        Emu.flush(b);
    }

    static int at; // the main entry selected (Back from a submenu selects its entry)

    /** Picks an entry of the main menu (of 11), then one of its submenu, with the keys. */
    static void menu(int entry, int sub) throws Exception {
        MainMenu m = MainMenu.getInstance();
        Thread.sleep(100); // a screen switch of showParking still on its way
        Display.getDisplay(b).setCurrent(m);
        Emu.flush(b);
        // Firing BACK leaves any open submenu. The loop runs over a copy of the commands, so a
        // fired command that changes the list does not disturb it.
        for (Command c : new ArrayList<Command>(Emu.commands(m))) if (c.getCommandType() == Command.BACK) Emu.fire(b, m, c);
        // Key -2 moves down one entry and wraps after 11, and at follows it. Going from entry 9 to
        // entry 7 takes nine presses, through 10 and 0. Key -5 then opens the entry.
        for (; at != entry; at = (at + 1) % 11) Emu.key(b, -2);
        Emu.key(b, -5);
        for (int i = 0; i < sub; i++) Emu.key(b, -2);
        Emu.key(b, -5);
    }

    static Form serverForm() throws Exception {
        // Opens the sixth entry of the Settings submenu, then waits up to 2000 ms for a Form and
        // checks that it is the server form.
        menu(9, 5);
        Form f = (Form) Emu.waitForCurrent(b, Form.class, 2000);
        assertEquals(Strings.serverTitle, f.getTitle());
        return f;
    }

    /** A checkbox changed by the user: the platform tells the form's ItemStateListener. */
    static void toggle(Form f, int item, boolean on) {
        ChoiceGroup g = (ChoiceGroup) f.get(item);
        g.setSelectedIndex(0, on);
        // setSelectedIndex from code does not notify the form's ItemStateListener, so it is called
        // here; that call adds or removes the dependent items.
        SettingsScreens.getInstance(MainMenu.getInstance()).itemStateChanged(g);
    }

    static void text(Form f, int item, String s) {
        ((TextField) f.get(item)).setString(s);
    }

    static void ok(Form f) throws Exception {
        // Fires the form's command labelled okLabel, as a user press would.
        Emu.fire(b, f, Emu.command(f, Strings.okLabel));
    }
}
