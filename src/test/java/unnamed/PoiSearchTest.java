/*
 * Exercises the search forms through the running MIDlet, placed at Old Town Hall. It covers name
 * search by prefix with category filters, the details screen and showing a result on the map, then
 * nearby search by distance and category in metres and in yards. Forms are filled directly and
 * their commands fired, and search waits for either a result list or a notice. Each check reaches
 * its form from the main menu with pick, so earlier screens do not matter.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.*;

import net.sourceforge.bravazo.mobile.Bravazo;
import net.sourceforge.bravazo.mobile.Strings;

import org.junit.BeforeClass;
import org.junit.Test;

/** Search by name and search nearby, on the sample map, from Old Town Hall. */
public class PoiSearchTest {
    static Bravazo b;
    static MenuKeys k;

    @BeforeClass
    public static void start() throws Exception {
        Emu.freshRms();
        b = Emu.startBravazo();
        k = new MenuKeys(b);
        MapScreenTest.placeAt(k, "50.087", "14.4206");
    }

    /** Ticks the entries of choice group 'item' as a person does: the form's listener is told. */
    static void tick(Form f, int item, int... entries) throws Exception {
        ChoiceGroup g = (ChoiceGroup) f.get(item);
        for (int i : entries) g.setSelectedIndex(i, true);
        Method fire = Form.class.getDeclaredMethod("fireItemStateListener", Item.class);
        fire.setAccessible(true);
        fire.invoke(f, g);
    }

    /** Fires Search on the form and returns the result names; null when a notice came instead. */
    static String[] search(Form f) throws Exception {
        Emu.fire(b, f, Emu.command(f, Strings.CMD_SEARCH));
        // The search may finish later than the command, so this polls for up to 10 s until a List
        // or an Alert is current. A timeout also yields null.
        long end = System.currentTimeMillis() + 10000;
        while (!(k.current() instanceof List || k.current() instanceof Alert) && System.currentTimeMillis() < end) Thread.sleep(20);
        return k.current() instanceof List ? k.items() : null;
    }

    static Form byName(String query) throws Exception {
        k.pick(1, -1);
        Form f = (Form) k.current();
        ((TextField) f.get(0)).setString(query);
        return f;
    }

