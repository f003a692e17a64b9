/*
 * Checks the map screen by painting it off screen and counting pixels of known colours, on the
 * sample map around a manual position typed into Settings > GPS. One MIDlet and its stored
 * settings are shared by all tests. The settings helper opens a Settings form by menu index, sets
 * choice groups from (index, value) pairs, confirms and returns to the map. The style test resets
 * its choices and clears the POI it selected, so later pictures use the default style. The first
 * test also checks that the emulator's screen shows the same picture, and that panning, zooming
 * and the right window's pick behave as keyed.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.lcdui.*;

import net.sourceforge.bravazo.mobile.Bravazo;
import net.sourceforge.bravazo.mobile.Strings;

import org.junit.BeforeClass;
import org.junit.Test;

/** The map screen, POI types, categories and street labels, map style and units, on the sample map. */
public class MapScreenTest {
    static Bravazo b;
    static MenuKeys k;
    /**
     * 24-bit RGB values compared with count's alpha mask: icon fill, water, street and black
     * (label text and the night background).
     */
    static final int ICON = 0xFFF0A0, WATER = 0x99CCFF, STREET = 0x907050, BLACK = 0;

    @BeforeClass
    public static void start() throws Exception {
        Emu.freshRms();
        b = Emu.startBravazo();
        k = new MenuKeys(b);
        // Latitude 50.087, longitude 14.4206, entered as decimal text.
        placeAt(k, "50.087", "14.4206");
    }

    /** Manual position by Settings > GPS, typed as a person would. */
    static void placeAt(MenuKeys k, String lat, String lon) throws Exception {
        // Settings entry 6 is the GPS form; items 2 and 3 are its latitude and longitude text
        // fields.
        k.pick(9, 6);
        Form f = (Form) k.current();
        ((TextField) f.get(2)).setString(lat);
        ((TextField) f.get(3)).setString(lon);
        Emu.fire(k.b, f, Emu.command(f, Strings.okLabel));
    }

    /** The map drawn as the redraw thread draws it, with the bar painted on top. */
    static int[] picture() {
        AppState map = AppState.getInstance();
        Image img = Image.createImage(map.screenWidth, map.screenHeight);
        // The first paint passes true and the later ones false.
        AppState.paint(map, img.getGraphics(), true);
        // the bar settles its digit size over a few paints
        for (int i = 0; i < 4; i++) AppState.paint(map, img.getGraphics(), false);
        // Row-major ARGB, one row per screenWidth entries.
        int[] px = new int[map.screenWidth * map.screenHeight];
        img.getRGB(px, 0, map.screenWidth, 0, 0, map.screenWidth, map.screenHeight);
        return px;
    }

    static int count(int[] px, int rgb) {
        int n = 0;
        // Masks off the alpha byte so opaque and translucent pixels of one colour count alike.
        for (int p : px) if ((p & 0xFFFFFF) == rgb) n++;
        return n;
    }

    /** Settings entry 'sub': each (item, value) pair sets a choice group (flags, or the index to select); OK; the map. */
    static void settings(int sub, Object... items) throws Exception {
        // Opens Settings entry sub. Pairs are (item index, boolean[] flags or Integer index); for
        // example, settings(3, 0, 2) selects index 2 of item 0 in the map style form.
        k.pick(9, sub);
        Form f = (Form) k.current();
        for (int i = 0; i < items.length; i += 2) {
            ChoiceGroup g = (ChoiceGroup) f.get((Integer) items[i]);
            if (items[i + 1] instanceof boolean[]) g.setSelectedFlags((boolean[]) items[i + 1]);
            else g.setSelectedIndex((Integer) items[i + 1], true);
        }
        Emu.fire(b, f, Emu.command(f, Strings.okLabel));
        // Main menu entry 0 is the map.
        k.pick(0, -1);
        k.current(); // the map's showNotify, which reads the POI form's choice, is queued behind the key
    }

    /**
     * All flags true except index off; a negative off leaves all on. For example, allBut(3, 1)
     * gives {true, false, true}.
     */
    static boolean[] allBut(int n, int off) {
        boolean[] flags = new boolean[n];
        Arrays.fill(flags, true);
        if (off >= 0) flags[off] = false;
        return flags;
    }

    @Test
    public void mapShowsTheSampleAroundThePositionPansZoomsAndKeepsTheChosenWindows() throws Exception {
        k.pick(0, -1);
        AppState map = (AppState) k.current();
        int[] start = picture();
        // Lower bounds on water, street and icon pixels show that the sample map is drawn around
        // the position.
        assertTrue(count(start, WATER) > 200 && count(start, STREET) > 50 && count(start, ICON) > 100);
        // Pure blue 0x0000FF pixels are the position marker.
        assertTrue("position marker", count(start, 0x0000FF) > 10);
        // the redraw thread brings the same picture to the screen
        long end = System.currentTimeMillis() + 5000;
        int[] shown;
        // Polls up to 5 s for the emulator's screen to match the off-screen picture.
        do {
            Thread.sleep(50);
            java.awt.image.BufferedImage s = Emu.paintCurrent(b, map.screenWidth, map.screenHeight);
            shown = s.getRGB(0, 0, map.screenWidth, map.screenHeight, null, 0, map.screenWidth);
        } while (!Arrays.equals(shown, start) && System.currentTimeMillis() < end);
        assertArrayEquals(start, shown);

        // Left key (-3) pans. '5' centres again, '3' zooms out and '1' zooms back in.
        Emu.key(b, -3);
        assertFalse("pan", Arrays.equals(start, picture()));
        Emu.key(b, '5');
        assertArrayEquals("centred again", start, picture());
        Emu.key(b, '3');
        int[] out = picture();
        // Zoomed out, more park-green pixels and no icon pixels.
        assertTrue("zoomed out: the park, no POIs", count(out, 0xB8E0A8) > count(start, 0xB8E0A8) && count(out, ICON) == 0);
        Emu.key(b, '3');
        // A second zoom out leaves the picture unchanged.
        assertArrayEquals("two levels only", out, picture());
        Emu.key(b, '1');
        assertArrayEquals(start, picture());

        // right window: open its pick list, two rows down, select
        Emu.key(b, '9');
        Emu.key(b, -2);
        Emu.key(b, -2);
        Emu.key(b, -5);
        assertFalse(NavInfoPanel.expanded);
        assertEquals(3, NavInfoPanel.windowTypes[1]);
        // Clearing the instance makes getInstance build a new panel, whose window types must come
        // from the stored settings.
        Field instance = NavInfoPanel.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        NavInfoPanel.getInstance();
        assertEquals("kept for the next start", 3, NavInfoPanel.windowTypes[1]);
        assertEquals(0, NavInfoPanel.windowTypes[0]);
    }

