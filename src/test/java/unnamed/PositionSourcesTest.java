/*
 * Switches the running program between its position sources through Settings > GPS and watches the
 * fixes each one delivers. A Fixes listener added to the Engine at start collects every fix and
 * every engine state change, and await polls it for a later fix that meets a predicate. listens
 * looks into the engine's private scheduler entries to see which listeners are joined; the reload
 * and start-up checks rely on it. All tests share one MIDlet and one Fixes, so fixes from earlier
 * sources stay in the list and await looks only at new ones.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import net.sourceforge.bravazo.mobile.Strings;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.cldc.comm.NmeaFeeder;

/**
 * Each position source chosen in Settings > GPS and run through Engine, the
 * simulator settings, the listeners joined at start-up and kept over a reload.
 */
public class PositionSourcesTest {
    static MenuKeys m;
    static final Fixes fixes = new Fixes();

    static final class Fixes implements RecorderListener {
        final List<GeoPoint> points = new CopyOnWriteArrayList<GeoPoint>();
        final List<Integer> states = new CopyOnWriteArrayList<Integer>();

        public void onPositionUpdate(GeoPoint p) {
            // The same GeoPoint object delivered twice in a row is stored once, so a next fix
            // found by await is a different object.
            if (points.isEmpty() || points.get(points.size() - 1) != p) points.add(p);
        }

        public void onEngineStateChanged(Engine e) {
            states.add(e.getState());
        }

        /** The first fix from now on that meets the test, within 10 s. */
        GeoPoint await(Predicate<GeoPoint> test) throws InterruptedException {
            // Starts at the current list size, so only fixes arriving after the call count. 200
            // rounds of 50 ms give the 10 s limit, with the sleep in the loop's update part.
            for (int i = points.size(), n = 0; n < 200; n++, Thread.sleep(50)) {
                for (; i < points.size(); i++) if (test.test(points.get(i))) return points.get(i);
            }
            throw new AssertionError("no such fix; last " + (points.isEmpty() ? null : points.get(points.size() - 1).getLatitude()));
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        Emu.freshRms();
        m = new MenuKeys(Emu.startBravazo());
        Engine.getInstance().addListener(fixes);
    }

    static boolean listens(RecorderListener l) throws Exception {
        // The scheduler and its entries vector are private, so reflection reads them, and
        // listeners are compared by identity.
        Field f = Engine.class.getDeclaredField("scheduler");
        f.setAccessible(true);
        Field entries = EntryScheduler.class.getDeclaredField("entries");
        entries.setAccessible(true);
        for (Object entry : (Vector<?>) entries.get(f.get(Engine.getInstance())))
            if (ScheduleEntry.getListener((ScheduleEntry) entry) == l) return true;
        return false;
    }

    /** Settings > GPS with the given type picked, its fields shown as the phone's item listener does. */
    static Form gpsForm(int type) throws Exception {
        m.pick(9, 6);
        Form f = (Form) m.current();
        ChoiceGroup g = (ChoiceGroup) f.get(0);
        g.setSelectedIndex(type, true);
        // In MIDP a selection made by code does not notify the ItemStateListener, so the settings
        // screen's listener is called directly to show the fields of the chosen type.
        SettingsScreens.getInstance(MainMenu.getInstance()).itemStateChanged(g);
        return f;
    }

    static void ok(Form f) throws Exception {
        Emu.fire(m.b, f, Emu.command(f, Strings.okLabel));
    }

    @Test
    public void manualCoordinatesInDegreesAndABadOne() throws Exception {
        Form f = gpsForm(0);
        ((TextField) f.get(2)).setString("N50\u00b005.25'");
        ((TextField) f.get(3)).setString("-14.4214");
        ok(f);
        assertTrue(Engine.getInstance() instanceof EmptyHandler);
        VariableStore vs = VariableStore.getInstance();
        // N50°05.25' is 50 + 5.25/60 = 50.0875 deg, stored as 5008750; the longitude keeps its
        // minus sign as -1442140.
        assertEquals(5008750, vs.getInt("GPSProvider", "coordY"));
        assertEquals(-1442140, vs.getInt("GPSProvider", "coordX"));

        f = gpsForm(0);
        ((TextField) f.get(2)).setString("95");
        // 95 is past 90 for a latitude, so OK shows invalidValue and the stored latitude stays as
        // it was.
        ok(f);
        assertEquals(Strings.invalidValue, m.dismiss());
        assertEquals(5008750, vs.getInt("GPSProvider", "coordY"));
    }

