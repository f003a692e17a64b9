package unnamed;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.util.*;

/**
 * Writes the bundled sample map (a part of Prague's centre) and the art the map screen cuts from,
 * into src/main/resources. Run once from the project folder; its output is committed:
 * java -cp target/test-classes unnamed.SampleMapWriter
 * Tile records are in PoiEntry's layout; the name index is in CompactIndexSearcher's layout
 * (one page per layer): node = byte child count, byte word count, int offset of its words,
 * children (char, int node offset) sorted by char, then the words (UTF rest of the name, byte
 * category, short icon code, int x, int y). A name shared by one entry only below a node is kept
 * there as a word; names are folded by StringUtils.normalize.
 */
public final class SampleMapWriter {
    static final int ID = 1, MIN_X = 1440000, MIN_Y = 5007000, MAX_X = 1444000, MAX_Y = 5010000;
    static final int[][] TILE = {{1000, 1000}, {4000, 3000}};
    /** Name-index layer of streets and areas; POIs go to the layer of their IconAtlas category. */
    static final int STREETS = 7;
    static final File OUT = new File("src/main/resources");

    /** name, category, icon code, layer, then x y pairs (the first pair is where the name goes). */
    static final Object[][] DATA = {
        {"Vltava", 3, 1, STREETS, 1441300, 5008400, 1441100, 5007000, 1441150, 5008000, 1441050, 5008800, 1441250, 5009500,
            1442000, 5009900, 1444000, 5010000, 1444000, 5009700, 1442100, 5009600, 1441550, 5009200, 1441400, 5008800,
            1441450, 5008000, 1441400, 5007000},
        {"Kampa Park", 3, 2, STREETS, 1440850, 5008500, 1440700, 5008350, 1440950, 5008350, 1440980, 5008750, 1440750, 5008700},
        {"Karlova", 2, 0, STREETS, 1441750, 5008640, 1441450, 5008620, 1441700, 5008600, 1441850, 5008680, 1442000, 5008700},
        {"Narodni", 2, 0, STREETS, 1441650, 5008200, 1441300, 5008150, 1442000, 5008250},
        {"Na Prikope", 2, 0, STREETS, 1442800, 5008450, 1442300, 5008600, 1442800, 5008450, 1443200, 5008350},
        {"Wenceslas Square", 2, 1, STREETS, 1442820, 5008180, 1442550, 5008400, 1443100, 5007950},
        {"Parizska", 2, 0, STREETS, 1442100, 5009100, 1442150, 5008800, 1442050, 5009400},
        {"Magistrala", 2, 1, STREETS, 1443480, 5008500, 1443500, 5007000, 1443450, 5010000},
        {"Old Town Hall", 1, 0x3003, 3, 1442060, 5008700},
        {"Tyn Church", 1, 0x6404, 5, 1442270, 5008760},
        {"Charles Bridge", 1, 0x6401, 5, 1441300, 5008640},
        {"National Museum", 1, 0x2C02, 5, 1443100, 5007900},
        {"Kampa Museum", 1, 0x2C02, 5, 1441000, 5008550},
        {"Hotel Paris", 1, 0x2B01, 2, 1442750, 5008800},
        {"Hotel Europa", 1, 0x2B01, 2, 1442750, 5008150},
        {"Cafe Louvre", 1, 0x2A00, 1, 1441850, 5008180},
        {"U Fleku", 1, 0x2D02, 1, 1441750, 5007850},
        {"Main Station", 1, 0x2F08, 4, 1443550, 5008300},
        {"Rudolfinum Parking", 1, 0x2F0B, 4, 1441750, 5009050},
        {"Pharmacy Karlova", 1, 0x2E05, 3, 1441900, 5008660},
        {"Main Post Office", 1, 0x2F05, 3, 1442900, 5008450},
        {"Stare Mesto", 1, 0x0D00, 0, 1442150, 5008550},
    };

