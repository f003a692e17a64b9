/*
 * Checks the position parsers directly, without the UI. NmeaParser.parseSentence fills a GeoPoint
 * and returns 1 for RMC, 2 for GGA and 0 for sentences it ignores. The test traces the latitude,
 * speed, course, time and altitude conversions and the flags set by a checksum and a fix.
 * NumberParser is round-tripped against GeoUtils.formatCoordinate in every format, then fed
 * malformed and out-of-range text whose IllegalArgumentException message must be the matching
 * Strings text. Strings.init runs first so those messages exist.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.TimeZone;

import net.sourceforge.bravazo.mobile.Strings;

import org.junit.BeforeClass;
import org.junit.Test;

/** NmeaParser's sentences and checksum; NumberParser's coordinate and distance formats and errors. */
public class PositionParsersTest {
    @BeforeClass
    public static void texts() throws Exception {
        Strings.init();
    }

    @Test
    public void nmeaSentencesAndChecksum() {
        // A zone away from UTC shows that the time is not read as local time.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        GeoPoint fix = new GeoPoint();
        assertEquals(1, NmeaParser.parseSentence(
                "$GPRMC,123519,A,4807.038,S,01131.000,W,022.4,084.4,230394,003.1,W*6A", fix));
        assertFalse(fix.hasFlag((short) 256));                  // S and W change the sum: fields still read
        assertEquals(-4811730, fix.getLatitude());              // 48 deg 7.038 min
        // 11 deg 31.000 min is 11.516667 deg, that is 1151667 in units of 1e-5 degrees, negative
        // for W.
        assertEquals(-1151667, fix.getLongitude());
        // 22.4 knots times 0.514444 is 11.52 m/s.
        assertEquals(1152, fix.getSpeed());                     // 22.4 knots in cm/s
        assertEquals(8440, fix.getCourse());                    // decimal degrees, not degrees and minutes
        assertEquals(764426119000L, fix.getTime());             // 23 March 1994 12:35:19 UT (no fraction), in any zone
        assertTrue(fix.isValid() && fix.hasFlag((short) (8 | 16)));

        fix = new GeoPoint();
        assertEquals(1, NmeaParser.parseSentence(
                "$GPRMC,123519,A,4807.038,N,01131.000,E,022.4,084.4,230394,003.1,W*6A", fix));
        assertTrue(fix.hasFlag((short) 256));
        assertEquals(2, NmeaParser.parseSentence(
                "$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47", fix));
        // 545.4 m becomes 54540 cm.
        assertEquals(54540, fix.getAltitude());
        assertTrue(fix.hasFlag((short) (1 | 2 | 4 | 256)));
        assertEquals(1, NmeaParser.parseSentence("$GPRMC,123519.00,V,,,,,,,230394,,*1D", fix));
        assertFalse(fix.isValid() || fix.hasFlag((short) 8) || fix.hasFlag((short) 16));  // no fix
        assertEquals(0, NmeaParser.parseSentence("$GPZDA,123519,23,03,1994", fix));
        assertEquals(0, NmeaParser.parseSentence("noise", fix));
    }

    @Test
    public void coordinatesInEveryPrintedFormat() {
        // Values are in 1e-5 degrees: ones close to the ends of each range, one mid-range and a
        // tiny one.
        int[] values = { 5008750, -1442147, 8999999, -17999999, 7 };
        // format code -> largest error in 1e-5 degrees (the rounding codes print whole units)
        int[][] formats = { { 0, 0 }, { 1, 50000 }, { 4, 0 }, { 8, 1 }, { 9, 834 }, { 12, 1 }, { 16, 1 }, { 17, 14 },
                { 20, 1 }, { 21, 14 } };
        for (int v : values) {
            for (int[] f : formats) {
                // A value within 90 degrees is tried as a latitude, which adds flag 2 to the
                // format. It is also formatted without that flag and parsed as a longitude.
                boolean latitude = Math.abs(v) <= 9000000;
                String text = GeoUtils.formatCoordinate(v, f[0] | (latitude ? 2 : 0));
                assertEquals(text, v, NumberParser.parse(text, latitude), f[1]);
                if (latitude) {
                    assertEquals(text, v, NumberParser.parse(GeoUtils.formatCoordinate(v, f[0]), false), f[1]);
                }
            }
        }
        // Spaces and a lower-case hemisphere are accepted: 50 + 5/60 + 15/3600 is 50.0875 deg,
        // that is 5008750.
        assertEquals(5008750, NumberParser.parse(" n50 5 15 ", true));
        // A comma works as the decimal point and W makes the value negative: -12.5 deg.
        assertEquals(-1250000, NumberParser.parse("12,5W", false));
        assertEquals(-50000, NumberParser.parse("-0.5", true));

        String[][] bad = { { "E12", "true" }, { "N12", "false" }, { "12°60'", "true" }, { "12.5°30'", "true" },
                { "1°2'3\"4", "true" }, { "N-12", "true" }, { "12x", "true" }, { "", "true" }, { "°", "true" } };
        for (String[] b : bad) {
            try {
                NumberParser.parse(b[0], Boolean.parseBoolean(b[1]));
                fail(b[0]);
            } catch (IllegalArgumentException e) {
                assertEquals(b[0], Strings.invalidValue, e.getMessage());
            }
        }
        try {
            // One second south of 90 degrees fails the range check rather than the syntax check,
            // so its message differs.
            NumberParser.parse("S90°00'01\"", true);
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals(Strings.latitudeOutOfRange, e.getMessage());
        }
        try {
            NumberParser.parse("180.00001", false);
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals(Strings.longitudeOutOfRange, e.getMessage());
        }
    }

    @Test
    public void distancesInTheirUnits() {
        // Results are in centimetres, the metre being 100 of them as the parseScaled check shows.
        // The comma in 3,5 works as a decimal point.
        assertEquals(100000, NumberParser.parse("1000", 2));
        assertEquals(350, NumberParser.parse("3,5", 3));
        assertEquals(150000, NumberParser.parse("1.5", 4));
        assertEquals(321880, NumberParser.parse("2", 8));
        assertEquals(9144, NumberParser.parse("100", 10));
        assertEquals(3048, NumberParser.parse("100", 12));
        assertEquals(300000, NumberParser.parseScaled("3000", 10000));   // scale 10000: a unit of 100 cm, the metre
        // A sign, a trailing unit, empty text, two decimal points and a number too large all fail
        // with invalidValue.
        for (String b : new String[] { "-5", "5m", "", "1.2.3", "99999999999" }) {
            try {
                NumberParser.parse(b, 2);
                fail(b);
            } catch (IllegalArgumentException e) {
                assertEquals(Strings.invalidValue, e.getMessage());
            }
        }
    }
}
