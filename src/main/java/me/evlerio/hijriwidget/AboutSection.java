/*
 * Shows the app's credits screen, giving each credited library, image and icon set a text view
 * filled with an HTML fragment whose anchors can be tapped. onCreate first applies the language
 * saved in the "app_language_locale" preferences to the base context, then inflates the layout, so
 * the inflated strings follow that language. A back arrow in the toolbar closes the screen, and
 * one text view opens the terms and privacy screen.
 */
package me.evlerio.hijriwidget;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.Locale;

public class AboutSection extends AppCompatActivity {

    /**
     * Converts an HTML fragment to styled text. On API 24 and up it calls the overload that takes
     * a mode flag and passes legacy mode, which keeps the one-argument form's handling of block
     * elements; older releases only offer the one-argument form. The lint suppression covers the
     * flag constant referenced in the API-guarded branch.
     */
    @NonNull
    @SuppressLint("InlinedApi")
    private static Spanned htmlToSpanned(@NonNull String text) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(text);
    }

    /**
     * Looks up the view by id, so it only works after setContentView has installed the layout; an
     * id missing from that layout gives null and fails at setClickable. LinkMovementMethod makes
     * the anchor spans react to taps; without it the links would render but do nothing.
     */
    private void setLinkText(int viewId, @NonNull String text) {
        TextView textView = findViewById(viewId);
        textView.setClickable(true);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setText(htmlToSpanned(text));
    }

    /**
     * Sets the process-wide default locale and writes the same locale, with its layout direction,
     * into the base context's resource configuration, so later string lookups and right-to-left
     * languages follow it. lang is a language code such as "en", and the Locale is built from it
     * with no country.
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
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If no language was saved, the current default language is kept.
        SharedPreferences prefsLangLocale = getSharedPreferences("app_language_locale", MODE_PRIVATE);
        String codeLang = PrefUtils.getString(prefsLangLocale, "language_locale_code", Locale.getDefault().getLanguage());
        // The language has to be applied before setContentView, because the text of inflated views
        // is resolved while they are inflated.
        applyLanguage(codeLang);
        setContentView(R.layout.activity_about_section);
        Toolbar toolbar = findViewById(R.id.toolbar_about);
        setSupportActionBar(toolbar);
        // getSupportActionBar is null-checked because it only exists once the toolbar has been
        // installed above; the up flag shows the back affordance.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black_24dp);
        // Tapping the arrow finishes this activity and returns to whichever screen started it.
        toolbar.setNavigationOnClickListener(v -> finish());
        // Each call below fills one text view from the layout with one credit fragment, and "<br>"
        // splits a fragment into separate lines.
        setLinkText(R.id.android_support_libs, "<a href='https://developer.android.com/topic/libraries/support-library'>Android Support Libraries</a> and <a href='https://developer.android.com/jetpack/androidx'>AndroidX Library</a>." + "<br>" + "Licensed under the <a href='http://www.apache.org/licenses/LICENSE-2.0'>Apache License, Version 2.0</a>.");
        setLinkText(R.id.textView6, "<a href='https://github.com/jdoe-dev/ummalqura-calendar'>ummalqura-calendar</a>. Version: 1.1.9." + "<br>" + "By <a href='https://github.com/jdoe-dev'>Jordan Doe</a>" + "<br>" + "Licensed under the <a href='https://github.com/jdoe-dev/ummalqura-calendar/blob/master/LICENSE'>MIT License</a>.");
        setLinkText(R.id.textView9, "<a href='https://github.com/pkent-dev/MaterialShowcaseView'>MaterialShowcaseView</a>. Version: 1.3.4." + "<br>" + "By <a href='https://github.com/pkent-dev'>Pat Kent</a>" + "<br>" + "Licensed under the <a href='https://github.com/pkent-dev/MaterialShowcaseView#license'>Apache License, Version 2.0</a>.");
        setLinkText(R.id.textView456, "<a href='https://github.com/rlane-dev/ColorSeekBar'>ColorSeekBar</a>. Version: 1.7.5." + "<br>" + "By <a href='https://github.com/rlane-dev'>Robin Lane</a>" + "<br>" + "Licensed under the <a href='https://github.com/rlane-dev/ColorSeekBar#license'>WTFPL</a>.");
        setLinkText(R.id.material_stepper, "<a href='https://github.com/tmarsh-dev/MaterialStepperView'>MaterialStepperView</a>. Version: 0.2.4.2" + "<br>" + "By <a href='https://github.com/tmarsh-dev'>Taylor Marsh</a>" + "<br>" + "Licensed under the <a href='https://github.com/tmarsh-dev/MaterialStepperView#license'>MIT License</a>.");
        setLinkText(R.id.qiblq_lib, "<a href='https://github.com/cquinn-dev/hj-android-lib-qibla-direction'>hQiblaDirection</a>. Version: 0.2.2" + "<br>" + "By <a href='https://github.com/cquinn-dev'>Casey Quinn</a>" + "<br>" + "Licensed under the <a href='https://github.com/cquinn-dev/hj-android-lib-qibla-direction/blob/master/LICENSE.txt'>MIT License</a>.");
        setLinkText(R.id.imageLicense, "<a href='https://pixabay.com/illustrations/wintry-winter-abstract-background-1011476/'>Image</a> used in Customize screens as a wallpaper background is by <a href='https://pixabay.com/users/dhale-artist/'>Drew Hale</a> from <a href='https://pixabay.com/'>Pixabay</a>.");
        setLinkText(R.id.iconLicense, "Font Size <a href='https://www.onlinewebfonts.com/icon/490056'>Decrease</a>, <a href='https://www.onlinewebfonts.com/icon/490057'>Increase</a> & <a href='https://www.onlinewebfonts.com/icon/21228'>Wrench</a> icons is downloaded from <a href='http://www.onlinewebfonts.com'>oNline Web Fonts</a>, Licensed under <a href='https://creativecommons.org/licenses/by/3.0/'>CC BY 3.0</a>.");
        setLinkText(R.id.circle_image_view_license, "<a href='https://github.com/lgrant-dev/CircleImageView'>CircleImageView</a>. Version: 3.0.0." + "<br>" + "By <a href='https://github.com/lgrant-dev'>Lee Grant</a>" + "<br>" + "Licensed under the <a href='https://github.com/lgrant-dev/CircleImageView#license'>Apache License, Version 2.0</a>.");
        setLinkText(R.id.colorpicker, "<a href='https://github.com/avoss-dev/ColorPicker'>Color Picker</a>. Version: 1.1.0." + "<br>" + "By <a href='https://github.com/avoss-dev'>Avery Voss</a>" + "<br>" + "Licensed under the <a href='https://github.com/avoss-dev/ColorPicker#license'>Apache License, Version 2.0</a>.");
        setLinkText(R.id.color_seekbar, "<a href='https://developers.google.com/android/guides/overview'>Google Play Services</a>." + " Licensed under the <a href='http://www.apache.org/licenses/LICENSE-2.0'>Apache License, Version 2.0</a>.");
        setLinkText(R.id.expandable_lib, "<a href='https://github.com/kbrook-dev/ExpandableLayout'>Expandable Layout</a>. Version: 1.6.0." + "<br>" + "By <a href='https://github.com/kbrook-dev'>Kim Brook</a>" + "<br>" + " Licensed under the <a href='https://github.com/kbrook-dev/ExpandableLayout#license'>Apache License, Version 2.0</a>.");
        setLinkText(R.id.welcome_screen_freepik, "<a href='https://www.flaticon.com/free-icon/calendar_61469'>Calendar</a>, <a href='https://www.flaticon.com/free-icon/two-way-arrows_64496'>Two Way Arrows</a>, and <a href='https://www.flaticon.com/free-icon/calculator_263111'>Calculator</a> icons, which used in Bottom Navigation Bar, and <a href='https://www.flaticon.com/free-icon/water-glass_1864846'>Water Glass</a> with <a href='https://www.flaticon.com/free-icon/water-glass_1864846'>Date Fruit</a> clipart used in intro slide screen, and <a href='https://www.flaticon.com/free-icon/qibla-compass_84649'>Qibla compass</a> icon, all made by <a href='https://www.flaticon.com/authors/freepik'>Freepik</a> from <a href='https://www.flaticon.com'>www.flaticon.com</a>");
        setLinkText(R.id.welcome_screen_mosque, "<a href='https://www.svgrepo.com/svg/296581/calendar'>Calendar with crescent</a>, <a href='https://www.svgrepo.com/svg/227598/mosque-islam'>Mosque</a>, <a href='https://www.svgrepo.com/svg/227509/calendar-date'>Calendar with clock</a> and <a href='https://www.svgrepo.com/svg/21551/calculator'>Calculator</a>, Calendar with Arrows are made by editing <a href='https://www.svgrepo.com/svg/35011/calendar'>Calendar</a> and <a href='https://www.svgrepo.com/svg/300961/exchange'>Exchange</a>, and <a href='https://www.svgrepo.com/svg/40152/check'>Check</a> icons, which used in intro slide screen, all licensed under <a href='https://creativecommons.org/publicdomain/zero/1.0/deed.en'>CC0 License</a> and downloaded from <a href='https://www.svgrepo.com/'>https://www.svgrepo.com</a>.");

        TextView goToDis = findViewById(R.id.go_to_dis_activity);
        // Opens the terms and privacy screen on top of this one, leaving the about screen on the
        // back stack.
        goToDis.setOnClickListener(v -> {
            Intent intent = new Intent(AboutSection.this, TermAndPrivacyActivity.class);
            startActivity(intent);
        });
    }

}
