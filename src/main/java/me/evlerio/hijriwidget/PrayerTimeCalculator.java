package me.evlerio.hijriwidget;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Computes the day's prayer times from the sun's position at a latitude and longitude, in the
 * device's default time zone (daylight saving included). Times come back in the order Fajr,
 * Sunrise, Dhuhr, Asr, Sunset, Maghrib, Isha.
 */
class PrayerTimeCalculator {

    /** Method ids, see SalatConstants for the others. */
    static final int MAKKAH = 4;
    static final int CUSTOM = 6;
    /** Methods whose Dhuhr is published a few minutes after the sun's transit. */
    static final int DHUHR_OFFSET_METHOD = SalatConstants.MOROCCO;
    static final int DHUHR_OFFSET_METHOD_ALT = SalatConstants.INDONESIA;

    /** Index of Maghrib in the list of times. */
    static final int MAGHRIB = 5;
    private static final int SUNSET = 4;

    /** "HH:mm" */
    static final int TIME_FORMAT_24 = 0;
    /** "h:mm am" / "h:mm pm" */
    static final int TIME_FORMAT_12 = 1;

    /** Day for getSunsetTime, counted in days from today: today. */
    static final int CALCULATION_DATE = 0;

    /** Sun's altitude at sunrise and sunset: refraction plus the sun's semi-diameter. */
    private static final double SUNRISE_ANGLE = 0.833;

    /**
     * Per method id: Fajr angle, Isha angle, Isha minutes after Maghrib (0: Isha by angle) and
     * Maghrib angle (0: Maghrib at sunset).
     */
    private static final double[][] METHODS = {
            {16, 14, 0, 4},       // JAFARI
            {18, 18, 0, 0},       // KARACHI
            {15, 15, 0, 0},       // ISNA
            {18, 17, 0, 0},       // MWL
            {18.5, 0, 90, 0},     // MAKKAH, Umm al-Qura
            {19.5, 17.5, 0, 0},   // EGYPT
            {18, 17, 0, 0},       // CUSTOM, until its angles are set
            {17.7, 14, 0, 4.5},   // TEHRAN
            {20, 18, 0, 0},       // INDONESIA
            {18, 0, 90, 0},       // BAHRAIN_QATAR
            {16, 15, 0, 0},       // RUSSIA
            {18, 17.5, 0, 0},     // KUWAIT
            {18, 17, 0, 0},       // GERMANY
            {18, 17, 0, 0},       // SOUTH_AFRICA
            {12, 12, 0, 0},       // UOIF
            {19, 17, 0, 0},       // MOROCCO
    };

    private double fajrAngle;
    private double ishaAngle;
    private double ishaInterval;
    private double maghribAngle;
    private int asrJuristic = SalatConstants.SHAFII;
    private int highLatitudeAdjustment = SalatConstants.ANGLE_NONE;
    private int timeFormat = TIME_FORMAT_24;
    private int[] timeOffsets = new int[7];

    PrayerTimeCalculator() {
        setCalculationMethod(MAKKAH);
    }

    /** Loads the method's angles and clears the time offsets; an unknown id gives Makkah. */
    void setCalculationMethod(int method) {
        double[] p = METHODS[method >= 0 && method < METHODS.length ? method : MAKKAH];
        fajrAngle = p[0];
        ishaAngle = p[1];
        ishaInterval = p[2];
        maghribAngle = p[3];
        timeOffsets = new int[7];
    }

    void setAsrJuristic(int asrJuristic) {
        this.asrJuristic = asrJuristic;
    }

    void setHighLatitudeAdjustment(int highLatitudeAdjustment) {
        this.highLatitudeAdjustment = highLatitudeAdjustment;
    }

    void setFajrAngle(double angle) {
        fajrAngle = angle;
    }

    /** Isha by the sun's angle below the horizon. */
    void setIshaAngle(double angle) {
        ishaAngle = angle;
        ishaInterval = 0;
    }