    @Test
    public void simulatorSettingsItsCircleAndAReloadKeepingTheListeners() throws Exception {
        m.pick(9, 7);
        Form f = (Form) m.current();
        ((TextField) f.get(0)).setString("N89.99\u00b0");
        ((TextField) f.get(2)).setString("2000");                // 2 km: past the pole
        ok(f);
        assertEquals(Strings.radiusTooLarge, m.dismiss());
        m.pick(9, 7);
        f = (Form) m.current();
        ((TextField) f.get(0)).setString("N50\u00b0");
        ((TextField) f.get(1)).setString("E14\u00b0");
        ((TextField) f.get(2)).setString("500");                 // metres
        ((TextField) f.get(3)).setString("36");                  // km/h
        ok(f);
        VariableStore vs = VariableStore.getInstance();
        // 500 m is stored as 50000 cm, and 36 km/h is 10 m/s, that is 1000 cm/s.
        assertEquals(50000, vs.getInt("GPSProvider", "simulatorRadius"));
        assertEquals(1000, vs.getInt("GPSProvider", "simulatorSpeed"));

        ok(gpsForm(4));
        assertTrue(Engine.getInstance() instanceof SimulatorEngine);
        final GeoPoint centre = new GeoPoint(1400000, 5000000, 0);
        // The centre is E14 N50 in 1e-5 degrees. A fix within 300 cm of the 50000 cm radius shows
        // the simulator is moving on its circle.
        GeoPoint p = fixes.await(q -> Math.abs(centre.distanceTo(q) - 50000) < 300);
        GeoPoint next = fixes.await(q -> q != p);
        assertEquals(1000, next.getSpeed());
        assertEquals(1000, p.distanceTo(next), 150);             // 10 m/s for 1 s on the circle
        // Moving clockwise, the course is the bearing from the centre plus 90 degrees (9000 in
        // hundredths), wrapped at 36000.
        assertEquals((centre.bearingTo(next) + 9000) % 36000, next.getCourse(), 50);   // clockwise
        // The simulator writes its position into the stored manual coordinates, so they too must
        // lie on the circle.
        GeoPoint kept = new GeoPoint(vs.getInt("GPSProvider", "coordX"), vs.getInt("GPSProvider", "coordY"), 0);
        assertEquals(50000, centre.distanceTo(kept), 300);

        m.pick(9, 7);                                            // while it runs: a larger circle
        f = (Form) m.current();
        ((TextField) f.get(2)).setString("1000");
        ok(f);
        // A 1000 m radius puts the fixes 100000 cm from the centre without choosing the source
        // again, and every listener must still be joined afterwards.
        fixes.await(q -> Math.abs(centre.distanceTo(q) - 100000) < 300);
        assertTrue(listens(fixes) && listens(ServerLink.getInstance()) && listens(AppState.getInstance()));
    }

    @Test
    public void serialPortFedThroughTheCommStandIn() throws Exception {
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        server.setSoTimeout(10000);
        // The base is set three below the server's port and port 3 is chosen on the form, so the
        // two together name this server's port.
        System.setProperty("bravazo.comm.base", String.valueOf(server.getLocalPort() - 3));
        Form f = gpsForm(2);
        ((TextField) f.get(1)).setString("3");
        ok(f);
        assertTrue(Engine.getInstance() instanceof GpsReceiver);
        Socket s = server.accept();
        OutputStream out = s.getOutputStream();
        // The noise line must be skipped. 5003.000 N is 50.05 deg and 01430.000 E is 14.5 deg,
        // giving 5005000 and 1450000.
        out.write(("noise\r\n" + NmeaFeeder.sentence("GPGGA,101010,5003.000,N,01430.000,E,1,08,0.9,321.5,M,46.9,M,,")
                + NmeaFeeder.sentence("GPRMC,101010,A,5003.000,N,01430.000,E,10.0,45.5,010125,,")).getBytes());
        GeoPoint p = fixes.await(q -> q.getLatitude() == 5005000);
        assertEquals(1450000, p.getLongitude());
        assertEquals(32150, p.getAltitude());
        // 10 knots is 5.14 m/s, that is 514 cm/s; a course of 45.5 becomes 4550, and an altitude
        // of 321.5 m becomes 32150 cm.
        assertEquals(514, p.getSpeed());
        assertEquals(4550, p.getCourse());
        String bad = NmeaFeeder.sentence("GPRMC,101011,A,5006.000,N,01430.000,E,10.0,45.5,010125,,");
        out.write((bad.substring(0, bad.length() - 4) + "00\r\n"  // a wrong checksum: dropped
                + NmeaFeeder.sentence("GPRMC,101012,A,5009.000,N,01430.000,E,10.0,45.5,010125,,")).getBytes());
        fixes.await(q -> q.getLatitude() == 5015000);
        // The dropped sentence was at 5006.000 N, that is 50.1 deg or 5010000, so no fix may carry
        // that latitude. The later one at 50.15 deg shows that reading went on.
        for (GeoPoint q : fixes.points) assertNotEquals(5010000, q.getLatitude());

        fixes.states.clear();
        s.close();                                               // the line is lost: no source, then it opens again
        // Waiting for the reconnect before checking the states gives the engine time to report
        // state 0.
        server.accept().close();
        assertTrue(fixes.states.contains(0));
        server.close();
    }

    @Test
    public void internalReceiverReplaysItsTrack() throws Exception {
        ok(gpsForm(1));
        assertTrue(Engine.getInstance() instanceof InternalEngine);
        final GeoPoint start = new GeoPoint(1442140, 5008750, 0);   // the stand-in's default
        // The first fix within 400 m of the start carrying the flags, then a distinct later fix
        // with speed and movement, shows the track being replayed.
        GeoPoint p = fixes.await(q -> start.distanceTo(q) < 40000 && q.hasFlag((short) (4 | 8 | 16)));
        GeoPoint next = fixes.await(q -> q != p);
        assertTrue(next.getSpeed() > 0 && p.distanceTo(next) > 0);
    }

    @Test
    public void startUpJoinsTheServerLinkAndARecordingLeftRunning() throws Exception {
        // Both were joined by the start-up in the @BeforeClass method.
        assertTrue(listens(ServerLink.getInstance()) && listens(AppState.getInstance()));
        TrackRecorder old = TrackRecorder.getInstance();
        old.start("t");

        // a new run of the program finds the track in the store and joins its recorder to the engine
        Engine.getInstance().removeListener(old);
        // Clearing both singletons makes the next getInstance calls build them anew, as in a new
        // run. The old recorder is removed from the engine first, so listens can only find the new
        // one.
        for (Class<?> c : new Class<?>[] { TrackRecorder.class, StartupService.class }) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        // Getting the service runs its start-up, which must join the fresh TrackRecorder instance.
        StartupService.getInstance();
        assertTrue(listens(TrackRecorder.getInstance()));
    }
}
