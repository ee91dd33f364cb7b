/*
 * Computes the next prayer, the countdown to it and its progress, and schedules alarms around the
 * daily prayers for the widget and the notification. Each entry point builds a PrayerScheduler,
 * reads today's and tomorrow's time lists and keeps six slots: indices 0, 2, 3, 5 and 6 of today's
 * list and index 0 of tomorrow's, used as Fajr, Dhuhr, Asr, Maghrib, Isha and next Fajr.
 * getPrayerOffsetsMillis turns these "H:mm" strings into signed millisecond offsets from now, and
 * getNextPrayerIndex picks the next slot from their signs. The display, countdown, progress and
 * alarm methods index their six-slot arrays with that result. Times stay 24-hour strings and are
 * converted or localized only for display.
 */
package me.evlerio.hijriwidget;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.format.DateUtils;

import androidx.annotation.NonNull;
import androidx.core.app.AlarmManagerCompat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

class PrayerTimeUtils {

        @NonNull
        private static String formatTime12h(String time24h) {
            @SuppressLint("SimpleDateFormat")
            SimpleDateFormat displayFormat = new SimpleDateFormat("h:mm", Locale.getDefault());
            @SuppressLint("SimpleDateFormat") SimpleDateFormat parseFormat = new SimpleDateFormat("H:mm", Locale.getDefault());
            @SuppressLint("SimpleDateFormat") SimpleDateFormat amPmFormat = new SimpleDateFormat("a", Locale.getDefault());

            Date date = null;

            try {
                date = parseFormat.parse(time24h);
            } catch (ParseException e) {
                // A parse failure is only printed. The date stays null, so the requireNonNull
                // call below throws NullPointerException.
                e.printStackTrace();
            }

            return displayFormat.format(Objects.requireNonNull(date)) + " " + amPmFormat.format(date);
        }

        /**
         * Returns {time, name} for the upcoming prayer for in-app display, using the
         * "time_format_id" setting.
         */
        static String[] getNextSalatDisplay(Context context) {
            SharedPreferences sp = context.getSharedPreferences("me.evlerio.hijriwidget.SalatTimeWidget", Context.MODE_PRIVATE);
            PrayerScheduler salatTimesCalculator;
            salatTimesCalculator = new PrayerScheduler();

            // Defaults to 12-hour when nothing is stored; any id other than TIME_FORMAT_24H is
            // also shown as 12-hour below.
            int formatID = PrefUtils.getInt(sp, "time_format_id", AppConstants.TIME_FORMAT_12H);
            // today's prayer times
            ArrayList<String> timesToday = salatTimesCalculator.getTodayTimes(context);
            // tomorrow's prayer times, for the next Fajr
            ArrayList<String> timesTomorrow = salatTimesCalculator.getTomorrowTimes(context);

            String[] saTimes = new String[6];
            String[] saNames = new String[6];
            // Slots take entries 0, 2, 3, 5 and 6 of today's list. Slot 5 takes tomorrow's first
            // entry, so that after Isha the upcoming Fajr shows tomorrow's time.
            saTimes[0] = timesToday.get(0);
            saTimes[1] = timesToday.get(2);
            saTimes[2] = timesToday.get(3);
            saTimes[3] = timesToday.get(5);
            saTimes[4] = timesToday.get(6);
            // tomorrow Fajr time
            saTimes[5] = timesTomorrow.get(0);
            //store prayer names
            saNames[0] = context.getString(R.string.fajr);
            saNames[1] = context.getString(R.string.dhuhr);
            saNames[2] = context.getString(R.string.asr);
            saNames[3] = context.getString(R.string.maghrib);
            saNames[4] = context.getString(R.string.isha);
            saNames[5] = context.getString(R.string.fajr);

            // Calendar.getInstance uses the default time zone, so Friday is judged by the device's
            // local date.
            int dayOfWeek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
            if (dayOfWeek == Calendar.FRIDAY) {
                // Only the name changes on Friday; slot 1 still holds today's Dhuhr time.
                saNames[1] = context.getString(R.string.jumah);
            }

            // Time and name are both read at the index that getNextPrayerIndex returns, so slot 5
            // pairs tomorrow's Fajr time with the Fajr name.
            String salatTime = saTimes[getNextPrayerIndex(context)];
            String salatName = saNames[getNextPrayerIndex(context)];

            // times are kept as 24h; convert unless the 24h format is chosen
            if (formatID != AppConstants.TIME_FORMAT_24H) {
                salatTime = formatTime12h(salatTime);
            }

            String[] salatTimeAndName = new String[2];
            // localizeDigits runs after the 12-hour conversion, so the AM/PM text passes through
            // it too.
            salatTimeAndName[0] = PrayerTimeUtils.localizeDigits(salatTime, context);
            salatTimeAndName[1] = salatName;
            return salatTimeAndName;

        }