    @Test
    public void poiTypeSwitchedOffHidesItsIconsOnly() throws Exception {
        // The POI form's item 0 has one flag per icon code. Switching off only the code 0x6404
        // must lower the icon pixels without removing them all.
        int n = IconAtlas.getInstance().iconCodes.length;
        settings(1, 0, allBut(n, -1));
        int[] all = picture();
        settings(1, 0, allBut(n, IconAtlas.getInstance().indexOf((short) 0x6404)));
        int[] noChurch = picture();
        assertTrue(count(noChurch, ICON) < count(all, ICON) && count(noChurch, ICON) > 0);
    }

    @Test
    public void categorySwitchedOffHidesItsPoisAndStreetLabelsOffHidesNames() throws Exception {
        // The category form: item 0 holds seven category flags and item 1 one street label flag.
        // Category 3 is switched off next.
        settings(2, 0, allBut(7, -1), 1, new boolean[] {true});
        int[] all = picture();
        settings(2, 0, allBut(7, 3), 1, new boolean[] {true});
        int[] noServices = picture();
        assertTrue(count(noServices, ICON) < count(all, ICON));
        settings(2, 0, allBut(7, 3), 1, new boolean[] {false});
        int[] noLabels = picture();
        // Switching labels off leaves the icon count equal and lowers the black pixels.
        assertEquals(count(noServices, ICON), count(noLabels, ICON));
        assertTrue(count(noLabels, BLACK) < count(noServices, BLACK));
    }

    @Test
    public void eachMapStyleChoiceChangesTheMap() throws Exception {
        // Selects a point and sets the left window to type 4 before the first picture; the point
        // is cleared at the end.
        AppState.getInstance().select(1442270, 5008760, (byte) 0, true);
        NavInfoPanel.windowTypes[0] = 4;
        int[] before = picture();
        // large font, outlined areas, dashed lines, night
        for (int group = 0; group < 4; group++) {
            // Group 0 gets index 2 and the others index 1. Each picture is compared with the
            // previous one, so the styles add up. Outlined areas cut water fill below a third, and
            // dashed lines cut street pixels below three quarters.
            settings(3, group, group == 0 ? 2 : 1);
            int[] after = picture();
            assertFalse("style " + group, Arrays.equals(before, after));
            if (group == 1) assertTrue("outlined", count(after, WATER) * 3 < count(before, WATER));
            if (group == 2) assertTrue("dashed", count(after, STREET) * 4 < count(before, STREET) * 3);
            before = after;
        }
        // With night on, more than half the pixels are black, and over 20 are the digit colour
        // 0xFF5030.
        assertTrue("night background", count(before, BLACK) > before.length / 2);
        assertTrue("night digits", count(before, 0xFF5030) > 20);
        // Resets all four style groups to index 0.
        settings(3, 0, 0, 1, 0, 2, 0, 3, 0);
        AppState.getInstance().poi = null;
    }

    @Test
    public void unitsChangeTheInfoBarUnits() throws Exception {
        AppState.getInstance().select(1442270, 5008760, (byte) 0, true);
        NavInfoPanel.windowTypes[0] = 4;
        k.pick(0, -1);
        picture();
        Field labels = NavInfoPanel.class.getDeclaredField("valueLabels");
        labels.setAccessible(true);
        // Distance label in metres before the change; units choice 1 gives yards.
        assertEquals("m", ((String[]) labels.get(NavInfoPanel.getInstance()))[0]);
        settings(4, 0, 1);
        picture();
        assertEquals("yd", ((String[]) labels.get(NavInfoPanel.getInstance()))[0]);
        // an altitude too wide for its half at the smallest digits: the right half is still read
        AppState app = AppState.getInstance();
        GeoPoint here = app.currentPoint;
        boolean active = app.engineActive;
        // A third argument of 123456700 gives the altitude the rest of this block tests.
        app.currentPoint = new GeoPoint(1442270, 5008760, 123456700);
        app.engineActive = true;
        NavInfoPanel.windowTypes[0] = 0;
        NavInfoPanel.windowTypes[1] = 3;
        ((String[]) labels.get(NavInfoPanel.getInstance()))[1] = "old";
        picture();
        assertEquals(Strings.degreeSign, ((String[]) labels.get(NavInfoPanel.getInstance()))[1]);
        app.currentPoint = here;
        app.engineActive = active;
        app.poi = null;
        // two decimals carry into the whole number: 10.997 km, 3.996 km/h
        assertEquals("11.0km", GeoUtils.formatDistance(1099700, 6));
        assertEquals("4.0km/h", GeoUtils.formatSpeed(111, 4));
    }
}
