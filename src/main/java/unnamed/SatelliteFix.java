package unnamed;

/**
 * A class describing the current position fix.
 */

public final class SatelliteFix {
    /** The type of position fix. */
    private byte type;

    /** Position Dilution of Precision. */
    private short pdop;

    /** Horizontal Dilution of Precision. */
    private short hdop;

    /** Vertical Dilution of Precision. */
    private short vdop;

    /** Indicates the validity of the DOP values. */
    private boolean valid;

    /**
     * VDOP starts at -1, and PDOP and HDOP at 0. The DOP values count as invalid until
     * setValid(true) is called.
     */
    private SatelliteFix(byte type, byte variant) {
        this.type = type;
        valid = false;
        vdop = -1;
    }

    /**
     * The only constructor callable from outside the class; it always passes 0 as the variant.
     */
    SatelliteFix(byte type) {
        this(type, (byte) 0);
    }

    protected final void setValid(boolean valid) {
        this.valid = valid;
    }

    protected final void setPdop(short pdop) {
        this.pdop = pdop;
    }

    protected final void setHdop(short hdop) {
        this.hdop = hdop;
    }

    protected final void setVdop(short vdop) {
        this.vdop = vdop;
    }

    public final byte getType() {
        return type;
    }

    public final short getPdop() {
        return pdop;
    }

    public final short getHdop() {
        return hdop;
    }

    public final short getVdop() {
        return vdop;
    }

    public final boolean isValid() {
        return valid;
    }
}
