/*
 * Records two named tracks through menu entry 4 by feeding points straight to TrackRecorder, then
 * opens the list under entry 5. Showing the second track loads its points into AppState's route;
 * deleting the first leaves only r2 in MapStore. Finally, a simple PlotSeries is written and read
 * back, and a following string is read after it.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.*;

import net.sourceforge.bravazo.mobile.Strings;

import org.junit.Test;

/** Recorded tracks listed, one shown on the map as the route to follow, one deleted. */
public class StoredTracksTest {
    @Test
    public void listShowAsTheRouteAndDelete() throws Exception {
        Emu.freshRms();
        MenuKeys m = new MenuKeys(Emu.startBravazo());
        Engine.getInstance().currentPoint = null;
        long t = System.currentTimeMillis();
        for (int k = 1; k <= 2; k++) {
            m.pick(4, 0);
            m.type("r" + k);
            m.dismiss();
            for (int i = 0; i < 2; i++) {
                // Track k gets latitude 5000000 + k * 100000, so r2 lies at 5200000, with
                // longitudes 1400000 and 1401000. Its times are 1 s apart, starting k * 10 s after
                // t.
                GeoPoint p = new GeoPoint(1400000 + i * 1000, 5000000 + k * 100000, 0);
                p.setTime(t + k * 10000 + i * 1000);
                TrackRecorder.getInstance().onPositionUpdate(p);
            }
            m.pick(4, 1);
            m.dismiss();
            m.pick(4, 3);
            m.dismiss();
        }
        m.pick(5, -1);
        assertArrayEquals(new String[] { "r1", "r2" }, m.items());
        // Item 1 is r2. Its second point gives the route latitude 5200000 and longitude 1401000,
        // and no POI is selected.
        m.listCommand(1, Strings.showLabel);
        AppState app = AppState.getInstance();
        assertSame(app, m.current());
        assertNull(app.poi);
        assertEquals(0, app.selectedIndex);
        assertEquals(2, app.route.latitudes.size());
        assertEquals(5200000, ((Integer) app.route.latitudes.elementAt(1)).intValue());
        assertEquals(1401000, ((Integer) app.route.longitudes.elementAt(1)).intValue());

        m.pick(5, -1);
        // Deleting item 0 removes r1; the stored list and the track read back by its id now start
        // with r2.
        m.listCommand(0, Strings.deleteLabel);
        assertArrayEquals(new String[] { "r2" }, m.items());
        assertEquals("r2", MapStore.loadTracks().names[0]);
        PlotSeries r2 = MapStore.getInstance().readTrack(MapStore.loadTracks().ids[0]);
        assertEquals(5200000, ((Integer) r2.latitudes.elementAt(0)).intValue());

        // a series without weights, times or points reads back as written, the stream in step
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        new PlotSeries(true).write(out);
        // The marker shows whether reading the series consumed exactly the bytes written for it.
        out.writeUTF("next");
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        assertTrue(new PlotSeries(in).simple);
        assertEquals("next", in.readUTF());
    }
}
