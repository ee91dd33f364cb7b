/*
 * Lets the user pick a birth date on three number pickers, in either the Umm al-Qura Hijri
 * calendar or the Gregorian calendar. It then fills a results page with that date in both
 * calendars, its weekday, the age in each calendar, the months and days left to the next birthday,
 * and that birthday's date and weekday in both calendars. onViewCreated builds the month labels,
 * binds the views and sets the pickers to today; onValueChange then narrows or widens the month
 * and day ranges so the picked date cannot pass today. The Calculate button saves the picked date
 * and calendar to shared preferences and calls updateAgeDisplay, which converts between the
 * calendars and calls the breakdown and formatting helpers. onResume replays the saved result, and
 * a native ad is loaded into a frame on the same page and destroyed with the fragment.
 */
package me.evlerio.hijriwidget;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;

import com.github.msarhan.ummalqura.calendar.UmmalquraCalendar;

import com.github.aakira.expandablelayout.ExpandableRelativeLayout;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Objects;

/**
 * Implements NumberPicker.OnValueChangeListener so that setupPickers can register this fragment on
 * all three pickers, and any scroll of year, month or day runs onValueChange to reset the month
 * and day maximums.
 */
public class AgeCalculatorFragment extends Fragment implements NumberPicker.OnValueChangeListener {

    /**
     * The picker fields are reassigned on every setupPickers call; onValueChange and the Calculate
     * button read whichever pickers were set up last.
     */
    private NumberPicker yearPicker;
    private NumberPicker monthPicker;
    private NumberPicker dayPicker;

    /**
     * Display labels indexed by 0-based month, so a month value taken from a picker or a calendar
     * can index them directly; both arrays are filled in onViewCreated before any picker or result
     * uses them.
     */
    private String[] hijriMonths;
    private String[] gregorianMonths;
    /**
     * Calendar the pickers currently show. onValueChange reads it to choose the month-length
     * rules, and the Calculate button saves it with the picked date.
     */
    private boolean hijriMode;

    /**
     * Placeholder title in the ad card, hidden once an ad has loaded.
     */
    private TextView adTitleText;

    /**
     * Result views, bound in onViewCreated; updateAgeDisplay writes every one of them in both
     * modes, so they must be bound before it first runs.
     */
    private TextView dayAgeText;
    private TextView hijriDateText;
    private TextView gregorianAgeText;
    private TextView greYearText;
    private TextView greMonthText;
    private TextView greDayText;
    private TextView hijriYearText;
    private TextView hijriMonthText;
    private TextView hijriDayText;
    private TextView greRemMonthText;
    private TextView greRemDayText;
    private TextView greBirthdayDateText;
    private TextView greBirthdayCorrespText;
    private TextView greBirthdayDayText;
    private TextView hijRemMonthText;
    private TextView hijRemDayText;
    private TextView hijriBirthdayDateText;
    private TextView hijriBirthdayCorrespText;
    private TextView hijriBirthdayDayText;
    /**
     * Collapsible detail panels for the Hijri and Gregorian results; both start collapsed and are
     * toggled by their own buttons.
     */
    private ExpandableRelativeLayout hijriExpandable;
    private ExpandableRelativeLayout greExpandable;

