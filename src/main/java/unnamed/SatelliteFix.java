package unnamed;

/**
 * A satellite in view: its id, elevation, azimuth and signal to noise ratio.
 */

public final class SatelliteFix {
    /** The satellite's id. */
    private byte id;

    /** Elevation in degrees. */
    private short elevation;

    /** Azimuth in degrees. */
    private short azimuth;

    /** Signal to noise ratio in dB. */
    private short snr;

    /** The satellite is used in the solution. */
    private boolean used;

    /**
     * The signal to noise ratio starts at -1, and elevation and azimuth at 0. The satellite
     * counts as unused until setUsed(true) is called.
     */
    private SatelliteFix(byte id, byte variant) {
        this.id = id;
        used = false;
        snr = -1;
    }

    /**
     * The only constructor callable from outside the class; it always passes 0 as the variant.
     */
    SatelliteFix(byte id) {
        this(id, (byte) 0);
    }

    protected final void setUsed(boolean used) {
        this.used = used;
    }

    protected final void setElevation(short elevation) {
        this.elevation = elevation;
    }

    protected final void setAzimuth(short azimuth) {
        this.azimuth = azimuth;
    }

    protected final void setSnr(short snr) {
        this.snr = snr;
    }

    public final byte getId() {
        return id;
    }

    public final short getElevation() {
        return elevation;
    }

    public final short getAzimuth() {
        return azimuth;
    }

    public final short getSnr() {
        return snr;
    }

    public final boolean isUsed() {
        return used;
    }
}
