/*
 * Draws a home-screen widget with the Hijri date, Gregorian date, weekday, clock and AM/PM marker,
 * and pushes it through AppWidgetManager. buildViews assembles each render and is also called by
 * the configure activity. There are three entry points: onUpdate builds the views and passes them
 * to updateWidget; onReceive runs on every broadcast and, after the base dispatch, rebuilds all
 * placed instances; onAppWidgetOptionsChanged records a size class and redraws. Before renders,
 * the language code stored in "app_language_locale" is applied to the process-wide default locale
 * and to the resources.
 */
package me.evlerio.hijriwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.provider.AlarmClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.RemoteViews;

import java.util.Locale;

/**
 * Widget provider. Every render rebuilds the whole RemoteViews from three preference files.
 * "HijriWidget" supplies the size, "HijriAppWidgetConfigureActivity" the visibility, and
 * "me.evlerio.hijriwidget" the colors and font. Each render also re-arms either the sunset or the
 * midnight update.
 */
public class HijriAppWidget extends AppWidgetProvider {

    /**
     * Switches the process default Locale and this context's resource configuration, including
     * layout direction, to the given code. Later Locale.getDefault calls and resource lookups then
     * follow it. When no code is stored, callers pass the current default language, so the locale
     * is reset to itself.
     */
    static void setAppLanguage(Context context, String lang) {
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        Configuration config = context.getResources().getConfiguration();
        config.setLayoutDirection(locale);
        config.setLocale(locale);
        context.getResources().updateConfiguration(config,
                context.getResources().getDisplayMetrics());
    }

