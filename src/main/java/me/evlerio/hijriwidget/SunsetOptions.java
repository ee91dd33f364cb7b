package me.evlerio.hijriwidget;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

/**
 * Lets the user choose how the location for sunset and prayer times is found: by GPS
 * (GpsActivity) or by entering it (LatActivity). Finishes with RESULT_OK once a location method
 * has been stored in "me.evlerio.hijriwidget.SunSet", so callers waiting for a result see it.
 */
public class SunsetOptions extends AppCompatActivity {

    private static final int REQUEST_LOCATION = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences localePrefs = getSharedPreferences("app_language_locale", MODE_PRIVATE);
        Locale locale = new Locale(PrefUtils.getString(localePrefs, "language_locale_code", Locale.getDefault().getLanguage()));
        Locale.setDefault(locale);
        Configuration config = getBaseContext().getResources().getConfiguration();
        config.setLayoutDirection(locale);
        config.setLocale(locale);
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

        setContentView(R.layout.activity_sunset_options);
        findViewById(R.id.sunset_gps_btn).setOnClickListener(v ->
                startActivityForResult(new Intent(this, GpsActivity.class), REQUEST_LOCATION));
        findViewById(R.id.sunset_manual_btn).setOnClickListener(v ->
                startActivityForResult(new Intent(this, LatActivity.class), REQUEST_LOCATION));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        SharedPreferences sunsetPrefs = getSharedPreferences("me.evlerio.hijriwidget.SunSet", MODE_PRIVATE);
        if (requestCode == REQUEST_LOCATION && PrefUtils.getBoolean(sunsetPrefs, "method_has_chosen", false)) {
            setResult(RESULT_OK);
            finish();
        }
    }
}
