/*
 * Robolectric tests for the main screen's sections: the home card, the age dialog, the date
 * converter, the prayer timetable and the Qibla compass. Each test writes the shared preferences
 * it needs, then hosts a fragment in a plain AppCompatActivity through host. It drives the views
 * and checks their text against values computed by the same helpers or calendars. Tests that
 * change the default time zone or set CoreTest.NOW depend on restore to undo both after each test,
 * because both are process-wide.
 */
package me.evlerio.hijriwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.NumberPicker;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.github.msarhan.ummalqura.calendar.UmmalquraCalendar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/** Main screen sections: home card, age dialog, date converter, prayer timetable, Qibla compass. */
@RunWith(CoreTest.ClockRunner.class)
@Config(instrumentedPackages = "me.evlerio.hijriwidget")
public class SectionsTest {

    /**
     * Gives access to the same SharedPreferences files that the code under test reads and writes.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Captured when the test instance is built, before any test changes it, so that restore can
     * put the JVM's default zone back.
     */
    private final TimeZone zone = TimeZone.getDefault();

    /**
     * Resets process-wide state after every test: the CoreTest.NOW property and the default
     * TimeZone would otherwise leak into whichever test runs next.
     */
    @After
    public void restore() {
        System.clearProperty(CoreTest.NOW);
        TimeZone.setDefault(zone);
    }

    /**
     * Opens a named preference file in private mode. Repeated calls return the same backing store,
     * so writes made here are visible to the code under test.
     */
    private SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Gives a test a stored location and a calculation method, so the prayer sections have what
     * they need to show times. Both coordinates go in the SunSet file and the method id goes in
     * the SalatTimeWidget file; commit writes synchronously before the fragment is built.
     */
    private void storeCairo() {
        PrefUtils.putDouble(prefs("me.evlerio.hijriwidget.SunSet"), "m_sunset_latitude", 30.0444);
        PrefUtils.putDouble(prefs("me.evlerio.hijriwidget.SunSet"), "m_sunset_longitude", 31.2357);
        prefs("me.evlerio.hijriwidget.SalatTimeWidget").edit().putInt("method_choosed_id", SalatConstants.EGYPT).commit();
    }

    /**
     * Builds and resumes a bare activity and adds the fragment under android.R.id.content.
     * commitNow attaches it synchronously, so requireView works as soon as this returns. The 100
     * ms looper idle then runs work the fragment posted, such as creating child pages.
     */
    private static <F extends Fragment> F host(F fragment) {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return fragment;
    }

    /**
     * Fails with ClassCastException or NullPointerException if the id is not a TextView in this
     * view tree, which makes a wrong id fail the test loudly.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Returns the first child fragment of the given class from a pager-style parent. It throws an
     * AssertionError, not null, so a missing page is reported by its class name.
     */
    private static <F extends Fragment> F page(Fragment pager, Class<F> type) {
        for (Fragment f : pager.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        throw new AssertionError("no page " + type.getSimpleName());
    }

    // The timetable's page for today, day offset 0
    private static View today(Fragment table) {
        // Idles first so that pages rebuilt after a setting change have been recreated. The search
        // then matches on the "item" argument rather than on position, because the child list
        // order is not tied to the day.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        for (Fragment f : table.getChildFragmentManager().getFragments()) {
            if (f.requireArguments().getInt("item") == 0) return f.requireView();
        }
        throw new AssertionError("no page for today");
    }

