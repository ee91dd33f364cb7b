/*
 * Pins the app's date, prayer-time and alarm logic to fixed moments and places, and checks the
 * results against known Hijri dates and published timetables. Each test writes its settings
 * straight into the app's preference files, sets the default zone and the clock property through
 * setNow, then calls the app's static helpers or a fresh PrayerScheduler. ClockRunner installs
 * FixedClock so the app's clock calls read that property. restore undoes the property, zone and
 * locale after each test, so no test leaks into the next.
 */
package me.evlerio.hijriwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.internal.bytecode.Interceptor;
import org.robolectric.internal.bytecode.MethodRef;
import org.robolectric.internal.bytecode.MethodSignature;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.Function;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Hijri dates, date texts and prayer times. The app reads the clock through Calendar.getInstance()
 * and System.currentTimeMillis(); ClockRunner makes both answer the time a test sets, so each test
 * runs at a fixed moment.
 */
@RunWith(CoreTest.ClockRunner.class)
@Config(instrumentedPackages = "me.evlerio.hijriwidget")
public class CoreTest {

    /**
     * System property holding the fixed time as epoch milliseconds in decimal; FixedClock.now
     * reads it on each call.
     */
    static final String NOW = "core.test.now";
    private static final double MAKKAH_LAT = 21.4225, MAKKAH_LNG = 39.8262;
    private static final double NEW_YORK_LAT = 40.7128, NEW_YORK_LNG = -74.0060;

    /**
     * zone and locale are captured when JUnit creates the instance, before the test body changes
     * either, so restore can put them back.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final TimeZone zone = TimeZone.getDefault();
    private final Locale locale = Locale.getDefault();

    @After
    public void restore() {
        // With the property gone, FixedClock answers the real time again.
        System.clearProperty(NOW);
        TimeZone.setDefault(zone);
        Locale.setDefault(locale);
    }

    /**
     * The default zone is set first because GregorianCalendar reads the wall-clock fields in it.
     * month is 1-based here, so setNow("Asia/Riyadh", 2024, 3, 11, 10, 0) is 11 March 2024 at
     * 10:00 Riyadh time. Minutes above 59 roll over into hours, which later tests rely on.
     */
    private void setNow(String zoneId, int year, int month, int day, int hour, int minute) {
        TimeZone.setDefault(TimeZone.getTimeZone(zoneId));
        System.setProperty(NOW, String.valueOf(new GregorianCalendar(year, month - 1, day, hour, minute).getTimeInMillis()));
    }

    /**
     * Names get the package prefix, so prefs("SunSet") opens "me.evlerio.hijriwidget.SunSet".
     */
    private SharedPreferences prefs(String name) {
        return context.getSharedPreferences("me.evlerio.hijriwidget." + name, Context.MODE_PRIVATE);
    }

    private void setLocation(double latitude, double longitude) {
        PrefUtils.putDouble(prefs("SunSet"), "m_sunset_latitude", latitude);
        PrefUtils.putDouble(prefs("SunSet"), "m_sunset_longitude", longitude);
    }

    private void setMethod(int method, int asr, int highLatitude) {
        PrefUtils.putInt(prefs("SalatTimeWidget"), "method_choosed_id", method);
        PrefUtils.putInt(prefs("SalatTimeWidget"), "asr_choosed_id", asr);
        PrefUtils.putInt(prefs("SalatTimeWidget"), "angle_choosed_id", highLatitude);
    }

    /**
     * Takes "H:MM" or "HH:MM"; "05:58" gives 5 * 60 + 58 = 358. Any text after the minutes makes
     * parseInt throw.
     */
    private static int minutes(String time) {
        String[] parts = time.split(":");
        return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
    }

    private static void assertNear(String expected, String actual) {
        assertNear(minutes(expected), minutes(actual));
    }

    /**
     * Two minutes either way, both ends included, absorbs rounding differences against the
     * timetable.
     */
    private static void assertNear(int expectedMinutes, int actualMinutes) {
        assertTrue("expected about " + expectedMinutes + " min but was " + actualMinutes, Math.abs(expectedMinutes - actualMinutes) <= 2);
    }

