/*
 * Robolectric tests for the settings screen, the location pickers and the help and about screens.
 * Most tests build an activity, click views found by id or by their shown text, and then check the
 * stored SharedPreferences, dialogs, or intents that were started. settings() opens the settings
 * screen with the first-run tutorial marked as already seen, and findText and clickText let tests
 * act on views that have no fixed id. Results of activities started for a result are delivered by
 * hand through the activity's shadow, so each test controls what a wizard or picker returns.
 */
package me.evlerio.hijriwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.github.msarhan.ummalqura.calendar.UmmalquraCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Names of the preference files the screens under test read and write, as used by the asserts
     * below.
     */
    private static final String SUNSET = "me.evlerio.hijriwidget.SunSet";
    private static final String HIJRI = "me.evlerio.hijriwidget.HijriAppWidgetConfigureActivity";
    private static final String SALAT = "me.evlerio.hijriwidget.SalatTimeWidget";
    /**
     * The test application. Its preferences and broadcast record are inspected through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Runs every task currently queued on the main looper, so dialogs and posted updates exist
     * before the next assert.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The settings screen as a returning user sees it (no first-run tutorial). */
    private MainConfigActivity settings() {
        // Stores false under "config_tut_not_showed" before the activity is built, so it opens
        // without the tutorial. The firstRun test leaves this out to see the tutorial.
        PrefUtils.putBoolean(prefs(HIJRI), "config_tut_not_showed", false);
        return Robolectric.buildActivity(MainConfigActivity.class).setup().get();
    }

    /** The shown view under root whose text is text, or null. */
    private static View findText(View root, CharSequence text) {
        // Text is compared as plain strings, so styled text still matches. isShown skips matching
        // views that are hidden or inside hidden parents.
        if (root instanceof TextView && text.toString().equals(((TextView) root).getText().toString())
                && root.isShown()) {
            return root;
        }
        // Searches depth-first in child order and returns the first shown match, or null when
        // nothing matches.
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void clickText(Activity activity, int textRes) {
        // If no shown view carries the text, findText returns null and performClick throws a
        // NullPointerException, which fails the test at the click.
        findText(activity.getWindow().getDecorView(), activity.getString(textRes)).performClick();
        idle();
    }

    /**
     * Converts a Gregorian day to its Umm al-Qura day of the month, so the asserts can compare
     * with HijriDateHelper.
     */
    private static int hijriDayOf(Calendar day) {
        UmmalquraCalendar hijri = new UmmalquraCalendar();
        hijri.setTime(day.getTime());
        return hijri.get(Calendar.DAY_OF_MONTH);
    }

    // ---- Settings screen

    @Test
    public void dateCorrectionPlusOneShiftsTheDigitalWidgetDayAndRedrawsIt() {
        // Places a digital widget first. Without a widget id, the redraw broadcast checked below
        // has no target.
        int widgetId = shadowOf(AppWidgetManager.getInstance(app)).createWidget(HijriAppWidget.class, R.layout.hijri_app_widget);
        MainConfigActivity activity = settings();
        // With no correction stored, the helper's day matches today's Umm al-Qura day.
        assertEquals(hijriDayOf(Calendar.getInstance()), HijriDateHelper.getHijriDay(app));
        // Clears earlier broadcasts, so the loop below only counts those caused by the correction
        // click.
        shadowOf(app).clearBroadcastIntents();

        // Per the test name, radio1 picks the +1 correction. The helper then reports tomorrow's
        // Hijri day.
        activity.findViewById(R.id.radio1).performClick();

        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        assertEquals(hijriDayOf(tomorrow), HijriDateHelper.getHijriDay(app));
        assertFalse(prefs(HIJRI).getBoolean("appwidget0_", true));
        boolean redrawn = false;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            // Uses |= so that any one matching update broadcast among all those sent is enough.
            redrawn |= AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(sent.getAction())
                    && HijriAppWidget.class.getName().equals(sent.getComponent().getClassName());
        }
        assertTrue(widgetId > 0 && redrawn);
    }

    @Test
    public void languageChoiceStoresItsCodeAndOffersARestart() {
        MainConfigActivity activity = settings();
        Spinner spinner = activity.findViewById(R.id.language_spinner);
        // The language list has 24 entries.
        assertEquals(24, spinner.getCount());

        // Robolectric delivers the selection callback when the looper is idled, so idle() must
        // follow.
        spinner.setSelection(4); // Chinese
        idle();

        // Both the locale code and the spinner position are stored, so the spinner can show the
        // same choice again.
        assertEquals("zh", prefs("app_language_locale").getString("language_locale_code", null));
        assertEquals(4, prefs("app_language_locale").getInt("locale_spinner_position", -1));
        Dialog restart = ShadowDialog.getLatestDialog();
        assertTrue(restart.isShowing());
        // The restart dialog is identified by its button text, found among the dialog's shown
        // views.
        assertNotNull(findText(restart.getWindow().getDecorView(), activity.getString(R.string.restart_now)));
    }

    @Test
    public void sunsetSwitchNeedsAChosenLocation() {
        MainConfigActivity activity = settings();
        Switch sunset = activity.findViewById(R.id.to_sunset_btn_status);
        Button location = activity.findViewById(R.id.to_location_btn_status);

        // Without "method_has_chosen", the click is refused: the switch falls back to unchecked
        // and the location button shows a "!" error.
        sunset.performClick();
        assertFalse(sunset.isChecked());
        assertEquals("!", location.getError().toString());
        assertFalse(prefs(SUNSET).getBoolean("is_sunset_activated", false));

        // Once a location method is recorded, the same click is accepted, the error is cleared and
        // the activation flag is stored.
        PrefUtils.putBoolean(prefs(SUNSET), "method_has_chosen", true);
        sunset.performClick();
        assertTrue(sunset.isChecked());
        assertNull(location.getError());
        assertTrue(prefs(SUNSET).getBoolean("is_sunset_activated", false));
    }

    @Test
    public void widgetOptionsOpenOnlyForAPlacedWidget() {
        MainConfigActivity activity = settings();
        // With no widget placed, this button shows a help dialog and starts no activity.
        activity.findViewById(R.id.btn_hs_config).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing()); // the setup help
        assertNull(shadowOf(activity).getNextStartedActivity());

        // After a widget is placed, the options button opens the widget's configure activity,
        // flagged as launched from the app.
        shadowOf(AppWidgetManager.getInstance(app)).createWidget(HijriAppWidget.class, R.layout.hijri_app_widget);
        activity.findViewById(R.id.config_hs_config).performClick();
        Intent options = shadowOf(activity).getNextStartedActivity();
        assertEquals(HijriAppWidgetConfigureActivity.class.getName(), options.getComponent().getClassName());
        assertTrue(options.getBooleanExtra("from_activity", false));
    }

    @Test
    public void prayerLockWaitsForTheFinishedWizard() {
        MainConfigActivity activity = settings();
        Switch lock = activity.findViewById(R.id.config_salat_lockscreen);

        lock.performClick();
        ShadowActivity.IntentForResult wizard = shadowOf(activity).getNextStartedActivityForResult();
        // The lock waits for the wizard result under this request code, and stores nothing until
        // that result arrives.
        assertEquals(658, wizard.requestCode);
        assertEquals(SalatTimeWidgetConfigureActivity.class.getName(), wizard.intent.getComponent().getClassName());
        assertFalse(prefs(SALAT).getBoolean("is_salat_lock_active", true));

        // A cancelled wizard leaves the switch unchecked.
        shadowOf(activity).receiveResult(wizard.intent, Activity.RESULT_CANCELED, null); // left unfinished
        assertFalse(lock.isChecked());

        lock.performClick();
        wizard = shadowOf(activity).getNextStartedActivityForResult();
        // Written before RESULT_OK is delivered, because the result handler checks this flag to
        // decide whether to turn the lock on.
        PrefUtils.putBoolean(prefs(SALAT), "salat_stepper_done", true);
        shadowOf(activity).receiveResult(wizard.intent, Activity.RESULT_OK, null);
        assertTrue(lock.isChecked());
        assertTrue(prefs(SALAT).getBoolean("is_salat_lock_active", false));
    }

    @Test
    public void firstRunTutorialPointsAtFixProblemsUntilDismissed() {
        // Built without settings(), so no tutorial flag is stored and the first-run tutorial
        // appears.
        MainConfigActivity activity = Robolectric.buildActivity(MainConfigActivity.class).setup().get();
        // The tutorial appears after a delay, so the clock is advanced before the plain idle runs
        // the rest of the queued work.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        idle();
        View decor = activity.getWindow().getDecorView();
        assertTrue(activity.findViewById(R.id.fix_menu).isShown());
        assertNotNull(findText(decor, activity.getString(R.string.tut_fix)));

        // Dismissing with OK must both remove the hint from the screen and store the flag, so it
        // is not shown again.
        findText(decor, activity.getString(R.string.ok)).performClick();

        assertNull(findText(decor, activity.getString(R.string.tut_fix)));
        assertFalse(prefs(HIJRI).getBoolean("config_tut_not_showed", true));
    }

    // ---- Location

    @Test
    public void gpsShowsTheProvidersFixAndSaveStoresIt() {
        // Permission and an enabled provider are set up before the activity starts, so the refresh
        // click can request updates straight away.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        GpsActivity activity = Robolectric.buildActivity(GpsActivity.class).setup().get();
        // Saving stays disabled until a fix has been received.
        assertFalse(activity.findViewById(R.id.save_location).isEnabled());
        // An interrupted permission request delivers no results and changes nothing.
        activity.onRequestPermissionsResult(34, new String[0], new int[0]);

        activity.findViewById(R.id.refresh_location).performClick();
        idle();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(21.422487);
        fix.setLongitude(39.826206);
        fix.setTime(System.currentTimeMillis());
        // simulateLocation delivers the fix to the listener registered by the refresh click.
        // Idling afterwards lets the screen update its text.
        shadowOf(manager).simulateLocation(fix);
        idle();

        // The shown coordinates are rounded to five decimals, for example 21.422487 becomes
        // "21.42249".
        assertEquals("21.42249", ((TextView) activity.findViewById(R.id.lat_view)).getText().toString());
        assertEquals("39.82621", ((TextView) activity.findViewById(R.id.long_view)).getText().toString());
        activity.findViewById(R.id.save_location).performClick();
        assertTrue(prefs(SUNSET).getBoolean("method_has_chosen", false));
        // The stored value is the full-precision fix, not the rounded text shown on screen, hence
        // the tight 1e-9 tolerance.
        assertEquals(21.422487, PrefUtils.getDouble(prefs(SUNSET), "m_sunset_latitude", 0), 1e-9);
        assertEquals(39.826206, PrefUtils.getDouble(prefs(SUNSET), "m_sunset_longitude", 0), 1e-9);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void gpsWithLocationOffAsksToTurnItOn() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With location turned off for the device, refresh leads to a resolution request instead
        // of location updates.
        shadowOf(manager).setLocationEnabled(false);
        // The controller is kept so the test can later pause and stop the activity to see its
        // updates removed.
        ActivityController<GpsActivity> controller = Robolectric.buildActivity(GpsActivity.class).setup();
        GpsActivity activity = controller.get();

        activity.findViewById(R.id.refresh_location).performClick();
        idle();

        ShadowActivity.IntentSenderRequest resolution = shadowOf(activity).getLastIntentSenderRequest();
        // The resolution is started with request code 1, and the onActivityResult call below
        // reuses that code.
        assertEquals(1, resolution.requestCode);
        assertTrue(activity.findViewById(R.id.refresh_location).isEnabled());
        assertFalse(activity.findViewById(R.id.save_location).isEnabled());

        // Declined, then location turned on by hand and OK in the follow-up dialog: the updates
        // this starts end when the screen is left.
        activity.onActivityResult(1, Activity.RESULT_CANCELED, null);
        shadowOf(manager).setLocationEnabled(true);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Updates for the GPS provider are registered only after the dialog's OK. The assert after
        // pause and stop shows that leaving the screen removes them.
        assertFalse(shadowOf(manager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        controller.pause().stop();
        idle();
        assertTrue(shadowOf(manager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
    }

    @Test
    public void manualEntryChosenInSunsetOptionsIsStoredForTheWaitingCaller() {
        SunsetOptions options = Robolectric.buildActivity(SunsetOptions.class).setup().get();
        options.findViewById(R.id.sunset_manual_btn).performClick();
        // The manual picker is started for a result, and LatActivity is built with that same
        // intent so it runs as the waiting caller expects.
        ShadowActivity.IntentForResult manual = shadowOf(options).getNextStartedActivityForResult();
        LatActivity lat = Robolectric.buildActivity(LatActivity.class, manual.intent).setup().get();

        ((EditText) lat.findViewById(R.id.latlng)).setText("21.4225,39.8262");
        clickText(lat, R.string.lat_get);
        assertEquals("21.4225", ((TextView) lat.findViewById(R.id.lat_textView)).getText().toString());
        // A later entry that fails on its second part keeps the whole pair parsed before it.
        ((EditText) lat.findViewById(R.id.latlng)).setText("50,x");
        clickText(lat, R.string.lat_get);
        // Saving stores the pair that was kept and finishes the picker.
        clickText(lat, R.string.lat_save);
        assertTrue(lat.isFinishing());
        // Although the delivered result is RESULT_CANCELED, the options screen must still finish
        // with RESULT_OK, because the asserts below expect both the stored pair and that result
        // code.
        shadowOf(options).receiveResult(manual.intent, Activity.RESULT_CANCELED, null);

        assertTrue(prefs(SUNSET).getBoolean("method_has_chosen", false));
        // A delta of 0 means the parsed doubles must be stored exactly.
        assertEquals(21.4225, PrefUtils.getDouble(prefs(SUNSET), "m_sunset_latitude", 0), 0);
        assertEquals(39.8262, PrefUtils.getDouble(prefs(SUNSET), "m_sunset_longitude", 0), 0);
        assertTrue(options.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(options).getResultCode());
    }

    @Test
    public void manualEntryThatIsNoCoordinatePairWarnsAndStoresNothing() {
        LatActivity lat = Robolectric.buildActivity(LatActivity.class).setup().get();
        EditText input = lat.findViewById(R.id.latlng);

        // Text with no comma-separated pair sets an error on the input field instead of updating
        // the shown coordinates.
        input.setText("abc");
        clickText(lat, R.string.lat_get);
        assertEquals(lat.getString(R.string.enter_correct_coordination), input.getError().toString());
        // Save with nothing read shows a dialog, keeps the activity open and writes no
        // preferences.
        clickText(lat, R.string.lat_save);

        assertTrue(ShadowDialog.getLatestDialog().isShowing()); // no location read
        assertFalse(lat.isFinishing());
        assertFalse(prefs(SUNSET).contains("m_sunset_latitude"));
        assertFalse(prefs(SUNSET).getBoolean("method_has_chosen", false));

        clickText(lat, R.string.lat_help);
        // The help button opens PopUpImage.
        assertEquals(PopUpImage.class.getName(), shadowOf(lat).getNextStartedActivity().getComponent().getClassName());
    }

    // ---- Help and about

    @Test
    public void fixProblemsOpensNotificationSettingsAndTheTutorial() {
        FixProblemsActivity activity = Robolectric.buildActivity(FixProblemsActivity.class).setup().get();

        activity.findViewById(R.id.fix_notification_btn).performClick();
        Intent notifications = shadowOf(activity).getNextStartedActivity();
        // The notification settings intent carries the app's package, so the system opens this
        // app's own page.
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, notifications.getAction());
        assertEquals(app.getPackageName(), notifications.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        activity.findViewById(R.id.fix_tutorial_btn).performClick();
        Intent video = shadowOf(activity).getNextStartedActivity();
        // The tutorial is opened as a view intent. Only the prefix of its data string is checked.
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertTrue(video.getDataString().startsWith("https://www.youtube-nocookie.com/embed/"));
    }

    @Test
    public void batterySettingsMissingShowsHowToChangeThemByHand() {
        FixProblemsActivity activity = Robolectric.buildActivity(FixProblemsActivity.class).setup().get();

        // Per the test name, no activity is available for this settings screen in the test
        // environment.
        activity.findViewById(R.id.fix_background_btn).performClick();
        idle();

        // Nothing is started. The screen instead shows the text explaining how to change the
        // setting by hand.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNotNull(findText(activity.getWindow().getDecorView(), activity.getString(R.string.manually_change_setting)));
    }

    @Test
    public void aboutShowsLinksAndOpensTheTerms() {
        AboutSection activity = Robolectric.buildActivity(AboutSection.class).setup().get();
        TextView calendar = activity.findViewById(R.id.textView6);
        // Counts the URL spans across the whole text. Exactly three links are expected.
        URLSpan[] links = ((Spanned) calendar.getText()).getSpans(0, calendar.getText().length(), URLSpan.class);
        assertEquals(3, links.length);

        // The terms and privacy button starts TermAndPrivacyActivity.
        activity.findViewById(R.id.go_to_dis_activity).performClick();
        assertEquals(TermAndPrivacyActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
