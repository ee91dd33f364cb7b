/*
 * Drives the analog Hijri home-screen widget. buildViews turns stored preferences into
 * RemoteViews: it shows or hides the Gregorian date and the weekday, fills the three text views
 * and wires two taps, one to this widget's configuration screen and one to the system alarms
 * screen. Every redraw first re-arms a refresh, at sunset or at midnight depending on the
 * "is_sunset_activated" flag, and applies the saved app language. The configuration activity
 * writes the display flags into the same preferences file read here.
 */
package me.evlerio.hijriwidget;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.provider.AlarmClock;
import android.view.View;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;

import java.util.Locale;

public class AnalogHijriWidget extends AppWidgetProvider {

    /**
     * A static form of the language switch that works on whatever context the widget callback
     * supplies. It changes the JVM default locale and that context's resource configuration,
     * including its layout direction.
     */
    static void applyLanguage(Context context, String lang) {
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        Configuration config = context.getResources().getConfiguration();
        config.setLayoutDirection(locale);
        config.setLocale(locale);
        context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
    }

    @NonNull
    @SuppressLint({"InlinedApi", "UnspecifiedImmutableFlag"})
    private static PendingIntent
    createConfigPendingIntent(@NonNull Context context, int appWidgetId) {
        Intent intent = new Intent(context, AnalogHijriWidgetConfigureActivity.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // NEW_TASK is needed because the configuration screen is started from the widget, outside
        // any activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // A distinct data URI keeps a separate pending intent for each widget
        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
        // Intent.toUri writes int extras into the URI, so the widget id is part of the data and
        // request code 0 can be shared by every widget. FLAG_CANCEL_CURRENT drops an earlier
        // pending intent for the same widget and creates a new one.
        return PendingIntent.getActivity
                (context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    @NonNull
    @SuppressLint({"InlinedApi", "UnspecifiedImmutableFlag"})
    private static PendingIntent
    createAlarmPendingIntent(@NonNull Context context) {
        // Every widget gets an identical intent here, so FLAG_UPDATE_CURRENT reuses one shared
        // pending intent instead of creating one per widget.
        Intent intent = new Intent(AlarmClock.ACTION_SHOW_ALARMS);
        return PendingIntent.getActivity
                (context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @SuppressLint("UnspecifiedImmutableFlag")
    @NonNull
    private static RemoteViews buildViews(int appWidgetId, @NonNull Context context) {
        SharedPreferences prefs = context.getSharedPreferences(
                "me.evlerio.hijriwidget.HijriAppWidgetConfigureActivity", Context.MODE_PRIVATE);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.analog_hijri_widget);
        // Both flags default to true, so a widget shows the Gregorian date and the weekday until
        // the configuration screen saves otherwise. GONE also frees the row's space.
        boolean showGreDate = PrefUtils.getBoolean(prefs, "analog_show_gre_date", true);
        if (showGreDate) {
            views.setViewVisibility(R.id.analog_gre, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.analog_gre, View.GONE);
        }
        boolean showDayName = PrefUtils.getBoolean(prefs, "analog_show_day_name", true);
        if (showDayName) {
            views.setViewVisibility(R.id.analog_day_name, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.analog_day_name, View.GONE);
        }
        // Tapping the Hijri date text reopens this widget's configuration, and tapping the logo
        // opens the alarms list.
        views.setOnClickPendingIntent(R.id.analog_hijri, createConfigPendingIntent(context, appWidgetId));

        views.setOnClickPendingIntent(R.id.analog_logo, createAlarmPendingIntent(context));
        String hijriDate = DateText.hijriText(context, false, false, true);
        views.setTextViewText(R.id.analog_hijri, hijriDate);

        String dayName = HijriDateHelper.getWeekdayName(context);
        views.setTextViewText(R.id.analog_day_name, dayName);
        views.setTextViewText(R.id.analog_gre, DateText.gregorianText(context, false, true));
        return views;
    }

    static void updateWidget(@NonNull Context context, @NonNull AppWidgetManager
            appWidgetManager, int appWidgetId) {
        SharedPreferences sunSetPrefs = context.getSharedPreferences("me.evlerio.hijriwidget.SunSet", Context.MODE_PRIVATE);
        // With the flag true the sunset refresh is armed. Otherwise, including when the flag was
        // never stored, the midnight refresh is armed.
        boolean isSunsetActivated = PrefUtils.getBoolean(sunSetPrefs, "is_sunset_activated", false);
        if (isSunsetActivated) {
            HijriDateHelper.scheduleSunsetUpdate(true, "AnalogHijri", context);
        } else {
            HijriDateHelper.scheduleMidnightUpdate(true, "AnalogHijri", context);
        }
        SharedPreferences prefsLangLocale = context.getSharedPreferences("app_language_locale", Context.MODE_PRIVATE);
        String codeLang = PrefUtils.getString(prefsLangLocale, "language_locale_code", Locale.getDefault().getLanguage());
        // The language is applied before buildViews, so resources read while building follow the
        // saved language.
        applyLanguage(context, codeLang);
        final RemoteViews views = buildViews(appWidgetId, context);
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // Passing false to both cancels the midnight refresh and the sunset refresh.
        HijriDateHelper.scheduleMidnightUpdate(false, "AnalogHijri", context);
        HijriDateHelper.scheduleSunsetUpdate(false, "AnalogHijri", context);
    }

    @Override
    public void onEnabled(Context context) {
        // Runs when the first instance is placed. It arms the same refresh choice as updateWidget,
        // without drawing anything.
        SharedPreferences sunSetPrefs = context.getSharedPreferences("me.evlerio.hijriwidget.SunSet", Context.MODE_PRIVATE);
        boolean isSunsetActivated = PrefUtils.getBoolean(sunSetPrefs, "is_sunset_activated", false);
        if (isSunsetActivated) {
            HijriDateHelper.scheduleSunsetUpdate(true, "AnalogHijri", context);
        } else {
            HijriDateHelper.scheduleMidnightUpdate(true, "AnalogHijri", context);
        }
    }

    @Override
    public void onReceive(@NonNull Context context, Intent intent) {
        // super dispatches to onUpdate, onDeleted or onEnabled first. While a widget remains, the
        // code below then re-arms a schedule, also right after onDeleted cancelled both.
        super.onReceive(context, intent);
        AppWidgetManager man = AppWidgetManager.getInstance(context);
        int[] ids = man.getAppWidgetIds(new ComponentName(context, AnalogHijriWidget.class));
        // With no widget left, as after the last one is removed, nothing is re-armed or redrawn.
        if (ids.length == 0) {
            return;
        }

        SharedPreferences sunSetPrefs = context.getSharedPreferences("me.evlerio.hijriwidget.SunSet", Context.MODE_PRIVATE);
        boolean isSunsetActivated = PrefUtils.getBoolean(sunSetPrefs, "is_sunset_activated", false);

        if (isSunsetActivated) {
            HijriDateHelper.scheduleSunsetUpdate(true, "AnalogHijri", context);
        } else {
            HijriDateHelper.scheduleMidnightUpdate(true, "AnalogHijri", context);
        }

        SharedPreferences prefsLangLocale = context.getSharedPreferences("app_language_locale", Context.MODE_PRIVATE);
        for (int id : ids) {
            // Every id gets the same stored language, applied again before that id's views are
            // built.
            String codeLang = PrefUtils.getString(prefsLangLocale, "language_locale_code", Locale.getDefault().getLanguage());
            applyLanguage(context, codeLang);
            man.notifyAppWidgetViewDataChanged(id, R.id.analog_hijri);
            man.notifyAppWidgetViewDataChanged(id, R.id.analog_day_name);
            man.notifyAppWidgetViewDataChanged(id, R.id.analog_gre);
            // Each instance is rebuilt in full and replaces its previous views. For an update
            // broadcast this follows onUpdate, so each listed instance is drawn twice.
            RemoteViews views = buildViews(id, context);
            man.updateAppWidget(id, views);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId);
        }
    }
}
