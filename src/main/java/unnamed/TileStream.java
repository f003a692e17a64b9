/*
 * Keeps a tile's bytes and, on each open, wraps them in a new DataInputStream read from the start.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

final class TileStream {
	byte[] data;
	InputStream stream;
	TileStream(MapStore store, byte[] data) { this.data = data; }
	final void open() { stream = new DataInputStream(new ByteArrayInputStream(data)); }
}
