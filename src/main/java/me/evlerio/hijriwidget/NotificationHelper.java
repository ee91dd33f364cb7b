/*
 * Posts and removes the ongoing notifications that carry the lock-screen widget layouts for the
 * Hijri date and for the salat widget. showLockNotification registers a channel through
 * createChannel and builds the RemoteViews from LockWidgetViews. It posts them under a fixed ID
 * chosen by widget kind and by whether show_widget_on_lock_and_notification asks for default or
 * minimum importance. cancelNotifications removes both IDs of one kind. Below Android O, where
 * notification channels do not exist, every call here does nothing.
 */
package me.evlerio.hijriwidget;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import java.util.Calendar;
import java.util.Objects;

class NotificationHelper {

    /**
     * Registers a silent channel with no sound, vibration, lights or badge. Its public lock-screen
     * visibility lets the custom view show on a secure lock screen. Returns the manager so the
     * caller can post on it. NotificationChannel needs API 26, so every call site checks the SDK
     * level first. A missing notification service throws NullPointerException from requireNonNull.
     */
    private static NotificationManager createChannel(Context context, String channelId, String channelName, int importance) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        channel.setSound(null,null);
        channel.setShowBadge(false);
        channel.enableLights(false);
        channel.setLightColor(Color.GREEN);
        channel.enableVibration(false);
        Objects.requireNonNull(notificationManager).createNotificationChannel(channel);
        return notificationManager;
    }

    /**
     * Removes both IDs of one widget kind: true clears the salat pair 147 and 369, false clears
     * the Hijri pair 741 and 963. Both are cancelled because which of the pair is showing depends
     * on the preference at the time it was posted.
     */
    static void cancelNotifications(Context context, boolean canceledSalatLockWidget) {
        if (canceledSalatLockWidget) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                Objects.requireNonNull(notificationManager).cancel(147);
                Objects.requireNonNull(notificationManager).cancel(369);
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                Objects.requireNonNull(notificationManager).cancel(741);
                Objects.requireNonNull(notificationManager).cancel(963);
            }
        }
    }

    /**
     * Posts the ongoing notification for one widget kind. Posting again with the same ID replaces
     * the existing notification in place rather than adding a second one.
     */
    static void showLockNotification(Context context, boolean isSalatWidget) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (isSalatWidget) {
                SharedPreferences lockWidgetPref = context.getSharedPreferences("me.evlerio.hijriwidget.lockWidget", Context.MODE_PRIVATE);
                // Defaults to true, so with no saved choice the notification goes to the
                // default-importance channel under ID 147 (741 in the Hijri branch). False uses
                // the minimum-importance channel under ID 369 (963).
                boolean showSalatWidgetOnNotification = PrefUtils.getBoolean(lockWidgetPref, "show_widget_on_lock_and_notification", true);
                if (showSalatWidgetOnNotification) {
                    // Salat and Hijri share the same two channel IDs and pass different channel
                    // names when registering them.
                    NotificationManager manager = createChannel(context, "me.evlerio.hijriwidget.channel.id", context.getString(R.string.salat_lock_ch_name), NotificationManager.IMPORTANCE_DEFAULT);
                    RemoteViews smallSalatNotificationLayout = LockWidgetViews.buildSalatLockView(context);
                    NotificationCompat.Builder salatNotificationBuilder = new NotificationCompat.Builder(context, "me.evlerio.hijriwidget.channel.id");
                    salatNotificationBuilder.setCustomContentView(smallSalatNotificationLayout);
                    salatNotificationBuilder.setContentTitle("Salat widget");
                    salatNotificationBuilder.setContentText(context.getString(R.string.alert_lock_msg));
                    salatNotificationBuilder.setSmallIcon(R.drawable.minarat);
                    // Ongoing with auto-cancel off, so tapping does not remove it and removal is
                    // left to cancelNotifications.
                    salatNotificationBuilder.setOngoing(true);
                    salatNotificationBuilder.setAutoCancel(false);
                    salatNotificationBuilder.setWhen(Calendar.getInstance().getTimeInMillis() + 1000L);
                    manager.notify(147, salatNotificationBuilder.build());
                } else {
                    // Minimum-importance salat notification posted under its own ID, 369, which
                    // cancelNotifications(context, true) also clears.
                    NotificationManager salatWidgetmanager = createChannel(context, "me.evlerio.hijriwidget.channel.two.id", context.getString(R.string.salat_lock_ch_name), NotificationManager.IMPORTANCE_MIN);
                    RemoteViews salatLockView = LockWidgetViews.buildSalatLockView(context);
                    NotificationCompat.Builder salatNotificationBuilder = new NotificationCompat.Builder(context, "me.evlerio.hijriwidget.channel.two.id");
                    salatNotificationBuilder.setCustomContentView(salatLockView);
                    salatNotificationBuilder.setContentTitle("Salat widget");
                    salatNotificationBuilder.setContentText(context.getString(R.string.alert_lock_msg));
                    salatNotificationBuilder.setSmallIcon(R.drawable.minarat);
                    salatNotificationBuilder.setOngoing(true);
                    salatNotificationBuilder.setAutoCancel(false);
                    salatNotificationBuilder.setWhen(Calendar.getInstance().getTimeInMillis() + 1000L);
                    salatWidgetmanager.notify(369, salatNotificationBuilder.build());
                }
            } else {
                SharedPreferences lockWidgetPref = context.getSharedPreferences("me.evlerio.hijriwidget.lockWidget", Context.MODE_PRIVATE);
                boolean showWidgetOnNotification = PrefUtils.getBoolean(lockWidgetPref, "show_widget_on_lock_and_notification", true);
                if (showWidgetOnNotification) {
                    // Hijri counterpart of the salat branch, titled with the app name, using the
                    // app logo as icon and posted under ID 741.
                    NotificationManager manager = createChannel(context, "me.evlerio.hijriwidget.channel.id", context.getString(R.string.hijri_lock_ch_name), NotificationManager.IMPORTANCE_DEFAULT);
                    RemoteViews smallNotificationLayout = LockWidgetViews.buildLockView(context);
                    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "me.evlerio.hijriwidget.channel.id");
                    notificationBuilder.setCustomContentView(smallNotificationLayout);
                    notificationBuilder.setContentTitle(context.getString(R.string.app_name));
                    notificationBuilder.setContentText(context.getString(R.string.alert_lock_msg));
                    notificationBuilder.setSmallIcon(R.mipmap.ic_logo);
                    notificationBuilder.setOngoing(true);
                    notificationBuilder.setAutoCancel(false);
                    notificationBuilder.setWhen(Calendar.getInstance().getTimeInMillis());
                    manager.notify(741, notificationBuilder.build());
                } else {
                    // Minimum-importance Hijri notification under ID 963, cleared by
                    // cancelNotifications(context, false).
                    NotificationManager widgetmanager = createChannel(context, "me.evlerio.hijriwidget.channel.two.id", context.getString(R.string.hijri_lock_ch_name), NotificationManager.IMPORTANCE_MIN);
                    RemoteViews lockView = LockWidgetViews.buildLockView(context);
                    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "me.evlerio.hijriwidget.channel.two.id");
                    notificationBuilder.setCustomContentView(lockView);
                    notificationBuilder.setContentTitle(context.getString(R.string.app_name));
                    notificationBuilder.setContentText(context.getString(R.string.alert_lock_msg));
                    notificationBuilder.setSmallIcon(R.mipmap.ic_logo);
                    notificationBuilder.setOngoing(true);
                    notificationBuilder.setAutoCancel(false);
                    notificationBuilder.setWhen(Calendar.getInstance().getTimeInMillis());
                    widgetmanager.notify(963, notificationBuilder.build());
                }
            }
        }
    }
}
