package unnamed;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.util.*;
import javax.imageio.ImageIO;

/**
 * Writes the bundled sample map (part of Prague's centre) and the art the map screen cuts from into
 * src/main/resources; run once from the project folder (java -cp target/test-classes
 * unnamed.SampleMapWriter), its output is committed. Tiles hold PoiEntry records; each name-index
 * layer is one page in CompactIndexSearcher's layout: node = byte children, byte words, int offset
 * of its words, children (char, int offset) by char, words (UTF rest of the name, byte category,
 * short icon, int x, int y). A name alone below a node is kept there as a word.
 */
public final class SampleMapWriter {
    static final int MIN_X = 1440000, MIN_Y = 5007000, MAX_X = 1444000, MAX_Y = 5010000;
    static final int[][] TILE = {{1000, 1000}, {4000, 3000}};
    static final File OUT = new File("src/main/resources"), DIR = new File(OUT, "m1");

    /**
     * name;category;icon code (hex);index layer (POIs: their IconAtlas category, 6: streets, 7:
     * areas);x y pairs in 10^-4 degrees from the south-west corner, the first pair placing the name.
     */
    static final String[] DATA = {
        "Vltava;3;1;7;130 140 110 0 115 100 105 180 125 250 200 290 400 300 400 270 210 260 155 220 140 180 145 100 140 0",
        "Kampa Park;3;2;7;85 150 70 135 95 135 98 175 75 170",
        "Karlova;2;0;6;175 164 145 162 170 160 185 168 200 170",
        "Narodni;2;0;6;165 120 130 115 200 125",
        "Na Prikope;2;0;6;280 145 230 160 280 145 320 135",
        "Wenceslas Square;2;1;6;282 118 255 140 310 95",
        "Parizska;2;0;6;210 210 215 180 205 240",
        "Magistrala;2;1;6;348 150 350 0 345 300",
        "Old Town Hall;1;3003;3;206 170", "Tyn Church;1;6404;5;227 176", "Charles Bridge;1;6401;5;130 164",
        "National Museum;1;2C02;5;310 90", "Kampa Museum;1;2C02;5;100 155", "Hotel Paris;1;2B01;2;275 180",
        "Hotel Europa;1;2B01;2;275 115", "Cafe Louvre;1;2A00;1;185 118", "U Fleku;1;2D02;1;175 85",
        "Main Station;1;2F08;4;355 130", "Rudolfinum Parking;1;2F0B;4;175 205", "Pharmacy Karlova;1;2E05;3;190 166",
        "Main Post Office;1;2F05;3;290 145", "Stare Mesto;1;D00;0;215 155"};

