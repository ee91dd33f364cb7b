/*
 * Builds the Gregorian and Hijri date strings that the widgets display. Each method reads the
 * current date parts and turns them into strings. Their digits follow the device language when the
 * local_number_format preference is on; otherwise they pass through toWesternDigits. Each method
 * then picks one layout from its click flags and from the month_number, month_name,
 * show_ser_month_name and appwidget5_ preferences in the configure-activity preference file.
 * hijriText takes its day, month, year and month names from the sunset-based getters when
 * is_sunset_activated is set in the SunSet preference file. No state is kept between calls, so
 * every call reads the clock and the preferences afresh.
 */
package me.evlerio.hijriwidget;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;
import java.util.Locale;

class DateText {

    /**
     * Returns today's Gregorian date as text. The first flag wins over the second: when
     * isDateDoubleClicked is true, isGreDayMonthDoubleClicked is ignored. With neither flag set,
     * appwidget5_ chooses between the long form, which has the year and symbol, and the short
     * day-and-month form.
     */
    static String gregorianText(Context context, boolean isDateDoubleClicked, boolean isGreDayMonthDoubleClicked) {
        // Day, month, year and the locale month name all come from this one snapshot, so they
        // agree with each other even if the call runs across midnight.
        Calendar today = Calendar.getInstance();
        String day, month, year;
        String space = " ";
        String greSimbol = context.getString(R.string.gre_simbol);
        String gregorianDate;
        // hijriText reads the same preference file, so both texts share the number-format and
        // layout choices.
        SharedPreferences pref = context.getSharedPreferences("me.evlerio.hijriwidget.HijriAppWidgetConfigureActivity", Context.MODE_PRIVATE);
        boolean isLocalNumberFormat = PrefUtils.getBoolean(pref, "local_number_format", false);
        // Digits follow the device language when the local number format is enabled
        if (isLocalNumberFormat) {
            // Only the language code is compared and the region is ignored, so ar with any region
            // takes the Arabic branch. Languages not listed keep the plain String.valueOf digits.
            String lang = Locale.getDefault().getLanguage();
            switch (lang) {
                case "ar":
                case "ps":
                    day = HijriDateHelper.toArabicDigits(String.valueOf(today.get(Calendar.DATE)));
                    // Calendar.MONTH is zero-based, hence the +1: March is held as 2 and shown as
                    // 3.
                    month = HijriDateHelper.toArabicDigits(String.valueOf(today.get(Calendar.MONTH) + 1));
                    year = HijriDateHelper.toArabicDigits(String.valueOf(today.get(Calendar.YEAR)));
                    break;
                case "fa":
                case "ur":
                    day = HijriDateHelper.toPersianDigits(String.valueOf(today.get(Calendar.DATE)));
                    month = HijriDateHelper.toPersianDigits(String.valueOf(today.get(Calendar.MONTH) + 1));
                    year = HijriDateHelper.toPersianDigits(String.valueOf(today.get(Calendar.YEAR)));
                    break;
                case "hi":
                    day = HijriDateHelper.toDevanagariDigits(String.valueOf(today.get(Calendar.DATE)));
                    month = HijriDateHelper.toDevanagariDigits(String.valueOf(today.get(Calendar.MONTH) + 1));
                    year = HijriDateHelper.toDevanagariDigits(String.valueOf(today.get(Calendar.YEAR)));
                    break;
                case "bn":
                    day = HijriDateHelper.toBengaliDigits(String.valueOf(today.get(Calendar.DATE)));
                    month = HijriDateHelper.toBengaliDigits(String.valueOf(today.get(Calendar.MONTH) + 1));
                    year = HijriDateHelper.toBengaliDigits(String.valueOf(today.get(Calendar.YEAR)));
                    break;
                case "pa":
                    day = HijriDateHelper.toGurmukhiDigits(String.valueOf(today.get(Calendar.DATE)));
                    month = HijriDateHelper.toGurmukhiDigits(String.valueOf(today.get(Calendar.MONTH) + 1));
                    year = HijriDateHelper.toGurmukhiDigits(String.valueOf(today.get(Calendar.YEAR)));
                    break;
                default:
                    day = String.valueOf(today.get(Calendar.DATE));
                    month = String.valueOf(today.get(Calendar.MONTH) + 1);
                    year = String.valueOf(today.get(Calendar.YEAR));
                    break;
            }
        } else {
            day = HijriDateHelper.toWesternDigits(String.valueOf(today.get(Calendar.DATE)));
            month = HijriDateHelper.toWesternDigits(String.valueOf(today.get(Calendar.MONTH) + 1));
            year = HijriDateHelper.toWesternDigits(String.valueOf(today.get(Calendar.YEAR)));
        }
        if (isDateDoubleClicked) {
            // Three-line layout with the day, then the long month name with its number in
            // parentheses, then the year and Gregorian symbol. For day 5 of March in an English
            // locale, the first two lines are "5" and "March (3)".
            gregorianDate = day + "\n" + today.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()) + " (" + month + ")\n" + year + space + greSimbol;
        } else if (isGreDayMonthDoubleClicked) {
            // Two-line layout of day and long month name, with no number, year or symbol.
            gregorianDate = day + "\n" + today.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault());
        } else if (PrefUtils.getBoolean(pref, "appwidget5_", false)) {
            // month_number is tested before month_name, so the numeric form wins when both are
            // true.
            if (PrefUtils.getBoolean(pref, "month_number", false)) {
                gregorianDate = day + " / " + month + " / " + year + space + greSimbol;
            } else if (PrefUtils.getBoolean(pref, "month_name", false)) {
                // show_ser_month_name swaps the locale month name for the one from
                // HijriDateHelper.getGregorianMonthName().
                if (PrefUtils.getBoolean(pref, "show_ser_month_name", false)) {
                    gregorianDate = day + " " + HijriDateHelper.getGregorianMonthName() + ", " + year + space + greSimbol;
                } else {
                    gregorianDate = day + " " + today.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()) + ", " + year + space + greSimbol;
                }
            } else {
                if (PrefUtils.getBoolean(pref, "show_ser_month_name", false)) {
                    gregorianDate = day + " " + HijriDateHelper.getGregorianMonthName() + " (" + month + "), " + year + space + greSimbol;
                } else {
                    gregorianDate = day + " " + today.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()) + " (" + month + "), " + year + space + greSimbol;
                }
            }
        } else {
            // Here month_name defaults to true, but in the appwidget5_ branch it defaults to
            // false. With no saved preferences this branch shows the day and month name, while the
            // branch above shows name, number in parentheses, year and symbol.
            if (PrefUtils.getBoolean(pref, "month_number", false)) {
                gregorianDate = day + " / " + month;
            } else if (PrefUtils.getBoolean(pref, "month_name", true)) {
                if (PrefUtils.getBoolean(pref, "show_ser_month_name", false)) {
                    gregorianDate = day + " " + HijriDateHelper.getGregorianMonthName();
                } else {
                    gregorianDate = day + " " + today.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault());
                }
            } else {
                if (PrefUtils.getBoolean(pref, "show_ser_month_name", false)) {
                    gregorianDate = day + " " + HijriDateHelper.getGregorianMonthName() + " (" + month + ")";
                } else {
                    gregorianDate = day + " " + today.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()) + " (" + month + ")";
                }
            }
        }
        return gregorianDate;
    }

    /**
     * Returns the Hijri date as text. Unlike gregorianText, isDateDoubleClicked here selects the
     * compact, preference-driven forms. The other two flags and the default case give fixed
     * multi-line layouts. Flags are tested in parameter order, so the earliest true one decides.
     */
    static String hijriText(Context context, boolean isDateDoubleClicked, boolean isHijriDayMonthDoubleClicked, boolean isHijriYearClicked) {
        int hDay, hMonth, hYear;
        String monthName, monthNameShortForm, day, month, year;
        String space = " ";
        String HijriSimbol = context.getString(R.string.hij_simbol);
        String hijriDate;
        SharedPreferences sunsetPref = context.getSharedPreferences("me.evlerio.hijriwidget.SunSet", Context.MODE_PRIVATE);
        boolean isSunsetActivated = PrefUtils.getBoolean(sunsetPref, "is_sunset_activated", false);
        // All five values come from one family of getters, so the day, month number and names
        // never mix sunset-based and plain results.
        if (isSunsetActivated) {
            hDay = HijriDateHelper.getSunsetHijriDay(context);
            hMonth = HijriDateHelper.getSunsetMonthNumber(context);
            hYear = HijriDateHelper.getSunsetHijriYear(context);
            monthName = HijriDateHelper.getSunsetMonthName(context);
            monthNameShortForm = HijriDateHelper.getSunsetMonthNameShort(context);
        } else {
            hDay = HijriDateHelper.getHijriDay(context);
            hMonth = HijriDateHelper.getHijriMonthNumber(context);
            hYear = HijriDateHelper.getHijriYear(context);
            monthName = HijriDateHelper.getHijriMonthName(context);
            monthNameShortForm = HijriDateHelper.getHijriMonthNameShort(context);
        }
        SharedPreferences pref = context.getSharedPreferences("me.evlerio.hijriwidget.HijriAppWidgetConfigureActivity", Context.MODE_PRIVATE);
        boolean isLocalNumberFormat = PrefUtils.getBoolean(pref, "local_number_format", false);
        // Digits follow the device language when the local number format is enabled
        if (isLocalNumberFormat) {
            String lang = Locale.getDefault().getLanguage();
            // Same language-to-digit mapping as in gregorianText; changing one without the other
            // makes the two texts use different digits.
            switch (lang) {
                case "ar":
                case "ps":
                    day = HijriDateHelper.toArabicDigits(String.valueOf(hDay));
                    month = HijriDateHelper.toArabicDigits(String.valueOf(hMonth));
                    year = HijriDateHelper.toArabicDigits(String.valueOf(hYear));
                    break;
                case "fa":
                case "ur":
                    day = HijriDateHelper.toPersianDigits(String.valueOf(hDay));
                    month = HijriDateHelper.toPersianDigits(String.valueOf(hMonth));
                    year = HijriDateHelper.toPersianDigits(String.valueOf(hYear));
                    break;
                case "hi":
                    day = HijriDateHelper.toDevanagariDigits(String.valueOf(hDay));
                    month = HijriDateHelper.toDevanagariDigits(String.valueOf(hMonth));
                    year = HijriDateHelper.toDevanagariDigits(String.valueOf(hYear));
                    break;
                case "bn":
                    day = HijriDateHelper.toBengaliDigits(String.valueOf(hDay));
                    month = HijriDateHelper.toBengaliDigits(String.valueOf(hMonth));
                    year = HijriDateHelper.toBengaliDigits(String.valueOf(hYear));
                    break;
                case "pa":
                    day = HijriDateHelper.toGurmukhiDigits(String.valueOf(hDay));
                    month = HijriDateHelper.toGurmukhiDigits(String.valueOf(hMonth));
                    year = HijriDateHelper.toGurmukhiDigits(String.valueOf(hYear));
                    break;
                default:
                    day = String.valueOf(hDay);
                    month = String.valueOf(hMonth);
                    year = String.valueOf(hYear);
                    break;
            }
        } else {
            day = HijriDateHelper.toWesternDigits(String.valueOf(hDay));
            month = HijriDateHelper.toWesternDigits(String.valueOf(hMonth));
            year = HijriDateHelper.toWesternDigits(String.valueOf(hYear));
        }
        if (isDateDoubleClicked) {
            // With appwidget5_ the compact forms gain the year and Hijri symbol; month_number
            // again outranks month_name.
            if (PrefUtils.getBoolean(pref, "appwidget5_", false)) {
                if (PrefUtils.getBoolean(pref, "month_number", false)) {
                    hijriDate = day + " / " + month + " / " + year + space + HijriSimbol;
                } else if (PrefUtils.getBoolean(pref, "month_name", false)) {
                    hijriDate = day + " " + monthName + ", " + year + space + HijriSimbol;
                } else {
                    hijriDate = day + " " + monthName + " (" + month + ")" + ", " + year + space + HijriSimbol;
                }
            } else {
                // month_name defaults to true here as well, so with nothing saved the result is
                // the day followed by the full month name.
                if (PrefUtils.getBoolean(pref, "month_number", false)) {
                    hijriDate = day + " / " + month;
                } else if (PrefUtils.getBoolean(pref, "month_name", true)) {
                    hijriDate = day + " " + monthName;
                } else {
                    hijriDate = day + " " + monthName + " (" + month + ")";
                }
            }
        } else if (isHijriDayMonthDoubleClicked) {
            // Full three-line layout with the long month name: for day 12 of month 9 the lines are
            // "12", then "<month name> (9)", then the year and symbol.
            hijriDate = day + "\n" + monthName + " (" + month + ")\n" + year + space + HijriSimbol;
        } else if (isHijriYearClicked) {
            // Two lines, day and short month name, with no number, year or symbol.
            hijriDate = day + "\n" + monthNameShortForm;
        } else {
            // Default layout, where the month number follows the short name with no space between
            // them: for day 12 of month 9 the lines are "12", then "<short name>(9)", then the
            // year and symbol.
            hijriDate = day + "\n" + monthNameShortForm + "(" + month + ")" + "\n" + year + space + HijriSimbol;
        }
        return hijriDate;
    }
}
