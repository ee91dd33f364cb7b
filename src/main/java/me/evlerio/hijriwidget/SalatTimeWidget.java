/*
 * Runs a home-screen widget that shows the Hijri date, the next prayer with the time left until
 * it, a clock and a progress bar, styled from settings kept in a preferences file named after this
 * class. createRemoteViews fills the layout from those settings and from helper classes, then
 * applyVisibility shows or hides parts and sets the clock format. onUpdate and onReceive push the
 * built views to each placed widget, re-arm the prayer alarm, and arm a minute alarm when auto
 * refresh is on; onDeleted cancels both alarms. The stored app language is applied to the process
 * around each push.
 */
package me.evlerio.hijriwidget;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.widget.RemoteViews;

import java.util.Locale;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;

public class SalatTimeWidget extends AppWidgetProvider {



    /**
     * Sets both the process default locale and the context's resource configuration, including
     * layout direction, to the given language code. Because the default changes too, later calls
     * that fall back to Locale.getDefault().getLanguage() get the language applied last.
     */
    static void applyLanguage(Context context, String locale) {
        Locale myLocale = new Locale(locale);
        Locale.setDefault(myLocale);
        Configuration configuration = context.getResources().getConfiguration();
        configuration.setLayoutDirection(myLocale);
        configuration.setLocale(myLocale);
        context.getResources().updateConfiguration(configuration, context.getResources().getDisplayMetrics());
    }

