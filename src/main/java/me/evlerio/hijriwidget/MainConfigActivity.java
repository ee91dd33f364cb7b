/*
 * Runs the main settings screen for the Hijri date, prayer-time and analog widgets, plus their
 * lock-screen notifications, sunset-based date change, digit style, theme and interface language.
 * onCreate first applies the saved locale, then inflates the layout and restores each control from
 * SharedPreferences before attaching listeners. Those listeners write choices back to preferences.
 * They then send ACTION_APPWIDGET_UPDATE to the widget providers, or a NOTIFICATION_UPDATE action
 * to BootReceiver on Android 8.0 and above and to UniversalReceiver below that. One indefinite
 * snackbar and an error mark on the location button are shared state that most handlers dismiss or
 * clear before doing anything else. The options menu is rebuilt in onPrepareOptionsMenu from the
 * stored night mode and consent region, and that is also where the first-run tutorial overlay is
 * shown.
 */
package me.evlerio.hijriwidget;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.os.ConfigurationCompat;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;

import uk.co.deanwild.materialshowcaseview.IShowcaseListener;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;

import java.util.Locale;

public class MainConfigActivity extends AppCompatActivity {

    /**
     * Created only inside loadAdBanner, which runs from a posted runnable, so it can still be null
     * when a lifecycle method runs. That is why onPause, onResume and onDestroy check it before
     * use.
     */
    private AdView adView;
    private FrameLayout adContainer;
    /**
     * Set to true 300 ms after a first-run onCreate, and then read by onPrepareOptionsMenu to show
     * the showcase overlay. It is reset to false only when that overlay is dismissed.
     */
    private boolean tutorialPending = false;
    /**
     * These five style flags are static, so every instance of this activity in the process shares
     * them. After a change, the style radio listener leaves exactly one of them true, and
     * refreshWidgets then copies all five into the appwidget*_ preference keys. onCreate does not
     * read them back; it restores the radio buttons straight from preferences instead.
     */
    private static boolean widget3Style;
    private static boolean widget4Style;
    private static boolean widget0Style;
    private static boolean widgetMinus3Style;
    private static boolean widgetMinus4Style;
    /**
     * A single indefinite snackbar built in onCreate. The sunset switch shows it when no location
     * method has been chosen. Almost every other handler dismisses it first, so it never lingers
     * behind another screen.
     */
    private Snackbar snackbar;
    private Switch sunsetSwitch;
    private Button locationButton;
    private ImageView salatWidgetImage;
    private ImageView hijriWidgetImage;
    private ImageView analogWidgetImage;
    private Switch salatLockSwitch;
    /**
     * Preference file "app_language_locale". It holds the chosen language code, which onCreate
     * passes to applyLocale, and the spinner position, which restores the language spinner.
     */
    SharedPreferences localePrefs;
    ConstraintLayout mainLayout;

    /**
     * Builds a fresh AdView each time it is called and puts it in adContainer as the only child.
     * The ad size comes from getAdSize, which reads the container's width, so onCreate posts this
     * call to run after the container has been laid out.
     */
    private void loadAdBanner(String adMobUnitBannerId) {
        adView = new AdView(this);
        adView.setAdUnitId(adMobUnitBannerId);
        // Clears the container first so that repeated calls swap the banner instead of stacking
        // banners.
        adContainer.removeAllViews();
        adContainer.addView(adView);
        AdSize adSize = getAdSize();
        adView.setAdSize(adSize);
        AdRequest adRequest;

        SharedPreferences eu_prefs = getSharedPreferences("prefs_ads", MODE_PRIVATE);
        // A missing "is_eu_ad_personalized" key counts as true, so a normal personalised request
        // is built unless the key has been explicitly saved as false.
        boolean isEu_personalized = PrefUtils.getBoolean(eu_prefs, "is_eu_ad_personalized", true);
        if (isEu_personalized) {
            adRequest = new AdRequest.Builder().build();
        } else {
            Bundle extras = new Bundle();
            // In the AdMob mediation adapter, the "npa" extra set to "1" asks for non-personalised
            // ads. The extra is attached through addNetworkExtrasBundle for AdMobAdapter.
            extras.putString("npa", "1");
            AdRequest.Builder builder = new AdRequest.Builder();
            builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
            adRequest = builder.build();
        }
        adView.loadAd(adRequest);
    }

    /**
     * Restarts the whole process so a new language takes effect everywhere. It shows a progress
     * dialog, asks each widget provider to redraw, and then, one second later, schedules
     * IntroActivity to launch and calls System.exit(0).
     */
    private void restartApp() {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.show();

        Intent restartIntent = new Intent(getApplicationContext(), IntroActivity.class);
        // FLAG_CANCEL_CURRENT cancels any pending intent that already exists for this request code
        // and target, and replaces it with this one. This means a second restart never reuses
        // stale extras.
        PendingIntent restartPendingIntent = PendingIntent.getActivity(getApplicationContext(), 9623, restartIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // Sends an update broadcast to each of the three widget providers: the Hijri, prayer-time
        // and analog widgets. Unlike refreshWidgets, this does not first check whether a widget of
        // that type has been placed.
        sendBroadcast(
                new Intent(getApplicationContext(), HijriAppWidget.class)
                        .setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
        );
        sendBroadcast(
                new Intent(getApplicationContext(), SalatTimeWidget.class)
                        .setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
        );
        sendBroadcast(
                new Intent(getApplicationContext(), AnalogHijriWidget.class)
                        .setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
        );

        // Inside the delayed runnable, the alarm is registered before System.exit(0), because
        // nothing after exit runs. AlarmManager keeps the PendingIntent outside the process, so
        // IntroActivity starts about 150 ms later. AlarmManager.RTC does not wake a sleeping
        // device.
        new Handler().postDelayed(() -> {
            alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 150, restartPendingIntent);
            progressDialog.dismiss();
            System.exit(0); // Destroys everything created by the app in the memory to start from scratch
        }, 1000);
    }

