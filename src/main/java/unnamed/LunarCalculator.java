package unnamed;

import java.util.Calendar;

/**
 * Utility methods for lunar phase and position.
 */
public final class LunarCalculator
{
    /**
     * Finds the lunar phase as a fraction of 1.
     *
     * @param t Julian day.
     *
     * @return Current phase.
     */
    public static double phaseFraction(final double t)
    {
        /* Length of the full lunar phase cycle, in days. */
        final double length = 29.53059;

        // Counts phase cycles elapsed since Julian day 1721088.5. The whole part is the cycle
        // count, and only the fractional part is kept.
        double phase = (t - 1721088.5) / length;
        // The quarter-cycle offset sets where 0 falls in the cycle. The thresholds in phaseIndex
        // depend on this position, so change both together.
        phase += 0.25;

        // Math.floor, unlike an int cast, keeps the result in [0, 1) for days before the reference
        // as well: -0.3 gives floor -1 and fraction 0.7.
        final double fix = Math.floor(phase);

        return phase - fix;
    }

    /**
     * Gets a number representing the lunar phase.
     *
     * @param t Julian day to use.
     * @return Phase index.
     */
    public static int phaseIndex(final double t)
    {
        // The result is always 0..7. Each index k spans 2/16 of the cycle centred on k/8.
        // For example, fraction 0.25 plus 1/16 is 0.3125, which is below 6/16 and gives 2.
        final double fraction = LunarCalculator.phaseFraction(t);
        double phase = fraction + (1 / 16.0);

        // index 0 also takes the last 1/16 of the cycle
        if (phase < (2 / 16.) || phase >= 1)
        {
            return 0;
        }

        if (phase < (4 / 16.))
        {
            return 1;
        }

        if (phase < (6 / 16.))
        {
            return 2;
        }

        if (phase < (8 / 16.))
        {
            return 3;
        }

        if (phase < (10 / 16.))
        {
            return 4;
        }

        if (phase < (12 / 16.))
        {
            return 5;
        }

        if (phase < (14 / 16.))
        {
            return 6;
        }

        return 7;
    }

    // ***************************************************************************
    // * Frequently Used Functions
    // ***************************************************************************
    /**
     * Gets longitude of the Moon.
     *
     * @param t julian centuries
     * @return longitude of the Moon
     */
    private static double moonLongitude(double t)
    {
        double moon_long;

        // The series coefficients are in degrees, so every sine argument is converted here.
        final double RadiansPerDegree = Math.PI / 180.0;

        // The result is in degrees and is not reduced to 0..360; it grows by about 481268 per
        // century of t. Callers in this class only pass it through sin and cos, so no reduction is
        // needed there.
        moon_long
            = (218.3166544 + 481267.8813 * t + 6.29 * Math.sin((134.9 + 477198.85
                    * t) * RadiansPerDegree) - 1.27 * Math.sin((259.2 - 413335.38
                    * t) * RadiansPerDegree) + 0.66 * Math.sin((235.7 + 890534.23
                    * t) * RadiansPerDegree) + 0.21 * Math.sin((269.9 + 954397.70
                    * t) * RadiansPerDegree) - 0.19 * Math.sin((357.5 + 35999.05
                    * t) * RadiansPerDegree) - 0.11 * Math.sin((186.6 + 966404.05
                    * t) * RadiansPerDegree));

        return moon_long;
    }

    // ============== Moon Latitude ===============////////
    private static double moonLatitude(double t)
    {
        double moon_lat;

        final double RadiansPerDegree = Math.PI / 180.0;

        // Latitude in degrees. The amplitudes bound it to at most 5.13 + 0.28 + 0.28 + 0.17 = 5.86
        // either side of zero.
        moon_lat
            = (5.13 * Math.sin((93.3 + 483202.03 * t) * RadiansPerDegree) + 0.28 * Math.sin((228.2 + 960400.87
                    * t) * RadiansPerDegree) - 0.28 * Math.sin((318.3 + 6003.18
                    * t) * RadiansPerDegree) - 0.17 * Math.sin((217.6 - 407332.20
                    * t) * RadiansPerDegree));

        return moon_lat;
    }

