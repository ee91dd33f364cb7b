/*
 * Tests the Hijri home-screen widgets end to end under Robolectric. Each test places a widget
 * through the shadow AppWidgetManager, which draws it at once. It then changes stored settings,
 * clicks views or sends broadcasts, and reads back what the host applied: view text, visibility
 * and sizes, started activities, and alarms scheduled with AlarmManager. The helpers share the
 * application and manager fields. After any broadcast or click, `idle()` has to run before the
 * views are read, because the redraw only happens once the main looper runs its queued work.
 */
package me.evlerio.hijriwidget;

import static android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_ID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.provider.AlarmClock;
import android.view.View;
import android.widget.TextClock;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.github.msarhan.ummalqura.calendar.UmmalquraCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.Calendar;
import java.util.Locale;

/** The home-screen widgets, placed through Robolectric's AppWidgetManager, and their screens. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    /**
     * Name of the SharedPreferences file the tests write the widget's settings into. The tests
     * expect each key written here to show on the widget at its next redraw.
     */
    private static final String CONFIG = "me.evlerio.hijriwidget.HijriAppWidgetConfigureActivity";
    /**
     * Indexed by UmmalquraCalendar's zero-based MONTH field, so MONTH 0 gives muharram and MONTH 8
     * gives ramadhan.
     */
    private static final int[] MONTHS = {R.string.muharram, R.string.safar, R.string.rabi1, R.string.rabi2,
            R.string.jumada1, R.string.jumada2, R.string.rajab, R.string.shaban, R.string.ramadhan,
            R.string.shawwal, R.string.thulQ, R.string.thulH};
    /**
     * Same order as MONTHS, but with the short names for the two rabi and two jumada months. The
     * analog widget shows these.
     */
    private static final int[] SHORT_MONTHS = {R.string.muharram, R.string.safar, R.string.rabi1_s,
            R.string.rabi2_s, R.string.jumada1_s, R.string.jumada2_s, R.string.rajab, R.string.shaban,
            R.string.ramadhan, R.string.shawwal, R.string.thulQ, R.string.thulH};

    /**
     * Per-test fields; the runner gives each test a fresh application, so widgets, preferences and
     * alarms don't carry over between tests.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppWidgetManager manager = AppWidgetManager.getInstance(app);

    private SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private int placeDigital() {
        // Returns the new widget id, which every other helper takes to find this widget's views.
        return shadowOf(manager).createWidget(HijriAppWidget.class, R.layout.hijri_app_widget);
    }

    /** The widget's RemoteViews as the host applied them. */
    private <T extends View> T view(int widgetId, int viewId) {
        // The return type is inferred from the caller, so the view's real class must match the
        // variable it is assigned to; otherwise the assignment throws ClassCastException.
        return shadowOf(manager).getViewFor(widgetId).findViewById(viewId);
    }

    private String text(int widgetId, int viewId) {
        return ((TextView) view(widgetId, viewId)).getText().toString();
    }

    private void idle() {
        // Runs every task queued on the main looper, including delivering broadcasts and any
        // redraw they trigger. Without this, assertions would still see the old views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The update broadcast the screens send. */
    private void sendUpdate(Class<?> provider) {
        // An explicit component, so only the given provider receives this update.
        app.sendBroadcast(new Intent(app, provider).setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE));
        idle();
    }

    /**
     * Returns the first scheduled alarm with this request code whose PendingIntent targets
     * HijriAppWidget, or null when there is none. Matching the class as well as the code keeps an
     * alarm from another component with the same code from counting.
     */
    private ScheduledAlarm alarmFor(int requestCode) {
        for (ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getRequestCode() == requestCode && HijriAppWidget.class.getName()
                    .equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                return alarm;
            }
        }
        return null;
    }

    /**
     * Placing the widget alone must draw today's dates and the clock, and must wire its two tap
     * targets.
     */
    @Test
    public void digitalWidgetShowsTodaysDateAndClockAndItsTapsOpenSettingsAndAlarms() {
        int id = placeDigital();
        UmmalquraCalendar hijri = new UmmalquraCalendar();
        Calendar now = Calendar.getInstance();

        // For example, Hijri day 14 with MONTH 8 is expected as "14 " followed by the ramadhan
        // string.
        assertEquals(hijri.get(Calendar.DAY_OF_MONTH) + " " + app.getString(MONTHS[hijri.get(Calendar.MONTH)]),
                text(id, R.id.hijri_date));
        // The weekday is expected in English, but the Gregorian month in the default locale.
        assertEquals(now.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.ENGLISH), text(id, R.id.day_name));
        assertEquals(now.get(Calendar.DATE) + " " + now.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()),
                text(id, R.id.gor_master));
        // A 12-hour format with no AM/PM marker; a separate view shows AM/PM.
        assertEquals("h:mm", ((TextClock) view(id, R.id.widgetClock)).getFormat12Hour().toString());

        view(id, R.id.hijri_date).performClick();
        // Started activities are taken in order, so the settings tap must be read before the clock
        // tap.
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(HijriAppWidgetConfigureActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals(id, settings.getIntExtra(EXTRA_APPWIDGET_ID, -1));
        view(id, R.id.widgetClock).performClick();
        assertEquals(AlarmClock.ACTION_SHOW_ALARMS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void settingsScreenSavesEachChangeRedrawsAndReturnsTheWidgetId() {
        int id = placeDigital();
        // setup() runs the activity through create, start and resume. The widget id travels as the
        // standard extra.
        HijriAppWidgetConfigureActivity screen = Robolectric.buildActivity(HijriAppWidgetConfigureActivity.class,
                new Intent(app, HijriAppWidgetConfigureActivity.class).putExtra(EXTRA_APPWIDGET_ID, id)).setup().get();
        // Until the intro is done, the welcome screen opens on top.
        assertEquals(WelcomeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        screen.findViewById(R.id.month_number_only).performClick();
        screen.findViewById(R.id.show_year_number).performClick();
        idle();
        UmmalquraCalendar hijri = new UmmalquraCalendar();
        // MONTH is zero-based, so 1 is added: Hijri day 3 in MONTH 0 is expected as "3 / 1 / "
        // followed by the year and the Hijri symbol.
        assertEquals(hijri.get(Calendar.DAY_OF_MONTH) + " / " + (hijri.get(Calendar.MONTH) + 1) + " / "
                + hijri.get(Calendar.YEAR) + " " + app.getString(R.string.hij_simbol), text(id, R.id.hijri_date));

        screen.findViewById(R.id.add_button).performClick();
        // The screen must end with RESULT_OK and the same widget id.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(id, shadowOf(screen).getResultIntent().getIntExtra(EXTRA_APPWIDGET_ID, -1));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void clockAndLineVisibilityFollowTheStoredSettings() {
        int id = placeDigital();
        // commit() writes synchronously, so the values are stored before the update broadcast is
        // handled.
        prefs(CONFIG).edit().putBoolean("show_am_bm", true).putBoolean("appwidget_", false).commit();
        sendUpdate(HijriAppWidget.class);
        assertEquals(View.VISIBLE, view(id, R.id.ambm_clock).getVisibility());
        assertEquals(View.GONE, view(id, R.id.gor_master).getVisibility());

        // The 24-hour clock hides AM/PM even when it is switched on; a hidden clock hides its row.
        prefs(CONFIG).edit().putBoolean("format_24", true).putBoolean("appwidget9_", false).commit();
        sendUpdate(HijriAppWidget.class);
        TextClock clock = view(id, R.id.widgetClock);
        // Both formats are set to the same 24-hour pattern, so the clock shows 24 hours whatever
        // the device setting.
        assertEquals("HH:mm", clock.getFormat12Hour().toString());
        assertEquals("HH:mm", clock.getFormat24Hour().toString());
        assertEquals(View.GONE, view(id, R.id.ambm_clock).getVisibility());
        assertEquals(View.GONE, view(id, R.id.whatch_lin).getVisibility());
    }

    @Test
    public void theLargeLayoutIsUsedOnlyAbove120dp() {
        int id = placeDigital();
        // 120 is the boundary and counts as small: 120 expects the "day" size, and 180 expects
        // "day_large".
        for (int height : new int[]{120, 180}) {
            Bundle options = new Bundle();
            options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, height);
            // The options are stored in the manager and also sent in the broadcast, so the
            // provider's options-changed path receives them either way.
            manager.updateAppWidgetOptions(id, options);
            app.sendBroadcast(new Intent(app, HijriAppWidget.class).setAction(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
                    .putExtra(EXTRA_APPWIDGET_ID, id).putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options));
            idle();
            float expected = app.getResources().getDimension(height > 120 ? R.dimen.day_large : R.dimen.day);
            assertEquals(expected, ((TextView) view(id, R.id.hijri_date)).getTextSize(), 0.01f);
        }
    }

    @Test
    public void colourAndSizeScreenReachesTheWidget() {
        int id = placeDigital();
        TransActivity screen = Robolectric.buildActivity(TransActivity.class).setup().get();
        int[] buttons = {R.id.trans_back_color, R.id.trans_text_color};
        // The background colour has alpha 0x80, so it is half transparent; the text colour is
        // opaque.
        int[] colours = {0x80123456, 0xFFFFEB3B};
        for (int i = 0; i < 2; i++) {
            screen.findViewById(buttons[i]).performClick();
            idle();
            // Each click adds one picker fragment, so click i's picker is expected at index i.
            DialogFragment picker = (DialogFragment) screen.getSupportFragmentManager().getFragments().get(i);
            assertNotNull(picker.getDialog());
            // What the picker calls back with when a colour is chosen.
            screen.onColorSelected(picker.requireArguments().getInt("id"), colours[i]);
        }
        // Two steps larger and one smaller leave a net one step up. This is asserted as 2 pixels
        // above day_large.
        screen.findViewById(R.id.trans_font_larger).performClick();
        screen.findViewById(R.id.trans_font_larger).performClick();
        screen.findViewById(R.id.trans_font_smaller).performClick();
        idle();

        assertEquals(colours[0], ((ColorDrawable) view(id, R.id.main_layout).getBackground()).getColor());
        TextView date = view(id, R.id.hijri_date);
        assertEquals(colours[1], date.getCurrentTextColor());
        assertEquals(app.getResources().getDimension(R.dimen.day_large) + 2, date.getTextSize(), 0.01f);
    }

    @Test
    public void midnightAlarmIsSetAndItsBroadcastRedraws() {
        int id = placeDigital();
        ScheduledAlarm alarm = alarmFor(333);
        // Next local midnight: for example, 15:20 today is cut back to 00:00 today, and one day is
        // added. The comparison is in whole seconds, so sub-second differences don't count.
        Calendar midnight = Calendar.getInstance();
        midnight.setTimeInMillis(System.currentTimeMillis());
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        midnight.add(Calendar.DATE, 1);
        assertEquals(midnight.getTimeInMillis() / 1000, alarm.triggerAtTime / 1000);

        // The setting changes before the alarm fires, so the redraw can only hide the day name by
        // reading the stored settings.
        prefs(CONFIG).edit().putBoolean("show_day_name", false).commit();
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        alarms.fireAlarm(alarm);
        idle();
        assertEquals(View.GONE, view(id, R.id.day_name).getVisibility());
        // Each redraw sets the next one.
        assertNotNull(alarmFor(333));
    }

    @Test
    public void sunsetModeRedrawsAtTheLocalSunset() {
        // The coordinates must be stored before the widget is placed, because placing it draws the
        // widget and schedules its alarms.
        SharedPreferences sunset = prefs("me.evlerio.hijriwidget.SunSet");
        sunset.edit().putBoolean("is_sunset_activated", true).commit();
        PrefUtils.putDouble(sunset, "m_sunset_latitude", 21.4225);
        PrefUtils.putDouble(sunset, "m_sunset_longitude", 39.8262);
        placeDigital();

        // Everything but digits and colons is stripped, and the result is compared as minutes of
        // the day: "18:42" gives 18 × 60 + 42 = 1122.
        String[] hm = new PrayerTimeCalculator().getSunsetTime(PrayerTimeCalculator.CALCULATION_DATE, 21.4225, 39.8262)
                .replaceAll("[^0-9:]", "").split(":");
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarmFor(666).triggerAtTime);
        assertEquals(Integer.parseInt(hm[0]) * 60 + Integer.parseInt(hm[1]),
                at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE));
        // In sunset mode only the alarm with code 666 is set; the midnight alarm with code 333 is
        // absent.
        assertNull(alarmFor(333));
    }

    @Test
    public void analogWidgetShowsDayAndShortMonthAndItsScreenHidesTheGregorianDate() {
        // Marks the intro as done before the screen opens, so no welcome screen is started.
        prefs(CONFIG).edit().putBoolean("is_intro_first_run", true).commit();
        int id = shadowOf(manager).createWidget(AnalogHijriWidget.class, R.layout.analog_hijri_widget);
        UmmalquraCalendar hijri = new UmmalquraCalendar();
        Calendar now = Calendar.getInstance();
        // The analog widget stacks the day and the month on two lines.
        assertEquals(hijri.get(Calendar.DAY_OF_MONTH) + "\n" + app.getString(SHORT_MONTHS[hijri.get(Calendar.MONTH)]),
                text(id, R.id.analog_hijri));
        assertEquals(now.get(Calendar.DATE) + "\n" + now.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()),
                text(id, R.id.analog_gre));
        assertEquals(View.VISIBLE, view(id, R.id.analog_gre).getVisibility());

        AnalogHijriWidgetConfigureActivity screen = Robolectric.buildActivity(AnalogHijriWidgetConfigureActivity.class,
                new Intent(app, AnalogHijriWidgetConfigureActivity.class).putExtra(EXTRA_APPWIDGET_ID, id)).setup().get();
        // The intro is done, so no welcome screen opens.
        assertNull(shadowOf(app).getNextStartedActivity());
        // The Gregorian date starts shown, so this click turns it off. The widget must then hide
        // analog_gre but keep the day name.
        screen.findViewById(R.id.analog_show_gre).performClick();
        screen.findViewById(R.id.add_button_analog).performClick();
        idle();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(id, shadowOf(screen).getResultIntent().getIntExtra(EXTRA_APPWIDGET_ID, -1));
        assertEquals(View.GONE, view(id, R.id.analog_gre).getVisibility());
        assertEquals(View.VISIBLE, view(id, R.id.analog_day_name).getVisibility());
        SalatTest.assertMenuKeepsItsItems(screen);
    }
}
