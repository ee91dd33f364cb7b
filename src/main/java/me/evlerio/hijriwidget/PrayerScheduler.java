/*
 * Configures one static PrayerTimeCalculator, shared by every PrayerScheduler instance, from the
 * SalatTimeWidget preferences. It then asks that calculator for lists of prayer-time strings at
 * the coordinates saved in the SunSet preferences. applySettings must run before the getters.
 * Because the calculator is shared, settings applied by one caller stay in effect for every later
 * caller until they are applied again.
 */
package me.evlerio.hijriwidget;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

class PrayerScheduler {

    /**
     * Static, so every instance reads and changes the same calculator state.
     */
    private static final PrayerTimeCalculator calculator = new PrayerTimeCalculator();

    /**
     * Unset coordinates fall back to 0.0.
     */
    private static double getSunsetLatitude(Context context) {
        return PrefUtils.getDouble(context.getSharedPreferences("me.evlerio.hijriwidget.SunSet", Context.MODE_PRIVATE),
                "m_sunset_latitude", 0.0);
    }

    private static double getSunsetLongitude(Context context) {
        return PrefUtils.getDouble(context.getSharedPreferences("me.evlerio.hijriwidget.SunSet", Context.MODE_PRIVATE),
                "m_sunset_longitude", 0.0);
    }

    private static void applyAsrSetting(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("me.evlerio.hijriwidget.SalatTimeWidget", Context.MODE_PRIVATE);
        // Defaults to SHAFII when no choice was saved.
        int asrId = PrefUtils.getInt(prefs, "asr_choosed_id", SalatConstants.SHAFII);
        calculator.setAsrJuristic(asrId);
    }

    /**
     * The extra settings below are applied after setCalculationMethod, on top of the chosen
     * method. Custom angles default to 0.0 if never saved.
     */
    private void applyMethodSetting(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("me.evlerio.hijriwidget.SalatTimeWidget", Context.MODE_PRIVATE);
        int methodId = PrefUtils.getInt(prefs, "method_choosed_id", PrayerTimeCalculator.MAKKAH);
        calculator.setCalculationMethod(methodId);

        if (methodId == PrayerTimeCalculator.CUSTOM) {
            double fajrAngle = PrefUtils.getDouble(prefs, "fajr_custom_angle", 0.0);
            calculator.setFajrAngle(fajrAngle);
            double ishaAngle = PrefUtils.getDouble(prefs, "isha_custom_angle", 0.0);
            calculator.setIshaAngle(ishaAngle);
        }

        if (methodId == PrayerTimeCalculator.MAKKAH) {
            applyTwilightAngle(context);
        }

        if (methodId == PrayerTimeCalculator.DHUHR_OFFSET_METHOD || methodId == PrayerTimeCalculator.DHUHR_OFFSET_METHOD_ALT) {
            // Delay Dhuhr by five minutes
            calculator.setTimeOffsets(new int[]{0, 0, 5, 0, 0, 0, 0});
        }
    }

    private static void applyAngleSetting(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("me.evlerio.hijriwidget.SalatTimeWidget", Context.MODE_PRIVATE);
        // Defaults to ANGLE_NONE when nothing was saved.
        int angleId = PrefUtils.getInt(prefs, "angle_choosed_id", SalatConstants.ANGLE_NONE);
        calculator.setHighLatitudeAdjustment(angleId);
    }

    // Isha interval after Maghrib: 120 minutes in Ramadan (Hijri month 9), otherwise 90
    private static void applyTwilightAngle(Context context) {
        int month = HijriDateHelper.getHijriMonthNumber(context);
        if (month == 9) {
            calculator.setIshaInterval(120.0);
        } else {
            calculator.setIshaInterval(90.0);
        }
    }

    private static void resetAdjustments() {
        calculator.setTimeFormat(PrayerTimeCalculator.TIME_FORMAT_24);
    }

    /**
     * Settings are applied in a fixed order: Asr rule, calculation method, high-latitude rule,
     * then time format.
     */
    void applySettings(Context context) {
        applyAsrSetting(context);
        applyMethodSetting(context);
        applyAngleSetting(context);
        resetAdjustments();
    }

    /**
     * Formats the current time as H:mm and parses it back, giving the milliseconds from the epoch
     * to that wall-clock time on the epoch day in the default time zone, with seconds dropped. In
     * a UTC zone at 14:07 the result is 14 × 3,600,000 + 7 × 60,000 = 50,820,000. Returns 0 if
     * parsing fails.
     */
    long currentTimeOfDay() {
        SimpleDateFormat sdf = new SimpleDateFormat("H:mm", Locale.US);
        String currentTimeString = sdf.format(Calendar.getInstance().getTime());
        long ts = 0;
        try {
            Date date = sdf.parse(currentTimeString);
            ts = Objects.requireNonNull(date).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return ts;
    }

    /**
     * Uses the calculator's own today method rather than an offset calendar.
     */
    ArrayList<String> getTodayTimes(Context context) {
        return calculator.getTodayPrayerTimes(getSunsetLatitude(context), getSunsetLongitude(context));
    }

    ArrayList<String> getTimesForDayOffset(Context context, int offset) {
        // Counts from the current date on each call, so a process that lives past midnight moves on.
        Calendar calendar = Calendar.getInstance();
        // add handles month and year rollover, and a negative offset gives earlier days.
        calendar.add(Calendar.DATE, offset);
        return calculator.getPrayerTimes(calendar, getSunsetLatitude(context), getSunsetLongitude(context));
    }

    ArrayList<String> getTomorrowTimes(Context context) {
        return getTimesForDayOffset(context, 1);
    }
}
