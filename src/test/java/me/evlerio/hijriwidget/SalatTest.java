/*
 * Robolectric tests of the prayer-times home-screen widget, its setup wizard and its options
 * screen. `setUp` picks a time zone where it is now about 01:00 local, with a longitude to match,
 * so the next prayer is Fajr. The tests store a location, create widgets through the shadow
 * `AppWidgetManager`, click through the screens, and read the widget's views back with
 * `widgetView`. They also check the alarms aimed at `SalatTimeWidget`, listed by `widgetAlarms`,
 * and fire or remove them. The default zone is changed per test and put back in `tearDown`.
 */
package me.evlerio.hijriwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextClock;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import moe.feng.common.stepperview.VerticalStepperItemView;

@RunWith(RobolectricTestRunner.class)
public class SalatTest {

    /**
     * Makkah's latitude; the longitude varies with the zone chosen in `setUp`, so each test stores
     * `lng` for it.
     */
    private static final double LAT = 21.4225;
    private final Context app = RuntimeEnvironment.getApplication();
    private TimeZone savedZone;
    private double lng;
    private ShadowAppWidgetManager widgets;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        // A zone in which it is now 01:xx, at a longitude that fits it: the next prayer is then
        // Fajr, whose time depends on the calculation method's angle.
        savedZone = TimeZone.getDefault();
        // Uses the real current UTC hour, so the zone picked depends on when the test runs.
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // Offset in whole hours from -12 to 11 that makes local time 01:xx, e.g. UTC 15:xx gives
        // floorMod(1 − 15 + 12, 24) − 12 = 10, so GMT+10 and 15 + 10 = 25, i.e. 01:xx.
        int offset = Math.floorMod(1 - utcHour + 12, 24) - 12;
        // "%+03d" always prints a sign and two digits, e.g. "GMT+10:00" or "GMT-05:00".
        TimeZone.setDefault(TimeZone.getTimeZone(String.format(Locale.US, "GMT%+03d:00", offset)));
        // Fifteen degrees of longitude per hour of offset puts the place near the zone's central
        // meridian, so solar times fit local clock times.
        lng = offset * 15;
        app.getSharedPreferences("me.evlerio.hijriwidget.HijriAppWidgetConfigureActivity", Context.MODE_PRIVATE)
                .edit().putBoolean("is_intro_first_run", true).commit();
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    @After
    public void tearDown() {
        // Restores the JVM-wide default zone, which would otherwise carry into later tests.
        TimeZone.setDefault(savedZone);
    }

    private SharedPreferences salatPrefs() {
        return app.getSharedPreferences("me.evlerio.hijriwidget.SalatTimeWidget", Context.MODE_PRIVATE);
    }

