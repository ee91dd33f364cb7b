/*
 * Fills one page of a day list for the day a given number of days from today, showing its weekday
 * name, a Gregorian date, an Umm al-Qura Hijri date and five prayer times. onCreateView first
 * installs the saved language as the process default locale, and onViewCreated, which runs after
 * it, builds every string, so month names, weekday names and digit choices follow that locale.
 * Prayer times come from a PrayerScheduler that must be configured with applySettings before its
 * list is read. The fragment keeps that list and the five time views as fields that
 * fillPrayerTimes reads.
 */
package me.evlerio.hijriwidget;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.github.msarhan.ummalqura.calendar.UmmalquraCalendar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Objects;

public class DateDayListFragment extends Fragment {

    /**
     * Prayer times for the shown day as returned by the scheduler; only indices 0, 2, 3, 5 and 6
     * are displayed, so the list needs at least seven entries. It is set in onViewCreated before
     * fillPrayerTimes reads it.
     */
    private ArrayList<String> times;
    /**
     * The five time views are looked up in onViewCreated and dereferenced by fillPrayerTimes, so
     * that method must not run before the lookup.
     */
    private TextView fajrText;
    private TextView duhrText;
    private TextView asrText;
    private TextView maghribText;
    private TextView ishaText;

    /**
     * Creates the fragment with no arguments, so onViewCreated uses a day offset of 0 unless a
     * caller later sets an "item" argument.
     */
    static DateDayListFragment newInstance() {
        return new DateDayListFragment();
    }

