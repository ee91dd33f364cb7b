/*
 * Runs the setup screen for a prayer-time widget as a four-step vertical stepper: location,
 * calculation method, Asr rule and angle rule. Every radio choice is written at once into
 * SharedPreferences as an integer id plus one boolean per option, and the refresh methods read
 * those keys back to set each step's state and summary text. The Add button checks all four steps,
 * marking any incomplete one with a "!" error text, and only when none is flagged does it update
 * the widget, set salat_stepper_done, schedule alarms and finish. Location comes from a second
 * preferences file written by other screens and is read again in onActivityResult and onResume.
 */
package me.evlerio.hijriwidget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;

import moe.feng.common.stepperview.VerticalStepperItemView;

/**
 * Launched either by the widget host with an appWidgetId extra or from inside the app with
 * from_activity set; the result stays RESULT_CANCELED unless a valid widget id is confirmed.
 */
public class SalatTimeWidgetConfigureActivity extends AppCompatActivity {
    /**
     * Stays INVALID_APPWIDGET_ID unless the launching intent carries EXTRA_APPWIDGET_ID; only a
     * valid id leads to updateAppWidget, storing salat_widget_id and RESULT_OK.
     */
    private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    /**
     * One button per option across the three radio groups; restoreMethodSelections checks them
     * from the saved booleans, and the group listeners write the booleans back when the user
     * changes a choice.
     */
    private RadioButton
            radioMakkah,
            radioKarachi,
            radioIsna,
            radioMwl,
            radioEgypt,
            radioTehran,
            radioJafari,
            radioShaffi,
            radioHanafi,
            radioAngleNone,
            radioAngleMidnight,
            radioAngleSeventh,
            radioAngleBased,
            radioIndo,
            radioMuisJakim,
            radioSham,
            radioTunis,
            radioOmanUae,
            radioAlgeria,
            radioTurkey,
            radioRussia,
            radioKuwait,
            radioUoif,
            radioBahrainQatar,
            radioGermany,
            radioSouthAfrica,
            radioCustom,
            radioMorocco;
    /**
     * Holds the two custom angle fields; shown when the saved method flag is custom or the custom
     * radio is checked, and hidden by every other method choice.
     */
    private LinearLayout customAnglesLayout;
    private EditText fajrAngleInput, ishaAngleInput;

    /**
     * fromActivity picks the lock options screen, the back arrow and menu_frist instead of the
     * widget options screen, the logo and menu_convert. salatEditSetting, when true, keeps
     * onCreate from skipping straight to an options screen and keeps Add from opening one.
     */
    private boolean fromActivity = false, salatEditSetting = false;
    private AdView adView;
    /**
     * Its height comes from a value stored in prefs_ads, and its laid-out width sizes the adaptive
     * banner.
     */
    private FrameLayout adContainer;
    /**
     * sunsetPrefs holds the chosen location (method_has_chosen and the two coordinates); prefs
     * holds every salat choice, the custom angles, the widget id and the done flag.
     */
    private SharedPreferences sunsetPrefs, prefs;
    /**
     * Fixed order: index 0 location, 1 method, 2 Asr, 3 angle. Every step check reads and writes
     * these items by index, and an item whose error text is null counts as complete when Add is
     * pressed.
     */
    private final VerticalStepperItemView[] stepperItems = new VerticalStepperItemView[4];

    /**
     * Must run after setContentView, since it looks up the four stepper views, and before any
     * method that touches stepperItems, which would otherwise meet null entries.
     */
    private void setupSteppers() {
        stepperItems[0] = findViewById(R.id.stepper_location);
        stepperItems[1] = findViewById(R.id.stepper_method);
        stepperItems[2] = findViewById(R.id.stepper_asr);
        stepperItems[3] = findViewById(R.id.stepper_angle);

        // Links the four items as one sequence, which the later nextStep calls rely on.
        VerticalStepperItemView.bindSteppers(stepperItems);


        for (VerticalStepperItemView item : stepperItems) {
            item.setActivatedColorResource(R.color.colorPrimary);
        }

        // After a completed setup every step starts in the done state instead of walking from the
        // first one.
        if (PrefUtils.getBoolean(prefs, "salat_stepper_done", false)) {
            stepperItems[0].setState(VerticalStepperItemView.STATE_DONE);
            stepperItems[1].setState(VerticalStepperItemView.STATE_DONE);
            stepperItems[2].setState(VerticalStepperItemView.STATE_DONE);
            stepperItems[3].setState(VerticalStepperItemView.STATE_DONE);
        }
    }

    /**
     * Called from the method listener after a preset method is chosen, with its id and flag
     * already saved.
     */
    private void refreshMethodStep() {

        // After setup the step is only marked done. During first setup nextStep moves the stepper
        // on from this step and the item is then marked done too, so the method step shows
        // finished whichever way it got there.
        if (PrefUtils.getBoolean(prefs, "salat_stepper_done", false))
            stepperItems[1].setState(VerticalStepperItemView.STATE_DONE);
        else {
            stepperItems[1].nextStep();
            stepperItems[1].setState(VerticalStepperItemView.STATE_DONE);
        }
        // Clearing the marker here means a choice made after a failed Add no longer blocks the
        // next Add.
        if (stepperItems[1].getErrorText() != null)
            stepperItems[1].setErrorText(null);

        refreshMethodSummary();

    }