    @Test
    public void homeCardShowsTodayAndNextPrayer() throws Exception {
        // Writes the location and the EGYPT method, but the next statement replaces the method id
        // with TEHRAN and marks the setup wizard as done.
        storeCairo();
        // Tehran's Maghrib comes some minutes after sunset; the clock is set between the two.
        prefs("me.evlerio.hijriwidget.SalatTimeWidget").edit().putInt("method_choosed_id", SalatConstants.TEHRAN)
                .putBoolean("salat_stepper_done", true).commit();
        // The zone is set before the scheduler computes times and before the clock value is built,
        // so the times list and now both use the same local day.
        TimeZone.setDefault(TimeZone.getTimeZone("Africa/Cairo"));
        PrayerScheduler scheduler = new PrayerScheduler();
        scheduler.applySettings(app);
        List<String> times = scheduler.getTodayTimes(app);
        // Index 4 of the "H:mm" strings is treated as sunset and index 5 as Maghrib, the same
        // order the timetable test reads.
        String[] sunset = times.get(4).split(":");
        Calendar now = Calendar.getInstance();
        now.set(Calendar.HOUR_OF_DAY, Integer.parseInt(sunset[0]));
        // Calendar is lenient by default, so a sunset at 18:57 gives minute 62, which rolls over
        // to 19:02 instead of failing.
        now.set(Calendar.MINUTE, Integer.parseInt(sunset[1]) + 5);
        // Stored as epoch milliseconds under CoreTest.NOW. restore clears it after the test.
        System.setProperty(CoreTest.NOW, String.valueOf(now.getTimeInMillis()));
        View card = host(new StartCardFragment()).requireView();

        UmmalquraCalendar hijri = new UmmalquraCalendar();
        String hijriText = text(card, R.id.info_hijri);
        // The Hijri month is checked by its localized name, and the year with an " AH" suffix,
        // instead of by a fixed string, so the test holds on any day.
        assertTrue(hijriText, hijriText.contains(HijriDateHelper.getMonthName(hijri.get(Calendar.MONTH), app)));
        assertTrue(hijriText, hijriText.contains(hijri.get(Calendar.YEAR) + " AH"));
        assertTrue(text(card, R.id.info_gre).contains(String.valueOf(Calendar.getInstance().get(Calendar.YEAR))));

        // The setup icon is hidden because salat_stepper_done was set to true above.
        assertEquals(View.GONE, card.findViewById(R.id.edit_salat_time).getVisibility());
        // Reformats the scheduler's 24-hour "H:mm" time into the card's 12-hour style with a US
        // AM/PM marker, for example "18:02" becomes "6:02 PM".
        String maghrib = new SimpleDateFormat("h:mm a", Locale.US).format(new SimpleDateFormat("H:mm", Locale.US).parse(times.get(5)));
        assertEquals("Maghrib, " + maghrib, text(card, R.id.info_salat));
        // Only the shape of the remaining time is checked, one or two hour digits then two minute
        // digits, since its value depends on when the test runs.
        assertTrue(text(card, R.id.info_salat_rem).matches("\\d{1,2}:\\d\\d"));
    }

    @Test
    public void setupIconOpensWizardAndResultShowsPrayer() {
        storeCairo();
        StartCardFragment fragment = host(new StartCardFragment());
        View card = fragment.requireView();
        // Without salat_stepper_done the card hides the prayer line and offers the setup icon
        // instead.
        assertEquals(View.GONE, card.findViewById(R.id.info_salat).getVisibility());

        card.findViewById(R.id.edit_salat_time).performClick();
        ShadowActivity shadow = shadowOf(fragment.requireActivity());
        // The wizard is started for a result, so the test reads it from the pending for-result
        // queue and delivers the result by hand below.
        Intent wizard = shadow.peekNextStartedActivityForResult().intent;
        assertEquals(SalatTimeWidgetConfigureActivity.class.getName(), wizard.getComponent().getClassName());
        assertTrue(wizard.getBooleanExtra("salat_edit_setting", false));

        // Must be written before receiveResult: the card decides what to show when the result
        // arrives, so writing the flag afterwards would leave the prayer line hidden.
        prefs("me.evlerio.hijriwidget.SalatTimeWidget").edit().putBoolean("salat_stepper_done", true).commit();
        shadow.receiveResult(wizard, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, card.findViewById(R.id.info_salat).getVisibility());
        assertEquals(View.GONE, card.findViewById(R.id.edit_salat_time).getVisibility());
    }

