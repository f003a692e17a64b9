package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * RouteRecord holds information about a route.
 */
public final class RouteRecord
{
    public RouteRecord()
    {
    }

    public RouteRecord(final DataInputStream in, final boolean reverse)
        throws IOException
    {
        // The leading int is skipped; write always stores 0 there.
        in.readInt();

        this.name = in.readUTF();
        // write does not store reversed; it comes only from the caller.
        this.reversed = reverse;
        this.category = in.readInt();
        this.x = in.readInt();
        this.y = in.readInt();
        this.size = in.readInt();
        // pointCount is a signed byte. write keeps only its low 8 bits, and a count read back as
        // negative makes the array allocation throw NegativeArraySizeException.
        this.pointCount = in.readByte();
        this.xs = new int[this.pointCount];
        this.ys = new int[this.pointCount];
        for (int i = 0; i < this.pointCount; ++i)
        {
            this.xs[i] = in.readInt();
            this.ys[i] = in.readInt();
        }

        this.startTime = in.readInt();
        this.endTime = in.readInt();
    }

    /**
     * Field order must stay identical to the reading constructor.
     */
    public final void write(final DataOutputStream out) throws IOException
    {
        out.writeInt(0);
        out.writeUTF(this.name);
        out.writeInt(this.category);
        out.writeInt(this.x);
        out.writeInt(this.y);
        out.writeInt(this.size);
        out.writeByte(this.pointCount);
        for (int i = 0; i < this.pointCount; ++i)
        {
            out.writeInt(this.xs[i]);
            out.writeInt(this.ys[i]);
        }
        out.writeInt(this.startTime);
        out.writeInt(this.endTime);
    }

    public String name;

    public int category;

    public int x;

    public int y;

    public int size;

    public byte pointCount;

    public int[] xs;

    public int[] ys;

    public boolean reversed;

    public int startTime;

    public int endTime;
}
