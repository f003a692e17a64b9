/*
 * Starts the program on an emptied record store and checks the defaults written by the first run.
 * It then clears Bravazo's static instance and starts the program again on the same store, which
 * must go straight to the main menu.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import net.sourceforge.bravazo.mobile.Bravazo;

import org.junit.Test;

/** The first start on an empty store, through the language form to the main menu; a second start. */
public class StartupTest {
    @Test
    public void firstRunWritesDefaultsAndSecondRunSkipsTheForm() throws Exception {
        Emu.freshRms();
        Bravazo first = Emu.startBravazo();
        assertTrue(Display.getDisplay(first).getCurrent() instanceof MainMenu);
        VariableStore vs = VariableStore.getInstance();
        // "No" under "first" marks the first run as done, and the second start below relies on it.
        assertEquals("No", vs.getString("Bravazo", "first"));
        assertEquals(100000, vs.getInt("GPSProvider", "simulatorRadius"));
        assertEquals(2, vs.getInt("Bravazo", "distanceUnits"));
        assertEquals(4, vs.getInt("Bravazo", "positionUnits"));
        assertEquals(1, vs.getInt("MapWindows", "window_1"));
        assertEquals(7232, vs.getInt("ServerConnection", "serverPort"));
        assertEquals(1, vs.getInt("MapManager", "displayStreetLabels"));
        boolean[] pois = vs.getBooleanArray("MapManager", "displayingPois");
        // Holds one flag per icon code; the first and the last are both on.
        assertEquals(IconAtlas.getInstance().iconCodes.length, pois.length);
        assertTrue(pois[0] && pois[pois.length - 1]);

        // A new launch of the phone program: no form shows.
        Field instance = Bravazo.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // With the static instance nulled, Emu.start builds a new Bravazo as a fresh launch, and
        // the records written above are kept.
        instance.set(null, null);
        Bravazo second = Emu.start(Bravazo.class);
        Emu.flush(second);
        assertTrue(Display.getDisplay(second).getCurrent() instanceof MainMenu);
        assertFalse(Display.getDisplay(second).getCurrent() instanceof Form);
    }
}
