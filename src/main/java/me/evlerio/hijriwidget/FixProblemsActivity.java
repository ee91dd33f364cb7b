/*
 * Shows a help screen with three remedies. The first button opens the app's notification settings.
 * The second opens the battery-optimization exemption list and is shown only on API 23 and above.
 * The third plays a tutorial video in a Custom Tab. onCreate first applies the language saved in
 * the "app_language_locale" preferences, then inflates the layout, sizes the ad container from a
 * stored height and posts the banner load so it runs after layout. The banner's AdView is created
 * in loadAd, then paused, resumed and destroyed along with the activity.
 */
package me.evlerio.hijriwidget;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.material.snackbar.Snackbar;

import java.util.Locale;

public class FixProblemsActivity extends AppCompatActivity {
    private FrameLayout adContainer;
    /**
     * Set only when the posted loadAd runs, so it is still null if the activity pauses or is
     * destroyed before the first layout; every lifecycle callback checks for that.
     */
    private AdView adView;

    /** Calculate ad size. */
    private AdSize createAdSize() {
        float density;
        int adWidth;

        // Converts the container width from pixels to density-independent pixels, the unit the
        // adaptive banner API takes.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        density = outMetrics.density;

        float adWidthPixels = adContainer.getWidth();

        // If the ad hasn't been laid out, default to the full screen width.
        if (adWidthPixels == 0) {
            adWidthPixels = outMetrics.widthPixels;
        }
        // The cast truncates, so a 1079 px container at density 2.0 asks for 539 dp rather than
        // 540.
        adWidth = (int) (adWidthPixels / density);

        // The library picks the banner height for this width in the current orientation.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);


    }