    /**
     * A new scheduler for each call, with applySettings first, so each result reflects the
     * preferences and clock set just before it.
     */
    private List<String> todayTimes() {
        PrayerScheduler scheduler = new PrayerScheduler();
        scheduler.applySettings(context);
        return scheduler.getTodayTimes(context);
    }

    @Test
    public void hijriTextShowsUmmAlQuraDateOfKnownDays() {
        setNow("Asia/Riyadh", 2024, 3, 11, 10, 0);
        // 11 March 2024 is 1 Ramadan 1445; the text holds the day, the month name with its number
        // in brackets, and the year, on three lines.
        assertEquals("1\nRamadan(9)\n1445 AH", DateText.hijriText(context, false, false, false));
        setNow("Asia/Riyadh", 2024, 7, 7, 10, 0);
        assertEquals("1\nMuharram(1)\n1446 AH", DateText.hijriText(context, false, false, false));
        assertEquals("Muharram", HijriDateHelper.getHijriMonthName(context));
    }

    @Test
    public void dayCorrectionAppliesOnlyWhenAutoIsOff() {
        SharedPreferences pref = prefs("HijriAppWidgetConfigureActivity");
        // flag, correction in days, day shown while "appwidget0_" (automatic) is unset
        Object[][] flags = {{"appwidget3_", 1, 30}, {"appwidget_3_", -1, 2}, {"appwidget4_", 2, 29}, {"appwidget_4_", -2, 3}};
        for (Object[] flag : flags) {
            // clear() drops the previous round's flags, including "appwidget0_", so each
            // correction is checked on its own.
            pref.edit().clear().putBoolean((String) flag[0], true).commit();
            // 1 Muharram 1446 is 7 July 2024: the corrected day lands on it
            setNow("Asia/Riyadh", 2024, 7, 7 - (Integer) flag[1], 10, 0);
            assertEquals((String) flag[0], flag[2], HijriDateHelper.getHijriDay(context));
            // Only an explicit false turns automatic mode off, and then the correction shifts the
            // day: 6 July 2024 is 30 Dhu al-Hijjah, and +1 lands on 1 Muharram 1446.
            pref.edit().putBoolean("appwidget0_", false).commit();
            assertEquals((String) flag[0], 1, HijriDateHelper.getHijriDay(context));
            assertEquals(1, HijriDateHelper.getHijriMonthNumber(context));
            assertEquals(1446, HijriDateHelper.getHijriYear(context));
        }
    }

    @Test
    public void sunsetModeTurnsTheDateAtSunset() {
        // Sunset mode needs both the flag and a stored location to work out the day's sunset.
        PrefUtils.putBoolean(prefs("SunSet"), "is_sunset_activated", true);
        setLocation(MAKKAH_LAT, MAKKAH_LNG);
        // Sunset in Makkah on 6 July 2024 is at 19:07, the eve of 1 Muharram 1446.
        setNow("Asia/Riyadh", 2024, 7, 6, 18, 50);
        // At 18:50, before sunset, the old Hijri day still shows.
        assertEquals("30\nDhu al-Hijjah(12)\n1445 AH", DateText.hijriText(context, false, false, false));
        setNow("Asia/Riyadh", 2024, 7, 6, 19, 30);
        // At 19:30 the next Hijri day has begun.
        assertEquals("1\nMuharram(1)\n1446 AH", DateText.hijriText(context, false, false, false));
        assertEquals("1 Muharram", WidgetDateFormatter.formatHijriDateText(context));
    }

