/*
 * Exercises StartActivity's age calculator page and its fasting and prayer reminder page through
 * their views, under the same fixed clock as CoreTest. Tests click switches and buttons, then read
 * the results from stored preferences, visible texts, scheduled AlarmManager alarms and posted
 * notifications. Alarms are found by the action of the intent they carry, and a fired alarm is
 * delivered as a broadcast so the receiving side can be checked too. The clock property and the
 * default zone are restored after each test.
 */
package me.evlerio.hijriwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.github.msarhan.ummalqura.calendar.UmmalquraCalendar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(CoreTest.ClockRunner.class)
@Config(instrumentedPackages = "me.evlerio.hijriwidget")
public class FastingTest {

    /**
     * Action of the Arafah fasting alarm, used to find it among the scheduled alarms.
     */
    private static final String ARAFAH = "me.evlerio.hijriwidget.FASTING_ARAFAH";
    private final Application app = RuntimeEnvironment.getApplication();
    private final TimeZone zone = TimeZone.getDefault();
    /**
     * Kept so tests can pause and resume the activity, which makes the page redraw from stored
     * values.
     */
    private ActivityController<StartActivity> controller;

    @After
    public void restoreZone() {
        System.clearProperty(CoreTest.NOW);
        TimeZone.setDefault(zone);
    }

    private StartActivity openPage(int page) {
        controller = Robolectric.buildActivity(StartActivity.class).setup();
        ((ViewPager) controller.get().findViewById(R.id.start_pager)).setCurrentItem(page, false);
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private SharedPreferences prefs(String name) {
        // Unlike in CoreTest, names here are full file names.
        return app.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private static String text(StartActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Returns the first alarm whose saved intent has the action, or null when none has; the tests
     * use null to check that an alarm was cancelled.
     */
    private ShadowAlarmManager.ScheduledAlarm alarmFor(String action) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (action.equals(intent.getAction())) {
                // On API 26+ manifest receivers get only explicit broadcasts.
                assertEquals(BootReceiver.class.getName(), intent.getComponent().getClassName());
                return alarm;
            }
        }
        return null;
    }

    private static Calendar local(long millis) {
        Calendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(millis);
        return calendar;
    }

    // ---- Age calculator (page 4) ----

    @Test
    public void calculateShowsAgeAndNextBirthdayInBothCalendars() {
        StartActivity activity = openPage(4);
        UmmalquraCalendar hToday = new UmmalquraCalendar();
        Calendar gToday = Calendar.getInstance();

        // Hijri pickers start at today: 30 years back (or more, to a year that has that day) is a birthday today.
        int year = hToday.get(Calendar.YEAR) - 30;
        while (UmmalquraCalendar.lengthOfMonth(year, hToday.get(Calendar.MONTH)) < hToday.get(Calendar.DAY_OF_MONTH)) year--;
        ((NumberPicker) activity.findViewById(R.id.age_numberPicker_y)).setValue(year);
        // Calculating stores the birth date and fills in both the age and the time left until the
        // next birthday.
        activity.findViewById(R.id.age_calculate_btn).performClick();

        SharedPreferences stored = prefs("example.hijriwidget.AgeCalculation");
        assertTrue(stored.getBoolean("age_cal_done", false));
        assertEquals(year, stored.getInt("age_cal_year", 0));
        // A birthday today gives whole years, with zero months and days both in the age and in
        // what remains.
        assertEquals(String.valueOf(hToday.get(Calendar.YEAR) - year), text(activity, R.id.hijri_age_view_year));
        assertEquals("0", text(activity, R.id.hijri_age_view_month));
        assertEquals("0", text(activity, R.id.hijri_age_view_day));
        assertEquals("0", text(activity, R.id.hij_age_rem_month));
        assertEquals("0", text(activity, R.id.hij_age_rem_day));
        // The next Hijri birthday is today, so its Gregorian date is today's, not a month earlier.
        String corresp = text(activity, R.id.hijri_birthday_view_corresp);
        // The shown date begins with the day number and carries the month number in brackets, then
        // a comma and the year.
        assertTrue(corresp, corresp.startsWith(gToday.get(Calendar.DAY_OF_MONTH) + " "));
        assertTrue(corresp, corresp.contains("(" + (gToday.get(Calendar.MONTH) + 1) + "), " + gToday.get(Calendar.YEAR)));

        // Gregorian: the pickers restart at today; 28 years back keeps 29 February valid.
        activity.findViewById(R.id.gre_age_calendar).performClick();
        ((NumberPicker) activity.findViewById(R.id.age_numberPicker_y)).setValue(gToday.get(Calendar.YEAR) - 28);
        activity.findViewById(R.id.age_calculate_btn).performClick();
        assertFalse(stored.getBoolean("age_cal_is_hijri", true));
        assertEquals("28", text(activity, R.id.gre_age_view_year));
        assertEquals("0", text(activity, R.id.gre_age_view_month));
        assertEquals("0", text(activity, R.id.gre_age_view_day));
        assertEquals("0", text(activity, R.id.gre_age_rem_month));
        assertTrue(text(activity, R.id.gre_birthday_view_date).startsWith(gToday.get(Calendar.DAY_OF_MONTH) + " "));
        // The birthday falls today, so its weekday is today's, named in the default locale.
        assertEquals(gToday.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, java.util.Locale.getDefault()),
                text(activity, R.id.gre_birthday_view_day));

        // Gregorian mode, born on the Gregorian date of today's Hijri day back then: the Hijri
        // birthday is today, so its Gregorian date is today's too.
        Calendar born = Calendar.getInstance();
        // Today's Hijri month and day in the chosen Hijri year, converted to its Gregorian date.
        born.setTime(new UmmalquraCalendar(year, hToday.get(Calendar.MONTH), hToday.get(Calendar.DAY_OF_MONTH)).getTime());
        // The birth date is written straight into the preferences; resuming then redraws the page
        // from them without a click.
        stored.edit().putInt("age_cal_year", born.get(Calendar.YEAR)).putInt("age_cal_month", born.get(Calendar.MONTH))
                .putInt("age_cal_day", born.get(Calendar.DAY_OF_MONTH)).commit();
        controller.pause().resume();
        corresp = text(activity, R.id.hijri_birthday_view_corresp);
        assertTrue(corresp, corresp.startsWith(gToday.get(Calendar.DAY_OF_MONTH) + " "));
        assertTrue(corresp, corresp.contains("(" + (gToday.get(Calendar.MONTH) + 1) + "), " + gToday.get(Calendar.YEAR)));
    }