    /**
     * Writes the summary only when a method id is stored. Each matching flag overwrites the
     * summary in turn, so the last true flag in this order wins; the method listener clears every
     * flag before setting one, so after a choice at most one matches. The custom text appears only
     * after its angles are confirmed, because choosing the custom radio leaves the id at -1.
     */
    private void refreshMethodSummary() {
        if (PrefUtils.getInt(prefs, "method_choosed_id", -1) != -1) {

            // Default true: with an id stored but no makkah key yet, the Makkah text is set first
            // and then replaced by any later true flag.
            if (PrefUtils.getBoolean(prefs, "salat_method_makkah", true)) {

                stepperItems[1].setSummary(getString(R.string.makkah));

            }
            if (PrefUtils.getBoolean(prefs, "salat_method_karachi", false)) {

                stepperItems[1].setSummary(getString(R.string.karachi));

            }
            if (PrefUtils.getBoolean(prefs, "salat_method_isna", false)) {

                stepperItems[1].setSummary(getString(R.string.isna));

            }
            if (PrefUtils.getBoolean(prefs, "salat_method_mwl", false)) {

                stepperItems[1].setSummary(getString(R.string.mwl));

            }
            if (PrefUtils.getBoolean(prefs, "salat_method_egypt", false)) {

                stepperItems[1].setSummary(getString(R.string.egypt_method));

            }
            if (PrefUtils.getBoolean(prefs, "salat_method_jafari", false)) {

                stepperItems[1].setSummary(getString(R.string.jafari_method));

            }
            if (PrefUtils.getBoolean(prefs, "salat_method_tehran", false)) {

                stepperItems[1].setSummary(getString(R.string.tehran));

            }
            if (PrefUtils.getBoolean(prefs, "method_indo", false)) {

                stepperItems[1].setSummary(getString(R.string.indo_method));

            }
            if (PrefUtils.getBoolean(prefs, "method_singapore_malaysia", false)) {

                stepperItems[1].setSummary(getString(R.string.malaysia_singapore));

            }
            if (PrefUtils.getBoolean(prefs, "method_sham", false)) {

                stepperItems[1].setSummary(getString(R.string.sham));

            }
            if (PrefUtils.getBoolean(prefs, "method_tunis", false)) {

                stepperItems[1].setSummary(getString(R.string.tunis_method));

            }
            if (PrefUtils.getBoolean(prefs, "method_oman_uae", false)) {

                stepperItems[1].setSummary(getString(R.string.oman_uae));

            }
            if (PrefUtils.getBoolean(prefs, "method_bahrain_qatar", false)) {

                stepperItems[1].setSummary(getString(R.string.bahrain_qatar));

            }
            if (PrefUtils.getBoolean(prefs, "method_algeria", false)) {

                stepperItems[1].setSummary(getString(R.string.algeria_method));

            }
            if (PrefUtils.getBoolean(prefs, "method_turkey", false)) {

                stepperItems[1].setSummary(getString(R.string.turk_method));

            }
            if (PrefUtils.getBoolean(prefs, "method_russia", false)) {

                stepperItems[1].setSummary(getString(R.string.russia_method));

            }
            if (PrefUtils.getBoolean(prefs, "method_kuwait", false)) {

                stepperItems[1].setSummary(getString(R.string.kuwait_method));

            }
            if (PrefUtils.getBoolean(prefs, "method_germany", false)) {

                stepperItems[1].setSummary(getString(R.string.german_method));

            }
            if (PrefUtils.getBoolean(prefs, "method_s_africa", false)) {

                stepperItems[1].setSummary(getString(R.string.s_africa_method));

            }
            if (PrefUtils.getBoolean(prefs, "method_custom", false)) {

                stepperItems[1].setSummary(getString(R.string.custom_method));

            }
            if (PrefUtils.getBoolean(prefs, "method_uoif", false)) {

                stepperItems[1].setSummary(getString(R.string.uoif_method));

            }
            if (PrefUtils.getBoolean(prefs, "method_morroco", false)) {

                stepperItems[1].setSummary(getString(R.string.morocco_method));

            }


        }

    }

    /**
     * Does nothing until the location screens have set method_has_chosen. Example: stored
     * 21.4224779 and 39.8261818 become the summary "21.42248, 39.82618".
     */
    private void showSunsetCoordinates() {
        if (PrefUtils.getBoolean(sunsetPrefs, "method_has_chosen", false)) {
            double rawLatitude = PrefUtils.getDouble(sunsetPrefs, "m_sunset_latitude", 0.00);
            double rawLongitude = PrefUtils.getDouble(sunsetPrefs, "m_sunset_longitude", 0.00);
            double lat = roundCoordinate(rawLatitude);
            double lon = roundCoordinate(rawLongitude);
            String location = lat + ", " + lon;
            stepperItems[0].setSummary(location);
        }

    }

    /**
     * Rounds half up to five decimals through a BigDecimal built from the exact binary value of
     * the double. Example: 21.4224779 gives 21.42248; the result is again a double, so trailing
     * zeros drop when printed, as 10.5 rather than 10.50000.
     */
    private double roundCoordinate(double value) {
        return new BigDecimal(value)
                .setScale(5, RoundingMode.HALF_UP)
                .doubleValue();
    }

    /**
     * Called before the group listeners are attached, so these setChecked calls only restore the
     * display and write nothing back. Defaults match first-run choices: Makkah, Shafii and no
     * angle rule come up checked when their keys are absent. The parameter shadows the field, and
     * the caller passes that same file.
     */
    private void restoreMethodSelections(SharedPreferences prefs) {
        radioMakkah.setChecked(PrefUtils.getBoolean(prefs, "salat_method_makkah", true));
        radioKarachi.setChecked(PrefUtils.getBoolean(prefs, "salat_method_karachi", false));
        radioIsna.setChecked(PrefUtils.getBoolean(prefs, "salat_method_isna", false));
        radioMwl.setChecked(PrefUtils.getBoolean(prefs, "salat_method_mwl", false));
        radioEgypt.setChecked(PrefUtils.getBoolean(prefs, "salat_method_egypt", false));
        radioJafari.setChecked(PrefUtils.getBoolean(prefs, "salat_method_jafari", false));
        radioTehran.setChecked(PrefUtils.getBoolean(prefs, "salat_method_tehran", false));
        radioIndo.setChecked(PrefUtils.getBoolean(prefs, "method_indo", false));
        radioMuisJakim.setChecked(PrefUtils.getBoolean(prefs, "method_singapore_malaysia", false));
        radioSham.setChecked(PrefUtils.getBoolean(prefs, "method_sham", false));
        radioTunis.setChecked(PrefUtils.getBoolean(prefs, "method_tunis", false));
        radioOmanUae.setChecked(PrefUtils.getBoolean(prefs, "method_oman_uae", false));
        radioBahrainQatar.setChecked(PrefUtils.getBoolean(prefs, "method_bahrain_qatar", false));
        radioAlgeria.setChecked(PrefUtils.getBoolean(prefs, "method_algeria", false));
        radioTurkey.setChecked(PrefUtils.getBoolean(prefs, "method_turkey", false));
        radioRussia.setChecked(PrefUtils.getBoolean(prefs, "method_russia", false));
        radioKuwait.setChecked(PrefUtils.getBoolean(prefs, "method_kuwait", false));
        radioGermany.setChecked(PrefUtils.getBoolean(prefs, "method_germany", false));
        radioSouthAfrica.setChecked(PrefUtils.getBoolean(prefs, "method_s_africa", false));
        radioCustom.setChecked(PrefUtils.getBoolean(prefs, "method_custom", false));
        radioMorocco.setChecked(PrefUtils.getBoolean(prefs, "method_morroco", false));
        radioUoif.setChecked(PrefUtils.getBoolean(prefs, "method_uoif", false));
        radioShaffi.setChecked(PrefUtils.getBoolean(prefs, "salat_asr_shafii", true));
        radioHanafi.setChecked(PrefUtils.getBoolean(prefs, "salat_asr_hanafi", false));
        radioAngleNone.setChecked(PrefUtils.getBoolean(prefs, "salat_angle_none", true));
        radioAngleMidnight.setChecked(PrefUtils.getBoolean(prefs, "salat_angle_midnight", false));
        radioAngleSeventh.setChecked(PrefUtils.getBoolean(prefs, "salat_angle_one_seventh", false));
        radioAngleBased.setChecked(PrefUtils.getBoolean(prefs, "salat_angle_based", false));
    }