    @Test
    public void localNumberFormatUsesTheLanguageDigits() {
        Locale.setDefault(new Locale("ar"));
        setNow("Asia/Riyadh", 2024, 7, 7, 10, 0);
        PrefUtils.putBoolean(prefs("lockWidget"), "l_show_year", true);
        PrefUtils.putBoolean(prefs("lockWidget"), "l_show_month_number_only", true);
        // An Arabic locale alone keeps Western digits; only the "local_number_format" flag
        // switches them.
        assertEquals("7 / 7 / 2024", WidgetDateFormatter.formatCalendarDate(context));
        PrefUtils.putBoolean(prefs("HijriAppWidgetConfigureActivity"), "local_number_format", true);
        assertEquals("٧ / ٧ / ٢٠٢٤", WidgetDateFormatter.formatCalendarDate(context));
        // The Hijri short date follows the same flag, so its day, month and year are written in
        // Arabic-Indic digits.
        assertEquals("١ / ١ / ١٤٤٦", WidgetDateFormatter.formatHijriDateText(context));
        assertEquals("١\nMuharram(١)\n١٤٤٦ AH", DateText.hijriText(context, false, false, false));
        Locale.setDefault(new Locale("hi"));
        // The digits follow the default locale at the time of the call, so Hindi gives Devanagari.
        assertEquals("७ / ७ / २०२४", WidgetDateFormatter.formatCalendarDate(context));
        // Converting to Arabic-Indic digits and back returns the original text.
        assertEquals("2024", HijriDateHelper.toWesternDigits(HijriDateHelper.toArabicDigits("2024")));
    }

    @Test
    public void prayerTimesMatchThePublishedTimetable() {
        // New York, 1 January 2024, ISNA (15°/15°): sunrise 07:20, solar noon 11:59, sunset 16:39.
        setNow("America/New_York", 2024, 1, 1, 9, 0);
        setLocation(NEW_YORK_LAT, NEW_YORK_LNG);
        setMethod(SalatConstants.ISNA, SalatConstants.SHAFII, SalatConstants.ANGLE_NONE);
        // The seven entries in order are Fajr, sunrise, Dhuhr, Asr, sunset, Maghrib and Isha; ISNA
        // puts Maghrib at sunset, so entries 4 and 5 match.
        String[] expected = {"05:58", "07:20", "11:59", "14:21", "16:39", "16:39", "18:01"};
        List<String> times = todayTimes();
        assertEquals(7, times.size());
        for (int i = 0; i < expected.length; i++) {
            assertNear(expected[i], times.get(i));
        }
        setMethod(SalatConstants.ISNA, SalatConstants.HANAFI, SalatConstants.ANGLE_NONE);
        // Hanafi Asr, when a shadow reaches twice the object's length, comes later: about 14:58
        // against 14:21.
        assertNear("14:58", todayTimes().get(3));
    }

    @Test
    public void methodRulesOfMakkahJafariAndMorocco() {
        setLocation(MAKKAH_LAT, MAKKAH_LNG);
        setMethod(SalatConstants.MAKKAH, SalatConstants.SHAFII, SalatConstants.ANGLE_NONE);
        // 29 Shaban 1445: Isha 90 minutes after Maghrib; 1 Ramadan: 120 minutes
        setNow("Asia/Riyadh", 2024, 3, 10, 10, 0);
        List<String> times = todayTimes();
        // Under the Makkah method Maghrib is sunset itself.
        assertEquals(times.get(PrayerTimeCalculator.MAGHRIB), times.get(4));
        assertEquals(90, minutes(times.get(6)) - minutes(times.get(5)));
        setNow("Asia/Riyadh", 2024, 3, 11, 10, 0);
        times = todayTimes();
        // 11 March 2024 is 1 Ramadan, so the gap grows from 90 to 120 minutes.
        assertEquals(120, minutes(times.get(6)) - minutes(times.get(5)));

        setMethod(SalatConstants.JAFARI, SalatConstants.SHAFII, SalatConstants.ANGLE_NONE);
        List<String> jafari = todayTimes();
        int maghribAfterSunset = minutes(jafari.get(5)) - minutes(jafari.get(4));
        // the sun sinks the 3.2° from sunset to 4° below the horizon in about 13 minutes there
        assertNear(13, maghribAfterSunset);

        setMethod(SalatConstants.MOROCCO, SalatConstants.SHAFII, SalatConstants.ANGLE_NONE);
        // Dhuhr under Morocco is five minutes after Makkah's Dhuhr on the same day, 11 March,
        // which times still holds.
        assertEquals(5, minutes(todayTimes().get(2)) - minutes(times.get(2)));
        // Switching away drops the five minutes again.
        setMethod(SalatConstants.MAKKAH, SalatConstants.SHAFII, SalatConstants.ANGLE_NONE);
        assertEquals(times.get(2), todayTimes().get(2));
    }