    @Test
    public void hijriAgeWithBorrowedDaysIsRedrawnOnResume() {
        // A later birth day needs today's Hijri day below 30: of two zones 26 hours apart, one has it.
        TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT-14"));
        if (new UmmalquraCalendar().get(Calendar.DAY_OF_MONTH) == 30) {
            TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT+12"));
        }
        StartActivity activity = openPage(4);
        UmmalquraCalendar hToday = new UmmalquraCalendar();
        // Born one Hijri day after today's day number, so the birthday is tomorrow.
        int month = hToday.get(Calendar.MONTH), day = hToday.get(Calendar.DAY_OF_MONTH) + 1;
        int year = hToday.get(Calendar.YEAR) - 20;
        while (UmmalquraCalendar.lengthOfMonth(year, month) < day) year--;
        prefs("example.hijriwidget.AgeCalculation").edit().putBoolean("age_cal_done", true)
                .putBoolean("age_cal_is_hijri", true).putInt("age_cal_year", year)
                .putInt("age_cal_month", month).putInt("age_cal_day", day).commit();

        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();

        // One day short of the birthday: the borrowed 30 days take one month off the twelve.
        assertEquals(String.valueOf(hToday.get(Calendar.YEAR) - year - 1), text(activity, R.id.hijri_age_view_year));
        assertEquals("11", text(activity, R.id.hijri_age_view_month));
        // Today's day minus the birth day is -1, and -1 + 30 is 29.
        assertEquals("29", text(activity, R.id.hijri_age_view_day));
        assertEquals("0", text(activity, R.id.hij_age_rem_month));
        // Exactly one day remains until the birthday.
        assertEquals("1", text(activity, R.id.hij_age_rem_day));
    }

    @Test
    public void gregorianDifferenceBorrowsDaysFromMonthOrYear() {
        // Days are borrowed from the month before the end month (November's 30), as java.time's Period does.
        AgeCalculatorFragment.DateDifference d = AgeCalculatorFragment.DateDifference.between(
                new GregorianCalendar(1990, Calendar.MAY, 20), new GregorianCalendar(2026, Calendar.DECEMBER, 16));
        assertEquals(36, d.getYears());
        assertEquals(6, d.getMonths());
        assertEquals(26, d.getDays());
        // No month left to borrow: a year is given up, and the order of the dates does not matter.
        d = AgeCalculatorFragment.DateDifference.between(
                new GregorianCalendar(2024, Calendar.MARCH, 10), new GregorianCalendar(2000, Calendar.MARCH, 20));
        assertEquals(23, d.getYears());
        assertEquals(11, d.getMonths());
        assertEquals(19, d.getDays());
    }

    // ---- Fasting and alarms (page 2) ----

