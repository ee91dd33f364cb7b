/*
 * Re-arms the app's alarms and posts or cancels its notifications in response to system clock,
 * boot, locale and app-update broadcasts and to the app's own reminder actions, but only on
 * devices below Android O; on newer versions onReceive does nothing. Each SharedPreferences flag
 * decides whether the matching alarm is set (true) or cancelled (false), and whether a keep-alive
 * service is started or stopped. A system broadcast sets shouldStart, which re-arms every salat
 * and fasting alarm in one pass. An app action re-arms only its own alarm, posts its own
 * notification, or both. Scheduling is handed to HijriDateHelper, PrayerTimeUtils and
 * SunnahFastingFragment, while the notification builders live in this class.
 */
package me.evlerio.hijriwidget;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.Calendar;
import java.util.Objects;

public class UniversalReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        // The whole body sits inside this check, so on API 26 and above no alarm, service or
        // notification is touched by this receiver.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {

            // shouldStart is true for any of the listed system actions: time or zone change, date
            // change, the boot variants, app update and locale change. Reboots clear alarms, and
            // clock or zone changes make alarm times computed earlier stale. Because of that,
            // every reminder block below that ORs in shouldStart re-arms its alarm on these
            // broadcasts.
            boolean shouldStart=false;
            if (Objects.equals(intent.getAction(), "android.intent.action.TIME_SET") || Objects.equals(intent.getAction(), Intent.ACTION_TIMEZONE_CHANGED) || Objects.equals(intent.getAction(), Intent.ACTION_DATE_CHANGED) || Objects.equals(intent.getAction(), Intent.ACTION_BOOT_COMPLETED) || Objects.equals(intent.getAction(), "android.intent.action.QUICKBOOT_POWERON") || Objects.equals(intent.getAction(), Intent.ACTION_MY_PACKAGE_REPLACED) || Objects.equals(intent.getAction(), Intent.ACTION_LOCALE_CHANGED) || Objects.equals(intent.getAction(), "android.intent.action.ACTION_BOOT_COMPLETED") || Objects.equals(intent.getAction(), "android.intent.action.REBOOT")) {
                shouldStart=true;
            }


            // The same explicit Intent is used for both startService and stopService, so both
            // calls target RestartService.
            Intent mServiceIntent = new Intent(context, RestartService.class);

            SharedPreferences prefs = context.getSharedPreferences(
                    "me.evlerio.hijriwidget.HijriAppWidgetConfigureActivity", Context.MODE_PRIVATE);

            // This block and the salat-lock block below run on every broadcast, whatever its
            // action. With the lock on, it schedules the next date refresh and starts
            // RestartService. With the lock off, stopService is called only when isServiceRunning
            // finds the service among the running ones.
            if (PrefUtils.getBoolean(prefs, "is_widget_lock_active", false)) {


                SharedPreferences sunsetPrefs = context.getSharedPreferences(
                        "me.evlerio.hijriwidget.SunSet", Context.MODE_PRIVATE);

                // Exactly one of the two schedulers is called, chosen by is_sunset_activated,
                // which is kept in a separate preferences file from the lock flag.
                if (PrefUtils.getBoolean(sunsetPrefs, "is_sunset_activated", false)) {
                    HijriDateHelper.scheduleSunsetUpdate(true, "UniversalReceiver", context);
                } else {
                    HijriDateHelper.scheduleMidnightUpdate(true, "UniversalReceiver", context);
                }


                context.startService(mServiceIntent);
            } else {
                if (isServiceRunning(RestartService.class, context)) {
                    context.stopService(mServiceIntent);
                }
            }
            Intent mSalatServiceIntent = new Intent(context, RestartSalatService.class);

            SharedPreferences prefsSalat = context.getSharedPreferences(
                    "me.evlerio.hijriwidget.SalatTimeWidget", Context.MODE_PRIVATE);

            // The prayer alarm is set whenever the salat lock is on. The minute-update alarm is
            // set only when salat_auto_refresh_is_active is also true.
            if (PrefUtils.getBoolean(prefsSalat, "is_salat_lock_active", false)) {
                PrayerTimeUtils.setPrayerAlarm(true, "UniversalReceiver", context);

                if (PrefUtils.getBoolean(prefsSalat, "salat_auto_refresh_is_active", false)) {
                    PrayerTimeUtils.setMinuteUpdateAlarm(true, "UniversalReceiver", context);
                }
                context.startService(mSalatServiceIntent);

            } else {
                if (isServiceRunning(RestartSalatService.class, context)) {
                    context.stopService(mSalatServiceIntent);
                }
            }
            /*
             * Set Salat Notification
             */

            if (Objects.equals(intent.getAction(), "me.evlerio.hijriwidget.START_NEXT_SALAT_NOTIFICATION") || shouldStart) {

                // The enabled flag follows the preference in both branches, so turning the setting
                // off is passed on to SunnahFastingFragment at the next trigger rather than ignored.
                if (PrefUtils.getBoolean(prefsSalat, "salat_notification_active", false)) {
                    SunnahFastingFragment.setNextSalatAlarm(true, context);
                } else {
                    SunnahFastingFragment.setNextSalatAlarm(false, context);
                }
            }

            /*
             * Last Third Of Night
             */

            if (Objects.equals(intent.getAction(), "me.evlerio.hijriwidget.START_LAST_THIRD_SALAT") || shouldStart) {

                // START_LAST_THIRD_SALAT is handled twice. Here it re-arms the last-third alarm,
                // and further down it posts the last-third notification, so one firing of that
                // action both notifies and schedules the next alarm.
                if (PrefUtils.getBoolean(prefsSalat, "night_last_third_pray", false)) {
                    SunnahFastingFragment.scheduleLastThirdAlarm(true, context);
                } else {
                    SunnahFastingFragment.scheduleLastThirdAlarm(false, context);
                }
            }
            /*
             * Set Azan Notification
             */

            if (Objects.equals(intent.getAction(), "me.evlerio.hijriwidget.START_AZAN_NOTIFICATION")) {

                // The azan action only posts or cancels the notification and schedules nothing. It
                // is not ORed with shouldStart, so a system broadcast never shows it. Its switch
                // is the same salat_notification_active key that controls the next-salat alarm
                // above.
                if (PrefUtils.getBoolean(prefsSalat, "salat_notification_active", false)) {
                    showAzanNotification(context, true);
                } else {
                    showAzanNotification(context, false);
                }
            }
            // Fasting reminders keep their on/off flags in their own preferences file, read once
            // here and shared by every fasting block that follows.
            SharedPreferences fastingRemPrefs = context.getSharedPreferences(
                    "me.evlerio.hijriwidget.FastingReminders", Context.MODE_PRIVATE);

            // In each fasting block, the enable and disable calls pass identical month/day
            // numbers, action string and request code; only the boolean differs.
            // scheduleFastingAlarm therefore gets the same alarm identity whether it sets or
            // cancels.
            if (Objects.equals(intent.getAction(), "me.evlerio.hijriwidget.FASTING_ARAFAH") || shouldStart) {

                if (PrefUtils.getBoolean(fastingRemPrefs, "arafah_fasting", false)) {

                    SunnahFastingFragment.scheduleFastingAlarm(true, 11, 8, context, "me.evlerio.hijriwidget.FASTING_ARAFAH", 384);
                } else {
                    SunnahFastingFragment.scheduleFastingAlarm(false, 11, 8, context, "me.evlerio.hijriwidget.FASTING_ARAFAH", 384);
                }
            }

            if (Objects.equals(intent.getAction(), "me.evlerio.hijriwidget.FASTING_ASHORA") || shouldStart) {

                if (PrefUtils.getBoolean(fastingRemPrefs, "ashora_fasting", false)) {

                    SunnahFastingFragment.scheduleFastingAlarm(true, 0, 9, context, "me.evlerio.hijriwidget.FASTING_ASHORA", 485);
                } else {
                    SunnahFastingFragment.scheduleFastingAlarm(false, 0, 9, context, "me.evlerio.hijriwidget.FASTING_ASHORA", 485);
                }
            }

            // Only the exact action posts the last-third notification, and a false flag cancels
            // notification 9548 instead.
            if (Objects.equals(intent.getAction(), "me.evlerio.hijriwidget.START_LAST_THIRD_SALAT")) {

                if (PrefUtils.getBoolean(prefsSalat, "night_last_third_pray", false)) {
                    showLastThirdNotification(context, true);
                } else {
                    showLastThirdNotification(context, false);
                }
            }

            if (Objects.equals(intent.getAction(), "me.evlerio.hijriwidget.FASTING_SHAWAL") || shouldStart) {

                if (PrefUtils.getBoolean(fastingRemPrefs, "shawal_fasting", false)) {

                    SunnahFastingFragment.scheduleFastingAlarm(true, 9, 9, context, "me.evlerio.hijriwidget.FASTING_SHAWAL", 215);
                } else {
                    SunnahFastingFragment.scheduleFastingAlarm(false, 9, 9, context, "me.evlerio.hijriwidget.FASTING_SHAWAL", 215);
                }
            }

            if (Objects.equals(intent.getAction(), "me.evlerio.hijriwidget.FASTING_WHITE") || shouldStart) {

                if (PrefUtils.getBoolean(fastingRemPrefs, "white_fasting", false)) {

                    SunnahFastingFragment.scheduleWhiteDaysAlarm(true, context);
                } else {
                    SunnahFastingFragment.scheduleWhiteDaysAlarm(false, context);
                }
            }

            // Monday and Thursday share the monday_fasting flag. Either weekly action, or
            // shouldStart, sets or cancels both weekly alarms together. Each alarm has its own
            // action string and request code (214 and 216), and the trailing 1 or 4 is forwarded
            // unchanged.
            if (Objects.equals(intent.getAction(), "me.evlerio.hijriwidget.FASTING_THURSDAY") || Objects.equals(intent.getAction(), "me.evlerio.hijriwidget.FASTING_MONDAY") || shouldStart) {

                if (PrefUtils.getBoolean(fastingRemPrefs, "monday_fasting", false)) {

                    SunnahFastingFragment.scheduleWeeklyFastingAlarm(true, context, "me.evlerio.hijriwidget.FASTING_MONDAY", 214, 1);
                    SunnahFastingFragment.scheduleWeeklyFastingAlarm(true, context, "me.evlerio.hijriwidget.FASTING_THURSDAY", 216, 4);
                } else {
                    SunnahFastingFragment.scheduleWeeklyFastingAlarm(false, context, "me.evlerio.hijriwidget.FASTING_MONDAY", 214, 1);
                    SunnahFastingFragment.scheduleWeeklyFastingAlarm(false, context, "me.evlerio.hijriwidget.FASTING_THURSDAY", 216, 4);
                }
            }

            // Every fasting reminder passes its own notification id (854, 629, 153, 562, 953,
            // 959), so one reminder never replaces or cancels another's notification.
            if (Objects.equals(intent.getAction(), "me.evlerio.hijriwidget.FASTING_ARAFAH")) {

                if (PrefUtils.getBoolean(fastingRemPrefs, "arafah_fasting", false)) {
                    showFastingNotification(context, context.getString(R.string.rem_fasting_arafah_text), true, 854);
                } else {
                    showFastingNotification(context, context.getString(R.string.rem_fasting_arafah_text), false, 854);
                }
            }
            if (Objects.equals(intent.getAction(), "me.evlerio.hijriwidget.FASTING_ASHORA")) {

                if (PrefUtils.getBoolean(fastingRemPrefs, "ashora_fasting", false)) {
                    showFastingNotification(context, context.getString(R.string.rem_fasting_ashora_text), true, 629);
                } else {
                    showFastingNotification(context, context.getString(R.string.rem_fasting_ashora_text), false, 629);
                }
            }
            if (Objects.equals(intent.getAction(), "me.evlerio.hijriwidget.FASTING_SHAWAL")) {

                if (PrefUtils.getBoolean(fastingRemPrefs, "shawal_fasting", false)) {
                    showFastingNotification(context, context.getString(R.string.rem_fasting_shawal_text), true, 153);
                } else {
                    showFastingNotification(context, context.getString(R.string.rem_fasting_shawal_text), false, 153);
                }
            }
            if (Objects.equals(intent.getAction(), "me.evlerio.hijriwidget.FASTING_WHITE")) {

                if (PrefUtils.getBoolean(fastingRemPrefs, "white_fasting", false)) {

                    // White-day, Monday and Thursday reminders post only when getHijriMonthNumber
                    // is not 9; in month 9 they cancel their id instead. When the flag is off
                    // these three blocks do nothing, while the Arafah, Ashora and Shawal blocks
                    // cancel their notification.
                    if (HijriDateHelper.getHijriMonthNumber(context) != 9) {
                        showFastingNotification(context, context.getString(R.string.rem_fasting_white_text), true, 562);
                    } else {
                        showFastingNotification(context, context.getString(R.string.rem_fasting_white_text), false, 562);
                    }
                }
            }
            if (Objects.equals(intent.getAction(), "me.evlerio.hijriwidget.FASTING_MONDAY")) {

                if (PrefUtils.getBoolean(fastingRemPrefs, "monday_fasting", false)) {

                    if (HijriDateHelper.getHijriMonthNumber(context) != 9) {
                        showFastingNotification(context, context.getString(R.string.rem_fasting_monday_text), true, 953);
                    } else {
                        showFastingNotification(context, context.getString(R.string.rem_fasting_monday_text), false, 953);
                    }
                }
            }
            if (Objects.equals(intent.getAction(), "me.evlerio.hijriwidget.FASTING_THURSDAY")) {
                // Thursday reads the monday_fasting key, the same single flag the weekly
                // scheduling block uses to arm both weekly alarms.
                if (PrefUtils.getBoolean(fastingRemPrefs, "monday_fasting", false)) {

                    if (HijriDateHelper.getHijriMonthNumber(context) != 9) {
                        showFastingNotification(context, context.getString(R.string.rem_fasting_thursday_text), true, 959);
                    } else {
                        showFastingNotification(context, context.getString(R.string.rem_fasting_thursday_text), false, 959);
                    }
                }
            }

        }
    }

    /**
     * Posts or cancels notification 9547, naming the upcoming prayer. showLastThirdNotification
     * uses its own id, 9548, so the two do not replace or cancel each other.
     */
    private static void showAzanNotification(Context context, boolean isEnabled) {
        final String PRIMARY_CHANNEL = "me.evlerio.hijriwidget.channel.three.id";
        Uri alarmSound = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE
                + "://"
                + context.getPackageName()
                + "/"
                + R.raw.azan);

        Intent notificationIntent = new Intent(context, StartActivity.class);
        // Only this notification's launch intent carries salat_fragment=true; the fasting and
        // last-third intents open StartActivity without extras.
        notificationIntent.putExtra("salat_fragment", true);
        // FLAG_UPDATE_CURRENT makes an existing matching PendingIntent take this intent's extras
        // rather than keep older ones.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 3364, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Six entries with Fajr at both index 0 and index 5, so an index of 5 from
        // getNextPrayerIndex also names Fajr. getNextPrayerIndex must return 0 to 5, or the lookup
        // throws ArrayIndexOutOfBoundsException.
        String[] salatArray = {context.getString(R.string.fajr),
                context.getString(R.string.dhuhr),
                context.getString(R.string.asr),
                context.getString(R.string.maghrib),
                context.getString(R.string.isha),
                context.getString(R.string.fajr)};

        Calendar calendar = Calendar.getInstance();
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        // On Fridays, by the device's current day, entry 1 (Dhuhr) is replaced by the Jumah string
        // before the text is built.
        if (dayOfWeek == Calendar.FRIDAY) salatArray[1] = context.getString(R.string.jumah);

        // Below O the system ignores the channel id and uses the builder's own priority, sound and
        // visibility. Of the two setSound calls, the later one with the raw azan URI is the value
        // kept.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, PRIMARY_CHANNEL);

        // VISIBILITY_PUBLIC shows the full text on the lock screen.
        builder.setSmallIcon(R.drawable.minarate_alarm)
                .setContentTitle(context.getString(R.string.athan_notificatin_title))
                .setContentText(context.getString(R.string.athan_notificatin_body)
                        + salatArray[PrayerTimeUtils.getNextPrayerIndex(context)]
                        + context.getString(R.string.athan_notificatin_body2))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setSound(alarmSound);


        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // The notification is built in both cases but used only when posting; a false flag cancels
        // whatever is showing under id 9547.
        if (isEnabled) {
            notificationManager.notify(9547, builder.build());
        } else {
            notificationManager.cancel(9547);
        }

    }

    /**
     * Posts or cancels a fasting reminder under the caller's notificationId. The inner version
     * check matches the one in onReceive, so this body also runs only below O.
     */
    private static void showFastingNotification(Context context, String textBody, boolean isEnabled, int notificationId) {

        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
            final String PRIMARY_CHANNEL = "me.evlerio.hijriwidget.channel.fast.id";
            Uri alarmSound = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE
                    + "://"
                    + context.getPackageName()
                    + "/"
                    + R.raw.fasting);

            Intent notificationIntent = new Intent(context, StartActivity.class);

            // Every fasting notification gets this same PendingIntent (request code 0, no flags,
            // same target), so tapping any of them opens StartActivity.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, PRIMARY_CHANNEL);

            // The settings match the azan notification apart from icon, title, text and the raw
            // fasting sound. That sound again replaces the default URI set just before it.
            builder.setSmallIcon(R.drawable.minarat)
                    .setContentTitle(context.getString(R.string.fast_notificatin_reminder))
                    .setContentText(textBody)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .setSound(alarmSound);

            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

            if (isEnabled) {
                notificationManager.notify(notificationId, builder.build());
            } else {
                notificationManager.cancel(notificationId);
            }
        }
    }

    /**
     * Posts or cancels notification 9548 with fixed text on its own channel id. It plays the azan
     * sound and opens StartActivity without extras.
     */
    private static void showLastThirdNotification(Context context, boolean isEnabled) {
        final String PRIMARY_CHANNEL = "me.evlerio.hijriwidget.channel.last.id";
        Uri alarmSound = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE
                + "://"
                + context.getPackageName()
                + "/"
                + R.raw.azan);

        Intent notificationIntent = new Intent(context, StartActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 3364, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, PRIMARY_CHANNEL);

        builder.setSmallIcon(R.drawable.minarate_alarm)
                .setContentTitle(context.getString(R.string.last_third_title))
                .setContentText(context.getString(R.string.last_third_notificatin_body))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setSound(alarmSound);


        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        if (isEnabled) {
            notificationManager.notify(9548, builder.build());
        } else {
            notificationManager.cancel(9548);
        }

    }

    /**
     * Scans the list returned by getRunningServices, with Integer.MAX_VALUE as the limit so no
     * entry is cut off, and matches on the fully qualified class name. It returns false when
     * nothing matches, including when the list is empty.
     */
    private boolean isServiceRunning(Class<?> serviceClass, Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

}
