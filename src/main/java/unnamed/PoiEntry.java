package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * One record of a map tile. A tile is a sequence of records up to its end:
 * UTF name, byte category (1 POI, 2 line, 3 area), short icon code (the POI type; for lines
 * 1 is a main road, for areas 1 is water), int x, int y (the POI, or where the name of a line or
 * area is drawn), and for lines and areas a short point count followed by int x, int y per point.
 * x is longitude and y latitude, in 1e-5 degrees.
 */
public final class PoiEntry implements StreamReader {
	public String name;
	public byte category;
	public short iconCode;
	public int x, y;
	public int distance;
	/** The points of a line or area; null for a POI. */
	public int[] xs, ys;

	public void read(DataInputStream in) throws IOException {
		name = in.readUTF();
		category = in.readByte();
		iconCode = in.readShort();
		x = in.readInt();
		y = in.readInt();
		xs = ys = null;
		if (category != 1) {
			int count = in.readShort();
			xs = new int[count];
			ys = new int[count];
			for (int i = 0; i < count; i++) {
				xs[i] = in.readInt();
				ys[i] = in.readInt();
			}
		}
	}
}