    @Test
    public void highLatitudeRuleLimitsFajrAndIsha() {
        // London at midsummer: the sun never sinks 18° below the horizon.
        setNow("Europe/London", 2024, 6, 21, 12, 0);
        setLocation(51.5074, -0.1278);
        setMethod(SalatConstants.MWL, SalatConstants.SHAFII, SalatConstants.ONE_SEVENTH);
        List<String> times = todayTimes();
        assertNear("04:43", times.get(1));
        assertNear("21:21", times.get(4));
        // The night runs from sunset to sunrise across midnight: 04:43 is 283 and 21:21 is 1281
        // minutes, so it lasts 1440 - 998 = 442 minutes.
        int night = 1440 - (minutes(times.get(4)) - minutes(times.get(1)));
        // One seventh is 442 / 7 = 63 minutes by integer division, which puts Fajr near 03:40 and
        // Isha near 22:24.
        assertNear(minutes(times.get(1)) - night / 7, minutes(times.get(0)));
        assertNear(minutes(times.get(4)) + night / 7, minutes(times.get(6)));
    }

    @Test
    public void nextPrayerCountdownAndProgressAtAFixedTime() {
        setLocation(MAKKAH_LAT, MAKKAH_LNG);
        setMethod(SalatConstants.MAKKAH, SalatConstants.SHAFII, SalatConstants.ANGLE_NONE);
        // 24-hour times, so that minutes() can parse them.
        PrefUtils.putInt(prefs("SalatTimeWidget"), "time_format_id_widget", AppConstants.TIME_FORMAT_24H);
        setNow("Asia/Riyadh", 2024, 3, 10, 13, 0);
        List<String> times = todayTimes();
        int fajr = minutes(times.get(0)), dhuhr = minutes(times.get(2)), asr = minutes(times.get(3));
        int isha = minutes(times.get(6));

        // This index skips sunrise: 0 is Fajr, 1 Dhuhr, 2 Asr, 3 Maghrib, 4 Isha and 5 tomorrow's
        // Fajr. So at 13:00 Asr is 2 here, while it is entry 3 of the times list.
        assertEquals(2, PrayerTimeUtils.getNextPrayerIndex(context));
        int left = asr - 13 * 60;
        // The countdown is hours, a colon and two-digit minutes: an Asr at 15:47 leaves 167
        // minutes, shown as "2:47".
        assertEquals(left / 60 + ":" + String.format(Locale.US, "%02d", left % 60), PrayerTimeUtils.getTimeToNextPrayer(context));
        // Progress is the elapsed share of the Dhuhr-to-Asr span in whole percent, taken as 100
        // minus the share that remains.
        assertEquals(100 - left * 100 / (asr - dhuhr), PrayerTimeUtils.getPrayerProgress(context));
        String[] next = PrayerTimeUtils.getNextSalatDisplayWidget(context);
        assertEquals(times.get(3), next[0]);
        assertEquals("Asr", next[1]);

        // In the small hours the bar runs from yesterday's Isha to Fajr.
        setNow("Asia/Riyadh", 2024, 3, 10, 3, 0);
        assertEquals(0, PrayerTimeUtils.getNextPrayerIndex(context));
        // 180 is 03:00; the span runs from yesterday's Isha across midnight and lasts 1440 - isha
        // + fajr minutes.
        assertEquals(100 - (fajr - 180) * 100 / (1440 - isha + fajr), PrayerTimeUtils.getPrayerProgress(context));

        // With Jafari, Maghrib comes after sunset: between the two, Maghrib is next.
        setMethod(SalatConstants.JAFARI, SalatConstants.SHAFII, SalatConstants.ANGLE_NONE);
        times = todayTimes();
        int sunset = minutes(times.get(4)), maghrib = minutes(times.get(5));
        // Hour 0 with sunset + 5 minutes normalises to five minutes after sunset on that day.
        setNow("Asia/Riyadh", 2024, 3, 10, 0, sunset + 5);
        assertEquals(3, PrayerTimeUtils.getNextPrayerIndex(context));
        // Between sunset and Maghrib the bar spans Asr to Maghrib, since sunset is not counted as
        // a prayer here.
        assertEquals(100 - (maghrib - sunset - 5) * 100 / (maghrib - minutes(times.get(3))), PrayerTimeUtils.getPrayerProgress(context));

        // After Isha the next prayer is tomorrow's Fajr, counted from the date of each call.
        for (int month : new int[]{3, 6}) {
            setNow("Asia/Riyadh", 2024, month, 11, 10, 0);
            // Fajr is read for the 11th and then checked from the 10th at 23:00, so the expected
            // value is the following day's Fajr, not the same day's. Two months with different
            // Fajr times tell the two apart.
            String tomorrowFajr = todayTimes().get(0);
            setNow("Asia/Riyadh", 2024, month, 10, 23, 0);
            assertEquals(5, PrayerTimeUtils.getNextPrayerIndex(context));
            next = PrayerTimeUtils.getNextSalatDisplayWidget(context);
            assertEquals(tomorrowFajr, next[0]);
            assertEquals("Fajr", next[1]);
        }
    }

