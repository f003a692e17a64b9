/*
 * Holds a waypoint and moves it through a binary stream: write stores legend, latitude, longitude,
 * altitude, flags and a time in that order, and the stream constructor reads them back in the same
 * order. serializedSize gives the byte length of that record.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public final class Waypoint
{
	public int latitude, longitude, altitude;
	public short flags;
	public int id;
	public String legend;
	public String label;
	public long timestamp;

	public Waypoint()
	{
		id = -1;
		label = "no_label";
		legend = "no_legend";
	}

	/**
	 * Leaves id at 0 and label null, unlike the default constructor, which uses -1 and placeholder
	 * text.
	 */
	public Waypoint(DataInputStream dis) throws IOException
	{
		legend = dis.readUTF();
		latitude = dis.readInt();
		longitude = dis.readInt();
		altitude = dis.readInt();
		flags = dis.readShort();
		timestamp = dis.readLong();
	}

	public final void write(DataOutputStream dos) throws IOException
	{
		dos.writeUTF(legend);
		dos.flush();
		dos.writeInt(latitude);
		dos.flush();
		dos.writeInt(longitude);
		dos.flush();
		dos.writeInt(altitude);
		dos.flush();
		dos.writeShort(flags);
		dos.flush();
		// Writes the current time rather than the timestamp field.
		dos.writeLong(System.currentTimeMillis());
		dos.flush();
	}

	/**
	 * This is a fixed 24 bytes plus the legend length, as write stores it. It falls back to a
	 * character count if UTF8 is unsupported.
	 */
	public final int serializedSize()
	{
		int size;
		try
		{
			size = 0;
			size += (2 + 4 + 4 + 4 + 2 + 8);
			size += legend != null ? legend.getBytes("UTF8").length : 0;
		}
		catch (UnsupportedEncodingException unsupportedencodingexception)
		{
			size = 0;
			size += (2 + 4 + 4 + 4 + 2 + 8);
			size += legend != null ? legend.length() : 0;
		}
		return size;
	}
}
