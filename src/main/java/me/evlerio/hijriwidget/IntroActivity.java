/*
 * Splash screen that applies the stored language and saves 40 under "version_number" in the
 * configure activity's preference file. It then sends update broadcasts to the three widget
 * providers so they redraw. After 300 ms it opens StartActivity if "is_intro_first_run" is set, or
 * WelcomeActivity otherwise, and finishes itself so back does not return here.
 */
package me.evlerio.hijriwidget;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

public class IntroActivity extends AppCompatActivity {

    SharedPreferences prefs;

    /**
     * This runs before setContentView, so the layout inflates with the chosen language and layout
     * direction.
     */
    private void setAppLocale(String lang) {
        Locale locale = new Locale(lang);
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

        SharedPreferences languagePrefs = getSharedPreferences("app_language_locale"
                , MODE_PRIVATE);
        String selectedLanguage = PrefUtils.getString(languagePrefs, "language_locale_code",
                Locale.getDefault().getLanguage());

        setAppLocale(selectedLanguage);
        setContentView(R.layout.activity_intro);

        prefs = getSharedPreferences("me.evlerio.hijriwidget.HijriAppWidgetConfigureActivity"
                , MODE_PRIVATE);
        PrefUtils.putInt(prefs, "version_number", 40);

        // The broadcasts carry no widget ids; HijriAppWidget.onReceive still redraws every placed
        // instance in the language just applied.
        Intent hijriIntent = new Intent(getApplicationContext(),
                HijriAppWidget.class).setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        sendBroadcast(hijriIntent);
        Intent salatIntent = new Intent(getApplicationContext(),
                SalatTimeWidget.class).setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        sendBroadcast(salatIntent);
        Intent analogIntent = new Intent(getApplicationContext(),
                AnalogHijriWidget.class).setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        sendBroadcast(analogIntent);

        Handler handler = new Handler();
        // The delayed task runs on this activity's thread, and the first-run flag is read when it
        // fires, not at creation.
        handler.postDelayed(() -> {

            if (PrefUtils.getBoolean(prefs, "is_intro_first_run", false)) {
                Intent activityIntent = new Intent(getApplicationContext(), StartActivity.class);
                startActivity(activityIntent);
            } else {
                Intent activityIntent = new Intent(getApplicationContext(), WelcomeActivity.class);
                startActivity(activityIntent);
            }
            finish();
        }, 300);
    }
}
