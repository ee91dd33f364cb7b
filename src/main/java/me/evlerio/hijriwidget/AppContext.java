/*
 * Runs once when the app process starts, before any activity or widget callback. It applies the
 * saved language and sets the app-wide night mode from the stored "new_night_mode" value.
 */
package me.evlerio.hijriwidget;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;

import androidx.appcompat.app.AppCompatDelegate;

import java.util.Locale;

public class AppContext extends Application {

    private void applyLanguage(String lang) {
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        Configuration config = getBaseContext().getResources().getConfiguration();
        config.setLayoutDirection(locale);
        config.setLocale(locale);
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

    }

    @Override
    public void onCreate() {
        super.onCreate();
        SharedPreferences prefsLangLocale = getSharedPreferences("app_language_locale", MODE_PRIVATE);
        String codeLang = PrefUtils.getString(prefsLangLocale, "language_locale_code", Locale.getDefault().getLanguage());
        applyLanguage(codeLang);
        SharedPreferences prefs = getSharedPreferences("me.evlerio.hijriwidget.HijriAppWidgetConfigureActivity", MODE_PRIVATE);
        int nightMode = PrefUtils.getInt(prefs, "new_night_mode", 0);
        // 0, the default, follows the system setting on API 29 and up and battery saver below
        // that; 2 forces dark; any other value, such as 1, forces light.
        if (nightMode == 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
            } else {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY);
            }
        } else if (nightMode == 2) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }
    }
}
