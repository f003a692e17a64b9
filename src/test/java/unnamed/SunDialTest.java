package unnamed;

import static org.junit.Assert.*;

import java.util.TimeZone;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

import net.sourceforge.bravazo.mobile.Bravazo;
import net.sourceforge.bravazo.mobile.Strings;

import org.junit.Test;

/**
 * The sun and moon dial from the main menu, and its formulas against almanac values
 * (UT; sun rise and set at -0.833 degrees, moon rise at +0.125 degrees).
 */
public class SunDialTest {
    /** Records what a paint draws. */
    static class Recorder extends Graphics {
        final StringBuilder log = new StringBuilder();
        Font font;
        int stripWidth;
        public int getClipWidth() { return 176; }
        public int getClipHeight() { return 200; }
        public void setColor(int rgb) { log.append("color ").append(rgb).append('\n'); }
        public void setColor(int r, int g, int b) { setColor((r << 16) + (g << 8) + b); }
        public void setFont(Font font) { this.font = font; }
        public void fillRect(int x, int y, int w, int h) { }
        public void drawLine(int x1, int y1, int x2, int y2) { log.append("line ").append(x2).append(',').append(y2).append('\n'); }
        public void drawArc(int x, int y, int w, int h, int s, int a) { }
        public void fillArc(int x, int y, int w, int h, int s, int a) { log.append("disc ").append(x).append(',').append(y).append('\n'); }
        public void drawString(String text, int x, int y, int anchor) {
            log.append(text).append('\n');
            if (text.startsWith(Strings.sunrise) || text.startsWith(Strings.sunset)) stripWidth += font.stringWidth(text);
        }

        /** Hours of the time shown after "label: ", or -1 for the no-value text. */
        double hours(String label) {
            String s = log.substring(log.indexOf(label + ": ") + label.length() + 2);
            s = s.substring(0, s.indexOf('\n'));
            return s.equals(Strings.noValue) ? -1 : Integer.parseInt(s.substring(0, 2)) + Integer.parseInt(s.substring(3)) / 60.0;
        }
    }

    private static double jd(int year, int month, int day, double hours) {
        new TimeInfo(year, month, day, 0);
        return TimeInfo.getJulianDayMidnight() + hours / 24;
    }

    private static double hm(int h, int m) {
        return h + m / 60.0;
    }

    @Test
    public void dialFromMainMenuShowsTheSunTimesOfTheStoredPlaceAndGoesBack() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Moscow"));
        Emu.freshRms();
        Bravazo b = Emu.startBravazo();
        // Settings > GPS: the position typed in (Moscow)
        Form gps = SettingsScreens.getInstance(MainMenu.getInstance()).createGpsForm();
        ((TextField) gps.get(2)).setString("55.7558");
        ((TextField) gps.get(3)).setString("37.6173");
        Emu.fire(b, gps, Emu.command(gps, Strings.okLabel));
        assertEquals(5575580, VariableStore.getInstance().getInt("GPSProvider", "coordY"));
        for (int i = 0; i < 3; i++) Emu.key(b, -2);
        Emu.key(b, -5);
        Emu.flush(b);
        SunDialCanvas dial = (SunDialCanvas) Display.getDisplay(b).getCurrent();
        Recorder first = new Recorder(), again = new Recorder();
        dial.paint(first);
        dial.paint(again);
        assertEquals("shown again, the dial is the same", first.log.toString(), again.log.toString());
        assertTrue("sunrise and sunset overlap", first.stripWidth <= 176 - 4);
        // Moscow keeps UT+3 all year; at the times shown the sun's upper limb is on the horizon
        double day = TimeInfo.getJulianDayMidnight();
        double rise = day + (first.hours(Strings.sunrise) - 3) / 24, set = day + (first.hours(Strings.sunset) - 3) / 24;
        assertEquals(-0.83, SolarCalculator.altitude(37.6173, 55.7558, rise), 0.3);
        assertEquals(-0.83, SolarCalculator.altitude(37.6173, 55.7558, set), 0.3);
        assertTrue(SolarCalculator.azimuth(37.6173, 55.7558, rise) < 180);
        assertTrue(SolarCalculator.azimuth(37.6173, 55.7558, set) > 180);

        // at the North Pole the sun neither rises nor sets on any day
        VariableStore.getInstance().setInt("GPSProvider", "coordY", 9000000);
        Recorder pole = new Recorder();
        new SunDialCanvas().paint(pole);
        assertEquals(-1, pole.hours(Strings.sunrise), 0);
        assertEquals(-1, pole.hours(Strings.sunset), 0);