    /** Isha a fixed number of minutes after Maghrib. */
    void setIshaInterval(double minutes) {
        ishaInterval = minutes;
    }

    /** Minutes added to each of the seven times, in list order. */
    void setTimeOffsets(int[] offsets) {
        timeOffsets = offsets.clone();
    }

    void setTimeFormat(int timeFormat) {
        this.timeFormat = timeFormat;
    }

    ArrayList<String> getTodayPrayerTimes(double latitude, double longitude) {
        return getPrayerTimes(Calendar.getInstance(), latitude, longitude);
    }

    /** Today's time at the given list index, such as MAGHRIB. */
    String getPrayerTime(int index, double latitude, double longitude) {
        return getTodayPrayerTimes(latitude, longitude).get(index);
    }

    /** Sunset on the day that many days from today. */
    String getSunsetTime(int daysFromToday, double latitude, double longitude) {
        Calendar date = Calendar.getInstance();
        date.add(Calendar.DATE, daysFromToday);
        return getPrayerTimes(date, latitude, longitude).get(SUNSET);
    }

    /** The seven times on the date's year, month and day. */
    ArrayList<String> getPrayerTimes(Calendar date, double latitude, double longitude) {
        int year = date.get(Calendar.YEAR);
        int month = date.get(Calendar.MONTH);
        int day = date.get(Calendar.DAY_OF_MONTH);
        Calendar noon = new GregorianCalendar(TimeZone.getDefault());
        noon.clear();
        noon.set(year, month, day, 12, 0);
        double zone = TimeZone.getDefault().getOffset(noon.getTimeInMillis()) / 3600000.0;

        double[] times = computeTimes(julianDay(year, month + 1, day), zone, latitude, longitude);
        ArrayList<String> result = new ArrayList<>();
        for (int i = 0; i < times.length; i++) {
            result.add(format(times[i] + timeOffsets[i] / 60.0));
        }
        return result;
    }

    /** Local clock hours of the seven times. */
    private double[] computeTimes(double jd0, double zone, double lat, double lng) {
        double[] t = {5, 6, 12, 13, 18, 18, 18};
        // The sun's position is taken at each time's estimate; two passes settle it to seconds.
        for (int pass = 0; pass < 2; pass++) {
            double[] next = new double[7];
            next[0] = timeAtAltitude(-fajrAngle, t[0], true, jd0, zone, lat, lng);
            next[1] = timeAtAltitude(-SUNRISE_ANGLE, t[1], true, jd0, zone, lat, lng);
            next[2] = transit(t[2], jd0, zone, lng);
            double decl = sunPosition(jd0 + (t[3] - zone) / 24)[0];
            int shadow = asrJuristic == SalatConstants.HANAFI ? 2 : 1;
            double asrAltitude = Math.toDegrees(Math.atan(1 / (shadow + Math.tan(Math.toRadians(Math.abs(lat - decl))))));
            next[3] = timeAtAltitude(asrAltitude, t[3], false, jd0, zone, lat, lng);
            next[4] = timeAtAltitude(-SUNRISE_ANGLE, t[4], false, jd0, zone, lat, lng);
            next[5] = maghribAngle > 0 ? timeAtAltitude(-maghribAngle, t[5], false, jd0, zone, lat, lng) : next[4];
            next[6] = ishaInterval > 0 ? next[5] + ishaInterval / 60
                    : timeAtAltitude(-ishaAngle, t[6], false, jd0, zone, lat, lng);
            t = next;
        }
        adjustHighLatitudes(t);
        return t;
    }

    /**
     * Where twilight lasts longer than the chosen share of the night (sunset to sunrise), Fajr,
     * Maghrib and Isha by angle are moved to that share from sunrise or sunset.
     */
    private void adjustHighLatitudes(double[] t) {
        if (highLatitudeAdjustment == SalatConstants.ANGLE_NONE) {
            return;
        }
        double night = 24 - (t[4] - t[1]);
        double fajrPortion = night * nightShare(fajrAngle);
        if (t[1] - t[0] > fajrPortion) {
            t[0] = t[1] - fajrPortion;
        }
        if (maghribAngle > 0 && t[5] - t[4] > night * nightShare(maghribAngle)) {
            t[5] = t[4] + night * nightShare(maghribAngle);
        }
        double ishaPortion = night * nightShare(ishaAngle);
        if (ishaInterval <= 0 && t[6] - t[4] > ishaPortion) {
            t[6] = t[4] + ishaPortion;
        }
    }

