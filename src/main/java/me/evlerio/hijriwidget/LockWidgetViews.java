/*
 * Builds the RemoteViews for two lock-screen widgets, a Hijri date-and-clock view and a
 * prayer-time view, and styles each one from its own SharedPreferences file. Each build method
 * creates a new RemoteViews, stores it in a static field, and sets colors and text. It then calls
 * its matching visibility method, which reads that static field instead of taking a parameter.
 * Because of this, a visibility method must only run after its build method has assigned the
 * field. Date strings come from WidgetDateFormatter, and next-prayer text, countdown and progress
 * come from PrayerTimeUtils.
 */
package me.evlerio.hijriwidget;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

class LockWidgetViews {
    /**
     * Holds the Hijri lock view most recently built by buildLockView. updateLockVisibility writes
     * into it, so it is replaced on every build.
     */
    private static RemoteViews lockRemoteViews;
    /**
     * Holds the view most recently built by buildSalatLockView. updateSalatLockVisibility writes
     * into it.
     */
    private static RemoteViews salatLockRemoteViews;

    static RemoteViews buildLockView(Context context) {
        lockRemoteViews = new RemoteViews(context.getPackageName(),
                R.layout.hijri_lockscreen_widget);
        SharedPreferences sp = context.getSharedPreferences("me.evlerio.hijriwidget.lockWidget",
                Context.MODE_PRIVATE);

        // The background color is applied to both the clock row and the date row so they form one
        // panel. It defaults to black, and the font color defaults to white.
        int backColor = PrefUtils.getInt(sp, "lock_back_color", Color.BLACK);
        lockRemoteViews.setInt(R.id.lock_whatch_lin, "setBackgroundColor", backColor);
        lockRemoteViews.setInt(R.id.lock_date_layout, "setBackgroundColor", backColor);

        // One font color is shared by the clock, the AM/PM label, the day name and both date
        // lines.
        int fontColor = PrefUtils.getInt(sp, "lock_font_color", Color.WHITE);
        lockRemoteViews.setTextViewText(R.id.lock_hijri_date,
                WidgetDateFormatter.formatHijriDateText(context));
        lockRemoteViews.setTextViewText(R.id.lock_gor_master,
                WidgetDateFormatter.formatCalendarDate(context));

        lockRemoteViews.setTextColor(R.id.lock_ambm_clock, fontColor);
        lockRemoteViews.setTextColor(R.id.lock_widgetClock, fontColor);
        lockRemoteViews.setTextColor(R.id.lock_day_name, fontColor);
        lockRemoteViews.setTextColor(R.id.lock_hijri_date, fontColor);
        lockRemoteViews.setTextColor(R.id.lock_gor_master, fontColor);

        // Runs last because it reads lockRemoteViews, which is assigned at the top of this method.
        // It overrides visibility, clock format and date-row gravity.
        updateLockVisibility(context);
        return lockRemoteViews;
    }