    /**
     * Unlike the method step, first setup only advances with nextStep here and does not force the
     * done state; the marker is cleared in that branch only.
     */
    private void refreshAsrStep() {

        if (PrefUtils.getBoolean(prefs, "salat_stepper_done", false))
            stepperItems[2].setState(VerticalStepperItemView.STATE_DONE);
        else {
            stepperItems[2].nextStep();
            if (stepperItems[2].getErrorText() != null)
                stepperItems[2].setErrorText(null);
        }

        refreshAsrSummary();

    }

    /**
     * Shafii defaults to true, so with an Asr id stored and no flags saved the summary reads
     * Shafii; a true Hanafi flag then replaces it.
     */
    private void refreshAsrSummary() {
        if (PrefUtils.getInt(prefs, "asr_choosed_id", -1) != -1) {

            if (PrefUtils.getBoolean(prefs, "salat_asr_shafii", true)) {

                stepperItems[2].setSummary(getString(R.string.shafi));

            }
            if (PrefUtils.getBoolean(prefs, "salat_asr_hanafi", false)) {

                stepperItems[2].setSummary(getString(R.string.hanafi));

            }

        }

    }

    /**
     * Called after every angle choice. Step 3 goes to the done state on both branches, and its "!"
     * marker is cleared only when setup is not done.
     */
    private void refreshAngleStep() {


        if (PrefUtils.getBoolean(prefs, "salat_stepper_done", false))
            stepperItems[3].setState(VerticalStepperItemView.STATE_DONE);
        else {
            stepperItems[3].setState(VerticalStepperItemView.STATE_DONE);
            if (stepperItems[3].getErrorText() != null)
                stepperItems[3].setErrorText(null);
        }

        refreshAngleSummary();


    }

    /**
     * Same pattern as the other summaries: nothing until angle_choosed_id is set, then the last
     * true flag in the order none, midnight, one-seventh, angle-based sets the text.
     */
    private void refreshAngleSummary() {
        if (PrefUtils.getInt(prefs, "angle_choosed_id", -1) != -1) {

            if (PrefUtils.getBoolean(prefs, "salat_angle_none", true)) {

                stepperItems[3].setSummary(getString(R.string.none_default));

            }
            if (PrefUtils.getBoolean(prefs, "salat_angle_midnight", false)) {

                stepperItems[3].setSummary(getString(R.string.mid_night));

            }
            if (PrefUtils.getBoolean(prefs, "salat_angle_one_seventh", false)) {

                stepperItems[3].setSummary(getString(R.string.one_seventh));

            }
            if (PrefUtils.getBoolean(prefs, "salat_angle_based", false)) {

                stepperItems[3].setSummary(getString(R.string.angle_based));

            }

        }

    }