    public static void main(String[] args) throws IOException {
        DIR.mkdirs();
        List<Object[]> all = new ArrayList<>();
        int layers = 0;
        for (String line : DATA) {
            String[] f = line.split(";");
            String[] c = f[4].split(" ");
            int[] xy = new int[c.length];
            for (int i = 0; i < c.length; i++) xy[i] = Integer.parseInt(c[i]) * 10 + (i % 2 == 0 ? MIN_X : MIN_Y);
            all.add(new Object[] {f[0], Integer.parseInt(f[1]), Integer.parseInt(f[2], 16), Integer.parseInt(f[3]), xy});
            layers |= 1 << Integer.parseInt(f[3]);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(1);
        out.writeInt(1);
        write(new File(OUT, "maps.dat"), bytes);
        // RouteRecord: 0, name, minX, minY, maxX, maxY, levels, their tile sizes, 0, index layers
        out.writeInt(0);
        out.writeUTF("Praha");
        for (int v : new int[] {MIN_X, MIN_Y, MAX_X, MAX_Y}) out.writeInt(v);
        out.writeByte(TILE.length);
        for (int[] t : TILE) { out.writeInt(t[0]); out.writeInt(t[1]); }
        out.writeInt(0);
        out.writeInt(layers);
        write(new File(DIR, "meta"), bytes);
        // POIs in the level 0 tile holding them, lines and areas in every tile their points span
        for (int level = 0; level < TILE.length; level++) {
            for (int tx = MIN_X; tx < MAX_X; tx += TILE[level][0]) {
                for (int ty = MIN_Y; ty < MAX_Y; ty += TILE[level][1]) {
                    for (Object[] d : all) {
                        int cat = (Integer) d[1], minx = Integer.MAX_VALUE, miny = minx, maxx = Integer.MIN_VALUE, maxy = maxx;
                        int[] xy = (int[]) d[4];
                        for (int k = cat == 1 ? 0 : 2; k < xy.length; k += 2) {
                            minx = Math.min(minx, xy[k]); maxx = Math.max(maxx, xy[k]);
                            miny = Math.min(miny, xy[k + 1]); maxy = Math.max(maxy, xy[k + 1]);
                        }
                        if ((cat == 1 && level > 0) || maxx < tx || minx >= tx + TILE[level][0] || maxy < ty || miny >= ty + TILE[level][1]) continue;
                        out.writeUTF((String) d[0]);
                        out.writeByte(cat);
                        out.writeShort((Integer) d[2]);
                        out.writeInt(xy[0]);
                        out.writeInt(xy[1]);
                        if (cat != 1) out.writeShort(xy.length / 2 - 1);
                        for (int k = 2; k < xy.length; k++) out.writeInt(xy[k]);
                    }
                    write(new File(DIR, level + "." + Integer.toHexString(tx) + "." + Integer.toHexString(ty) + ".d"), bytes);
                }
            }
        }
        for (int layer = 0; layer < 32; layer++) {
            List<Object[]> names = new ArrayList<>();
            for (Object[] d : all) if ((Integer) d[3] == layer) names.add(d);
            if (names.isEmpty()) continue;
            // nodes breadth first, so that the walk mostly reads forward
            List<Node> order = new ArrayList<>(Collections.singletonList(new Node(names, 0)));
            for (int i = 0; i < order.size(); i++) order.addAll(order.get(i).children.values());
            int offset = 0;
            for (Node n : order) {
                n.offset = offset;
                offset += 6 + 6 * n.children.size();
                for (String r : n.rests) offset += 2 + r.getBytes("UTF-8").length + 11;
            }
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
                    out.writeInt(((int[]) d[4])[0]);
                    out.writeInt(((int[]) d[4])[1]);
                }
            }
            if (bytes.size() > 8000) throw new IllegalStateException("a page must fit one read buffer");
            write(new File(DIR, Integer.toHexString(layer) + "-0.x"), bytes);
        }
        art();
    }

    /** A trie node for the names sharing their first depth (folded) characters. */
    static final class Node {
        final TreeMap<Character, Node> children = new TreeMap<>();
        final List<Object[]> words = new ArrayList<>();
        final List<String> rests = new ArrayList<>();
        int offset;

        Node(List<Object[]> names, int depth) {
            TreeMap<Character, List<Object[]>> groups = new TreeMap<>();
            for (Object[] d : names) {
                String name = StringUtils.normalize((String) d[0]);
                if (name.length() == depth) { words.add(d); rests.add(""); }
                else groups.computeIfAbsent(name.charAt(depth), c -> new ArrayList<>()).add(d);
            }
            for (Map.Entry<Character, List<Object[]>> g : groups.entrySet()) {
                if (g.getValue().size() > 1) { children.put(g.getKey(), new Node(g.getValue(), depth + 1)); continue; }
                words.add(g.getValue().get(0));
                rests.add(StringUtils.normalize((String) g.getValue().get(0)[0]).substring(depth));
            }
        }
    }

    /** Blank icon sheets (a framed box per 15x18 slot) and digit strips of seven-segment digits. */
    static void art() throws IOException {
        File icons = new File(OUT, "icons");
        icons.mkdirs();
        // segments a..g: top, upper right, lower right, bottom, lower left, upper left, middle
        String[] segs = {"abcdef", "bc", "abdeg", "abcdg", "bcfg", "acdfg", "acdefg", "abc", "abcdefg", "abcdfg"};
        for (int night = 0; night < 2; night++) {
            BufferedImage sheet = new BufferedImage(825, 18, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = sheet.createGraphics();
            for (int slot = 0; slot < 55; slot++) {
                g.setColor(new Color(night == 0 ? 0xFFF0A0 : 0x404040));
                g.fillRect(15 * slot + 2, 2, 11, 14);
                g.setColor(new Color(night == 0 ? 0x806000 : 0xC0C0C0));
                g.drawRect(15 * slot + 2, 2, 10, 13);
            }
            ImageIO.write(sheet, "png", new File(icons, night == 0 ? "icons_day.png" : "icons_night.png"));
            for (int h : new int[] {15, 20, 30, 40}) {
                int w = h * 4 / 5 + h / 40, t = Math.max(2, h / 8), m = w / 6, gw = w - 2 * m, mid = h / 2;
                BufferedImage strip = new BufferedImage(10 * w, h, BufferedImage.TYPE_INT_ARGB);
                g = strip.createGraphics();
                g.setColor(new Color(night == 0 ? 0x000000 : 0xFF5030));
                for (int d = 0; d < 10; d++) {
                    int x = d * w + m;
                    for (char c : segs[d].toCharArray()) {
                        int[] r = c == 'a' ? new int[] {x, 1, gw, t} : c == 'b' ? new int[] {x + gw - t, 1, t, mid - 1}
                            : c == 'c' ? new int[] {x + gw - t, mid, t, h - 1 - mid} : c == 'd' ? new int[] {x, h - 1 - t, gw, t}
                            : c == 'e' ? new int[] {x, mid, t, h - 1 - mid} : c == 'f' ? new int[] {x, 1, t, mid - 1} : new int[] {x, mid - t / 2, gw, t};
                        g.fillRect(r[0], r[1], r[2], r[3]);
                    }
                }
                ImageIO.write(strip, "png", new File(icons, "font_" + h + (night == 0 ? "" : "_night") + ".png"));
            }
        }
    }

    static void write(File f, ByteArrayOutputStream bytes) throws IOException {
        try (FileOutputStream out = new FileOutputStream(f)) { bytes.writeTo(out); }
        bytes.reset();
    }
}
