package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * A polyline of fixed-point points with optional per-point altitudes and timestamps, serialisable
 * to a compact stream.
 */
public final class PlotSeries {
    public Vector latitudes;
    public Vector longitudes;
    public Vector altitudes;
    public Vector timestamps;
    public boolean simple;
    public String label;
    public String legend;
    public int id;
    private int cachedLength;

    public PlotSeries() {
        this(false);
    }

    /**
     * A simple series keeps altitudes and timestamps null, so every access to them must check
     * simple first.
     */
    public PlotSeries(boolean simple) {
        label = "no_label";
        legend = "no_legend";
        id = -1;
        cachedLength = -1;
        this.simple = simple;
        latitudes = new Vector();
        longitudes = new Vector();
        if (!this.simple) {
            altitudes = new Vector();
            timestamps = new Vector();
        }
    }

    /**
     * Stream order: legend, signed count, cached length, then for full series a base time, then per
     * point latitude, longitude and optionally altitude and time delta. The label is not stored, so here it stays
     * null and id stays 0.
     */
    public PlotSeries(DataInputStream input) throws IOException {
        int count;
        long time = 0;
        legend = input.readUTF();
        count = input.readInt();
        cachedLength = input.readInt();
        // A negative count marks a series without altitudes and timestamps; so does 0, as a full
        // series is never written without points.
        if (count <= 0) {
            simple = true;
            count = -count;
            // Negating Integer.MIN_VALUE leaves it negative, which this catches.
            if (count < 0) {
                throw new IOException("invalid point count");
            }
        }
        if (!simple) {
            time = input.readLong();
        }
        // vectors grow as points are actually read from the stream
        latitudes = new Vector();
        longitudes = new Vector();
        if (!simple) {
            altitudes = new Vector();
            timestamps = new Vector();
        }
        for (int i = 0; i < count; i++) {
            latitudes.addElement(new Integer(input.readInt()));
            longitudes.addElement(new Integer(input.readInt()));
            if (!simple) {
                altitudes.addElement(new Integer(input.readInt()));
                // Each delta is added to the running time, so the first delta is relative to the
                // base and later ones to the previous point.
                time += input.readInt();
                timestamps.addElement(new Long(time));
            }
        }
    }

    /**
     * Sums the distances between consecutive points and caches the truncated total; -1 means not
     * yet computed, and later edits to the vectors do not refresh it. Fewer than two points give
     * 0.
     */
    public final int getLength() {
        if (cachedLength == -1) {
            double len;
            len = 0;
            for (int i = 1; i < latitudes.size(); i++) {
                // Coordinates are stored in units of 1e-5, so 4512345 becomes 45.12345; altitudes
                // use units of 1e-2.
                double lat1 = ((Integer) latitudes.elementAt(i - 1)).intValue() / 100000.;
                double lng1 = ((Integer) longitudes.elementAt(i - 1)).intValue() / 100000.;
                double lat2 = ((Integer) latitudes.elementAt(i)).intValue() / 100000.;
                double lng2 = ((Integer) longitudes.elementAt(i)).intValue() / 100000.;
                if (!simple) {
                    double w1 = ((Integer) altitudes.elementAt(i - 1)).intValue() / 100.;
                    double w2 = ((Integer) altitudes.elementAt(i)).intValue() / 100.;
                    len += GeoUtils.spatialDistance(lng1, lat1, w1, lng2, lat2, w2);
                } else {
                    len += GeoUtils.greatCircleDistance(lng1, lat1, lng2, lat2);
                }
            }
            cachedLength = (int) len;
        }
        return cachedLength;
    }

    public final void write(DataOutputStream output) throws IOException {
        long ts = 0;
        output.writeUTF(legend);
        output.flush();
        output.writeInt((simple ? -latitudes.size() : latitudes.size()));
        output.flush();
        if (cachedLength == -1) {
            getLength();
        }
        output.writeInt(cachedLength);
        output.flush();
        if (!simple) {
            // A full series needs at least one point here. Using the first timestamp as the base
            // makes the first written delta 0.
            output.writeLong(ts = ((Long) timestamps.elementAt(0)).longValue());
            output.flush();
        }
        for (int i = 0; i < latitudes.size(); i++) {
            output.writeInt(((Integer) latitudes.elementAt(i)).intValue());
            output.flush();
            output.writeInt(((Integer) longitudes.elementAt(i)).intValue());
            output.flush();
            if (!simple) {
                output.writeInt(((Integer) altitudes.elementAt(i)).intValue());
                output.flush();
                // Timestamps 1000, 1250 and 1600 are written as base 1000 with deltas 0, 250 and
                // 350.
                output.writeInt((int) (((Long) timestamps.elementAt(i)).longValue() - ts));
                output.flush();
                ts = ((Long) timestamps.elementAt(i)).longValue();
            }
        }
    }

    /**
     * Size estimate: 12 fixed bytes plus the UTF-8 length of both strings, or their character
     * count if that encoding is unavailable.
     */
    public final int getByteSize() {
        int result;
        result = 12;
        try {
            result += (label != null ? label.getBytes("UTF8").length : 0);
            result += (legend != null ? legend.getBytes("UTF8").length : 0);
        } catch (UnsupportedEncodingException e) {
            result += (label != null ? label.length() : 0);
            result += (legend != null ? legend.length() : 0);
        }
        if (!simple) {
            result += 8;
            // A full series costs 16 bytes per point plus 8 for the base time, so 10 points add
            // 168; a simple one costs 8 per point.
            result += (latitudes.size() << 4);
        } else {
            result += (latitudes.size() << 3);
        }
        return result;
    }
}