    @Test
    public void arafahSwitchArmsReminderThatBootReceiverPostsAndOffCancelsIt() {
        StartActivity activity = openPage(2);
        Switch arafah = activity.findViewById(R.id.arafah_fasting);
        // One click turns the switch on, stores the flag and arms the alarm.
        arafah.performClick();

        assertTrue(prefs("me.evlerio.hijriwidget.FastingReminders").getBoolean("arafah_fasting", false));
        ShadowAlarmManager.ScheduledAlarm alarm = alarmFor(ARAFAH);
        assertNotNull(alarm);
        UmmalquraCalendar hijri = new UmmalquraCalendar();
        hijri.setTimeInMillis(alarm.triggerAtTime);
        // The reminder is for the 8th of Dhu al-Hijjah at 20:00 local time, the evening before the
        // day of Arafah.
        assertEquals(UmmalquraCalendar.THUL_HIJJAH, hijri.get(Calendar.MONTH));
        assertEquals(8, hijri.get(Calendar.DAY_OF_MONTH));
        assertEquals(20, local(alarm.triggerAtTime).get(Calendar.HOUR_OF_DAY));
        assertEquals(0, local(alarm.triggerAtTime).get(Calendar.MINUTE));

        // Firing delivers the saved broadcast; idling the looper lets BootReceiver post
        // notification 854 and arm the next alarm.
        alarms().fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        Notification posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(854);
        assertNotNull(posted);
        assertEquals(app.getString(R.string.rem_fasting_arafah_text),
                posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(alarmFor(ARAFAH)); // re-armed

        // A second click turns the switch off, clears the flag and cancels the alarm.
        arafah.performClick();
        assertFalse(prefs("me.evlerio.hijriwidget.FastingReminders").getBoolean("arafah_fasting", true));
        assertNull(alarmFor(ARAFAH));
    }

    @Test
    public void dateRemindersFallOnTheirNextHijriDayAndWeeklyOnesOnTheEveBefore() {
        // Once the 12th of this Hijri month has passed, the white days' reminder is the next month's.
        UmmalquraCalendar hToday = new UmmalquraCalendar();
        // The clock is moved to at least 10:00 on the 13th of the current Hijri month, so the 12th
        // has passed whatever the real date is.
        long now = Math.max(System.currentTimeMillis(), new UmmalquraCalendar(hToday.get(Calendar.YEAR),
                hToday.get(Calendar.MONTH), 13).getTimeInMillis() + 10 * 3600000L);
        System.setProperty(CoreTest.NOW, String.valueOf(now));
        StartActivity activity = openPage(2);
        activity.findViewById(R.id.ashora_fasting).performClick();
        activity.findViewById(R.id.shawal_fasting).performClick();
        activity.findViewById(R.id.white_fasting).performClick();
        activity.findViewById(R.id.monday_fasting).performClick();

        // Whether this Hijri year's day has passed or not, the alarm is the next one.
        int[][] days = {{UmmalquraCalendar.MUHARRAM, 9}, {UmmalquraCalendar.SHAWWAL, 9}};
        String[] actions = {"me.evlerio.hijriwidget.FASTING_ASHORA", "me.evlerio.hijriwidget.FASTING_SHAWAL"};
        for (int i = 0; i < actions.length; i++) {
            long at = alarmFor(actions[i]).triggerAtTime;
            UmmalquraCalendar hijri = new UmmalquraCalendar();
            hijri.setTimeInMillis(at);
            assertEquals(actions[i], days[i][0], hijri.get(Calendar.MONTH));
            assertEquals(actions[i], days[i][1], hijri.get(Calendar.DAY_OF_MONTH));
            // Each must be later than now and within 356 days, a little more than one Hijri year
            // of 354 or 355 days.
            assertTrue(actions[i], at > now && at - now < 356L * 86400000L);
        }
        long white = alarmFor("me.evlerio.hijriwidget.FASTING_WHITE").triggerAtTime;
        UmmalquraCalendar hWhite = new UmmalquraCalendar();
        hWhite.setTimeInMillis(white);
        // The next month wraps with % 12, so after Dhu al-Hijjah (11) comes Muharram (0).
        assertEquals((hToday.get(Calendar.MONTH) + 1) % 12, hWhite.get(Calendar.MONTH));
        assertEquals(12, hWhite.get(Calendar.DAY_OF_MONTH));
        assertEquals(20, local(white).get(Calendar.HOUR_OF_DAY));
        // The Monday switch alone arms both weekly alarms: Monday's on Sunday and Thursday's on
        // Wednesday.
        Calendar sunday = local(alarmFor("me.evlerio.hijriwidget.FASTING_MONDAY").triggerAtTime);
        Calendar wednesday = local(alarmFor("me.evlerio.hijriwidget.FASTING_THURSDAY").triggerAtTime);
        assertEquals(Calendar.SUNDAY, sunday.get(Calendar.DAY_OF_WEEK));
        assertEquals(Calendar.WEDNESDAY, wednesday.get(Calendar.DAY_OF_WEEK));
        assertEquals(20, sunday.get(Calendar.HOUR_OF_DAY));
        // The Sunday alarm is at most one week ahead of now.
        assertTrue(sunday.getTimeInMillis() - now <= 7L * 86400000L);
    }

    @Test
    public void withoutSetupTheSwitchesOfferTheSetupScreens() {
        StartActivity activity = openPage(2);
        Switch lastThird = activity.findViewById(R.id.last_third_notification);
        // No location is stored yet, so the last-third reminder cannot be armed.
        lastThird.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The switch stays off, and a dialog offers the setup instead.
        assertFalse(lastThird.isChecked());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button opens GpsActivity, and no last-third alarm exists yet.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(GpsActivity.class.getName(), started.getComponent().getClassName());
        assertNull(alarmFor("me.evlerio.hijriwidget.START_LAST_THIRD_SALAT"));
        // A cancelled location screen returns to the page before the azan switch is tried.
        shadowOf(activity).receiveResult(started, Activity.RESULT_CANCELED, null);

        activity.findViewById(R.id.salat_azan_notification).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        started = shadowOf(activity).getNextStartedActivity();
        // Prayer setup is not finished, so the azan switch leads to
        // SalatTimeWidgetConfigureActivity.
        assertEquals(SalatTimeWidgetConfigureActivity.class.getName(), started.getComponent().getClassName());

        // The switch is on already; the finished setup sets the azan alarm at the place it stored.
        PrefUtils.putDouble(prefs("me.evlerio.hijriwidget.SunSet"), "m_sunset_latitude", 21.4225);
        PrefUtils.putDouble(prefs("me.evlerio.hijriwidget.SunSet"), "m_sunset_longitude", 39.8262);
        prefs("me.evlerio.hijriwidget.SalatTimeWidget").edit().putBoolean("salat_stepper_done", true).commit();
        // RESULT_OK with a stored location and a finished setup makes the page arm the azan alarm.
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        Calendar azan = local(alarmFor("me.evlerio.hijriwidget.START_AZAN_NOTIFICATION").triggerAtTime);
        // The alarm's local hour and minute must equal the next prayer's time from
        // PrayerTimeUtils, written as HH:mm.
        assertEquals(PrayerTimeUtils.getPrayerTimesForAlarm(app)[PrayerTimeUtils.getNextPrayerIndex(app)],
                String.format(Locale.US, "%02d:%02d", azan.get(Calendar.HOUR_OF_DAY), azan.get(Calendar.MINUTE)));
    }

    @Test
    public void prayerAndLastThirdAlarmsFollowTheComputedTimes() {
        // A 24-hour system setting makes the label's time match the HH:mm text built below.
        Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "24");
        SharedPreferences sun = prefs("me.evlerio.hijriwidget.SunSet");
        PrefUtils.putDouble(sun, "m_sunset_latitude", 21.4225);
        PrefUtils.putDouble(sun, "m_sunset_longitude", 39.8262);
        // Location, a chosen method and a finished setup let the switches arm alarms at once, with
        // no setup dialog.
        sun.edit().putBoolean("method_has_chosen", true).commit();
        prefs("me.evlerio.hijriwidget.SalatTimeWidget").edit().putBoolean("salat_stepper_done", true).commit();
        StartActivity activity = openPage(2);

        activity.findViewById(R.id.salat_azan_notification).performClick();
        ShadowAlarmManager.ScheduledAlarm azan = alarmFor("me.evlerio.hijriwidget.START_AZAN_NOTIFICATION");
        ShadowAlarmManager.ScheduledAlarm next = alarmFor("me.evlerio.hijriwidget.START_NEXT_SALAT_NOTIFICATION");
        // Set as an alarm clock, so AlarmClockInfo is present.
        assertNotNull(azan.getAlarmClockInfo());
        // The next-prayer alarm rings two minutes after the azan one, compared in whole minutes.
        assertEquals(2, next.triggerAtTime / 60000 - azan.triggerAtTime / 60000);
        assertTrue(azan.triggerAtTime > System.currentTimeMillis());

        Switch lastThird = activity.findViewById(R.id.last_third_notification);
        lastThird.performClick();
        assertTrue(prefs("me.evlerio.hijriwidget.SalatTimeWidget").getBoolean("night_last_third_pray", false));
        Calendar at = local(alarmFor("me.evlerio.hijriwidget.START_LAST_THIRD_SALAT").triggerAtTime);
        String shown = String.format(java.util.Locale.US, "%02d:%02d", at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE));
        // The switch label shows when the last-third alarm will ring.
        assertEquals(app.getString(R.string.last_third_title_alarm_will) + " " + shown, lastThird.getText().toString());
    }
}
