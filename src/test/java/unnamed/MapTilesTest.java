/*
 * Checks that a map's header and tiles read the same whether the map comes bundled with the
 * program or is written into the record store through the sync calls. The bundled map 1 is checked
 * first. Its resource files are then fed through addMap, addTileRecord and addLayerTileRecord as
 * map 2 and committed. Clearing MapStore.instance forces a fresh load, so map 2 must come back
 * from the record store with the same tiles and a name index that can be searched.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.*;
import java.util.Vector;

import org.junit.Test;

/** The map header and tile reading MapStore, AppState and the searches rest on: bundled and stored in RMS. */
public class MapTilesTest {
    /**
     * Opens the tile covering the point and reads entries until readFromStream returns false. Each
     * entry becomes name/category/x,y/number of xs points, so whole tiles compare as lists of
     * strings. The stream is closed by its id afterwards.
     */
    static Vector<String> tile(int map, int level, int x, int y) {
        MapStore s = MapStore.getInstance();
        int id = s.openTile(map, level, x, y);
        Vector<String> names = new Vector<>();
        PoiEntry e = new PoiEntry();
        while (s.readFromStream(id, e)) names.add(e.name + "/" + e.category + "/" + e.x + "," + e.y + "/" + (e.xs == null ? 0 : e.xs.length));
        s.closeStream(id);
        return names;
    }

    static byte[] resource(String path) throws IOException {
        DataInputStream in = new DataInputStream(MapTilesTest.class.getResourceAsStream(path));
        // The buffer is sized from available() before readFully fills it.
        byte[] data = new byte[in.available()];
        in.readFully(data);
        return data;
    }

    @Test
    public void bundledMapAndTheSameMapReceivedIntoRms() throws Exception {
        Emu.freshRms();
        Emu.start(Emu.Host.class);
        RouteRecord meta = MapStore.getInstance().getMapMeta(1);
        assertEquals("Praha", meta.name);
        assertArrayEquals(new int[] {1440000, 5007000, 1444000, 5010000, 2, 1000, 4000, 0xFF},
                new int[] {meta.minX, meta.minY, meta.maxX, meta.maxY, meta.levelCount,
                        meta.tileWidths[0], meta.tileWidths[1], meta.layerMask});
        Vector<String> town = tile(1, 0, 1442060, 5008700);
        assertTrue(town.toString(), town.contains("Old Town Hall/1/1442060,5008700/0") && town.contains("Karlova/2/1441750,5008640/4"));
        assertEquals(8, tile(1, 1, 1443999, 5009999).size());
        try {
            // 1443999 still reads at level 1 but 1444000, equal to maxX, is outside: the upper
            // bound is exclusive, so this lookup must throw with code 1.
            tile(1, 0, 1444000, 5008000);
            fail("outside the map");
        } catch (LookupException e) {
            assertEquals(1, e.getCode());
        }

        // the PC sync path: header, every tile of each level, every index page; then a new start
        MapStore s = MapStore.getInstance();
        s.addMap(2, resource("/m1/meta"));
        // Level 0 tiles are 1000 wide, so x runs 1440000, 1441000, 1442000 and 1443000; level 1
        // tiles are 4000 wide, so x takes only 1440000. Resource names carry the coordinates in
        // hex.
        for (int level = 0; level < 2; level++)
            for (int x = meta.minX; x < meta.maxX; x += meta.tileWidths[level])
                for (int y = meta.minY; y < meta.maxY; y += meta.tileHeights[level])
                    s.addTileRecord(level, x, y, resource("/m1/" + level + "." + Integer.toHexString(x) + "." + Integer.toHexString(y) + ".d"));
        // A mask of 0xFF has all eight bits set, so page 0 of each of the eight layers is sent.
        for (int layer = 0; layer < 8; layer++)
            if ((meta.layerMask & 1 << layer) != 0) s.addLayerTileRecord(layer, 0, resource("/m1/" + layer + "-0.x"));
        s.commitMapEdit(true);
        // Clearing the singleton makes the next getInstance read the maps again, as a new start
        // would.
        MapStore.instance = null;
        assertTrue(MapStore.getInstance().getMapMeta(2).inRecordStore);
        assertEquals(town, tile(2, 0, 1442500, 5008999));
        assertEquals(tile(1, 1, 1440000, 5007000), tile(2, 1, 1442000, 5008000));
        CompactIndexSearcher search = CompactIndexSearcher.getInstance();
        assertEquals(2, search.searchPrefix(new int[] {2}, "hotel", null));
        assertEquals("HOTEL PARIS", search.results[1].name);
    }
}