        Emu.fire(b, dial, Emu.command(dial, Strings.back));
        assertTrue(Display.getDisplay(b).getCurrent() instanceof MainMenu);
    }

    @Test
    public void sunRiseSetAndPositionMatchTheAlmanac() {
        // London 20 June 2024: 03:43 and 20:21 UT; Moscow 21 December 2024: 05:59 and 12:58 UT
        assertEquals(hm(3, 43), SolarCalculator.sunEventTime(-0.8333, true, 51.5074, jd(2024, 6, 20, 0)) + 0.1278 / 15, 0.05);
        assertEquals(hm(20, 21), SolarCalculator.sunEventTime(-0.8333, false, 51.5074, jd(2024, 6, 20, 0)) + 0.1278 / 15, 0.05);
        assertEquals(hm(5, 59), SolarCalculator.sunEventTime(-0.8333, true, 55.7558, jd(2024, 12, 21, 0)) - 37.6173 / 15, 0.05);
        assertEquals(hm(12, 58), SolarCalculator.sunEventTime(-0.8333, false, 55.7558, jd(2024, 12, 21, 0)) - 37.6173 / 15, 0.05);
        // Longyearbyen: midnight sun and polar night
        assertEquals(-1, SolarCalculator.sunEventTime(-0.8333, true, 78.22, jd(2024, 6, 21, 0)), 0);
        assertEquals(-1, SolarCalculator.sunEventTime(-0.8333, false, 78.22, jd(2024, 12, 21, 0)), 0);
        // Greenwich, equinox morning 20 March 2024 09:00 UT: azimuth 126.2, altitude 25.3
        assertEquals(126.2, SolarCalculator.azimuth(0, 51.4779, jd(2024, 3, 20, 9)), 0.2);
        assertEquals(25.3, SolarCalculator.altitude(0, 51.4779, jd(2024, 3, 20, 9)), 0.2);
        // total eclipse of 8 April 2024, greatest at 25.29N 104.14W 18:17:16 UT: the sun at altitude
        // 69.8, the moon in front of it (its centre seen from the earth's centre about 0.3 higher)
        double eclipse = jd(2024, 4, 8, hm(18, 17) + 16 / 3600.0);
        assertEquals(69.8, SolarCalculator.altitude(-104.14, 25.29, eclipse), 0.2);
        assertEquals(SolarCalculator.altitude(-104.14, 25.29, eclipse) + 0.3, LunarCalculator.moonAltitude(-104.14, 25.29, eclipse), 0.5);
        assertEquals(SolarCalculator.azimuth(-104.14, 25.29, eclipse), LunarCalculator.moonAzimuth(-104.14, 25.29, eclipse), 1);
    }

    @Test
    public void moonPhaseIndexFollowsTheQuarters() {
        // January 2024: new 11th 11:57, first quarter 18th 03:53, full 25th 17:54, last quarter 2 Feb 23:18 UT
        assertEquals(0, LunarCalculator.phaseIndex(jd(2024, 1, 11, hm(11, 57))));
        assertEquals(2, LunarCalculator.phaseIndex(jd(2024, 1, 18, hm(3, 53))));
        assertEquals(4, LunarCalculator.phaseIndex(jd(2024, 1, 25, hm(17, 54))));
        assertEquals(6, LunarCalculator.phaseIndex(jd(2024, 2, 2, hm(23, 18))));
        // each index is centred on its phase: a day and a half before the new moon, and two and a
        // half days after it
        assertEquals(0, LunarCalculator.phaseIndex(jd(2024, 1, 10, 0)));
        assertEquals(1, LunarCalculator.phaseIndex(jd(2024, 1, 14, 2)));
    }

    /** moonRiseSetTime works on today's date: its times must be where the moon crosses +0.125 and the meridian. */
    @Test
    public void moonRiseTransitAndSetTodayFitTheMoonsPath() {
        double[][] places = { { 55.7558, 37.6173 }, { 51.5074, -0.1278 }, { 40.7128, -74.006 } };
        for (double[] p : places) {
            double rise = LunarCalculator.moonRiseSetTime(p[1], p[0], 0.125, 1) / 24 + TimeInfo.getJulianDayMidnight();
            double transit = LunarCalculator.moonRiseSetTime(p[1], p[0], 0.125, 2) / 24 + TimeInfo.getJulianDayMidnight();
            double set = LunarCalculator.moonRiseSetTime(p[1], p[0], 0.125, 3) / 24 + TimeInfo.getJulianDayMidnight();
            String at = p[0] + "," + p[1];
            assertEquals(at, 0.125, LunarCalculator.moonAltitude(p[1], p[0], rise), 0.5);
            assertTrue(at, LunarCalculator.moonAltitude(p[1], p[0], rise + 0.01) > LunarCalculator.moonAltitude(p[1], p[0], rise));
            assertEquals(at, 180, LunarCalculator.moonAzimuth(p[1], p[0], transit), 1);
            assertEquals(at, 0.125, LunarCalculator.moonAltitude(p[1], p[0], set), 0.5);
            assertTrue(at, LunarCalculator.moonAltitude(p[1], p[0], set + 0.01) < LunarCalculator.moonAltitude(p[1], p[0], set));
        }
    }

    /** The position is computed for the phone's clock read as UT, in any zone, summer time or not. */
    @Test
    public void timeInfoGivesTheJulianDayOfTheClock() {
        for (String zone : new String[] { "UTC", "Europe/London", "Australia/Sydney", "Asia/Kolkata" }) {
            TimeZone.setDefault(TimeZone.getTimeZone(zone));
            new TimeInfo();
            double clock = System.currentTimeMillis() / 86400000.0 + 2440587.5;
            assertEquals(zone, clock, TimeInfo.getJulianDay(), 1.5 / 1440);
        }
        // the year the moon's times are reckoned in starts on 1 January
        double january = jd(2024, 1, 1, 0);
        new TimeInfo(2024, 6, 20, 0);
        assertEquals(january, TimeInfo.getJulianDayOfYearStart(), 0);
    }

    @Test
    public void geoMathMatchesJavaMathOverTheDomain() {
        for (double x = -1; x <= 1; x += 1 / 64.0) {
            assertEquals(Math.asin(x), GeoMath.asin(x), 1e-12);
            assertEquals(Math.acos(x), GeoMath.acos(x), 1e-12);
            assertEquals(Math.atan(x * 1e6), GeoMath.atan(x * 1e6), 1e-12);
            assertEquals(Math.atan(x * 3), GeoMath.atan(x * 3), 1e-12);
        }
        assertTrue(Double.isNaN(GeoMath.asin(1.000001)));
    }
}