    // =============== Moon Declination =============///////
    private static double moonDeclination(double t)
    {
        double moon_long;
        double moon_lat;
        double moon_dec;

        final double RadiansPerDegree = Math.PI / 180.0;
        moon_lat = moonLatitude(t);
        moon_long = moonLongitude(t);
        // Combines latitude and longitude into declination, in degrees. The 0.3978 and 0.9175
        // factors must match the pair used in moonRightAscension.
        moon_dec
            = GeoMath.asin(0.3978 * Math.cos(moon_lat
                    * RadiansPerDegree) * Math.sin(moon_long * RadiansPerDegree) + 0.9175 * Math.sin(moon_lat
                    * RadiansPerDegree)) * 180.0 / Math.PI;
        return moon_dec;
    }

    // ===============Moon RightAcension ==============/////
    private static double moonRightAscension(double t)
    {
        final double RadiansPerDegree = Math.PI / 180.0;
        double x
            = Math.cos(RadiansPerDegree * moonLatitude(t)) * Math.cos(RadiansPerDegree
                    * moonLongitude(t));
        double y
            = (0.9175 * Math.cos(moonLatitude(t) * RadiansPerDegree) * Math.sin(moonLongitude(t)
                    * RadiansPerDegree)) - (0.3978 * Math.sin(moonLatitude(t)
                    * RadiansPerDegree));
        // arctan of y / x covers only half a circle, so the tests below move the angle into the
        // quadrant of (x, y). Example: y < 0, x > 0 and arctan -30 gives 330 degrees, which is 22
        // hours after dividing by 15.
        double moon_ra = GeoMath.atan(y / x) * 180.0 / Math.PI;
        if (y > 0 && x < 0)
        {
            moon_ra += 180;
        }

        if (y < 0 && x > 0)
        {
            moon_ra += 360;
        }

        if (y < 0 && x < 0)
        {
            moon_ra += 180;
        }

        // Converts degrees to hours (15 degrees per hour), folded into one 24-hour day.
        moon_ra /= 15.0;
        moon_ra = GeoUtils.modulo(moon_ra, 24);
        return moon_ra;
    }

    private static double moonHourAngle(double longitude, double t)
    {
        double hourAngle;
        // Julian days begin at noon, so adding 0.5 makes the fraction count from midnight: t =
        // 2451545.25 gives 0.75, which is 18 hours.
        double midnight_fraction = (t + 0.5 - Math.floor(t + 0.5)) * 24;
        // moonRightAscension takes the value from getJulianCenturies, not the Julian day t.
        double jc = TimeInfo.getJulianCenturies(t);
        double midnight_siderealtime = TimeInfo.getSiderealTimeHours(t);

        // Callers use the result as the hour angle in degrees. Longitude is added, so east counts
        // as positive.
        hourAngle
            = GeoUtils.modulo((midnight_siderealtime + midnight_fraction - moonRightAscension(jc)) * 15.0 + longitude, 360);

        return hourAngle;
    }

    // ============ Azimuth ===========
    public static double moonAzimuth(double longitude, double latitude, double t)
    {
        double azimuth;
        double denominator;
        double ha;
        double jc;

        final double RadiansPerDegree = Math.PI / 180.0;
        ha = moonHourAngle(longitude, t);
        jc = TimeInfo.getJulianCenturies(t);

        // The sign of this denominator, not just the quotient, decides the half-circle of the
        // azimuth. That is why it is kept separately for the test below.
        denominator = Math.sin(moonDeclination(jc) * RadiansPerDegree) * Math.cos(latitude
            * RadiansPerDegree) - Math.cos(moonDeclination(jc) * RadiansPerDegree)
            * Math.cos(ha * RadiansPerDegree) * Math.sin(latitude * RadiansPerDegree);

        azimuth = GeoMath.atan(((-Math.sin(ha * RadiansPerDegree) * Math.cos(moonDeclination(jc)
                    * RadiansPerDegree)) / denominator)) * 180.0 / Math.PI;

        if (denominator < 0)
        {
            azimuth += 180;
        }

        // Folds the quadrant-corrected angle back into 0..360 degrees.
        azimuth = GeoUtils.modulo(azimuth, 360);

        return azimuth;
    }