    public static void main(String[] args) throws IOException {
        File dir = new File(OUT, "m" + Integer.toString(ID, 16));
        dir.mkdirs();
        DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(OUT, "maps.dat")));
        out.writeInt(1);
        out.writeInt(ID);
        out.close();
        int layers = 0;
        for (Object[] d : DATA) layers |= 1 << (Integer) d[3];
        // RouteRecord layout
        out = new DataOutputStream(new FileOutputStream(new File(dir, "meta")));
        out.writeInt(0);
        out.writeUTF("Praha");
        out.writeInt(MIN_X); out.writeInt(MIN_Y); out.writeInt(MAX_X); out.writeInt(MAX_Y);
        out.writeByte(TILE.length);
        for (int[] t : TILE) { out.writeInt(t[0]); out.writeInt(t[1]); }
        out.writeInt(0);
        out.writeInt(layers);
        out.close();
        // tiles: POIs in the tile holding them (level 0 only), lines and areas in every tile they cross
        for (int level = 0; level < TILE.length; level++) {
            for (int tx = MIN_X; tx < MAX_X; tx += TILE[level][0]) {
                for (int ty = MIN_Y; ty < MAX_Y; ty += TILE[level][1]) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    DataOutputStream tile = new DataOutputStream(bytes);
                    for (Object[] d : DATA) {
                        int cat = (Integer) d[1], n = (d.length - 4) / 2;
                        int minx = Integer.MAX_VALUE, miny = minx, maxx = Integer.MIN_VALUE, maxy = maxx;
                        for (int k = cat == 1 ? 0 : 1; k < n; k++) {
                            minx = Math.min(minx, (Integer) d[4 + 2 * k]); maxx = Math.max(maxx, (Integer) d[4 + 2 * k]);
                            miny = Math.min(miny, (Integer) d[5 + 2 * k]); maxy = Math.max(maxy, (Integer) d[5 + 2 * k]);
                        }
                        if ((cat == 1 && level > 0) || maxx < tx || minx >= tx + TILE[level][0] || maxy < ty || miny >= ty + TILE[level][1]) continue;
                        tile.writeUTF((String) d[0]);
                        tile.writeByte(cat);
                        tile.writeShort((Integer) d[2]);
                        tile.writeInt((Integer) d[4]);
                        tile.writeInt((Integer) d[5]);
                        if (cat != 1) {
                            tile.writeShort(n - 1);
                            for (int k = 1; k < n; k++) { tile.writeInt((Integer) d[4 + 2 * k]); tile.writeInt((Integer) d[5 + 2 * k]); }
                        }
                    }
                    write(new File(dir, level + "." + Integer.toString(tx, 16) + "." + Integer.toString(ty, 16) + ".d"), bytes.toByteArray());
                }
            }
        }
        for (int layer = 0; layer < 32; layer++) {
            if ((layers & 1 << layer) == 0) continue;
            List<Object[]> names = new ArrayList<>();
            for (Object[] d : DATA) if ((Integer) d[3] == layer) names.add(d);
            write(new File(dir, Integer.toString(layer, 16) + "-0.x"), index(names));
        }
        art();
    }

    static final class Node {
        TreeMap<Character, Node> children = new TreeMap<>();
        List<Object[]> words = new ArrayList<>();
        List<String> rests = new ArrayList<>();
        int offset, size;
    }

    /** A node for the names sharing the first depth characters. */
    static Node build(List<Object[]> names, int depth) {
        Node node = new Node();
        TreeMap<Character, List<Object[]>> groups = new TreeMap<>();
        for (Object[] d : names) {
            String name = StringUtils.normalize((String) d[0]);
            if (name.length() == depth) { node.words.add(d); node.rests.add(""); }
            else groups.computeIfAbsent(name.charAt(depth), c -> new ArrayList<>()).add(d);
        }
        for (Map.Entry<Character, List<Object[]>> g : groups.entrySet()) {
            if (g.getValue().size() == 1) {
                node.words.add(g.getValue().get(0));
                node.rests.add(StringUtils.normalize((String) g.getValue().get(0)[0]).substring(depth));
            } else {
                node.children.put(g.getKey(), build(g.getValue(), depth + 1));
            }
        }
        return node;
    }

    static byte[] index(List<Object[]> names) throws IOException {
        // nodes breadth first, so that the walk mostly reads forward
        List<Node> order = new ArrayList<>();
        order.add(build(names, 0));
        for (int i = 0; i < order.size(); i++) order.addAll(order.get(i).children.values());
        int offset = 0;
        for (Node n : order) {
            n.offset = offset;
            n.size = 6 + 6 * n.children.size();
            for (String r : n.rests) n.size += 2 + r.getBytes("UTF-8").length + 11;
            offset += n.size;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (Node n : order) {
            out.writeByte(n.children.size());
            out.writeByte(n.words.size());
            out.writeInt(n.offset + 6 + 6 * n.children.size());
            for (Map.Entry<Character, Node> c : n.children.entrySet()) { out.writeChar(c.getKey()); out.writeInt(c.getValue().offset); }
            for (int k = 0; k < n.words.size(); k++) {
                Object[] d = n.words.get(k);
                out.writeUTF(n.rests.get(k));
                out.writeByte((Integer) d[1]);
                out.writeShort((Integer) d[2]);
                out.writeInt((Integer) d[4]);
                out.writeInt((Integer) d[5]);
            }
        }
        if (bytes.size() > 8000) throw new IllegalStateException("a page must stay in one read buffer");
        return bytes.toByteArray();
    }

    /** Blank icon sheets (a framed box per 15x18 slot) and the digit strips, seven-segment digits. */
    static void art() throws IOException {
        File icons = new File(OUT, "icons");
        icons.mkdirs();
        for (int night = 0; night < 2; night++) {
            BufferedImage sheet = new BufferedImage(825, 18, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = sheet.createGraphics();
            for (int slot = 0; slot < 55; slot++) {
                g.setColor(new Color(night == 0 ? 0xFFF0A0 : 0x404040));
                g.fillRect(15 * slot + 2, 2, 11, 14);
                g.setColor(new Color(night == 0 ? 0x806000 : 0xC0C0C0));
                g.drawRect(15 * slot + 2, 2, 10, 13);
            }
            javax.imageio.ImageIO.write(sheet, "png", new File(icons, night == 0 ? "icons_day.png" : "icons_night.png"));
            int[] heights = {15, 20, 30, 40}, widths = {12, 16, 24, 33};
            // segments a b c d e f g of each digit
            String[] segs = {"abcdef", "bc", "abdeg", "abcdg", "bcfg", "acdfg", "acdefg", "abc", "abcdefg", "abcdfg"};
            for (int s = 0; s < 4; s++) {
                int h = heights[s], w = widths[s], t = Math.max(2, h / 8), m = w / 6, gw = w - 2 * m, mid = h / 2;
                BufferedImage strip = new BufferedImage(10 * w, h, BufferedImage.TYPE_INT_ARGB);
                g = strip.createGraphics();
                g.setColor(new Color(night == 0 ? 0x000000 : 0xFF5030));
                for (int d = 0; d < 10; d++) {
                    int x = d * w + m;
                    for (char c : segs[d].toCharArray()) {
                        switch (c) {
                            case 'a': g.fillRect(x, 1, gw, t); break;
                            case 'b': g.fillRect(x + gw - t, 1, t, mid - 1); break;
                            case 'c': g.fillRect(x + gw - t, mid, t, h - 1 - mid); break;
                            case 'd': g.fillRect(x, h - 1 - t, gw, t); break;
                            case 'e': g.fillRect(x, mid, t, h - 1 - mid); break;
                            case 'f': g.fillRect(x, 1, t, mid - 1); break;
                            default: g.fillRect(x, mid - t / 2, gw, t);
                        }
                    }
                }
                javax.imageio.ImageIO.write(strip, "png", new File(icons, "font_" + h + (night == 0 ? "" : "_night") + ".png"));
            }
        }
    }

    static void write(File f, byte[] data) throws IOException {
        try (FileOutputStream out = new FileOutputStream(f)) { out.write(data); }
    }
}
