/*
 * Re-arms the app's alarms and posts or cancels its notifications in response to system broadcasts
 * and to the app's own alarm actions. onReceive does all the work, and only on API 26 (Android
 * 8.0) and later; on older versions it does nothing. A set of system actions (boot, time, date,
 * timezone or locale change, package replaced, reboot) sets a restart flag that re-arms every
 * scheduled alarm. Each app action re-arms its own alarm and then posts its notification through
 * one of three private builders. Every decision reads a boolean from one of several
 * SharedPreferences files, so the settings screens control behaviour here only through those keys.
 */
package me.evlerio.hijriwidget;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.Calendar;
import java.util.Objects;

/**
 * Stateless receiver: every call re-reads preferences and rebuilds channels and notifications from
 * scratch, so nothing carries over between broadcasts.
 */
public class BootReceiver extends BroadcastReceiver {

    /**
     * Posts the next-prayer notification when enabled and cancels it otherwise. It uses ID 9547;
     * updateLastThirdNotification uses 9548, so neither replaces or cancels the other.
     */
    private static void updateAzanNotification(Context context, boolean enabled) {

        // The raw resource URI serves as both the channel sound (API 26 and later) and the builder
        // sound (older versions).
        Uri sound = Uri.parse("android.resource://"+ context.getPackageName() + "/"+ R.raw.azan);

        // A channel can only be created on API 26 and later. Recreating an existing channel ID
        // updates only its name and description, so the sound and other settings stay as they were
        // on first creation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationChannel mChannel = new NotificationChannel("me.evlerio.hijriwidget.channel.three.id", context.getString(R.string.azan_channel_name), NotificationManager.IMPORTANCE_DEFAULT);

            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            mChannel.setSound(null, null);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.setLightColor(Color.GREEN);
            mChannel.enableVibration(false);
            // This second setSound call replaces the null set above, so the channel ends up with
            // the raw azan sound.
            mChannel.setSound(sound, null);

            // requireNonNull throws NullPointerException if the system returns no
            // NotificationManager, instead of failing later inside the call.
            Objects.requireNonNull(mNotificationManager).createNotificationChannel(mChannel);

        }

        Intent notificationIntent = new Intent(context, StartActivity.class);
        // The boolean extra tells StartActivity which screen to show when the notification is
        // tapped.
        notificationIntent.putExtra("salat_fragment", true);
        // Request code 3364 matches updateLastThirdNotification, and both intents target the same
        // activity. The system therefore treats them as one PendingIntent, and FLAG_UPDATE_CURRENT
        // makes whichever was built last decide the extras that both notifications deliver.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 3364, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Index 5 repeats Fajr, so indexes 0 and 5 both show Fajr. Any index from
        // getNextPrayerIndex outside 0 to 5 would throw ArrayIndexOutOfBoundsException.
        String[] salatNames = new String[6];
        salatNames[0] = context.getString(R.string.fajr);
        salatNames[1] = context.getString(R.string.dhuhr);
        salatNames[2] = context.getString(R.string.asr);
        salatNames[3] = context.getString(R.string.maghrib);
        salatNames[4] = context.getString(R.string.isha);
        salatNames[5] = context.getString(R.string.fajr);

        // Uses the device's current local day when the notification is built. For example, on a
        // Friday the Dhuhr slot (index 1) reads Jumah instead.
        Calendar calendar = Calendar.getInstance();
        int day = calendar.get(Calendar.DAY_OF_WEEK);
        if (day == Calendar.FRIDAY){
            salatNames[1] = context.getString(R.string.jumah);
        }

        NotificationCompat.Builder mNotifyBuilder;

