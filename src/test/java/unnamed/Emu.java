package unnamed;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;
import javax.microedition.lcdui.*;
import javax.microedition.midlet.MIDlet;
import org.microemu.*;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.*;
import org.microemu.device.j2se.*;
import org.microemu.util.MemoryRecordStoreManager;

/** Minimal MicroEmulator bootstrap for JUnit (what org.microemu.app.Headless.main does). */
public final class Emu {
    private static Common common;
    public static EmulatorContext ctx;

    public static synchronized Common init() {
        if (common != null) return common;
        ctx = new EmulatorContext() {
            final DisplayComponent dc = new NoUiDisplayComponent();
            final InputMethod im = new J2SEInputMethod();
            final DeviceDisplay dd = new J2SEDeviceDisplay(this);
            final FontManager fm = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return dc; }
            public InputMethod getDeviceInputMethod() { return im; }
            public DeviceDisplay getDeviceDisplay() { return dd; }
            public FontManager getDeviceFontManager() { return fm; }
            public InputStream getResourceAsStream(String name) {
                MIDlet m = MIDletBridge.getCurrentMIDlet();
                return (m != null ? m.getClass() : Emu.class).getResourceAsStream(name);
            }
            public boolean platformRequest(String url) { return false; }
        };
        Common c = new Common(ctx);              // sets MIDletBridge.setMicroEmulator(c)
        c.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);               // DeviceFactory.setDevice(J2SEDevice from default device.xml), Launcher, RMS manager
        common = c;
        return c;
    }

    /** Empty MIDlet so that MIDletBridge.getCurrentMIDlet() != null (Image.createImage(String) needs it) and a Display exists. */
    public static class Host extends MIDlet {
        protected void startApp() { }
        protected void pauseApp() { }
        protected void destroyApp(boolean u) { }
    }

    /** Fresh, empty in-memory RMS (call from @BeforeClass / @Before). */
    public static void freshRms() {
        init().setRecordStoreManager(new MemoryRecordStoreManager());
    }

    /** Fire a command the way the Swing emulator's soft key does: DisplayAccess.commandAction called from a non-event thread (here: the caller). */
    public static void fire(MIDlet m, Displayable d, Command cmd) throws InterruptedException {
        MIDletBridge.getMIDletAccess(m).getDisplayAccess().commandAction(cmd, d);
        flush(m);
    }

    /** Instantiate and start a MIDlet like the emulator does (Common.startMidlet, private). startApp runs on this thread. */
    public static <T extends MIDlet> T start(Class<T> cls) throws Exception {
        Common c = init();
        Method m = Common.class.getDeclaredMethod("startMidlet", Class.class, MIDletAccess.class);
        m.setAccessible(true);
        MIDletContext ctx = (MIDletContext) m.invoke(c, cls, MIDletBridge.getMIDletAccess());
        if (ctx == null) throw new IllegalStateException("MIDlet failed to start (see log)");
        return cls.cast(ctx.getMIDlet());
    }

    /** Paints the current Displayable (Canvas.paint or Screen) into a mutable Image and copies its pixels with getRGB. */
    public static java.awt.image.BufferedImage paintCurrent(MIDlet m, int w, int h) {
        Image img = Image.createImage(w, h);
        MIDletBridge.getMIDletAccess(m).getDisplayAccess().paint(img.getGraphics());
        int[] argb = new int[w * h];
        img.getRGB(argb, 0, w, 0, 0, w, h);
        java.awt.image.BufferedImage bi = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_ARGB);
        bi.setRGB(0, 0, w, h, argb, 0, w);
        return bi;
    }

    /** Key press+release as the phone key would deliver it (queued on the event thread). MIDP codes: soft1 -6, soft2 -7, select -5, up -1, down -2, left -3, right -4, '0'..'9' 48..57, '*' 42, '#' 35. */
    public static void key(MIDlet m, int keyCode) throws InterruptedException {
        DisplayAccess da = MIDletBridge.getMIDletAccess(m).getDisplayAccess();
        da.keyPressed(keyCode);
        da.keyReleased(keyCode);
        flush(m);
    }

    /**
     * Starts Bravazo as the emulator does (startApp on a thread of its own, since the first run
     * waits in startApp for the language form) and answers the first-run form with OK, as a person
     * would, after startApp has seen the form replace the splash. Returns once startApp is done.
     */
    public static net.sourceforge.bravazo.mobile.Bravazo startBravazo() throws Exception {
        org.microemu.log.StdOutAppender.enabled = false;
        init();
        final Exception[] failure = new Exception[1];
        Thread starter = new Thread(new Runnable() { public void run() {
            try { start(net.sourceforge.bravazo.mobile.Bravazo.class); } catch (Exception e) { failure[0] = e; } } });
        starter.setDaemon(true);
        starter.start();
        long end = System.currentTimeMillis() + 20000;
        while (starter.isAlive() && System.currentTimeMillis() < end) {
            net.sourceforge.bravazo.mobile.Bravazo b = net.sourceforge.bravazo.mobile.Bravazo.getInstance();
            Displayable d = b == null || b.display == null ? null : b.display.getCurrent();
            if (d instanceof Form && ((Form) d).getTitle().equals(net.sourceforge.bravazo.mobile.Strings.languageTitle)) {
                Thread.sleep(300);
                fire(b, d, command(d, net.sourceforge.bravazo.mobile.Strings.okLabel));
            }
            Thread.sleep(20);
        }
        if (failure[0] != null) throw failure[0];
        net.sourceforge.bravazo.mobile.Bravazo b = net.sourceforge.bravazo.mobile.Bravazo.getInstance();
        flush(b);
        if (!(b.display.getCurrent() instanceof MainMenu)) throw new AssertionError("main menu not reached, current: " + b.display.getCurrent());
        return b;
    }

    /** setCurrent(Displayable) is queued on the "event-thread": wait until it is processed. */
    public static void flush(MIDlet m) throws InterruptedException {
        if (MIDletBridge.getMIDletContext(m) == null) return;   // MIDlet destroyed (notifyDestroyed)
        final Object lock = new Object();
        final boolean[] done = {false};
        Display.getDisplay(m).callSerially(new Runnable() { public void run() {
            synchronized (lock) { done[0] = true; lock.notifyAll(); } } });
        synchronized (lock) { long end = System.currentTimeMillis() + 5000;
            while (!done[0] && System.currentTimeMillis() < end) lock.wait(100); }
        if (!done[0]) throw new AssertionError("event queue not drained in 5 s");
    }

    public static Displayable waitForCurrent(MIDlet m, Class<?> type, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        Displayable d;
        while (!type.isInstance(d = Display.getDisplay(m).getCurrent()) && System.currentTimeMillis() < end) Thread.sleep(10);
        return d;
    }

    @SuppressWarnings("unchecked")
    public static Vector<Command> commands(Displayable d) throws Exception {
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        return (Vector<Command>) m.invoke(d);
    }

    public static Command command(Displayable d, String label) throws Exception {
        for (Command c : commands(d)) if (label.equals(c.getLabel())) return c;
        throw new AssertionError("no command '" + label + "' on " + d + ", have " + commands(d));
    }
}
