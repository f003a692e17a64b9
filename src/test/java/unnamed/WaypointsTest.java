/*
 * Drives the waypoint list through MenuKeys: three engine fixes are saved under names, the second
 * becomes AppState's navigation target, then is deleted while the other two keep their order. A
 * store delete with an unknown id throws LookupException code 1, and a save without a fix uses the
 * GPSProvider variables.
 */
package unnamed;

import static org.junit.Assert.*;

import net.sourceforge.bravazo.mobile.Strings;

import org.junit.Test;

/** Waypoints saved from the menu at the engine's fix, listed, one navigated to, the middle one deleted. */
public class WaypointsTest {
    @Test
    public void saveListGoToAndDeleteTheMiddle() throws Exception {
        Emu.freshRms();
        MenuKeys m = new MenuKeys(Emu.startBravazo());
        AppState app = AppState.getInstance();
        String[] names = { "home", "work", "lake" };
        m.pick(6, -1);
        for (int k = 0; k < 3; k++) {
            // For k = 1 this gives latitude 5002000, longitude 1401000 and altitude 100, the
            // values checked after the go-to.
            Engine.getInstance().currentPoint = new GeoPoint(1400000 + k * 1000, 5000000 + k * 2000, k * 100);
            m.listCommand(-1, Strings.saveHereLabel);
            m.type(names[k]);
        }
        assertArrayEquals(names, m.items());
        m.listCommand(1, Strings.goToLabel);
        assertSame(app, m.current());
        assertEquals(5002000, app.poi.latitude);
        assertEquals(1401000, app.poi.longitude);
        assertEquals(100, app.poi.altitude);

        m.pick(6, -1);
        // Index 1 is "work", so "lake" moves to index 1 and the next go-to picks it.
        m.listCommand(1, Strings.deleteLabel);
        assertArrayEquals(new String[] { "home", "lake" }, m.items());
        try {
            MapStore.getInstance().deleteWaypoint(7);    // no waypoint has this id: nothing changes
            fail();
        } catch (LookupException e) {
            assertEquals(1, e.getCode());
        }
        assertEquals(2, MapStore.loadWaypoints().ids.length);
        m.listCommand(1, Strings.goToLabel);
        assertEquals("lake", app.poi.legend);
        assertEquals(5004000, app.poi.latitude);
        assertEquals(1402000, app.poi.longitude);
        Waypoint home = MapStore.getInstance().readWaypoint(MapStore.loadWaypoints().ids[0]);
        assertEquals("home", home.legend);
        assertEquals(5000000, home.latitude);

        // without a fix, the position the engine keeps in GPSProvider
        Engine.getInstance().currentPoint = null;
        // coordX becomes the waypoint's longitude and coordY its latitude.
        VariableStore.getInstance().setInt("GPSProvider", "coordX", 1234567);
        VariableStore.getInstance().setInt("GPSProvider", "coordY", 4567890);
        m.pick(6, -1);
        m.listCommand(-1, Strings.saveHereLabel);
        m.type("park");
        // Index 2, because home and lake still come before park.
        Waypoint park = MapStore.getInstance().readWaypoint(MapStore.loadWaypoints().ids[2]);
        assertEquals("park", park.legend);
        assertEquals(4567890, park.latitude);
        assertEquals(1234567, park.longitude);
    }
}
