package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import net.sourceforge.bravazo.mobile.Bravazo;
import net.sourceforge.bravazo.mobile.Strings;

/** Drives the running MIDlet's main menu and its screens with keys and soft-key commands. */
final class MenuKeys {
    final Bravazo b;

    /** Waits for startApp to finish (it goes on after the menu shows: AppState, StartupService). */
    MenuKeys(Bravazo b) throws Exception {
        this.b = b;
        Field started = StartupService.class.getDeclaredField("instance");
        started.setAccessible(true);
        for (int i = 0; i < 250 && started.get(null) == null; i++) Thread.sleep(20);
        current();
    }

    Displayable current() throws Exception {
        Emu.flush(b);
        Emu.flush(b);
        return Display.getDisplay(b).getCurrent();
    }

    private int field(String name) throws Exception {
        Field f = MainMenu.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(MainMenu.getInstance());
    }

    /** Shows the menu, goes to the main entry 'entry' (leaving a submenu first), then to 'sub' in its submenu if sub >= 0. */
    void pick(int entry, int sub) throws Exception {
        MainMenu menu = MainMenu.getInstance();
        Display.getDisplay(b).setCurrent(menu);
        current();
        if (field("level") != 0 && (field("level") != entry || sub < 0)) Emu.fire(b, menu, Emu.command(menu, Strings.backLabel));
        if (field("level") == 0) move(entry);
        if (sub >= 0) move(sub);
    }

    private void move(int index) throws Exception {
        while (field("selected") != index) Emu.key(b, field("selected") < index ? -2 : -1);
        Emu.key(b, -5);
    }

    /** Types into the TextBox now shown and confirms it. */
    void type(String text) throws Exception {
        TextBox box = (TextBox) current();
        box.setString(text);
        Emu.fire(b, box, Emu.command(box, Strings.okLabel));
    }

    /** The text of the alert now shown; the alert is dismissed. */
    String dismiss() throws Exception {
        Displayable d = current();
        assertTrue("no alert: " + d, d instanceof Alert);
        Emu.fire(b, d, Alert.DISMISS_COMMAND);
        return ((Alert) d).getString();
    }

    /** Fires the command labelled 'label' on the list now shown, its entry 'index' selected (none if -1). */
    void listCommand(int index, String label) throws Exception {
        List list = (List) current();
        if (index >= 0) list.setSelectedIndex(index, true);
        Emu.fire(b, list, Emu.command(list, label));
    }

    String[] items() throws Exception {
        List list = (List) current();
        String[] s = new String[list.size()];
        for (int i = 0; i < s.length; i++) s[i] = list.getString(i);
        return s;
    }
}