    static RemoteViews buildSalatLockView(Context context) {
        salatLockRemoteViews = new RemoteViews(context.getPackageName(),
                R.layout.salat_lockscreen_widget);
        SharedPreferences sp = context.getSharedPreferences("me.evlerio.hijriwidget.SalatTimeWidget",
                Context.MODE_PRIVATE);

        int backColor = PrefUtils.getInt(sp, "salat_lock_background_color", Color.BLACK);
        salatLockRemoteViews.setInt(R.id.s_lock_main_bg, "setBackgroundColor", backColor);

        int fontColor = PrefUtils.getInt(sp, "salat_lock_font_color", Color.WHITE);
        // The Hijri line here comes from DateText with all three flags false, not from
        // WidgetDateFormatter. So the lock-widget date layout preferences do not affect this view.
        salatLockRemoteViews.setTextViewText(R.id.s_lock_hijri_date,
                DateText.hijriText(context, false, false, false));
        // Shows element 1, then a comma, then element 0 of the array from getNextSalatDisplay. The
        // method is called once for each element.
        salatLockRemoteViews.setTextViewText(R.id.s_lock_next_salat,
                PrayerTimeUtils.getNextSalatDisplay(context)[1]
                        + ", " + PrayerTimeUtils.getNextSalatDisplay(context)[0]);
        salatLockRemoteViews.setTextViewText(R.id.s_lock_try_salat,
                PrayerTimeUtils.getTimeToNextPrayer(context));

        salatLockRemoteViews.setTextColor(R.id.s_lock_hijri_date, fontColor);
        salatLockRemoteViews.setTextColor(R.id.s_lock_time_tv, fontColor);
        salatLockRemoteViews.setTextColor(R.id.s_lock_am_pm, fontColor);
        salatLockRemoteViews.setTextColor(R.id.s_lock_next_salat, fontColor);
        salatLockRemoteViews.setTextColor(R.id.s_lock_try_salat, fontColor);

        // setColorFilter tints the three icons with the font color so they match the text.
        salatLockRemoteViews.setInt(R.id.s_lock_azan_time_iv, "setColorFilter", fontColor);
        salatLockRemoteViews.setInt(R.id.s_lock_countdown_iv, "setColorFilter", fontColor);
        salatLockRemoteViews.setInt(R.id.s_lock_refresh_iv, "setColorFilter", fontColor);

        // The progress bar value comes straight from getPrayerProgress.
        salatLockRemoteViews.setInt(R.id.s_lock_progress_widget, "setProgress",
                PrayerTimeUtils.getPrayerProgress(context));
        // Tapping the refresh icon fires the broadcast built by createRefreshIntent.
        salatLockRemoteViews.setOnClickPendingIntent(R.id.s_lock_refresh_iv, createRefreshIntent(context));

        // Must follow the assignment of salatLockRemoteViews at the top of this method.
        updateSalatLockVisibility(context);
        return salatLockRemoteViews;
    }

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT means repeated builds reuse one PendingIntent and
     * update it rather than creating new ones. On API 26 and above the explicit target is
     * BootReceiver, and below that it is UniversalReceiver. Both receive the same action string.
     */
    private static PendingIntent createRefreshIntent(Context context) {
        return PendingIntent.getBroadcast(context, 0,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? new Intent(context, BootReceiver.class)
                        .setAction("me.evlerio.hijriwidget.NOTIFICATION_UPDATE")
                        : new Intent(context, UniversalReceiver.class)
                        .setAction("me.evlerio.hijriwidget.NOTIFICATION_UPDATE"),
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static void updateSalatLockVisibility(Context context) {
        SharedPreferences sp = context.getSharedPreferences("me.evlerio.hijriwidget.SalatTimeWidget",
                Context.MODE_PRIVATE);

        // Each toggle maps true to VISIBLE and false to GONE, so a hidden view takes no space in
        // the layout.
        if (PrefUtils.getBoolean(sp, "salat_show_hijri_on_lock", true))
            salatLockRemoteViews.setViewVisibility(R.id.s_lock_hijri_date, View.VISIBLE);
        else
            salatLockRemoteViews.setViewVisibility(R.id.s_lock_hijri_date, View.GONE);

        if (PrefUtils.getBoolean(sp, "salat_l_show_watch", true))
            salatLockRemoteViews.setViewVisibility(R.id.s_lock_time_tv, View.VISIBLE);
        else
            salatLockRemoteViews.setViewVisibility(R.id.s_lock_time_tv, View.GONE);

        // TextClock uses format12Hour or format24Hour depending on the system setting. Setting
        // both to the same pattern makes the widget's own choice win. The "\n" in the pattern puts
        // hours and minutes on separate lines.
        if (PrefUtils.getBoolean(sp, "salat_l_show_24", false)) {
            salatLockRemoteViews.setCharSequence(R.id.s_lock_time_tv, "setFormat12Hour", "HH\nmm");
            salatLockRemoteViews.setCharSequence(R.id.s_lock_time_tv, "setFormat24Hour", "HH\nmm");
            salatLockRemoteViews.setViewVisibility(R.id.s_lock_am_pm, View.GONE);
        } else {
            // In 12-hour mode "hh" keeps a leading zero, so 9 o'clock shows as 09. The AM/PM label
            // appears only when salat_l_show_am_bm is true. In 24-hour mode it is always hidden.
            salatLockRemoteViews.setCharSequence(R.id.s_lock_time_tv, "setFormat12Hour", "hh\nmm");
            salatLockRemoteViews.setCharSequence(R.id.s_lock_time_tv, "setFormat24Hour", "hh\nmm");
            if (PrefUtils.getBoolean(sp, "salat_l_show_am_bm", false))
                salatLockRemoteViews.setViewVisibility(R.id.s_lock_am_pm, View.VISIBLE);
            else
                salatLockRemoteViews.setViewVisibility(R.id.s_lock_am_pm, View.GONE);
        }

        // A single preference shows or hides both the azan-time icon and the countdown icon
        // together.
        if (PrefUtils.getBoolean(sp, "salat_show_photo_on_lock", true)) {
            salatLockRemoteViews.setViewVisibility(R.id.s_lock_azan_time_iv, View.VISIBLE);
            salatLockRemoteViews.setViewVisibility(R.id.s_lock_countdown_iv, View.VISIBLE);
        } else {
            salatLockRemoteViews.setViewVisibility(R.id.s_lock_azan_time_iv, View.GONE);
            salatLockRemoteViews.setViewVisibility(R.id.s_lock_countdown_iv, View.GONE);
        }

        // When auto refresh is active, the manual refresh icons are hidden; otherwise they are
        // shown. The same flag also toggles s_refresh_iv.
        if (PrefUtils.getBoolean(sp, "salat_auto_refresh_is_active", false)) {
            salatLockRemoteViews.setViewVisibility(R.id.s_lock_refresh_iv, View.GONE);
            salatLockRemoteViews.setViewVisibility(R.id.s_refresh_iv, View.GONE);
        } else {
            salatLockRemoteViews.setViewVisibility(R.id.s_lock_refresh_iv, View.VISIBLE);
            salatLockRemoteViews.setViewVisibility(R.id.s_refresh_iv, View.VISIBLE);
        }
    }

    private static void updateLockVisibility(Context context) {
        SharedPreferences sp = context.getSharedPreferences("me.evlerio.hijriwidget.lockWidget",
                Context.MODE_PRIVATE);

        // The Gregorian line is shown by default and hidden when l_show_gor_date is false.
        if (PrefUtils.getBoolean(sp, "l_show_gor_date", true))
            lockRemoteViews.setViewVisibility(R.id.lock_gor_master, View.VISIBLE);
        else
            lockRemoteViews.setViewVisibility(R.id.lock_gor_master, View.GONE);

        // With the clock shown, the date layout sits to its side, aligned to the start and
        // centered vertically. With the clock hidden, the date layout is centered on both axes.
        if (PrefUtils.getBoolean(sp, "l_show_watch", true)) {
            lockRemoteViews.setViewVisibility(R.id.lock_whatch_lin, View.VISIBLE);
            lockRemoteViews.setInt(R.id.lock_date_layout, "setHorizontalGravity",
                    android.view.Gravity.START);
            lockRemoteViews.setInt(R.id.lock_date_layout, "setVerticalGravity",
                    android.view.Gravity.CENTER_VERTICAL);
        } else {
            lockRemoteViews.setViewVisibility(R.id.lock_whatch_lin, View.GONE);
            lockRemoteViews.setInt(R.id.lock_date_layout, "setGravity", android.view.Gravity.CENTER);
        }

        if (PrefUtils.getBoolean(sp, "l_show_day_name", true))
            lockRemoteViews.setViewVisibility(R.id.lock_day_name, View.VISIBLE);
        else
            lockRemoteViews.setViewVisibility(R.id.lock_day_name, View.GONE);

        // Both TextClock patterns are set alike so the preference overrides the system 24-hour
        // setting. "h:mm" drops the leading zero, so 9:05 stays 9:05. The AM/PM label can appear
        // only in 12-hour mode, and only when l_show_am_bm is true.
        if (PrefUtils.getBoolean(sp, "l_show_24", false)) {
            lockRemoteViews.setCharSequence(R.id.lock_widgetClock, "setFormat12Hour", "HH:mm");
            lockRemoteViews.setCharSequence(R.id.lock_widgetClock, "setFormat24Hour", "HH:mm");
            lockRemoteViews.setViewVisibility(R.id.lock_ambm_clock, View.GONE);
        } else {
            lockRemoteViews.setCharSequence(R.id.lock_widgetClock, "setFormat12Hour", "h:mm");
            lockRemoteViews.setCharSequence(R.id.lock_widgetClock, "setFormat24Hour", "h:mm");
            if (PrefUtils.getBoolean(sp, "l_show_am_bm", false))
                lockRemoteViews.setViewVisibility(R.id.lock_ambm_clock, View.VISIBLE);
            else
                lockRemoteViews.setViewVisibility(R.id.lock_ambm_clock, View.GONE);
        }
    }

}