    private void storeLocation() {
        SharedPreferences sunset = app.getSharedPreferences("me.evlerio.hijriwidget.SunSet", Context.MODE_PRIVATE);
        PrefUtils.putDouble(sunset, "m_sunset_latitude", LAT);
        PrefUtils.putDouble(sunset, "m_sunset_longitude", lng);
        // Without `method_has_chosen` set alongside the coordinates, the wizard and widget may not
        // treat the location as usable.
        PrefUtils.putBoolean(sunset, "method_has_chosen", true);
    }

    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private SalatTimeWidgetConfigureActivity wizard(int widgetId) {
        return open(SalatTimeWidgetConfigureActivity.class, new Intent(app, SalatTimeWidgetConfigureActivity.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idles after each click so posted work and broadcasts from it finish before the next
        // step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View widgetView(int widgetId, int viewId) {
        return widgets.getViewFor(widgetId).findViewById(viewId);
    }

    private static int minutes(String time, String pattern) throws Exception {
        Calendar c = Calendar.getInstance();
        c.setTime(new SimpleDateFormat(pattern, Locale.US).parse(time));
        // Minutes since midnight, e.g. "5:07" with "H:mm" gives 307; the parsed date part is
        // ignored.
        return c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
    }

    private List<ShadowAlarmManager.ScheduledAlarm> widgetAlarms() {
        List<ShadowAlarmManager.ScheduledAlarm> found = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent target = shadowOf(alarm.operation).getSavedIntent();
            // Alarms with no explicit component, such as action-only broadcasts, are skipped
            // rather than dereferenced.
            if (target.getComponent() != null && SalatTimeWidget.class.getName().equals(target.getComponent().getClassName()))
                found.add(alarm);
        }
        return found;
    }

    @Test
    public void wizardAddStoresTheChoicesAndTheWidgetShowsTheNextPrayerForThem() throws Exception {
        storeLocation();
        // `createWidget` calls the provider's `onUpdate`, so the widget is drawn and its alarm
        // armed before the wizard opens.
        int id = widgets.createWidget(SalatTimeWidget.class, R.layout.salat_time_widget);
        SalatTimeWidgetConfigureActivity wizard = wizard(id);

        click(wizard, R.id.radio_isna);
        click(wizard, R.id.shaffi);
        click(wizard, R.id.radio_none);
        // The wizard needs a choice in each step; these three clicks plus the stored location fill
        // them all.
        click(wizard, R.id.s_add_button);

        assertEquals(Activity.RESULT_OK, shadowOf(wizard).getResultCode());
        assertEquals(id, shadowOf(wizard).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertTrue(wizard.isFinishing());
        assertEquals(SalatTimeWidgetOptions.class.getName(),
                shadowOf(wizard).getNextStartedActivity().getComponent().getClassName());
        assertTrue(salatPrefs().getBoolean("salat_stepper_done", false));
        // The ISNA method id is what was stored, and the widget's Fajr follows from it.
        assertEquals(SalatConstants.ISNA, salatPrefs().getInt("method_choosed_id", -1));

        // Fajr by ISNA's 15 degrees at the stored place; Makkah's 18.5 degrees would be ~15 min earlier.
        PrayerTimeCalculator isna = new PrayerTimeCalculator();
        isna.setCalculationMethod(SalatConstants.ISNA);
        isna.setTimeFormat(PrayerTimeCalculator.TIME_FORMAT_24);
        // Calculated independently in 24-hour form, to compare with the widget's 12-hour text.
        int fajr = minutes(isna.getTodayPrayerTimes(LAT, lng).get(0), "H:mm");
        String[] shown = ((TextView) widgetView(id, R.id.s_next_salat)).getText().toString().split(", ");
        assertEquals(app.getString(R.string.fajr), shown[0]);
        // Allows two minutes of difference for rounding between the two calculations.
        assertTrue(shown[1] + " vs " + fajr, Math.abs(minutes(shown[1], "h:mm a") - fajr) <= 2);

        // At 11:00, with noon at about 12:30, the 12-hour widget shows Dhuhr after noon.
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Offset in minutes, from -720 to 719, that makes local time exactly 11:00, e.g. UTC 08:20
        // gives 660 − 500 + 720 = 880, and 880 − 720 = 160, so +2:40.
        int offset = Math.floorMod(11 * 60 - utc.get(Calendar.HOUR_OF_DAY) * 60 - utc.get(Calendar.MINUTE) + 720, 1440) - 720;
        TimeZone.setDefault(new SimpleTimeZone(offset * 60_000, "test"));
        // Solar noon falls about 12:00 + offset − 4 × longitude minutes; with longitude = offset /
        // 4 − 7.5, that is 12:00 + 30 min. E.g. 160 / 4 − 7.5 = 32.5°.
        lng = offset / 4.0 - 7.5;
        storeLocation();
        // Calls the provider's `onUpdate` directly, so the widget is recomputed under the new zone
        // and location.
        widgets.getAppWidgetProviderFor(id).onUpdate(app, AppWidgetManager.getInstance(app), new int[]{id});
        String dhuhr = ((TextView) widgetView(id, R.id.s_next_salat)).getText().toString();
        // Jumuah may replace Dhuhr on Fridays; the time must be 12:xx PM.
        assertTrue(dhuhr, dhuhr.matches("(Dhuhr|Jumuah), 12:\\d\\d PM"));
    }

    @Test
    public void addWithAStepUnsetMarksItAndStoresNothing() {
        storeLocation();
        int id = widgets.createWidget(SalatTimeWidget.class, R.layout.salat_time_widget);
        SalatTimeWidgetConfigureActivity wizard = wizard(id);

        click(wizard, R.id.radio_mwl);
        click(wizard, R.id.radio_mid_night);
        // Only method and angle are chosen, so the Asr step stays unset.
        click(wizard, R.id.s_add_button);

        // Only the unset step is marked with "!"; the filled steps carry no error.
        assertEquals("!", ((VerticalStepperItemView) wizard.findViewById(R.id.stepper_asr)).getErrorText());
        assertNull(((VerticalStepperItemView) wizard.findViewById(R.id.stepper_location)).getErrorText());
        assertNull(((VerticalStepperItemView) wizard.findViewById(R.id.stepper_method)).getErrorText());
        assertNull(((VerticalStepperItemView) wizard.findViewById(R.id.stepper_angle)).getErrorText());
        assertFalse(salatPrefs().contains("salat_stepper_done"));
        assertFalse(salatPrefs().contains("salat_widget_id"));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(wizard).getResultCode());
        // A failed Add leaves the wizard open with its result still cancelled.
        assertFalse(wizard.isFinishing());
        assertNull(shadowOf(wizard).getNextStartedActivity());
    }

    @Test
    public void customMethodIsStoredOnlyWithBothAngles() {
        // An invalid widget id is passed; the custom-method steps still work.
        SalatTimeWidgetConfigureActivity wizard = wizard(AppWidgetManager.INVALID_APPWIDGET_ID);
        click(wizard, R.id.radio_custom);
        assertEquals(View.VISIBLE, wizard.findViewById(R.id.custom_angles_layout).getVisibility());
        EditText fajr = wizard.findViewById(R.id.get_fajr_angle);
        EditText isha = wizard.findViewById(R.id.get_isha_angle);

        fajr.setText("18");
        click(wizard, R.id.s_custom_method_button);
        assertEquals("!", isha.getError().toString());
        // With one angle missing, nothing is stored and the custom flag stays false (the default
        // here is true, so any write would show).
        assertEquals(-1, salatPrefs().getInt("method_choosed_id", -1));
        assertFalse(salatPrefs().getBoolean("method_custom", true));
        isha.setText("."); // a lone point is no angle either
        click(wizard, R.id.s_custom_method_button);
        assertEquals("!", isha.getError().toString());
        assertEquals(-1, salatPrefs().getInt("method_choosed_id", -1));

        isha.setText("17.5");
        click(wizard, R.id.s_custom_method_button);
        assertEquals(SalatConstants.CUSTOM, salatPrefs().getInt("method_choosed_id", -1));
        // Both angles are stored as doubles, e.g. the text "18" is read back as 18.0.
        assertEquals(18.0, PrefUtils.getDouble(salatPrefs(), "fajr_custom_angle", 0), 0);
        assertEquals(17.5, PrefUtils.getDouble(salatPrefs(), "isha_custom_angle", 0), 0);

        // Add reads the typed angles again: a lone minus sign undoes the custom choice.
        fajr.setText("-");
        // Add checks the typed fields again rather than trusting the stored method.
        click(wizard, R.id.s_add_button);
        assertEquals("!", fajr.getError().toString());
        assertEquals("!", ((VerticalStepperItemView) wizard.findViewById(R.id.stepper_method)).getErrorText());
        // The stored method id is removed again, so a custom method never stays stored without
        // valid angles.
        assertEquals(-1, salatPrefs().getInt("method_choosed_id", -1));
    }

    @Test
    public void afterSetupTheAppOpensThePrayerLockOptionsAndConfirmsTheWidget() {
        // With the wizard already done and `from_activity` set, opening the wizard skips its
        // steps.
        PrefUtils.putBoolean(salatPrefs(), "salat_stepper_done", true);
        int id = widgets.createWidget(SalatTimeWidget.class, R.layout.salat_time_widget);
        SalatTimeWidgetConfigureActivity wizard = open(SalatTimeWidgetConfigureActivity.class,
                new Intent(app, SalatTimeWidgetConfigureActivity.class)
                        .putExtra("from_activity", true).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));

        assertEquals(SalatTimeLockOptions.class.getName(),
                shadowOf(wizard).getNextStartedActivity().getComponent().getClassName());
        assertEquals(Activity.RESULT_OK, shadowOf(wizard).getResultCode());
        // The widget id from the intent is stored and the result returned without any step.
        assertEquals(id, salatPrefs().getInt("salat_widget_id", -1));
        assertTrue(wizard.isFinishing());
    }

