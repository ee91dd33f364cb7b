/*
 * Computes today's Hijri day, month and year from the device clock with UmmalquraCalendar, and
 * maps month indices to localized names from string resources. Each date method reads a day
 * correction of -2 to +2 from the configure activity's shared preferences and adds it to the
 * Gregorian day before converting. The sunset variants also read stored coordinates, get a sunset
 * time from PrayerTimeCalculator, and shift the clock so the Hijri date changes at sunset rather
 * than at midnight. Two scheduling methods set or cancel one-shot AlarmManager broadcasts to the
 * widget and receiver classes at the next midnight or sunset, and a group of converters rewrite
 * ASCII digits into other scripts.
 */
package me.evlerio.hijriwidget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.github.msarhan.ummalqura.calendar.UmmalquraCalendar;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * A package-private, static-only helper whose only fields are two constant arrays, so each call
 * re-reads the clock and preferences and needs nothing but a Context from its caller.
 */
class HijriDateHelper{

    /**
     * Uses Calendar.DAY_OF_WEEK for the current moment in the default time zone, which runs from 1
     * for Sunday to 7 for Saturday, and returns the matching weekday string resource; no Hijri day
     * correction or sunset shift applies here.
     */
    static String getWeekdayName(Context context){
        int day_of_week = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        String  dow = context.getString(R.string.sunday);
        switch (day_of_week){
            case 1:
                dow = context.getString(R.string.sunday);
                break;
            case 2:
                dow = context.getString(R.string.monday);
                break;
            case 3:
                dow = context.getString(R.string.tuesday);
                break;
            case 4:
                dow = context.getString(R.string.wednesday);
                break;
            case 5:
                dow = context.getString(R.string.thursday);
                break;
            case 6:
                dow = context.getString(R.string.friday);
                break;
            case 7:
                dow = context.getString(R.string.saturday);
                break;
        }

        return dow;

    }