        // Same as getNextSalatDisplay, but reads the widget's time format setting
        static String[] getNextSalatDisplayWidget(Context context) {
        SharedPreferences sp = context.getSharedPreferences("me.evlerio.hijriwidget.SalatTimeWidget", Context.MODE_PRIVATE);
        PrayerScheduler salatTimesCalculator;
        salatTimesCalculator = new PrayerScheduler();

        // The widget has its own setting key, with the same 12-hour default and the same rule that
        // only TIME_FORMAT_24H skips the conversion.
        int formatID = PrefUtils.getInt(sp, "time_format_id_widget", AppConstants.TIME_FORMAT_12H);
        // today's prayer times
        ArrayList<String> timesToday = salatTimesCalculator.getTodayTimes(context);
        // tomorrow's prayer times, for the next Fajr
        ArrayList<String> timesTomorrow = salatTimesCalculator.getTomorrowTimes(context);

        String[] saTimes = new String[6];
        String[] saNames = new String[6];
        saTimes[0] = timesToday.get(0);
        saTimes[1] = timesToday.get(2);
        saTimes[2] = timesToday.get(3);
        saTimes[3] = timesToday.get(5);
        saTimes[4] = timesToday.get(6);
        // tomorrow Fajr time
        saTimes[5] = timesTomorrow.get(0);
        //store prayer names
        saNames[0] = context.getString(R.string.fajr);
        saNames[1] = context.getString(R.string.dhuhr);
        saNames[2] = context.getString(R.string.asr);
        saNames[3] = context.getString(R.string.maghrib);
        saNames[4] = context.getString(R.string.isha);
        saNames[5] = context.getString(R.string.fajr);

        int dayOfWeek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        if (dayOfWeek == Calendar.FRIDAY) {
            saNames[1] = context.getString(R.string.jumah);
        }

        String salatTime = saTimes[getNextPrayerIndex(context)];
        String salatName = saNames[getNextPrayerIndex(context)];

        // times are kept as 24h; convert unless the 24h format is chosen
        if (formatID != AppConstants.TIME_FORMAT_24H) {
        salatTime = formatTime12h(salatTime);
        }

        String[] salatTimeAndName = new String[2];
        salatTimeAndName[0] = PrayerTimeUtils.localizeDigits(salatTime, context);
        salatTimeAndName[1] = salatName;
        return salatTimeAndName;

        }

    // Index of the next prayer: one past the last time that has already passed,
    // wrapping to 0 (Fajr) after the sixth entry
    static int getNextPrayerIndex(Context context) {
        // Starts at 0, so when no offset is negative (before today's Fajr) the next prayer is
        // Fajr.
        int positionToCheck = 0;
        // Keeps the index after the last slot that has passed, which relies on the six times being
        // in ascending order. For example, offsets of -5h, -1h, +2h, +5h, +7h and +20h leave 2, so
        // Asr is next.
        for (int i = 0; i < getPrayerOffsetsMillis(context).length; i++) {
            // A zero offset, exactly at the prayer time, is not negative, so that prayer still
            // counts as next until the offset drops below zero.
            if (getPrayerOffsetsMillis(context)[i] < 0) {
                positionToCheck = i + 1;
                if (positionToCheck > 5) positionToCheck = 0;
            }
        }
        return positionToCheck;
    }

