/*
 * Reminder settings screen: it restores switch states from shared preferences, and each switch
 * stores its flag and then schedules or cancels an AlarmManager broadcast. The alarm time comes
 * from prayer times, from Hijri dates through UmmalquraCalendar, or from the day of the week. The
 * salat and last-third switches need setup done in another activity first; when it is missing, a
 * dialog starts that activity and onActivityResult re-reads the stored outcome to set the switch.
 * The static schedulers rebuild their PendingIntent on each call, so a call with false matches and
 * cancels what a call with true set. A banner ad is loaded after layout and follows the fragment's
 * resume, pause and destroy.
 */
package me.evlerio.hijriwidget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Switch;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.github.msarhan.ummalqura.calendar.UmmalquraCalendar;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

public class SunnahFastingFragment extends Fragment {
    /**
     * Created only in loadAd, so it is null until the posted load has run; the lifecycle methods
     * check for that.
     */
    private AdView adView;
    /**
     * Its height comes from the stored ad height, and its measured width sizes the adaptive
     * banner.
     */
    private FrameLayout adContainer;
    /**
     * Kept as fields because the setup dialogs and onActivityResult change these switches after
     * onViewCreated has returned.
     */
    private Switch salatAzanSwitch;
    private Switch lastThirdSwitch;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        SharedPreferences sharedPref = getContext().getSharedPreferences("app_language_locale", Context.MODE_PRIVATE);

        // With no stored code, the device's current language is used.
        String savedLocaleCode = PrefUtils.getString(sharedPref, "language_locale_code", Locale.getDefault().getLanguage());
        // Applied before the inflate below, so the layout resolves its strings and layout
        // direction in the chosen language.
        applyLocale(savedLocaleCode);