    /**
     * Opens the system alarm list. All four pending intents here use request code 0, but their
     * intents differ in action or target, so they do not replace one another.
     */
    private static PendingIntent createAlarmsIntent(Context context) {
        Intent alarmsIntent = new Intent(android.provider.AlarmClock.ACTION_SHOW_ALARMS);
        return PendingIntent.getActivity(context, 0 /* no requestCode */,
                alarmsIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Builds a new RemoteViews on every call. Colors default to a black background with white text
     * when no setting is stored.
     */
    static RemoteViews createRemoteViews(Context context) {

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.salat_time_widget);
        SharedPreferences widget_sharedPreferences = context.getSharedPreferences(SalatTimeWidget.class.getName(), Context.MODE_PRIVATE);

        int background_color = PrefUtils.getInt(widget_sharedPreferences, "salat_widget_background_color", Color.BLACK);
        int font_color = PrefUtils.getInt(widget_sharedPreferences, "salat_widget_font_color", Color.WHITE);

            remoteViews.setInt(R.id.s_main_bg, "setBackgroundColor", background_color);


            remoteViews.setTextViewText(R.id.s_hijri_date, DateText.hijriText(context, false, false, false));


            // Shows element 1 of the next-prayer array, a comma, then element 0.
            remoteViews.setTextViewText(R.id.s_next_salat, PrayerTimeUtils.getNextSalatDisplayWidget(context)[1] + ", " + PrayerTimeUtils.getNextSalatDisplayWidget(context)[0]);

                remoteViews.setTextViewText(R.id.s_am_pm, HijriDateHelper.getAmPm());

            remoteViews.setTextViewText(R.id.s_try_salat, PrayerTimeUtils.getTimeToNextPrayer(context));

            // The one font color is used for every text view, including the clock, and for the
            // icon tints below, so a single setting restyles the whole widget.
            remoteViews.setTextColor(R.id.s_hijri_date, font_color);
            remoteViews.setTextColor(R.id.s_time_tv, font_color);
            remoteViews.setTextColor(R.id.s_am_pm, font_color);
            remoteViews.setTextColor(R.id.s_next_salat, font_color);
            remoteViews.setTextColor(R.id.s_try_salat, font_color);

            remoteViews.setInt(R.id.s_azan_time_iv, "setColorFilter", font_color);
            remoteViews.setInt(R.id.s_countdown_iv, "setColorFilter", font_color);
            remoteViews.setInt(R.id.s_refresh_iv, "setColorFilter", font_color);
            remoteViews.setInt(R.id.s_progress_widget, "setProgress", PrayerTimeUtils.getPrayerProgress(context));

            // updateWidget sets these same four click targets again, so a change to one target has
            // to be made in both places.
            remoteViews.setOnClickPendingIntent(R.id.s_refresh_iv, createUpdateIntent(context));
            remoteViews.setOnClickPendingIntent(R.id.s_next_salat, createSalatFragmentIntent(context));
            remoteViews.setOnClickPendingIntent(R.id.s_try_salat, createOptionsIntent(context));

            remoteViews.setOnClickPendingIntent(R.id.s_time_tv, createAlarmsIntent(context));




        // Visibility and the clock format are applied after the content, on the same views object.
        applyVisibility(remoteViews, context);
        return remoteViews;
    }

    private static  PendingIntent  createOptionsIntent(Context context) {
        // Pick intent
        Intent config = new Intent(context, SalatTimeWidgetOptions.class);
        return PendingIntent.getActivity(context,
                0, config, PendingIntent.FLAG_UPDATE_CURRENT);
    }


    /**
     * Launches the start activity with the "salat_fragment" extra set to true, for that activity
     * to read.
     */
    private static PendingIntent createSalatFragmentIntent(Context context) {

        // Pick intent
        Intent salatFragmentIntent = new Intent(context, StartActivity.class);
        salatFragmentIntent.putExtra("salat_fragment", true);

        return PendingIntent.getActivity(context,
                0, salatFragmentIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Checks the running-services list for RestartSalatService by class name. It is only called
     * from onDeleted on versions below Android O.
     */
    private boolean isServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (RestartSalatService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sends an explicit update broadcast to this provider without widget ids. The redraw comes
     * from the code after super.onReceive, which runs for any broadcast and updates every placed
     * widget.
     */
    private static PendingIntent createUpdateIntent(Context context) {
        Intent updateIntent = new Intent(context, SalatTimeWidget.class)
                .setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

        return PendingIntent.getBroadcast(context, 0, updateIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Defaults when a key is absent: Hijri date shown, clock shown, 12-hour mode, AM/PM hidden,
     * icons shown, auto refresh off.
     */
    private static void applyVisibility(RemoteViews remoteViews, Context context) {

            SharedPreferences widgetSharedPreferences = context.getSharedPreferences(SalatTimeWidget.class.getName(), Context.MODE_PRIVATE);

            if (PrefUtils.getBoolean(widgetSharedPreferences, "salat_show_hijri_on_widget", true))
                remoteViews.setViewVisibility(R.id.s_hijri_date, VISIBLE);
            else
                remoteViews.setViewVisibility(R.id.s_hijri_date, GONE);


            if (PrefUtils.getBoolean(widgetSharedPreferences, "salat_widget_show_watch", true))
                remoteViews.setViewVisibility(R.id.s_time_tv, VISIBLE);
            else
                remoteViews.setViewVisibility(R.id.s_time_tv, GONE);


            if (PrefUtils.getBoolean(widgetSharedPreferences, "salat_widget_show_24", false)){

                // Both setters get the same pattern, so the device's 24-hour setting has no
                // effect. For example, 14:05 shows as "14" over "05".
                remoteViews.setCharSequence(R.id.s_time_tv, "setFormat12Hour", "HH\nmm");
                remoteViews.setCharSequence(R.id.s_time_tv, "setFormat24Hour", "HH\nmm");
                remoteViews.setViewVisibility(R.id.s_am_pm , GONE);
            }
            else {
                // 12-hour pattern: 14:05 shows as "02" over "05", and only the AM/PM view below
                // can tell the two halves of the day apart.
                remoteViews.setCharSequence(R.id.s_time_tv, "setFormat12Hour", "hh\nmm");
                remoteViews.setCharSequence(R.id.s_time_tv, "setFormat24Hour", "hh\nmm");
                // The key is spelled "am_bm" and is read only in 12-hour mode. In 24-hour mode
                // AM/PM is always hidden.
                if (PrefUtils.getBoolean(widgetSharedPreferences, "salat_widget_show_am_bm", false))
                    remoteViews.setViewVisibility(R.id.s_am_pm , VISIBLE);
                else
                    remoteViews.setViewVisibility(R.id.s_am_pm , GONE);
            }


            if (PrefUtils.getBoolean(widgetSharedPreferences, "salat_show_photo_on_widget", true)) {
                remoteViews.setViewVisibility(R.id.s_azan_time_iv, VISIBLE);
                remoteViews.setViewVisibility(R.id.s_countdown_iv, VISIBLE);
            }
            else{
                remoteViews.setViewVisibility(R.id.s_azan_time_iv, GONE);
                remoteViews.setViewVisibility(R.id.s_countdown_iv, GONE);
            }


            // The refresh and lock icons appear only while auto refresh is off, which is the same
            // setting that decides whether the minute alarm is armed.
            if (PrefUtils.getBoolean(widgetSharedPreferences, "salat_auto_refresh_is_active", false)) {
                remoteViews.setViewVisibility(R.id.s_refresh_iv, GONE);
                remoteViews.setViewVisibility(R.id.s_lock_refresh_iv, GONE);
            } else {
                remoteViews.setViewVisibility(R.id.s_refresh_iv, VISIBLE);
                remoteViews.setViewVisibility(R.id.s_lock_refresh_iv, VISIBLE);
            }

    }


    /**
     * Arms alarms, resets click targets, applies the stored language and then pushes the views.
     * The views were built before the language was applied here, so the language affects later
     * builds rather than this one.
     */
    private static void updateWidget(RemoteViews remoteViews, AppWidgetManager appWidgetManager, int appWidgetId, Context context) {

        SharedPreferences widgetSharedPreferences = context.getSharedPreferences(SalatTimeWidget.class.getName(), Context.MODE_PRIVATE);


        // The "salatWidget" tag is the same one onDeleted passes with false to cancel. Keep the
        // tags identical so the cancel matches the arm.
        PrayerTimeUtils.setPrayerAlarm(true, "salatWidget", context);

        if (PrefUtils.getBoolean(widgetSharedPreferences, "salat_auto_refresh_is_active", false)) {
            PrayerTimeUtils.setMinuteUpdateAlarm(true, "salatWidget", context);
        }


        remoteViews.setOnClickPendingIntent(R.id.s_time_tv, createAlarmsIntent(context));
        remoteViews.setOnClickPendingIntent(R.id.s_try_salat, createOptionsIntent(context));
        remoteViews.setOnClickPendingIntent(R.id.s_next_salat, createSalatFragmentIntent(context));
        remoteViews.setOnClickPendingIntent(R.id.s_refresh_iv, createUpdateIntent(context));


        SharedPreferences languageSp = context.getSharedPreferences("app_language_locale", Context.MODE_PRIVATE);

        String language = PrefUtils.getString(languageSp, "language_locale_code", Locale.getDefault().getLanguage());

        applyLanguage(context, language);

        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);



    }



    /**
     * Every id gets the same content because all settings are shared by every instance, not stored
     * per widget id.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        for (int appWidgetId: appWidgetIds) {

            RemoteViews remoteViews = createRemoteViews(context);
            updateWidget(remoteViews, appWidgetManager, appWidgetId,context);
        }

    }

    /**
     * Called when any widget instance is removed, not only the last one. Both alarms are cancelled
     * here. If getAppWidgetIds still reports widgets afterwards, the code after super.onReceive
     * arms them again on the same broadcast.
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {

        // The service is stopped only below Android O, and only if the running-services scan finds
        // it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            if (isServiceRunning(context)) {
                context.stopService(new Intent(context, RestartSalatService.class));
            }
        }

        PrayerTimeUtils.setPrayerAlarm(false, "salatWidget", context);
        PrayerTimeUtils.setMinuteUpdateAlarm(false, "salatWidget", context);
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class turns the standard widget broadcasts into onUpdate and onDeleted calls.
        // While a widget is placed, everything below then runs for every broadcast this provider
        // gets, including the refresh tap and the alarms.
        super.onReceive(context, intent);
        ComponentName widgetName = new ComponentName(context, SalatTimeWidget.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(widgetName);
        // With no widget left, as after the last one is removed, nothing is re-armed or redrawn.
        if (appWidgetIds.length == 0) {
            return;
        }

        // This is the same preferences file that createRemoteViews and applyVisibility read.
        SharedPreferences sp = context.getSharedPreferences(SalatTimeWidget.class.getName(), Context.MODE_PRIVATE);

        // Re-arming on every broadcast means a prayer alarm that fires here schedules the next
        // one.
        PrayerTimeUtils.setPrayerAlarm(true,"salatWidget",context);

        if (PrefUtils.getBoolean(sp, "salat_auto_refresh_is_active", false)) {
            PrayerTimeUtils.setMinuteUpdateAlarm(true,"salatWidget",context);
        }

        SharedPreferences languageSp = context.getSharedPreferences("app_language_locale", Context.MODE_PRIVATE);

        for (int appWidgetId : appWidgetIds) {
            // The language is applied before the views are built in this loop, so their texts use
            // the stored language.
            applyLanguage(context, PrefUtils.getString(languageSp, "language_locale_code", Locale.getDefault().getLanguage()));
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.s_hijri_date);
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.s_next_salat);
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.s_try_salat);
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.s_progress_widget);
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.s_am_pm);

            // A complete new view set replaces the widget's previous views rather than patching
            // them.
            RemoteViews remoteViews = createRemoteViews(context);
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
        }
    }
}
