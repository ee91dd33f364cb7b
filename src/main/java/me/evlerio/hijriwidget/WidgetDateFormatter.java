/*
 * Produces the two date lines for the Hijri lock widget: today's Gregorian date from Calendar, and
 * the Hijri date from HijriDateHelper. Both methods follow the same path. The local_number_format
 * flag in the configure activity's preferences decides whether digits are converted to a native
 * script chosen by the default locale's language. Then flags in the lock widget preferences decide
 * the layout: numeric day and month, day with month name, or month name with its number, each with
 * an optional year. Each call reads the preferences and the clock afresh, so the result reflects
 * the moment of the call.
 */
package me.evlerio.hijriwidget;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;
import java.util.Locale;

class WidgetDateFormatter {

    /**
     * Calendar.getInstance uses the default time zone and locale, so the day can change with the
     * device's time zone.
     */
    static String formatCalendarDate(Context context) {
        Calendar cal = Calendar.getInstance();
        String day;
        String month;
        String year;

        SharedPreferences prefs = context.getSharedPreferences("me.evlerio.hijriwidget.HijriAppWidgetConfigureActivity", Context.MODE_PRIVATE);
        // When false, every number is passed through toWesternDigits instead of being converted to
        // a native script.
        boolean localFormat = PrefUtils.getBoolean(prefs, "local_number_format", false);

        if (localFormat) {
            String language = Locale.getDefault().getLanguage();
            // Languages are grouped by digit script. "ar" and "ps" use Arabic-Indic digits, "fa"
            // and "ur" use Persian digits, "hi" uses Devanagari and "bn" uses Bengali. Any other
            // language keeps the plain String.valueOf result.
            switch (language) {
                case "ar":
                case "ps":
                    day = HijriDateHelper.toArabicDigits(String.valueOf(cal.get(Calendar.DAY_OF_MONTH)));
                    // Calendar.MONTH is zero-based, so 1 is added. For example, a raw value of 2
                    // becomes "3".
                    month = HijriDateHelper.toArabicDigits(String.valueOf(cal.get(Calendar.MONTH) + 1));
                    year = HijriDateHelper.toArabicDigits(String.valueOf(cal.get(Calendar.YEAR)));
                    break;
                case "fa":
                case "ur":
                    day = HijriDateHelper.toPersianDigits(String.valueOf(cal.get(Calendar.DAY_OF_MONTH)));
                    month = HijriDateHelper.toPersianDigits(String.valueOf(cal.get(Calendar.MONTH) + 1));
                    year = HijriDateHelper.toPersianDigits(String.valueOf(cal.get(Calendar.YEAR)));
                    break;
                case "hi":
                    day = HijriDateHelper.toDevanagariDigits(String.valueOf(cal.get(Calendar.DAY_OF_MONTH)));
                    month = HijriDateHelper.toDevanagariDigits(String.valueOf(cal.get(Calendar.MONTH) + 1));
                    year = HijriDateHelper.toDevanagariDigits(String.valueOf(cal.get(Calendar.YEAR)));
                    break;
                case "bn":
                    day = HijriDateHelper.toBengaliDigits(String.valueOf(cal.get(Calendar.DAY_OF_MONTH)));
                    month = HijriDateHelper.toBengaliDigits(String.valueOf(cal.get(Calendar.MONTH) + 1));
                    year = HijriDateHelper.toBengaliDigits(String.valueOf(cal.get(Calendar.YEAR)));
                    break;
                default:
                    day = String.valueOf(cal.get(Calendar.DAY_OF_MONTH));
                    month = String.valueOf(cal.get(Calendar.MONTH) + 1);
                    year = String.valueOf(cal.get(Calendar.YEAR));
                    break;
            }
        } else {
            day = HijriDateHelper.toWesternDigits(String.valueOf(cal.get(Calendar.DAY_OF_MONTH)));
            month = HijriDateHelper.toWesternDigits(String.valueOf(cal.get(Calendar.MONTH) + 1));
            year = HijriDateHelper.toWesternDigits(String.valueOf(cal.get(Calendar.YEAR)));
        }

        SharedPreferences lockWidgetPrefs = context.getSharedPreferences("me.evlerio.hijriwidget.lockWidget", Context.MODE_PRIVATE);
        // l_show_month_number_only takes priority over l_show_month_name_only, and the name-only
        // flag defaults to true. With no preferences set, the result is the day plus the month
        // name with no year. For example, day 7 and month 3 in number-only mode with no year gives
        // "7 / 3"; turning on l_show_year appends " / " followed by the year.
        if (PrefUtils.getBoolean(lockWidgetPrefs, "l_show_year", false)) {
            // When l_show_ser_month is true, the month name comes from
            // HijriDateHelper.getGregorianMonthName. Otherwise it is Calendar's full month name in
            // the default locale. The third layout adds the month number in parentheses after the
            // name.
            if (PrefUtils.getBoolean(lockWidgetPrefs, "l_show_month_number_only", false))
                return day + " / " + month + " / " + year;
            else if (PrefUtils.getBoolean(lockWidgetPrefs, "l_show_month_name_only", true))
                return (PrefUtils.getBoolean(lockWidgetPrefs, "l_show_ser_month", false) ? day + " " + HijriDateHelper.getGregorianMonthName() + ", " + year : day + " " + cal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()) + ", " + year);
            else
                return (PrefUtils.getBoolean(lockWidgetPrefs, "l_show_ser_month", false) ? day + " " + HijriDateHelper.getGregorianMonthName() + " (" + month + ")" + ", " + year : day + " " + cal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()) + " (" + month + ")" + ", " + year);
        } else {
            if (PrefUtils.getBoolean(lockWidgetPrefs, "l_show_month_number_only", false))
                return day + " / " + month;
            else if (PrefUtils.getBoolean(lockWidgetPrefs, "l_show_month_name_only", true))
                return (PrefUtils.getBoolean(lockWidgetPrefs, "l_show_ser_month", false) ? day + " " + HijriDateHelper.getGregorianMonthName() : day + " " + cal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()));
            else
                return (PrefUtils.getBoolean(lockWidgetPrefs, "l_show_ser_month", false) ? day + " " + HijriDateHelper.getGregorianMonthName() + " (" + month + ")" : day + " " + cal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()) + " (" + month + ")");
        }
    }

    /**
     * Builds the Hijri line. When is_sunset_activated is true, all four parts come from the
     * sunset-based getters instead of the plain ones, so day, month name, month number and year
     * always come from the same source.
     */
    static String formatHijriDateText(Context context) {
        int hDay, hMonthNum, hYear;
        String hMonthName;
        SharedPreferences sunsetPref = context.getSharedPreferences("me.evlerio.hijriwidget.SunSet", Context.MODE_PRIVATE);
        if (PrefUtils.getBoolean(sunsetPref, "is_sunset_activated", false)) {
            hDay = HijriDateHelper.getSunsetHijriDay(context);
            hMonthName = HijriDateHelper.getSunsetMonthName(context);
            hMonthNum = HijriDateHelper.getSunsetMonthNumber(context);
            hYear = HijriDateHelper.getSunsetHijriYear(context);
        } else {
            hDay = HijriDateHelper.getHijriDay(context);
            hMonthName = HijriDateHelper.getHijriMonthName(context);
            hMonthNum = HijriDateHelper.getHijriMonthNumber(context);
            hYear = HijriDateHelper.getHijriYear(context);
        }

        String day;
        String month;
        String year;

        SharedPreferences prefs = context.getSharedPreferences("me.evlerio.hijriwidget.HijriAppWidgetConfigureActivity", Context.MODE_PRIVATE);
        boolean localFormat = PrefUtils.getBoolean(prefs, "local_number_format", false);

        // The digit grouping matches formatCalendarDate, plus one extra case.
        if (localFormat) {
            String language = Locale.getDefault().getLanguage();
            switch (language) {
                case "ar":
                case "ps":
                    day = HijriDateHelper.toArabicDigits(String.valueOf(hDay));
                    month = HijriDateHelper.toArabicDigits(String.valueOf(hMonthNum));
                    year = HijriDateHelper.toArabicDigits(String.valueOf(hYear));
                    break;
                case "fa":
                case "ur":
                    day = HijriDateHelper.toPersianDigits(String.valueOf(hDay));
                    month = HijriDateHelper.toPersianDigits(String.valueOf(hMonthNum));
                    year = HijriDateHelper.toPersianDigits(String.valueOf(hYear));
                    break;
                case "hi":
                    day = HijriDateHelper.toDevanagariDigits(String.valueOf(hDay));
                    month = HijriDateHelper.toDevanagariDigits(String.valueOf(hMonthNum));
                    year = HijriDateHelper.toDevanagariDigits(String.valueOf(hYear));
                    break;
                case "bn":
                    day = HijriDateHelper.toBengaliDigits(String.valueOf(hDay));
                    month = HijriDateHelper.toBengaliDigits(String.valueOf(hMonthNum));
                    year = HijriDateHelper.toBengaliDigits(String.valueOf(hYear));
                    break;
                // "pa" uses Gurmukhi digits only on the Hijri line. formatCalendarDate has no "pa"
                // case, so on the Gregorian line that language falls to the default and keeps
                // plain digits.
                case "pa":
                    day = HijriDateHelper.toGurmukhiDigits(String.valueOf(hDay));
                    month = HijriDateHelper.toGurmukhiDigits(String.valueOf(hMonthNum));
                    year = HijriDateHelper.toGurmukhiDigits(String.valueOf(hYear));
                    break;
                default:
                    day = String.valueOf(hDay);
                    month = String.valueOf(hMonthNum);
                    year = String.valueOf(hYear);
                    break;
            }
        } else {
            day = HijriDateHelper.toWesternDigits(String.valueOf(hDay));
            month = HijriDateHelper.toWesternDigits(String.valueOf(hMonthNum));
            year = HijriDateHelper.toWesternDigits(String.valueOf(hYear));
        }

        SharedPreferences lockWidgetPrefs = context.getSharedPreferences("me.evlerio.hijriwidget.lockWidget", Context.MODE_PRIVATE);
        // The same layout flags and defaults as the Gregorian line apply here. However, the month
        // name is always hMonthName, and l_show_ser_month has no effect. For example, day 7 and
        // month 3 in number-only mode with l_show_year off gives "7 / 3".
        if (PrefUtils.getBoolean(lockWidgetPrefs, "l_show_year", false)) {
            if (PrefUtils.getBoolean(lockWidgetPrefs, "l_show_month_number_only", false))
                return day + " / " + month + " / " + year;
            else if (PrefUtils.getBoolean(lockWidgetPrefs, "l_show_month_name_only", true))
                return day + " " + hMonthName + ", " + year;
            else
                return day + " " + hMonthName + " (" + month + ")" + ", " + year;
        } else {
            if (PrefUtils.getBoolean(lockWidgetPrefs, "l_show_month_number_only", false))
                return day + " / " + month;
            else if (PrefUtils.getBoolean(lockWidgetPrefs, "l_show_month_name_only", true))
                return day + " " + hMonthName;
            else
                return day + " " + hMonthName + " (" + month + ")";
        }
    }

}
