package unnamed;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;

/**
 * GPS NMEA sentence parser.
 */
public final class NmeaParser
{

    /**
     * Parses an NMEA sentence. Does its best to return valid data even
     * when errors (such as checksum failure) are found.
     *
     * @param sentence Sentence text.
     * @param fix
     *      Destination GPS fix. The received data will be written to this
     *      object.
     *
     * @return
     *      Type of sentence that was found, or 0 if the sentence was bad or
     *      the sentence type is not recognized.
     */
    public static int parseSentence(final String sentence, final GeoPoint fix)
    {
        // Splits on commas and falls back to '*' only once no comma is left. "$GPGGA,1,2*4F" gives
        // fields "$GPGGA", "1" and "2", and leaves "4F" in str.
        Vector fields = new Vector();
        final char delim = ',';
        final char checksumDelim = '*';
        String checksum = null;
        boolean parse_check;
        String str;
        int pos;
        int sentencetype = 0;
        final int GPGSV = 8;
        final int GPGSA = 4;
        final int GPGGA = 2;
        final int GPRMC = 1;

        // A null sentence throws NullPointerException here.
        str = sentence.trim();
        pos = str.indexOf(delim);
        if (pos == -1)
        {
            pos = str.indexOf(checksumDelim);
        }
        while (pos != -1)
        {
            fields.addElement(str.substring(0, pos));
            str = str.substring(pos + 1);
            pos = str.indexOf(delim);
            if (pos == -1)
            {
                pos = str.indexOf(checksumDelim);
            }
        }
        // If there is a checksum included in this sentence, verify it
        // This is just a check for existence.  Let the checksum method verify it is legit.
        parse_check = sentence.indexOf("*") != -1;
        // With a '*', the leftover text is the checksum. Without one, it is the last field,
        // dropped if empty so a trailing comma adds nothing.
        if (parse_check)
        {
            checksum = str;
        }
        else if (str.length() != 0)
        {
            fields.addElement(str);
        }
        // At least a type and one more field are needed; text without delimiters returns 0.
        if (fields.size() <= 1)
        {
            return 0;
        }
        str = (String) fields.firstElement();
        sentencetype = 0;
        // Prefix match: any first field starting with the type name counts.
        if (str.startsWith("$GPRMC"))
        {
            sentencetype = GPRMC;
        }
        else if (str.startsWith("$GPGGA"))
        {
            sentencetype = GPGGA;
        }
        else if (str.startsWith("$GPGSA"))
        {
            sentencetype = GPGSA;
        }
        else if (str.startsWith("$GPGSV"))
        {
            sentencetype = GPGSV;
        }
        // The '$' is stripped before checking, since the NMEA checksum covers only the text
        // between '$' and '*'.
        fields.setElementAt(((String) fields.firstElement()).substring(1), 0);
        if (parse_check)
        {
            // A checksum mismatch only sets a flag; the fields are still parsed.
            verifyChecksum(fields, checksum, fix);
        }
        // Call a parser method for each sentence type
        switch (sentencetype)
        {
            // sentencetype stays 0 for unrecognised types, so no case runs and 0 is returned.
            case GPRMC:
                parseRmc(fields, fix);
                break;
            case GPGGA:
                parseGga(fields, fix);
                break;
            case GPGSA:
                parseGsa(fields, fix);
                break;
            case GPGSV:
                parseGsv(fields, fix);
                break;
        }
        return sentencetype;
    }