    /**
     * Builds the click target on the Hijri date, opening the configure activity in a new task with
     * the widget id as an extra. FLAG_CANCEL_CURRENT cancels any earlier matching PendingIntent,
     * so each render issues a fresh one for that widget.
     */
    private static PendingIntent createConfigPendingIntent(Context context, int id) {
        Intent configIntent = new Intent(context, HijriAppWidgetConfigureActivity.class);
        configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        configIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The intent's own URI as data keeps the PendingIntent distinct per widget id
        configIntent.setData(Uri.parse(configIntent.toUri(Intent.URI_INTENT_SCHEME)));

        return PendingIntent.getActivity(context, 0, configIntent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    // Pending intent to launch alarm clock
    private static PendingIntent createAlarmPendingIntent(Context context) {
        // A single PendingIntent is shared by every widget; FLAG_UPDATE_CURRENT reuses the
        // existing one instead of creating another.
        Intent intentAlarm = new Intent(AlarmClock.ACTION_SHOW_ALARMS);
        return PendingIntent.getActivity(context, 0, intentAlarm, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * With nothing stored, the background is 0, which is fully transparent ARGB, and all five text
     * views get opaque white 0xFFFFFFFF. One text color is used for every view.
     */
    private static void applyTextColors(RemoteViews views, Context context) {
        SharedPreferences prefs = context.getSharedPreferences("me.evlerio.hijriwidget", Context.MODE_PRIVATE);
        views.setInt(R.id.main_layout, "setBackgroundColor",
                PrefUtils.getInt(prefs, "new_back_color_t_", 0));
        int textColor = PrefUtils.getInt(prefs, "new_clock_color", 0xFFFFFFFF);
        views.setTextColor(R.id.hijri_date, textColor);
        views.setTextColor(R.id.widgetClock, textColor);
        views.setTextColor(R.id.day_name, textColor);
        views.setTextColor(R.id.gor_master, textColor);
        views.setTextColor(R.id.ambm_clock, textColor);
    }

    private static void applyLargeTextSizes(RemoteViews views, Context context) {
        SharedPreferences prefs = context.getSharedPreferences("me.evlerio.hijriwidget", Context.MODE_PRIVATE);

        // This is extra pixels added to each dimension resource; getDimension already returns
        // pixels, hence COMPLEX_UNIT_PX. If day_large resolved to 48px and 4 were stored, the
        // Hijri date would be drawn at 52px. The default 0 keeps the resource size, and a negative
        // value shrinks the text.
        float fontSize = PrefUtils.getFloat(prefs, "new_font_size", 0);

        views.setTextViewTextSize(R.id.hijri_date, TypedValue.COMPLEX_UNIT_PX
                , (context.getResources().getDimension(R.dimen.day_large) + fontSize));
        views.setTextViewTextSize(R.id.widgetClock, TypedValue.COMPLEX_UNIT_PX
                , (context.getResources().getDimension(R.dimen.watch_large) + fontSize));
        views.setTextViewTextSize(R.id.day_name, TypedValue.COMPLEX_UNIT_PX
                , (context.getResources().getDimension(R.dimen.day_large) + fontSize));
        views.setTextViewTextSize(R.id.gor_master, TypedValue.COMPLEX_UNIT_PX
                , (context.getResources().getDimension(R.dimen.day_large) + fontSize));
        views.setTextViewTextSize(R.id.ambm_clock, TypedValue.COMPLEX_UNIT_PX
                , (context.getResources().getDimension(R.dimen.day_large) + fontSize));
    }

    /**
     * Mirrors applyLargeTextSizes but uses the day and watch dimensions of the small layout;
     * buildViews picks one of the two by the "isLarge" flag.
     */
    private static void applyTextSizes(RemoteViews views, Context context) {
        SharedPreferences prefs = context.getSharedPreferences("me.evlerio.hijriwidget", Context.MODE_PRIVATE);

        float fontSize = PrefUtils.getFloat(prefs, "new_font_size", 0);

        views.setTextViewTextSize(R.id.hijri_date, TypedValue.COMPLEX_UNIT_PX
                , (context.getResources().getDimension(R.dimen.day) + fontSize));
        views.setTextViewTextSize(R.id.widgetClock, TypedValue.COMPLEX_UNIT_PX
                , (context.getResources().getDimension(R.dimen.watch) + fontSize));
        views.setTextViewTextSize(R.id.day_name, TypedValue.COMPLEX_UNIT_PX
                , (context.getResources().getDimension(R.dimen.day) + fontSize));
        views.setTextViewTextSize(R.id.gor_master, TypedValue.COMPLEX_UNIT_PX
                , (context.getResources().getDimension(R.dimen.day) + fontSize));
        views.setTextViewTextSize(R.id.ambm_clock, TypedValue.COMPLEX_UNIT_PX
                , (context.getResources().getDimension(R.dimen.day) + fontSize));
    }

    /**
     * Reads the flags written by the configure activity. Each default here equals the default that
     * activity shows on first load, so an unconfigured widget matches the untouched settings
     * screen.
     */
    private static void applyVisibility(RemoteViews views, Context context) {
        SharedPreferences prefs = context.getSharedPreferences(
                "me.evlerio.hijriwidget.HijriAppWidgetConfigureActivity", Context.MODE_PRIVATE);

        if (PrefUtils.getBoolean(prefs, "appwidget_", true)) {
            views.setViewVisibility(R.id.gor_master, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.gor_master, View.GONE);
        }
        // When the clock row is hidden, the date column is centered both ways. When it is shown,
        // the date column is start-aligned and vertically centered beside it.
        if (PrefUtils.getBoolean(prefs, "appwidget9_", true)) {
            views.setViewVisibility(R.id.whatch_lin, View.VISIBLE);
            views.setInt(R.id.date_day_layout, "setHorizontalGravity", Gravity.START);
            views.setInt(R.id.date_day_layout, "setVerticalGravity", Gravity.CENTER_VERTICAL);
        } else {
            views.setViewVisibility(R.id.whatch_lin, View.GONE);
            views.setInt(R.id.date_day_layout, "setGravity", Gravity.CENTER);
        }

        if (PrefUtils.getBoolean(prefs, "show_day_name", true)) {
            views.setViewVisibility(R.id.day_name, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.day_name, View.GONE);
        }

        // Both format patterns get the same string, so the clock ignores the device's 12/24-hour
        // setting: at 14:05, "HH:mm" shows 14:05 and "h:mm" shows 2:05. The separate AM/PM view
        // appears only in 12-hour mode with "show_am_bm" on.
        if (PrefUtils.getBoolean(prefs, "format_24", false)) {
            views.setCharSequence(R.id.widgetClock, "setFormat12Hour", "HH:mm");
            views.setCharSequence(R.id.widgetClock, "setFormat24Hour", "HH:mm");
            views.setViewVisibility(R.id.ambm_clock, View.GONE);
        } else {
            views.setCharSequence(R.id.widgetClock, "setFormat12Hour", "h:mm");
            views.setCharSequence(R.id.widgetClock, "setFormat24Hour", "h:mm");
            if (PrefUtils.getBoolean(prefs, "show_am_bm", false)) {
                views.setViewVisibility(R.id.ambm_clock, View.VISIBLE);
            } else {
                views.setViewVisibility(R.id.ambm_clock, View.GONE);
            }
        }
    }

    /**
     * Creates the full view tree for one render. appWidgetId is used only for the config click
     * target; layout, text, colors and visibility come from files shared by all instances. When
     * "isLarge" was never stored, the large layout is used.
     */
    static RemoteViews buildViews(int appWidgetId, Context context) {
        RemoteViews views;
        SharedPreferences sizePrefs = context.getSharedPreferences("me.evlerio.hijriwidget.HijriWidget"
                , Context.MODE_PRIVATE);

        if (PrefUtils.getBoolean(sizePrefs, "isLarge", true)) {
            views = new RemoteViews(context.getPackageName(), R.layout.hijri_app_widget_large);
            applyLargeTextSizes(views, context);
        } else {
            views = new RemoteViews(context.getPackageName(), R.layout.hijri_app_widget);
            applyTextSizes(views, context);
        }

        // Create an intent to launch alarm clock
        views.setOnClickPendingIntent(R.id.widgetClock, createAlarmPendingIntent(context));
        // Create an intent to launch config
        views.setOnClickPendingIntent(R.id.hijri_date, createConfigPendingIntent(context, appWidgetId));
        // Data text
        views.setTextViewText(R.id.hijri_date, DateText.hijriText(context, true, false, false));
        // These texts are computed once per build and stay fixed until the next render; the clock
        // view gets format patterns instead of text in applyVisibility.
        views.setTextViewText(R.id.gor_master, DateText.gregorianText(context, false, false));
        views.setTextViewText(R.id.day_name, HijriDateHelper.getWeekdayName(context));
        views.setTextViewText(R.id.ambm_clock, HijriDateHelper.getAmPm());
        // Apply visibility from config prefs
        applyVisibility(views, context);
        // Apply text, and bg colors from pref
        applyTextColors(views, context);

        return views;
    }

    /**
     * Re-arms exactly one refresh: sunset when "is_sunset_activated" is on in the SunSet file,
     * otherwise midnight. The flag defaults to off, which gives midnight.
     */
    private static void updateWidget(RemoteViews views, final AppWidgetManager appWidgetManager, final int appWidgetId, Context context) {
        SharedPreferences prefs = context.getSharedPreferences("me.evlerio.hijriwidget.SunSet", Context.MODE_PRIVATE);
        if (PrefUtils.getBoolean(prefs, "is_sunset_activated", false)) {
            HijriDateHelper.scheduleSunsetUpdate(Boolean.TRUE, "HijriAppWidget", context);
        } else {
            HijriDateHelper.scheduleMidnightUpdate(Boolean.TRUE, "HijriAppWidget", context);
        }

        applyVisibility(views, context);

        SharedPreferences languagePrefs = context.getSharedPreferences("app_language_locale"
                , Context.MODE_PRIVATE);
        String selectedLanguage = PrefUtils.getString(languagePrefs, "language_locale_code",
                Locale.getDefault().getLanguage());
        setAppLanguage(context, selectedLanguage);
        // Notify the manager that the widget has been changed
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * The threshold is in the dp units of OPTION_APPWIDGET_MIN_HEIGHT: 121 is large, while exactly
     * 120 or 110 is small.
     */
    private static boolean isLargeSize(int minHeight) {
        return minHeight > 120;
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager,
                                          int appWidgetId, Bundle newOptions) {
        // Reads the current options from the manager instead of newOptions; only the minimum
        // height decides the layout.
        Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
        int minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);

        boolean isLarge = isLargeSize(minHeight);
        SharedPreferences prefs = context.getSharedPreferences("me.evlerio.hijriwidget.HijriWidget", Context.MODE_PRIVATE);
        // One key serves all instances, so the most recently resized widget decides which layout
        // every widget gets on later renders.
        PrefUtils.putBoolean(prefs, "isLarge", isLarge);

        SharedPreferences languagePrefs = context.getSharedPreferences("app_language_locale"
                , Context.MODE_PRIVATE);
        String selectedLanguage = PrefUtils.getString(languagePrefs, "language_locale_code",
                Locale.getDefault().getLanguage());
        setAppLanguage(context, selectedLanguage);
        appWidgetManager.updateAppWidget(appWidgetId, buildViews(appWidgetId, context));
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // Runs from super.onReceive. Both alarms are cancelled on any deletion, and the rest of
        // onReceive then re-arms one of them while a widget remains.
        HijriDateHelper.scheduleMidnightUpdate(Boolean.FALSE, "HijriAppWidget", context);
        HijriDateHelper.scheduleSunsetUpdate(Boolean.FALSE, "HijriAppWidget", context);
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // super.onReceive first dispatches to onUpdate, onDeleted or onAppWidgetOptionsChanged for
        // their actions. So a new size flag or cancelled alarms are already in place before the
        // redraw below, which runs for every broadcast, including update broadcasts sent without
        // widget ids.
        super.onReceive(context, intent);
        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, HijriAppWidget.class));
        // With no widget left, as after the last one is removed, nothing is re-armed or redrawn.
        if (appWidgetIds.length == 0) {
            return;
        }
        // Uses the same choice as updateWidget; after onDeleted has cancelled both alarms, this
        // re-arms one for the widgets still placed.
        SharedPreferences prefs = context.getSharedPreferences("me.evlerio.hijriwidget.SunSet", Context.MODE_PRIVATE);
        if (PrefUtils.getBoolean(prefs, "is_sunset_activated", false)) {
            HijriDateHelper.scheduleSunsetUpdate(Boolean.TRUE, "HijriAppWidget", context);
        } else {
            HijriDateHelper.scheduleMidnightUpdate(Boolean.TRUE, "HijriAppWidget", context);
        }

        final SharedPreferences languagePrefs = context.getSharedPreferences("app_language_locale"
                , Context.MODE_PRIVATE);

        // The language is reapplied before each build so the date texts and layout direction
        // follow the stored choice.
        for (int appWidgetId : appWidgetIds) {
            String selectedLanguage = PrefUtils.getString(languagePrefs, "language_locale_code",
                    Locale.getDefault().getLanguage());
            setAppLanguage(context, selectedLanguage);

            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.gor_master);
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.hijri_date);
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.day_name);
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.ambm_clock);
            appWidgetManager.updateAppWidget(appWidgetId, buildViews(appWidgetId, context));
        }
    }

    @Override
    public void onUpdate(final Context context, final AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Each listed id is built and then pushed through updateWidget, which also re-arms the
        // refresh alarm once per id.
        for (int appWidgetId : appWidgetIds) {
            RemoteViews views = buildViews(appWidgetId, context);
            updateWidget(views, appWidgetManager, appWidgetId, context);
        }
    }

}