    @Test
    public void ageDialogStoresBirthDateAndShowsAgeAgainOnResume() {
        StartCardFragment fragment = host(new StartCardFragment());
        fragment.requireView().findViewById(R.id.add_calendar_hij).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        NumberPicker year = dialog.findViewById(R.id.numberPicker_y_age);
        NumberPicker month = dialog.findViewById(R.id.numberPicker_m_age);
        NumberPicker day = dialog.findViewById(R.id.numberPicker_d_age);
        // The reference Hijri "today" for the picker bounds. It is built at test time, so the
        // asserts hold on any day.
        UmmalquraCalendar today = new UmmalquraCalendar();
        // Capped at today until an earlier year is picked.
        assertEquals(today.get(Calendar.YEAR), year.getMaxValue());
        assertEquals(today.get(Calendar.MONTH), month.getMaxValue());
        assertEquals(today.get(Calendar.DAY_OF_MONTH), day.getMaxValue());

        // 1 Ramadan 1445
        year.setValue(1445);
        // NumberPicker.setValue does not fire the change listener, so the fragment's onValueChange
        // is called by hand to make it recompute the month and day limits.
        fragment.onValueChange(year, today.get(Calendar.YEAR), 1445);
        // Once a past year is picked, the month picker is no longer capped at today and opens up
        // to index 11. Months are zero-based, so index 8 is Ramadan.
        assertEquals(11, month.getMaxValue());
        month.setValue(8);
        fragment.onValueChange(month, 0, 8);
        // Ramadan 1445 has 30 days in the Umm al-Qura table, so the day picker's maximum follows
        // that month.
        assertEquals(30, day.getMaxValue());
        day.setValue(1);
        dialog.findViewById(R.id.button_age).performClick();

        // The age dialog writes to this preference file. The Gregorian month is stored zero-based,
        // the same as Calendar.MARCH.
        SharedPreferences age = prefs("com.example.hijriwidget.AgeCalculation");
        assertEquals(2024, age.getInt("age_gre_year", 0));
        assertEquals(Calendar.MARCH, age.getInt("age_gre_month", 0));
        assertEquals(11, age.getInt("age_gre_day", 0));
        // Counts completed Hijri years since 1 Ramadan 1445. Because the birth day is the 1st, a
        // year counts once today's month index reaches 8. For example, if today is month index 5
        // of 1447, the result is 1447 - 1445 - 1 = 1.
        int hijriYears = today.get(Calendar.YEAR) - 1445 - (today.get(Calendar.MONTH) < 8 ? 1 : 0);
        // Period.between gives whole years from 11 March 2024 up to the system date, which matches
        // the card's Gregorian age line.
        int gregorianYears = Period.between(LocalDate.of(2024, 3, 11), LocalDate.now()).getYears();
        View card = fragment.requireView();
        String hijriAge = text(card, R.id.info_age_hij);
        assertTrue(hijriAge, hijriAge.startsWith(hijriYears + " years\n"));
        assertTrue(text(card, R.id.info_age_gre).startsWith(gregorianYears + " years\n"));

        // A second card, built from scratch, must rebuild both age lines from the stored
        // preferences and hide the add button, since an age is already set.
        View again = host(new StartCardFragment()).requireView();
        assertEquals(hijriAge, text(again, R.id.info_age_hij));
        assertEquals(View.GONE, again.findViewById(R.id.add_calendar_hij).getVisibility());
    }

    @Test
    public void gregorianAgeIsStoredInBothCalendars() {
        StartCardFragment fragment = host(new StartCardFragment());
        fragment.requireView().findViewById(R.id.add_calendar_gre).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((RadioGroup) dialog.findViewById(R.id.age_rg)).check(R.id.age_gre_rb);
        NumberPicker year = dialog.findViewById(R.id.numberPicker_y_age);
        NumberPicker month = dialog.findViewById(R.id.numberPicker_m_age);
        Calendar now = Calendar.getInstance();
        assertEquals(now.get(Calendar.YEAR), year.getMaxValue());
        // The lower year bound is asserted as a fixed value, while the upper bounds follow the
        // current date.
        assertEquals(1938, year.getMinValue());
        assertEquals(now.get(Calendar.MONTH), month.getMaxValue());

        year.setValue(2024);
        // setValue does not notify listeners, so onValueChange is called to let the fragment
        // recompute the month and day limits.
        fragment.onValueChange(year, now.get(Calendar.YEAR), 2024);
        month.setValue(Calendar.FEBRUARY);
        fragment.onValueChange(month, 0, Calendar.FEBRUARY);
        NumberPicker day = dialog.findViewById(R.id.numberPicker_d_age);
        // February of a leap year
        assertEquals(29, day.getMaxValue());
        month.setValue(Calendar.MARCH);
        // The old value passed here is FEBRUARY, matching the value the picker held before this
        // change.
        fragment.onValueChange(month, Calendar.FEBRUARY, Calendar.MARCH);
        day.setValue(11);
        dialog.findViewById(R.id.button_age).performClick();

        SharedPreferences age = prefs("com.example.hijriwidget.AgeCalculation");
        // Storing 11 March 2024 also stores its Hijri form 1445 / month index 8 / day 1, the same
        // pair the converter test checks. The "age_hij_mont" key is read exactly as written.
        assertEquals(1445, age.getInt("age_hij_year", 0));
        assertEquals(8, age.getInt("age_hij_mont", 0));
        assertEquals(1, age.getInt("age_hij_day", 0));
        assertTrue(age.getBoolean("age_has_set", false));
    }

