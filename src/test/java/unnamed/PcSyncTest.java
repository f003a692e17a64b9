package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import net.sourceforge.bravazo.mobile.Bravazo;
import net.sourceforge.bravazo.mobile.Strings;

import org.junit.BeforeClass;
import org.junit.Test;

/** The PC sync over Bluetooth (BlueCove's emulator), the PC being the SyncPeerStub device. */
public class PcSyncTest {
    static final File SAMPLE = new File("src/main/resources/m1");
    static Bravazo b;
    static MenuKeys keys;

    @BeforeClass
    public static void up() throws Exception {
        Emu.freshRms();
        b = Emu.startBravazo();
        BtAir.start();
        keys = new MenuKeys(b);
    }

    /** Main menu > PC sync, the PC connects; the done box at the end; returns its text. */
    static SyncPeerStub startSync() throws Exception {
        keys.pick(8, -1);
        assertEquals(Strings.startupWaitText, BtAir.text(keys.current()));
        return SyncPeerStub.connect(SyncPeerStub.ADDRESS);
    }

    static String done() throws Exception {
        Displayable d = Emu.waitForCurrent(b, MessageAlert.class, 5000);
        for (int i = 0; i < 100 && !BtAir.text(d).startsWith(Strings.reportDonePrefix); i++) {
            Thread.sleep(50);
            d = keys.current();
        }
        String text = BtAir.text(d);
        // the worker sets the box current a second time before it sets state -1; Done must come after that
        Field state = NavigationController.class.getDeclaredField("state");
        state.setAccessible(true);
        for (int i = 0; i < 100 && state.getInt(null) != -1; i++) Thread.sleep(50);
        keys.current();
        Emu.fire(b, d, Emu.command(d, Strings.doneLabel));
        assertTrue(keys.current() instanceof MainMenu);
        return text;
    }

    @Test
    public void syncAddsAMapRefusesOneItHasAndALaterSyncDeletesIt() throws Exception {
        // Cancel while waiting returns to the menu; the next sync still gets the PC.
        keys.pick(8, -1);
        Displayable wait = keys.current();
        Emu.fire(b, wait, Emu.command(wait, Strings.cancelLabel));
        assertTrue(keys.current() instanceof MainMenu);
        // the cancelled worker ends before the next sync starts, as it does long before a person starts one
        Field worker = PendingQueue.class.getDeclaredField("worker");
        worker.setAccessible(true);
        ((Thread) worker.get(null)).join(5000);

        PlotSeries track = new PlotSeries(true);
        track.latitudes.addElement(new Integer(5008750));
        track.longitudes.addElement(new Integer(1442140));
        int trackId = MapStore.getInstance().addTrack(track);

        SyncPeerStub pc = startSync();
        assertArrayEquals(new int[] { 1 }, pc.mapIds);
        assertFalse(pc.unlocked[0]);
        assertArrayEquals(new int[] { trackId }, pc.trackIds);
        assertEquals(0, pc.command(3, trackId));
        PlotSeries fetched = new PlotSeries(new DataInputStream(new ByteArrayInputStream(pc.readRecord())));
        assertEquals(track.longitudes, fetched.longitudes);
        assertEquals(1, pc.command(5, 0));
        assertEquals(0, pc.sendMap(SAMPLE, 2));
        assertEquals(2, pc.sendMap(SAMPLE, 1));
        pc.end();
        String text = done();
        assertTrue(text, text.contains(Strings.syncReceived + " 1") && text.contains(Strings.syncSent + " 1")
                && text.endsWith(Strings.lookupExists));

        // Stored in RMS: a new start reads the map and its tiles back.
        MapStore.instance = null;
        assertTrue(MapStore.getInstance().getMapMeta(2).inRecordStore);
        String tile = "0.15fce8.4c6a80.d";
        int stream = MapStore.getInstance().openTile(2, 0, 0x15fce8, 0x4c6a80);
        assertArrayEquals(Files.readAllBytes(new File(SAMPLE, tile).toPath()),
                ((TileStream) MapStore.getInstance().openStreams.get(new Integer(stream))).data);
        java.io.InputStream page = MapStore.getInstance().openLayerStream(2, (byte) 7, 0);
        byte[] bytes = new byte[page.available()];
        page.read(bytes);
        assertArrayEquals(Files.readAllBytes(new File(SAMPLE, "7-0.x").toPath()), bytes);

        pc = startSync();
        assertEquals(2, pc.mapIds.length);
        assertEquals(0, pc.command(2, 2));
        assertEquals(1, pc.command(2, 2));
        pc.end();
        done();
        MapStore.instance = null;
        assertEquals(1, MapStore.getInstance().getMapIndex().count);
    }

    @Test
    public void downloadCutShortIsPurgedAtTheNextStart() throws Exception {
        int before = mapRecords();
        SyncPeerStub pc = startSync();
        pc.beginMap(3, Files.readAllBytes(new File(SAMPLE, "meta").toPath()));
        pc.tile(0, 0x15f900, 0x4c6698, Files.readAllBytes(new File(SAMPLE, "0.15f900.4c6698.d").toPath()));
        for (int i = 0; i < 100 && mapRecords() < before + 2; i++) {
            Thread.sleep(50);
        }
        assertEquals(before + 2, mapRecords());

        // The phone stops here: its next start drops what the unfinished map wrote.
        MapStore.instance = null;
        MapStore.getInstance();
        assertEquals(before, mapRecords());
        assertEquals(1, MapStore.getInstance().getMapIndex().count);
        pc.close();
        done();
    }

    /** Records in the map stores (bravazo.maps.N, N > 0). */
    static int mapRecords() throws Exception {
        int n = 0;
        String[] stores = RecordStore.listRecordStores();
        for (int i = 0; stores != null && i < stores.length; i++) {
            if (stores[i].startsWith("bravazo.maps.") && !stores[i].equals("bravazo.maps.0")) {
                RecordStore s = RecordStore.openRecordStore(stores[i], false);
                n += s.getNumRecords();
                s.closeRecordStore();
            }
        }
        return n;
    }
}