    // Milliseconds from now to each of the six prayer times (today's five and tomorrow's Fajr)
    @SuppressLint("SimpleDateFormat")
    static long[] getPrayerOffsetsMillis(Context context) {
        long[] totalMillis = {0, 0, 0, 0, 0, 0};
        PrayerScheduler salatTimesCalculator = new PrayerScheduler();
        // apply the stored settings before reading the times
        salatTimesCalculator.applySettings(context);

        ArrayList<String> arrayStringsToday = salatTimesCalculator.getTodayTimes(context);
        ArrayList<String> arrayStringsTomorrow = salatTimesCalculator.getTomorrowTimes(context);
        String sa1today = arrayStringsToday.get(0);
        String sa2today = arrayStringsToday.get(2); // dhuhr
        String sa3today = arrayStringsToday.get(3); // asr
        String sa4today = arrayStringsToday.get(5); // maghrib
        String sa5today = arrayStringsToday.get(6); // isha
        String sa6tomorrow = arrayStringsTomorrow.get(0);

        // Locale.US fixes the number format to ASCII digits whatever the default locale is. The
        // formatter uses the default time zone, so "5:30" parses to 05:30 local time on the epoch
        // day.
        @SuppressLint("SimpleDateFormat") SimpleDateFormat timeFormatter = new SimpleDateFormat("H:mm", Locale.US);

        // Each offset below is the parsed time minus this value; a negative result is read as a
        // prayer that has already passed.
        long now = salatTimesCalculator.currentTimeOfDay();

        long salat1 = 0;
        long salat2 = 0;
        long salat3 = 0;
        long salat4 = 0;
        long salat5 = 0;
        long salat6 = 0;
        // One try covers all six parses, so a ParseException stops at the failing entry and that
        // slot and every later slot keep 0.
        try {
            salat1 = Objects.requireNonNull(timeFormatter.parse(sa1today)).getTime();
            salat2 = Objects.requireNonNull(timeFormatter.parse(sa2today)).getTime();
            salat3 = Objects.requireNonNull(timeFormatter.parse(sa3today)).getTime();
            salat4 = Objects.requireNonNull(timeFormatter.parse(sa4today)).getTime();
            salat5 = Objects.requireNonNull(timeFormatter.parse(sa5today)).getTime();
            salat6 = Objects.requireNonNull(timeFormatter.parse(sa6tomorrow)).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        long salat1millis = salat1 - now;
        long salat2millis = salat2 - now;
        long salat3millis = salat3 - now;
        long salat4millis = salat4 - now;
        long salat5millis = salat5 - now;
        // tomorrow's Fajr is one day later
        long salat6millis = salat6 - now + DateUtils.DAY_IN_MILLIS;

        totalMillis[0] = salat1millis;
        totalMillis[1] = salat2millis;
        totalMillis[2] = salat3millis;
        totalMillis[3] = salat4millis;
        totalMillis[4] = salat5millis;
        // Slot 5 stays positive late at night: at 23:00 with tomorrow's Fajr at 5:20, the raw
        // difference of -17h40m plus one day gives +6h20m.
        totalMillis[5] = salat6millis;
        return totalMillis;
    }

    // Converts the digits to the local numeral system when the user asked for it
    private static String localizeDigits (String timeString, Context context) {
        String newTimeString;

        // Reads the digit setting from the widget configure activity's preferences. It is false by
        // default, which forces Western digits. The language code comes from Locale.getDefault,
        // which the fragments' setAppLocale changes.
        if (PrefUtils.getBoolean(context.getSharedPreferences("me.evlerio.hijriwidget.HijriAppWidgetConfigureActivity", Context.MODE_PRIVATE), "local_number_format", false)) {
            String langCode = Locale.getDefault().getLanguage();
            // Languages not listed keep the string unchanged, even when local digits are
            // requested.
            switch (langCode) {
                case "ar":
                case "ps":
                    newTimeString = HijriDateHelper.toArabicDigits(timeString);
                    break;
                case "fa":
                case "ur":
                    newTimeString = HijriDateHelper.toPersianDigits(timeString);
                    break;

                case "hi":
                    newTimeString = HijriDateHelper.toDevanagariDigits(timeString);
                    break;

                case "bn":
                    newTimeString = HijriDateHelper.toBengaliDigits(timeString);
                    break;

                case "pa":
                    newTimeString = HijriDateHelper.toGurmukhiDigits(timeString);
                    break;

                default:
                    newTimeString = timeString;
                    break;
            }
        } else {
            newTimeString = HijriDateHelper.toWesternDigits(timeString);
        }
        return newTimeString;
    }

    // Time left until the next prayer, as H:mm
    static String getTimeToNextPrayer(Context context) {
        // Formatting the offset as a GMT time turns a duration into hours and minutes: 8,100,000
        // ms gives "2:15". GMT keeps the device's zone offset out of the result; seconds are
        // dropped rather than rounded, and a duration of a day or more wraps.
        SimpleDateFormat remainingFormat = new SimpleDateFormat("H:mm", Locale.US);
        remainingFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        Date remaining = new Date();
        remaining.setTime(getPrayerOffsetsMillis(context)[getNextPrayerIndex(context)]);
        return localizeDigits(remainingFormat.format(remaining), context);
    }

    // Prayer times used for scheduling the prayer alarm
    static String[] getPrayerTimesForAlarm(Context context) {
        PrayerScheduler salatTimesCalculator = new PrayerScheduler();
        salatTimesCalculator.applySettings(context);
        ArrayList<String> timesToday = salatTimesCalculator.getTodayTimes(context);
        ArrayList<String> timesTomorrow = salatTimesCalculator.getTomorrowTimes(context);
        // Returns the six slots as raw 24-hour strings, in the order getNextPrayerIndex indexes.
        return new String[]{timesToday.get(0), timesToday.get(2), timesToday.get(3), timesToday.get(5),
                timesToday.get(6), timesTomorrow.get(0)};
    }

    // Progress in percent of the current interval towards the next prayer
    static int getPrayerProgress(Context context) {
        PrayerScheduler salatTimesCalculator = new PrayerScheduler();
        salatTimesCalculator.applySettings(context);
        ArrayList<String> timesToday = salatTimesCalculator.getTodayTimes(context);
        ArrayList<String> timesTomorrow = salatTimesCalculator.getTomorrowTimes(context);
        String[] saTimes = {timesToday.get(0), timesToday.get(2), timesToday.get(3), timesToday.get(5),
                timesToday.get(6), timesTomorrow.get(0)};

        // prayer times in minutes since midnight
        int[] prayerMinutes = new int[6];
        for (int i = 0; i < 6; i++) {
            String[] timeParts = saTimes[i].split(":");
            // Non-digits are stripped and leading zeros removed while one digit is kept, so
            // "05:07" gives 5 * 60 + 7 = 307 minutes and "00" becomes 0.
            prayerMinutes[i] = Integer.parseInt(timeParts[0].replaceAll("\\D+", "").replaceFirst("^0+(?!$)", "")) * 60
                    + Integer.parseInt(timeParts[1].replaceAll("\\D+", "").replaceFirst("^0+(?!$)", ""));
        }
        // length of the interval that ends at each prayer
        int[] intervals = {1440 - prayerMinutes[4] + prayerMinutes[0], prayerMinutes[1] - prayerMinutes[0],
                prayerMinutes[2] - prayerMinutes[1], prayerMinutes[3] - prayerMinutes[2],
                prayerMinutes[4] - prayerMinutes[3], 1440 - prayerMinutes[4] + prayerMinutes[5]};

        Calendar calendar = Calendar.getInstance();
        // Minutes since local midnight, on the same scale as prayerMinutes.
        int nowMinutes = calendar.get(Calendar.MINUTE) + calendar.get(Calendar.HOUR_OF_DAY) * 60;
        int untilFajr = prayerMinutes[0] - nowMinutes;
        int untilDhuhr = prayerMinutes[1] - nowMinutes;
        int untilAsr = prayerMinutes[2] - nowMinutes;
        int untilMaghrib = prayerMinutes[3] - nowMinutes;
        int untilIsha = prayerMinutes[4] - nowMinutes;
        // Tomorrow's Fajr is counted past the end of today: at 23:00 (1380) with the next Fajr at
        // 299 it is 1440 - 1380 + 299 = 359 minutes away.
        int untilNextFajr = 1440 - nowMinutes + prayerMinutes[5];
        // Each entry is 100 minus the remaining share of its interval, using truncating integer
        // division. With Dhuhr at 750, Asr at 960 and now at 800 (13:20), Asr is next: 160 * 100 /
        // 210 = 76, so 24 is returned. All six values are computed, and the next prayer's index
        // selects one.
        return (new int[]{100 - untilFajr * 100 / intervals[0], 100 - untilDhuhr * 100 / intervals[1],
                100 - untilAsr * 100 / intervals[2], 100 - untilMaghrib * 100 / intervals[3],
                100 - untilIsha * 100 / intervals[4], 100 - untilNextFajr * 100 / intervals[5]})[getNextPrayerIndex(context)];
    }

    // Sets (or cancels) an alarm at the start of the next minute
    static void setMinuteUpdateAlarm(Boolean on, String callerReceiver, Context context) {
        PrayerScheduler salatTimesCalculator = new PrayerScheduler();
        // apply the stored settings
        salatTimesCalculator.applySettings(context);
        AlarmManager am;

        Calendar calSet = Calendar.getInstance();
        Intent intentForAlarmUpdateMinute;

        PendingIntent pendingIntent;

        String BootReceiver_String = "BootReceiver";
        String UniversalReceiver_String = "UniversalReceiver";

        // The caller name picks the receiver class and the request code. Any string other than the
        // two names targets the widget provider with the standard widget update action.
        if (callerReceiver.equals(UniversalReceiver_String)) {
            am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // update notification every new minute
            intentForAlarmUpdateMinute = new Intent(context, UniversalReceiver.class).setAction("me.evlerio.hijriwidget.NOTIFICATION_UPDATE");
            // Distinct request codes and target classes keep the three minute alarms apart.
            // Cancelling later must pass the same caller name so that an equal PendingIntent is
            // rebuilt.
            pendingIntent = PendingIntent.getBroadcast(context, 4040, intentForAlarmUpdateMinute, 0);
            // Rounds up to the next whole minute: 10:42:37.512 becomes 10:43:00.000. Because
            // seconds are cleared before adding, a call at 10:42:59 still fires at 10:43:00.
            calSet.set(Calendar.MILLISECOND, 0);
            calSet.set(Calendar.SECOND, 0);
            calSet.add(Calendar.MINUTE, 1);

        } else if (callerReceiver.equals(BootReceiver_String)) {
            am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // update notification every new minute
            intentForAlarmUpdateMinute = new Intent(context, BootReceiver.class).setAction("me.evlerio.hijriwidget.NOTIFICATION_UPDATE");
            pendingIntent = PendingIntent.getBroadcast(context, 5050, intentForAlarmUpdateMinute, 0);
            calSet.set(Calendar.MILLISECOND, 0);
            calSet.set(Calendar.SECOND, 0);
            calSet.add(Calendar.MINUTE, 1);

        } else {
            am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // update the widget every new minute
            intentForAlarmUpdateMinute = new Intent(context, SalatTimeWidget.class).setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            pendingIntent = PendingIntent.getBroadcast(context, 6060, intentForAlarmUpdateMinute, 0);

            calSet.set(Calendar.MILLISECOND, 0);
            calSet.set(Calendar.SECOND, 0);
            calSet.add(Calendar.MINUTE, 1);
        }
        if (am != null) {

            if (on) {
                // RTC does not wake the device, and since API 19 a plain set may be delivered
                // later than requested. The alarm fires once, so each further minute needs another
                // call to this method.
                am.set(AlarmManager.RTC, calSet.getTimeInMillis(), pendingIntent);
            } else {

                // Cancels the alarm and then the PendingIntent itself, so a later getBroadcast
                // creates a fresh one.
                am.cancel(pendingIntent);
                if (pendingIntent != null) {
                    pendingIntent.cancel();
                }
            }
        }
    }

    // Sets (or cancels) an alarm one minute after the next prayer time
    static void setPrayerAlarm(Boolean on, String callerReceiver, Context context) {
        PrayerScheduler salatTimesCalculator = new PrayerScheduler();
        // apply the stored settings
        salatTimesCalculator.applySettings(context);
        AlarmManager am;

        Intent intentForAlarmUpdatePrayer;

        PendingIntent pendingIntent;

        String BootReceiver_String = "BootReceiver";
        String UniversalReceiver_String = "UniversalReceiver";

        // Uses the same caller-name routing as setMinuteUpdateAlarm, with its own request codes;
        // FLAG_UPDATE_CURRENT keeps an existing PendingIntent and replaces its extras.
        if (callerReceiver.equals(UniversalReceiver_String)) {
            am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // update notification at the next prayer time
            intentForAlarmUpdatePrayer = new Intent(context, UniversalReceiver.class).setAction("me.evlerio.hijriwidget.NOTIFICATION_UPDATE");
            pendingIntent = PendingIntent.getBroadcast(context, 4440, intentForAlarmUpdatePrayer, PendingIntent.FLAG_UPDATE_CURRENT);
        } else if (callerReceiver.equals(BootReceiver_String)) {
            am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // update notification at the next prayer time
            intentForAlarmUpdatePrayer = new Intent(context, BootReceiver.class).setAction("me.evlerio.hijriwidget.NOTIFICATION_UPDATE");
            pendingIntent = PendingIntent.getBroadcast(context, 5550, intentForAlarmUpdatePrayer, PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // update the widget at the next prayer time
            intentForAlarmUpdatePrayer = new Intent(context, SalatTimeWidget.class).setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            pendingIntent = PendingIntent.getBroadcast(context, 6660, intentForAlarmUpdatePrayer, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // Reads the next slot's 24-hour string and parses it the same way as getPrayerProgress.
        String[] timeParts = getPrayerTimesForAlarm(context)[getNextPrayerIndex(context)].split(":");
        int prayerHour = Integer.parseInt(timeParts[0].replaceAll("\\D+", "").replaceFirst("^0+(?!$)", ""));
        int prayerMinute = Integer.parseInt(timeParts[1].replaceAll("\\D+", "").replaceFirst("^0+(?!$)", ""));

        Calendar calendar = Calendar.getInstance();
        Calendar calSet = (Calendar) calendar.clone();

        calSet.setTimeInMillis(System.currentTimeMillis());

        calSet.set(Calendar.SECOND, 0);
        // Sets the alarm one minute after the prayer, with seconds cleared but milliseconds kept
        // from now. The calendar is lenient, so a prayer at 12:59 gives minute 60, which resolves
        // to 13:00.
        calSet.set(Calendar.MINUTE, prayerMinute + 1);
        calSet.set(Calendar.HOUR_OF_DAY, prayerHour);
        // For slot 5 (tomorrow's Fajr), or a prayer that has just passed, today's moment is
        // already past and the alarm moves one day on, so 5:11 today becomes 5:11 tomorrow.
        if (calSet.compareTo(calendar) <= 0) {
            //Today Set time passed, count to tomorrow
            calSet.add(Calendar.DATE, 1);
        }

        if (am != null) {

            if (on) {
                // Requests exact delivery that is also allowed in idle mode; the compat helper
                // falls back to older AlarmManager calls on earlier platform versions.
                AlarmManagerCompat.setExactAndAllowWhileIdle(am, AlarmManager.RTC, calSet.getTimeInMillis(), pendingIntent);
            } else {

                am.cancel(pendingIntent);
                if (pendingIntent != null) {
                    pendingIntent.cancel();
                }
            }
        }
    }
}