    @Test
    public void converterGivesKnownPairBothWays() {
        DateConvertFragment converter = host(new DateConvertFragment());

        // Each tab is a child page of the converter, found by class, so the test does not depend
        // on the tab order.
        View hijriTab = page(converter, HijriToGregorianFragment.class).requireView();
        ((NumberPicker) hijriTab.findViewById(R.id.numberPicker_y)).setValue(1445);
        ((NumberPicker) hijriTab.findViewById(R.id.numberPicker_m)).setValue(8);
        ((NumberPicker) hijriTab.findViewById(R.id.numberPicker_d)).setValue(1);
        // Here setValue is enough without calling onValueChange, because the conversion reads the
        // pickers' current values when button1 is clicked.
        hijriTab.findViewById(R.id.button1).performClick();
        // The month appears twice: by name and as its one-based number, so zero-based index 2 is
        // shown as "(3)".
        assertEquals("11 / March (3) / 2024 AD", text(hijriTab, R.id.textViewGorRes));
        assertEquals("Monday", text(hijriTab, R.id.textViewDayRes));

        View gregorianTab = page(converter, GregorianToHijriFragment.class).requireView();
        ((NumberPicker) gregorianTab.findViewById(R.id.numberPicker_y)).setValue(2024);
        ((NumberPicker) gregorianTab.findViewById(R.id.numberPicker_m)).setValue(Calendar.MARCH);
        ((NumberPicker) gregorianTab.findViewById(R.id.numberPicker_d)).setValue(11);
        gregorianTab.findViewById(R.id.button1).performClick();
        // The Hijri month index 8 picked on the other tab comes back here as "Ramadan (9)",
        // one-based, which confirms the pair both ways.
        assertEquals("1 / Ramadan (9) / 1445 AH", text(gregorianTab, R.id.textViewLunRes));
        assertEquals("Monday", text(gregorianTab, R.id.textViewDayRes));
    }

    @Test
    public void hijriDayPickerFollowsMonthLengthAndYearsAreBounded() {
        HijriToGregorianFragment tab = host(new HijriToGregorianFragment());
        NumberPicker year = tab.requireView().findViewById(R.id.numberPicker_y);
        NumberPicker month = tab.requireView().findViewById(R.id.numberPicker_m);
        NumberPicker day = tab.requireView().findViewById(R.id.numberPicker_d);
        // The Hijri year picker is bounded to 1357 through 1499.
        assertEquals(1357, year.getMinValue());
        assertEquals(1499, year.getMaxValue());
        year.setValue(1445);
        month.setValue(7);
        // The day limit only changes when onValueChange runs. The year was set to 1445 first,
        // because the month length is looked up for the selected year.
        tab.onValueChange(month, 8, 7);
        assertEquals(29, day.getMaxValue()); // Sha'ban 1445
        month.setValue(8);
        tab.onValueChange(month, 7, 8);
        assertEquals(30, day.getMaxValue()); // Ramadan 1445
    }

    @Test
    public void timetableShowsCalculatorTimesAndCheckboxSwitchesFormat() {
        storeCairo();
        // Starts in 24-hour mode, so the page's texts must equal the calculator's own strings
        // exactly.
        prefs("me.evlerio.hijriwidget.SalatTimeWidget").edit().putBoolean("salat_table_24_check_box", true).commit();
        SalatTableFragment table = host(new SalatTableFragment());

        // The expected times come from the calculator, given the same method id and coordinates
        // that storeCairo wrote, for the current date.
        PrayerTimeCalculator calculator = new PrayerTimeCalculator();
        calculator.setCalculationMethod(SalatConstants.EGYPT);
        ArrayList<String> times = calculator.getPrayerTimes(Calendar.getInstance(), 30.0444, 31.2357);
        View today = today(table);
        // Indexes 1 and 4 of the calculator list are not shown as rows on this page. The rows used
        // are fajr 0, dhuhr 2, asr 3, maghrib 5 and isha 6.
        assertEquals(times.get(0), text(today, R.id.list_fajr));
        assertEquals(times.get(2), text(today, R.id.list_duhur));
        assertEquals(times.get(3), text(today, R.id.list_asr));
        assertEquals(times.get(5), text(today, R.id.list_mghrib));
        assertEquals(times.get(6), text(today, R.id.list_isha));
        UmmalquraCalendar hijri = new UmmalquraCalendar();
        assertTrue(text(today, R.id.s_hijri_date_list).startsWith(hijri.get(Calendar.DAY_OF_MONTH) + " "
                + HijriDateHelper.getMonthName(hijri.get(Calendar.MONTH), app)));

        ((CheckBox) table.requireView().findViewById(R.id.table_24_checkbox)).setChecked(false);
        // The checkbox writes its new state straight to the preferences. The default of true
        // passed here means the assert only passes if false was actually stored.
        assertTrue(!prefs("me.evlerio.hijriwidget.SalatTimeWidget").getBoolean("salat_table_24_check_box", true));
        // Looks up today's page again after idling, because the pages are rebuilt after the format
        // change.
        View rebuilt = today(table);
        // In 12-hour mode Maghrib falls in the afternoon or evening, so the text must end in "
        // PM".
        assertTrue(text(rebuilt, R.id.list_mghrib), text(rebuilt, R.id.list_mghrib).matches("\\d{1,2}:\\d\\d PM"));
    }