    @Test
    public void appearanceChangesReachTheWidget() {
        storeLocation();
        int id = widgets.createWidget(SalatTimeWidget.class, R.layout.salat_time_widget);
        SalatTimeWidgetOptions options = open(SalatTimeWidgetOptions.class, new Intent(app, SalatTimeWidgetOptions.class));
        // The Hijri date is shown by default before the switch is toggled.
        assertEquals(View.VISIBLE, widgetView(id, R.id.s_hijri_date).getVisibility());

        click(options, R.id.sw_salat_show_hijri_date);
        options.onColorSelected(92_020, Color.RED);
        options.onColorSelected(92_010, Color.BLUE);
        // Idles after the colour callbacks so the widget redraw they trigger completes.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(View.GONE, widgetView(id, R.id.s_hijri_date).getVisibility());
        assertEquals(Color.RED, ((TextView) widgetView(id, R.id.s_next_salat)).getCurrentTextColor());
        assertEquals(Color.BLUE, ((ColorDrawable) widgetView(id, R.id.s_main_bg).getBackground()).getColor());
        // The options screen also has a menu; its items must not be added twice when it is
        // prepared again.
        assertMenuKeepsItsItems(options);
    }

    @Test
    public void clockFormatChoiceSetsBothPatternsInPreviewAndWidget() {
        int id = widgets.createWidget(SalatTimeWidget.class, R.layout.salat_time_widget);
        SalatTimeWidgetOptions options = open(SalatTimeWidgetOptions.class, new Intent(app, SalatTimeWidgetOptions.class));
        TextClock preview = options.findViewById(R.id.sw_time_tv);

        // No location is stored; the clock pattern is applied anyway.
        click(options, R.id.sw_use24format);
        assertEquals("HH\nmm", preview.getFormat24Hour().toString());
        // The widget's 12-hour slot gets the 24-hour pattern, so the widget shows 24-hour time on
        // either device setting.
        assertEquals("HH\nmm", ((TextClock) widgetView(id, R.id.s_time_tv)).getFormat12Hour().toString());
        assertEquals(PrayerTimeCalculator.TIME_FORMAT_24, salatPrefs().getInt("time_format_id_widget", -1));

        // Back to 12 hours: on a device in 24-hour mode the preview must follow too.
        click(options, R.id.sw_use24format);
        // The 12-hour pattern also goes into the 24-hour slots, so a device in 24-hour mode still
        // shows 12-hour time.
        assertEquals("hh\nmm", preview.getFormat24Hour().toString());
        assertEquals("hh\nmm", ((TextClock) widgetView(id, R.id.s_time_tv)).getFormat24Hour().toString());
        assertEquals(PrayerTimeCalculator.TIME_FORMAT_12, salatPrefs().getInt("time_format_id_widget", -1));
    }