    /**
     * Calculates the checksum of the fields and records in the fix whether
     * it matches the checksum reported in the sentence.
     *
     * @param fields NMEA fields.
     * @param checksum Checksum.
     * @param fix GPS fix.
     */
    private static void verifyChecksum(final Vector fields, final String checksum,
        final GeoPoint fix)
    {
        String str;
        int len;
        int check = 0;

        // Without checksum text, the flag is left unchanged.
        if (null==checksum){
            return;
        }

        // XORs every character and re-inserts the comma removed between fields. Since XOR order
        // does not matter, reading back to front gives the same value. Integer.parseInt throws
        // NumberFormatException for checksum text that is not hex.
        final int size = fields.size();
        for (int i = 0; i < size; ++i)
        {
            str = (String) fields.elementAt(i);
            len = str.length();
            for (int n = len - 1; n >= 0; --n)
            {
                check ^= (int) str.charAt(n);
            }
            if (i != (size - 1))
            {
                check ^= (int)',';
            }
        }
        // Validate the checksum calculated against the checksum reported
        fix.setFlag(256,
            (Integer.parseInt(checksum, 16) == check));
    }

    /**
     * Parse a GPGGA sentence.
     *
     * <p>Format: ${type},{time},{lat},{ns},{long},
     * {ew},{posfix},{numsat},{hdop},
     * {alt},{altiunit},{geoid},{geoidunit},
     * {diffage},{diffid}</p>
     *
     * @param fields
     * @param fix
     */
    private static void parseGga(final Vector fields, final GeoPoint fix)
    {
        String str;
        int len = fields.size();

        for (int n = 0; n < len; ++n)
        {
            str = (String)fields.elementAt(n);
            if (str.length() == 0)
            {
                continue;
            }

            // Only field 9, altitude, is read. Empty fields are skipped, and non-numeric text
            // throws NumberFormatException.
            switch (n)
            {
                // Altitude
                case 9:
                    fix.setAltitude(Float.parseFloat(str));
                    break;
            }
        }
    }

    /**
     * Parse a GPGSA sentence.
     *
     * <p>Format: ${type},{method},{fix},{sat1},{sat2},{sat3},
     * {sat4},{sat5},{sat6},{sat7},{sat8},
     * {sat9},{sat10},{sat11},{sat12},{pdop},{hdop},{vdop}*</p>
     */
    private static void parseGsa(final Vector fields, final GeoPoint fix)
    {
        String str;
        int len = fields.size();

        for (int n = 0; n < len; ++n)
        {
            str = (String) fields.elementAt(n);
            if (str.length() == 0) continue;

            // Fields 3 to 14 are the twelve satellite slots. Byte.parseByte throws
            // NumberFormatException for numbers above 127.
            if (n >= 3 && n <= 14)
            {
                fix.satellites.getSatellite(Byte.parseByte(str), true);
            }
            switch (n)
            {
                // Field 15 is not read.
                case 16:
                    fix.setHdop(Float.parseFloat(str));
                    break;
                case 17:
                    fix.setVdop(Float.parseFloat(str));
                    break;
            }
        }
    }

    /**
     * Parse a GPGSV sentence.
     *
     * <p>Format: {msgs},{msgnum},{complete},... {satnum},
     * {elev},{azimuth},{snr},{satnum},{elev},
     * {azimuth}, {snr},
     * {satnum},{elev},{azimuth},{snr},{satnum},
     * {elev},{azimuth},{snr}*</p>
     */
    private static void parseGsv(Vector fields, GeoPoint fix)
    {
        String str;
        int len = fields.size();
        SatelliteFix satellite = null;

        for (int n = 0; n < len; ++n)
        {
            str = (String) fields.elementAt(n);
            if (str.length() == 0) continue;
            switch (n)
            {
                // Field 0 must be excluded, because (0 - 4) % 4 is 0 and it would otherwise be
                // read as a satellite number.
                case 0:
                    break;
                default:
                    // From field 4 on, each group of four is a number followed by three values
                    // stored with setElevation, setAzimuth and setSnr, in that order. Java's
                    // remainder keeps the sign, so fields 1 to 3 give -3 to -1 and match no case.
                    switch ((n - 4) % 4)
                    {
                        case 0:
                            satellite = fix.satellites.getSatellite(Byte.parseByte(str), false);
                            break;
                        case 1:
                            satellite.setElevation(Short.parseShort(str));
                            break;
                        case 2:
                            satellite.setAzimuth(Short.parseShort(str));
                            break;
                        case 3:
                            satellite.setSnr(Short.parseShort(str));
                            break;
                    }
            }
        }
    }

