/*
 * Settings screen for the Hijri widget, opened by the widget host when a widget is placed, or from
 * inside the app with the "from_activity" extra. It restores checkboxes and month radio buttons
 * from the "HijriAppWidgetConfigureActivity" preference file. Every change writes the whole set
 * back and broadcasts an update, so HijriAppWidget redraws all instances from those values. The
 * result stays RESULT_CANCELED until the add button finds a widget id, draws it and returns
 * RESULT_OK. An adaptive banner is loaded through a post on its container and follows the
 * activity's pause, resume and destroy.
 */
package me.evlerio.hijriwidget;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RemoteViews;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.Locale;

public class HijriAppWidgetConfigureActivity extends AppCompatActivity {

    /**
     * Set only by the add button when the launch extras carry EXTRA_APPWIDGET_ID; otherwise it
     * stays INVALID_APPWIDGET_ID.
     */
    private int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    private CheckBox showGreDate, showWatch, showMonthSerCheck, showYearNumber, use24FormatCheck,
            ambmFormatCheck, showDayNameCheck;
    private RadioButton monthNameOnly, monthNumberOnly, monthNameNumber;
    /**
     * True when launched with "from_activity". It selects the back arrow instead of the logo, and
     * chooses which menu resource onPrepareOptionsMenu inflates.
     */
    private boolean fromActivity;
    private FrameLayout adContainer;
    private AdView adView;

    /**
     * Converts the container width from pixels to dp for the adaptive banner: 1080px at density
     * 3.0 gives 360dp. If the container has no width yet (0), the full screen width in pixels is
     * used instead.
     */
    private AdSize createAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;
        float adWidthPixels = adContainer.getWidth();

        if (adWidthPixels == 0) {
            adWidthPixels = outMetrics.widthPixels;
        }