    /**
     * Static, so it needs only the activity passed in. When nothing has focus, a new unattached
     * View supplies the window token for the hide call; a null input service skips the call.
     */
    private static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = new View(activity);
        }
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /** A field that is blank or holds no number, such as "." or "-" alone, has no angle. */
    private static boolean hasAngle(EditText input) {
        try {
            Double.parseDouble(input.getText().toString());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Converts the container width from pixels to dp for the anchored adaptive banner. Example: a
     * container 1080 px wide at density 2.75 gives 392.7, cast down to 392 dp.
     */
    private AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;

        // Reads zero if the container has not been measured yet, which is why loadAd is posted to
        // the container in onCreate.
        float adWidthPixels = adContainer.getWidth();

        // If the ad hasn't been laid out, default to the full screen width.
        if (adWidthPixels == 0) {
            adWidthPixels = outMetrics.widthPixels;
        }

        int adWidth = (int) (adWidthPixels / density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Creates a fresh AdView on each call and replaces whatever the container held, so repeated
     * calls never stack views. The size must be set before loadAd, and it depends on the container
     * width read in getAdSize.
     */
    private void loadAd(final String adID) {
        adView = new AdView(this);
        adView.setAdUnitId(adID);
        adContainer.removeAllViews();
        adContainer.addView(adView);

        AdSize adSize = getAdSize();
        adView.setAdSize(adSize);

        AdRequest adRequest;
        SharedPreferences preferences = getSharedPreferences("prefs_ads", MODE_PRIVATE);

        // Defaults to personalized when no consent choice has been stored.
        boolean isAdPersonalized = PrefUtils.getBoolean(preferences, "is_eu_ad_personalized", true);

        if (isAdPersonalized) {
            adRequest = new AdRequest.Builder().build();
        } else {
            // The "npa" extra set to "1" asks AdMob for non-personalized ads.
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            adRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                    .build();
        }

        adView.loadAd(adRequest);
    }


    /**
     * Sets the default locale and updates the base context's resources, including layout
     * direction, so later getString calls and inflated layouts use the chosen language; onCreate
     * therefore calls it before setContentView.
     */
    void applyLocale(String lang) {
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        Configuration config = getBaseContext().getResources().getConfiguration();
        config.setLayoutDirection(locale);
        config.setLocale(locale);
        getBaseContext().getResources().updateConfiguration(config,
                getBaseContext().getResources().getDisplayMetrics());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 5078 comes from the calendar_config_id menu item. recreate runs onCreate again,
        // which reapplies the stored locale and restores every selection from preferences.
        if (requestCode == 5078) {

            recreate();
        }
        // Request 186 comes from the location button. Nothing happens unless the location screen
        // saved a location; resultCode is not checked, only the flag.
        if (requestCode == 186 && PrefUtils.getBoolean(sunsetPrefs, "method_has_chosen", false)) {
            if (PrefUtils.getBoolean(prefs, "salat_stepper_done", false))
                stepperItems[0].setState(VerticalStepperItemView.STATE_DONE);
            else {
                // During first setup the stepper moves on from location, the marker is cleared and
                // the coordinates shown; after setup the step is only marked done, and onResume
                // refreshes the coordinates.
                stepperItems[0].nextStep();
                if (stepperItems[0].getErrorText() != null)
                    stepperItems[0].setErrorText(null);
                showSunsetCoordinates();
            }

        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);

        // The language comes from its own preferences file, falling back to the device language,
        // and is applied before any view is inflated.
        SharedPreferences locPrefs = getSharedPreferences("app_language_locale", MODE_PRIVATE);
        String localeCode = PrefUtils.getString(locPrefs, "language_locale_code", Locale.getDefault().getLanguage());
        applyLocale(localeCode);

        // Set first so that leaving this screen any way other than a confirmed widget id reports
        // the setup to the host as cancelled.
        setResult(RESULT_CANCELED);
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();

        if (extras != null) {
            fromActivity = extras.getBoolean("from_activity", false);
            salatEditSetting = extras.getBoolean("salat_edit_setting", false);
        }
        // All salat choices live in this file; the Add handler opens the same file name again when
        // checking auto refresh.
        prefs = getSharedPreferences("me.evlerio.hijriwidget.SalatTimeWidget", MODE_PRIVATE);
        // When setup is already done and this is not an edit, the screen is skipped: the matching
        // options screen opens, a widget id from the host is confirmed with RESULT_OK and stored
        // under salat_widget_id, and finish is called.
        if (!salatEditSetting && PrefUtils.getBoolean(prefs, "salat_stepper_done", false)) {

            Intent intentResult;
            if (fromActivity) {
                intentResult = new Intent(SalatTimeWidgetConfigureActivity.this, SalatTimeLockOptions.class);
                startActivity(intentResult);
            } else {
                intentResult = new Intent(SalatTimeWidgetConfigureActivity.this, SalatTimeWidgetOptions.class);
                startActivity(intentResult);
            }
            if (extras != null) {
                // Without a valid id the result stays RESULT_CANCELED and only the options screen
                // opens.
                appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
                if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                    // update the widget
                    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
                    // The widget is redrawn from createRemoteViews before the result is set, using
                    // the saved choices.
                    appWidgetManager.updateAppWidget(appWidgetId, SalatTimeWidget.createRemoteViews(getApplicationContext()));

                    intentResult = new Intent();
                    intentResult.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

                    PrefUtils.putInt(prefs, "salat_widget_id", appWidgetId);


                    setResult(RESULT_OK, intentResult);
                }
            }
            finish();
        }

        setContentView(R.layout.salat_time_widget_configure);

        Toolbar toolbar = findViewById(R.id.toolbar_config_salat);
        setSupportActionBar(toolbar);
        // Host launches show the app logo; in-app launches get a back arrow that simply finishes
        // this screen.
        if (!fromActivity) {
            toolbar.setLogo(R.mipmap.ic_toolbar);
        } else {
            if (getSupportActionBar() != null)
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp);
            toolbar.setNavigationOnClickListener(view -> finish());
        }
        adContainer = findViewById(R.id.adview_salat_widget_config);
        SharedPreferences pf = getSharedPreferences("prefs_ads", MODE_PRIVATE);
        // Reserves the stored banner height, 0 when none has been saved, before the ad loads.
        adContainer.getLayoutParams().height = PrefUtils.getInt(pf, "key_adview_height", 0);
        final String adUnitId = getString(R.string.admob_adbar_salat_config);
        // Posting delays loadAd until after layout, so getAdSize can read the container's real
        // width.
        adContainer.post(() -> loadAd(adUnitId));

        Button addButton = findViewById(R.id.s_add_button);
        Button locationButton = findViewById(R.id.s_location_button);
        Button customMethodButton = findViewById(R.id.s_custom_method_button);
        ImageView step1edit = findViewById(R.id.edit_step_1);
        ImageView step2edit = findViewById(R.id.edit_step_2);
        ImageView step3edit = findViewById(R.id.edit_step_3);
        ImageView step4edit = findViewById(R.id.edit_step_4);
        RadioGroup methodRadioGroup = findViewById(R.id.method_radio_group);
        radioMakkah = findViewById(R.id.radio_makkah);
        radioKarachi = findViewById(R.id.radio_karachi);
        radioIsna = findViewById(R.id.radio_isna);
        radioMwl = findViewById(R.id.radio_mwl);
        radioEgypt = findViewById(R.id.radio_egypt);
        radioJafari = findViewById(R.id.radio_jafari);
        radioTehran = findViewById(R.id.radio_tehran);
        radioIndo = findViewById(R.id.radio_indo);
        radioMuisJakim = findViewById(R.id.radio_muis_jakim);
        radioSham = findViewById(R.id.radio_sham);
        radioTunis = findViewById(R.id.radio_tunis);
        radioOmanUae = findViewById(R.id.radio_oman_uae);
        radioBahrainQatar = findViewById(R.id.radio_bahrain_qatar);
        radioAlgeria = findViewById(R.id.radio_algeria);
        radioTurkey = findViewById(R.id.radio_turk);
        radioRussia = findViewById(R.id.radio_russia);
        radioKuwait = findViewById(R.id.radio_kuwait);
        radioGermany = findViewById(R.id.radio_germany);
        radioSouthAfrica = findViewById(R.id.radio_s_africa);
        radioCustom = findViewById(R.id.radio_custom);
        radioMorocco = findViewById(R.id.radio_morocco);
        radioUoif = findViewById(R.id.radio_uoif);

        customAnglesLayout = findViewById(R.id.custom_angles_layout);
        fajrAngleInput = findViewById(R.id.get_fajr_angle);
        ishaAngleInput = findViewById(R.id.get_isha_angle);
        // The custom angle fields appear on start only if the saved method is custom.
        if (PrefUtils.getBoolean(prefs, "method_custom", false))
            customAnglesLayout.setVisibility(View.VISIBLE);
        else
            customAnglesLayout.setVisibility(View.GONE);


        sunsetPrefs = getSharedPreferences("me.evlerio.hijriwidget.SunSet", MODE_PRIVATE);

        // Stored angles are shown as text. Example: a saved 18.5 shows as "18.5", while the
        // default 0.0 shows as "0.0" and is cleared just below.
        fajrAngleInput.setText(String.valueOf(PrefUtils.getDouble(prefs, "fajr_custom_angle", 0.0)));
        ishaAngleInput.setText(String.valueOf(PrefUtils.getDouble(prefs, "isha_custom_angle", 0.0)));

        // A zero or empty value is removed so the hint shows instead. A saved angle of exactly 0
        // therefore appears blank, and hasAngle rejects the field until a number is typed again.
        if (fajrAngleInput.getText().toString().equals("0.0") || fajrAngleInput.getText().toString().equals("") || fajrAngleInput.getText().toString().equals("0")) {
            fajrAngleInput.setText(null);
            fajrAngleInput.setHint("0.0");

        }

        if (ishaAngleInput.getText().toString().equals("0.0") || ishaAngleInput.getText().toString().equals("") || ishaAngleInput.getText().toString().equals("0")) {
            ishaAngleInput.setText(null);
            ishaAngleInput.setHint("0.0");
        }


        RadioGroup asrRadioGroup = findViewById(R.id.asr_radio_group);

        radioShaffi = findViewById(R.id.shaffi);
        radioHanafi = findViewById(R.id.hanafi);

        RadioGroup angleRadioGroup = findViewById(R.id.angle_radio_group);

        radioAngleNone = findViewById(R.id.radio_none);
        radioAngleMidnight = findViewById(R.id.radio_mid_night);
        radioAngleSeventh = findViewById(R.id.radio_1_seventh);
        radioAngleBased = findViewById(R.id.radio_angle_based);

        sunsetPrefs = getSharedPreferences("me.evlerio.hijriwidget.SunSet", MODE_PRIVATE);

        // Restoring before the listeners are attached below keeps these checks from rewriting the
        // saved keys or moving the stepper.
        restoreMethodSelections(prefs);

        setupSteppers();

        // The intro screen opens on top when its first-run flag in the calendar widget's
        // preferences is not yet set; this screen keeps running underneath.
        SharedPreferences sharedPreferences = getSharedPreferences("me.evlerio.hijriwidget.HijriAppWidgetConfigureActivity", MODE_PRIVATE);
        if (!PrefUtils.getBoolean(sharedPreferences, "is_intro_first_run", false)) {
            Intent newintent = new Intent(getApplicationContext(), WelcomeActivity.class);
            newintent.putExtra("from_start", false);
            startActivity(newintent);
        }

        // With setup done all summaries are shown. On first setup the groups are cleared so no
        // option looks chosen; this also happens before the listeners exist, so no key is written.
        if (PrefUtils.getBoolean(prefs, "salat_stepper_done", false)) {
            showSunsetCoordinates();
            refreshMethodSummary();
            refreshAsrSummary();
            refreshAngleSummary();
        } else {
            methodRadioGroup.clearCheck();
            asrRadioGroup.clearCheck();
            angleRadioGroup.clearCheck();
        }

        // Checks all four steps in order, setting "!" on each incomplete one and clearing it on
        // each complete one, and goes on only when no step has an error. Example: location and
        // method set but no Asr id stored leaves step 2 flagged, and nothing is saved or finished.
        addButton.setOnClickListener(v -> {
            // Location counts as complete only when the location screens set method_has_chosen in
            // the other preferences file.
            if (PrefUtils.getBoolean(sunsetPrefs, "method_has_chosen", false)) {
                if (stepperItems[0].getErrorText() != null)
                    stepperItems[0].setErrorText(null);
            } else
                stepperItems[0].setErrorText("!");

            if (PrefUtils.getInt(prefs, "method_choosed_id", -1) != -1) {
                // For the custom method, the currently typed angles are saved again at Add time.
                // Edits made after confirming are kept, and fields without a number undo the
                // confirmation by resetting the id to -1.
                if (PrefUtils.getInt(prefs, "method_choosed_id", -1) == SalatConstants.CUSTOM) {

                    // Example: fajr "18" and isha "" flag only the isha field and set
                    // method_choosed_id to -1, so the method step is flagged and Add stops.
                    if (hasAngle(fajrAngleInput) && hasAngle(ishaAngleInput)) {

                        fajrAngleInput.setError(null);
                        ishaAngleInput.setError(null);

                        PrefUtils.putDouble(prefs, "fajr_custom_angle", Double.parseDouble(fajrAngleInput.getText().toString()));
                        PrefUtils.putDouble(prefs, "isha_custom_angle", Double.parseDouble(ishaAngleInput.getText().toString()));

                        PrefUtils.putInt(prefs, "method_choosed_id", SalatConstants.CUSTOM);
                        PrefUtils.putBoolean(prefs, "method_custom", true);

                        refreshMethodSummary();

                        if (stepperItems[1].getErrorText() != null)
                            stepperItems[1].setErrorText(null);
                    } else {
                        // Flagging the method step here stops Add at the final check even though
                        // an id had been stored.
                        stepperItems[1].setErrorText("!");
                        if (!hasAngle(fajrAngleInput))
                            fajrAngleInput.setError("!");
                        if (!hasAngle(ishaAngleInput))
                            ishaAngleInput.setError("!");
                        PrefUtils.putInt(prefs, "method_choosed_id", -1);
                        PrefUtils.putBoolean(prefs, "method_custom", false);

                    }
                } else {
                    // Any preset id counts as a complete method step.
                    if (stepperItems[1].getErrorText() != null)
                        stepperItems[1].setErrorText(null);
                }
            } else
                stepperItems[1].setErrorText("!");


            // Asr counts as complete once any Asr id is stored; the flags are not consulted.
            if (PrefUtils.getInt(prefs, "asr_choosed_id", -1) != -1) {
                if (stepperItems[2].getErrorText() != null)
                    stepperItems[2].setErrorText(null);
            } else
                stepperItems[2].setErrorText("!");


            // The angle step likewise needs only a stored angle id.
            if (PrefUtils.getInt(prefs, "angle_choosed_id", -1) != -1) {
                if (stepperItems[3].getErrorText() != null)
                    stepperItems[3].setErrorText(null);
            } else
                stepperItems[3].setErrorText("!");


            // The error texts are the only record of the checks above, so every step must be
            // checked before this test.
            if (stepperItems[0].getErrorText() == null && stepperItems[1].getErrorText() == null && stepperItems[2].getErrorText() == null && stepperItems[3].getErrorText() == null) {

                // Same confirmation as the skip path in onCreate: only a valid host widget id is
                // updated, stored and returned with RESULT_OK.
                if (extras != null) {
                    appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
                    if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                        // update the widget
                        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
                        appWidgetManager.updateAppWidget(appWidgetId, SalatTimeWidget.createRemoteViews(getApplicationContext()));

                        Intent resultValue = new Intent();
                        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

                        PrefUtils.putInt(prefs, "salat_widget_id", appWidgetId);
                        setResult(RESULT_OK, resultValue);
                    }
                }

                // This flag makes later launches take the shortcut in onCreate and start the steps
                // in the done state.
                PrefUtils.putBoolean(prefs, "salat_stepper_done", true);

                // Prayer alarms are always scheduled here; the minute update alarm only when auto
                // refresh is active in the same preferences file as prefs.
                PrayerTimeUtils.setPrayerAlarm(true, "salatWidget", getApplicationContext());
                if (PrefUtils.getBoolean(getSharedPreferences("me.evlerio.hijriwidget.SalatTimeWidget", MODE_PRIVATE), "salat_auto_refresh_is_active", false))
                    PrayerTimeUtils.setMinuteUpdateAlarm(true, "salatWidget", getApplicationContext());

                //Trigger broadcast to update the widget
                Intent updateIntent = new Intent(getApplicationContext(), SalatTimeWidget.class);
                // An explicit intent to the provider with the update action asks it to redraw with
                // the settings just saved.
                updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                sendBroadcast(updateIntent);


                Intent intentResult;
                // An edit returns straight to the caller; otherwise the options screen for this
                // launch mode opens before this screen finishes.
                if (!salatEditSetting) {
                    if (fromActivity) {
                        intentResult = new Intent(SalatTimeWidgetConfigureActivity.this, SalatTimeLockOptions.class);
                        startActivity(intentResult);
                    } else {
                        intentResult = new Intent(SalatTimeWidgetConfigureActivity.this, SalatTimeWidgetOptions.class);
                        startActivity(intentResult);
                    }
                }

                finish();

            }
        });


        // Each edit icon puts its step into the selected state so the user can change that step.
        step1edit.setOnClickListener(v -> stepperItems[0].setState(VerticalStepperItemView.STATE_SELECTED));

        step2edit.setOnClickListener(v -> stepperItems[1].setState(VerticalStepperItemView.STATE_SELECTED));

        step3edit.setOnClickListener(v -> stepperItems[2].setState(VerticalStepperItemView.STATE_SELECTED));

        step4edit.setOnClickListener(v -> stepperItems[3].setState(VerticalStepperItemView.STATE_SELECTED));


        // A location already exists, so step 0 starts in the done state with its coordinates shown.
        // For a completed setup, the other three steps are also put into the done state.
        if (PrefUtils.getBoolean(sunsetPrefs, "method_has_chosen", false)) {
            if (stepperItems[0].getErrorText() != null)
                stepperItems[0].setErrorText(null);
            stepperItems[0].setState(VerticalStepperItemView.STATE_DONE);
            showSunsetCoordinates();
            // During first setup nextStep moves the stepper on from location to the next step.
            if (!PrefUtils.getBoolean(prefs, "salat_stepper_done", false))
                stepperItems[0].nextStep();
            else {
                stepperItems[1].setState(VerticalStepperItemView.STATE_DONE);
                stepperItems[2].setState(VerticalStepperItemView.STATE_DONE);
                stepperItems[3].setState(VerticalStepperItemView.STATE_DONE);
            }
        }

        // Each change first resets the id to -1 and every method flag to false, then the matching
        // case sets one id and one flag, so after a choice at most one flag is true.
        methodRadioGroup.setOnCheckedChangeListener((radioGroup, idRadio) -> {
            PrefUtils.putInt(prefs, "method_choosed_id", -1);
            PrefUtils.putBoolean(prefs, "salat_method_makkah", false);
            PrefUtils.putBoolean(prefs, "salat_method_karachi", false);
            PrefUtils.putBoolean(prefs, "salat_method_isna", false);
            PrefUtils.putBoolean(prefs, "salat_method_mwl", false);
            PrefUtils.putBoolean(prefs, "salat_method_egypt", false);
            PrefUtils.putBoolean(prefs, "salat_method_jafari", false);
            PrefUtils.putBoolean(prefs, "salat_method_tehran", false);
            PrefUtils.putBoolean(prefs, "method_indo", false);
            PrefUtils.putBoolean(prefs, "method_singapore_malaysia", false);
            PrefUtils.putBoolean(prefs, "method_sham", false);
            PrefUtils.putBoolean(prefs, "method_tunis", false);
            PrefUtils.putBoolean(prefs, "method_oman_uae", false);
            PrefUtils.putBoolean(prefs, "method_algeria", false);
            PrefUtils.putBoolean(prefs, "method_turkey", false);
            PrefUtils.putBoolean(prefs, "method_russia", false);
            PrefUtils.putBoolean(prefs, "method_germany", false);
            PrefUtils.putBoolean(prefs, "method_s_africa", false);
            PrefUtils.putBoolean(prefs, "method_kuwait", false);
            PrefUtils.putBoolean(prefs, "method_bahrain_qatar", false);
            PrefUtils.putBoolean(prefs, "method_custom", false);
            PrefUtils.putBoolean(prefs, "method_uoif", false);
            PrefUtils.putBoolean(prefs, "method_morroco", false);

            // Hidden for every choice; only the custom case shows it again.
            customAnglesLayout.setVisibility(View.GONE);

            switch (idRadio) {
                case R.id.radio_makkah:
                    PrefUtils.putInt(prefs, "method_choosed_id", SalatConstants.MAKKAH);
                    PrefUtils.putBoolean(prefs, "salat_method_makkah", true);

                    refreshMethodStep();

                    break;
                case R.id.radio_karachi:
                    PrefUtils.putInt(prefs, "method_choosed_id", SalatConstants.KARACHI);
                    PrefUtils.putBoolean(prefs, "salat_method_karachi", true);
                    refreshMethodStep();
                    break;
                case R.id.radio_isna:
                    PrefUtils.putInt(prefs, "method_choosed_id", SalatConstants.ISNA);
                    PrefUtils.putBoolean(prefs, "salat_method_isna", true);
                    refreshMethodStep();
                    break;
                case R.id.radio_mwl:
                    PrefUtils.putInt(prefs, "method_choosed_id", SalatConstants.MWL);
                    PrefUtils.putBoolean(prefs, "salat_method_mwl", true);
                    refreshMethodStep();
                    break;
                case R.id.radio_egypt:
                    PrefUtils.putInt(prefs, "method_choosed_id", SalatConstants.EGYPT);
                    PrefUtils.putBoolean(prefs, "salat_method_egypt", true);
                    refreshMethodStep();
                    break;
                case R.id.radio_tehran:
                    PrefUtils.putInt(prefs, "method_choosed_id", SalatConstants.TEHRAN);
                    PrefUtils.putBoolean(prefs, "salat_method_tehran", true);
                    refreshMethodStep();
                    break;
                case R.id.radio_jafari:
                    PrefUtils.putInt(prefs, "method_choosed_id", SalatConstants.JAFARI);
                    PrefUtils.putBoolean(prefs, "salat_method_jafari", true);
                    refreshMethodStep();
                    break;
                case R.id.radio_indo:
                    PrefUtils.putInt(prefs, "method_choosed_id", SalatConstants.INDONESIA);
                    PrefUtils.putBoolean(prefs, "method_indo", true);
                    refreshMethodStep();
                    break;
                // Several presets share an id constant while keeping their own flag: muis_jakim
                // and sham store INDONESIA, tunis and oman_uae store KARACHI, algeria and turk
                // store MWL. The flag is what refreshMethodSummary uses to name the choice.
                case R.id.radio_muis_jakim:
                    PrefUtils.putInt(prefs, "method_choosed_id", SalatConstants.INDONESIA);
                    PrefUtils.putBoolean(prefs, "method_singapore_malaysia", true);
                    refreshMethodStep();
                    break;
                case R.id.radio_sham:
                    PrefUtils.putInt(prefs, "method_choosed_id", SalatConstants.INDONESIA);
                    PrefUtils.putBoolean(prefs, "method_sham", true);
                    refreshMethodStep();
                    break;
                case R.id.radio_tunis:
                    PrefUtils.putInt(prefs, "method_choosed_id", SalatConstants.KARACHI);
                    PrefUtils.putBoolean(prefs, "method_tunis", true);
                    refreshMethodStep();
                    break;
                case R.id.radio_oman_uae:
                    PrefUtils.putInt(prefs, "method_choosed_id", SalatConstants.KARACHI);
                    PrefUtils.putBoolean(prefs, "method_oman_uae", true);
                    refreshMethodStep();
                    break;
                case R.id.radio_bahrain_qatar:
                    PrefUtils.putInt(prefs, "method_choosed_id", SalatConstants.BAHRAIN_QATAR);
                    PrefUtils.putBoolean(prefs, "method_bahrain_qatar", true);
                    refreshMethodStep();
                    break;
                case R.id.radio_algeria:
                    PrefUtils.putInt(prefs, "method_choosed_id", SalatConstants.MWL);
                    PrefUtils.putBoolean(prefs, "method_algeria", true);
                    refreshMethodStep();
                    break;
                case R.id.radio_turk:
                    PrefUtils.putInt(prefs, "method_choosed_id", SalatConstants.MWL);
                    PrefUtils.putBoolean(prefs, "method_turkey", true);
                    refreshMethodStep();
                    break;
                case R.id.radio_russia:
                    PrefUtils.putInt(prefs, "method_choosed_id", SalatConstants.RUSSIA);
                    PrefUtils.putBoolean(prefs, "method_russia", true);
                    refreshMethodStep();
                    break;
                case R.id.radio_kuwait:
                    PrefUtils.putInt(prefs, "method_choosed_id", SalatConstants.KUWAIT);
                    PrefUtils.putBoolean(prefs, "method_kuwait", true);
                    refreshMethodStep();
                    break;
                case R.id.radio_germany:
                    PrefUtils.putInt(prefs, "method_choosed_id", SalatConstants.GERMANY);
                    PrefUtils.putBoolean(prefs, "method_germany", true);
                    refreshMethodStep();
                    break;
                case R.id.radio_s_africa:
                    PrefUtils.putInt(prefs, "method_choosed_id", SalatConstants.SOUTH_AFRICA);
                    PrefUtils.putBoolean(prefs, "method_s_africa", true);
                    refreshMethodStep();
                    break;
                case R.id.radio_custom:
                    // Custom leaves method_choosed_id at -1 and skips refreshMethodStep; the step
                    // counts as chosen only after the custom button confirms both angles.
                    PrefUtils.putBoolean(prefs, "method_custom", true);
                    customAnglesLayout.setVisibility(View.VISIBLE);
                    break;
                case R.id.radio_uoif:
                    PrefUtils.putInt(prefs, "method_choosed_id", SalatConstants.UOIF);
                    PrefUtils.putBoolean(prefs, "method_uoif", true);
                    refreshMethodStep();
                    break;
                case R.id.radio_morocco:
                    PrefUtils.putInt(prefs, "method_choosed_id", SalatConstants.MOROCCO);
                    PrefUtils.putBoolean(prefs, "method_morroco", true);
                    refreshMethodStep();
                    break;

            }
        });


        // Clears both flags, then sets the id and flag of the checked option. An id matching
        // neither case leaves both flags false and the stored id unchanged.
        asrRadioGroup.setOnCheckedChangeListener((radioGroup, idRadio) -> {

            PrefUtils.putBoolean(prefs, "salat_asr_shafii", false);
            PrefUtils.putBoolean(prefs, "salat_asr_hanafi", false);

            switch (idRadio) {
                case R.id.shaffi:
                    PrefUtils.putInt(prefs, "asr_choosed_id", SalatConstants.SHAFII);
                    PrefUtils.putBoolean(prefs, "salat_asr_shafii", true);

                    break;
                case R.id.hanafi:
                    PrefUtils.putInt(prefs, "asr_choosed_id", SalatConstants.HANAFI);
                    PrefUtils.putBoolean(prefs, "salat_asr_hanafi", true);

                    break;

            }
            // Runs for every change, so the Asr step's state and summary follow the choice at
            // once.
            refreshAsrStep();
        });

        // Same reset-then-set pattern over the four angle flags; refreshAngleStep follows every
        // change.
        angleRadioGroup.setOnCheckedChangeListener((radioGroup, idRadio) -> {
            PrefUtils.putBoolean(prefs, "salat_angle_none", false);
            PrefUtils.putBoolean(prefs, "salat_angle_midnight", false);
            PrefUtils.putBoolean(prefs, "salat_angle_one_seventh", false);
            PrefUtils.putBoolean(prefs, "salat_angle_based", false);
            switch (idRadio) {
                case R.id.radio_none:
                    PrefUtils.putInt(prefs, "angle_choosed_id", SalatConstants.ANGLE_NONE);
                    PrefUtils.putBoolean(prefs, "salat_angle_none", true);

                    break;
                case R.id.radio_mid_night:
                    PrefUtils.putInt(prefs, "angle_choosed_id", SalatConstants.MID_NIGHT);
                    PrefUtils.putBoolean(prefs, "salat_angle_midnight", true);

                    break;
                case R.id.radio_1_seventh:
                    PrefUtils.putInt(prefs, "angle_choosed_id", SalatConstants.ONE_SEVENTH);
                    PrefUtils.putBoolean(prefs, "salat_angle_one_seventh", true);

                    break;
                case R.id.radio_angle_based:
                    PrefUtils.putInt(prefs, "angle_choosed_id", SalatConstants.ANGLE_BASED);
                    PrefUtils.putBoolean(prefs, "salat_angle_based", true);

                    break;

            }

            refreshAngleStep();
        });


        // Both location screens use request code 186, so onActivityResult handles either; the
        // version test picks LatActivity below Android M and SunsetOptions from M on.
        locationButton.setOnClickListener(view -> {
            Intent intentMain;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                intentMain = new Intent(SalatTimeWidgetConfigureActivity.this, LatActivity.class);
                startActivityForResult(intentMain, 186);
            } else {
                intentMain = new Intent(SalatTimeWidgetConfigureActivity.this, SunsetOptions.class);
                startActivityForResult(intentMain, 186);

            }


        });

        // Confirms custom angles. Both fields must hold a number. The angles are saved, the id is
        // set to CUSTOM and the keyboard is hidden. If either field has none, that field is
        // flagged and the custom choice is undone.
        customMethodButton.setOnClickListener(v -> {
            // Example: fajr "18" and isha "17" store 18.0 and 17.0, set the id to CUSTOM, and the
            // summary then names the custom method, since the listener already cleared every other
            // flag.
            if (hasAngle(fajrAngleInput) && hasAngle(ishaAngleInput)) {

                fajrAngleInput.setError(null);
                ishaAngleInput.setError(null);

                double fajrAngle = Double.parseDouble(fajrAngleInput.getText().toString());
                double ishaAngle = Double.parseDouble(ishaAngleInput.getText().toString());


                PrefUtils.putDouble(prefs, "fajr_custom_angle", fajrAngle);
                PrefUtils.putDouble(prefs, "isha_custom_angle", ishaAngle);

                PrefUtils.putInt(prefs, "method_choosed_id", SalatConstants.CUSTOM);
                PrefUtils.putBoolean(prefs, "method_custom", true);

                refreshMethodSummary();

                //hide keyboard
                hideKeyboard(this);
                // After setup the method step is just marked done; during first setup nextStep
                // moves the stepper on.
                if (PrefUtils.getBoolean(prefs, "salat_stepper_done", false)) {
                    stepperItems[1].setState(VerticalStepperItemView.STATE_DONE);
                } else {
                    stepperItems[1].nextStep();
                }

            } else {
                if (!hasAngle(fajrAngleInput))
                    fajrAngleInput.setError("!");
                if (!hasAngle(ishaAngleInput))
                    ishaAngleInput.setError("!");

                // Resetting the id here makes the next Add flag the method step.
                PrefUtils.putInt(prefs, "method_choosed_id", -1);
                PrefUtils.putBoolean(prefs, "method_custom", false);
            }

        });

    }

    @Override
    public void onDestroy() {
        // Releases the banner before the activity goes away; adView stays null if the posted load
        // never ran.
        if (adView != null) adView.destroy();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Pauses the banner while the screen is hidden; onResume resumes it.
        if (adView != null) adView.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (adView != null) adView.resume();

        // Summaries are read again on every return, which shows a location saved by the location
        // screens and any change made elsewhere.
        showSunsetCoordinates();
        refreshMethodSummary();
        refreshAsrSummary();
        refreshAngleSummary();

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Cleared first because this runs each time the menu is prepared; inflating without
        // clearing would add the items again.
        menu.clear();
        if (fromActivity)
            getMenuInflater().inflate(R.menu.menu_frist, menu);
        else
            getMenuInflater().inflate(R.menu.menu_convert, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Each case opens another screen; the share case offers plain text through a chooser.
        switch (id) {
            case R.id.action_settings:
                Intent aboutIntent = new Intent(getApplicationContext(), AboutSection.class);
                startActivity(aboutIntent);
                break;
            case R.id.menu_item_share:
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=me.evlerio.hijriwidget");
                sendIntent.setType("text/plain");
                startActivity(Intent.createChooser(sendIntent, getString(R.string.share_title)));
                break;

            case R.id.action_tutorial:

                Intent intent = new Intent(SalatTimeWidgetConfigureActivity.this, FixProblemsActivity.class);

                startActivity(intent);

                break;
            case R.id.calendar_config_id:
                Intent configIntent = new Intent(getApplicationContext(), MainConfigActivity.class);
                // Request code 5078 makes onActivityResult recreate this screen when the config
                // screen returns.
                startActivityForResult(configIntent, 5078);


        }
        return super.onOptionsItemSelected(item);
    }


}