    private double nightShare(double angle) {
        if (highLatitudeAdjustment == SalatConstants.MID_NIGHT) {
            return 1 / 2.0;
        }
        if (highLatitudeAdjustment == SalatConstants.ONE_SEVENTH) {
            return 1 / 7.0;
        }
        return angle / 60;
    }

    /** Local clock hour of the sun's transit near the estimate. */
    private static double transit(double estimate, double jd0, double zone, double lng) {
        double equationOfTime = sunPosition(jd0 + (estimate - zone) / 24)[1];
        return 12 + zone - lng / 15 - equationOfTime;
    }

    /**
     * Local clock hour at which the sun stands at the altitude (degrees, negative below the
     * horizon), before or after transit. Where it never gets there, the nearest point is used:
     * solar midnight or noon.
     */
    private static double timeAtAltitude(double altitude, double estimate, boolean beforeNoon,
                                         double jd0, double zone, double lat, double lng) {
        double[] sun = sunPosition(jd0 + (estimate - zone) / 24);
        double decl = Math.toRadians(sun[0]);
        double phi = Math.toRadians(lat);
        double cosH = (Math.sin(Math.toRadians(altitude)) - Math.sin(phi) * Math.sin(decl))
                / (Math.cos(phi) * Math.cos(decl));
        double hours = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, cosH)))) / 15;
        double noon = 12 + zone - lng / 15 - sun[1];
        return beforeNoon ? noon - hours : noon + hours;
    }

    /** Sun's declination (degrees) and equation of time (hours) at a Julian day. */
    private static double[] sunPosition(double jd) {
        double d = jd - 2451545.0;
        double meanAnomaly = Math.toRadians(357.529 + 0.98560028 * d);
        double meanLongitude = normalize(280.459 + 0.98564736 * d, 360);
        double eclipticLongitude = Math.toRadians(meanLongitude + 1.915 * Math.sin(meanAnomaly)
                + 0.020 * Math.sin(2 * meanAnomaly));
        double obliquity = Math.toRadians(23.439 - 0.00000036 * d);
        double rightAscension = normalize(Math.toDegrees(Math.atan2(
                Math.cos(obliquity) * Math.sin(eclipticLongitude), Math.cos(eclipticLongitude))), 360) / 15;
        double declination = Math.toDegrees(Math.asin(Math.sin(obliquity) * Math.sin(eclipticLongitude)));
        double equationOfTime = normalize(meanLongitude / 15 - rightAscension + 12, 24) - 12;
        return new double[]{declination, equationOfTime};
    }

    /** Julian day at 0h UT of a Gregorian date, month 1 to 12. */
    private static double julianDay(int year, int month, int day) {
        if (month <= 2) {
            year -= 1;
            month += 12;
        }
        int century = year / 100;
        int leap = 2 - century + century / 4;
        return Math.floor(365.25 * (year + 4716)) + Math.floor(30.6001 * (month + 1)) + day + leap - 1524.5;
    }

    private static double normalize(double value, double range) {
        return value - range * Math.floor(value / range);
    }

    private String format(double hours) {
        int minutes = (int) Math.round(normalize(hours, 24) * 60) % 1440;
        int hour = minutes / 60;
        if (timeFormat == TIME_FORMAT_12) {
            return String.format(Locale.US, "%d:%02d %s", hour % 12 == 0 ? 12 : hour % 12, minutes % 60,
                    hour < 12 ? "am" : "pm");
        }
        return String.format(Locale.US, "%02d:%02d", hour, minutes % 60);
    }
}