    // ============ Altitude ===========///////
    public static double moonAltitude(double longitude, double latitude, double t)
    {
        double alt;
        double ha;
        double jc;

        final double RadiansPerDegree = Math.PI / 180.0;
        ha = moonHourAngle(longitude, t);
        jc = TimeInfo.getJulianCenturies(t);

        // Altitude from latitude, declination and hour angle, all converted to radians. The
        // arcsine result is returned in degrees.
        alt
            = GeoMath.asin(Math.sin(latitude * RadiansPerDegree) * Math.sin(moonDeclination(jc)
                    * RadiansPerDegree) + Math.cos(latitude * RadiansPerDegree) * Math.cos(moonDeclination(jc)
                    * RadiansPerDegree) * Math.cos(ha * RadiansPerDegree)) * 180.0 / Math.PI;

        return alt;
    }

    /**
     * Finds the time at which the Moon rises, transits or sets today.
     *
     * @param longitude longitude of the observer, east positive
     * @param latitude latitude of the observer
     * @param altitude altitude of the Moon that counts as rising or setting
     * @param riseOrSet 1 for rise time, 2 for transit time or 3 for set time
     *
     * @return Time in hours, or -1 if riseOrSet is not recognised.
     */
    public static double moonRiseSetTime(final double longitude,
        final double latitude, final double altitude, final int riseOrSet)
    {
        new TimeInfo();

        // ================= Moon Start =======================////////
        final double Today = TimeInfo.getJulianDayMidnight();
        // Positions at the previous, current and next midnight give the three points that
        // AstroCalc.interpolate uses in the refinement loop.
        final double jc_Start = TimeInfo.getJulianCenturies(Today - 1);
        final double ra_Start = moonRightAscension(jc_Start);
        final double dec_Start = moonDeclination(jc_Start);

        // ================== Moon Today ======================///////
        final double jc_Today = TimeInfo.getJulianCenturies(Today);
        double ra_Today = moonRightAscension(jc_Today);
        final double dec_Today = moonDeclination(jc_Today);

        // ================== Moon End =======================////////
        final double jc_End = TimeInfo.getJulianCenturies(Today + 1);
        double ra_End = moonRightAscension(jc_End);
        final double dec_End = moonDeclination(jc_End);
        // Right ascension falls back from 24 to 0 hours once a month; the interpolation needs it
        // to run on.
        if (ra_Today < ra_Start) ra_Today += 24;
        if (ra_End < ra_Today) ra_End += 24;

        // If the Moon never reaches the given altitude today, this method returns pt3 without
        // setting it.
        final Point3D pt3 = new Point3D();

        // sidereal time at midnight, in degrees
        final double gmst = TimeInfo.getSiderealTimeHours(Today) * 15.0;

        // ===============DeltaT Estimate======================
        // get the current year
        int YYYY = Calendar.getInstance().get(Calendar.YEAR);
        //  find the year fraction
        double decimalYear = 0;

        // get the current julian date
        final double jd = TimeInfo.getJulianDay();
        //  get the julian date for this year
        final double jd_year = TimeInfo.getJulianDayOfYearStart();
        //  divide julian date by the number of days in the year, add the year
        if ((YYYY % 4) == 0) //  leap years are divisible by 4
        {
            // The year comes from the device clock and is made decimal. A 2024 date with jd -
            // jd_year = 183 gives 2024 + 183/366, about 2024.5.
            decimalYear = YYYY + (jd - jd_year) / (double) (366);
        }
        else
        {
            decimalYear = YYYY + (jd - jd_year) / (double) (365);
        }

        // Centuries from 2000: 2024.5 gives 0.245.
        double tt = (decimalYear - 2000) / 100;

        double DeltaT = 0;

        // DeltaT is in seconds. The 0.37 term is zero at 2100, so both branches meet there. For
        // 2024.5 the sum is 102 + 24.99 + 1.52 - 27.94, about 100.6 s.
        if (decimalYear < 2100)
        {
            DeltaT
                = 102 + (tt * 102) + (tt * 25.3 * tt) + 0.37 * (decimalYear - 2100);
        }
        else
        {
            DeltaT = 102 + (tt * 102) + (tt * 25.3 * tt);
        }

        // Only today's declination feeds the visibility test and the first estimates. y below is
        // the cosine of the hour angle; outside -1..1, the Moon stays above or below the altitude
        // all day.
        final double decRad = Math.toRadians(dec_Today);
        final double latc = Math.toRadians(latitude);

        double y;
        final double h = Math.toRadians(altitude);

        // Check that the object is not always up or always down.
        if (!((y = (Math.sin(h) - Math.sin(latc) * Math.sin(decRad))
                / (Math.cos(latc) * Math.cos(decRad))) > 1.0)
            && !(y < -1.0))
        {
            // hour angle for rise or set in degrees
            final double ha = Math.toDegrees(GeoMath.acos(y));

            // first estimates, as fractions of a day
            double transit = ((ra_Today * 15) - longitude - gmst) / 360;
            // Rise and set sit the same hour angle either side of transit, all as fractions of a
            // day.
            double rise = transit - (ha / 360);
            double set = transit + (ha / 360);

            // Each estimate is moved by at most one day, so it must start within one day of 0..1.
            // Exactly 1.0 is left as is.
            if (transit > 1.0)
            {
                transit -= 1.0;
            }
            else if (transit < 0.0)
            {
                transit += 1.0;
            }

            if (rise > 1.0)
            {
                rise -= 1.0;
            }
            else if (rise < 0.0)
            {
                rise += 1.0;
            }

            if (set > 1.0)
            {
                set -= 1.0;
            }
            else if (set < 0.0)
            {
                set += 1.0;
            }

            // refine the estimates with the interpolated position of the Moon
            for (int i = 0; i < 2; i++)
            {
                // Two fixed passes, with no convergence test. Sidereal time advances 360.985647
                // degrees per solar day, and DeltaT / 86400 turns seconds into the day fraction
                // used for interpolation.
                double siderealRise = AstroCalc.wrapAngle(gmst + rise * 360.985647, 360);
                double timeRise = rise + DeltaT / 86400;
                double raRise = AstroCalc.interpolate(timeRise, ra_Start, ra_Today, ra_End);
                double decRise = AstroCalc.interpolate(timeRise, dec_Start, dec_Today, dec_End);
                double haRise = siderealRise + longitude - raRise * 15.0;
                Point horizontalRise = AstroCalc.equatorialToHorizontal(haRise / 15.0, decRise, latitude);
                // Moves rise by the altitude error divided by the rate of altitude change per day.
                rise += (horizontalRise.y - altitude)
                    / (360.0 * Math.cos(Math.toRadians(decRise)) * Math.cos(latc) * Math.sin(Math.toRadians(haRise)));

                // Moves transit so that the hour angle, taken in -180..180, approaches zero.
                transit += -(AstroCalc.wrapAngle(gmst + transit * 360.985647 + longitude
                    - AstroCalc.interpolate(transit + DeltaT / 86400, ra_Start, ra_Today, ra_End) * 15.0 + 180, 360) - 180) / 360.0;

                double siderealSet = AstroCalc.wrapAngle(gmst + set * 360.985647, 360);
                double timeSet = set + DeltaT / 86400;
                double raSet = AstroCalc.interpolate(timeSet, ra_Start, ra_Today, ra_End);
                double decSet = AstroCalc.interpolate(timeSet, dec_Start, dec_Today, dec_End);
                double haSet = siderealSet + longitude - raSet * 15.0;
                Point horizontalSet = AstroCalc.equatorialToHorizontal(haSet / 15.0, decSet, latitude);
                set += (horizontalSet.y - altitude)
                    / (360.0 * Math.cos(Math.toRadians(decSet)) * Math.cos(latc) * Math.sin(Math.toRadians(haSet)));
            }

            // Day fractions become hours. They are not folded again after refinement.
            pt3.xCoord = rise * 24.0;
            pt3.zCoord = set * 24.0;
            pt3.yCoord = transit * 24.0;
        }

        // xCoord holds rise, yCoord holds transit and zCoord holds set.
        if (riseOrSet == 1)
        {
            return pt3.xCoord;
        }

        if (riseOrSet == 2)
        {
            return pt3.yCoord;
        }

        if (riseOrSet == 3)
        {
            return pt3.zCoord;
        }

        return -1.0;
    }
}
