/*
 * Checks that choosing a language in Settings relabels menus, forms, commands, the info bar and
 * the POI names at once, and that the choice survives a restart. One MIDlet is started for the
 * class. NAME_ASCENDING runs the damaged-file test before the switch to Russian, so its English
 * assertions see the default language. The switching test changes language index 1 in the variable
 * store, then clears Bravazo's static instance and starts a new MIDlet over the same record store.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import net.sourceforge.bravazo.mobile.Bravazo;
import net.sourceforge.bravazo.mobile.Strings;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The language picked in Settings changes the texts at once and at the next start. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LanguageTest {
    private static Bravazo b;

    @BeforeClass
    public static void start() throws Exception {
        Emu.freshRms();
        b = Emu.startBravazo();
    }

    /**
     * Drained twice, since a command handler run by the first drain can queue another setCurrent
     * of its own.
     */
    private Displayable current() throws Exception {
        Emu.flush(b);
        Emu.flush(b);
        return Display.getDisplay(b).getCurrent();
    }

    /** Main menu > Settings > Language, the given entry ticked, OK. */
    private Displayable pickLanguage(int index) throws Exception {
        // Builds the language form directly instead of walking the menu, shows it, and checks that
        // it is current before ticking an entry.
        Form form = SettingsScreens.getInstance(MainMenu.getInstance()).createLanguageForm();
        Display.getDisplay(b).setCurrent(form);
        assertSame(form, current());
        ((ChoiceGroup) form.get(0)).setSelectedIndex(index, true);
        Emu.fire(b, form, Emu.command(form, Strings.okLabel));
        return current();
    }

    @Test
    public void pickedLanguageShowsInMenuFormsAndInfoBarAndIsUsedAtNextStart() throws Exception {
        Display.getDisplay(b).setCurrent(MainMenu.getInstance());
        assertEquals("Language", Strings.languageTitle);
        assertEquals("Altitude", NavInfoPanel.listItems[0]);
        // Nine downs reach Settings (entry 9). The first select opens its submenu and the second
        // opens its first entry, Language.
        for (int i = 0; i < 9; i++) Emu.key(b, -2);
        Emu.key(b, -5);
        Emu.key(b, -5);
        Form form = (Form) current();
        assertEquals("Language", form.getTitle());
        // Entry 1 of the language choice group is Russian.
        assertEquals("Русский", ((ChoiceGroup) form.get(0)).getString(1));
        ((ChoiceGroup) form.get(0)).setSelectedIndex(1, true);
        Emu.fire(b, form, Emu.command(form, "OK"));

        MainMenu menu = (MainMenu) current();
        assertEquals("Настройки", Strings.menuSettings);
        // Emu.command throws if no command has this label, so this checks that the menu's select
        // command was relabelled.
        Emu.command(menu, "Выбрать");
        // Select opens Language again; its title is now in Russian.
        Emu.key(b, -5);
        Form next = (Form) current();
        assertEquals("Язык", next.getTitle());
        Emu.fire(b, next, Emu.command(next, "Назад"));
        // The info bar's item names are reloaded too: entry 0 and entry 5.
        assertEquals("Высота", NavInfoPanel.listItems[0]);
        assertEquals("Длина трека", NavInfoPanel.listItems[5]);
        Display.getDisplay(b).setCurrent(AppState.getInstance());
        Emu.flush(b);
        Emu.command(AppState.getInstance(), "Назад"); // the map's Back, made before the change
        // POI type names from loadNames(false) follow the language as well.
        assertEquals("Вершина", Strings.loadNames(false).elementAt(79));
        // The picked index is stored under Bravazo/language, which the next start reads.
        assertEquals(1, VariableStore.getInstance().getInt("Bravazo", "language"));

        // the next start: the same record store, a new MIDlet
        Field instance = Bravazo.class.getDeclaredField("instance");
        // Without clearing the static instance, startBravazo would find the old MIDlet.
        instance.setAccessible(true);
        instance.set(null, null);
        b = Emu.startBravazo();
        assertEquals("Язык", Strings.languageTitle);
        assertEquals("Назад", Strings.backLabel);
    }

    @Test
    public void damagedOrMissingLanguageFileGivesItsErrorAndKeepsTheLanguage() throws Exception {
        // languageCodes is private, so it is reached by reflection. The two added codes and names
        // take indices 2 and 3, after English and Russian.
        Field codes = Strings.class.getDeclaredField("languageCodes");
        codes.setAccessible(true);
        ((Vector) codes.get(null)).addElement("absent");
        ((Vector) codes.get(null)).addElement("damaged");
        Strings.languageNames.addElement("Absent");
        Strings.languageNames.addElement("Damaged");

        // A code with no language file gives an Alert carrying the not-found error.
        Alert alert = (Alert) pickLanguage(2);
        assertEquals(Strings.errorPrefix + " (Language file not found.)", alert.getString());
        alert = (Alert) pickLanguage(3);
        assertEquals(Strings.errorPrefix + " (Language file is damaged.)", alert.getString());
        // After both failures the texts, the POI names and the stored index stay English (0).
        assertEquals("Language", Strings.languageTitle);
        assertEquals("Restaurant", Strings.loadNames(false).elementAt(15));
        assertEquals(0, VariableStore.getInstance().getInt("Bravazo", "language"));
    }
}
