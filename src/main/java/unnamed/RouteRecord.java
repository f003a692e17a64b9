package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * RouteRecord holds the header of a map.
 */
public final class RouteRecord
{
    public RouteRecord()
    {
    }

    public RouteRecord(final DataInputStream in, final boolean inRecordStore)
        throws IOException
    {
        // The leading int is skipped; write always stores 0 there.
        in.readInt();

        this.name = in.readUTF();
        // write does not store inRecordStore; it comes only from the caller.
        this.inRecordStore = inRecordStore;
        this.minX = in.readInt();
        this.minY = in.readInt();
        this.maxX = in.readInt();
        this.maxY = in.readInt();
        // levelCount is a signed byte. write keeps only its low 8 bits, and a count read back as
        // negative makes the array allocation throw NegativeArraySizeException.
        this.levelCount = in.readByte();
        this.tileWidths = new int[this.levelCount];
        this.tileHeights = new int[this.levelCount];
        for (int i = 0; i < this.levelCount; ++i)
        {
            this.tileWidths[i] = in.readInt();
            this.tileHeights[i] = in.readInt();
        }

        this.startTime = in.readInt();
        this.layerMask = in.readInt();
    }

    /**
     * Field order must stay identical to the reading constructor.
     */
    public final void write(final DataOutputStream out) throws IOException
    {
        out.writeInt(0);
        out.writeUTF(this.name);
        out.writeInt(this.minX);
        out.writeInt(this.minY);
        out.writeInt(this.maxX);
        out.writeInt(this.maxY);
        out.writeByte(this.levelCount);
        for (int i = 0; i < this.levelCount; ++i)
        {
            out.writeInt(this.tileWidths[i]);
            out.writeInt(this.tileHeights[i]);
        }
        out.writeInt(this.startTime);
        out.writeInt(this.layerMask);
    }

    public String name;

    public int minX;

    public int minY;

    public int maxX;

    public int maxY;

    public byte levelCount;

    public int[] tileWidths;

    public int[] tileHeights;

    public boolean inRecordStore;

    public int startTime;

    public int layerMask;
}
