/*
 * Computes the sun's azimuth, its altitude and the time it crosses a given altitude, from a Julian
 * day and the observer's position. Mean longitude and mean anomaly give the true longitude, which
 * with the obliquity gives declination and right ascension. hourAngleAtLongitude combines right
 * ascension with sidereal time and longitude. Angles are in degrees and converted to radians for
 * the trig calls.
 */
package unnamed;

final class SolarCalculator {
    public SolarCalculator() { }

    private static double sunMeanLongitude(final double jd) {
        // Days are counted from 2451545.0, and the mean longitude advances 0.9856474 degrees per
        // day.
        return GeoUtils.modulo(280.46 + (jd - 2451545.0) * 0.9856474, 360);
    }

    private static double sunMeanAnomaly(final double jd) {
        return GeoUtils.modulo(357.528 + (jd - 2451545.0) * 0.9856003, 360);
    }

    private static double sunTrueLongitude(final double jd) {
        final double TO_RAD = 0.017453292519943295;
        // Adds two sine terms of the mean anomaly to the mean longitude.
        return sunMeanLongitude(jd) + 1.915 * Math.sin(sunMeanAnomaly(jd) * TO_RAD) + 0.02 * Math.sin(2.0 * sunMeanAnomaly(jd) * TO_RAD);
    }

    private static double obliquity(final double jd) {
        return 23.439 - (jd - 2451545.0) * 4.0E-7;
    }

    private static double solarDeclination(final double jd) {
        final double TO_RAD = 0.017453292519943295;
        return GeoMath.asin(Math.sin(obliquity(jd) * TO_RAD) * Math.sin(sunTrueLongitude(jd) * TO_RAD)) * 180.0 / Math.PI;
    }

    private static double hourAngleAtLongitude(final double lon, final double jd) {
        // Julian days start at noon, so the fraction of jd + 0.5 is the civil day: jd 2451545.25
        // gives 0.75, that is 18 hours.
        final double univTime = 24.0 * (jd + 0.5 - Math.floor(jd + 0.5));
        final double siderealTime = univTime + TimeInfo.getSiderealTimeHours(jd);
        final double TO_RAD = 0.017453292519943295;
        final double eqminx = GeoUtils.modulo(GeoMath.atan(Math.cos(obliquity(jd) * TO_RAD) * Math.tan(sunTrueLongitude(jd) * TO_RAD)) * 180.0 / Math.PI, 90);
        // quadrant of the true longitude, in hours of right ascension
        final int k = (int)Math.floor(sunTrueLongitude(jd) / 90.0);
        // The arctangent only yields an angle within one quadrant, so 6 hours per quadrant of the
        // true longitude are added; 100 degrees gives k = 1, adding 6 hours.
        final double raAngle = eqminx / 15.0 + k * 6;
        final double raTimeInDay = GeoUtils.modulo(raAngle, 24);
        return GeoUtils.modulo(15.0 * (siderealTime - raTimeInDay) + lon, 360);
    }

    static double azimuth(final double lon, final double lat, final double jd) {
        double Ax = 0.0;
        final double hourAngle = hourAngleAtLongitude(lon, jd);
        final double TO_RAD = 0.017453292519943295;
        final double numerator = Math.sin(hourAngle * TO_RAD) * Math.cos(solarDeclination(jd) * TO_RAD);
        final double denominator = Math.sin(solarDeclination(jd) * TO_RAD) * Math.cos(lat * TO_RAD) - Math.cos(solarDeclination(jd) * TO_RAD) * Math.cos(hourAngle * TO_RAD) * Math.sin(lat * TO_RAD);
        Ax = 180.0 * GeoMath.atan(-numerator / denominator) / Math.PI;
        // The sign of the denominator picks the half-plane the arctangent alone cannot tell apart.
        if (denominator < 0.0) {
            Ax += 180.0;
        }
        return GeoUtils.modulo(Ax, 360);
    }

    static double altitude(final double lon, final double lat, final double jd) {
        final double hourAngle = hourAngleAtLongitude(lon, jd);
        final double TO_RAD = 0.017453292519943295;
        final double delta = solarDeclination(jd);
        return 180.0 * GeoMath.asin(Math.sin(lat * TO_RAD) * Math.sin(delta * TO_RAD) + Math.cos(lat * TO_RAD) * Math.cos(delta * TO_RAD) * Math.cos(hourAngle * TO_RAD)) / Math.PI;
    }

    static double sunEventTime(final double alt, final boolean sunrise, final double lat, final double jd) {
        final double TO_RAD = 0.017453292519943295;
        final double lMean = sunMeanLongitude(jd);
        final double e = -460.0 * Math.sin((lMean + 79.5) * Math.PI / 180.0) + 592.0 * Math.sin(lMean * 2.0 * Math.PI / 180.0);
        final double equationOfTime = e / 3600.0;
        final double delta = solarDeclination(jd);
        final double cosHourAngle = (Math.sin(alt * TO_RAD) - Math.sin(lat * TO_RAD) * Math.sin(delta * TO_RAD)) / (Math.cos(lat * TO_RAD) * Math.cos(delta * TO_RAD));
        // the sun never reaches this altitude on that day
        if (Math.abs(cosHourAngle) > 1.0) {
            return -1.0;
        }
        // Hour angle converted to hours at 15 degrees per hour; with t = 6, sunrise is 6 -
        // equationOfTime and sunset 18 - equationOfTime, and longitude plays no part.
        final double t = 180.0 * GeoMath.acos(cosHourAngle) / Math.PI / 15.0;
        if (sunrise) {
            return 12.0 - t - equationOfTime;
        }
        return t + 12.0 - equationOfTime;
    }
}