    @Test
    public void autoRefreshAfterTheBatteryWarningArmsTheMinuteAlarm() {
        storeLocation();
        int id = widgets.createWidget(SalatTimeWidget.class, R.layout.salat_time_widget);
        SalatTimeWidgetOptions options = open(SalatTimeWidgetOptions.class, new Intent(app, SalatTimeWidgetOptions.class));

        click(options, R.id.sw_salat_auto_refresh);
        // The first click shows a battery warning dialog; nothing is stored until it is accepted.
        assertFalse(salatPrefs().getBoolean("salat_auto_refresh_is_active", false));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(salatPrefs().getBoolean("salat_auto_refresh_is_active", false));
        assertTrue(((CompoundButton) options.findViewById(R.id.sw_salat_auto_refresh)).isChecked());
        // With auto refresh on, the manual refresh icon is hidden.
        assertEquals(View.GONE, widgetView(id, R.id.s_refresh_iv).getVisibility());
        // Start of the next whole minute, e.g. now at 12:34:20 gives 12:35:00 in millis.
        long nextMinute = (System.currentTimeMillis() / 60_000 + 1) * 60_000;
        boolean minuteAlarm = false;
        for (ShadowAlarmManager.ScheduledAlarm alarm : widgetAlarms())
            minuteAlarm |= Math.abs(alarm.triggerAtTime - nextMinute) <= 60_000 && alarm.triggerAtTime % 60_000 == 0;
        assertTrue(minuteAlarm);
    }