    /**
     * Syncs the Hijri lock-screen notification with the "is_widget_lock_active" flag, which the
     * lock switch listener writes just before calling this. The Android version decides whether
     * the notification is handled here directly or left to UniversalReceiver.
     */
    private void applyHijriWidgetLock() {
        SharedPreferences hijri_prefs = getSharedPreferences("me.evlerio.hijriwidget.HijriAppWidgetConfigureActivity", MODE_PRIVATE);
        boolean hasActiveLock = PrefUtils.getBoolean(hijri_prefs, "is_widget_lock_active", false);
        if (hasActiveLock) { // إذا كان القفل مفعّلاً
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // الهواتف في أندرويد 8 وما فوق
                sendBroadcast(
                        new Intent(getApplicationContext(), BootReceiver.class)
                                .setAction("me.evlerio.hijriwidget.NOTIFICATION_UPDATE")
                );
                // On Android 8.0 and above, the notification is shown from here as well as through
                // the BootReceiver broadcast. The false argument selects the Hijri notification;
                // applySalatWidgetLock passes true for the prayer-time one.
                NotificationHelper.showLockNotification(getApplicationContext(), false);
            } else { // الهواتف ما دون اندرويد 8
                sendBroadcast(
                        new Intent(getApplicationContext(), UniversalReceiver.class)
                                .setAction("me.evlerio.hijriwidget.NOTIFICATION_UPDATE")
                );
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // With the lock off on Android 8.0 and above, the midnight and sunset updates are
                // rescheduled under the "BootReceiver" name, and then the Hijri notifications are
                // cancelled directly.
                HijriDateHelper.scheduleMidnightUpdate(false, "BootReceiver", getApplicationContext());
                HijriDateHelper.scheduleSunsetUpdate(false, "BootReceiver", getApplicationContext());
                NotificationHelper.cancelNotifications(getApplicationContext(), false);
            } else {
                // Below Android 8.0, the updates are rescheduled under the "UniversalReceiver"
                // name. No cancel call is made here; the notification is dealt with only through
                // the NOTIFICATION_UPDATE broadcast that follows.
                HijriDateHelper.scheduleMidnightUpdate(false, "UniversalReceiver", getApplicationContext());
                HijriDateHelper.scheduleSunsetUpdate(false, "UniversalReceiver", getApplicationContext());
                sendBroadcast(
                        new Intent(getApplicationContext(), UniversalReceiver.class)
                                .setAction("me.evlerio.hijriwidget.NOTIFICATION_UPDATE")
                );
            }
        }
    }

    /**
     * Prayer-time counterpart of applyHijriWidgetLock. It reads "is_salat_lock_active" from the
     * SalatTimeWidget preference file and uses PrayerTimeUtils.setPrayerAlarm instead of the
     * midnight and sunset schedulers when the lock is off.
     */
    private void applySalatWidgetLock() {
        SharedPreferences salat_prefs = getSharedPreferences("me.evlerio.hijriwidget.SalatTimeWidget", MODE_PRIVATE);
        boolean hasActiveLock = PrefUtils.getBoolean(salat_prefs, "is_salat_lock_active", false);
        if (hasActiveLock) { // إذا كان القفل مفعّلاً
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // الهواتف في أندرويد 8 وما فوق
                sendBroadcast(
                        new Intent(getApplicationContext(), BootReceiver.class)
                                .setAction("me.evlerio.hijriwidget.NOTIFICATION_UPDATE")
                );
                // The true argument selects the prayer-time lock notification, as opposed to the
                // false passed in applyHijriWidgetLock.
                NotificationHelper.showLockNotification(getApplicationContext(), true);
            } else { // الهواتف ما دون اندرويد 8
                sendBroadcast(
                        new Intent(getApplicationContext(), UniversalReceiver.class)
                                .setAction("me.evlerio.hijriwidget.NOTIFICATION_UPDATE")
                );
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // الهواتف في أندرويد 8 وما فوق
                PrayerTimeUtils.setPrayerAlarm(false, "BootReceiver", getApplicationContext());
                NotificationHelper.cancelNotifications(getApplicationContext(), true);
            } else { // الهواتف ما دون اندرويد 8
                PrayerTimeUtils.setPrayerAlarm(false, "UniversalReceiver", getApplicationContext());
                sendBroadcast(
                        new Intent(getApplicationContext(), UniversalReceiver.class)
                                .setAction("me.evlerio.hijriwidget.NOTIFICATION_UPDATE")
                );
            }
        }
    }
    
    /**
     * Handles the return from SalatTimeWidgetConfigureActivity, which the prayer lock switch
     * started with request code 658. The lock stays on only if that screen set
     * "salat_stepper_done". Either way, the stored flag and the switch end up matching, and the
     * notification state is reapplied.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 658) {
            SharedPreferences salatPrefs = getSharedPreferences("me.evlerio.hijriwidget.SalatTimeWidget", MODE_PRIVATE);
            boolean isSalatLockDone = PrefUtils.getBoolean(salatPrefs, "salat_stepper_done", false);
            if (isSalatLockDone) {
                // setChecked only notifies the switch listener when the state actually changes.
                // The switch was already checked when the configure screen opened, so
                // setChecked(true) is silent. setChecked(false), however, runs the listener's
                // unchecked branch, which also writes false and calls applySalatWidgetLock once
                // before the call below.
                salatLockSwitch.setChecked(true);
                PrefUtils.putBoolean(salatPrefs, "is_salat_lock_active", true);
            } else {
                salatLockSwitch.setChecked(false);
                PrefUtils.putBoolean(salatPrefs, "is_salat_lock_active", false);
            }
            applySalatWidgetLock();
        }
    }

    /**
     * Builds the screen in an order that matters. The locale comes first so that inflated text
     * uses it. Controls are restored before their listeners are attached, so restoring does not
     * write preferences or send broadcasts. The snackbar is created after the listeners that use
     * it, which is fine because none of them can fire until onCreate returns.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localePrefs = getSharedPreferences("app_language_locale", MODE_PRIVATE);
        // If no language has been saved, the device's current default language is used. Passing
        // that to applyLocale then leaves the locale effectively unchanged.
        String appLocale = PrefUtils.getString(localePrefs, "language_locale_code", Locale.getDefault().getLanguage());
        // Must run before setContentView: strings resolved during inflation come from the
        // configuration that applyLocale updates. It also replaces Locale.getDefault(), which the
        // language switches later in this method rely on.
        applyLocale(appLocale);

        setContentView(R.layout.activity_main_config);
        Toolbar toolbar = findViewById(R.id.toolbar_main_config);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp);
        // The toolbar back arrow closes the screen, dismissing the shared snackbar first. The
        // snackbar field is assigned further down in onCreate, but a click can only arrive after
        // onCreate has finished.
        toolbar.setNavigationOnClickListener(view -> {
            if (snackbar.isShown()) {
                snackbar.dismiss();
            }
            finish();
        });

        // Ads stuff
        adContainer = findViewById(R.id.adview_main_config);
        SharedPreferences prefs = getSharedPreferences("prefs_ads", MODE_PRIVATE);
        ViewGroup.LayoutParams layoutParams = adContainer.getLayoutParams();
        // Reserves the banner's height from the saved "key_adview_height" before the ad loads.
        // When nothing has been saved, the height is 0.
        layoutParams.height = PrefUtils.getInt(prefs, "key_adview_height", 0);
        String adBannerId = getString(R.string.admob_adbar_main_config);
        // Posting defers loadAdBanner until the container has had a layout pass. Without this,
        // getAdSize would see a width of 0 and fall back to the full screen width.
        adContainer.post(() -> loadAdBanner(adBannerId));

        // Finding buttons and views
        Button hijriWidgetSettings = findViewById(R.id.btn_hs_config);
        hijriWidgetImage = findViewById(R.id.image_hs_config);
        ImageView hijriSettings = findViewById(R.id.config_hs_config);
        Switch widgetLockSwitch = findViewById(R.id.btn_ls_config);
        ImageView widgetLockSettings = findViewById(R.id.config_ls_config);
        Button salatWidgetSettings = findViewById(R.id.btn_hs_salat_config);
        salatWidgetImage = findViewById(R.id.image_hs_salat_config);
        ImageView salatSettings = findViewById(R.id.config_hs_salat_config);
        salatLockSwitch = findViewById(R.id.config_salat_lockscreen);
        ImageView salatLockSettings = findViewById(R.id.config_salat_lockscreen_image);
        Button analogWidgetSettings = findViewById(R.id.btn_analog_config);
        analogWidgetImage = findViewById(R.id.image_analog_config);
        ImageView analogSettings = findViewById(R.id.config_analog_config);
        sunsetSwitch = findViewById(R.id.to_sunset_btn_status);
        locationButton = findViewById(R.id.to_location_btn_status);
        ImageView locationImage = findViewById(R.id.to_location_img);
        Button salatTimeSettings = findViewById(R.id.to_salat_btn_status);
        ImageView salatImage = findViewById(R.id.to_salat_img);
        LinearLayout numberFormatLayout = findViewById(R.id.number_format_layout);
        RadioGroup styleGroup = findViewById(R.id.group1);
        RadioButton style4Button = findViewById(R.id.radio2);
        RadioButton style3Button = findViewById(R.id.radio1);
        RadioButton style0Button = findViewById(R.id.radio00);
        RadioButton styleMinus3Button = findViewById(R.id.radio_1);
        RadioButton styleMinus4Button = findViewById(R.id.radio_2);
        RadioGroup digitsStyles = findViewById(R.id.number_format_group);
        RadioButton englishFormat = findViewById(R.id.english_format);
        RadioButton localFormat = findViewById(R.id.local_format);

        // Preferences
        SharedPreferences sunsetPrefs = getSharedPreferences("me.evlerio.hijriwidget.SunSet", MODE_PRIVATE);
        SharedPreferences salatPrefs = getSharedPreferences("me.evlerio.hijriwidget.SalatTimeWidget", MODE_PRIVATE);
        SharedPreferences hijriPrefs = getSharedPreferences("me.evlerio.hijriwidget.HijriAppWidgetConfigureActivity", MODE_PRIVATE);

        // Restoring the saved choices
        boolean isSunsetActivated = PrefUtils.getBoolean(sunsetPrefs, "is_sunset_activated", false); //default is false
        // Restored before the sunset listener is attached further down, so this call does not
        // trigger the missing-location check or any rescheduling.
        sunsetSwitch.setChecked(isSunsetActivated);
        boolean is3Style = PrefUtils.getBoolean(hijriPrefs,"appwidget3_", false);
        boolean is4Style = PrefUtils.getBoolean(hijriPrefs,"appwidget4_", false);
        // Style 0 is the only style key that defaults to true. On a fresh install, the radio
        // button for style 0 is therefore the only one checked.
        boolean is0Style = PrefUtils.getBoolean(hijriPrefs,"appwidget0_", true);
        boolean isMinus3Style = PrefUtils.getBoolean(hijriPrefs,"appwidget_3_", false);
        boolean isMinus4Style = PrefUtils.getBoolean(hijriPrefs,"appwidget_4_", false);

        style3Button.setChecked(is3Style);
        style4Button.setChecked(is4Style);
        style0Button.setChecked(is0Style);
        styleMinus3Button.setChecked(isMinus3Style);
        styleMinus4Button.setChecked(isMinus4Style);
        // English digits default to on and local digits default to off, which matches the pair of
        // values the digit listener always writes together.
        englishFormat.setChecked(PrefUtils.getBoolean(hijriPrefs, "english_number_format", true));
        localFormat.setChecked(PrefUtils.getBoolean(hijriPrefs, "local_number_format", false));

        // Language spinner
        String[] languageOptions = {
                getString(R.string.locale_default),
                getString(R.string.locale_am),
                getString(R.string.locale_ar),
                getString(R.string.locale_bn),
                getString(R.string.locale_ch),
                getString(R.string.locale_en),
                getString(R.string.locale_fil),
                getString(R.string.locale_fr),
                getString(R.string.locale_de),
                getString(R.string.locale_hi),
                getString(R.string.locale_in),
                getString(R.string.locale_it),
                getString(R.string.locale_jv),
                getString(R.string.locale_ms),
                getString(R.string.locale_ps),
                getString(R.string.locale_fa),
                getString(R.string.locale_pt),
                getString(R.string.locale_pa),
                getString(R.string.locale_ru),
                getString(R.string.locale_so),
                getString(R.string.locale_es),
                getString(R.string.locale_sw),
                getString(R.string.locale_tr),
                getString(R.string.locale_ur)
        };

        // The entries above are indexed 0 to 23, and each index must match the case with the same
        // number in onItemSelected below. Adding or reordering an entry means editing both places.
        Spinner languageSpinner = findViewById(R.id.language_spinner);

        // Highlight the language spinner if the user came from there
        Intent languageIntent = getIntent();
        boolean intent_from_language = languageIntent.getBooleanExtra("from_language", false);
        // Set when another screen opened this one with the "from_language" extra. The page then
        // scrolls to the bottom, where the language spinner sits, and the spinner's background
        // flashes.
        if (intent_from_language) {
            final int color = getResources().getColor(R.color.lang_back);
            final ScrollView scrollView = findViewById(R.id.main_config_sv);
            // The 300 ms delay, followed by a post to the ScrollView itself, lets layout finish
            // before fullScroll(FOCUS_DOWN) measures the content.
            new Handler().postDelayed(() -> scrollView.post(() -> scrollView.fullScroll(ScrollView.FOCUS_DOWN)), 300);
            languageSpinner.setBackgroundColor(Color.WHITE);
            final ValueAnimator colorAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), color, Color.TRANSPARENT);
            colorAnimator.setDuration(800L);
            // A repeat count of 3 means 4 plays in total. At 800 ms each, the spinner fades from
            // the lang_back colour to transparent four times, over about 3.2 seconds.
            colorAnimator.setRepeatCount(3);
            colorAnimator.addUpdateListener(animator ->
                languageSpinner.setBackgroundColor(((Integer) animator.getAnimatedValue())));
            colorAnimator.start();
        }

        ArrayAdapter<String> languageAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, languageOptions);
        languageSpinner.setAdapter(languageAdapter);
        languageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Restores the saved position, defaulting to the first "default" entry. This happens
        // before the listener is attached below, so the restore itself is not handled by that
        // listener.
        languageSpinner.setSelection(PrefUtils.getInt(localePrefs, "locale_spinner_position", 0), false);
        languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The position is stored so the spinner can be restored next time. The language
                // code actually used at startup is the "language_locale_code" written by the
                // switch below.
                PrefUtils.putInt(localePrefs, "locale_spinner_position", position);
                switch (position) {
                    case 0:
                        // Reads the device language from Resources.getSystem() rather than
                        // Locale.getDefault(). applyLocale has already replaced
                        // Locale.getDefault() with the app's chosen language, so it would not give
                        // the system setting.
                        PrefUtils.putString(localePrefs, "language_locale_code", ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration()).get(0).getLanguage()); // System default language
                        break;
                    case 1: PrefUtils.putString(localePrefs, "language_locale_code", "am");
                        break;
                    case 2: PrefUtils.putString(localePrefs, "language_locale_code", "ar");
                        break;
                    case 3: PrefUtils.putString(localePrefs, "language_locale_code", "bn");
                        break;
                    // The entry labelled by the locale_ch string is saved with the code "zh".
                    case 4: PrefUtils.putString(localePrefs, "language_locale_code", "zh");
                        break;
                    case 5: PrefUtils.putString(localePrefs, "language_locale_code", "en");
                        break;
                    case 6: PrefUtils.putString(localePrefs, "language_locale_code", "fil");
                        break;
                    case 7: PrefUtils.putString(localePrefs, "language_locale_code", "fr");
                        break;
                    case 8: PrefUtils.putString(localePrefs, "language_locale_code", "de");
                        break;
                    case 9: PrefUtils.putString(localePrefs, "language_locale_code", "hi");
                        break;
                    case 10: PrefUtils.putString(localePrefs, "language_locale_code", "in");
                        break;
                    case 11: PrefUtils.putString(localePrefs, "language_locale_code", "it");
                        break;
                    case 12: PrefUtils.putString(localePrefs, "language_locale_code", "jv");
                        break;
                    case 13: PrefUtils.putString(localePrefs, "language_locale_code", "ms");
                        break;
                    case 14: PrefUtils.putString(localePrefs, "language_locale_code", "ps");
                        break;
                    case 15: PrefUtils.putString(localePrefs, "language_locale_code", "fa");
                        break;
                    case 16: PrefUtils.putString(localePrefs, "language_locale_code", "pt");
                        break;
                    case 17: PrefUtils.putString(localePrefs, "language_locale_code", "pa");
                        break;
                    case 18: PrefUtils.putString(localePrefs, "language_locale_code", "ru");
                        break;
                    case 19: PrefUtils.putString(localePrefs, "language_locale_code", "so");
                        break;
                    case 20: PrefUtils.putString(localePrefs, "language_locale_code", "es");
                        break;
                    case 21: PrefUtils.putString(localePrefs, "language_locale_code", "sw");
                        break;
                    case 22: PrefUtils.putString(localePrefs, "language_locale_code", "tr");
                        break;
                    case 23: PrefUtils.putString(localePrefs, "language_locale_code", "ur");
                        break;
                    case 24: PrefUtils.putString(localePrefs, "language_locale_code", "uz");
                        break;
                }
                // The new code is only read by applyLocale in onCreate, so a restart is offered
                // for every selection. Choosing "later" keeps the saved code, which then applies
                // on the next launch.
                showRestartDialog();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Locale.getDefault() is now the language applyLocale set, so the digit-style choice
        // appears only when the app language is one of these seven. For every other language, the
        // section is hidden.
        switch (Locale.getDefault().getLanguage()) {
            case "ar":
            case "ps":
            case "fa":
            case "ur":
            case "hi":
            case "bn":
            case "pa":
                numberFormatLayout.setVisibility(View.VISIBLE);
                switch (Locale.getDefault().getLanguage()) {
                    case "ar":
                    case "ps":
                        // The local-digit option is labelled with the sample "1 2 3 4 ..."
                        // converted into the matching script. For example, Arabic and Pashto share
                        // one converter, and Persian and Urdu share another.
                        localFormat.setText(HijriDateHelper.toArabicDigits("1 2 3 4 ..."));
                        break;
                    case "fa":
                    case "ur":
                        localFormat.setText(HijriDateHelper.toPersianDigits("1 2 3 4 ..."));
                        break;
                    case "hi":
                        localFormat.setText(HijriDateHelper.toDevanagariDigits("1 2 3 4 ..."));
                        break;
                    case "bn":
                        localFormat.setText(HijriDateHelper.toBengaliDigits("1 2 3 4 ..."));
                        break;
                    case "pa":
                        localFormat.setText(HijriDateHelper.toGurmukhiDigits("1 2 3 4 ..."));
                        break;
                }
                break;
            default:
                numberFormatLayout.setVisibility(View.GONE);
        }

        // Salat widget Config
        final Intent editSalatWidget = new Intent(MainConfigActivity.this, SalatTimeWidgetConfigureActivity.class);
        Bundle editWidgetBundle = new Bundle();
        editWidgetBundle.putBoolean("salat_edit_setting", true);
        editWidgetBundle.putBoolean("from_activity", true);
        editSalatWidget.putExtras(editWidgetBundle);
        View.OnClickListener editSalatWidgetClickListener = v -> startActivity(editSalatWidget);
        salatTimeSettings.setOnClickListener(editSalatWidgetClickListener);
        salatImage.setOnClickListener(editSalatWidgetClickListener);

        // Each radio ID sets exactly one of the five static style flags to true and the rest to
        // false, then calls refreshWidgets to save them and redraw. Any ID not listed here leaves
        // the flags and widgets unchanged.
        styleGroup.setOnCheckedChangeListener((group, checkedId) -> {
            if (snackbar.isShown()) { // true if the snack bar is shown
                snackbar.dismiss();
            }
            if (locationButton.getError() != null) {
                locationButton.setError(null);
            }
            switch (checkedId) {
                case R.id.radio1:
                    widget3Style = true;
                    widgetMinus3Style = false;
                    widget4Style = false;
                    widgetMinus4Style = false;
                    widget0Style = false;
                    refreshWidgets();
                    break;
                case R.id.radio2:
                    widget3Style = false;
                    widgetMinus3Style = false;
                    widget4Style = true;
                    widgetMinus4Style = false;
                    widget0Style = false;
                    refreshWidgets();
                    break;
                case R.id.radio00:
                    widget3Style = false;
                    widgetMinus3Style = false;
                    widget4Style = false;
                    widgetMinus4Style = false;
                    widget0Style = true;
                    refreshWidgets();
                    break;
                case R.id.radio_1:
                    widget3Style = false;
                    widgetMinus3Style = true;
                    widget4Style = false;
                    widgetMinus4Style = false;
                    widget0Style = false;
                    refreshWidgets();
                    break;
                case R.id.radio_2:
                    widget3Style = false;
                    widgetMinus3Style = false;
                    widget4Style = false;
                    widgetMinus4Style = true;
                    widget0Style = false;
                    refreshWidgets();
                    break;
            }
        });
        // Writes the English and local digit flags as an opposite pair, so exactly one is true
        // after any change. It then redraws any placed Hijri or prayer-time widget, and refreshes
        // the lock notification if either lock is on.
        digitsStyles.setOnCheckedChangeListener((group, checkedId) -> {
            if (snackbar.isShown()) { // true if the snack bar is shown
                snackbar.dismiss();
            }
            if (locationButton.getError() != null) {
                locationButton.setError(null);
            }
            switch (checkedId) {
                case R.id.english_format:
                    PrefUtils.putBoolean(hijriPrefs, "english_number_format", true);
                    PrefUtils.putBoolean(hijriPrefs, "local_number_format", false);
                    break;
                case R.id.local_format:
                    PrefUtils.putBoolean(hijriPrefs, "local_number_format",  true);
                    PrefUtils.putBoolean(hijriPrefs, "english_number_format",  false);
                    break;
            }
            if (HijriDateHelper.hasHijriAppWidget(getApplicationContext())) {
                sendBroadcast(
                        new Intent(getApplicationContext(), HijriAppWidget.class)
                                .setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                );
            }
            if (HijriDateHelper.hasSalatTimeWidget(getApplicationContext())) {
                sendBroadcast(
                        new Intent(getApplicationContext(), SalatTimeWidget.class)
                                .setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                );
            }
            // Both lock flags are checked because both notifications show digits. The broadcast
            // goes to BootReceiver on Android 8.0 and above and to UniversalReceiver below that,
            // following the same split as the rest of this class.
            if (PrefUtils.getBoolean(hijriPrefs, "is_widget_lock_active", false) || PrefUtils.getBoolean(salatPrefs, "is_salat_lock_active", false)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // الهواتف في أندرويد 8 وما فوق
                    sendBroadcast(
                            new Intent(getApplicationContext(), BootReceiver.class)
                                    .setAction("me.evlerio.hijriwidget.NOTIFICATION_UPDATE")
                    );
                } else { // الهواتف ما دون اندرويد 8
                    sendBroadcast(
                            new Intent(getApplicationContext(), UniversalReceiver.class)
                                    .setAction("me.evlerio.hijriwidget.NOTIFICATION_UPDATE")
                    );
                }
            }

        });

        // Hijri widget options
            hijriWidgetSettings.setOnClickListener(view-> openHijriOptions());
            // The button, preview image and gear icon all lead to openHijriOptions. That method
            // opens the configure screen only when a Hijri widget has been placed; otherwise it
            // shows the setup alert.
            hijriWidgetImage.setOnClickListener(view-> openHijriOptions());
            hijriSettings.setOnClickListener(view-> openHijriOptions());

            // Both lock switches are restored before their listeners are attached, so restoring
            // does not call applyHijriWidgetLock or applySalatWidgetLock.
            widgetLockSwitch.setChecked(PrefUtils.getBoolean(hijriPrefs, "is_widget_lock_active", false)); // البيانات الافتراضية
            salatLockSwitch.setChecked(PrefUtils.getBoolean(salatPrefs, "is_salat_lock_active", false));

            // Writes the new state first, because applyHijriWidgetLock reads it back from
            // preferences rather than taking it as a parameter. Any "!" error left by the options
            // icon is cleared as well.
            widgetLockSwitch.setOnCheckedChangeListener((v, isChecked) -> {
                PrefUtils.putBoolean(hijriPrefs, "is_widget_lock_active", isChecked);
                if (widgetLockSwitch.getError() != null) {
                    widgetLockSwitch.setError(null);
                }
                applyHijriWidgetLock();
            });
            // The lock options screen opens only while the lock is on. Otherwise a "!" error is
            // put on the switch, which the switch listener clears on the next toggle.
            widgetLockSettings.setOnClickListener(view->{
                if (widgetLockSwitch.isChecked()) {
                    openLockOptions();
                } else {
                    widgetLockSwitch.setError("!");
                }
            });
        // Salat widget options
            salatWidgetSettings.setOnClickListener(view -> openSalatOptions());
            salatWidgetImage.setOnClickListener(view-> openSalatOptions());
            salatSettings.setOnClickListener(view-> openSalatOptions());
        // Analog widget options
            analogWidgetSettings.setOnClickListener(view -> openAnalogOptions());
            analogWidgetImage.setOnClickListener(view-> openAnalogOptions());
            analogSettings.setOnClickListener(view-> openAnalogOptions());
        // Salat screen Lock
            salatLockSwitch.setOnCheckedChangeListener((v, isChecked) -> {
                if (salatLockSwitch.getError() != null) {
                    salatLockSwitch.setError(null);
                }
                // Turning the prayer lock on needs the prayer-time setup completed, as recorded by
                // "salat_stepper_done". If it is missing, the flag stays false and the configure
                // screen opens for a result, so onActivityResult decides the final state.
                if (isChecked) { // عند تفعيل الزر
                    if (PrefUtils.getBoolean(salatPrefs, "salat_stepper_done", false)) {
                        PrefUtils.putBoolean(salatPrefs, "is_salat_lock_active", true);
                        applySalatWidgetLock();
                    } else {
                        PrefUtils.putBoolean(salatPrefs, "is_salat_lock_active", false);
                        Intent salatLockIntent = new Intent(this, SalatTimeWidgetConfigureActivity.class);
                        Bundle getSalatSettingsBundle = new Bundle();
                        getSalatSettingsBundle.putBoolean("from_activity", true);
                        getSalatSettingsBundle.putBoolean("salat_edit_setting", true);
                        salatLockIntent.putExtras(getSalatSettingsBundle);
                        // Request code 658 is the value onActivityResult checks for.
                        startActivityForResult(salatLockIntent, 658);
                    }
                } else {
                    // Turning the lock off needs no setup check: the flag is cleared and the
                    // notification state is reapplied.
                    PrefUtils.putBoolean(salatPrefs, "is_salat_lock_active", false);
                    applySalatWidgetLock();
                }
            });
            // Like the Hijri lock icon, this opens the prayer lock options only while its switch
            // is on, and otherwise marks the switch with "!".
            salatLockSettings.setOnClickListener(view -> {
                if (salatLockSwitch.isChecked()) {
                    openSalatLockOptions();
                } else {
                    salatLockSwitch.setError("!");
                }
            });
        // Location and sunset Information snack bar
            mainLayout = findViewById(R.id.main_config_id);
            // LENGTH_INDEFINITE keeps the message on screen until it is dismissed, either through
            // the OK action or by one of the handlers that call snackbar.dismiss().
            snackbar = Snackbar.make(mainLayout, R.string.sunset_choose_method, BaseTransientBottomBar.LENGTH_INDEFINITE);
            // The OK action also clears the "!" on the location button, because the sunset switch
            // sets both together.
            snackbar.setAction(getString(R.string.ok), view -> {
                if (locationButton.getError() != null) {
                    locationButton.setError(null);
                }
                snackbar.dismiss();
            });
            snackbar.setBackgroundTint(getResources().getColor(R.color.colorPrimaryDark));
            View snackBarView = snackbar.getView();
            TextView tv = snackBarView.findViewById(R.id.snackbar_text);
            // Recolours the snackbar's text view, found by the snackbar_text ID inside its view,
            // to colorPrimary so it contrasts with the colorPrimaryDark background tint.
            tv.setTextColor(getResources().getColor(R.color.colorPrimary));
        // Sunset on/off switch
            sunsetSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                // Sunset mode needs a location method chosen first. Without one, the switch is
                // forced off, the location button is marked, and the snackbar explains what to do.
                if (!PrefUtils.getBoolean(sunsetPrefs, "method_has_chosen", false)) { // if no method has chosen
                    locationButton.setError("!");
                    // If the switch was just turned on, this call turns it off and re-enters this
                    // listener with isChecked false. That passes the same check again and repeats
                    // the error and snackbar, which has no further effect.
                    sunsetSwitch.setChecked(false); // false is default
                    snackbar.show();
                } else {
                    if (locationButton.getError() != null) {
                        locationButton.setError(null);
                    }
                    if (snackbar.isShown()) {
                        snackbar.dismiss();
                    }
                    sunsetSwitch.setChecked(isChecked); // true or false
                    // The new state is saved before rescheduling, so the helpers and any widget
                    // redraw triggered below read the updated "is_sunset_activated" value.
                    PrefUtils.putBoolean(sunsetPrefs, "is_sunset_activated", isChecked);

                    if (isChecked) {
                        // Turning sunset mode on calls scheduleMidnightUpdate, first for the Hijri
                        // widget when one is placed, then under the receiver name for the running
                        // Android version when either lock notification is active. Each scheduling
                        // call is followed by a matching update broadcast.
                        if (HijriDateHelper.hasHijriAppWidget(getApplicationContext())) {
                            HijriDateHelper.scheduleMidnightUpdate(false, "HijriAppWidget", getApplicationContext());
                            sendBroadcast(
                                    new Intent(getApplicationContext(), HijriAppWidget.class)
                                            .setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                            );
                        }
                        if (PrefUtils.getBoolean(hijriPrefs, "is_widget_lock_active", false) || PrefUtils.getBoolean(salatPrefs, "is_salat_lock_active", false)) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // الهواتف في أندرويد 8 وما فوق
                                HijriDateHelper.scheduleMidnightUpdate(false, "BootReceiver", getApplicationContext());
                                sendBroadcast(
                                        new Intent(getApplicationContext(), BootReceiver.class)
                                                .setAction("me.evlerio.hijriwidget.NOTIFICATION_UPDATE")
                                );
                            } else { // الهواتف ما دون اندرويد 8
                                HijriDateHelper.scheduleMidnightUpdate(false, "UniversalReceiver", getApplicationContext());
                                sendBroadcast(
                                        new Intent(getApplicationContext(), UniversalReceiver.class)
                                                .setAction("me.evlerio.hijriwidget.NOTIFICATION_UPDATE")
                                );
                            }
                        }
                    } else {
                        // Turning it off mirrors the on branch, with scheduleSunsetUpdate in place
                        // of scheduleMidnightUpdate and the same widget and notification
                        // broadcasts.
                        if (HijriDateHelper.hasHijriAppWidget(getApplicationContext())) {
                            HijriDateHelper.scheduleSunsetUpdate(false, "HijriAppWidget", getApplicationContext());
                            sendBroadcast(
                                    new Intent(getApplicationContext(), HijriAppWidget.class)
                                            .setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                            );
                        }
                        if (PrefUtils.getBoolean(hijriPrefs, "is_widget_lock_active", false) || PrefUtils.getBoolean(salatPrefs, "is_salat_lock_active", false)) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // الهواتف في أندرويد 8 وما فوق
                                HijriDateHelper.scheduleSunsetUpdate(false, "BootReceiver", getApplicationContext());
                                sendBroadcast(
                                        new Intent(getApplicationContext(), BootReceiver.class)
                                                .setAction("me.evlerio.hijriwidget.NOTIFICATION_UPDATE")
                                );
                            } else { // الهواتف ما دون اندرويد 8
                                HijriDateHelper.scheduleSunsetUpdate(false, "UniversalReceiver", getApplicationContext());
                                sendBroadcast(
                                        new Intent(getApplicationContext(), UniversalReceiver.class)
                                                .setAction("me.evlerio.hijriwidget.NOTIFICATION_UPDATE")
                                );
                            }
                        }
                    }

                }
            });

            // Both the button and its image lead to openLocationOptions, which picks the location
            // screen according to the Android version.
            locationButton.setOnClickListener(view-> openLocationOptions());
            locationImage.setOnClickListener(view-> openLocationOptions());

        // Creating the store link inside the span text
            SpannableString CTSpan = new SpannableString(getString(R.string.span_string));
            TextView CTView = findViewById(R.id.textView3);
            // Opens the app's store page. The market: scheme is tried first; if no installed app
            // handles it, ActivityNotFoundException switches the same intent to a web address.
            final ClickableSpan clickAction = new ClickableSpan() {
                public void onClick(View widget) {
                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                    try {
                        intent.setData(Uri.parse("market://details?id=me.evlerio.hijriwidget"));
                        startActivity(intent);
                    } catch (android.content.ActivityNotFoundException anfe) {
                        intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=me.evlerio.hijriwidget"));
                        startActivity(intent);
                    }
                }
            };
            // Each language's span_string puts the link word at a different place, so the
            // character range for the clickable span is chosen by language. The end index is
            // exclusive; for example, (77, 80) covers three characters in the Arabic text.
            try {
                switch (Locale.getDefault().getLanguage()) {
                    case "ar":
                        CTSpan.setSpan(clickAction, 77, 80, 0);
                        break;
                    case "am":
                        CTSpan.setSpan(clickAction, 46, 49, 0);
                        break;
                    case "bn":
                        CTSpan.setSpan(clickAction, 80, 85, 0);
                        break;
                    case "zh":
                        CTSpan.setSpan(clickAction, 21, 23, 0);
                        break;
                    case "fil":
                        CTSpan.setSpan(clickAction, 123, 127, 0);
                        break;
                    case "in":
                        CTSpan.setSpan(clickAction, 98, 105, 0);
                        break;
                    case "fr":
                        CTSpan.setSpan(clickAction, 101, 104, 0);
                        break;
                    case "de":
                        CTSpan.setSpan(clickAction, 116, 120, 0);
                        break;
                    case "hi":
                        CTSpan.setSpan(clickAction, 76, 81, 0);
                        break;
                    case "it":
                        CTSpan.setSpan(clickAction, 116, 119, 0);
                        break;
                    case "jv":
                        CTSpan.setSpan(clickAction, 96, 100, 0);
                        break;
                    case "ms":
                        CTSpan.setSpan(clickAction, 93, 100, 0);
                        break;
                    case "ps":
                        CTSpan.setSpan(clickAction, 86, 90, 0);
                        break;
                    case "fa":
                        CTSpan.setSpan(clickAction, 78, 83, 0);
                        break;
                    case "pt":
                        CTSpan.setSpan(clickAction, 97, 101, 0);
                        break;
                    case "pa":
                        CTSpan.setSpan(clickAction, 89, 93, 0);
                        break;
                    case "ru":
                        CTSpan.setSpan(clickAction, 90, 95, 0);
                        break;
                    case "so":
                        CTSpan.setSpan(clickAction, 119, 125, 0);
                        break;
                    case "es":
                        CTSpan.setSpan(clickAction, 97, 101, 0);
                        break;
                    case "sw":
                        CTSpan.setSpan(clickAction, 91, 95, 0);
                        break;
                    case "tr":
                        CTSpan.setSpan(clickAction, 92, 98, 0);
                        break;
                    case "ur":
                        CTSpan.setSpan(clickAction, 82, 86, 0);
                        break;
                    case "uz":
                        CTSpan.setSpan(clickAction, 106, 114, 0);
                        break;
                    // Any language not listed, English included, uses the range (93, 97).
                    default:
                        CTSpan.setSpan(clickAction, 93, 97, 0);
                        break;
                }
                CTView.setText(CTSpan);
                // LinkMovementMethod is what routes taps on the text view to the ClickableSpan.
                // Without it, the span would be displayed but never clicked.
                CTView.setMovementMethod(LinkMovementMethod.getInstance());
            } catch (IndexOutOfBoundsException ex) {
                CTView.setText(R.string.span_string);
            }

        // "config_tut_not_showed" defaults to true, so the tutorial is queued on first use.
        // Setting the pending flag and invalidating the menu after 300 ms makes
        // onPrepareOptionsMenu run again with the flag set, and that is where the overlay is
        // built.
        if (PrefUtils.getBoolean(hijriPrefs, "config_tut_not_showed", true)) { // For first user
            new Handler().postDelayed(() -> {
                    tutorialPending = true;
                    invalidateOptionsMenu();
                }, 300);
        }
    }

    @Override
    public void onDestroy() {
        // The AdView is destroyed before super.onDestroy() so its resources are released while the
        // activity still exists.
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    /**
     * Every menu action first dismisses the shared snackbar and clears the location error. The
     * three night-mode items save an integer read back by onPrepareOptionsMenu: 0 for automatic, 1
     * for day, 2 for night. They then recreate the activity to apply the theme.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        SharedPreferences hijriPrefs = getSharedPreferences("me.evlerio.hijriwidget.HijriAppWidgetConfigureActivity", MODE_PRIVATE);
        if (snackbar.isShown()) { // true if the snackbar is shown
            snackbar.dismiss();
        }
        if (locationButton.getError() != null) { // remove the error message from the location button
            locationButton.setError(null);
        }
        switch (item.getItemId()) {
            case R.id.action_settings:
                startActivity(new Intent(this, AboutSection.class));
                // These cases return right after starting their screen, so they skip the final
                // return below. The result is the same super call either way.
                return super.onOptionsItemSelected(item);
            case R.id.fix_menu:
                startActivity(new Intent(this, FixProblemsActivity.class));
                return super.onOptionsItemSelected(item);
            case R.id.menu_item_share:
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=me.evlerio.hijriwidget");
                sendIntent.setType("text/plain");
                startActivity(Intent.createChooser(sendIntent, getString(R.string.share_title)));
                return super.onOptionsItemSelected(item);
            case R.id.menu_item_eu:
                // Setting the consent status back to UNKNOWN makes consent be asked for again; the
                // snackbar tells the user this needs a restart.
                ConsentInformation.getInstance(this).setConsentStatus(ConsentStatus.UNKNOWN);
                Snackbar eu_snackbar = Snackbar.make(mainLayout, R.string.need_restart, BaseTransientBottomBar.LENGTH_INDEFINITE);
                eu_snackbar.setAction(getString(R.string.ok), view -> eu_snackbar.dismiss());
                View eu_snackBarView = eu_snackbar.getView();
                ((TextView) eu_snackBarView.findViewById(R.id.snackbar_text)).setTextColor(getResources().getColor(R.color.colorPrimary));
                eu_snackbar.show();
                break;
            case R.id.dark_auto:
                PrefUtils.putInt(hijriPrefs, "new_night_mode", 0);
                // MODE_NIGHT_FOLLOW_SYSTEM is used from Android 10 onward. Older versions instead
                // use MODE_NIGHT_AUTO_BATTERY for automatic mode.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                } else {
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY);
                }
                // Gives the window the theme-transition animation before recreate(), so the switch
                // to the new night mode is animated instead of abrupt.
                getWindow().setWindowAnimations(R.style.ThemeTransitionAnimation);
                recreate();
                break;
            case R.id.dark_night:
                PrefUtils.putInt(hijriPrefs, "new_night_mode", 2);
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                getWindow().setWindowAnimations(R.style.ThemeTransitionAnimation);
                recreate();
                break;
            case R.id.dark_day:
                PrefUtils.putInt(hijriPrefs, "new_night_mode", 1);
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                getWindow().setWindowAnimations(R.style.ThemeTransitionAnimation);
                recreate();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Pauses the banner while the screen is hidden; onResume resumes it. Both calls are
        // skipped if the banner has not been created yet.
        if (adView != null) {
            adView.pause();
        }

        super.onPause();
    }

    /**
     * Rebuilds the whole menu on every call. The stored night mode picks the automatic or manual
     * menu layout, and a request location in the EEA or unknown adds the consent item through the
     * "_eu" variants.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        SharedPreferences hijriPrefs = getSharedPreferences("me.evlerio.hijriwidget.HijriAppWidgetConfigureActivity", MODE_PRIVATE);
        int nightMode = PrefUtils.getInt(hijriPrefs, "new_night_mode", 0);

        // Clears the menu first so repeated invalidations do not inflate duplicate items.
        menu.clear();
        if (nightMode == 0) {
            if (ConsentInformation.getInstance(getBaseContext()).isRequestLocationInEeaOrUnknown()) {
                getMenuInflater().inflate(R.menu.menu_main_auto_eu, menu);
            } else {
                getMenuInflater().inflate(R.menu.menu_main_auto, menu);
            }
        } else {
            if (ConsentInformation.getInstance(getBaseContext()).isRequestLocationInEeaOrUnknown()) {
                getMenuInflater().inflate(R.menu.menu_main_eu, menu);
            } else {
                getMenuInflater().inflate(R.menu.menu_main, menu);
            }
        }

        MenuItem autoItem = menu.findItem(R.id.dark_auto);
        MenuItem nightItem = menu.findItem(R.id.dark_night);
        MenuItem dayItem = menu.findItem(R.id.dark_day);

        // Only values 0 and 2 are matched explicitly, so 1 or any other stored value marks the day
        // item as checked.
        if (nightMode == 0) {
            autoItem.setChecked(true);
        } else if (nightMode == 2) {
            nightItem.setChecked(true);
        } else {
            dayItem.setChecked(true);
        }

        // Shows a one-time spotlight over the toolbar's fix_menu item. It only works once that
        // item has been laid out as a view, which is why onCreate delays the invalidation and why
        // any exception here is caught and printed instead of crashing the screen.
        if (tutorialPending) { // For first user
            try {
                View target = findViewById(R.id.fix_menu);
                MaterialShowcaseView.Builder showcaseConfigBuilder = new MaterialShowcaseView.Builder(this);
                showcaseConfigBuilder.setTarget(target);
                showcaseConfigBuilder.setMaskColour(getResources().getColor(R.color.colorShowcase));
                showcaseConfigBuilder.setDismissText(R.string.ok);
                showcaseConfigBuilder.setDismissOnTouch(true);
                showcaseConfigBuilder.setTargetTouchable(true);
                showcaseConfigBuilder.setContentText(R.string.tut_fix);
                showcaseConfigBuilder.setListener(new IShowcaseListener() {
                    @Override
                    public void onShowcaseDisplayed(MaterialShowcaseView materialShowcaseView) {

                    }

                    @Override
                    public void onShowcaseDismissed(MaterialShowcaseView materialShowcaseView) {
                        // Saving false on dismissal is what stops the tutorial from being queued
                        // again in future onCreate calls. Clearing tutorialPending stops later
                        // menu rebuilds from showing it again in this session.
                        PrefUtils.putBoolean(hijriPrefs, "config_tut_not_showed", false);
                        tutorialPending = false;
                    }
                });
                showcaseConfigBuilder.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Checked on every resume because widgets can be added or removed while this screen is in the
     * background. Each preview image is shown only while HijriDateHelper reports a widget of that
     * type.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }

        if (HijriDateHelper.hasHijriAppWidget(getApplicationContext())) {
            hijriWidgetImage.setVisibility(View.VISIBLE);
        } else {
            hijriWidgetImage.setVisibility(View.GONE);
        }
        if (HijriDateHelper.hasSalatTimeWidget(getApplicationContext())) {
            salatWidgetImage.setVisibility(View.VISIBLE);
        } else {
            salatWidgetImage.setVisibility(View.GONE);
        }
        if (HijriDateHelper.hasAnalogHijriWidget(getApplicationContext())) {
            analogWidgetImage.setVisibility(View.VISIBLE);
        } else {
            analogWidgetImage.setVisibility(View.GONE);
        }
    }

    /**
     * Copies the five static style flags into the Hijri preference file, then redraws the placed
     * widgets. The Hijri and prayer-time providers are each updated only when HijriDateHelper
     * reports one placed. The lock notification is refreshed when either lock flag is true.
     */
    private void refreshWidgets() {
        SharedPreferences hijriPrefs = getSharedPreferences("me.evlerio.hijriwidget.HijriAppWidgetConfigureActivity", MODE_PRIVATE);
        SharedPreferences salatPrefs = getSharedPreferences("me.evlerio.hijriwidget.SalatTimeWidget", MODE_PRIVATE);

        PrefUtils.putBoolean(hijriPrefs,"appwidget3_", widget3Style);
        PrefUtils.putBoolean(hijriPrefs,"appwidget4_", widget4Style);
        PrefUtils.putBoolean(hijriPrefs,"appwidget0_", widget0Style);
        PrefUtils.putBoolean(hijriPrefs,"appwidget_3_", widgetMinus3Style);
        PrefUtils.putBoolean(hijriPrefs,"appwidget_4_", widgetMinus4Style);

        if (HijriDateHelper.hasHijriAppWidget(getApplicationContext())) {
            sendBroadcast(
                    new Intent(getApplicationContext(), HijriAppWidget.class)
                            .setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
            );
        }
        if (HijriDateHelper.hasSalatTimeWidget(getApplicationContext())) {
            sendBroadcast(
                    new Intent(getApplicationContext(), SalatTimeWidget.class)
                            .setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
            );
        }
        if (PrefUtils.getBoolean(hijriPrefs, "is_widget_lock_active", false) || PrefUtils.getBoolean(salatPrefs, "is_salat_lock_active", false)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // الهواتف في أندرويد 8 وما فوق
                sendBroadcast(
                        new Intent(getApplicationContext(), BootReceiver.class)
                                .setAction("me.evlerio.hijriwidget.NOTIFICATION_UPDATE")
                );
            } else { // الهواتف ما دون اندرويد 8
                sendBroadcast(
                        new Intent(getApplicationContext(), UniversalReceiver.class)
                                .setAction("me.evlerio.hijriwidget.NOTIFICATION_UPDATE")
                );
            }
        }
    }

    /**
     * Shown when the user opens the options for a widget type that HijriDateHelper reports as not
     * placed. The positive button plays the tutorial video; the neutral button goes to the home
     * screen and closes this activity so a widget can be added.
     */
    private void showSetupAlert() {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        alertBuilder.setTitle(getString(R.string.alert_title));
        alertBuilder.setMessage(getString(R.string.alert_msg));
        alertBuilder.setIcon(getResources().getDrawable(R.drawable.ic_tag_faces_black_24dp));
        alertBuilder.setPositiveButton(getString(R.string.alert_pos), (dialog, which) -> openTutorialVideo());
        alertBuilder.setNeutralButton(getString(R.string.alert_neg), (dialog, which) -> {
            Intent startMain = new Intent(Intent.ACTION_MAIN);
            startMain.addCategory(Intent.CATEGORY_HOME);
            // FLAG_ACTIVITY_NEW_TASK lets the home launcher open in its own task instead of on top
            // of this one.
            startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(startMain);
            finish();
        });
        alertBuilder.show();
    }

    /**
     * Offered after each language selection. "Restart now" runs restartApp; "later" only closes
     * the dialog, and the saved language then applies on the next launch.
     */
    private void showRestartDialog() {
        AlertDialog.Builder restartDialogBuilder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        restartDialogBuilder.setMessage(R.string.restart_msg);
        restartDialogBuilder.setIcon(getResources().getDrawable(R.drawable.ic_tag_faces_black_24dp));
        restartDialogBuilder.setPositiveButton(R.string.restart_now, (dialog, id) -> restartApp());
        restartDialogBuilder.setNegativeButton(R.string.restart_later, (dialog, id) -> dialog.dismiss());
        restartDialogBuilder.show();
    }

    /**
     * Converts the container width from pixels to dp, which the adaptive banner API takes. For
     * example, a width of 1080 px at density 2.75 gives 1080 / 2.75 = 392.7, which the int cast
     * truncates to 392 dp.
     */
    private AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float densityPixel = outMetrics.density;

        float adWidthPixels = adContainer.getWidth();

        // If the ad hasn't been laid out, default to the full screen width.
        if (adWidthPixels == 0) {
            // A width of 0 means the container has not been measured yet, so the full display
            // width in pixels is used instead.
            adWidthPixels = outMetrics.widthPixels;
        }

        int adWidth = (int) (adWidthPixels / densityPixel);
        // The anchored adaptive size chooses a banner height suited to this width and the current
        // screen orientation.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * The analog options screen opens only when HijriDateHelper reports a placed analog widget;
     * otherwise the setup alert is shown. The "from_activity" extra tells that configure screen it
     * was opened from here and not while a widget was being added.
     */
    private void openAnalogOptions() {
        if (snackbar.isShown()) { // true if the snack bar is shown
            snackbar.dismiss();
        }
        if (locationButton.getError() != null) { // remove the error message from the location button
            locationButton.setError(null);
        }
        if (HijriDateHelper.hasAnalogHijriWidget(getApplicationContext())) {
            Intent getHijriSettingsFirst = new Intent(MainConfigActivity.this, AnalogHijriWidgetConfigureActivity.class);
            Bundle getHijriSettingsBundle = new Bundle();
            getHijriSettingsBundle.putBoolean("from_activity", true);
            getHijriSettingsFirst.putExtras(getHijriSettingsBundle);
            startActivity(getHijriSettingsFirst);
        } else {
            showSetupAlert();
        }
    }

    /**
     * Same pattern as openAnalogOptions, but for the Hijri widget's configure activity.
     */
    private void openHijriOptions() {
        if (snackbar.isShown()) { // true if the snack bar is shown
            snackbar.dismiss();
        }
        if (locationButton.getError() != null) { // remove the error message from the location button
            locationButton.setError(null);
        }
        if (HijriDateHelper.hasHijriAppWidget(getApplicationContext())) {
            Intent getHijriSettingsFirst = new Intent(MainConfigActivity.this, HijriAppWidgetConfigureActivity.class);
            Bundle getHijriSettingsBundle = new Bundle();
            getHijriSettingsBundle.putBoolean("from_activity", true);
            getHijriSettingsFirst.putExtras(getHijriSettingsBundle);
            startActivity(getHijriSettingsFirst);
        } else {
            showSetupAlert();
        }
    }

    /**
     * Called only after the Hijri lock switch has been checked, so no widget-placed check is made
     * here.
     */
    private void openLockOptions() {
        if (snackbar.isShown()) { // true if the snack bar is shown
            snackbar.dismiss();
        }
        if (locationButton.getError() != null) { // remove the error message from the location button
            locationButton.setError(null);
        }
        startActivity(new Intent(this, LockWidgetActivity.class));
    }

    /**
     * Reached only while the prayer lock switch is on, as enforced by the gear icon's click
     * handler.
     */
    private void openSalatLockOptions() {
        if (snackbar.isShown()) { // true if the snack bar is shown
            snackbar.dismiss();
        }
        if (locationButton.getError() != null) { // remove the error message from the location button
            locationButton.setError(null);
        }
        startActivity(new Intent(this, SalatTimeLockOptions.class));
    }

    /**
     * Opens SalatTimeWidgetOptions rather than the configure activity used by the prayer-time
     * settings button, and only when a prayer-time widget is placed.
     */
    private void openSalatOptions() {
        if (snackbar.isShown()) { // true if the snack bar is shown
            snackbar.dismiss();
        }
        if (locationButton.getError() != null) { // remove the error message from the location button
            locationButton.setError(null);
        }
        if (HijriDateHelper.hasSalatTimeWidget(getApplicationContext())) {
            Intent getSalatSettings = new Intent(MainConfigActivity.this, SalatTimeWidgetOptions.class);
            Bundle getSalatSettingsBundle = new Bundle();
            getSalatSettingsBundle.putBoolean("from_activity", true);
            getSalatSettings.putExtras(getSalatSettingsBundle);
            startActivity(getSalatSettings);
        } else {
            showSetupAlert();
        }
    }

    private void openSunsetOptions() {
        startActivity(new Intent(this, SunsetOptions.class));
        // The is_right_to_left resource flag picks the animation pair for the transition, so the
        // new screen slides in from the side that matches the layout direction.
        if (getResources().getBoolean(R.bool.is_right_to_left)) {
            overridePendingTransition(R.anim.exit, R.anim.exit2);
        } else {
            overridePendingTransition(R.anim.enter, R.anim.enter2);
        }
    }

    private void openLatActivity() {
        startActivity(new Intent(this, LatActivity.class));
    }

    private void openLocationOptions() {
        if (snackbar.isShown()) { // true if the snack bar is shown
            snackbar.dismiss();
        }
        if (locationButton.getError() != null) { // remove the error message from the location button
            locationButton.setError(null);
        }
        // Below Android 6.0 the LatActivity screen opens; from 6.0 onward the sunset options
        // screen opens instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            openLatActivity();
        } else {
            openSunsetOptions();
        }
    }

    // Opens the tutorial video in a custom tab
    private void openTutorialVideo() {
        // Chooses between two tutorial videos: one when the current language is Arabic, and the
        // other for every other language.
        String tutorialURL = Locale.getDefault().getLanguage().equals("ar") ? "https://www.youtube-nocookie.com/embed/JSiBx3cOI30" : "https://www.youtube-nocookie.com/embed/gatJS68W-Dw";
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
        builder.setToolbarColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));
        // add back button image
        builder.setCloseButtonIcon(BitmapFactory.decodeResource(getResources(), R.drawable.baseline_arrow_back_white_24dp));
        builder.addDefaultShareMenuItem();
        builder.setShowTitle(true);
        CustomTabsIntent customTabsIntent = builder.build();
        customTabsIntent.launchUrl(this, Uri.parse(tutorialURL));
    }

    /**
     * Sets the JVM default locale and updates the base context's resource configuration, including
     * layout direction, so later string lookups and inflation use this language. Only the
     * activity's own resources are updated here; a change made while running shows everywhere only
     * after restartApp.
     */
    void applyLocale(String lang) {
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        Configuration configuration = getBaseContext().getResources().getConfiguration();
        configuration.setLayoutDirection(locale);
        configuration.setLocale(locale);
        getBaseContext().getResources().updateConfiguration(configuration, getBaseContext().getResources().getDisplayMetrics());
    }
}