    /**
     * getAppWidgetIds returns the ids of every placed instance of the given provider and an empty
     * array when there are none, so a non-zero length means at least one AnalogHijriWidget is on a
     * home screen.
     */
    static  boolean hasAnalogHijriWidget(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(context, AnalogHijriWidget.class));
        return ids.length != 0;
    }
    /**
     * Same test as hasAnalogHijriWidget, for SalatTimeWidget instances.
     */
    static  boolean hasSalatTimeWidget(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(context, SalatTimeWidget.class));
        return ids.length != 0;
    }
    /**
     * Same test as hasAnalogHijriWidget, for HijriAppWidget instances.
     */
    static  boolean hasHijriAppWidget(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(context, HijriAppWidget.class));
        return ids.length != 0;
    }

    /**
     * Returns the Umm al-Qura day of month for the current local date after the day correction, so
     * the result changes at local midnight; getSunsetHijriDay is the variant that changes at
     * sunset.
     */
    static  int getHijriDay(Context context){
        //Set Hijri date
        int hijriDay;
        // day correction chosen in the widget settings
        int extraDay = 0;
        // "appwidget0_" defaults to true, which means no correction until the configure activity
        // stores false. After that the flags are tested in the order +1, -1, -2, +2, and the first
        // true one wins; if none is true the offset stays 0.
        SharedPreferences hijriPreferences = context.getSharedPreferences("me.evlerio.hijriwidget.HijriAppWidgetConfigureActivity", Context.MODE_PRIVATE);
        if (!PrefUtils.getBoolean(hijriPreferences, "appwidget0_", true)) {
            if (PrefUtils.getBoolean(hijriPreferences, "appwidget3_", false)) {
                extraDay = 1;
            }else if (PrefUtils.getBoolean(hijriPreferences, "appwidget_3_", false)) {
                extraDay = -1;
            }else if (PrefUtils.getBoolean(hijriPreferences, "appwidget_4_", false)) {
                extraDay = -2;
            }else if (PrefUtils.getBoolean(hijriPreferences, "appwidget4_", false)) {
                extraDay = 2;
            }
        }
        Calendar todayGrg = Calendar.getInstance();
        int todayG = todayGrg.get(Calendar.DAY_OF_MONTH);
        // The corrected day can fall outside the month, and the lenient GregorianCalendar
        // normalizes it. For example, 31 January with +2 becomes (January, 33), which is 2
        // February, and 1 March with -2 becomes (March, -1), which is 27 February in a non-leap
        // year.
        todayG += extraDay;
        int year = todayGrg.get(Calendar.YEAR);
        int month = todayGrg.get(Calendar.MONTH);
        // Only year, month and day are given, so the instant is local midnight of the corrected
        // date. That instant is what the Umm al-Qura calendar converts below.
        GregorianCalendar gc = new GregorianCalendar(year, month, todayG);
        UmmalquraCalendar hc = new UmmalquraCalendar();
        hc.setTime(gc.getTime());
        // Read after setTime, so DAY_OF_MONTH is the Hijri day of the corrected date, not the
        // Gregorian one.
        hijriDay = hc.get(Calendar.DAY_OF_MONTH);
        return hijriDay;
    }
    /**
     * Same result as getHijriDay, except the date rolls over at the sunset time computed for the
     * stored location instead of at midnight.
     */
    static  int getSunsetHijriDay(Context context) {
        //Set Hijri date
        int hijriDay;
        int extraDay = 0;
        SharedPreferences hijriPreferences = context.getSharedPreferences("me.evlerio.hijriwidget.HijriAppWidgetConfigureActivity", Context.MODE_PRIVATE);
        // This sunset variant tests the flags in a different order from getHijriDay: +2, then +1,
        // -1 and -2, with the first true flag winning.
        if (!PrefUtils.getBoolean(hijriPreferences, "appwidget0_", true)) {
            if (PrefUtils.getBoolean(hijriPreferences, "appwidget4_", false))
                extraDay = 2;
            else if (PrefUtils.getBoolean(hijriPreferences, "appwidget3_", false))
                extraDay = 1;
            else if (PrefUtils.getBoolean(hijriPreferences, "appwidget_3_", false))
                extraDay = -1;
            else if (PrefUtils.getBoolean(hijriPreferences, "appwidget_4_", false))
                extraDay = -2;
        }

        // Both coordinates default to 0 when they were never stored, so the sunset is then
        // computed for latitude 0 and longitude 0.
        SharedPreferences sunsetPrefs = context.getSharedPreferences("me.evlerio.hijriwidget.SunSet", Context.MODE_PRIVATE);
        double latitude = PrefUtils.getDouble(sunsetPrefs, "m_sunset_latitude", 0);
        double longitude = PrefUtils.getDouble(sunsetPrefs, "m_sunset_longitude", 0);
        // define location
        PrayerTimeCalculator ptc = new PrayerTimeCalculator();
        String mSunsetTimeString = ptc.getSunsetTime(PrayerTimeCalculator.CALCULATION_DATE, latitude, longitude);
        // Only the first two pieces are used, as hour and minute. A string without ':' throws
        // ArrayIndexOutOfBoundsException, and a piece left with no digits after stripping makes
        // parseInt throw NumberFormatException. For example, "18:05" gives hour 18 and minute 5.
        String[] times = mSunsetTimeString.split(":");
        times[0] = times[0].replaceAll("\\D+", "");
        times[1] = times[1].replaceAll("\\D+", "");
        // The lookahead keeps the last zero, so "00" becomes "0" rather than an empty string that
        // parseInt would reject.
        times[0] = times[0].replaceFirst("^0+(?!$)", "");
        times[1] = times[1].replaceFirst("^0+(?!$)", "");
        int sunsetHour = Integer.parseInt(times[0]);
        int sunsetMinute = Integer.parseInt(times[1]);

        // shift the clock so that the date rolls over at sunset
        Calendar todayGrg = Calendar.getInstance();
        // Together the two adds move the clock forward by 24 hours minus the sunset time. With a
        // sunset of 18:30 they add 5 hours and 30 minutes, so at 18:30 the shifted time is 00:00
        // of the next day and the date has advanced; before 18:30 the date is unchanged. With a
        // minute of 0 they add 23 - hour hours plus 60 minutes, which is exactly 24 - hour.
        todayGrg.add(Calendar.HOUR_OF_DAY, 23 - sunsetHour);
        todayGrg.add(Calendar.MINUTE, 60 - sunsetMinute);
        // From here the steps match getHijriDay, but they read the shifted date, so the extra day
        // offset is applied on top of the sunset rollover.
        int todayG = todayGrg.get(Calendar.DAY_OF_MONTH);
        todayG += extraDay;
        int year = todayGrg.get(Calendar.YEAR);
        int month = todayGrg.get(Calendar.MONTH);
        GregorianCalendar gc = new GregorianCalendar(year, month, todayG);
        UmmalquraCalendar hc = new UmmalquraCalendar();
        hc.setTime(gc.getTime());
        hijriDay = hc.get(Calendar.DAY_OF_MONTH);
        return hijriDay;
    }
    /**
     * Private. Repeats the steps of getSunsetHijriDay but returns the Umm al-Qura MONTH field.
     * getSunsetMonthName, getSunsetMonthNameShort and getSunsetMonthNumber all call it, and each
     * call recomputes the sunset.
     */
    private static int getSunsetHijriMonth(Context context) {
        //Set Hijri date
        int extraDay = 0;
        SharedPreferences hijriPreferences = context.getSharedPreferences("me.evlerio.hijriwidget.HijriAppWidgetConfigureActivity", Context.MODE_PRIVATE);
        // Same flag precedence as the other sunset methods: +2, +1, -1, -2.
        if (!PrefUtils.getBoolean(hijriPreferences, "appwidget0_",true)) {
            if (PrefUtils.getBoolean(hijriPreferences, "appwidget4_",false))
                extraDay = 2;
            else if (PrefUtils.getBoolean(hijriPreferences, "appwidget3_",false))
                extraDay = 1;
            else if (PrefUtils.getBoolean(hijriPreferences, "appwidget_3_",false))
                extraDay = -1;
            else if (PrefUtils.getBoolean(hijriPreferences, "appwidget_4_",false))
                extraDay = -2;
        }

        SharedPreferences sunsetLocationPrefs = context.getSharedPreferences("me.evlerio.hijriwidget.SunSet", Context.MODE_PRIVATE);
        double latitude = PrefUtils.getDouble(sunsetLocationPrefs,"m_sunset_latitude",0);
        double longitude = PrefUtils.getDouble(sunsetLocationPrefs,"m_sunset_longitude",0);
        // define location
        PrayerTimeCalculator ptc = new PrayerTimeCalculator();
        String mSunsetTimeString = ptc.getSunsetTime(PrayerTimeCalculator.CALCULATION_DATE,latitude,longitude);
        String[] times = mSunsetTimeString.split(":");
        times[0]=times[0].replaceAll("\\D+","");
        times[1]=times[1].replaceAll("\\D+","");
        times[0]=times[0].replaceFirst("^0+(?!$)", "");
        times[1]=times[1].replaceFirst("^0+(?!$)", "");
        int sunsetHour = Integer.parseInt(times[0]);
        int sunsetMinute = Integer.parseInt(times[1]);

        Calendar todayGrg = Calendar.getInstance();
        todayGrg.add(Calendar.HOUR_OF_DAY, 23 - sunsetHour);
        todayGrg.add(Calendar.MINUTE, 60 - sunsetMinute);
        int todayG = todayGrg.get(Calendar.DAY_OF_MONTH);
        todayG += extraDay;
        int year = todayGrg.get(Calendar.YEAR);
        int month = todayGrg.get(Calendar.MONTH);

        GregorianCalendar gc = new GregorianCalendar(year, month, todayG);
        UmmalquraCalendar hc = new UmmalquraCalendar();
        hc.setTime(gc.getTime());
        // The name switches treat this index as 0 for the first month through 11 for the last, and
        // getSunsetMonthNumber adds 1 to it.
        return hc.get(Calendar.MONTH);
    }
    /**
     * Midnight-based month index with the day correction, used by getHijriMonthName,
     * getHijriMonthNameShort and getHijriMonthNumber.
     */
    private static int getHijriMonth(Context context){
        //Set Hijri date
        int hijriMonth;
        int extraDay = 0;
        SharedPreferences hijriPreferences = context.getSharedPreferences("me.evlerio.hijriwidget.HijriAppWidgetConfigureActivity", Context.MODE_PRIVATE);
        // Same flag precedence as getHijriDay: +1, -1, -2, +2.
        if (!PrefUtils.getBoolean(hijriPreferences, "appwidget0_",true)) {
            if(PrefUtils.getBoolean(hijriPreferences, "appwidget3_",false))
                extraDay=1;
            else if(PrefUtils.getBoolean(hijriPreferences, "appwidget_3_",false))
                extraDay=-1;
            else if(PrefUtils.getBoolean(hijriPreferences, "appwidget_4_",false))
                extraDay=-2;
            else if(PrefUtils.getBoolean(hijriPreferences, "appwidget4_",false))
                extraDay=2;
        }
        Calendar todayGrg = Calendar.getInstance();
        int todayG = todayGrg.get(Calendar.DAY_OF_MONTH);
        todayG +=extraDay;
        int year = todayGrg.get(Calendar.YEAR);
        int month = todayGrg.get(Calendar.MONTH);

        GregorianCalendar gc = new GregorianCalendar(year, month, todayG);
        UmmalquraCalendar hc = new UmmalquraCalendar();
        hc.setTime(gc.getTime());
        // A correction near the end of a Hijri month can move this index to the next or previous
        // month, because the offset is applied before conversion.
        hijriMonth = hc.get(Calendar.MONTH);
        return hijriMonth;
    }
    // get calendar data including extra day correction
    static int getHijriYear(Context context){
        //Set Hijri date
        int hijriYear;
        // Follows getHijriDay step for step, including the +1, -1, -2, +2 precedence, and differs
        // only in reading the YEAR field.
        int extraDay = 0;
        SharedPreferences hijriPreferences = context.getSharedPreferences("me.evlerio.hijriwidget.HijriAppWidgetConfigureActivity", Context.MODE_PRIVATE);
        if (!PrefUtils.getBoolean(hijriPreferences, "appwidget0_",true)) {
            if(PrefUtils.getBoolean(hijriPreferences, "appwidget3_",false))
                extraDay=1;
            else if(PrefUtils.getBoolean(hijriPreferences, "appwidget_3_",false))
                extraDay=-1;
            else if(PrefUtils.getBoolean(hijriPreferences, "appwidget_4_",false))
                extraDay=-2;
            else if(PrefUtils.getBoolean(hijriPreferences, "appwidget4_",false))
                extraDay=2;
        }
        Calendar todayGrg = Calendar.getInstance();
        int todayG = todayGrg.get(Calendar.DAY_OF_MONTH);
        todayG +=extraDay;
        int year = todayGrg.get(Calendar.YEAR);
        int month = todayGrg.get(Calendar.MONTH);

        GregorianCalendar gc = new GregorianCalendar(year, month, todayG);
        UmmalquraCalendar hc = new UmmalquraCalendar();
        hc.setTime(gc.getTime());
        // Because the correction is applied before conversion, a +1 or +2 offset on the last days
        // of a Hijri year already returns the next year.
        hijriYear = hc.get(Calendar.YEAR);
        return hijriYear;
    }

    // calendar data based on sunset data
    static int getSunsetHijriYear(Context context) {
        //Set Hijri date
        int extraDay = 0;
        // Follows getSunsetHijriDay step for step, including the +2-first precedence, and returns
        // the YEAR field instead of the day.
        SharedPreferences hijriPreferences = context.getSharedPreferences("me.evlerio.hijriwidget.HijriAppWidgetConfigureActivity", Context.MODE_PRIVATE);
        if (!PrefUtils.getBoolean(hijriPreferences, "appwidget0_",true)) {
            if (PrefUtils.getBoolean(hijriPreferences, "appwidget4_",false))
                extraDay = 2;
            else if (PrefUtils.getBoolean(hijriPreferences, "appwidget3_",false))
                extraDay = 1;
            else if (PrefUtils.getBoolean(hijriPreferences, "appwidget_3_",false))
                extraDay = -1;
            else if (PrefUtils.getBoolean(hijriPreferences, "appwidget_4_",false))
                extraDay = -2;
        }

        SharedPreferences sunsetLocationPrefs = context.getSharedPreferences("me.evlerio.hijriwidget.SunSet", Context.MODE_PRIVATE);
        double latitude = PrefUtils.getDouble(sunsetLocationPrefs, "m_sunset_latitude", 0);
        double longitude = PrefUtils.getDouble(sunsetLocationPrefs, "m_sunset_longitude", 0);
        // define location
        PrayerTimeCalculator ptc = new PrayerTimeCalculator();
        String mSunsetTimeString = ptc.getSunsetTime(PrayerTimeCalculator.CALCULATION_DATE, latitude, longitude);
        String[] times = mSunsetTimeString.split(":");
        times[0] = times[0].replaceAll("\\D+", "");
        times[1] = times[1].replaceAll("\\D+", "");
        times[0] = times[0].replaceFirst("^0+(?!$)", "");
        times[1] = times[1].replaceFirst("^0+(?!$)", "");
        int sunsetHour = Integer.parseInt(times[0]);
        int sunsetMinute = Integer.parseInt(times[1]);

        Calendar todayGrg = Calendar.getInstance();
        // Same 24-hours-minus-sunset shift as in getSunsetHijriDay, so after sunset on the last
        // day of a Hijri year this returns the following year.
        todayGrg.add(Calendar.HOUR_OF_DAY, 23 - sunsetHour);
        todayGrg.add(Calendar.MINUTE, 60 - sunsetMinute);
        int todayG = todayGrg.get(Calendar.DAY_OF_MONTH);
        todayG += extraDay;
        int year = todayGrg.get(Calendar.YEAR);
        int month = todayGrg.get(Calendar.MONTH);
        GregorianCalendar gc = new GregorianCalendar(year, month, todayG);
        UmmalquraCalendar hc = new UmmalquraCalendar();
        hc.setTime(gc.getTime());
        return hc.get(Calendar.YEAR);
    }

    /**
     * The pattern "a" formats only the AM/PM marker of the current time, in the text of the
     * default locale.
     */
    static String getAmPm() {
        DateFormat dateFormat = new SimpleDateFormat("a", Locale.getDefault());
        Calendar cal = Calendar.getInstance();
        return dateFormat.format(cal.getTime());
    }

    /**
     * Looks up the name for getHijriMonth's index. Any index outside 0 to 11 leaves the initial
     * muharram string as the result.
     */
    static String getHijriMonthName(Context context) {
        String sMonthName = context.getString(R.string.muharram);
        switch (getHijriMonth(context)){
            case 0:
                sMonthName = context.getString(R.string.muharram);
                break;
            case 1:
                sMonthName = context.getString(R.string.safar);
                break;
            case 2:
                sMonthName = context.getString(R.string.rabi1);
                break;
            case 3:
                sMonthName = context.getString(R.string.rabi2);
                break;
            case 4:
                sMonthName = context.getString(R.string.jumada1);
                break;
            case 5:
                sMonthName = context.getString(R.string.jumada2);
                break;
            case 6:
                sMonthName = context.getString(R.string.rajab);
                break;
            case 7:
                sMonthName = context.getString(R.string.shaban);
                break;
            case 8:
                sMonthName = context.getString(R.string.ramadhan);
                break;
            case 9:
                sMonthName = context.getString(R.string.shawwal);
                break;
            case 10:
                sMonthName = context.getString(R.string.thulQ);
                break;
            case 11:
                sMonthName = context.getString(R.string.thulH);
                break;
        }
        return sMonthName;
    }


    /**
     * Uses the same table as getHijriMonthName but for a month passed in by the caller. It expects
     * the 0-based index, not the 1-based value from getHijriMonthNumber; for example, passing 9
     * returns the shawwal string. Values outside 0 to 11 return the muharram string.
     */
    static String getMonthName(int month, Context mContext) {
        String sMonthName = mContext.getString(R.string.muharram);
        switch (month){
            case 0:
                sMonthName = mContext.getString(R.string.muharram);
                break;
            case 1:
                sMonthName = mContext.getString(R.string.safar);
                break;
            case 2:
                sMonthName = mContext.getString(R.string.rabi1);
                break;
            case 3:
                sMonthName = mContext.getString(R.string.rabi2);
                break;
            case 4:
                sMonthName = mContext.getString(R.string.jumada1);
                break;
            case 5:
                sMonthName = mContext.getString(R.string.jumada2);
                break;
            case 6:
                sMonthName = mContext.getString(R.string.rajab);
                break;
            case 7:
                sMonthName = mContext.getString(R.string.shaban);
                break;
            case 8:
                sMonthName = mContext.getString(R.string.ramadhan);
                break;
            case 9:
                sMonthName = mContext.getString(R.string.shawwal);
                break;
            case 10:
                sMonthName = mContext.getString(R.string.thulQ);
                break;
            case 11:
                sMonthName = mContext.getString(R.string.thulH);
                break;
        }
        return sMonthName;
    }

    /**
     * Uses the same table as getHijriMonthName, but the index comes from the sunset-based
     * getSunsetHijriMonth.
     */
    static String getSunsetMonthName(Context context) {
        String sMonthName = context.getString(R.string.muharram);
        switch (getSunsetHijriMonth(context)) {
            case 0:
                sMonthName = context.getString(R.string.muharram);
                break;
            case 1:
                sMonthName = context.getString(R.string.safar);
                break;
            case 2:
                sMonthName = context.getString(R.string.rabi1);
                break;
            case 3:
                sMonthName = context.getString(R.string.rabi2);
                break;
            case 4:
                sMonthName = context.getString(R.string.jumada1);
                break;
            case 5:
                sMonthName = context.getString(R.string.jumada2);
                break;
            case 6:
                sMonthName = context.getString(R.string.rajab);
                break;
            case 7:
                sMonthName = context.getString(R.string.shaban);
                break;
            case 8:
                sMonthName = context.getString(R.string.ramadhan);
                break;
            case 9:
                sMonthName = context.getString(R.string.shawwal);
                break;
            case 10:
                sMonthName = context.getString(R.string.thulQ);
                break;
            case 11:
                sMonthName = context.getString(R.string.thulH);
                break;
        }
        return sMonthName;
    }
    /**
     * Only indices 2 to 5 switch to the "_s" short resources; every other month returns the same
     * string as the full-name method.
     */
    static String getSunsetMonthNameShort(Context context) {
        String sMonthName = context.getString(R.string.muharram);
        switch (getSunsetHijriMonth(context)) {
            case 0:
                sMonthName = context.getString(R.string.muharram);
                break;
            case 1:
                sMonthName = context.getString(R.string.safar);
                break;
            case 2:
                sMonthName = context.getString(R.string.rabi1_s);
                break;
            case 3:
                sMonthName = context.getString(R.string.rabi2_s);
                break;
            case 4:
                sMonthName = context.getString(R.string.jumada1_s);
                break;
            case 5:
                sMonthName = context.getString(R.string.jumada2_s);
                break;
            case 6:
                sMonthName = context.getString(R.string.rajab);
                break;
            case 7:
                sMonthName = context.getString(R.string.shaban);
                break;
            case 8:
                sMonthName = context.getString(R.string.ramadhan);
                break;
            case 9:
                sMonthName = context.getString(R.string.shawwal);
                break;
            case 10:
                sMonthName = context.getString(R.string.thulQ);
                break;
            case 11:
                sMonthName = context.getString(R.string.thulH);
                break;
        }
        return sMonthName;
    }

    /**
     * Short-name table as in getSunsetMonthNameShort, but indexed by the midnight-based
     * getHijriMonth.
     */
    static String getHijriMonthNameShort(Context context) {
        String sMonthName = context.getString(R.string.muharram);
        switch (getHijriMonth(context)){
            case 0:
                sMonthName = context.getString(R.string.muharram);
                break;
            case 1:
                sMonthName = context.getString(R.string.safar);
                break;
            case 2:
                sMonthName = context.getString(R.string.rabi1_s);
                break;
            case 3:
                sMonthName = context.getString(R.string.rabi2_s);
                break;
            case 4:
                sMonthName = context.getString(R.string.jumada1_s);
                break;
            case 5:
                sMonthName = context.getString(R.string.jumada2_s);
                break;
            case 6:
                sMonthName = context.getString(R.string.rajab);
                break;
            case 7:
                sMonthName = context.getString(R.string.shaban);
                break;
            case 8:
                sMonthName = context.getString(R.string.ramadhan);
                break;
            case 9:
                sMonthName = context.getString(R.string.shawwal);
                break;
            case 10:
                sMonthName = context.getString(R.string.thulQ);
                break;
            case 11:
                sMonthName = context.getString(R.string.thulH);
                break;
        }
        return sMonthName;
    }

    /**
     * Turns the 0-based index into a 1-based month number; for example, index 8 returns 9.
     */
    static int getHijriMonthNumber(Context context){
        int monthUT = getHijriMonth(context);
        return monthUT + 1;
    }
    /**
     * Same conversion as getHijriMonthNumber, using the sunset-based index.
     */
    static int getSunsetMonthNumber(Context context) {
        int monthUT = getSunsetHijriMonth(context);
        return monthUT + 1;
    }

    /**
     * Twelve names indexed directly by Calendar.MONTH, where 0 is January, so the order must stay
     * in step with that field.
     */
    private final static String[] ENG_MONTH_NAMES={"Kanoon II","Shebat","Adaar","Nisan","Iyar","Hzirin","Tammuz","Ab","Ilool","Tishrin I","Tishrin II","Kanoon I"};
    /**
     * The Arabic-language counterpart of ENG_MONTH_NAMES, with the same count and order, chosen by
     * getGregorianMonthName.
     */
    private final static String[] ARB_MONTH_NAMES={"كانون الثاني","شباط ","آذار","نيسان","أيار","حزيران","تموز","آب","أيلول","تشرين الأول","تشرين الثاني","كانون الأول"};


    /**
     * Compares only the language code of the default locale with "ar"; any other language gets the
     * English array. The index is today's Gregorian month, with no day correction or sunset shift
     * applied.
     */
    static String getGregorianMonthName() {
        Calendar calendar = Calendar.getInstance();
        String monthName;
        if (Locale.getDefault().getLanguage().equals("ar")){
            monthName = ARB_MONTH_NAMES[calendar.get(Calendar.MONTH)];
        }else {
            monthName = ENG_MONTH_NAMES[calendar.get(Calendar.MONTH)];
        }
        return monthName;
    }

    /**
     * Schedules (value true) or cancels (value false) a one-shot update broadcast at the next
     * local midnight, sent to the receiver named by callerReceiver.
     */
    static void scheduleMidnightUpdate(Boolean value, String callerReceiver, Context mContext) {

        // The null check further down skips both scheduling and cancelling if this lookup yields
        // null.
        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        int requestCode = 0;
        PendingIntent pintent;

        // A switch on a String throws NullPointerException when callerReceiver is null. Any name
        // not listed schedules the AnalogHijriWidget update. The default label's position in the
        // middle of the switch does not change which names match the other cases.
        switch (callerReceiver) {
            case ("HijriAppWidget"):
                // Each receiver gets its own request code, so the four PendingIntents stay
                // distinct. A later call with the same name and value false builds an equal
                // PendingIntent, which cancel then matches. FLAG_UPDATE_CURRENT reuses any
                // existing match instead of creating a second one.
                requestCode = 333;
                Intent intentHA = new Intent(mContext, HijriAppWidget.class).setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                pintent = PendingIntent.getBroadcast(mContext, requestCode, intentHA, PendingIntent.FLAG_UPDATE_CURRENT);
                break;
            default:
                requestCode = 888;
                Intent intentC = new Intent(mContext, AnalogHijriWidget.class).setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                pintent = PendingIntent.getBroadcast(mContext, requestCode, intentC, PendingIntent.FLAG_UPDATE_CURRENT);
                break;
            case ("BootReceiver"):
                requestCode = 222;
                // BootReceiver and UniversalReceiver receive this custom action rather than the
                // widget update action, so those receivers must check for this exact string.
                Intent intentB = new Intent(mContext, BootReceiver.class).setAction("me.evlerio.hijriwidget.NOTIFICATION_UPDATE");
                pintent = PendingIntent.getBroadcast(mContext, requestCode, intentB, PendingIntent.FLAG_UPDATE_CURRENT);
                break;
            case ("UniversalReceiver"):
                requestCode = 111;
                Intent intentUR = new Intent(mContext, UniversalReceiver.class).setAction("me.evlerio.hijriwidget.NOTIFICATION_UPDATE");
                pintent = PendingIntent.getBroadcast(mContext, requestCode, intentUR, PendingIntent.FLAG_UPDATE_CURRENT);
                break;

        }

        // Builds the next local midnight by zeroing seconds, minutes and hours of now and then
        // adding one day; for example, 21:47:13 becomes 00:00:00 of the next day. Adding DATE
        // after zeroing carries over month and year ends, so 31 December rolls to 1 January. The
        // millisecond field keeps its current value.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.add(Calendar.DATE, 1);

        if (alarmManager != null) {
            if (value) {
                // RTC uses wall-clock time and does not wake the device; an alarm that comes due
                // while asleep is delivered at the next wake. The alarm fires once, so the
                // receiver has to call this again to get the following midnight.
                alarmManager.set(AlarmManager.RTC, cal.getTimeInMillis(), pintent);
            } else {
                // cancel removes any pending alarm for this PendingIntent, and pintent.cancel()
                // invalidates the PendingIntent itself, so a later getBroadcast with the same
                // request code creates a fresh one.
                alarmManager.cancel(pintent);
                if (pintent != null) {
                    pintent.cancel();
                }
            }
        }
    }

    /**
     * Schedules (value true) or cancels (value false) a one-shot update broadcast at the next
     * sunset for the stored location. It uses request codes 444 to 777, separate from the midnight
     * codes 111, 222, 333 and 888, so a midnight alarm and a sunset alarm for the same receiver
     * can be pending together. A null callerReceiver throws in the switch, and unlisted names
     * target AnalogHijriWidget.
     */
    static void scheduleSunsetUpdate(Boolean value, String callerReceiver, Context mContext) {

        SharedPreferences sunsetLocationPrefs = mContext.getSharedPreferences("me.evlerio.hijriwidget.SunSet", Context.MODE_PRIVATE);
        double latitude = PrefUtils.getDouble(sunsetLocationPrefs, "m_sunset_latitude", 0);
        double longitude = PrefUtils.getDouble(sunsetLocationPrefs, "m_sunset_longitude", 0);
        // define location
        PrayerTimeCalculator ptc = new PrayerTimeCalculator();
        // The sunset parsing is the same as in getSunsetHijriDay and runs before the switch, so a
        // malformed time string throws before any alarm is set or cancelled, cancellation
        // included.
        String mSunsetTimeString = ptc.getSunsetTime(PrayerTimeCalculator.CALCULATION_DATE, latitude, longitude);
        String[] times = mSunsetTimeString.split(":");
        times[0] = times[0].replaceAll("\\D+", "");
        times[1] = times[1].replaceAll("\\D+", "");
        times[0] = times[0].replaceFirst("^0+(?!$)", "");
        times[1] = times[1].replaceFirst("^0+(?!$)", "");
        int sunsetHour = Integer.parseInt(times[0]);
        int sunsetMinute = Integer.parseInt(times[1]);

        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        int requestCode = 0;
        PendingIntent pintent;
        switch (callerReceiver) {
            case ("HijriAppWidget"):
                requestCode = 666;
                Intent intentHA = new Intent(mContext, HijriAppWidget.class).setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                pintent = PendingIntent.getBroadcast(mContext, requestCode, intentHA, PendingIntent.FLAG_UPDATE_CURRENT);
                break;
            default:
                requestCode = 777;
                Intent intentC = new Intent(mContext, AnalogHijriWidget.class).setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                pintent = PendingIntent.getBroadcast(mContext, requestCode, intentC, PendingIntent.FLAG_UPDATE_CURRENT);
                break;
            case ("BootReceiver"):
                requestCode = 555;
                Intent intentB = new Intent(mContext, BootReceiver.class).setAction("me.evlerio.hijriwidget.NOTIFICATION_UPDATE");
                pintent = PendingIntent.getBroadcast(mContext, requestCode, intentB, PendingIntent.FLAG_UPDATE_CURRENT);
                break;
            case ("UniversalReceiver"):
                requestCode = 444;
                Intent intentUR = new Intent(mContext, UniversalReceiver.class).setAction("me.evlerio.hijriwidget.NOTIFICATION_UPDATE");
                pintent = PendingIntent.getBroadcast(mContext, requestCode, intentUR, PendingIntent.FLAG_UPDATE_CURRENT);
                break;

        }

        Calendar calendar = Calendar.getInstance();
        // cal starts as a copy of calendar and is then reset to the current millis, which leaves
        // calendar as the unchanged "now" that the target is compared against.
        Calendar cal = (Calendar) calendar.clone();
        cal.setTimeInMillis(System.currentTimeMillis());
        cal.set(Calendar.SECOND, 0);
        // Only the hour and minute are replaced, so the target is today's date at the sunset time.
        cal.set(Calendar.MINUTE, sunsetMinute);
        cal.set(Calendar.HOUR_OF_DAY, sunsetHour);
        // The target must be strictly in the future. With a sunset of 18:42, a call at 17:00 gives
        // today at 18:42, while a call at 19:10 or at exactly 18:42 gives tomorrow at 18:42.
        // Tomorrow reuses today's sunset hour and minute instead of computing a new time.
        if (cal.compareTo(calendar) <= 0) {
            // Today Set time passed, count to tomorrow
            cal.add(Calendar.DATE, 1);
        }

        if (alarmManager != null) {
            if (value) {
                // Same one-shot RTC alarm as in scheduleMidnightUpdate, so each sunset alarm must
                // be rescheduled after it fires.
                alarmManager.set(AlarmManager.RTC, cal.getTimeInMillis(), pintent);
            } else {
                alarmManager.cancel(pintent);
                if (pintent != null) {
                    pintent.cancel();
                }
            }
        }
    }

    // Number conversion support

    static String toArabicDigits(String date) {
        // String.replace changes every occurrence and passes all non-digit characters through
        // unchanged; a null input throws NullPointerException. The order of the calls does not
        // matter, because no replacement produces an ASCII digit.
        date = date.replace("1", "١");
        date = date.replace("2", "٢");
        date = date.replace("3", "٣");
        date = date.replace("4", "٤");
        date = date.replace("5", "٥");
        date = date.replace("6", "٦");
        date = date.replace("7", "٧");
        date = date.replace("8", "٨");
        date = date.replace("9", "٩");
        date = date.replace("0", "٠");
        return date;
    }
    static String toBengaliDigits(String date) {
        // Same all-occurrence replacement as toArabicDigits, using the Bengali digit table.
        date = date.replace("1", "১");
        date = date.replace("2", "২");
        date = date.replace("3", "৩");
        date = date.replace("4", "৪");
        date = date.replace("5", "৫");
        date = date.replace("6", "৬");
        date = date.replace("7", "৭");
        date = date.replace("8", "৮");
        date = date.replace("9", "৯");
        date = date.replace("0", "০");
        return date;
    }
    static String toWesternDigits(String date) {
        // Reverses toArabicDigits by mapping exactly those ten characters back to ASCII. Digits
        // produced by toBengaliDigits, toDevanagariDigits and toGurmukhiDigits are not in this
        // list and pass through unchanged.
        date = date.replace("١", "1");
        date = date.replace("٢", "2");
        date = date.replace("٣", "3");
        date = date.replace("٤", "4");
        date = date.replace("٥", "5");
        date = date.replace("٦", "6");
        date = date.replace("٧", "7");
        date = date.replace("٨", "8");
        date = date.replace("٩", "9");
        date = date.replace("٠", "0");
        return date;
    }

    static String toPersianDigits(String date) {
        date = date.replace("1", "١");
        date = date.replace("2", "٢");
        date = date.replace("3", "٣");
        date = date.replace("4", "\u06f4");
        date = date.replace("5", "\u06f5");
        date = date.replace("6", "\u06f6");
        date = date.replace("7", "\u0667");
        date = date.replace("8", "٨");
        date = date.replace("9", "٩");
        date = date.replace("0", "٠");
        return date;
    }

    static String toDevanagariDigits(String date) {
        // Same all-occurrence replacement as toArabicDigits, using the Devanagari digit table.
        date = date.replace("1", "१");
        date = date.replace("2", "२");
        date = date.replace("3", "३");
        date = date.replace("4", "४");
        date = date.replace("5", "५");
        date = date.replace("6", "६");
        date = date.replace("7", "७");
        date = date.replace("8", "८");
        date = date.replace("9", "९");
        date = date.replace("0", "०");
        return date;
    }

    static String toGurmukhiDigits(String date) {
        // Same all-occurrence replacement as toArabicDigits, using the Gurmukhi digit table.
        date = date.replace("1", "੧");
        date = date.replace("2", "੨");
        date = date.replace("3", "੩");
        date = date.replace("4", "੪");
        date = date.replace("5", "੫");
        date = date.replace("6", "੬");
        date = date.replace("7", "੭");
        date = date.replace("8", "੮");
        date = date.replace("9", "੯");
        date = date.replace("0", "੦");
        return date;
    }

}