    @Test
    public void theWidgetAlarmFiresOneMinuteAfterThePrayerAndTheWidgetRedraws() throws Exception {
        storeLocation();
        PrefUtils.putInt(salatPrefs(), "method_choosed_id", SalatConstants.ISNA);
        int id = widgets.createWidget(SalatTimeWidget.class, R.layout.salat_time_widget);
        // Creating the widget arms exactly one alarm for it.
        List<ShadowAlarmManager.ScheduledAlarm> armed = widgetAlarms();
        assertEquals(1, armed.size());

        // Next is Fajr (slot 0): the alarm is set a minute after it, today, as it is 01:xx now.
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(armed.get(0).triggerAtTime);
        // Slot 0 of the alarm times is Fajr, in "H:mm" form.
        int fajr = minutes(PrayerTimeUtils.getPrayerTimesForAlarm(app)[0], "H:mm");
        assertEquals(fajr + 1, at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE));
        // At 01:xx Fajr is still ahead today, so the alarm must not roll over to tomorrow.
        assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_YEAR), at.get(Calendar.DAY_OF_YEAR));

        // Changed before the alarm fires, so the new colour shows only if the widget redraws.
        PrefUtils.putInt(salatPrefs(), "salat_widget_font_color", Color.YELLOW);
        alarms.fireAlarm(armed.get(0));
        shadowOf(Looper.getMainLooper()).idle();

        // The fired alarm is used up; the widget arms the next one as it redraws.
        assertEquals(Color.YELLOW, ((TextView) widgetView(id, R.id.s_try_salat)).getCurrentTextColor());
        // The fired alarm is gone and the redraw armed exactly one new one.
        assertEquals(1, widgetAlarms().size());
    }

    @Test
    public void widgetTapsOpenTheirScreens() {
        storeLocation();
        int id = widgets.createWidget(SalatTimeWidget.class, R.layout.salat_time_widget);

        widgetView(id, R.id.s_next_salat).performClick();
        Intent salat = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), salat.getComponent().getClassName());
        // This extra is what makes `StartActivity` open on the prayer page.
        assertTrue(salat.getBooleanExtra("salat_fragment", false));

        widgetView(id, R.id.s_try_salat).performClick();
        assertEquals(SalatTimeWidgetOptions.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

        widgetView(id, R.id.s_time_tv).performClick();
        // Tapping the clock opens the system's alarm list by action rather than by component.
        assertEquals(android.provider.AlarmClock.ACTION_SHOW_ALARMS,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
    }

    /** The host forgets the widget, then sends the deleted broadcast, and the disabled one after the last. */
    private void remove(int id, boolean last) {
        ((Map<?, ?>) ReflectionHelpers.getField(widgets, "widgetInfos")).remove(id);
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setClass(app, SalatTimeWidget.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        // Only the last removal sends `ACTION_APPWIDGET_DISABLED`, matching a host that has no
        // widgets left.
        if (last) app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setClass(app, SalatTimeWidget.class));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void deletingTheWidgetCancelsItsAlarms() {
        storeLocation();
        // Auto refresh is on, so each widget has its own alarm, two in all.
        PrefUtils.putBoolean(salatPrefs(), "salat_auto_refresh_is_active", true);
        int[] ids = widgets.createWidgets(SalatTimeWidget.class, R.layout.salat_time_widget, 2);
        assertEquals(2, widgetAlarms().size());

        // One of two removed: the other still gets its alarms.
        remove(ids[0], false);
        // Deleting one widget leaves two alarms: the redraw for the remaining widget rearms both.
        assertEquals(2, widgetAlarms().size());
        remove(ids[1], true);
        // Only the disable broadcast after the last widget clears every alarm aimed at the widget.
        assertTrue(widgetAlarms().isEmpty());
    }

    /** Opening the options menu again prepares the same menu again, without adding its items twice. */
    static void assertMenuKeepsItsItems(Activity activity) {
        // A `PopupMenu` is used only to obtain an empty `Menu` instance to hand to the activity.
        Menu menu = new PopupMenu(activity, activity.findViewById(android.R.id.content)).getMenu();
        activity.onPrepareOptionsMenu(menu);
        int items = menu.size();
        activity.onPrepareOptionsMenu(menu);
        assertTrue(items > 0);
        // Preparing twice must leave the same non-zero item count, so a second prepare adds no
        // items.
        assertEquals(items, menu.size());
    }
}
