/*
 * Robolectric tests of the lock-screen and reminder notifications and of the alarms that re-post
 * them. Every test starts from Makkah coordinates set by `makkah()`, turns on flags in the app's
 * named preference files, then broadcasts an action to `BootReceiver` or the system boot intent
 * and idles the main looper so the receivers finish. `posted` inflates a notification's
 * `RemoteViews` so its texts, colours and clock formats can be read. `alarms` and `alarm` look up
 * scheduled alarms by action and request code. Each test checks the notifications and alarms that
 * result, and two tests drive the option screens and read the next posted view.
 */
package me.evlerio.hijriwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextClock;
import android.widget.TextView;

import com.github.msarhan.ummalqura.calendar.UmmalquraCalendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPendingIntent;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class LockTest {

    /**
     * Broadcast action, with the package prefix, that makes `BootReceiver` post the lock
     * notifications and rearm their refresh alarms.
     */
    private static final String UPDATE = "me.evlerio.hijriwidget.NOTIFICATION_UPDATE";
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private final AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

    private SharedPreferences prefs(String name) {
        // Every preference file the app reads is named with the package prefix plus a short name,
        // e.g. "SunSet" opens "me.evlerio.hijriwidget.SunSet".
        return app.getSharedPreferences("me.evlerio.hijriwidget." + name, Context.MODE_PRIVATE);
    }

    @Before
    public void makkah() {
        PrefUtils.putDouble(prefs("SunSet"), "m_sunset_latitude", 21.4225);
        PrefUtils.putDouble(prefs("SunSet"), "m_sunset_longitude", 39.8262);
    }

    private void send(Intent intent) {
        app.sendBroadcast(intent);
        // `sendBroadcast` only queues delivery; idling the main looper runs the receivers before
        // the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void sendToBootReceiver(String action) {
        send(new Intent(app, BootReceiver.class).setAction(action));
    }

    private View posted(int id) {
        Notification notification = shadowOf(nm).getNotification(id);
        assertNotNull("notification " + id, notification);
        // `contentView` holds `RemoteViews`, not a view; applying them into a throwaway parent
        // gives real widgets with the text, colour and click handlers the notification carries.
        return notification.contentView.apply(app, new FrameLayout(app));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Each scheduled alarm as "action#requestCode". */
    private Set<String> alarms() {
        Set<String> out = new HashSet<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
            ShadowPendingIntent pending = shadowOf(alarm.operation);
            // The action's package prefix is stripped, so `NOTIFICATION_UPDATE` with request code
            // 222 reads "NOTIFICATION_UPDATE#222", matching the literals the tests compare
            // against.
            out.add(pending.getSavedIntent().getAction().replace("me.evlerio.hijriwidget.", "") + "#" + pending.getRequestCode());
        }
        return out;
    }

    private ShadowAlarmManager.ScheduledAlarm alarm(int requestCode) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
            // Returns the first alarm with that code; the codes used in these tests are not shared
            // between actions.
            if (shadowOf(alarm.operation).getRequestCode() == requestCode) return alarm;
        }
        // Lists every scheduled alarm in the failure message, so a wrong code shows what was armed
        // instead.
        throw new AssertionError("no alarm " + requestCode + " in " + alarms());
    }

    @Test
    public void hijriLockPostsTodaysHijriDateAndArmsTheMidnightRefresh() {
        PrefUtils.putBoolean(prefs("HijriAppWidgetConfigureActivity"), "is_widget_lock_active", true);
        // With only the Hijri lock flag on, notification 741 is posted and alarm 222 is armed,
        // while 555 is not.
        sendToBootReceiver(UPDATE);

        Notification notification = shadowOf(nm).getNotification(741);
        assertEquals("me.evlerio.hijriwidget.channel.id", notification.getChannelId());
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        View view = posted(741);
        String hijri = text(view, R.id.lock_hijri_date);
        assertEquals(WidgetDateFormatter.formatHijriDateText(app), hijri);
        // The Hijri text must begin with today's Umm al-Qura day number and a space, e.g. "12 …",
        // so the date is the current one and not a default.
        assertTrue(hijri, hijri.startsWith(new UmmalquraCalendar().get(Calendar.DAY_OF_MONTH) + " "));
        assertEquals(WidgetDateFormatter.formatCalendarDate(app), text(view, R.id.lock_gor_master));
        assertEquals(Color.WHITE, ((TextView) view.findViewById(R.id.lock_hijri_date)).getCurrentTextColor());
        // With no 24-hour option stored, the clock keeps the 12-hour pattern and the separate
        // AM/PM view stays hidden.
        assertEquals("h:mm", ((TextClock) view.findViewById(R.id.lock_widgetClock)).getFormat12Hour().toString());
        assertEquals(View.GONE, view.findViewById(R.id.lock_ambm_clock).getVisibility());
        assertTrue(alarms().contains("NOTIFICATION_UPDATE#222"));
        assertFalse(alarms().contains("NOTIFICATION_UPDATE#555"));
    }

    @Test
    public void sunsetAlarmRepostsTheNotificationThroughBootReceiver() throws Exception {
        PrefUtils.putBoolean(prefs("HijriAppWidgetConfigureActivity"), "is_widget_lock_active", true);
        PrefUtils.putBoolean(prefs("SunSet"), "is_sunset_activated", true);
        sendToBootReceiver(UPDATE);
        // Turning on the sunset option makes the update arm alarm 555 instead of 222.
        assertFalse(alarms().contains("NOTIFICATION_UPDATE#222"));

        // Clearing every notification first means a notification 741 found afterwards can only
        // come from the fired alarm.
        nm.cancelAll();
        // Sending the alarm's `PendingIntent` delivers it as the alarm would, back to
        // `BootReceiver`.
        alarm(555).operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(WidgetDateFormatter.formatHijriDateText(app), text(posted(741), R.id.lock_hijri_date));
    }

    @Test
    public void salatLockShowsTheNextPrayerAndItsRefreshIconReposts() {
        SharedPreferences salat = prefs("SalatTimeWidget");
        PrefUtils.putBoolean(salat, "is_salat_lock_active", true);
        sendToBootReceiver(UPDATE);

        View view = posted(147);
        String[] next = PrayerTimeUtils.getNextSalatDisplay(app);
        // The line shows the second element, a comma, then the first element of
        // `getNextSalatDisplay`, in that order.
        assertEquals(next[1] + ", " + next[0], text(view, R.id.s_lock_next_salat));
        assertEquals(PrayerTimeUtils.getTimeToNextPrayer(app), text(view, R.id.s_lock_try_salat));
        // The progress bar must match `getPrayerProgress` at this moment, so the view carries the
        // computed value.
        assertEquals(PrayerTimeUtils.getPrayerProgress(app), ((ProgressBar) view.findViewById(R.id.s_lock_progress_widget)).getProgress());
        assertEquals(View.VISIBLE, view.findViewById(R.id.s_lock_refresh_iv).getVisibility());
        // The salat lock arms its own update alarm, 5550, alongside the notification.
        assertTrue(alarms().contains("NOTIFICATION_UPDATE#5550"));
        // Without auto refresh there is no minute alarm; the refresh icon does its work.
        assertFalse(alarms().contains("NOTIFICATION_UPDATE#5050"));

        nm.cancelAll();
        // The click runs the `PendingIntent` attached to the inflated icon; with all notifications
        // cancelled first, the 147 found afterwards proves the icon re-posts.
        view.findViewById(R.id.s_lock_refresh_iv).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(shadowOf(nm).getNotification(147));
    }

    @Test
    public void lockOffCancelsTheNotificationOnEitherChannel() {
        PrefUtils.putBoolean(prefs("HijriAppWidgetConfigureActivity"), "is_widget_lock_active", true);
        PrefUtils.putBoolean(prefs("SalatTimeWidget"), "is_salat_lock_active", true);
        // Setting this option false makes the date view leave notification 741 and go on the
        // minimum-importance channel as 963 instead.
        PrefUtils.putBoolean(prefs("lockWidget"), "show_widget_on_lock_and_notification", false);
        sendToBootReceiver(UPDATE);

        assertNull(shadowOf(nm).getNotification(741));
        assertEquals("me.evlerio.hijriwidget.channel.two.id", shadowOf(nm).getNotification(963).getChannelId());
        assertEquals(NotificationManager.IMPORTANCE_MIN, nm.getNotificationChannel("me.evlerio.hijriwidget.channel.two.id").getImportance());
        // With the salat lock also on, notification 369 is posted next to 963.
        assertNotNull(shadowOf(nm).getNotification(369));

        // With false only 963 goes and 369 stays; with true 369 goes as well.
        NotificationHelper.cancelNotifications(app, false);
        assertNull(shadowOf(nm).getNotification(963));
        assertNotNull(shadowOf(nm).getNotification(369));
        NotificationHelper.cancelNotifications(app, true);
        assertNull(shadowOf(nm).getNotification(369));
    }

    @Test
    public void bootRearmsOnlyTheAlarmsTheStoredFlagsAskFor() {
        // Request codes that a boot may arm only when their stored flags ask for them.
        Set<String> expected = new HashSet<>(Arrays.asList("NOTIFICATION_UPDATE#222", "NOTIFICATION_UPDATE#5550",
                "NOTIFICATION_UPDATE#5050", "START_NEXT_SALAT_NOTIFICATION#652", "START_AZAN_NOTIFICATION#657",
                "START_LAST_THIRD_SALAT#652", "FASTING_ARAFAH#384", "FASTING_MONDAY#214", "FASTING_THURSDAY#216"));
        // First boot with no flags stored: none of the expected alarms may be armed and no date
        // notification posted.
        send(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Set<String> armed = alarms();
        // Keeping only the expected entries leaves an empty set exactly when the boot armed none
        // of them; unrelated alarms are ignored.
        armed.retainAll(expected);
        assertEquals(new HashSet<String>(), armed);
        assertNull(shadowOf(nm).getNotification(741));

        PrefUtils.putBoolean(prefs("HijriAppWidgetConfigureActivity"), "is_widget_lock_active", true);
        SharedPreferences salat = prefs("SalatTimeWidget");
        PrefUtils.putBoolean(salat, "is_salat_lock_active", true);
        PrefUtils.putBoolean(salat, "salat_auto_refresh_is_active", true);
        PrefUtils.putBoolean(salat, "salat_notification_active", true);
        PrefUtils.putBoolean(salat, "night_last_third_pray", true);
        PrefUtils.putBoolean(prefs("FastingReminders"), "arafah_fasting", true);
        PrefUtils.putBoolean(prefs("FastingReminders"), "monday_fasting", true);
        // Sent as the system sends it: both receivers get it, UniversalReceiver does nothing on 26+.
        send(new Intent(Intent.ACTION_BOOT_COMPLETED));

        armed = alarms();
        // The message shows what was armed if one is missing.
        assertTrue(armed.toString(), armed.containsAll(expected));
        // These belong to flags left off (Ashura, Shawwal and white-days fasting, and others), so
        // a boot must not arm them.
        for (String other : new String[]{"FASTING_ASHORA#485", "FASTING_SHAWAL#215", "FASTING_WHITE#952",
                "NOTIFICATION_UPDATE#111", "NOTIFICATION_UPDATE#4040", "NOTIFICATION_UPDATE#4440"}) {
            assertFalse(other, armed.contains(other));
        }
        assertNotNull(shadowOf(nm).getNotification(741));
        assertNotNull(shadowOf(nm).getNotification(147));
        // The fasting reminder itself is not posted at boot; only its alarm is armed.
        assertNull(shadowOf(nm).getNotification(854));
    }

    @Test
    public void alarmActionsPostTheAzanAndFastingRemindersWithTheirSounds() {
        PrefUtils.putBoolean(prefs("SalatTimeWidget"), "salat_notification_active", true);
        // The alarm action is sent straight to `BootReceiver`, as a fired azan alarm would deliver
        // it.
        sendToBootReceiver("me.evlerio.hijriwidget.START_AZAN_NOTIFICATION");
        Notification azan = shadowOf(nm).getNotification(9547);
        assertEquals("me.evlerio.hijriwidget.channel.three.id", azan.getChannelId());
        // UniversalReceiver names this sound by its number.
        assertEquals(Uri.parse("android.resource://me.evlerio.hijriwidget/2131755008"),
                nm.getNotificationChannel("me.evlerio.hijriwidget.channel.three.id").getSound());
        String[] names = {app.getString(R.string.fajr), app.getString(R.string.dhuhr), app.getString(R.string.jumah),
                app.getString(R.string.asr), app.getString(R.string.maghrib), app.getString(R.string.isha)};
        String body = shadowOf(azan).getContentText().toString();
        boolean namesAPrayer = false;
        // The body must equal the fixed prefix, one of the six prayer names, then the fixed
        // suffix; any one match passes.
        for (String name : names) namesAPrayer |= body.equals(app.getString(R.string.athan_notificatin_body) + name + app.getString(R.string.athan_notificatin_body2));
        assertTrue(body, namesAPrayer);

        PrefUtils.putBoolean(prefs("FastingReminders"), "arafah_fasting", true);
        sendToBootReceiver("me.evlerio.hijriwidget.FASTING_ARAFAH");
        Notification fasting = shadowOf(nm).getNotification(854);
        assertEquals(app.getString(R.string.fast_notificatin_reminder), shadowOf(fasting).getContentTitle().toString());
        assertEquals(app.getString(R.string.rem_fasting_arafah_text), shadowOf(fasting).getContentText().toString());
        assertEquals(Uri.parse("android.resource://me.evlerio.hijriwidget/2131755009"),
                nm.getNotificationChannel("me.evlerio.hijriwidget.channel.fast.id").getSound());
        // Posting the reminder also arms its alarm (request code 384) for next time.
        assertTrue(alarms().contains("FASTING_ARAFAH#384"));

        // Turned off, the same alarm action takes the reminder away and disarms it.
        PrefUtils.putBoolean(prefs("FastingReminders"), "arafah_fasting", false);
        sendToBootReceiver("me.evlerio.hijriwidget.FASTING_ARAFAH");
        // With the flag off, the same action cancels notification 854 and removes alarm 384.
        assertNull(shadowOf(nm).getNotification(854));
        assertFalse(alarms().contains("FASTING_ARAFAH#384"));
    }

    @Test
    public void hijriLockOptionsShowInTheNextPostedNotification() {
        PrefUtils.putBoolean(prefs("HijriAppWidgetConfigureActivity"), "is_widget_lock_active", true);
        // Only the Hijri lock is on, so each option change re-posts notification 741 and `posted`
        // reads it straight after.
        LockWidgetActivity activity = Robolectric.buildActivity(LockWidgetActivity.class).setup().get();

        ((CheckBox) activity.findViewById(R.id.lock_opt_year)).setChecked(true);
        // Checking the year option alone posts nothing new; the click on the month-number option
        // makes the re-post that is read next.
        activity.findViewById(R.id.lock_opt_month_number).performClick();
        String hijri = text(posted(741), R.id.lock_hijri_date);
        // The date reads as numbers separated by " / " and ends with the current Umm al-Qura year,
        // e.g. "12 / 9 / <year>".
        assertTrue(hijri, hijri.matches("\\d+ / \\d+ / " + new UmmalquraCalendar().get(Calendar.YEAR)));

        // The colour callbacks are called directly, as the colour picker dialog would call them.
        activity.onColorSelected(LockWidgetActivity.BACK_COLOR_DIALOG, Color.RED);
        activity.onColorSelected(LockWidgetActivity.FONT_COLOR_DIALOG, Color.YELLOW);
        ((CheckBox) activity.findViewById(R.id.lock_opt_24)).setChecked(true);
        View view = posted(741);
        assertEquals(Color.RED, ((ColorDrawable) view.findViewById(R.id.lock_date_layout).getBackground()).getColor());
        assertEquals(Color.YELLOW, ((TextView) view.findViewById(R.id.lock_gor_master)).getCurrentTextColor());
        // In 24-hour mode the 24-hour pattern is also placed in the 12-hour slot, so the clock
        // shows it whatever the device setting.
        assertEquals("HH:mm", ((TextClock) view.findViewById(R.id.lock_widgetClock)).getFormat12Hour().toString());

        // Off the notification list, the view moves to the quiet channel and does not show twice.
        ((CheckBox) activity.findViewById(R.id.lock_opt_on_notification)).setChecked(false);
        assertNull(shadowOf(nm).getNotification(741));
        // Unchecking the option moves the view to 963; 741 is not posted as well.
        assertNotNull(shadowOf(nm).getNotification(963));
    }

    @Test
    public void salatLockOptionsShowInTheNextPostedNotification() {
        PrefUtils.putBoolean(prefs("SalatTimeWidget"), "is_salat_lock_active", true);
        SalatTimeLockOptions activity = Robolectric.buildActivity(SalatTimeLockOptions.class).setup().get();

        ((CheckBox) activity.findViewById(R.id.s_lock_opt_24)).setChecked(true);
        ((CheckBox) activity.findViewById(R.id.s_lock_opt_hijri)).setChecked(false);
        // Each option change re-posts 147, so the view read next carries all three choices.
        activity.onColorSelected(SalatTimeLockOptions.FONT_COLOR_DIALOG, Color.GREEN);
        View view = posted(147);
        // Hours and minutes sit on separate lines; the 24-hour pattern again fills the 12-hour
        // slot.
        assertEquals("HH\nmm", ((TextClock) view.findViewById(R.id.s_lock_time_tv)).getFormat12Hour().toString());
        String next = text(view, R.id.s_lock_next_salat);
        // In 24-hour mode the prayer time has two-digit hours and minutes after the name, e.g.
        // "Asr, 15:42".
        assertTrue(next, next.matches(".+, \\d{2}:\\d{2}"));
        assertEquals(View.GONE, view.findViewById(R.id.s_lock_hijri_date).getVisibility());
        assertEquals(Color.GREEN, ((TextView) view.findViewById(R.id.s_lock_try_salat)).getCurrentTextColor());
    }
}