    @Test
    public void nameSearchInAnyCaseWithCategoriesDetailsAndShowOnMap() throws Exception {
        // Matching ignores case, since hOt finds both hotels, and the results come in alphabetical
        // order.
        assertArrayEquals(new String[] {"HOTEL EUROPA", "HOTEL PARIS"}, search(byName("hOt")));
        assertArrayEquals(new String[] {"MAGISTRALA", "MAIN POST OFFICE", "MAIN STATION"}, search(byName("ma")));
        Form f = byName("Ma");
        tick(f, 1, 0);
        tick(f, 2, 4);
        assertArrayEquals(new String[] {"MAIN STATION"}, search(f));
        // An empty name with categories ticked lists every entry of those categories.
        f = byName("");
        tick(f, 1, 0);
        tick(f, 2, 5);
        assertArrayEquals(new String[] {"CHARLES BRIDGE", "KAMPA MUSEUM", "NATIONAL MUSEUM", "TYN CHURCH"}, search(f));

        assertNull(search(byName("Hotelx")));
        assertEquals(Strings.MSG_NOT_FOUND, k.dismiss());
        // Dismissing the notice returns to the search form.
        assertEquals(Strings.TITLE_SEARCH, k.current().getTitle());

        search(byName("main s"));
        k.listCommand(0, Strings.CMD_DETAILS);
        Form details = (Form) k.current();
        String text = "";
        for (int i = 0; i < details.size(); i++) text += ((StringItem) details.get(i)).getText();
        int units = VariableStore.getInstance().getInt("Bravazo", "positionUnits");
        // The latitude is formatted with flag 2 added to the position units, as for latitudes
        // elsewhere. The category name is found at the icon's index in the loaded names.
        assertTrue(text, text.contains("MAIN STATION") && text.contains(GeoUtils.formatCoordinate(1443550, units))
                && text.contains(GeoUtils.formatCoordinate(5008300, units | 2))
                && text.contains((String) Strings.loadNames(false).elementAt(IconAtlas.getInstance().indexOf((short) 0x2F08))));
        Emu.fire(b, details, Emu.command(details, Strings.CMD_BACK));
        // After Back from the details, selecting the list entry shows the map centred on the
        // result.
        Emu.fire(b, k.current(), List.SELECT_COMMAND);
        AppState map = (AppState) k.current();
        assertEquals(1443550, map.poi.longitude);
        assertEquals(5008300, map.poi.latitude);
        int[] px = MapScreenTest.picture();
        // The pixel sampled lies four to the right of the screen centre.
        assertEquals("target in the centre", 0xFF0000, px[map.screenHeight / 2 * map.screenWidth + map.screenWidth / 2 + 4] & 0xFFFFFF);
        // bearing on the left, distance on the right, picked from the bar's lists
        Emu.key(b, '7');
        for (int i = 0; i < 3; i++) Emu.key(b, -2);
        Emu.key(b, -5);
        Emu.key(b, '9');
        for (int i = 0; i < 3; i++) Emu.key(b, -2);
        Emu.key(b, -5);
        MapScreenTest.picture();
        Field labels = NavInfoPanel.class.getDeclaredField("valueLabels");
        labels.setAccessible(true);
        assertArrayEquals("1.1 km away, in m", new String[] {Strings.degreeSign, "m"}, (String[]) labels.get(NavInfoPanel.getInstance()));
    }

    @Test
    public void nearbySearchWithinTheDistanceNearestFirstTickedCategoriesOnly() throws Exception {
        k.pick(2, -1);
        Form f = (Form) k.current();
        ((TextField) f.get(0)).setString("400");
        // Results within 400 m are ordered by distance, nearest first.
        assertArrayEquals(new String[] {"OLD TOWN HALL", "PHARMACY KARLOVA", "TYN CHURCH", "STARE MESTO"}, search(f));
        k.pick(2, -1);
        f = (Form) k.current();
        // The form keeps the last distance, which may be shown with a .0 decimal that is stripped
        // before comparing.
        assertEquals("400", ((TextField) f.get(0)).getString().replace(".0", ""));
        ((ChoiceGroup) f.get(3)).setSelectedIndex(5, true);
        assertArrayEquals(new String[] {"TYN CHURCH"}, search(f));
        k.pick(2, -1);
        f = (Form) k.current();
        ((TextField) f.get(0)).setString("20");
        ((ChoiceGroup) f.get(3)).setSelectedIndex(2, true);
        assertNull("no hotel within 20 m", search(f));
        assertEquals(Strings.MSG_NOT_FOUND, k.dismiss());
        // the distance is read in the chosen units: 170 yd is 155 m, short of the church at 164 m
        k.pick(9, 4);
        f = (Form) k.current();
        ((ChoiceGroup) f.get(0)).setSelectedIndex(1, true);
        Emu.fire(b, f, Emu.command(f, Strings.okLabel));
        k.pick(2, -1);
        f = (Form) k.current();
        ((TextField) f.get(0)).setString("170");
        assertArrayEquals(new String[] {"OLD TOWN HALL", "PHARMACY KARLOVA"}, search(f));
        // the limit of 10 km is told in the same units
        k.pick(2, -1);
        f = (Form) k.current();
        ((TextField) f.get(0)).setString("20000");
        Emu.fire(b, f, Emu.command(f, Strings.CMD_SEARCH));
        // 10000 m divided by 0.9144 m per yard is 10936.13 yd.
        assertEquals(Strings.MSG_DISTANCE_LIMIT + " 10936.13yd", k.dismiss());
    }
}