    /**
     * Builds "<day> <month name> (<month number>), <year>" for today plus offset days. The month
     * name always comes from the default locale, while each of the three numbers is converted
     * separately to the chosen digit script.
     */
    private static String formatGregorianDate(Context context, int offset) {
        Calendar today = Calendar.getInstance();
        // Calendar is lenient, so a day past the month's end rolls over: on the 30th of a 30-day
        // month with offset 2 the day becomes 32, read back as the 2nd of the next month. The time
        // of day is kept.
        today.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH) + offset);
        String day;
        String month;
        String year;
        SharedPreferences settings = context.getSharedPreferences("me.evlerio.hijriwidget.HijriAppWidgetConfigureActivity", Context.MODE_PRIVATE);
        // With local digits on, the language picks the digit set; a language not listed falls to
        // the default branch and keeps the plain String.valueOf output.
        if (PrefUtils.getBoolean(settings, "local_number_format", false)) {
            switch (Locale.getDefault().getLanguage()) {
                case "fa":
                case "ur":
                    day = HijriDateHelper.toPersianDigits(String.valueOf(today.get(Calendar.DAY_OF_MONTH)));
                    // Calendar.MONTH is zero-based, so 1 is added to show the usual month number.
                    month = HijriDateHelper.toPersianDigits(String.valueOf(today.get(Calendar.MONTH) + 1));
                    year = HijriDateHelper.toPersianDigits(String.valueOf(today.get(Calendar.YEAR)));
                    break;
                case "ar":
                case "ps":
                    day = HijriDateHelper.toArabicDigits(String.valueOf(today.get(Calendar.DAY_OF_MONTH)));
                    month = HijriDateHelper.toArabicDigits(String.valueOf(today.get(Calendar.MONTH) + 1));
                    year = HijriDateHelper.toArabicDigits(String.valueOf(today.get(Calendar.YEAR)));
                    break;
                case "hi":
                    day = HijriDateHelper.toDevanagariDigits(String.valueOf(today.get(Calendar.DAY_OF_MONTH)));
                    month = HijriDateHelper.toDevanagariDigits(String.valueOf(today.get(Calendar.MONTH) + 1));
                    year = HijriDateHelper.toDevanagariDigits(String.valueOf(today.get(Calendar.YEAR)));
                    break;
                case "bn":
                    day = HijriDateHelper.toBengaliDigits(String.valueOf(today.get(Calendar.DAY_OF_MONTH)));
                    month = HijriDateHelper.toBengaliDigits(String.valueOf(today.get(Calendar.MONTH) + 1));
                    year = HijriDateHelper.toBengaliDigits(String.valueOf(today.get(Calendar.YEAR)));
                    break;
                case "pa":
                    day = HijriDateHelper.toGurmukhiDigits(String.valueOf(today.get(Calendar.DAY_OF_MONTH)));
                    month = HijriDateHelper.toGurmukhiDigits(String.valueOf(today.get(Calendar.MONTH) + 1));
                    year = HijriDateHelper.toGurmukhiDigits(String.valueOf(today.get(Calendar.YEAR)));
                    break;
                default:
                    day = String.valueOf(today.get(Calendar.DAY_OF_MONTH));
                    month = String.valueOf(today.get(Calendar.MONTH) + 1);
                    year = String.valueOf(today.get(Calendar.YEAR));
                    break;
            }
        } else {
            // With local digits off, each number goes through toWesternDigits whatever the locale.
            day = HijriDateHelper.toWesternDigits(String.valueOf(today.get(Calendar.DAY_OF_MONTH)));
            month = HijriDateHelper.toWesternDigits(String.valueOf(today.get(Calendar.MONTH) + 1));
            year = HijriDateHelper.toWesternDigits(String.valueOf(today.get(Calendar.YEAR)));
        }
        // getDisplayName reads the default locale, which applyLanguage set, so the month name
        // follows the chosen language.
        return day + " " + today.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault())
                + " (" + month + "), "
                + year;
    }

    /**
     * Chooses the Hijri date builder by the sunset setting, then converts the digits of the whole
     * finished string at once, unlike the Gregorian builder, which converts each number on its
     * own.
     */
    private static String formatHijriDate(Context context, int offset) {
        String hijriDate;
        SharedPreferences sunsetSettings = context.getSharedPreferences("me.evlerio.hijriwidget.SunSet", Context.MODE_PRIVATE);
        // With "is_sunset_activated" on, the Hijri day changes at the computed Maghrib time
        // instead of at midnight.
        if (PrefUtils.getBoolean(sunsetSettings, "is_sunset_activated", false)) {
            hijriDate = formatSunsetHijriDate(context, offset);
        } else {
            hijriDate = formatHijriDateWithOffset(context, offset);
        }

        SharedPreferences settings = context.getSharedPreferences("me.evlerio.hijriwidget.HijriAppWidgetConfigureActivity", Context.MODE_PRIVATE);
        if (PrefUtils.getBoolean(settings, "local_number_format", false)) {
            // There is no default branch here: for an unlisted language with local digits on, the
            // string keeps whatever digits the date builder produced.
            switch (Locale.getDefault().getLanguage()) {
                case "fa":
                case "ur":
                    hijriDate = HijriDateHelper.toPersianDigits(hijriDate);
                    break;
                case "ar":
                case "ps":
                    hijriDate = HijriDateHelper.toArabicDigits(hijriDate);
                    break;
                case "hi":
                    hijriDate = HijriDateHelper.toDevanagariDigits(hijriDate);
                    break;
                case "bn":
                    hijriDate = HijriDateHelper.toBengaliDigits(hijriDate);
                    break;
                case "pa":
                    hijriDate = HijriDateHelper.toGurmukhiDigits(hijriDate);
                    break;
            }
        } else {
            hijriDate = HijriDateHelper.toWesternDigits(hijriDate);
        }
        return hijriDate;
    }

    /**
     * Computes the Hijri date for today plus offset with the day boundary at Maghrib for the saved
     * sunset coordinates, plus the user's stored day correction.
     */
    private static String formatSunsetHijriDate(Context context, int offset) {
        int adjustment = 0;
        SharedPreferences hijriSettings = context.getSharedPreferences("me.evlerio.hijriwidget.HijriAppWidgetConfigureActivity",
                Context.MODE_PRIVATE);
        // The first true flag wins. appwidget0_ defaults to true, so the others count only when it
        // is stored false; then appwidget4_, appwidget3_, appwidget_3_ and appwidget_4_ give +2,
        // +1, -1 and -2, and none set gives 0.
        adjustment = PrefUtils.getBoolean(hijriSettings, "appwidget0_", true) ? 0 :
                (PrefUtils.getBoolean(hijriSettings, "appwidget4_", false) ? 2 :
                        (PrefUtils.getBoolean(hijriSettings, "appwidget3_", false) ? 1 :
                                (PrefUtils.getBoolean(hijriSettings, "appwidget_3_", false) ? -1 :
                                        (PrefUtils.getBoolean(hijriSettings, "appwidget_4_", false) ? -2 : 0))));
        // The page offset is added on top, so a correction of +1 on the page two days ahead moves
        // the Gregorian day by 3.
        adjustment += offset;

        SharedPreferences sunsetSettings = context.getSharedPreferences("me.evlerio.hijriwidget.SunSet", Context.MODE_PRIVATE);
        // Unset coordinates default to 0.0.
        double latitude = PrefUtils.getDouble(sunsetSettings, "m_sunset_latitude", 0.0);
        double longitude = PrefUtils.getDouble(sunsetSettings, "m_sunset_longitude", 0.0);
        // A new calculator instance is used here, separate from the static one that
        // PrayerScheduler configures.
        PrayerTimeCalculator calculator = new PrayerTimeCalculator();

        String rawMaghribTime = calculator.getPrayerTime(PrayerTimeCalculator.MAGHRIB, latitude, longitude);
        String[] maghribParts = rawMaghribTime.split(":");
        // Each part of the raw time is split on ':' and stripped of any non-digit characters such
        // as spaces. Leading zeros are removed but one zero is kept, so "07" gives 7 and "00"
        // gives 0. A string without ':' makes the access to index 1 throw.
        int maghribHour = Integer.parseInt(maghribParts[0].replaceAll("\\D+", "").replaceFirst("^0+(?!$)", ""));
        int maghribMinute = Integer.parseInt(maghribParts[1].replaceAll("\\D+", "").replaceFirst("^0+(?!$)", ""));

        // Shift the clock so that the Hijri day starts at Maghrib
        Calendar cal = Calendar.getInstance();
        // Together the two adds move the clock forward by 24 hours minus the Maghrib time, so the
        // date advances exactly at Maghrib. With Maghrib at 18:30 the shift is 5 h + 30 min: at
        // 18:30 the clock reads 00:00 of the next day, while at 18:29 it reads 23:59 of today.
        cal.add(Calendar.HOUR_OF_DAY, 23 - maghribHour);
        cal.add(Calendar.MINUTE, 60 - maghribMinute);

        // The lenient GregorianCalendar rolls an adjustedDay outside the month into the next or
        // previous month, and the date is built at midnight, dropping the shifted time of day.
        int adjustedDay = cal.get(Calendar.DAY_OF_MONTH) + adjustment;
        GregorianCalendar gc = new GregorianCalendar(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), adjustedDay);
        UmmalquraCalendar hc = new UmmalquraCalendar();
        // UmmalquraCalendar converts that instant to the Umm al-Qura calendar. Its MONTH is
        // zero-based too, so 1 is added for the number in parentheses, while getMonthName takes
        // the zero-based value.
        hc.setTime(gc.getTime());

        return hc.get(Calendar.DAY_OF_MONTH) + " " +
                HijriDateHelper.getMonthName(hc.get(Calendar.MONTH), context) + " (" +
                (hc.get(Calendar.MONTH) + 1) + "), " +
                hc.get(Calendar.YEAR);
    }

    /**
     * Works like formatSunsetHijriDate, but the day boundary is midnight of the current clock.
     */
    private static String formatHijriDateWithOffset(Context context, int offset) {
        int adjustment = 0;
        SharedPreferences hijriSettings = context.getSharedPreferences("me.evlerio.hijriwidget.HijriAppWidgetConfigureActivity",
                Context.MODE_PRIVATE);

        // appwidget0_ defaults to true, so the other flags matter only when it is stored false.
        // They are checked in the order appwidget3_, appwidget_3_, appwidget_4_, appwidget4_, the
        // first true one wins, and none set leaves 0.
        if (PrefUtils.getBoolean(hijriSettings, "appwidget0_", true)) {
            adjustment = 0;
        } else if (PrefUtils.getBoolean(hijriSettings, "appwidget3_", false)) {
            adjustment = 1;
        } else if (PrefUtils.getBoolean(hijriSettings, "appwidget_3_", false)) {
            adjustment = -1;
        } else if (PrefUtils.getBoolean(hijriSettings, "appwidget_4_", false)) {
            adjustment = -2;
        } else if (PrefUtils.getBoolean(hijriSettings, "appwidget4_", false)) {
            adjustment = 2;
        }

        adjustment += offset;

        Calendar cal = Calendar.getInstance();
        // On the 1st of a month with a total adjustment of -2, adjustedDay is -1, which the
        // lenient calendar reads as the second-to-last day of the previous month.
        int adjustedDay = cal.get(Calendar.DAY_OF_MONTH) + adjustment;
        GregorianCalendar gc = new GregorianCalendar(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), adjustedDay);
        UmmalquraCalendar hc = new UmmalquraCalendar();
        hc.setTime(gc.getTime());

        return hc.get(Calendar.DAY_OF_MONTH) + " " +
                HijriDateHelper.getMonthName(hc.get(Calendar.MONTH), context) + " (" +
                (hc.get(Calendar.MONTH) + 1) + "), " +
                hc.get(Calendar.YEAR);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Uses the saved language code and falls back to the current default locale's language. It
        // is applied before the layout is inflated.
        SharedPreferences prefs = getContext().getSharedPreferences("app_language_locale", Context.MODE_PRIVATE);
        String langCode = PrefUtils.getString(prefs, "language_locale_code", Locale.getDefault().getLanguage());
        applyLanguage(langCode);

        return inflater.inflate(R.layout.fragment_dateday_list, container, false);
    }

    /**
     * Sets the process-wide default Locale, which every Locale.getDefault() call in this file then
     * reads. It also updates the host activity's base resources with that locale and its layout
     * direction, so right-to-left languages mirror the layout. The fragment must be attached,
     * since getActivity is dereferenced.
     */
    private void applyLanguage(String languageCode) {
        Locale locale = new Locale(languageCode);
        Locale.setDefault(locale);
        Configuration config = getActivity().getBaseContext().getResources().getConfiguration();
        config.setLayoutDirection(locale);
        config.setLocale(locale);
        getActivity().getBaseContext().getResources().updateConfiguration(config,
                getActivity().getBaseContext().getResources().getDisplayMetrics());
    }

    /**
     * Reformats "H:mm" text to 12-hour "h:mm a" in the default locale; for example, "13:05"
     * becomes "1:05 PM" in English. If parsing fails, the stack trace is printed and null is
     * returned.
     */
    private static String convertTo12Hour(String time24Hour) {
        String time12h = null;
        SimpleDateFormat _24HourSDF = new SimpleDateFormat("H:mm", Locale.getDefault());
        SimpleDateFormat _12HourSDF = new SimpleDateFormat("h:mm a", Locale.getDefault());

        Date _24HourDt = null;
        try {
            _24HourDt = _24HourSDF.parse(time24Hour);
            time12h = _12HourSDF.format(Objects.requireNonNull(_24HourDt));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return time12h;
    }

    // Converts digits to Western ones, or to the locale's native digits when enabled
    private String localizeDigits(String text) {
        // getContext is non-null only while the fragment is attached, so this must not run after
        // detachment.
        SharedPreferences settings = Objects.requireNonNull(getContext()).getSharedPreferences("me.evlerio.hijriwidget.HijriAppWidgetConfigureActivity", Context.MODE_PRIVATE);
        String formattedText;
        String englishText = text;
        // This Arabic-Indic to Western mapping is the result whenever local digits are off. It is
        // also the result when local digits are on but the language is not one of the listed ones.
        formattedText = englishText
                .replace("١", "1")
                .replace("٢", "2")
                .replace("٣", "3")
                .replace("٤", "4")
                .replace("٥", "5")
                .replace("٦", "6")
                .replace("٧", "7")
                .replace("٨", "8")
                .replace("٩", "9")
                .replace("٠", "0");
        if (PrefUtils.getBoolean(settings, "local_number_format", false)) {
            // In the Persian/Urdu and Arabic/Pashto branches, 1 to 3 are replaced here and 4 to 0
            // in the branch itself. The Hindi, Bengali and Punjabi branches start again from the
            // original text instead.
            englishText = englishText.replace("1", "١").replace("2", "٢").replace("3", "٣");
            switch (Locale.getDefault().getLanguage()) {
                case "fa":
                case "ur":
                    formattedText = englishText.replace("4", "۴")
                            .replace("5", "۵")
                            .replace("6", "۶")
                            .replace("7", "٧")
                            .replace("8", "٨")
                            .replace("9", "٩")
                            .replace("0", "٠");
                    break;
                case "ar":
                case "ps":
                    formattedText = englishText.replace("4", "٤")
                            .replace("5", "٥")
                            .replace("6", "٦")
                            .replace("7", "٧")
                            .replace("8", "٨")
                            .replace("9", "٩")
                            .replace("0", "٠");
                    break;
                case "hi":
                    formattedText = text
                            .replace("1", "१")
                            .replace("2", "२")
                            .replace("3", "३")
                            .replace("4", "४")
                            .replace("5", "५")
                            .replace("6", "६")
                            .replace("7", "७")
                            .replace("8", "८")
                            .replace("9", "९")
                            .replace("0", "०");
                    break;
                case "bn":
                    formattedText = text
                            .replace("1", "১")
                            .replace("2", "২")
                            .replace("3", "৩")
                            .replace("4", "৪")
                            .replace("5", "৫")
                            .replace("6", "৬")
                            .replace("7", "৭")
                            .replace("8", "৮")
                            .replace("9", "৯")
                            .replace("0", "০");
                    break;
                case "pa":
                    formattedText = text
                            .replace("1", "੧")
                            .replace("2", "੨")
                            .replace("3", "੩")
                            .replace("4", "੪")
                            .replace("5", "੫")
                            .replace("6", "੬")
                            .replace("7", "੭")
                            .replace("8", "੮")
                            .replace("9", "੯")
                            .replace("0", "੦");
                    break;
            }
        }
        return formattedText;
    }

    /**
     * Writes the five times into their views, either as stored or after 12-hour conversion, then
     * localizes the digits. Index 2 is shown as Dhuhr, the same slot PrayerScheduler delays by
     * five minutes for the offset methods.
     */
    private void fillPrayerTimes(boolean is24Hour) {
        if (is24Hour) {
            fajrText.setText(localizeDigits(times.get(0)));
            duhrText.setText(localizeDigits(times.get(2)));
            asrText.setText(localizeDigits(times.get(3)));
            maghribText.setText(localizeDigits(times.get(5)));
            ishaText.setText(localizeDigits(times.get(6)));
        } else {
            fajrText.setText(localizeDigits(convertTo12Hour(times.get(0))));
            duhrText.setText(localizeDigits(convertTo12Hour(times.get(2))));
            asrText.setText(localizeDigits(convertTo12Hour(times.get(3))));
            maghribText.setText(localizeDigits(convertTo12Hour(times.get(5))));
            ishaText.setText(localizeDigits(convertTo12Hour(times.get(6))));
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        int offset = 0;
        Bundle args = getArguments();
        if (args != null) {
            // getInt returns 0 when "item" is absent, so a missing key also means today.
            offset = args.getInt("item");
        }
        SharedPreferences prefs = Objects.requireNonNull(getContext()).getSharedPreferences("me.evlerio.hijriwidget.SalatTimeWidget", Context.MODE_PRIVATE);

        // A new scheduler is configured on each view creation. applySettings must run before
        // getTimesForDayOffset because the times come from the calculator it sets up.
        PrayerScheduler scheduler = new PrayerScheduler();
        scheduler.applySettings(getContext());

        Calendar cal = Calendar.getInstance();
        // This uses the same lenient roll as formatGregorianDate, and this Calendar drives both
        // the weekday name and the Friday check.
        cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH) + offset);
        String dayName = new SimpleDateFormat("EEEE", Locale.getDefault()).format(cal.getTime());

        TextView sDayName = view.findViewById(R.id.s_day_name_list);
        TextView sHijriDate = view.findViewById(R.id.s_hijri_date_list);
        TextView sGregorianDate = view.findViewById(R.id.s_gre_date_list);
        TextView sJumah = view.findViewById(R.id.salat_duhur_name);
        fajrText = view.findViewById(R.id.list_fajr);
        duhrText = view.findViewById(R.id.list_duhur);
        asrText = view.findViewById(R.id.list_asr);
        maghribText = view.findViewById(R.id.list_mghrib);
        ishaText = view.findViewById(R.id.list_isha);
        // Times are computed from the current date plus offset at this moment, so a page created
        // after midnight shows the new day's times.
        times = scheduler.getTimesForDayOffset(getContext(), offset);
        // Defaults to 12-hour display when the "salat_table_24_check_box" setting was never saved.
        boolean is24Hour = PrefUtils.getBoolean(prefs, "salat_table_24_check_box", false);
        fillPrayerTimes(is24Hour);

        // The Dhuhr label is replaced with the Jumah string only on Friday; on other days the
        // layout's own text stays.
        if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY) {
            sJumah.setText(getString(R.string.jumah));
        }
        sDayName.setText(dayName);
        // The context is passed to the static helpers, which need it for preferences and month
        // names.
        sHijriDate.setText(formatHijriDate(getContext(), offset));
        sGregorianDate.setText(formatGregorianDate(getContext(), offset));
    }
}