        int adWidth = (int) (adWidthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * The transition pair follows the is_right_to_left resource: "exit"/"exit2" for right-to-left,
     * "enter"/"enter2" otherwise.
     */
    private void openTransActivity() {
        Intent intent = new Intent(this, TransActivity.class);
        startActivity(intent);
        if (getResources().getBoolean(R.bool.is_right_to_left)) {
            overridePendingTransition(R.anim.exit,
                    R.anim.exit2);
        } else {
            overridePendingTransition(R.anim.enter,
                    R.anim.enter2);
        }
    }

    /**
     * Replaces any earlier banner in the container with a new AdView. The size is computed from
     * the container's width, which is why onCreate posts this call instead of running it directly.
     */
    private void loadAd(String unitId) {
        adView = new AdView(this);
        adView.setAdUnitId(unitId);

        adContainer.removeAllViews();
        adContainer.addView(adView);
        AdSize adSize = createAdSize();
        adView.setAdSize(adSize);

        AdRequest adRequest;
        SharedPreferences prefs = getSharedPreferences("prefs_ads", MODE_PRIVATE);

        // Personalized requests are the default when no choice is stored; otherwise the "npa" =
        // "1" network extra asks AdMob for non-personalized ads.
        if (PrefUtils.getBoolean(prefs, "is_eu_ad_personalized", true)) {
            adRequest = new AdRequest.Builder().build();
        } else {
            // Request non-personalized ads
            Bundle bundle = new Bundle();
            bundle.putString("npa", "1");

            AdRequest.Builder builder = new AdRequest.Builder();
            builder.addNetworkExtrasBundle(AdMobAdapter.class, bundle);
            adRequest = builder.build();
        }
        // Start loading the ad in the background.
        adView.loadAd(adRequest);
    }

    /**
     * Writes every control to the file HijriAppWidget.applyVisibility reads, then sends an
     * explicit update broadcast carrying no widget ids. HijriAppWidget.onReceive still rebuilds
     * all placed widgets. Every listener calls this, so a tap that also flips another control
     * saves more than once.
     */
    private void saveSettings() {
        SharedPreferences prefs = getSharedPreferences("me.evlerio.hijriwidget.HijriAppWidgetConfigureActivity"
                , MODE_PRIVATE);

        PrefUtils.putBoolean(prefs, "appwidget_", showGreDate.isChecked());
        PrefUtils.putBoolean(prefs, "appwidget_", showGreDate.isChecked());
        PrefUtils.putBoolean(prefs, "appwidget5_", showYearNumber.isChecked());
        PrefUtils.putBoolean(prefs, "show_ser_month_name", showMonthSerCheck.isChecked());
        PrefUtils.putBoolean(prefs, "format_24", use24FormatCheck.isChecked());
        PrefUtils.putBoolean(prefs, "show_am_bm", ambmFormatCheck.isChecked());
        PrefUtils.putBoolean(prefs, "show_day_name", showDayNameCheck.isChecked());
        PrefUtils.putBoolean(prefs, "appwidget9_", showWatch.isChecked());
        PrefUtils.putBoolean(prefs, "month_name", monthNameOnly.isChecked());
        PrefUtils.putBoolean(prefs, "month_name_number", monthNameNumber.isChecked());
        PrefUtils.putBoolean(prefs, "month_number", monthNumberOnly.isChecked());
        Intent intent = new Intent(getApplicationContext(),
                HijriAppWidget.class).setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        sendBroadcast(intent);
    }

    /**
     * Sets the default Locale and the base context's configuration; the language check below reads
     * Locale.getDefault and so sees the code applied here.
     */
    void setAppLocale(String lang) {
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        Configuration config = getBaseContext().getResources().getConfiguration();
        config.setLayoutDirection(locale);
        config.setLocale(locale);
        getBaseContext().getResources().updateConfiguration(config,
                getBaseContext().getResources().getDisplayMetrics());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences prefs = getSharedPreferences("app_language_locale"
                , MODE_PRIVATE);
        String selectedLanguage = PrefUtils.getString(prefs, "language_locale_code",
                Locale.getDefault().getLanguage());

        setAppLocale(selectedLanguage);

        // Set before anything else, so leaving without the add button reports a canceled
        // configuration to the widget host.
        setResult(RESULT_CANCELED);
        setContentView(R.layout.hijri_app_widget_configure);
        Toolbar toolbarConfig = findViewById(R.id.toolbar_config);
        setSupportActionBar(toolbarConfig);

        final Bundle extras = getIntent().getExtras();
        fromActivity = false;
        if (extras != null) {
            fromActivity = extras.getBoolean("from_activity", false);
        }

        if (!fromActivity) {
            toolbarConfig.setLogo(R.mipmap.ic_toolbar);
        } else {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
            toolbarConfig.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp);
            toolbarConfig.setNavigationOnClickListener(v -> finish());
        }

        RadioGroup monthGroup;
        Button addButton, wbButton;
        ImageView colorsImage;

        adContainer = findViewById(R.id.adview_hijri_widget);
        SharedPreferences prefsAd = getSharedPreferences("prefs_ads", MODE_PRIVATE);
        // The height comes from "key_adview_height" in "prefs_ads"; with nothing stored it is 0.
        adContainer.getLayoutParams().height = PrefUtils.getInt(prefsAd, "key_adview_height", 0);

        final String unitId = getString(R.string.admob_adbar_hijri_config);
        // Posting runs loadAd after the current message, when the container may already be
        // measured; createAdSize falls back to the screen width if it is not.
        adContainer.post(() -> loadAd(unitId));

        monthGroup = findViewById(R.id.month_group);
        monthNameOnly = findViewById(R.id.month_name_only);
        monthNameNumber = findViewById(R.id.month_name_number);
        monthNumberOnly = findViewById(R.id.month_number_only);

        showGreDate = findViewById(R.id.show_gre_date);
        showWatch = findViewById(R.id.show_watch);
        showYearNumber = findViewById(R.id.show_year_number);
        showMonthSerCheck = findViewById(R.id.show_monthe_ser);
        use24FormatCheck = findViewById(R.id.use24format);
        ambmFormatCheck = findViewById(R.id.ambm_format);
        showDayNameCheck = findViewById(R.id.show_day_name);

        addButton = findViewById(R.id.add_button);
        wbButton = findViewById(R.id.btn_wb);
        colorsImage = findViewById(R.id.imageView3);

        SharedPreferences configPrefs = getSharedPreferences("me.evlerio.hijriwidget.HijriAppWidgetConfigureActivity"
                , MODE_PRIVATE);

        // All controls are restored before any listener is registered, so these setChecked calls
        // neither save nor broadcast. Defaults: Gregorian date, clock, day name and name-only
        // month on; year number, serial month names, 24-hour and AM/PM off.
        showGreDate.setChecked(PrefUtils.getBoolean(configPrefs, "appwidget_", true));
        showYearNumber.setChecked(PrefUtils.getBoolean(configPrefs, "appwidget5_", false));
        showMonthSerCheck.setChecked(PrefUtils.getBoolean(configPrefs, "show_ser_month_name", false));
        showWatch.setChecked(PrefUtils.getBoolean(configPrefs, "appwidget9_", true));
        monthNameOnly.setChecked(PrefUtils.getBoolean(configPrefs, "month_name", true));
        monthNameNumber.setChecked(PrefUtils.getBoolean(configPrefs, "month_name_number", false));
        monthNumberOnly.setChecked(PrefUtils.getBoolean(configPrefs, "month_number", false));
        use24FormatCheck.setChecked(PrefUtils.getBoolean(configPrefs, "format_24", false));
        ambmFormatCheck.setChecked(PrefUtils.getBoolean(configPrefs, "show_am_bm", false));
        showDayNameCheck.setChecked(PrefUtils.getBoolean(configPrefs, "show_day_name", true));

        // Serial month names are offered only when the applied language is ar, en or fr. For any
        // other code the box is hidden, but saveSettings still writes its checked state.
        if (Locale.getDefault().getLanguage().equals("ar")
                || Locale.getDefault().getLanguage().equals("en")
                || Locale.getDefault().getLanguage().equals("fr")) {
            showMonthSerCheck.setVisibility(View.VISIBLE);
        } else {
            showMonthSerCheck.setVisibility(View.GONE);
        }

        // Serial month names depend on the Gregorian date being shown, and the 24-hour and AM/PM
        // options depend on the clock. A disabled box keeps its checked state.
        if (showGreDate.isChecked()) {
            showMonthSerCheck.setEnabled(true);
        } else {
            showMonthSerCheck.setEnabled(false);
        }

        if (showWatch.isChecked()) {
            use24FormatCheck.setEnabled(true);
            ambmFormatCheck.setEnabled(true);
        } else {
            use24FormatCheck.setEnabled(false);
            ambmFormatCheck.setEnabled(false);
        }

        showMonthSerCheck.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked && monthNumberOnly.isChecked()) {
                monthNumberOnly.setChecked(false);
                monthNameOnly.setChecked(true);
            }
            saveSettings();
        });
        // Picking number-only clears serial month names; that box's own listener then saves once
        // more.
        monthGroup.setOnCheckedChangeListener((group, checkedId) -> {
            if (checkedId == R.id.month_number_only && monthNumberOnly.isChecked()) {
                showMonthSerCheck.setChecked(false);
            }
            saveSettings();
        });
        showGreDate.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                showMonthSerCheck.setEnabled(true);
            } else {
                showMonthSerCheck.setEnabled(false);
            }
            saveSettings();
        });
        // Turning serial names on while number-only is picked checks name-only. The radio group
        // then unchecks number-only and its listener saves again.
        showMonthSerCheck.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked && monthNumberOnly.isChecked()) {
                monthNameOnly.setChecked(true);
            }
            saveSettings();
        });
        showWatch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                use24FormatCheck.setEnabled(true);
                ambmFormatCheck.setEnabled(true);
            } else {
                use24FormatCheck.setEnabled(false);
                ambmFormatCheck.setEnabled(false);
            }
            saveSettings();
        });
        // 24-hour and AM/PM exclude each other. Checking one unchecks the other, whose listener
        // fires with false and saves as well.
        use24FormatCheck.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                ambmFormatCheck.setChecked(false);
            }
            saveSettings();
        });
        ambmFormatCheck.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                use24FormatCheck.setChecked(false);
            }
            saveSettings();
        });
        showYearNumber.setOnCheckedChangeListener((buttonView, isChecked) -> saveSettings());
        showDayNameCheck.setOnCheckedChangeListener((buttonView, isChecked) -> saveSettings());

        colorsImage.setOnClickListener(v2 -> openTransActivity());
        wbButton.setOnClickListener(v2 -> openTransActivity());

        // Until "is_intro_first_run" is set in this file, the welcome screen opens over the
        // settings with "from_start" false; IntroActivity routes on the same flag.
        if (!PrefUtils.getBoolean(configPrefs, "is_intro_first_run", false)) {
            Intent intent = new Intent(getApplicationContext(), WelcomeActivity.class);
            intent.putExtra("from_start", false);
            startActivity(intent);
        }

        // Saves first so buildViews reads the current values. With a valid id, it draws that
        // widget directly, stores the id as "hijri_widget_id" (replacing any earlier one) and
        // returns RESULT_OK. Without one, only the broadcast and finish happen, and the result
        // stays canceled.
        addButton.setOnClickListener(v -> {
            saveSettings();

            if (extras != null) {
                widgetId = extras.getInt(
                        AppWidgetManager.EXTRA_APPWIDGET_ID,
                        AppWidgetManager.INVALID_APPWIDGET_ID);
                if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                    AppWidgetManager appWidgetManager =
                            AppWidgetManager.getInstance(getApplicationContext());
                    RemoteViews views = HijriAppWidget.buildViews(widgetId
                            , getApplicationContext());

                    appWidgetManager.updateAppWidget(widgetId, views);
                    Intent resultValue = new Intent();
                    resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                    PrefUtils.putInt(configPrefs, "hijri_widget_id", widgetId);
                    setResult(RESULT_OK, resultValue);
                }
            }

            Intent intent = new Intent(getApplicationContext(),
                    HijriAppWidget.class).setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            sendBroadcast(intent);
            finish();
        });
    }

    @Override
    public void onDestroy() {
        // adView stays null until the posted loadAd has run, hence the null checks here and in
        // onPause and onResume.
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each item starts another screen; the superclass result is still returned afterwards.
        switch (item.getItemId()) {
            case R.id.menu_item_share:
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=me.evlerio.hijriwidget");
                shareIntent.setType("text/plain");
                startActivity(Intent.createChooser(shareIntent, getString(R.string.share_title)));
                break;
            case R.id.action_settings:
                Intent intent = new Intent(getApplicationContext(), AboutSection.class);
                startActivity(intent);
                break;
            case R.id.calendar_config_id:
                Intent calendarIntent = new Intent(getApplicationContext(), MainConfigActivity.class);
                startActivity(calendarIntent);
                break;
            case R.id.action_tutorial:
                Intent tutorialIntent = new Intent(this, FixProblemsActivity.class);
                startActivity(tutorialIntent);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is rebuilt every time it is prepared: "menu_frist" when opened from inside the
        // app, "menu_convert" when opened by the widget host.
        menu.clear();
        if (fromActivity) {
            getMenuInflater().inflate(R.menu.menu_frist, menu);
        } else {
            getMenuInflater().inflate(R.menu.menu_convert, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        if (adView != null) {
            adView.resume();
        }
        super.onResume();
    }
}