    /**
     * The ad now on screen, kept so it can be destroyed when a newer ad replaces it or the
     * fragment is destroyed.
     */
    private UnifiedNativeAd nativeAd;


    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The locale is applied before inflating so the layout and strings resolve in the saved
        // language; with no saved code, the device's default language is used.
        setAppLocale(PrefUtils.getString(getContext().getSharedPreferences("app_language_locale", Context.MODE_PRIVATE),
                "language_locale_code", Locale.getDefault().getLanguage()));
        return inflater.inflate(R.layout.activity_hijri_age_calculator, container, false);
    }

    /**
     * Locale.setDefault also changes what Locale.getDefault returns, which the weekday and month
     * name lookups later in this class use. The layout direction is set from the same locale, so
     * right-to-left languages flip the layout.
     */
    private void setAppLocale(String language) {
        Locale currentLocale = new Locale(language);
        Locale.setDefault(currentLocale);
        Configuration config = getActivity().getBaseContext().getResources().getConfiguration();
        config.setLayoutDirection(currentLocale);
        config.setLocale(currentLocale);
        // Writes the changed configuration back to the activity's base-context resources, so
        // resources loaded through that context use the new locale from here on.
        getActivity().getBaseContext().getResources().updateConfiguration(config, getActivity().getBaseContext().getResources().getDisplayMetrics());
    }

    @Override
    public void onViewCreated(@NonNull View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);

        RadioGroup calendarGroup = rootView.findViewById(R.id.age_calendar_group);
        final NestedScrollView scrollView = rootView.findViewById(R.id.age_scroll);

        // The ad request starts before the rest of the setup; its callback looks up the ad frame
        // in rootView, so it needs only the view passed in here.
        loadNativeAd(rootView);

        // Today in both calendars, read once when the view is created; every later setupPickers
        // call from the radio listener reuses these same values.
        final Calendar calendar = Calendar.getInstance();
        final UmmalquraCalendar hCalendar = new UmmalquraCalendar();

        final SharedPreferences ageCalSP = Objects.requireNonNull(getContext())
                .getSharedPreferences("example.hijriwidget.AgeCalculation", Context.MODE_PRIVATE);
        // The last calendar used for a calculation becomes the starting mode; with nothing saved,
        // Hijri is chosen.
        hijriMode = PrefUtils.getBoolean(ageCalSP, "age_cal_is_hijri", true);

        // Index i is the 0-based Hijri month, matching UmmalquraCalendar's MONTH field. The number in
        // brackets is i + 1.
        hijriMonths = new String[12];
        hijriMonths[0] = getString(R.string.muharram) + " (1)";
        hijriMonths[1] = getString(R.string.safar) + " (2)";
        hijriMonths[2] = getString(R.string.rabi1) + " (3)";
        hijriMonths[3] = getString(R.string.rabi2) + " (4)";
        hijriMonths[4] = getString(R.string.jumada1) + " (5)";
        hijriMonths[5] = getString(R.string.jumada2) + " (6)";
        hijriMonths[6] = getString(R.string.rajab) + " (7)";
        hijriMonths[7] = getString(R.string.shaban) + " (8)";
        hijriMonths[8] = getString(R.string.ramadhan) + " (9)";
        hijriMonths[9] = getString(R.string.shawwal) + " (10)";
        hijriMonths[10] = getString(R.string.thulQ) + " (11)";
        hijriMonths[11] = getString(R.string.thulH) + " (12)";

        gregorianMonths = new String[12];
        // Each Gregorian label comes from the default locale set in onCreateView, followed by the
        // 1-based month number in brackets.
        for (int i = 0; i < gregorianMonths.length; i++)
            gregorianMonths[i] = getGregorianMonthName(i);

        Button calculateButton = rootView.findViewById(R.id.age_calculate_btn);

        adTitleText = rootView.findViewById(R.id.age_card_ad_title);
        dayAgeText = rootView.findViewById(R.id.day_age_view);
        hijriDateText = rootView.findViewById(R.id.h_age_view);
        gregorianAgeText = rootView.findViewById(R.id.g_age_view);
        greYearText = rootView.findViewById(R.id.gre_age_view_year);
        greMonthText = rootView.findViewById(R.id.gre_age_view_month);
        greDayText = rootView.findViewById(R.id.gre_age_view_day);
        hijriYearText = rootView.findViewById(R.id.hijri_age_view_year);
        hijriMonthText = rootView.findViewById(R.id.hijri_age_view_month);
        hijriDayText = rootView.findViewById(R.id.hijri_age_view_day);
        greRemMonthText = rootView.findViewById(R.id.gre_age_rem_month);
        greRemDayText = rootView.findViewById(R.id.gre_age_rem_day);
        greBirthdayDateText = rootView.findViewById(R.id.gre_birthday_view_date);
        greBirthdayCorrespText = rootView.findViewById(R.id.gre_birthday_view_corresp);
        greBirthdayDayText = rootView.findViewById(R.id.gre_birthday_view_day);
        hijRemMonthText = rootView.findViewById(R.id.hij_age_rem_month);
        hijRemDayText = rootView.findViewById(R.id.hij_age_rem_day);
        hijriBirthdayDateText = rootView.findViewById(R.id.hijri_birthday_view_date);
        hijriBirthdayCorrespText = rootView.findViewById(R.id.hijri_birthday_view_corresp);
        hijriBirthdayDayText = rootView.findViewById(R.id.hijri_birthday_view_day);

        final RadioButton hijRadio = rootView.findViewById(R.id.hijri_age_calendar);
        final RadioButton greRadio = rootView.findViewById(R.id.gre_age_calendar);

        // The radio buttons are set before the change listener below is attached, so this initial
        // check does not trigger a second setupPickers call.
        if (hijriMode) {
            hijRadio.setChecked(true);
            greRadio.setChecked(false);
            // The year max and the starting year are both the current Hijri year, and the lower
            // bound passed is the one used for Hijri mode.
            setupPickers(rootView, hCalendar.get(Calendar.YEAR), hijriMonths,
                    hCalendar.get(Calendar.DAY_OF_MONTH), hCalendar.get(Calendar.MONTH), hCalendar.get(Calendar.YEAR), 1357);
        } else {
            hijRadio.setChecked(false);
            greRadio.setChecked(true);
            // In Gregorian mode the same layout is used with Java Calendar's 0-based month and its
            // own lower bound for the year.
            setupPickers(rootView, calendar.get(Calendar.YEAR),
                    gregorianMonths, calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.YEAR), 1938);
        }

        // Switching calendar rebuilds the pickers at today's date in the new calendar, which drops
        // any date already picked; hijriMode is updated after setupPickers, and onValueChange
        // reads it only on the next picker change.
        calendarGroup.setOnCheckedChangeListener((group, checkedId) -> {
            switch (checkedId) {
                case R.id.hijri_age_calendar:
                    setupPickers(rootView, hCalendar.get(Calendar.YEAR), hijriMonths,
                            hCalendar.get(Calendar.DAY_OF_MONTH), hCalendar.get(Calendar.MONTH), hCalendar.get(Calendar.YEAR), 1357);
                    hijriMode = true;
                    break;
                case R.id.gre_age_calendar:
                    setupPickers(rootView, calendar.get(Calendar.YEAR),
                            gregorianMonths, calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.MONTH),
                            calendar.get(Calendar.YEAR), 1938);
                    hijriMode = false;
                    break;
            }
        });

        // Expandable Layouts
        hijriExpandable = rootView.findViewById(R.id.expandable_hijri);
        greExpandable = rootView.findViewById(R.id.expandable_gre);

        // Both panels start collapsed so the arrow rotations below start in their unrotated state.
        hijriExpandable.collapse();
        greExpandable.collapse();

        // A Handler created here posts to the main thread, which lets the delayed scroll below
        // touch views.
        final Handler handleScrollDown = new Handler();
        final View btmLine = rootView.findViewById(R.id.gre_btm_line);

        final Button hijriToggleButton = rootView.findViewById(R.id.expandable_button_hij);
        final ImageView hijriRotateArrow = rootView.findViewById(R.id.rotate_arrow_hij);
        hijriToggleButton.setOnClickListener(v -> {
            hijriExpandable.toggle();
            // The direction of the 400 ms arrow rotation is chosen from isExpanded, read straight
            // after toggle.
            hijriRotateArrow.startAnimation(hijriExpandable.isExpanded() ? createRotation(180, 0) : createRotation(0, 180));
        });

        final Button greToggleButton = rootView.findViewById(R.id.expandable_button_gre);
        final ImageView greRotateArrow = rootView.findViewById(R.id.rotate_arrow_gre);
        greToggleButton.setOnClickListener(v -> {
            greExpandable.toggle();
            greRotateArrow.startAnimation(greExpandable.isExpanded() ? createRotation(180, 0) : createRotation(0, 180));
            // After 420 ms, a little longer than the 400 ms arrow turn, the scroll view glides
            // down to the bottom of the Gregorian section's line. The inner post queues the scroll
            // on the scroll view's own message queue.
            handleScrollDown.postDelayed(() -> scrollView.post(() -> scrollView.smoothScrollTo(0, btmLine.getBottom())), 420);
        });

        // The picked date and calendar are saved before display so onResume can redraw the same result
        // when the fragment is shown again.
        calculateButton.setOnClickListener(v -> {
            // Month is the 0-based picker value, matching the month fields of both calendars and
            // the index of the label arrays.
            final int cal_year = yearPicker.getValue();
            final int cal_month = monthPicker.getValue();
            final int cal_day = dayPicker.getValue();
            // The done flag is what onResume checks before it reads the saved year, month and day.
            PrefUtils.putBoolean(ageCalSP, "age_cal_done",true);
            PrefUtils.putInt(ageCalSP, "age_cal_year", cal_year);
            PrefUtils.putInt(ageCalSP, "age_cal_month", cal_month);
            PrefUtils.putInt(ageCalSP, "age_cal_day", cal_day);
            PrefUtils.putBoolean(ageCalSP, "age_cal_is_hijri", hijriMode);
            updateAgeDisplay(cal_year, cal_month, cal_day, hijriMode);
            // Animates the scroll position to the top of the bottom marker view over 300 ms,
            // bringing the results into view.
            ObjectAnimator.ofInt(scrollView, "scrollY", rootView.findViewById(R.id.scroll_btm_line).getTop())
                    .setDuration(300).start();
        });
    }

    @Override
    public void onResume() {
        // Load age calculation result
        SharedPreferences ageCalculationSP = Objects.requireNonNull(getContext())
                .getSharedPreferences("example.hijriwidget.AgeCalculation", Context.MODE_PRIVATE);
        // Only a completed calculation is redrawn; the 0 defaults are read only if the flag is set
        // without the values.
        if (PrefUtils.getBoolean(ageCalculationSP, "age_cal_done", false)) {
            final int cal_year = PrefUtils.getInt(ageCalculationSP, "age_cal_year", 0);
            final int cal_month = PrefUtils.getInt(ageCalculationSP, "age_cal_month", 0);
            final int cal_day = PrefUtils.getInt(ageCalculationSP, "age_cal_day", 0);
            boolean is_hijri = PrefUtils.getBoolean(ageCalculationSP, "age_cal_is_hijri", true);
            // The saved mode, not the current hijriMode, decides how the saved date is read, since
            // the user may have switched calendars after calculating.
            updateAgeDisplay(cal_year, cal_month, cal_day, is_hijri);
        }
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Releases the last ad the loader delivered; nativeAd is null if no ad ever arrived.
        if (nativeAd != null) {
            nativeAd.destroy();
        }
        super.onDestroy();
    }

    private void loadNativeAd(@NonNull View rootView) {
        // The ad unit id comes from a string resource.
        AdLoader.Builder builder = new AdLoader.Builder(Objects.requireNonNull(getContext()),
                getString(R.string.admob_native_age_frag));

        builder.forUnifiedNativeAd(adFromLoader -> {
            // Any earlier ad is destroyed before it is replaced, including when a video ends and
            // loadNativeAd runs again.
            if (nativeAd != null) {
                nativeAd.destroy();
            }
            nativeAd = adFromLoader;

            FrameLayout frameLayout = rootView.findViewById(R.id.ad_hijri_age);
            // The ad view is inflated only while the fragment is attached to an activity, since
            // getLayoutInflater needs the host.
            if (getActivity() != null) {
                UnifiedNativeAdView adView = (UnifiedNativeAdView) getLayoutInflater()
                        .inflate(R.layout.ad_unified, null);
                populateAdView(nativeAd, adView, rootView);

                // The frame is cleared first, so a reloaded ad replaces the old one instead of
                // stacking under it.
                frameLayout.removeAllViews();
                frameLayout.addView(adView);
            }
        });
        // Video ads start muted.
        VideoOptions videoOptions = new VideoOptions.Builder().setStartMuted(true).build();
        NativeAdOptions adOptions = new NativeAdOptions.Builder()
                .setVideoOptions(videoOptions)
                .build();

        builder.withNativeAdOptions(adOptions);

        builder.withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {

            }
            @Override
            public void onAdLoaded() {
                // Runs when an ad loads; the placeholder title is hidden so only the ad shows in
                // the card.
                adTitleText.setVisibility(View.GONE);
                super.onAdLoaded();
            }
        });

        AdLoader adLoader = builder.build();

        AdRequest request;
        SharedPreferences adsSP = getContext().getSharedPreferences("prefs_ads", Context.MODE_PRIVATE);
        // Personalized ads are requested unless the saved choice is false; with no saved choice,
        // personalized ads are the default.
        boolean isUserConsent =
                PrefUtils.getBoolean(adsSP, "is_eu_ad_personalized", true);
        if (isUserConsent) {
            request = new AdRequest.Builder().build();
        } else {
            // Create the "Request Non-Personalized Ads" extra.
            Bundle extras = new Bundle();
            // The network extra npa set to 1 is the AdMob flag for a non-personalized ad request.
            extras.putString("npa", "1");
            // Build an ad request.
            request = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
        }

        // The result comes back through the forUnifiedNativeAd callback, or through the listener
        // if the load fails.
        adLoader.loadAd(request);
    }

    /**
     * Every asset view is registered with the ad view first, then filled or hidden by whether the
     * ad has that asset, and only then is the ad attached with setNativeAd. rootView is passed on
     * so an ended video can start a new load into the same frame.
     */
    private void populateAdView(UnifiedNativeAd ad, @NonNull UnifiedNativeAdView container, View rootView) {
        container.setMediaView(container.findViewById(R.id.ad_media));
        container.setHeadlineView(container.findViewById(R.id.ad_headline));
        container.setBodyView(container.findViewById(R.id.ad_body));
        container.setIconView(container.findViewById(R.id.ad_app_icon));
        container.setStarRatingView(container.findViewById(R.id.ad_stars));
        container.setAdvertiserView(container.findViewById(R.id.ad_advertiser));
        container.setCallToActionView(container.findViewById(R.id.ad_call_to_action));

        ((TextView) Objects.requireNonNull(container.getHeadlineView())).setText(ad.getHeadline());

        // Body, call to action, icon, star rating and advertiser are optional; each view is shown
        // only when the ad has that asset, and hidden otherwise, so a reused layout never shows
        // old content.
        if (ad.getBody() == null) {
            Objects.requireNonNull(container.getBodyView()).setVisibility(View.GONE);
        } else {
            Objects.requireNonNull(container.getBodyView()).setVisibility(View.VISIBLE);
            ((TextView) container.getBodyView()).setText(ad.getBody());
        }

        if (ad.getCallToAction() == null) {
            Objects.requireNonNull(container.getCallToActionView()).setVisibility(View.GONE);
        } else {
            Objects.requireNonNull(container.getCallToActionView()).setVisibility(View.VISIBLE);
            ((Button) container.getCallToActionView()).setText(ad.getCallToAction());
        }

        if (ad.getIcon() == null) {
            Objects.requireNonNull(container.getIconView()).setVisibility(View.GONE);
        } else {
            ((ImageView) Objects.requireNonNull(container.getIconView()))
                    .setImageDrawable(ad.getIcon().getDrawable());
            container.getIconView().setVisibility(View.VISIBLE);
        }

        if (ad.getStarRating() == null) {
            Objects.requireNonNull(container.getStarRatingView()).setVisibility(View.GONE);
        } else {
            ((RatingBar) Objects.requireNonNull(container.getStarRatingView()))
                    .setRating(ad.getStarRating().floatValue());
            container.getStarRatingView().setVisibility(View.VISIBLE);
        }

        if (ad.getAdvertiser() == null) {
            Objects.requireNonNull(container.getAdvertiserView()).setVisibility(View.GONE);
        } else {
            ((TextView) Objects.requireNonNull(container.getAdvertiserView())).setText(ad.getAdvertiser());
            container.getAdvertiserView().setVisibility(View.VISIBLE);
        }

        // Attaches the ad to the ad view after every asset view has been filled.
        container.setNativeAd(ad);

        VideoController adMediaVideoController = ad.getMediaContent().getVideoController();

        // The media view is shown only for video content; for other ads it is hidden.
        if (adMediaVideoController.hasVideoContent()) {
            container.getMediaView().setVisibility(View.VISIBLE);
            container.getMediaView().setMediaContent(ad.getMediaContent());

            // Reload the ad once the video has played
            adMediaVideoController.setVideoLifecycleCallbacks(
                    new VideoController.VideoLifecycleCallbacks() {
                        @Override
                        public void onVideoEnd() {
                            // When the video finishes a new ad is requested; the load callback
                            // destroys this one before showing the next.
                            loadNativeAd(rootView);
                            super.onVideoEnd();
                        }
                    });
        } else {
            container.getMediaView().setVisibility(View.GONE);
        }
    }

    /**
     * Both pivots are the view's own centre at 0.5, so the arrow turns in place. setFillAfter
     * keeps the final angle after the animation ends, which is what leaves the arrow pointing the
     * new way.
     */
    private RotateAnimation createRotation(int from, int to) {
        final RotateAnimation rotateAnim = new RotateAnimation(from, to,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnim.setDuration(400);
        rotateAnim.setFillAfter(true);
        rotateAnim.setInterpolator(new LinearInterpolator());
        return rotateAnim;
    }

    /**
     * Converts through a shared instant: the Gregorian date's time is assigned to a UmmalquraCalendar
     * and read back. Months are 0-based on both sides.
     */
    private int[] gregorianToHijri(int gYear, int gMonth, int gDay) {
        // The three-argument constructor sets the time to midnight in the default time zone, so
        // the instant handed to the Hijri calendar is the start of that day.
        GregorianCalendar gCal = new GregorianCalendar(gYear, gMonth, gDay); // Months: Jan 0 - Dec 11
        UmmalquraCalendar hCal = new UmmalquraCalendar();
        hCal.setTime(gCal.getTime());

        return new int[] {
                hCal.get(Calendar.YEAR),
                hCal.get(Calendar.MONTH), // from 0-11
                hCal.get(Calendar.DAY_OF_MONTH)
        };
    }

    private int[] hijriToGregorian(int hYear, int hMonth, int hDay) {
        // UmmalquraCalendar is assigned to a GregorianCalendar variable, so it is a subclass and
        // getTime gives the instant of the Hijri date.
        GregorianCalendar hijCal = new UmmalquraCalendar(hYear, hMonth, hDay); // Months: Muharram 0 - Dhu al-Hijjah 11
        GregorianCalendar gCal = new GregorianCalendar();
        // The Gregorian result is read in the default time zone, the same zone used to build the
        // Hijri date, so the day does not shift.
        gCal.setTime(hijCal.getTime());

        return new int[] {
                gCal.get(Calendar.YEAR),
                gCal.get(Calendar.MONTH), // from 0-11
                gCal.get(Calendar.DAY_OF_MONTH)
        };
    }

    /**
     * Returns six values: index 0 is set to 0, indexes 1 and 2 are the months and days left to the
     * next Hijri birthday, and indexes 3 to 5 are that birthday's year, 0-based month and day.
     * Callers in this class read indexes 1 to 5. Example with today month 5 day 10 and birthday
     * month 3 day 20: 3 is below 5 and 20 is above 10, so 10 days and 3 + 12 - 5 = 10 months are
     * left.
     */
    private int[] hijriBreakdown(int hYear, int hMonth, int hDay) {
        int birthdayMonth , birthdayDay, todayYear, todayMonth, todayDay, remMonths, remDays;
        final UmmalquraCalendar hBirthday = new UmmalquraCalendar(hYear, hMonth, hDay);
        birthdayMonth = hBirthday.get(Calendar.MONTH) ;
        birthdayDay = hBirthday.get(Calendar.DAY_OF_MONTH) ;
        final UmmalquraCalendar hToday = new UmmalquraCalendar();
        todayYear = hToday.get(Calendar.YEAR) ;
        todayMonth = hToday.get(Calendar.MONTH) ;
        todayDay = hToday.get(Calendar.DAY_OF_MONTH);
        // Same month: on the birthday itself 0 and 0 are left; once the day is past, the wait runs
        // through the rest of this month into next year. Example with a 30-day month, today day 15
        // and birthday day 10: 30 + 10 - 15 = 25 days and 11 months.
        if (birthdayMonth == todayMonth) {
            if (birthdayDay == todayDay) {
                remMonths = 0;
                remDays = 0;
            } else if (birthdayDay <= todayDay) {
                int maxDaysInTodayMonth = hToday.lengthOfMonth();
                remDays = maxDaysInTodayMonth + birthdayDay - todayDay;
                remMonths = birthdayMonth + 11 - todayMonth;
            } else {
                remDays = birthdayDay - todayDay;
                remMonths = 0;
            }

        } else if (birthdayMonth > todayMonth) {
            if (birthdayDay == todayDay) {
                remMonths = birthdayMonth - todayMonth;
                remDays = 0;
            } else if (birthdayDay > todayDay) {
                remDays = birthdayDay - todayDay;
                remMonths = birthdayMonth - todayMonth ;
            }
            else {
                final int maxDaysInTodayMonth = hToday.lengthOfMonth();
                remDays = maxDaysInTodayMonth + birthdayDay - todayDay;
                remMonths = birthdayMonth - todayMonth - 1 ;
            }
        } else {
            if (birthdayDay == todayDay) {
                remMonths = birthdayMonth + 12 - todayMonth;
                remDays = 0;
            } else if (birthdayDay > todayDay) {
                remDays = birthdayDay - todayDay;
                remMonths = birthdayMonth + 12 - todayMonth;
            }
            else {
                final int maxDaysInTodayMonth = hToday.lengthOfMonth();
                remDays = maxDaysInTodayMonth + birthdayDay - todayDay;
                remMonths = birthdayMonth + 11 - todayMonth;
            }
        }
        // birthday year
        int nextBirthdayYear = todayYear;
        // The next birthday falls next year once its month has passed, or in the birthday month
        // once its day has passed; on the birthday itself it stays this year.
        if (todayMonth > birthdayMonth) {
            nextBirthdayYear += 1 ;
        } else if (todayMonth >= birthdayMonth) {
            if (todayDay > birthdayDay) {
                nextBirthdayYear += 1 ;
            }
        }
        // remaining years
        int remYears = 0;

        // Starts from today's instant and then sets year, month and day, so the result keeps
        // today's time of day; reading the fields back lets the calendar resolve the date.
        final UmmalquraCalendar upcHBirthday = new UmmalquraCalendar();
        upcHBirthday.set(Calendar.YEAR, nextBirthdayYear);
        upcHBirthday.set(Calendar.MONTH, birthdayMonth);
        upcHBirthday.set(Calendar.DAY_OF_MONTH, birthdayDay);

        return new int[] {
                remYears,
                remMonths,
                remDays,
                upcHBirthday.get(Calendar.YEAR),
                upcHBirthday.get(Calendar.MONTH),
                upcHBirthday.get(Calendar.DAY_OF_MONTH)
        };
    }

    /**
     * Calendar helpers plus an immutable years, months and days value built by between.
     */
    static final class DateDifference {

        /**
         * Sets the year on a calendar holding the current instant and checks whether that year has
         * a 366th day.
         */
        static boolean isLeapYear(int year) {
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.YEAR, year);
            return cal.getActualMaximum(Calendar.DAY_OF_YEAR) > 365;
        }

        /**
         * Months are Java Calendar's 0-based constants. Any value outside 0 to 11 falls through to
         * the default and gets 30.
         */
        static int daysInMonth(int month, int year) {
            switch (month) {
                case Calendar.JANUARY:
                case Calendar.MARCH:
                case Calendar.MAY:
                case Calendar.JULY:
                case Calendar.AUGUST:
                case Calendar.OCTOBER:
                case Calendar.DECEMBER:
                    return 31;
                case Calendar.FEBRUARY:
                    // February is the only month whose length depends on the year.
                    return (isLeapYear(year)) ? 29 : 28;
                case Calendar.APRIL:
                case Calendar.JUNE:
                case Calendar.SEPTEMBER:
                case Calendar.NOVEMBER:
                default:
                    return 30;
            }
        }

        private final int years;
        private final int months;
        private final int days;

        DateDifference(int years, int months, int days) {
            this.years = years;
            this.months = months;
            this.days = days;
        }

        /**
         * Returns the years, months and days from the earlier to the later of the two calendars.
         * Both arguments are cloned, so neither caller's calendar is changed, and their order does
         * not matter. A negative day count borrows the length of the month before the end month.
         * Example: 2000-03-31 to 2024-02-15 gives months -1, so 23 years and 11 months; days -16
         * then drop months to 10 and add January 2024's 31 days, giving 23 years, 10 months, 15
         * days.
         */
        static DateDifference between(@NonNull Calendar from, @NonNull Calendar to) {

            // Cloning keeps the callers' calendars unchanged, since the swap below reassigns these
            // local copies.
            Calendar startDate = (Calendar) from.clone();
            Calendar endDate = (Calendar) to.clone();

            Calendar swap;

            // Always count from the earlier date to the later one
            if (startDate.getTimeInMillis() > endDate.getTimeInMillis()) {
                swap = startDate;
                startDate = (Calendar) endDate.clone();
                endDate = (Calendar) swap.clone();
            }

            int startDay = startDate.get(Calendar.DAY_OF_MONTH);
            int startMonth = startDate.get(Calendar.MONTH);
            int startYear = startDate.get(Calendar.YEAR);

            int endDay = endDate.get(Calendar.DAY_OF_MONTH);
            int endMonth = endDate.get(Calendar.MONTH);
            int endYear = endDate.get(Calendar.YEAR);

            // Years and months are first counted from the fields alone; if the end month comes
            // before the start month, one year becomes 12 months.
            int years = endYear - startYear;
            int months = endMonth - startMonth;
            if (months < 0) {
                years--;
                months += 12;
            }
            int days = (endDay - startDay);
            if (days < 0) {
                // When no whole month is left to borrow, a year is given up instead: 2000-05-20 to
                // 2024-05-10 gives 23 years, 11 months and -10 + 30 = 20 days.
                if (months > 0) months--;
                else {
                    years--;
                    months = 11;
                }

                // Borrows the length of the month before the end month; for January that is
                // December, which is looked up with endYear, harmless since December always has 31
                // days.
                days += daysInMonth(endMonth > 0 ? endMonth - 1 : Calendar.DECEMBER, endYear);
            }

            return new DateDifference(years, months, days);

        }

        int getDays() {
            return days;
        }

        int getMonths() {
            return months;
        }

        int getYears() {
            return years;
        }

    }

    /**
     * Shows only the months and days left to the next Gregorian birthday; the breakdown is worked
     * out once for each value.
     */
    private void setGregorianRemainder(int year, int month, int dayOfMonth) {
        greRemMonthText.setText(String.valueOf(gregorianBreakdown(year, month, dayOfMonth)[1]));
        greRemDayText.setText(String.valueOf(gregorianBreakdown(year, month, dayOfMonth)[2]));
    }

    /**
     * The Hijri counterpart: months and days left to the next Hijri birthday, read from indexes 1
     * and 2 of hijriBreakdown.
     */
    private void setHijriRemainder(int hYear, int hMonth, int hDay) {
        hijRemMonthText.setText(String.valueOf(hijriBreakdown(hYear, hMonth, hDay)[1]));
        hijRemDayText.setText(String.valueOf(hijriBreakdown(hYear, hMonth, hDay)[2]));
    }

    /**
     * year, month and dayOfMonth are in the calendar named by isHijriMode, with a 0-based month.
     * Both branches fill the same set of views, converting the date where a field needs the other
     * calendar.
     */
    private void updateAgeDisplay(int year, int month, int dayOfMonth, boolean
            isHijriMode) {

        if (isHijriMode) {
            // In Hijri mode the picked date is Hijri, so the weekday and the Hijri text come
            // straight from it, and the Gregorian text is a conversion.
            dayAgeText.setText((getHijriWeekdayName(year, month, dayOfMonth)));
            gregorianAgeText.setText(formatGregorianFromHijri(year, month, dayOfMonth));
            hijriDateText.setText(dayOfMonth + " " + hijriMonths[month] +
                    ", " + year + " " + getString(R.string.hij_simbol));

            // Hijri age is counted with Hijri month lengths and a 30-day borrow, separate from the
            // Gregorian age counted below.
            setHijriAgeFields(year, month, dayOfMonth);

            setHijriRemainder(year, month, dayOfMonth);

            hijriBirthdayDateText.setText(formatHijriBirthdayDate(year, month, dayOfMonth));
            // Shows the next Hijri birthday, indexes 3 to 5 of the breakdown, as its Gregorian
            // date.
            hijriBirthdayCorrespText.setText(formatGregorianFromHijri(hijriBreakdown(year, month, dayOfMonth)[3],
                    hijriBreakdown(year, month, dayOfMonth)[4], hijriBreakdown(year, month, dayOfMonth)[5]));
            hijriBirthdayDayText.setText(
                    hijriBirthdayWeekday(year, month, dayOfMonth));

            // Gregorian items
            final Calendar calendar = Calendar.getInstance();
            // The Gregorian age runs from the converted birth date to now; toCalendar keeps the
            // current time of day, so the comparison in between works on whole dates.
            final DateDifference between = DateDifference.between(toCalendar(hijriToGregorian(year, month, dayOfMonth)[0],
                    hijriToGregorian(year, month, dayOfMonth)[1],
                    hijriToGregorian(year, month, dayOfMonth)[2]),
                    calendar);

            greYearText.setText(String.valueOf(between.getYears()));
            greMonthText.setText(String.valueOf(between.getMonths()));
            greDayText.setText(String.valueOf(between.getDays()));

            setGregorianRemainder(hijriToGregorian(year, month, dayOfMonth)[0],
                    hijriToGregorian(year, month, dayOfMonth)[1],
                    hijriToGregorian(year, month, dayOfMonth)[2]);

            greBirthdayDateText.setText(formatGregorianBirthdayDate(hijriToGregorian(year, month, dayOfMonth)[0],
                    hijriToGregorian(year, month, dayOfMonth)[1], hijriToGregorian(year, month, dayOfMonth)[2]));
            // formatHijriDate takes a Gregorian date, so the next Gregorian birthday is passed in
            // and shown as its Hijri date.
            greBirthdayCorrespText.setText(formatHijriDate(gregorianBreakdown(hijriToGregorian(year, month, dayOfMonth)[0],
                    hijriToGregorian(year, month, dayOfMonth)[1], hijriToGregorian(year, month, dayOfMonth)[2])[3],
                    gregorianBreakdown(hijriToGregorian(year, month, dayOfMonth)[0],
                    hijriToGregorian(year, month, dayOfMonth)[1], hijriToGregorian(year, month, dayOfMonth)[2])[4],
                    gregorianBreakdown(hijriToGregorian(year, month, dayOfMonth)[0],
                    hijriToGregorian(year, month, dayOfMonth)[1], hijriToGregorian(year, month, dayOfMonth)[2])[5]));
            greBirthdayDayText.setText(
                    gregorianBirthdayWeekday(hijriToGregorian(year, month, dayOfMonth)[0],
                    hijriToGregorian(year, month, dayOfMonth)[1], hijriToGregorian(year, month, dayOfMonth)[2]));
        }

        // Gregorian mode: the picked date is Gregorian; every Hijri field is fed the date
        // converted by gregorianToHijri.
        if (!isHijriMode) {
            dayAgeText.setText((getGregorianWeekdayName(year, month, dayOfMonth)));
            // formatHijriDate converts this Gregorian date to Hijri before formatting it.
            hijriDateText.setText(formatHijriDate(year, month, dayOfMonth));
            gregorianAgeText.setText(dayOfMonth + " " + gregorianMonths[month] +
                    ", " + year + " " + getString(R.string.gre_simbol));

            // Hijri items
            setHijriAgeFields(gregorianToHijri(year, month, dayOfMonth)[0],
                    gregorianToHijri(year, month, dayOfMonth)[1], gregorianToHijri(year, month, dayOfMonth)[2]);

            setHijriRemainder(gregorianToHijri(year, month, dayOfMonth)[0],
                    gregorianToHijri(year, month, dayOfMonth)[1], gregorianToHijri(year, month, dayOfMonth)[2]);

            hijriBirthdayDateText.setText(formatHijriBirthdayDate(gregorianToHijri(year, month, dayOfMonth)[0], gregorianToHijri(year, month, dayOfMonth)[1], gregorianToHijri(year, month, dayOfMonth)[2]));
            // The next Hijri birthday, worked out from the converted birth date, is converted back
            // to show its Gregorian date.
            hijriBirthdayCorrespText.setText(
                    formatGregorianFromHijri(hijriBreakdown(gregorianToHijri(year, month, dayOfMonth)[0],gregorianToHijri(year, month, dayOfMonth)[1], gregorianToHijri(year, month, dayOfMonth)[2])[3],
                    hijriBreakdown(gregorianToHijri(year, month, dayOfMonth)[0],gregorianToHijri(year, month, dayOfMonth)[1], gregorianToHijri(year, month, dayOfMonth)[2])[4],
                    hijriBreakdown(gregorianToHijri(year, month, dayOfMonth)[0],gregorianToHijri(year, month, dayOfMonth)[1], gregorianToHijri(year, month, dayOfMonth)[2])[5]));
            hijriBirthdayDayText.setText(
                    hijriBirthdayWeekday(gregorianToHijri(year, month, dayOfMonth)[0], gregorianToHijri(year, month, dayOfMonth)[1], gregorianToHijri(year, month, dayOfMonth)[2]));

            // Gregorian items
            final Calendar calendar = Calendar.getInstance();
            // The age runs from the picked Gregorian date to now.
            final DateDifference between = DateDifference.between(toCalendar(year, month, dayOfMonth),
                    calendar);

            greYearText.setText(String.valueOf(between.getYears()));
            greMonthText.setText(String.valueOf(between.getMonths()));
            greDayText.setText(String.valueOf(between.getDays()));

            setGregorianRemainder(year, month, dayOfMonth);

            greBirthdayDateText.setText(formatGregorianBirthdayDate(year, month, dayOfMonth));
            greBirthdayCorrespText.setText(formatHijriDate(gregorianBreakdown(year, month, dayOfMonth)[3],
                    gregorianBreakdown(year, month, dayOfMonth)[4], gregorianBreakdown(year, month, dayOfMonth)[5]));
            greBirthdayDayText.setText(gregorianBirthdayWeekday(year, month, dayOfMonth));
        }
    }


    /**
     * Gregorian counterpart of hijriBreakdown with the same six-value layout and the same case
     * rules, but month lengths come from getActualMaximum on today's Gregorian month.
     */
    private int[] gregorianBreakdown(int year, int month, int dayOfMonth) {
        int bMonth, bDay, remMonths, remDays, remYears,
                todayYear, todayMonth, todayDay, nextBirthdayYear;
        // birthday
        final GregorianCalendar gBirthday = new GregorianCalendar( year, month, dayOfMonth );
        bMonth = gBirthday.get(Calendar.MONTH) ;
        bDay = gBirthday.get(Calendar.DAY_OF_MONTH) ;

        final GregorianCalendar gToday = new GregorianCalendar();
        todayYear = gToday.get(Calendar.YEAR) ;
        todayMonth = gToday.get(Calendar.MONTH) ;
        todayDay = gToday.get(Calendar.DAY_OF_MONTH);

        if (bMonth == todayMonth) {
            if (bDay == todayDay) {
                remMonths = 0;
                remDays = 0;
            } else if (bDay <= todayDay) {
                // Same month with the day past: the remaining days borrow the length of the
                // current month. Example with a 31-day month, today 20 and birthday 5: 31 + 5 - 20
                // = 16 days and 11 months.
                int maxDaysInTodayMonth = gToday.getActualMaximum(Calendar.DATE);
                remDays = maxDaysInTodayMonth + bDay - todayDay;
                remMonths = bMonth + 11 - todayMonth;
            } else {
                remDays = bDay - todayDay;
                remMonths = 0;
            }

        } else if (bMonth > todayMonth) {
            if (bDay == todayDay) {
                remMonths = bMonth - todayMonth;
                remDays = 0;
            } else if (bDay > todayDay) {
                remDays = bDay - todayDay;
                remMonths = bMonth - todayMonth ;
            } else {
                // Birthday month still ahead but its day earlier than today's, so one month is
                // given up. Example with a 30-day month, today month 3 day 25 and birthday month 7
                // day 10: 30 + 10 - 25 = 15 days and 7 - 3 - 1 = 3 months.
                final int maxDaysInTodayMonth = gToday.getActualMaximum(Calendar.DATE);
                remDays = maxDaysInTodayMonth + bDay - todayDay;
                remMonths = bMonth - todayMonth - 1 ;
            }
        } else {
            // Birthday month already past this year, so the count runs through the turn of the
            // year by adding 12.
            if (bDay == todayDay) {
                remMonths = bMonth + 12 - todayMonth;
                remDays = 0;
            } else if (bDay > todayDay) {
                remDays = bDay - todayDay;
                remMonths = bMonth + 12 - todayMonth;
            } else {
                final int maxDaysInTodayMonth = gToday.getActualMaximum(Calendar.DATE);
                remDays = maxDaysInTodayMonth + bDay - todayDay;
                remMonths = bMonth + 11 - todayMonth;
            }
        }

        // birthday year
        nextBirthdayYear = todayYear;

        // Same next-year rule as the Hijri breakdown: month past, or same month with the day past.
        if (todayMonth > bMonth) {
            nextBirthdayYear += 1 ;
        } else if (todayMonth >= bMonth) {
            if (todayDay > bDay) {
                nextBirthdayYear += 1 ;
            }
        }

        remYears = 0;

        // Built with the constructor, so it is midnight, and a 29 February birthday in a year
        // without that day resolves leniently to 1 March.
        final GregorianCalendar upcGBirthday = new GregorianCalendar(nextBirthdayYear, bMonth, bDay);

        return new int[] {
                remYears,
                remMonths,
                remDays,
                upcGBirthday.get(Calendar.YEAR),
                upcGBirthday.get(Calendar.MONTH),
                upcGBirthday.get(Calendar.DAY_OF_MONTH)
        };
    }

    // To calculate date
    private Calendar toCalendar(int year, int month, int dayOfMonth){
        // Starts from now and replaces only the date fields, so the result keeps the current time
        // of day.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        return calendar;
    }

    /**
     * Rebuilds the three pickers for one calendar, starting at today's date in it: year and yearMax
     * are both the current year, and month and day are today's month (0-based) and day. These also
     * serve as the month and day maximums, which onValueChange widens once an earlier year is
     * picked.
     */
    private void setupPickers(View view, int year, String[] monthNames, int day,
                              int month, int yearMax, int yearMin) {

        // Setup year picker
        yearPicker = view.findViewById(R.id.age_numberPicker_y);
        // The year range runs from the caller's lower bound to the current year, with no
        // wrap-around at either end.
        yearPicker.setMaxValue(yearMax);
        yearPicker.setMinValue(yearMin);
        yearPicker.setValue(year);
        yearPicker.setWrapSelectorWheel(false);
        yearPicker.setOnValueChangedListener(this);
        // Blocking descendant focus keeps the picker's inner text field from taking focus, so
        // values change only by scrolling.
        yearPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        // Setup month picker
        monthPicker = view.findViewById(R.id.age_numberPicker_m);
        // Month values are 0-based indexes shown through monthNames, so monthNames needs entries for
        // the widest range, all 12 months.
        monthPicker.setMaxValue(month);
        // Months start at index 0, the first label in monthNames.
        monthPicker.setMinValue(0);
        monthPicker.setValue(month);
        monthPicker.setDisplayedValues(monthNames);
        monthPicker.setWrapSelectorWheel(false);
        // Month changes also go to onValueChange, which recalculates the day maximum for the new
        // month.
        monthPicker.setOnValueChangedListener(this);
        monthPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        // Setup day picker
        dayPicker = view.findViewById(R.id.age_numberPicker_d);
        // Day values are 1-based, matching DAY_OF_MONTH; the maximum starts at today's day because
        // the pickers open on the current month.
        dayPicker.setMaxValue(day);
        dayPicker.setMinValue(1);
        dayPicker.setValue(day);
        dayPicker.setWrapSelectorWheel(false);
        dayPicker.setOnValueChangedListener(this);
        dayPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
    }

    /**
     * Weekday name in the default locale for a Gregorian date with a 0-based month.
     */
    private String getGregorianWeekdayName(int year, int month, int dayOfMonth) {
        GregorianCalendar gCal = new GregorianCalendar(year, month, dayOfMonth);
        return gCal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault());
    }

    /**
     * The same lookup for a Hijri date, with its month 0-based as for UmmalquraCalendar.
     */
    private String getHijriWeekdayName(int year, int month, int dayOfMonth) {
        UmmalquraCalendar hCal = new UmmalquraCalendar(year, month, dayOfMonth);
        return hCal.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault());
    }

    private String getGregorianMonthName(int month) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.MONTH, month);
        // Setting day 1 keeps a current day such as 31 from rolling a shorter month into the next
        // one before the name is read.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        return calendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()) + " (" + (month + 1) + ")";
    }

    /**
     * Takes a Gregorian date, converts it, and formats the Hijri result with the Hijri label array
     * and the Hijri suffix.
     */
    private String formatHijriDate(int year, int month, int dayOfMonth) {
        int outputYear = gregorianToHijri(year, month, dayOfMonth)[0];
        int hijriMonth = gregorianToHijri(year, month, dayOfMonth)[1];
        int outputDay = gregorianToHijri(year, month, dayOfMonth)[2];
        return outputDay + " " + hijriMonths[hijriMonth] + ", " + outputYear + " " + getString(R.string.hij_simbol);
    }

    /**
     * Takes a Hijri date and formats its Gregorian equivalent with the Gregorian label array and
     * the Gregorian suffix.
     */
    private String formatGregorianFromHijri(int hYear, int hMonth, int hDay) {
        int gYear = hijriToGregorian(hYear, hMonth, hDay)[0];
        int gMonth = hijriToGregorian(hYear, hMonth, hDay)[1];
        int gDay = hijriToGregorian(hYear, hMonth, hDay)[2];
        return gDay + " " + gregorianMonths[gMonth] + ", " + gYear + " " + getString(R.string.gre_simbol);
    }

    /**
     * Formats the next Hijri birthday, indexes 3 to 5 of hijriBreakdown, not the input date.
     */
    private String formatHijriBirthdayDate(int hYear, int hMonth, int hDay) {
        int outputYear = hijriBreakdown(hYear, hMonth, hDay)[3];
        int hijriMonth = hijriBreakdown(hYear, hMonth, hDay)[4];
        int outputDay = hijriBreakdown(hYear, hMonth, hDay)[5];
        return outputDay + " " + hijriMonths[hijriMonth] + ", " + outputYear + " " + getString(R.string.hij_simbol);
    }

    /**
     * Formats the next Gregorian birthday, indexes 3 to 5 of gregorianBreakdown, not the input
     * date.
     */
    private String formatGregorianBirthdayDate(int year, int month, int dayOfMonth) {
        int outputYear = gregorianBreakdown(year, month, dayOfMonth)[3];
        int gregorianMonth = gregorianBreakdown(year, month, dayOfMonth)[4];
        int outputDay = gregorianBreakdown(year, month, dayOfMonth)[5];
        return outputDay + " " + gregorianMonths[gregorianMonth] + ", " + outputYear + " " + getString(R.string.gre_simbol);
}

    /**
     * Weekday on which the next Gregorian birthday falls.
     */
    private String gregorianBirthdayWeekday(int year, int month, int dayOfMonth) {
        int outputYear = gregorianBreakdown(year, month, dayOfMonth)[3];
        int gregorianMonth = gregorianBreakdown(year, month, dayOfMonth)[4];
        int outputDay = gregorianBreakdown(year, month, dayOfMonth)[5];
        return getGregorianWeekdayName(outputYear, gregorianMonth, outputDay);
    }

    /**
     * Weekday on which the next Hijri birthday falls, looked up through the Hijri calendar.
     */
    private String hijriBirthdayWeekday(int hYear, int hMonth, int hDay) {
        int outputYear = hijriBreakdown(hYear, hMonth, hDay)[3];
        int hijriMonth = hijriBreakdown(hYear, hMonth, hDay)[4];
        int outputDay = hijriBreakdown(hYear, hMonth, hDay)[5];
        return getHijriWeekdayName(outputYear, hijriMonth, outputDay);
    }

    /**
     * Writes the Hijri age, in years, months and days, to the three Hijri age views.
     */
    private void setHijriAgeFields(int hYear, int hMonth, int hDay) {
        hijriYearText.setText(String.valueOf(computeHijriAge(hYear, hMonth, hDay)[0]));
        hijriMonthText.setText(String.valueOf(computeHijriAge(hYear, hMonth, hDay)[1]));
        hijriDayText.setText(String.valueOf(computeHijriAge(hYear, hMonth, hDay)[2]));
    }

    /**
     * Counts the age from the birth date to today in Hijri fields, always borrowing a fixed 30
     * days for the day count. Example with today month 2 day 5 and birth month 4 day 10: days 5 +
     * 30 - 10 = 25, months 2 + 12 - 4 = 10, then minus 1 for the borrow giving 9, and years the
     * year gap minus 1.
     */
    private int[] computeHijriAge(int hYear, int hMonth, int hDay) {
        int hYearsPassed, hMonthsPassed, hDaysPassed;
        final UmmalquraCalendar hToday = new UmmalquraCalendar();

        int hTodayYear = hToday.get(Calendar.YEAR);
        int hTodayMonth = hToday.get(Calendar.MONTH);
        int hTodayDay = hToday.get(Calendar.DAY_OF_MONTH);

        // When the birth day is later in the month than today, the days are borrowed from a 30-day
        // month.
        hDaysPassed = hDay > hTodayDay ? hTodayDay + 30 - hDay : hTodayDay - hDay;

        // A birth month later than today's month wraps through 12; in the same month, 12 is added
        // only when the day has not been reached yet, and the decrement below then makes it 11.
        hMonthsPassed = hTodayMonth < hMonth ? hTodayMonth + 12 - hMonth :
                hTodayMonth > hMonth ? hTodayMonth - hMonth :
                        hDay > hTodayDay ? hTodayMonth + 12 - hMonth :
                                hTodayMonth - hMonth;
        // borrowing the days of a month takes that month from the months
        if (hDay > hTodayDay) {
            hMonthsPassed--;
        }

        // A full year is counted only once the birth month and day have been reached this year;
        // otherwise one year is taken off the plain year gap.
        hYearsPassed = hTodayMonth < hMonth ? hTodayYear - hYear - 1 :
                hTodayMonth > hMonth ? hTodayYear - hYear :
                        hTodayDay >= hDay ? hTodayYear - hYear :
                                hTodayYear - hYear - 1;
        return new int[] { hYearsPassed, hMonthsPassed, hDaysPassed };
    }

    @Override
    public void onValueChange(NumberPicker numberPicker, int oldValue, int newValue) {
        // Both values are read fresh, whichever picker changed, so the day range always follows
        // the current year and month pair.
        final int pickedMonth = monthPicker.getValue();
        final int pickedYear = yearPicker.getValue();
        if (hijriMode) {
            final UmmalquraCalendar hCal = new UmmalquraCalendar();
            // For an earlier year every month is allowed, and the day range is the real length of
            // the picked Hijri month.
            if (pickedYear < hCal.get(Calendar.YEAR)) {
                monthPicker.setMaxValue(hijriMonths.length - 1); // 0-11
                dayPicker.setMaxValue(UmmalquraCalendar.lengthOfMonth(pickedYear, pickedMonth));
            } else {
                // In the current year, months stop at this month; the day range is the full month
                // length only for an earlier month, otherwise it stops at today's day.
                monthPicker.setMaxValue(hCal.get(Calendar.MONTH)); // 0-11
                if (pickedMonth < hCal.get(Calendar.MONTH)) {
                    dayPicker.setMaxValue(UmmalquraCalendar.lengthOfMonth(pickedYear, pickedMonth));
                } else {
                    dayPicker.setMaxValue(hCal.get(Calendar.DAY_OF_MONTH));
                }
            }
        } else {
            final Calendar gCal = Calendar.getInstance();
            // Earlier Gregorian year: all 12 months are allowed, and the day maximum comes from
            // the calendar set to the picked month. Example with year 2000 and month index 1:
            // February 2000 has 29 days.
            if (pickedYear < gCal.get(Calendar.YEAR)) {
                monthPicker.setMaxValue(gregorianMonths.length - 1); // 0-11
                // Day 1 is set so that today's day, such as 31, cannot roll the picked month
                // forward before its length is read.
                gCal.set(Calendar.DAY_OF_MONTH, 1);
                gCal.set(Calendar.MONTH, pickedMonth);
                gCal.set(Calendar.YEAR, pickedYear);
                dayPicker.setMaxValue(gCal.getActualMaximum(Calendar.DATE));
            } else {
                // Current Gregorian year: months stop at today's month, and days stop at today's
                // day unless an earlier month is picked.
                monthPicker.setMaxValue(gCal.get(Calendar.MONTH)); // 0-11
                if (pickedMonth < gCal.get(Calendar.MONTH)) {
                    gCal.set(Calendar.DAY_OF_MONTH, 1);
                    gCal.set(Calendar.MONTH, pickedMonth);
                    gCal.set(Calendar.YEAR, pickedYear);
                    dayPicker.setMaxValue(gCal.getActualMaximum(Calendar.DATE));
                } else {
                    dayPicker.setMaxValue(gCal.get(Calendar.DAY_OF_MONTH));
                }
            }
        }
    }
}