        return inflater.inflate(R.layout.activity_hijri_sunnah_fasting_days, container, false);
    }


    /**
     * Sets the process-wide default locale and rewrites the activity's base-context resource
     * configuration, layout direction included, so later resource lookups through that context use
     * the new language. Locale.setDefault is JVM-wide, so the change is not limited to this
     * fragment.
     */
    private void applyLocale(String localeCode) {
        Locale locale = new Locale(localeCode);
        Locale.setDefault(locale);

        Configuration config = getActivity().getBaseContext().getResources().getConfiguration();
        config.setLayoutDirection(locale);
        config.setLocale(locale);
        getActivity().getBaseContext().getResources().updateConfiguration(config, getActivity().getBaseContext().getResources().getDisplayMetrics());

    }




    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Switch arafahSwitch = view.findViewById(R.id.arafah_fasting);
        Switch ashoraSwitch = view.findViewById(R.id.ashora_fasting);
        Switch shawalSwitch = view.findViewById(R.id.shawal_fasting);
        Switch whiteSwitch = view.findViewById(R.id.white_fasting);
        Switch mondaySwitch = view.findViewById(R.id.monday_fasting);
        salatAzanSwitch = view.findViewById(R.id.salat_azan_notification);
        lastThirdSwitch = view.findViewById(R.id.last_third_notification);
        // Three preference files are read: fasting flags here, the salat notification and
        // last-third flags in the SalatTimeWidget file, and method_has_chosen in the SunSet file.
        SharedPreferences preferences = Objects.requireNonNull(getContext()).getSharedPreferences("me.evlerio.hijriwidget.FastingReminders", Context.MODE_PRIVATE);
        SharedPreferences salatPreferences = getContext().getSharedPreferences("me.evlerio.hijriwidget.SalatTimeWidget", Context.MODE_PRIVATE);
        SharedPreferences sunPreferences = getContext().getSharedPreferences("me.evlerio.hijriwidget.SunSet", Context.MODE_PRIVATE);

        // States are restored before any listener is attached. Setting them here therefore does
        // not reschedule or cancel alarms.
        salatAzanSwitch.setChecked(PrefUtils.getBoolean(salatPreferences, "salat_notification_active", false));
        lastThirdSwitch.setChecked(PrefUtils.getBoolean(salatPreferences,"night_last_third_pray", false));

        //Fasting
        arafahSwitch.setChecked(PrefUtils.getBoolean(preferences,"arafah_fasting", false));
        ashoraSwitch.setChecked(PrefUtils.getBoolean(preferences, "ashora_fasting", false));
        shawalSwitch.setChecked(PrefUtils.getBoolean(preferences, "shawal_fasting", false));
        whiteSwitch.setChecked(PrefUtils.getBoolean(preferences, "white_fasting", false));
        mondaySwitch.setChecked(PrefUtils.getBoolean(preferences, "monday_fasting", false));

        // Turning the switch on without finished salat setup opens the setup dialog. Whether or
        // not the dialog is shown, the flag is stored and setNextSalatAlarm is called for both on
        // and off.
        salatAzanSwitch.setOnCheckedChangeListener((compoundButton, b) -> {
            if(b){
                boolean isSalatFavSelected = PrefUtils.getBoolean(salatPreferences, "salat_stepper_done", false);
                if (!isSalatFavSelected) {
                    //Show the location and time selection dialog
                    showSalatSettingDialog();
                }
            }

            PrefUtils.putBoolean(salatPreferences, "salat_notification_active", b);
            setNextSalatAlarm(b, getContext());
        });


        // Until a calculation method is stored, the switch is forced off and the location dialog
        // is shown, and nothing is saved. Otherwise the flag is stored, the alarm is set or
        // cancelled, and the label shows the computed start time while the switch is on.
        lastThirdSwitch.setOnCheckedChangeListener((compoundButton, b) -> {

            boolean isMethodSelected = PrefUtils.getBoolean(sunPreferences, "method_has_chosen", false);
            if (!isMethodSelected) {
                //Show the location selection dialog
                showLastThirdLocationDialog();
                lastThirdSwitch.setChecked(false);
            } else {
                PrefUtils.putBoolean(salatPreferences, "night_last_third_pray", b);
                scheduleLastThirdAlarm(b, getContext());
                if(b){
                    lastThirdSwitch.setText(getString(R.string.last_third_title_alarm_will)+" "+formatLastThirdTime(getContext()));
                }else{
                    lastThirdSwitch.setText(getString(R.string.last_third_title_alarm));
                }
            }

        });

        //ADBar
        adContainer = view.findViewById(R.id.ad_view_alarm_container);
        SharedPreferences adPreferences = getContext().getSharedPreferences("prefs_ads", Context.MODE_PRIVATE);
        // The stored height defaults to 0, so the container takes no space until a height has been
        // saved.
        int adContainerHeight = PrefUtils.getInt(adPreferences, "key_adview_height", 0);
        adContainer.getLayoutParams().height = adContainerHeight;
        String adBar = getString(R.string.admob_adbar_alarms);
        // Posting defers the load until after layout, so createAdSize can read the container's
        // real width instead of 0.
        adContainer.post(() -> loadAd(adBar));

        // Month arguments are 0-based Hijri month indexes and the day is the Hijri day passed to
        // UmmalquraCalendar. Each reminder has its own action and request code, so each can be
        // cancelled on its own.
        arafahSwitch.setOnCheckedChangeListener((compoundButton, b) -> {
            PrefUtils.putBoolean(preferences, "arafah_fasting", b);
            scheduleFastingAlarm(b, 11, 8, getContext(), "me.evlerio.hijriwidget.FASTING_ARAFAH", 384);
        });
        ashoraSwitch.setOnCheckedChangeListener((compoundButton, b) -> {
            PrefUtils.putBoolean(preferences, "ashora_fasting", b);
            scheduleFastingAlarm(b, 0, 9, getContext(), "me.evlerio.hijriwidget.FASTING_ASHORA", 485);
        });
        shawalSwitch.setOnCheckedChangeListener((compoundButton, b) -> {
            PrefUtils.putBoolean(preferences, "shawal_fasting", b);
            scheduleFastingAlarm(b, 9, 9, getContext(), "me.evlerio.hijriwidget.FASTING_SHAWAL", 215);
        });
        whiteSwitch.setOnCheckedChangeListener((compoundButton, b) -> {
                    PrefUtils.putBoolean(preferences, "white_fasting", b);
                    scheduleWhiteDaysAlarm(b, getContext());
                }
        );
        // One switch drives two weekly alarms, each with its own action and request code. The
        // values 1 and 4 use Calendar's DAY_OF_WEEK numbering, where they are Sunday and
        // Wednesday, so both alarms go at 20:00 on those days.
        mondaySwitch.setOnCheckedChangeListener((compoundButton, b) -> {
            PrefUtils.putBoolean(preferences, "monday_fasting", b);
            scheduleWeeklyFastingAlarm(b, getContext(), "me.evlerio.hijriwidget.FASTING_MONDAY", 214, 1);
            scheduleWeeklyFastingAlarm(b, getContext(), "me.evlerio.hijriwidget.FASTING_THURSDAY", 216, 4);
        });
    }

    /**
     * Schedules an exact wake-up broadcast two minutes after the next prayer time and also sets
     * the azan alarm for the prayer time itself; with enable false it cancels both. On API 26 and
     * up the broadcast goes to BootReceiver, otherwise to UniversalReceiver.
     */
    static void setNextSalatAlarm(Boolean enable, Context context) {
        PrayerScheduler prayerScheduler = new PrayerScheduler();
        prayerScheduler.applySettings(context);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // FLAG_UPDATE_CURRENT reuses the matching PendingIntent, so a repeated call replaces the
        // earlier alarm and the disable path rebuilds the same intent to cancel it.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 652, Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Intent(context, BootReceiver.class).setAction("me.evlerio.hijriwidget.START_NEXT_SALAT_NOTIFICATION") : new Intent(context, UniversalReceiver.class).setAction("me.evlerio.hijriwidget.START_NEXT_SALAT_NOTIFICATION"), PendingIntent.FLAG_UPDATE_CURRENT);

        String[] salatTimeStringArray = PrayerTimeUtils.getPrayerTimesForAlarm(context);

        int nextPrayerIndex = PrayerTimeUtils.getNextPrayerIndex(context);
        String[] prayerTimeParts = salatTimeStringArray[nextPrayerIndex].split(":");
        // Non-digits are stripped, so "05:30 AM" split on ':' gives 5 and 30. Leading zeros are
        // dropped, but a lone "0" is kept so the parse still gets a digit.
        int prayerHour = Integer.parseInt(prayerTimeParts[0].replaceAll("\\D+", "").replaceFirst("^0+(?!$)", ""));
        int prayerMinute = Integer.parseInt(prayerTimeParts[1].replaceAll("\\D+", "").replaceFirst("^0+(?!$)", ""));

        Calendar currentTime = Calendar.getInstance();
        Calendar calendar = (Calendar) currentTime.clone();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.SECOND, 0);
        // Calendar is lenient here, so a minute past 59 rolls into the next hour: a prayer at
        // 12:59 gives an alarm at 13:01.
        calendar.set(Calendar.MINUTE, prayerMinute + 2);
        calendar.set(Calendar.HOUR_OF_DAY, prayerHour);

        // A time already passed moves to the same clock time tomorrow. With a prayer at 13:03 and
        // now at 13:05:30, the alarm at 13:05 is in the past and goes to tomorrow.
        if (calendar.compareTo(currentTime) <= 0) { //Today Set time passed, count to tomorrow
            calendar.add(Calendar.DATE, 1);
        }

        if (alarmManager != null) {
            if (enable) {
                androidx.core.app.AlarmManagerCompat.setExactAndAllowWhileIdle(alarmManager, AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), alarmIntent);

                //Schedule Azan Alarm Also
                scheduleAzanAlarm(true, context);

            } else {
                // Both the alarm and its PendingIntent are cancelled, and the azan alarm is
                // cancelled as well.
                alarmManager.cancel(alarmIntent);

                //Schedule Azan Alarm Also
                scheduleAzanAlarm(false, context);

                if (alarmIntent != null) {
                    alarmIntent.cancel();
                }
            }
        }

    }


    /**
     * Builds a new AdView on each call, replaces whatever the container held, sizes it from the
     * laid-out width, and requests either a normal or a non-personalized ad. Without a stored
     * choice, personalized ads are requested.
     */
    private void loadAd(String adPlace) {
        adView = new AdView(getContext());
        adView.setAdUnitId(adPlace);

        adContainer.removeAllViews();
        adContainer.addView(adView);

        AdSize adSize = createAdSize();
        adView.setAdSize(adSize);

        SharedPreferences sharedPreferencesAd = getContext().getSharedPreferences("prefs_ads", Context.MODE_PRIVATE);
        boolean isAdPersonalized = PrefUtils.getBoolean(sharedPreferencesAd, "is_eu_ad_personalized", true);
        // Create an ad request.
        AdRequest adRequest;
        if (isAdPersonalized) {
            adRequest = new AdRequest.Builder().build();
        } else {
            Bundle networkExtras = new Bundle();
            // Setting the "npa" extra to "1" on the AdMob adapter bundle requests non-personalized
            // ads.
            networkExtras.putString("npa", "1");
            AdRequest.Builder builder = new AdRequest.Builder();
            builder.addNetworkExtrasBundle(AdMobAdapter.class, networkExtras);
            adRequest = builder.build();
        }

        adView.loadAd(adRequest);
    }

    /**
     * Converts the container width from pixels to dp, which the adaptive banner size expects. For
     * example, 1080 px at density 2.625 gives 411 dp after truncation.
     */
    private AdSize createAdSize() {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;

        float adWidthPixels = adContainer.getWidth();

        // If the ad hasn't been laid out, default to the full screen width.
        if (adWidthPixels == 0) {
            // The display's full width is used when the container has not been measured yet.
            adWidthPixels = outMetrics.widthPixels;
        }

        int adWidth = (int) (adWidthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(getContext(), adWidth);
    }


    /**
     * The buttons get null listeners when built and real ones in the show listener, because
     * getButton returns them only once the dialog is shown; each custom listener then dismisses
     * the dialog itself. The dialog is not cancelable, so it closes only through one of the two
     * buttons.
     */
    private void showLastThirdLocationDialog() {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(Objects.requireNonNull(getContext()), R.style.AlertDialogTheme);
        dialogBuilder.setTitle(R.string.last_third_title);
        dialogBuilder.setMessage(R.string.last_third_location_msg);
        dialogBuilder.setPositiveButton(R.string.ok, null);
        dialogBuilder.setNegativeButton(R.string.cancel, null);
        final AlertDialog dialog = dialogBuilder.create();
        dialog.setCancelable(false);
        dialog.setOnShowListener(dialogInterface -> {
            Button buttonPositive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            buttonPositive.setOnClickListener(view -> {
                Intent calculationIntent = new Intent(getActivity(), GpsActivity.class);
                Bundle extras = new Bundle();
                extras.putBoolean("from_activity", true);
                extras.putBoolean("salat_edit_setting", true);
                //add extras to intent object
                calculationIntent.putExtras(extras);
                // Request code 6449 is matched in onActivityResult, which re-reads
                // method_has_chosen.
                startActivityForResult(calculationIntent, 6449);
                dialog.dismiss();
            });

            Button buttonNegative = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            buttonNegative.setOnClickListener(view ->{
                // Cancel turns the switch off and clears the stored flag, so a refused setup
                // leaves the feature disabled.
                SharedPreferences lastThirdPreferences = getContext().getSharedPreferences("me.evlerio.hijriwidget.SalatTimeWidget", Context.MODE_PRIVATE);

                lastThirdSwitch.setChecked(false);
                PrefUtils.putBoolean(lastThirdPreferences, "night_last_third_pray", false);
                dialog.dismiss();
            });
        });

        // show it
        dialog.show();
    }

    /**
     * In 24-hour mode, returns computeLastThirdTime's "HH:mm" string as is. Otherwise it reformats
     * the string to 12-hour time with a marker in the default locale, so "01:20" becomes "1:20 AM"
     * in English. Both locals start as the 24-hour string, so a parse failure returns that string
     * unchanged.
     */
    private static String formatLastThirdTime(Context context){
        if (DateFormat.is24HourFormat(context)) {
            return computeLastThirdTime(context);
        }

        String modifiedTime = computeLastThirdTime(context);
        String finalTime = computeLastThirdTime(context);
        try {
            final SimpleDateFormat sdf = new SimpleDateFormat("H:mm", Locale.getDefault());
            Date reformattedTime = sdf.parse(modifiedTime);
            finalTime = new SimpleDateFormat("h:mm a", Locale.getDefault()).format(Objects.requireNonNull(reformattedTime));

        } catch (ParseException e) {
            e.printStackTrace();
        }

        return finalTime;
    }

    /**
     * Wired the same way as the last-third dialog. OK opens SalatTimeWidgetConfigureActivity with
     * request code 2648; Cancel turns the salat notification switch off and stores false.
     */
    private void showSalatSettingDialog() {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(Objects.requireNonNull(getContext()), R.style.AlertDialogTheme);
        dialogBuilder.setTitle(R.string.salat_time_setting);
        dialogBuilder.setMessage(R.string.go_location_msg);
        dialogBuilder.setPositiveButton(R.string.ok, null);
        dialogBuilder.setNegativeButton(R.string.cancel, null);
        final AlertDialog dialog = dialogBuilder.create();
        dialog.setCancelable(false);
        dialog.setOnShowListener(dialogInterface -> {
            Button buttonPositive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            buttonPositive.setOnClickListener(view -> {
                Intent calculationIntent = new Intent(getActivity(), SalatTimeWidgetConfigureActivity.class);
                Bundle extras = new Bundle();
                extras.putBoolean("from_activity", true);
                extras.putBoolean("salat_edit_setting", true);
                //add extras to intent object
                calculationIntent.putExtras(extras);
                startActivityForResult(calculationIntent, 2648);
                dialog.dismiss();
            });

            Button buttonNegative = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            buttonNegative.setOnClickListener(view ->{
                SharedPreferences salatPreferences = getContext().getSharedPreferences("me.evlerio.hijriwidget.SalatTimeWidget", Context.MODE_PRIVATE);
                salatAzanSwitch.setChecked(false);
                PrefUtils.putBoolean(salatPreferences, "salat_notification_active", false);
                dialog.dismiss();
            });
        });

        // show it
        dialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // See which child activity is calling us back.
        super.onActivityResult(requestCode, resultCode, data);
        SharedPreferences salatPreferences = Objects.requireNonNull(getContext()).getSharedPreferences("me.evlerio.hijriwidget.SalatTimeWidget", Context.MODE_PRIVATE);
        // The switch follows whether setup finished. Changing it runs its listener, which stores
        // the flag and schedules or cancels the alarms. A switch that is already on does not run
        // it again, so the alarms are set here for the place that the setup stored.
        if (requestCode == 2648) {
            boolean isStepperComplete = PrefUtils.getBoolean(salatPreferences, "salat_stepper_done", false);
            if (isStepperComplete) {
                salatAzanSwitch.setChecked(true);
                setNextSalatAlarm(true, getContext());
            } else {
                salatAzanSwitch.setChecked(false);
            }

        }

        // With a method chosen, turning the switch on runs its listener, which stores the flag,
        // schedules the alarm and sets the label. Otherwise the switch is set off and the label is
        // rebuilt from the stored flag.
        if(requestCode == 6449){
            boolean methodHasChosen = PrefUtils.getBoolean(Objects.requireNonNull(getContext()).getSharedPreferences("me.evlerio.hijriwidget.SunSet", Context.MODE_PRIVATE), "method_has_chosen", false);
            if (methodHasChosen) {
                lastThirdSwitch.setChecked(true);
            } else {
                lastThirdSwitch.setChecked(false);
                boolean lastThirdCheck = PrefUtils.getBoolean(salatPreferences,"night_last_third_pray", false);
                if(lastThirdCheck){
                    lastThirdSwitch.setText(getString(R.string.last_third_title_alarm_will)+" "+formatLastThirdTime(getContext()));
                }else{
                    lastThirdSwitch.setText(getString(R.string.last_third_title_alarm));
                }

            }

        }

    }

    /**
     * Finds when the last third of the night starts. Today's time at index 4 is read as maghrib
     * and tomorrow's at index 0 as fajr. Both "HH:mm" strings are parsed in GMT, so each becomes
     * milliseconds since midnight, and a day is added to fajr because it falls after midnight.
     * Example: maghrib 18:00 and fajr 05:00 give a night of 11 h. Two thirds of that is 7 h 20
     * min, and adding it to 18:00 gives 25:20, which the UTC formatter prints as "01:20".
     */
    private static String computeLastThirdTime(Context context) {
        PrayerScheduler prayerScheduler = new PrayerScheduler();
        prayerScheduler.applySettings(context);

        ArrayList<String> todayTimes = prayerScheduler.getTodayTimes(context);
        ArrayList<String> tomorrowTimes = prayerScheduler.getTomorrowTimes(context);

        SimpleDateFormat parser = new SimpleDateFormat("HH:mm", Locale.US);
        parser.setTimeZone(TimeZone.getTimeZone("GMT"));

        long maghribTime = 0L, fajrTime = 0L;
        try {
            maghribTime = Objects.requireNonNull(parser.parse(todayTimes.get(4))).getTime();
            fajrTime = Objects.requireNonNull(parser.parse(tomorrowTimes.get(0))).getTime();
        } catch (ParseException e) {
            // A failed parse leaves that value at 0 and the computation still runs; with both
            // values at 0, the result is "16:00".
            e.printStackTrace();
        }

        // The last third of the night begins two thirds of the way from maghrib to the next day's fajr
        long lastThirdInTime = (fajrTime + DateUtils.DAY_IN_MILLIS - maghribTime) / 3L * 2L;

        long lastThirdTimeInUnixTime = lastThirdInTime + maghribTime;

        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm", Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formatter.format(lastThirdTimeInUnixTime);

    }

    /**
     * Schedules or cancels the last-third broadcast at today's computed time, or at tomorrow's if
     * that time has passed. It uses setAlarmClock, with the same PendingIntent as the show intent.
     * Request code 652 is also used by setNextSalatAlarm, but the different action keeps the two
     * PendingIntents distinct.
     */
    static void scheduleLastThirdAlarm(boolean alarm, Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 652, Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Intent(context, BootReceiver.class).setAction("me.evlerio.hijriwidget.START_LAST_THIRD_SALAT") : new Intent(context, UniversalReceiver.class).setAction("me.evlerio.hijriwidget.START_LAST_THIRD_SALAT"), PendingIntent.FLAG_UPDATE_CURRENT);

        String[] lastThirdTimeParts = computeLastThirdTime(context).split(":");
        int lastThirdHour = Integer.parseInt(lastThirdTimeParts[0].replaceAll("\\D+", "").replaceFirst("^0+(?!$)", ""));
        int lastThirdMinute = Integer.parseInt(lastThirdTimeParts[1].replaceAll("\\D+", "").replaceFirst("^0+(?!$)", ""));

        Calendar currentTime = Calendar.getInstance();
        Calendar calendar = (Calendar) currentTime.clone();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, lastThirdMinute);
        calendar.set(Calendar.HOUR_OF_DAY, lastThirdHour);

        if (calendar.compareTo(currentTime) <= 0) { //Today Set time passed, count to tomorrow
            calendar.add(Calendar.DATE, 1);
        }

        if (alarmManager != null) {
            if (alarm) {
                androidx.core.app.AlarmManagerCompat.setAlarmClock(alarmManager, calendar.getTimeInMillis(), alarmIntent, alarmIntent);

            } else {
                alarmManager.cancel(alarmIntent);

                if (alarmIntent != null) {
                    alarmIntent.cancel();
                }
            }
        }


    }

    /**
     * Derives the time the same way as setNextSalatAlarm but at the exact prayer minute, uses
     * request code 657, and delivers through setAlarmClock.
     */
    private static void scheduleAzanAlarm(Boolean alarm, Context context) {
        PrayerScheduler prayerScheduler = new PrayerScheduler();
        prayerScheduler.applySettings(context);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 657, Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Intent(context, BootReceiver.class).setAction("me.evlerio.hijriwidget.START_AZAN_NOTIFICATION") : new Intent(context, UniversalReceiver.class).setAction("me.evlerio.hijriwidget.START_AZAN_NOTIFICATION"), PendingIntent.FLAG_UPDATE_CURRENT);

        String[] salatTimeStringArray = PrayerTimeUtils.getPrayerTimesForAlarm(context);
        int nextPrayerIndex = PrayerTimeUtils.getNextPrayerIndex(context);
        String[] prayerTimeParts = salatTimeStringArray[nextPrayerIndex].split(":");
        int prayerHour = Integer.parseInt(prayerTimeParts[0].replaceAll("\\D+", "").replaceFirst("^0+(?!$)", ""));
        int prayerMinute = Integer.parseInt(prayerTimeParts[1].replaceAll("\\D+", "").replaceFirst("^0+(?!$)", ""));

        Calendar currentTime = Calendar.getInstance();
        Calendar calendar = (Calendar) currentTime.clone();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, prayerMinute );
        calendar.set(Calendar.HOUR_OF_DAY, prayerHour);

        if (calendar.compareTo(currentTime) <= 0) { //Today Set time passed, count to tomorrow
            calendar.add(Calendar.DATE, 1);
        }

        if (alarmManager != null) {
            if (alarm) {
                androidx.core.app.AlarmManagerCompat.setAlarmClock(alarmManager, calendar.getTimeInMillis(), alarmIntent, alarmIntent);

            } else {
                alarmManager.cancel(alarmIntent);

                if (alarmIntent != null) {
                    alarmIntent.cancel();
                }
            }
        }

    }

    /**
     * The alarm goes at 20:00 on the Gregorian date of the 12th of the current Hijri month, or of
     * the next Hijri month if that moment has passed.
     */
    static void scheduleWhiteDaysAlarm(Boolean alarm, Context context) {
        //Reminder on the evening of the 12th day of the current Hijri month
        int dayOfMonth = 12;
        int month, year;
        UmmalquraCalendar hijriCalendar = new UmmalquraCalendar();
        year = hijriCalendar.get(Calendar.YEAR);
        month = hijriCalendar.get(Calendar.MONTH);
        // UmmalquraCalendar months are 0-based like Calendar's, so the current Hijri year and
        // month with day 12 become a Gregorian date through getTime.
        GregorianCalendar hijriDate = new UmmalquraCalendar(year, month, dayOfMonth);
        GregorianCalendar date = new GregorianCalendar();
        date.setTime(hijriDate.getTime());

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 952, Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Intent(context, BootReceiver.class).setAction("me.evlerio.hijriwidget.FASTING_WHITE") : new Intent(context, UniversalReceiver.class).setAction("me.evlerio.hijriwidget.FASTING_WHITE"), PendingIntent.FLAG_UPDATE_CURRENT);
        Calendar currentTime = Calendar.getInstance();
        Calendar calendar = (Calendar) currentTime.clone();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.HOUR_OF_DAY, 20);
        // Only the date fields are replaced; the 20:00 set above is kept.
        calendar.set(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));

        if (calendar.compareTo(currentTime) <= 0) { //Today Set time passed, count to next Hijri month's date.
            // Month index 11 is the last Hijri month, so the month after it is index 0 of the next
            // Hijri year.
            date.setTime((month == 11 ? new UmmalquraCalendar(year + 1, 0, dayOfMonth) : new UmmalquraCalendar(year, month + 1, dayOfMonth)).getTime());
            calendar.set(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        }

        if (alarmManager != null) {
            if (alarm) {
                androidx.core.app.AlarmManagerCompat.setExactAndAllowWhileIdle(alarmManager, AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), alarmIntent);

            } else {
                alarmManager.cancel(alarmIntent);

                if (alarmIntent != null) {
                    alarmIntent.cancel();
                }
            }

        }

    }

    /**
     * Sets a reminder at 20:00 on the Gregorian month and day that the given Hijri month and day
     * fall on in the current Hijri year. A negative month means the month hijriCalendar reports
     * for now. If that moment is before now, the same Hijri month and day of the next Hijri year
     * is taken.
     */
    static void scheduleFastingAlarm(Boolean alarm, int month, int dayOfMonth, Context context, String intentName, int requestCode) {
        int year;
        UmmalquraCalendar hijriCalendar = new UmmalquraCalendar();
        year = hijriCalendar.get(Calendar.YEAR);
        if(month < 0){
            month = hijriCalendar.get(Calendar.MONTH);
        }
        // The Hijri date is converted to a Gregorian month and day, which then replace the fields
        // of a calendar set to 20:00 today.
        GregorianCalendar hijriDate = new UmmalquraCalendar(year, month, dayOfMonth);
        GregorianCalendar date = new GregorianCalendar();
        date.setTime(hijriDate.getTime());

        int monthOfYearGregorian = date.get(Calendar.MONTH);
        int dayOfMonthGregorian = date.get(Calendar.DAY_OF_MONTH);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, requestCode, Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Intent(context, BootReceiver.class).setAction(intentName) : new Intent(context, UniversalReceiver.class).setAction(intentName), PendingIntent.FLAG_UPDATE_CURRENT);
        Calendar currentTime = Calendar.getInstance();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.HOUR_OF_DAY, 20);
        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonthGregorian);
        calendar.set(Calendar.MONTH, monthOfYearGregorian);
        calendar.set(Calendar.YEAR, date.get(Calendar.YEAR));


        // before() is strict, so only a moment already past moves on to the next Hijri year. The
        // Gregorian date is recomputed for that year because a Hijri year is shorter than a
        // Gregorian one. For example, the call with month 11 and day 8 made after that evening has
        // passed falls on an earlier Gregorian date in the following year.
        if (calendar.before(currentTime)) { //Today Set time passed, count to next year date.
            date.setTime(new UmmalquraCalendar(year + 1, month, dayOfMonth).getTime());
            calendar.set(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        }

        if (alarmManager != null) {
            if (alarm) {
                androidx.core.app.AlarmManagerCompat.setExactAndAllowWhileIdle(alarmManager, AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), alarmIntent);

            } else {
                alarmManager.cancel(alarmIntent);

                if (alarmIntent != null) {
                    alarmIntent.cancel();
                }
            }

        }

    }

    /**
     * Sets a single exact alarm at 20:00 on the next day whose DAY_OF_WEEK equals weekDay, today
     * included; it does not repeat on its own. Example: on a Friday (6) with weekDay 1, 1 - 6 =
     * -5, and adding 7 gives 2 days, so the alarm is Sunday at 20:00.
     */
    static void scheduleWeeklyFastingAlarm(Boolean alarm, Context context, String intentName, int requestCode,
                                           int weekDay) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, requestCode, Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Intent(context, BootReceiver.class).setAction(intentName) : new Intent(intentName), PendingIntent.FLAG_UPDATE_CURRENT);
        Calendar currentTime = Calendar.getInstance();
        Calendar calendar = (Calendar) currentTime.clone();

        int daysUntilNext = weekDay - calendar.get(Calendar.DAY_OF_WEEK);

        //If days until the next comparison day is negative, make it positive and
        // find the remaining days until that day is met.
        if (daysUntilNext < 0) {
            daysUntilNext += 7;
        }

        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.HOUR_OF_DAY, 20);
        calendar.add(Calendar.DAY_OF_MONTH, daysUntilNext);

        // An offset of 0 with 20:00 already past means today matched too late, so the alarm goes
        // one week later.
        if (calendar.compareTo(currentTime) <= 0) { //Today Set time passed, count to next week date.
            calendar.add(Calendar.WEEK_OF_YEAR, 1);
        }

        if (alarmManager != null) {
            if (alarm) {
                androidx.core.app.AlarmManagerCompat.setExactAndAllowWhileIdle(alarmManager, AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), alarmIntent);

            } else {
                alarmManager.cancel(alarmIntent);

                if (alarmIntent != null) {
                    alarmIntent.cancel();
                }
            }

        }

    }

    @Override
    public void onResume() {
        // adView stays null until the posted load has created it.
        if (adView != null) {
            adView.resume();
        }

        //Update main alarm information if some condition checked
        SharedPreferences salatPreferences = Objects.requireNonNull(getContext()).getSharedPreferences("me.evlerio.hijriwidget.SalatTimeWidget", Context.MODE_PRIVATE);
        // The label is rebuilt on each resume because the start time depends on the current day's
        // prayer times.
        boolean lastThirdCheck = PrefUtils.getBoolean(salatPreferences,"night_last_third_pray", false);
        if(lastThirdCheck){
            lastThirdSwitch.setText(getString(R.string.last_third_title_alarm_will)+" "+formatLastThirdTime(getContext()));
        }else{
            lastThirdSwitch.setText(getString(R.string.last_third_title_alarm));
        }

        super.onResume();
    }

    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }
}
