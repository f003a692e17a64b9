package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import net.sourceforge.bravazo.mobile.Strings;

import org.junit.Test;

/**
 * A track recorded from the menu while positions arrive, stopped, resumed, saved; its length;
 * the recorder's error codes; a restart of the program in the middle of a recording.
 * Points lie on the parallel 50 N, 0.01 degree of longitude (714.94 m) apart.
 */
public class TrackRecordingTest {
    private static final int STEP = 71494;

    private static GeoPoint at(int lon, int alt, long time) {
        GeoPoint p = new GeoPoint(lon, 5000000, alt);
        p.setTime(time);
        return p;
    }

    @Test
    public void recordStopResumeSaveWithItsLengthErrorsAndARestart() throws Exception {
        Emu.freshRms();
        MenuKeys m = new MenuKeys(Emu.startBravazo());
        AppState app = AppState.getInstance();
        long t = System.currentTimeMillis();

        Engine.getInstance().currentPoint = null;          // no fix yet: the track starts empty
        m.pick(4, 0);
        m.type("t1");
        assertEquals(Strings.trackStartedText, m.dismiss());
        assertTrue(app.trackActive);
        TrackRecorder rec = TrackRecorder.getInstance();
        rec.onPositionUpdate(at(1400000, 0, t));
        rec.onPositionUpdate(at(1401000, 0, t + 1000));
        rec.onPositionUpdate(at(1401000, 5000, t + 2000));   // the same place 50 m higher: kept, 50 m more
        rec.onPositionUpdate(at(1402000, 5000, t + 2200));   // under 500 ms after the last: skipped
        assertEquals(STEP + 5000, rec.distance, 20);

        m.pick(4, 1);
        assertEquals(Strings.trackStoppedText, m.dismiss());
        assertFalse(app.trackActive);
        m.pick(4, 0);
        m.type("t2");
        assertEquals(Strings.trackErrorExists, m.dismiss());     // a track exists
        m.pick(4, 2);
        assertEquals(Strings.trackResumedText, m.dismiss());
        assertEquals(STEP + 5000, rec.distance, 20);         // the stored length again
        rec.onPositionUpdate(at(1402000, 5000, t + 3000));   // the first after a pause is not measured
        rec.onPositionUpdate(at(1403000, 5000, t + 4000));
        assertEquals(2 * STEP + 5000, rec.distance, 30);
        m.pick(4, 2);
        assertEquals(Strings.trackErrorRecording, m.dismiss());  // already recording
        m.pick(4, 1);
        m.dismiss();
        m.pick(4, 3);
        assertEquals(Strings.trackSavedText, m.dismiss());
        assertEquals("t1", MapStore.loadTracks().names[0]);
        PlotSeries saved = MapStore.getInstance().readTrack(MapStore.loadTracks().ids[0]);
        assertEquals(5, saved.latitudes.size());
        assertEquals(5000000, ((Integer) saved.latitudes.elementAt(4)).intValue());
        assertEquals(1403000, ((Integer) saved.longitudes.elementAt(4)).intValue());
        assertEquals(5000, ((Integer) saved.altitudes.elementAt(4)).intValue());
        assertEquals(3 * STEP + 5000, saved.getLength(), 40);
        m.pick(4, 3);
        assertEquals(Strings.trackErrorNoTrack, m.dismiss());    // nothing to save
        m.pick(4, 2);
        assertEquals(Strings.trackErrorNoTrack, m.dismiss());    // nothing to resume

        // a new recording, 41 points: the first 40 are written as one batch, the 41st waits
        m.pick(4, 0);
        m.type("t3");
        m.dismiss();
        for (int i = 0; i <= 40; i++) rec.onPositionUpdate(at(1400000 + i * 1000, 0, t + i * 1000));
        assertEquals(40 * STEP, rec.distance, 40 * 20);

        // the program restarts: only the store is left, and the start-up joins the recording again
        for (Class<?> c : new Class<?>[] { TrackRecorder.class, StartupService.class }) {
            Field instance = c.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        app.trackActive = false;
        StartupService.getInstance();
        assertTrue(app.trackActive);
        assertEquals("t3", TrackRecorder.getInstance().getName());
        rec = TrackRecorder.getInstance();
        assertEquals(39 * STEP, rec.distance, 40 * 20);
        rec.onPositionUpdate(at(1450000, 0, t + 50000));
        rec.onPositionUpdate(at(1451000, 0, t + 51000));
        assertEquals(40 * STEP, rec.distance, 40 * 20);
        m.pick(4, 1);
        m.dismiss();
        m.pick(4, 3);
        m.dismiss();
        PlotSeries t3 = MapStore.getInstance().readTrack(MapStore.loadTracks().ids[1]);
        assertEquals(42, t3.latitudes.size());
        assertNull(TrackRecorder.getInstance().getName());

        // a track without points cannot be saved, and stays
        m.pick(4, 0);
        m.type("empty");
        m.dismiss();
        m.pick(4, 1);
        m.dismiss();
        m.pick(4, 3);
        assertEquals(Strings.trackErrorNoTrack, m.dismiss());
        assertEquals("empty", TrackRecorder.getInstance().getName());
    }
}