        // The text is body + prayer name + body2 concatenated. setDefaults(0) turns off the
        // default sound, vibration and lights. The later setSound call replaces
        // DEFAULT_NOTIFICATION_URI, so on versions before API 26 the raw sound plays; from API 26
        // the channel's sound is used.
        mNotifyBuilder = new NotificationCompat.Builder(context,"me.evlerio.hijriwidget.channel.three.id")
                .setSmallIcon(R.drawable.minarate_alarm)
                .setContentTitle(context.getString(R.string.athan_notificatin_title))
                .setContentText(context.getString(R.string.athan_notificatin_body) + salatNames[PrayerTimeUtils.getNextPrayerIndex(context)] + context.getString(R.string.athan_notificatin_body2))
                .setDefaults(0)
                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setSound(sound);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // A fixed ID of 9547 means each post replaces the previous azan notification, and cancel
        // removes it whether or not it is showing.
        if (enabled){
            notificationManager.notify(9547, mNotifyBuilder.build());
        } else {
            notificationManager.cancel(9547);
        }

    }
    /**
     * Posts or cancels one fasting reminder on a shared channel. notificationID keeps reminders
     * apart: Arafah 854, Ashora 629, Shawal 153, white days 562, Monday 953, Thursday 959.
     * Different reminders can therefore be shown at once, and cancelling one leaves the others.
     * All work, including the cancel, sits inside the API 26 check.
     */
    private void updateFastingReminder(Context context, String msg, boolean enabled, int notificationID) {

        Uri sound = Uri.parse("android.resource://"+ context.getPackageName() + "/"+ R.raw.fasting);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationChannel mChannel = new NotificationChannel("me.evlerio.hijriwidget.channel.fast.id", context.getString(R.string.fast_channel_name), NotificationManager.IMPORTANCE_DEFAULT);

            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            mChannel.setSound(null, null);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.setLightColor(Color.GREEN);
            mChannel.enableVibration(false);
            mChannel.setSound(sound, null);

            Objects.requireNonNull(mNotificationManager).createNotificationChannel(mChannel);

            Intent notificationIntent = new Intent(context, StartActivity.class);
            // Request code 0 and no flags: every fasting reminder shares this one PendingIntent,
            // which carries no extras and opens StartActivity's default screen.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
            NotificationCompat.Builder mNotifyBuilder;

            // Same builder settings as the azan notification except the icon and title. The
            // caller-supplied msg becomes the body, and the last setSound wins.
            mNotifyBuilder = new NotificationCompat.Builder(context,"me.evlerio.hijriwidget.channel.fast.id")
                    .setSmallIcon(R.drawable.minarat)
                    .setContentTitle(context.getString(R.string.fast_notificatin_reminder))
                    .setContentText(msg)
                    .setDefaults(0)
                    .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .setSound(sound);

            mNotifyBuilder.build().flags |= Notification.FLAG_AUTO_CANCEL;

            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

            if (enabled){
                // build() creates a new Notification, which gets its auto-cancel behaviour from
                // setAutoCancel(true) on the builder.
                notificationManager.notify(notificationID, mNotifyBuilder.build());
            } else {
                notificationManager.cancel(notificationID);
            }

        }

    }

    /**
     * Same shape as updateAzanNotification, on its own channel and notification ID but with the
     * same PendingIntent request code.
     */
    private static void updateLastThirdNotification(Context context, boolean enabled) {

        // Reuses the azan raw sound rather than a separate resource.
        Uri sound = Uri.parse("android.resource://"+ context.getPackageName() + "/"+ R.raw.azan);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // The channel's user-visible name is the same string as the notification title.
            NotificationChannel mChannel = new NotificationChannel("me.evlerio.hijriwidget.channel.last.id",
                    context.getString(R.string.last_third_title),
                    NotificationManager.IMPORTANCE_DEFAULT);

            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            mChannel.setSound(null, null);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.setLightColor(Color.GREEN);
            mChannel.enableVibration(false);
            mChannel.setSound(sound, null);

            Objects.requireNonNull(mNotificationManager).createNotificationChannel(mChannel);

        }

        // This intent has no extras. Through the shared request code 3364 and FLAG_UPDATE_CURRENT,
        // it also clears the salat_fragment extra on the azan notification's PendingIntent when
        // built after it.
        Intent notificationIntent = new Intent(context, StartActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 3364, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mNotifyBuilder;

        mNotifyBuilder = new NotificationCompat.Builder(context,"me.evlerio.hijriwidget.channel.last.id")
                .setSmallIcon(R.drawable.minarate_alarm)
                .setContentTitle(context.getString(R.string.last_third_title))
                .setContentText(context.getString(R.string.last_third_notificatin_body))
                .setDefaults(0)
                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setSound(sound);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        if (enabled){
            // ID 9548 differs from the azan ID 9547, so both notifications can be shown together.
            notificationManager.notify(9548, mNotifyBuilder.build());
        } else {
            notificationManager.cancel(9548);
        }

    }
    /**
     * Blocks run in source order. Lock-widget and salat-lock scheduling run for every action.
     * Alarm re-arming runs for a matching app action or a restart. Notification posting runs only
     * for the exact app action. Within one broadcast, the alarm for a fasting action is therefore
     * re-armed before its reminder is posted.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // True for any of these nine action strings. App actions leave it false, so they touch
            // only their own alarms and notifications.
            boolean restart = Objects.equals(intent.getAction(), "android.intent.action.TIME_SET")
                    || Objects.equals(intent.getAction(), "android.intent.action.TIMEZONE_CHANGED")
                    || Objects.equals(intent.getAction(), "android.intent.action.DATE_CHANGED")
                    || Objects.equals(intent.getAction(), "android.intent.action.BOOT_COMPLETED")
                    || Objects.equals(intent.getAction(), "android.intent.action.QUICKBOOT_POWERON")
                    || Objects.equals(intent.getAction(), "android.intent.action.MY_PACKAGE_REPLACED")
                    || Objects.equals(intent.getAction(), "android.intent.action.LOCALE_CHANGED")
                    || Objects.equals(intent.getAction(), "android.intent.action.ACTION_BOOT_COMPLETED")
                    || Objects.equals(intent.getAction(), "android.intent.action.REBOOT");

            // Preference file names are fixed strings and must match those used by the screens
            // that write the keys; a mismatch silently reads the default false.
            SharedPreferences widgetPrefs = context.getSharedPreferences("me.evlerio.hijriwidget.HijriAppWidgetConfigureActivity", Context.MODE_PRIVATE);
            SharedPreferences salatPrefs = context.getSharedPreferences("me.evlerio.hijriwidget.SalatTimeWidget", Context.MODE_PRIVATE);
            // Not gated by restart, so every broadcast this receiver gets, including each app
            // alarm firing, re-schedules the widget update and re-posts the lock notification.
            boolean isLockActive = PrefUtils.getBoolean(widgetPrefs, "is_widget_lock_active", false);
            if (isLockActive){
                SharedPreferences sunsetPrefs = context.getSharedPreferences("me.evlerio.hijriwidget.SunSet", Context.MODE_PRIVATE);
                boolean isSunsetActive = PrefUtils.getBoolean(sunsetPrefs, "is_sunset_activated", false);
                // Exactly one of the two schedules is requested: sunset when is_sunset_activated
                // is true, midnight otherwise.
                if (isSunsetActive){
                    HijriDateHelper.scheduleSunsetUpdate(true, "BootReceiver", context);
                } else {
                    HijriDateHelper.scheduleMidnightUpdate(true, "BootReceiver", context);
                }
                NotificationHelper.showLockNotification(context, false);
            }

            boolean isSalatLockActive = PrefUtils.getBoolean(salatPrefs, "is_salat_lock_active", false);
            if (isSalatLockActive){
                // The minute-update alarm is armed only when both the salat lock and auto-refresh
                // are on. Nothing here clears it when auto-refresh is off.
                PrayerTimeUtils.setPrayerAlarm(true, "BootReceiver", context);
                boolean isMinuteUpdateActive = PrefUtils.getBoolean(salatPrefs, "salat_auto_refresh_is_active", false);
                if (isMinuteUpdateActive) {
                    PrayerTimeUtils.setMinuteUpdateAlarm(true, "BootReceiver", context);
                }
                NotificationHelper.showLockNotification(context, true);
            }

            // Passes the salat_notification_active value straight through, so a restart with the
            // setting off clears the next-salat alarm rather than leaving it armed.
            if (Objects.equals(intent.getAction(), "me.evlerio.hijriwidget.START_NEXT_SALAT_NOTIFICATION") || restart){
                boolean isNextSalat = PrefUtils.getBoolean(salatPrefs, "salat_notification_active", false);
                if (isNextSalat){
                    SunnahFastingFragment.setNextSalatAlarm(true, context);
                } else {
                    SunnahFastingFragment.setNextSalatAlarm(false, context);
                }
            }

            // Same pattern for the last-third alarm, keyed on night_last_third_pray.
            if (Objects.equals(intent.getAction(), "me.evlerio.hijriwidget.START_LAST_THIRD_SALAT") || restart){
                boolean isLastThird = PrefUtils.getBoolean(salatPrefs, "night_last_third_pray", false);
                if (isLastThird){
                    SunnahFastingFragment.scheduleLastThirdAlarm(true, context);
                } else {
                    SunnahFastingFragment.scheduleLastThirdAlarm(false, context);
                }
            }

            // Reads the same salat_notification_active key as the block above but only posts or
            // cancels the notification. Restart never triggers it, so no azan notification is
            // posted at boot.
            if (Objects.equals(intent.getAction(), "me.evlerio.hijriwidget.START_AZAN_NOTIFICATION")){
                boolean isNextSalat = PrefUtils.getBoolean(salatPrefs, "salat_notification_active", false);
                if (isNextSalat){
                    updateAzanNotification(context, true);
                } else {
                    updateAzanNotification(context, false);
                }
            }

            SharedPreferences fastingPrefs = context.getSharedPreferences("me.evlerio.hijriwidget.FastingReminders", Context.MODE_PRIVATE);

            // The two branches pass identical arguments apart from the enabled flag, so disabling
            // targets the same action and code that enabling armed.
            if (Objects.equals(intent.getAction(), "me.evlerio.hijriwidget.FASTING_ARAFAH") || restart){
                boolean isArafahEnabled = PrefUtils.getBoolean(fastingPrefs, "arafah_fasting", false);
                if (isArafahEnabled) {
                    SunnahFastingFragment.scheduleFastingAlarm(true, 11, 8, context, "me.evlerio.hijriwidget.FASTING_ARAFAH", 384);
                } else {
                    SunnahFastingFragment.scheduleFastingAlarm(false, 11, 8, context, "me.evlerio.hijriwidget.FASTING_ARAFAH", 384);
                }
            }

            // Ashora uses its own preference key, action and code 485, with the same arm-or-clear
            // pattern as Arafah.
            if (Objects.equals(intent.getAction(), "me.evlerio.hijriwidget.FASTING_ASHORA") || restart){
                boolean isEnabled = PrefUtils.getBoolean(fastingPrefs, "ashora_fasting", false);
                if (isEnabled) {
                    SunnahFastingFragment.scheduleFastingAlarm(true, 0, 9, context, "me.evlerio.hijriwidget.FASTING_ASHORA", 485);
                } else {
                    SunnahFastingFragment.scheduleFastingAlarm(false, 0, 9, context, "me.evlerio.hijriwidget.FASTING_ASHORA", 485);
                }
            }

            // Shawal uses its own preference key, action and code 215.
            if (Objects.equals(intent.getAction(), "me.evlerio.hijriwidget.FASTING_SHAWAL") || restart){
                boolean isEnabled = PrefUtils.getBoolean(fastingPrefs, "shawal_fasting", false);
                if (isEnabled) {
                    SunnahFastingFragment.scheduleFastingAlarm(true, 9, 9, context, "me.evlerio.hijriwidget.FASTING_SHAWAL", 215);
                } else {
                    SunnahFastingFragment.scheduleFastingAlarm(false, 9, 9, context, "me.evlerio.hijriwidget.FASTING_SHAWAL", 215);
                }
            }

            // White days use a dedicated scheduler instead of scheduleFastingAlarm and take no
            // numeric arguments here.
            if (Objects.equals(intent.getAction(), "me.evlerio.hijriwidget.FASTING_WHITE") || restart){
                boolean isEnabled = PrefUtils.getBoolean(fastingPrefs, "white_fasting", false);
                if (isEnabled) {
                    SunnahFastingFragment.scheduleWhiteDaysAlarm(true, context);
                } else {
                    SunnahFastingFragment.scheduleWhiteDaysAlarm(false, context);
                }
            }

            // Monday and Thursday share the monday_fasting key. Either action, or a restart,
            // re-arms or clears both weekly alarms together: code 214 with 1 for Monday and 216
            // with 4 for Thursday.
            if (Objects.equals(intent.getAction(), "me.evlerio.hijriwidget.FASTING_THURSDAY") ||
                    Objects.equals(intent.getAction(), "me.evlerio.hijriwidget.FASTING_MONDAY") || restart){
                boolean isEnabled = PrefUtils.getBoolean(fastingPrefs, "monday_fasting", false);
                if (isEnabled) {
                    SunnahFastingFragment.scheduleWeeklyFastingAlarm(true, context,"me.evlerio.hijriwidget.FASTING_MONDAY", 214, 1);
                    SunnahFastingFragment.scheduleWeeklyFastingAlarm(true, context,"me.evlerio.hijriwidget.FASTING_THURSDAY", 216, 4);
                } else {
                    SunnahFastingFragment.scheduleWeeklyFastingAlarm(false, context,"me.evlerio.hijriwidget.FASTING_MONDAY", 214, 1);
                    SunnahFastingFragment.scheduleWeeklyFastingAlarm(false, context,"me.evlerio.hijriwidget.FASTING_THURSDAY", 216, 4);
                }
            }

            // Reached only for the exact Arafah action, after the block at 258 has already
            // re-armed the next Arafah alarm for the same broadcast.
            if (Objects.equals(intent.getAction(), "me.evlerio.hijriwidget.FASTING_ARAFAH")){
                boolean isArafahEnabled = PrefUtils.getBoolean(fastingPrefs, "arafah_fasting", false);
                if (isArafahEnabled) {
                    updateFastingReminder(context, context.getString(R.string.rem_fasting_arafah_text), true, 854);
                } else {
                    updateFastingReminder(context, context.getString(R.string.rem_fasting_arafah_text), false , 854);
                }
            }

            // Reached after the block at 238 has re-armed the last-third alarm, then posts or
            // cancels notification 9548.
            if (Objects.equals(intent.getAction(), "me.evlerio.hijriwidget.START_LAST_THIRD_SALAT")){
                boolean isLastThirdPrayer = PrefUtils.getBoolean(salatPrefs, "night_last_third_pray", false);
                if (isLastThirdPrayer){
                    updateLastThirdNotification(context, true);
                } else {
                    updateLastThirdNotification(context, false);
                }
            }

            // Ashora reminder uses ID 629. With the preference off, it cancels any shown Ashora
            // reminder.
            if (Objects.equals(intent.getAction(), "me.evlerio.hijriwidget.FASTING_ASHORA")){
                boolean isAshoraEnabled = PrefUtils.getBoolean(fastingPrefs, "ashora_fasting", false);
                if (isAshoraEnabled) {
                    updateFastingReminder(context, context.getString(R.string.rem_fasting_ashora_text), true, 629);
                } else {
                    updateFastingReminder(context, context.getString(R.string.rem_fasting_ashora_text), false, 629);
                }
            }

            if (Objects.equals(intent.getAction(), "me.evlerio.hijriwidget.FASTING_SHAWAL")){
                boolean isShawalEnabled = PrefUtils.getBoolean(fastingPrefs, "shawal_fasting", false);
                if (isShawalEnabled) {
                    updateFastingReminder(context, context.getString(R.string.rem_fasting_shawal_text), true, 153);
                } else {
                    updateFastingReminder(context, context.getString(R.string.rem_fasting_shawal_text), false, 153);
                }
            }

            // Unlike Arafah, Ashora and Shawal, nothing is posted or cancelled here when the
            // preference is off. When it is on, a Hijri month number of 9 cancels reminder 562
            // instead of posting it.
            if (Objects.equals(intent.getAction(), "me.evlerio.hijriwidget.FASTING_WHITE")){
                boolean isWhiteEnabled = PrefUtils.getBoolean(fastingPrefs, "white_fasting", false);
                if (isWhiteEnabled){
                    int month = HijriDateHelper.getHijriMonthNumber(context);
                    if (month != 9) {
                        updateFastingReminder(context, context.getString(R.string.rem_fasting_white_text), true, 562);
                    } else {
                        updateFastingReminder(context, context.getString(R.string.rem_fasting_white_text), false, 562);
                    }
                }
            }

            // Same month-9 rule as white days, with reminder ID 953.
            if (Objects.equals(intent.getAction(), "me.evlerio.hijriwidget.FASTING_MONDAY")){
                boolean isMondayEnabled = PrefUtils.getBoolean(fastingPrefs, "monday_fasting", false);
                if (isMondayEnabled){
                    int month = HijriDateHelper.getHijriMonthNumber(context);
                    if (month != 9) {
                        updateFastingReminder(context, context.getString(R.string.rem_fasting_monday_text), true, 953);
                    } else {
                        updateFastingReminder(context, context.getString(R.string.rem_fasting_monday_text), false, 953);
                    }
                }
            }

            if (Objects.equals(intent.getAction(), "me.evlerio.hijriwidget.FASTING_THURSDAY")){
                // Reads monday_fasting, the same key that controls both weekly alarms at 296, so
                // one setting governs both the Thursday and Monday reminders.
                boolean isThursdayEnabled = PrefUtils.getBoolean(fastingPrefs, "monday_fasting", false);
                if (isThursdayEnabled){
                    int month = HijriDateHelper.getHijriMonthNumber(context);
                    if (month != 9) {
                        updateFastingReminder(context, context.getString(R.string.rem_fasting_thursday_text), true, 959);
                    } else {
                        updateFastingReminder(context, context.getString(R.string.rem_fasting_thursday_text), false, 959);
                    }
                }
            }

        }
    }

}
