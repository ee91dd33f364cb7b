/*
 * Configuration screen for the analog widget. It loads two checkboxes from the preferences file
 * that AnalogHijriWidget.buildViews reads. The add button saves them, reports the widget id back
 * to the host when one was passed, broadcasts an update so placed widgets redraw, and closes the
 * screen. When started with the "from_activity" extra it shows a back arrow and a different menu
 * instead of the logo. An adaptive banner ad is sized once its container has had a chance to lay
 * out, and it follows the activity's pause, resume and destroy calls.
 */
package me.evlerio.hijriwidget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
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

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.Locale;

public class AnalogHijriWidgetConfigureActivity extends AppCompatActivity {
    /**
     * True when the screen was started with "from_activity". It selects the toolbar style in
     * onCreate and the menu in onPrepareOptionsMenu.
     */
    private boolean fromActivity = false;
    private SharedPreferences prefs;
    private CheckBox showGreCheck;

    /**
     * Stays INVALID_APPWIDGET_ID when the launch intent carries no widget id extra.
     */
    private int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    private CheckBox showDayNameCheck;
    private FrameLayout adContainer;
    /**
     * Null until the posted loadAd runs, which is why the lifecycle methods check it first.
     */
    private AdView adView;

    @NonNull
    private AdSize createAdSize() {

        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;

        float adWidthPixels = adContainer.getWidth();
        if (adWidthPixels == 0) {
            // If the ad hasn't been laid out, default to the full screen width.
            adWidthPixels = outMetrics.widthPixels;
        }

        // Converts the container width from pixels to density-independent pixels, the unit the
        // adaptive banner call takes. A 1080 px container at density 2.625 gives (int)(1080 /
        // 2.625) = 411 dp.
        int adWidth = (int) (adWidthPixels / density);

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    private void loadAd(@NonNull String id) {
        adView = new AdView(this);
        adView.setAdUnitId(id);
        // A new AdView is created on each call, and removeAllViews clears any earlier one so the
        // container holds only this one.
        adContainer.removeAllViews();
        adContainer.addView(adView);
        AdSize adSize = createAdSize();
        adView.setAdSize(adSize);
        SharedPreferences sharedPref = getSharedPreferences("prefs_ads", MODE_PRIVATE);
        // Personalized ads are the default. When the stored flag is false, the request carries the
        // "npa" = "1" network extra, which asks the AdMob adapter for non-personalized ads.
        boolean isPersonalizedAds = PrefUtils.getBoolean(sharedPref, "is_eu_ad_personalized", true);
        AdRequest adRequest;
        if (isPersonalizedAds) {
            adRequest = new AdRequest.Builder().build();
        } else {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            AdRequest.Builder builder = new AdRequest.Builder();
            builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
            adRequest = builder.build();
        }
        adView.loadAd(adRequest);
    }

    private void saveSettings() {
        // These keys must match the ones read in AnalogHijriWidget.buildViews; otherwise the
        // widget keeps showing its defaults.
        PrefUtils.putBoolean(prefs, "analog_show_gre_date", showGreCheck.isChecked());
        PrefUtils.putBoolean(prefs, "analog_show_day_name", showDayNameCheck.isChecked());
    }

    /**
     * Applies the language code to the default locale and to the base context's resources,
     * including layout direction. It must run before setContentView for the layout's strings to
     * follow it.
     */
    void applyLanguage(String lang) {
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        Configuration config = getBaseContext().getResources().getConfiguration();
        config.setLayoutDirection(locale);
        config.setLocale(locale);
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        SharedPreferences prefsLangLocale = getSharedPreferences("app_language_locale", MODE_PRIVATE);
        String codeLang = PrefUtils.getString(prefsLangLocale, "language_locale_code", Locale.getDefault().getLanguage());
        applyLanguage(codeLang);
        // Set first, so backing out without pressing add leaves RESULT_CANCELED, which tells the
        // widget host not to place the widget.
        setResult(RESULT_CANCELED);
        setContentView(R.layout.analog_hijri_widget_configure);
        Toolbar toolbar = findViewById(R.id.toolbar_analog_config);
        setSupportActionBar(toolbar);
        final Bundle extras = getIntent().getExtras();
        fromActivity = false;
        if (extras != null) {
            fromActivity = extras.getBoolean("from_activity", false);
        }
        if (!fromActivity) {
            toolbar.setLogo(R.mipmap.ic_toolbar);
        } else {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
            toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp);
            toolbar.setNavigationOnClickListener(v -> finish());
        }
        prefs = getSharedPreferences("me.evlerio.hijriwidget.HijriAppWidgetConfigureActivity", Context.MODE_PRIVATE);
        boolean isFirstRun = PrefUtils.getBoolean(prefs, "is_intro_first_run", false);
        // The intro opens while this stored flag is false, which is also its default, so it
        // appears on every launch until true is stored.
        if (!isFirstRun) {
            Intent intent = new Intent(getApplicationContext(), WelcomeActivity.class);
            intent.putExtra("from_start", false);
            startActivity(intent);
        }

        adContainer = findViewById(R.id.adview_analog_widget);
        SharedPreferences sharedPrefs = getSharedPreferences("prefs_ads", MODE_PRIVATE);
        int heightAdView = PrefUtils.getInt(sharedPrefs, "key_adview_height", 0);
        // The container height comes from a stored pixel value. With nothing stored it is 0, so
        // the container takes no space.
        adContainer.getLayoutParams().height = heightAdView;
        String adUnitId = getString(R.string.admob_adbar_hijri_config);
        // Posting defers loadAd until after the current pass through the main thread's queue,
        // which gives layout a chance to assign the container a width that createAdSize can read.
        adContainer.post(() -> loadAd(adUnitId));

        Button addButton = findViewById(R.id.add_button_analog);
        if (extras != null) {
            widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        showGreCheck = findViewById(R.id.analog_show_gre);
        showDayNameCheck = findViewById(R.id.analog_show_day_name);
        showGreCheck.setChecked(PrefUtils.getBoolean(prefs, "analog_show_gre_date", true));
        showDayNameCheck.setChecked(PrefUtils.getBoolean(prefs, "analog_show_day_name", true));
        addButton.setOnClickListener((View v) -> {
            saveSettings();
            if (extras != null) {
                // The id is read again from the extras. A launch without one still saves and
                // broadcasts, but the result stays RESULT_CANCELED.
                widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager
                        .INVALID_APPWIDGET_ID);
                // Only report a result when a widget id was passed in
                if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                    AppWidgetManager appWidgetManager = AppWidgetManager
                            .getInstance(getApplicationContext());
                    AnalogHijriWidget.updateWidget(getApplicationContext(), appWidgetManager, widgetId);
                    // Make sure we pass back the original appWidgetId
                    Intent resultValue = new Intent();
                    resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                    setResult(RESULT_OK, resultValue);
                }
            }
            // The broadcast names the provider class but carries no widget ids, so
            // AppWidgetProvider does not call onUpdate. The provider's own onReceive still redraws
            // every placed instance.
            Intent intent = new Intent(getApplicationContext(), AnalogHijriWidget.class);
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            sendBroadcast(intent);
            finish();
        });
    }

    @Override
    public void onDestroy() {
        if (adView != null) {
            // Releases the ad view before the activity is torn down.
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {

            case R.id.calendar_config_id:
                Intent intent = new Intent(getApplicationContext(), MainConfigActivity.class);
                startActivityForResult(intent, 5077);
                break;
            case R.id.action_settings:
                intent = new Intent(getApplicationContext(), AboutSection.class);
                startActivity(intent);
                break;
            case R.id.menu_item_share:
                // Shares the app's store listing address as plain text through a system chooser
                // whose title comes from resources.
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=me.evlerio.hijriwidget");
                shareIntent.setType("text/plain");
                startActivity(Intent.createChooser(shareIntent, getString(R.string.share_title)));
                break;
            case R.id.action_tutorial:
                intent = new Intent(this, FixProblemsActivity.class);
                startActivity(intent);
                break;

            default:
                break;
        }

        // Every case falls through to here, so the superclass result is returned even for the
        // items handled above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        if (adView != null) {
            // Pausing and resuming the ad together with the activity stops ad work while the
            // screen is not in the foreground.
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Cleared first because this runs each time the menu is prepared, and inflating again
        // without clearing would add a second copy of the items.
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