    @Test
    public void prayerAlarmIsSetAMinuteAfterTheNextPrayer() {
        setLocation(MAKKAH_LAT, MAKKAH_LNG);
        setMethod(SalatConstants.MAKKAH, SalatConstants.SHAFII, SalatConstants.ANGLE_NONE);
        setNow("Asia/Riyadh", 2024, 3, 10, 13, 0);
        int asr = minutes(todayTimes().get(3));
        PrayerTimeUtils.setPrayerAlarm(true, "salatWidget", context);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(context.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        // Hour 0 with asr + 1 minutes gives one minute past Asr on 10 March 2024, Riyadh time.
        assertEquals(new GregorianCalendar(2024, 2, 10, 0, asr + 1).getTimeInMillis(), alarm.getTriggerAtMs());
        // The alarm must be allowed to fire while the device is idle.
        assertTrue(alarm.isAllowWhileIdle());
    }

    /**
     * Runs the tests with Calendar.getInstance() and System.currentTimeMillis() in the app's code
     * answering the time set under NOW, or the real time while none is set.
     */
    public static class ClockRunner extends RobolectricTestRunner {

        public ClockRunner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected Collection<Interceptor> findInterceptors() {
            // Keeps Robolectric's own interceptors and adds the clock one to them.
            List<Interceptor> interceptors = new ArrayList<>(super.findInterceptors());
            interceptors.add(new FixedClock());
            return interceptors;
        }
    }

    /** Robolectric creates it again by its no-argument constructor where the call is linked. */
    public static class FixedClock extends Interceptor {

        public FixedClock() {
            // Names the two static methods whose calls in instrumented code are routed to this
            // interceptor.
            super(new MethodRef(Calendar.class, "getInstance"), new MethodRef(System.class, "currentTimeMillis"));
        }

        public static long millis() {
            return now().getTimeInMillis();
        }

        public static Calendar now() {
            Calendar calendar = new GregorianCalendar();
            // Long.getLong reads the NOW property, and falls back to the real time the new
            // calendar already holds when the property is unset or not a number.
            calendar.setTimeInMillis(Long.getLong(NOW, calendar.getTimeInMillis()));
            return calendar;
        }

        @Override
        public Function<Object, Object> handle(MethodSignature signature) {
            // Answers by method name: currentTimeMillis gets the long from millis(), and any other
            // intercepted call gets a fresh Calendar from now().
            return (theClass, value, params) -> signature.methodName.equals("currentTimeMillis") ? millis() : now();
        }

        @Override
        public MethodHandle getMethodHandle(String methodName, MethodType type)
                throws NoSuchMethodException, IllegalAccessException {
            MethodHandle now = methodName.equals("currentTimeMillis")
                    ? MethodHandles.lookup().findStatic(FixedClock.class, "millis", MethodType.methodType(long.class))
                    : MethodHandles.lookup().findStatic(FixedClock.class, "now", MethodType.methodType(Calendar.class));
            // dropArguments makes the handle accept and ignore the linked call's parameters, so it
            // fits the call site's type.
            return MethodHandles.dropArguments(now, 0, type.parameterList());
        }
    }
}
