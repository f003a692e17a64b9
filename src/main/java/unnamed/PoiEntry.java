package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class PoiEntry implements StreamReader {
	public String name;
	public byte category;
	public short iconCode;
	public int x, y;
	public int distance;
	public void read(DataInputStream in) throws IOException {}
}