    private void openNotificationSettings() {
        Intent intent = new Intent();

        // Three branches by platform level. API 26 and up passes the package through the platform
        // extra. API 21 to 25 pass the package name and uid under the keys "app_package" and
        // "app_uid". Older versions open the app details screen, addressed by a package: URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra("app_package", getPackageName());
            intent.putExtra("app_uid", getApplicationInfo().uid);

        } else {
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setData(Uri.parse("package:" + getPackageName()));
        }
        startActivity(intent);
    }

    private void openTutorialVideo() {
        String youtubeLink;
        Locale language = Locale.getDefault();
        // Only an Arabic default locale selects the first video; every other language gets the
        // second. Because setAppLocale calls Locale.setDefault, the choice follows the language
        // saved in preferences, not the system language.
        if (language.getLanguage().equals("ar")) {
            youtubeLink = "https://www.youtube-nocookie.com/embed/JSiBx3cOI30";
        } else {
            youtubeLink = "https://www.youtube-nocookie.com/embed/gatJS68W-Dw";
        }

        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();

        // The toolbar takes the app's primary colour, and the close icon is a back arrow, so the
        // tab reads as a screen of this app.
        builder.setToolbarColor(getResources().getColor(R.color.colorPrimary));
        builder.setCloseButtonIcon(BitmapFactory.decodeResource(getResources(), R.drawable.baseline_arrow_back_white_24dp));
        builder.addDefaultShareMenuItem();
        builder.setShowTitle(true);
        CustomTabsIntent customTabsIntent = builder.build();
        // launchUrl sends a view intent for the parsed link carrying the Custom Tab options built
        // above.
        customTabsIntent.launchUrl(this, Uri.parse(youtubeLink));

    }

    private void loadAd(String bannerId) {
        // Create a new ad view.
        adView = new AdView(this);
        // Each call builds a fresh AdView and empties the container before adding it, so the
        // container holds at most one banner.
        adView.setAdUnitId(bannerId);
        adContainer.removeAllViews();
        adContainer.addView(adView);

        // The size is computed after the view is added. loadAd runs from a Runnable posted in
        // onCreate, so adContainer.getWidth() normally already has its laid-out width here.
        AdSize adSize = createAdSize();
        adView.setAdSize(adSize);

        AdRequest adRequest;
        // Create an ad request.

        SharedPreferences sharedPreferences = getSharedPreferences("prefs_ads", Context.MODE_PRIVATE);
        // The stored consent flag defaults to true, so with nothing saved the request is
        // personalized. A false value adds the AdMob "npa" extra set to "1", which requests
        // non-personalized ads.
        Boolean isEuAdPersonalized = PrefUtils.getBoolean(sharedPreferences, "is_eu_ad_personalized", true);
        if (isEuAdPersonalized) {
            adRequest = new AdRequest.Builder().build();
        } else {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            adRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras).build();

        }

        // Start loading the ad in the background.
        adView.loadAd(adRequest);

    }

    /**
     * Sets language and updates the configuration
     *
     * @param langCode The desired language code
     */
    void setAppLocale(String langCode) {
        // Sets the JVM default locale and the base context's configuration, including layout
        // direction, so strings and right-to-left layout follow langCode. It must run before
        // setContentView for the inflated views to use it.
        Locale locale = new Locale(langCode);
        Locale.setDefault(locale);
        Configuration config = getBaseContext().getResources().getConfiguration();
        config.setLayoutDirection(locale);
        config.setLocale(locale);
        getBaseContext().getResources().updateConfiguration(config,
                getBaseContext().getResources().getDisplayMetrics());

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The saved code defaults to the current default language, so with no saved choice the
        // language stays as it is.
        SharedPreferences localePrefs = getSharedPreferences("app_language_locale", Context.MODE_PRIVATE);
        String currentLang = PrefUtils.getString(localePrefs, "language_locale_code", Locale.getDefault().getLanguage());
        setAppLocale(currentLang);

        setContentView(R.layout.activity_fix_problems);



        //set toolbar app bar
        final ConstraintLayout mainLayout = findViewById(R.id.activity_fix_problems_id);

        Toolbar toolbar = findViewById(R.id.toolbar_fix);
        setSupportActionBar(toolbar);

        //add action buttons
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // The navigation icon is replaced after the up button is enabled. Its listener finishes
        // the activity instead of relying on parent navigation.
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        adContainer = findViewById(R.id.adview_fix);
        SharedPreferences prefs = getSharedPreferences("prefs_ads", Context.MODE_PRIVATE);
        // The container height is fixed to the value stored under "key_adview_height"; with
        // nothing stored it is 0 and the container collapses.
        int adviewHeight = PrefUtils.getInt(prefs, "key_adview_height", 0);
        adContainer.getLayoutParams().height = adviewHeight;
        final String bannerId = getString(R.string.admob_adbar_config);
        // Posting defers loadAd until after the first layout pass, so createAdSize can read the
        // container's real width.
        adContainer.post(new Runnable() {
            @Override
            public void run() {
                loadAd(bannerId);
            }
        });

        Button btnNotifications = findViewById(R.id.fix_notification_btn);
        Button btnBackground = findViewById(R.id.fix_background_btn);
        TextView bgTextView = findViewById(R.id.fix_background_txt);
        TextView bgTextViewb = findViewById(R.id.fix_background_txtb);
        View bgView = findViewById(R.id.fix_background_view);
        Button btnTutorial = findViewById(R.id.fix_tutorial_btn);

        // Set all ignore battery fields to hidden
        btnBackground.setVisibility(View.GONE);
        bgTextView.setVisibility(View.GONE);
        bgTextViewb.setVisibility(View.GONE);
        bgView.setVisibility(View.GONE);

        // adjust notification settings and add view to open it
        btnNotifications.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openNotificationSettings();
            }
        });


        // check if the device has api 23 >> enable batter option feture
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // open option by enabling views visiblity
            btnBackground.setVisibility(View.VISIBLE);
            bgTextView.setVisibility(View.VISIBLE);
            bgTextViewb.setVisibility(View.VISIBLE);
            bgView.setVisibility(View.VISIBLE);

            btnBackground.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //create intent to get in ignore batter option
                    Intent batteryOptimizatonIntent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);


                    // resolveActivity returns null when no installed activity handles the
                    // battery-optimization action. In that case a snackbar asks the user to change
                    // the setting by hand, instead of starting an intent that nothing can receive.
                    String intentAction = batteryOptimizatonIntent.resolveActivity(getPackageManager()) != null
                            ? Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS
                            : null;
                    if (intentAction != null) {
                        startActivity(batteryOptimizatonIntent);
                    } else {
                        // LENGTH_INDEFINITE keeps the snackbar up until OK dismisses it.
                        // mainLayout is the view from which the snackbar finds a parent to attach
                        // to.
                        Snackbar snackbar = Snackbar.make(mainLayout, R.string.manually_change_setting,
                                Snackbar.LENGTH_INDEFINITE);
                        snackbar.setAction(getString(R.string.ok), new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                snackbar.dismiss();
                            }
                        });
                        snackbar.show();

                    }
                }
            });

        }

        btnTutorial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openTutorialVideo();
            }
        });


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.basic_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        // adView is still null if the activity is destroyed before the posted loadAd has run.
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_settings:
                Intent aboutSection = new Intent(this, AboutSection.class);
                startActivity(aboutSection);
                break;

            // The share case sends a plain-text link through a chooser titled with share_title. It
            // has no break, but it is the last case, so control still reaches the common return.
            case R.id.menu_item_share:
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=me.evlerio.hijriwidget");
                shareIntent.setType("text/plain");
                startActivity(Intent.createChooser(shareIntent, getString(R.string.share_title)));


        }
        // Every item, handled or not, is also passed to the superclass, and its result is
        // returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Pausing and resuming the banner track the activity; the null checks cover the time
        // before loadAd has run.
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        if (adView != null) {
            adView.resume();
        }
        super.onResume();


    }

}
