package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads one record of a tile; EOFException at the end of the tile.
 */
public interface StreamReader {
	void read(DataInputStream in) throws IOException;
}