    /**
     * Parse a GPRMC sentence.
     *
     * ${type},{time},{posstatus},{latitude},{ns},{long},{ew},{knots}{angle},{date},{deviation},{position}*
     */
    private static void parseRmc(Vector fields, GeoPoint fix)
    {
        String str;
        int len = fields.size();
        boolean posfix = true;
        // RMC time and date are UTC
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));

        for (int n = 0; n < len; ++n)
        {
            str = (String) fields.elementAt(n);
            if (str.length() == 0)
            {
                continue;
            }
            switch (n)
            {
                // Time
                case 1:
                    // The date is today's until field 9 gives it; the time of day is replaced.
                    // Hours are at 0-1, minutes at 2-3 and seconds at 4-5, and milliseconds come
                    // from the text after index 6, when there is any.
                    calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(str.substring(0, 2)));
                    calendar.set(Calendar.MINUTE, Integer.parseInt(str.substring(2, 4)));
                    calendar.set(Calendar.SECOND, Integer.parseInt(str.substring(4, 6)));
                    calendar.set(Calendar.MILLISECOND, str.length() > 7 ? Integer.parseInt(str.substring(7, str.length())) : 0);
                    fix.setTime(calendar.getTime().getTime());
                    break;
                // Position Fix status
                case 2:
                    // A 'V' status clears flag 27 after the loop; any other status leaves the flag
                    // as it was.
                    if (str.equalsIgnoreCase("V"))
                    {
                        posfix = false;
                    }
                    break;
                // Latitude
                case 3:
                    fix.setLatitude(parseCoordinate(str, 100));
                    break;
                // North/south
                case 4:
                    if (str.equalsIgnoreCase("S"))
                    {
                        fix.setLatitudeSign(-1);
                    }
                    break;
                // Longitude
                case 5:
                    fix.setLongitude(parseCoordinate(str, 100));
                    break;
                // East/west
                case 6:
                    if (str.equalsIgnoreCase("W"))
                    {
                        fix.setLongitudeSign(-1);
                    }
                    break;
                // Speed in knots, converted to metres per second
                case 7:
                    // One knot is 1852/3600 m/s, so 10 knots gives about 5.144 m/s.
                    fix.setSpeed((float)(0.51444444 * Float.parseFloat(str)));
                    break;
                // Course made good, in decimal degrees
                case 8:
                    fix.setCourse(Float.parseFloat(str));
                    break;
                // Date, ddmmyy
                case 9:
                    calendar.set(Calendar.DATE, Integer.parseInt(str.substring(0, 2)));
                    calendar.set(Calendar.MONTH, Integer.parseInt(str.substring(2, 4)) - 1);
                    int year = Integer.parseInt(str.substring(4, 6));
                    calendar.set(Calendar.YEAR, year + (year < 80 ? 2000 : 1900));
                    fix.setTime(calendar.getTime().getTime());
                    break;
            }
        }
        if (!posfix)
        {
            fix.setFlag(27, false);
        }
    }

    /**
     * Converts an NMEA coordinate to decimal degrees.
     *
     * @param str An NMEA coordinate.
     * @param divisor Divisor that separates the whole degrees from the minutes.
     * @return Double value of the coordinate.
     */
    private static double parseCoordinate(final String str, int divisor)
    {
        // ddmm.mm form: 4916.45 with divisor 100 gives 49.1645, that is 49 degrees and 0.1645 ×
        // 100 = 16.45 minutes, returning about 49.27417.
        double val = Double.parseDouble(str);
        double degree = Math.floor(val / divisor);
        double minutes = ((val / divisor) - degree);

        // Whole degrees return early.
        if (minutes == 0) return degree;

        // Handle conversion if necessary
        if (minutes < 1) minutes *= 100;

        // Add in whole degrees
        return degree + (minutes / 60.0);
    }
}