    @Test
    public void timetablePageShowsJumuahOnFridayAndDayCorrection() {
        storeCairo();
        // Sets the stored date correction flags, turning off the "appwidget0_" flag and turning on
        // the "appwidget3_" flag. The comment below reads this state as the +1 correction.
        prefs("me.evlerio.hijriwidget.HijriAppWidgetConfigureActivity").edit()
                .putBoolean("appwidget0_", false).putBoolean("appwidget3_", true).commit();
        Calendar friday = Calendar.getInstance();
        // Days ahead until the next Friday, or 0 when today is Friday. For example, Wednesday (4)
        // gives (6 - 4 + 7) % 7 = 2, and Saturday (7) gives (6 - 7 + 7) % 7 = 6.
        int offset = (Calendar.FRIDAY - friday.get(Calendar.DAY_OF_WEEK) + 7) % 7;
        friday.add(Calendar.DATE, offset);
        DateDayListFragment page = new DateDayListFragment();
        Bundle args = new Bundle();
        // The page reads its day as an offset from today through the "item" argument, the same key
        // that today() looks up.
        args.putInt("item", offset);
        page.setArguments(args);
        View view = host(page).requireView();

        assertEquals("Friday", text(view, R.id.s_day_name_list));
        // On a Friday the Dhuhr row is labelled Jumuah instead.
        assertEquals("Jumuah", text(view, R.id.salat_duhur_name));
        assertTrue(text(view, R.id.s_gre_date_list).startsWith(friday.get(Calendar.DAY_OF_MONTH) + " "));
        // The +1 correction shows the Hijri date of the day after.
        UmmalquraCalendar hijri = new UmmalquraCalendar();
        // Moves the calendar one day forward before converting it to Hijri, so the expected Hijri
        // date includes the correction.
        friday.add(Calendar.DATE, 1);
        hijri.setTime(friday.getTime());
        assertTrue(text(view, R.id.s_hijri_date_list).startsWith(hijri.get(Calendar.DAY_OF_MONTH) + " "
                + HijriDateHelper.getMonthName(hijri.get(Calendar.MONTH), app) + " ("));
    }

    @Test
    public void compassShowsQiblaBearingAndTurnsWithHeading() {
        // Robolectric has no sensors by default, so a magnetometer is registered before the
        // activity is built and can register a listener on it.
        Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(magnetometer);
        // Only the coordinates are needed here. No calculation method is stored, since the compass
        // uses the location alone.
        PrefUtils.putDouble(prefs("me.evlerio.hijriwidget.SunSet"), "m_sunset_latitude", 30.0444);
        PrefUtils.putDouble(prefs("me.evlerio.hijriwidget.SunSet"), "m_sunset_longitude", 31.2357);
        CompassActivity compass = Robolectric.buildActivity(CompassActivity.class).setup().get();

        String bearing = ((TextView) compass.findViewById(R.id.compass_bearing)).getText().toString();
        // The bearing is checked as a substring, so any formatting or units around the number are
        // allowed.
        assertTrue(bearing, bearing.contains("136.1"));
        View pointer = compass.findViewById(R.id.compass_pointer);
        // Before any sensor event arrives, the pointer is turned by the full bearing.
        assertEquals(136.1, pointer.getRotation(), 0.1);

        // Device lying flat with its top edge to the east: north is to its left.
        shadowOf((SensorManager) compass.getSystemService(Context.SENSOR_SERVICE))
                .sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                        .setSensor(magnetometer).setValues(new float[]{-30f, 0f, -40f}).build());
        // After a reading with a 90 degree heading, the expected rotation drops by 90, from 136.1
        // to 46.1.
        assertEquals(46.1, pointer.getRotation(), 0.1);
    }
}
