/*
 * Fragment that builds a start card showing today's date texts, the next prayer time and time
 * remaining, the user's age in Hijri and Gregorian form, and a native ad. onCreateView applies the
 * stored app language before inflating. onViewCreated then builds the month-name arrays, binds
 * views, starts the ad load and wires the listeners. Age values and the salat setup flag live in
 * SharedPreferences: the age dialog writes them, and onResume and onActivityResult read them back
 * to redraw the card. The age dialog's three NumberPickers share the isHijri flag with
 * onValueChange, which narrows their ranges so no date after today can be picked.
 */
package me.evlerio.hijriwidget;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.github.msarhan.ummalqura.calendar.UmmalquraCalendar;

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
 * Start card fragment.
 * This card displays the hijri date, the gregorian date,
 * the next salat time with its remaining time and the period of age
 */

public class StartCardFragment extends Fragment implements NumberPicker.OnValueChangeListener {

    /**
     * Bound in onViewCreated and null before it; onResume, showSalatInfo and the age dialog all
     * write to these views, so they rely on onViewCreated having run first.
     */
    private TextView salatTimeView, salatRemainingView, salatTitleView, salatRemainingTitleView, ageHijView, ageGreView, homeAdTitleView;
    private ImageView addHijCalendarButton, addGreCalendarButton, editSalatButton;
    /**
     * Which calendar the age dialog pickers currently hold: showAgeDialog sets it to true, the
     * radio group flips it, and both onValueChange and the select button branch on it.
     */
    private boolean isHijri;
    /**
     * Built once in onViewCreated with twelve entries each; a picker value is the zero-based month
     * index into these arrays, and the "(n)" suffix is the one-based number.
     */
    private String[] hijriMonthNames, gregorianMonthNames;
    /**
     * Kept in a field so the click lambdas inside the menu can dismiss the popup that opened them.
     */
    private PopupWindow popupWindow = null;
    /**
     * Reassigned each time showAgeDialog runs; onValueChange reads all three, so it only works
     * while that dialog's pickers are bound.
     */
    private NumberPicker yearPicker;
    private NumberPicker monthPicker;
    private NumberPicker dayPicker;
    /**
     * The ad on screen; loadNativeAd destroys the previous one before storing a new one, and
     * onDestroy releases the last one.
     */
    private UnifiedNativeAd nativeAd;

    /**
     * Sets the JVM default locale and pushes the locale and its layout direction into the base
     * context's resource configuration, so later getString calls, month names and layout inflation
     * use that language.
     */
    private void setAppLanguage(String languageCode) {
        Locale locale = new Locale(languageCode);
        Locale.setDefault(locale);
        Configuration config = getActivity().getBaseContext().getResources().getConfiguration();
        config.setLayoutDirection(locale);
        config.setLocale(locale);
        getActivity().getBaseContext().getResources().updateConfiguration(config, getActivity().getBaseContext().getResources().getDisplayMetrics());
    }

    // Calculate and format the time difference into string representation
    private String formatAge(int userYear, int userMonth, int userDay) {
        // Today's Umm al-Qura date; MONTH is zero-based, matching the month index the age picker
        // stores.
        UmmalquraCalendar hijriCal = new UmmalquraCalendar();
        int hYear= hijriCal.get(Calendar.YEAR);
        int hMonth= hijriCal.get(Calendar.MONTH);
        int hDay = hijriCal.get(Calendar.DAY_OF_MONTH);

        int hMonths;
        // The birthday has not yet come this year when today's month is earlier, or the month is
        // the same and the day is earlier; in that case twelve months are borrowed from the year.
        if(hMonth < userMonth || (hMonth <= userMonth && hDay < userDay)) {
            hMonths = hMonth + 12;
        } else {
            hMonths = hMonth;
        }

        int hDays;
        // When the birth day is later than today's day, a fixed 30 days is added to today's day
        // before subtracting, so the day count stays non-negative.
        if(userDay > hDay) {
            hDays = 30 + hDay;
        } else {
            hDays = hDay;
        }

        hDays = hDays - userDay;
        int hM = hMonths - userMonth;
        // borrowing the days of a month takes that month from the months
        if(userDay > hDay) {
            hM--;
        }
        int hY;
        // Uses the same test as the month borrow, so a year is taken off exactly when twelve
        // months were added.
        if(hMonth < userMonth || (hMonth <= userMonth && hDay < userDay)) {
            hY = hYear - userYear - 1;
        } else {
            hY = hYear - userYear;
        }

        // Example: today 1445/2/5 (month index 2), birth 1440/4/20: hMonths=14, hDays=5+30-20=15,
        // hM=14-4-1=9, hY=1445-1440-1=4, giving "4 year / 9 month / 15 day." with localized unit
        // words.
        return hY + " " + getString(R.string.year) + "\n" + hM + " " + getString(R.string.month) + "\n" + hDays + " " + getString(R.string.day) + ".";
    }

    // Get month by int and convert to string representation
    private String getMonthName(int number) {
        // Calendar.set is applied lazily, so month and day are resolved together; forcing day 1
        // keeps, for example, index 1 from rolling into March when today is the 30th. Index 1 in
        // an English locale gives "February (2)".
        Calendar cal = Calendar.getInstance();

        cal.set(Calendar.MONTH, number);
        cal.set(Calendar.DAY_OF_MONTH, 1);

        return cal.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()) + " (" + (number + 1) + ')';
    }

    // Popup edit menu
    private void showEditMenu(View anchor, boolean isSalat) {
        // The salat menu layout carries item_b, which opens the prayer settings; the age menu
        // layout carries item_a, which opens the age dialog.
        final int layoutRes = isSalat ? R.layout.menu_location_layout : R.layout.menu_layout;
        try {
            // Initialize a new instance of LayoutInflater service
            LayoutInflater inflater = (LayoutInflater) Objects.requireNonNull(getContext()).getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View customView = null;
            if (inflater != null) {
                // Inflated with no parent, because the view becomes the popup's content rather
                // than part of the fragment's tree.
                customView = inflater.inflate(layoutRes, null);
            }

            // The last argument makes the popup focusable, so it takes input while it is shown;
            // its size follows its content.
            popupWindow = new PopupWindow(customView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            if (isSalat) {
                // find the popup items
                TextView settingsItem = null;
                if (customView != null) {
                    settingsItem = customView.findViewById(R.id.item_b);
                }
                // set their values
                if (settingsItem != null) {
                    settingsItem.setOnClickListener(v -> {
                        Intent configIntent = new Intent(getActivity(), SalatTimeWidgetConfigureActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("from_activity", true);
                        bundle.putBoolean("salat_edit_setting", true);
                        configIntent.putExtras(bundle);
                        // Request code 7435 must match the check in onActivityResult, which shows
                        // the salat info once the settings flow has set salat_stepper_done.
                        startActivityForResult(configIntent, 7435);
                        popupWindow.dismiss();
                    });
                }
            } else {
                TextView ageItem = null;
                if (customView != null) {
                    ageItem = customView.findViewById(R.id.item_a);
                }
                ageItem.setOnClickListener(v -> {
                    StartCardFragment.this.showAgeDialog();
                    popupWindow.dismiss();
                });
            }

            // Make the popup view measures itself first. So that we know its width
            if (customView != null) {
                customView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            }

            // set popup background color
            Drawable popupBg = getResources().getDrawable(R.color.myWindowBackground);
            popupWindow.setBackgroundDrawable(popupBg);

            // Drops the popup below the anchor view, offset by 5 pixels on each axis.
            popupWindow.showAsDropDown(anchor, 5, 5);
        } catch (Exception e) {
            // Any failure while building the popup is printed, and no menu appears.
            e.printStackTrace();
        }
    }

    /**
     * Registers each asset view from the ad_unified layout with the ad view, then fills each one;
     * an optional asset that is null (body, call to action, icon, rating, advertiser) has its view
     * set to GONE instead.
     */
    private void populateAdView(UnifiedNativeAd nativeAd, UnifiedNativeAdView adView, final View view) {
        adView.setMediaView(adView.findViewById(R.id.ad_media));
        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        adView.setBodyView(adView.findViewById(R.id.ad_body));
        adView.setIconView(adView.findViewById(R.id.ad_app_icon));
        adView.setStarRatingView(adView.findViewById(R.id.ad_stars));
        adView.setAdvertiserView(adView.findViewById(R.id.ad_advertiser));
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));

        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
        if (nativeAd.getBody() == null) {
            adView.getBodyView().setVisibility(View.GONE);
        } else {
            adView.getBodyView().setVisibility(View.VISIBLE);
            ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
        }
        if (nativeAd.getCallToAction() == null) {
            adView.getCallToActionView().setVisibility(View.GONE);
        } else {
            adView.getCallToActionView().setVisibility(View.VISIBLE);
            ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());
        }
        if (nativeAd.getIcon() == null) {
            adView.getIconView().setVisibility(View.GONE);
        } else {
            ((ImageView) adView.getIconView()).setImageDrawable(nativeAd.getIcon().getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        }
        if (nativeAd.getStarRating() == null) {
            adView.getStarRatingView().setVisibility(View.GONE);
        } else {
            ((RatingBar) adView.getStarRatingView()).setRating(nativeAd.getStarRating().floatValue());
            adView.getStarRatingView().setVisibility(View.VISIBLE);
        }
        if (nativeAd.getAdvertiser() == null) {
            adView.getAdvertiserView().setVisibility(View.GONE);
        } else {
            ((TextView) adView.getAdvertiserView()).setText(nativeAd.getAdvertiser());
            adView.getAdvertiserView().setVisibility(View.VISIBLE);
        }

        // Called after every asset view is registered and filled, so the ad view can link those
        // views to this ad.
        adView.setNativeAd(nativeAd);

        // The media view is shown only when the ad has video; when that video ends, a new ad is
        // requested into the same placeholder.
        VideoController vc = nativeAd.getMediaContent().getVideoController();
        // Updates the UI to say whether or not this ad has a video asset.
        if (vc.hasVideoContent()) {
            adView.getMediaView().setVisibility(View.VISIBLE);
            adView.getMediaView().setMediaContent(nativeAd.getMediaContent());
            // Create a new VideoLifecycleCallbacks object and pass it to the VideoController. The
            // VideoController will call methods on this object when events occur in the video
            // lifecycle.
            vc.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
                @Override
                public void onVideoEnd() {
                    // Starts a fresh load, whose callback destroys this ad and replaces the ad
                    // view.
                    StartCardFragment.this.loadNativeAd(view);
                    super.onVideoEnd();
                }
            });
        }
        else adView.getMediaView().setVisibility(View.GONE);
    }

    private void loadNativeAd(final View view) {
        // Requires an attached context; the ad unit id comes from a string resource.
        AdLoader.Builder builder = new AdLoader.Builder(Objects.requireNonNull(getContext()), getString(R.string.admob_native_home_unit));
        builder.forUnifiedNativeAd(unifiedNativeAd -> {
            // The previous ad is destroyed before the new one is stored, so at most one ad is held
            // by the fragment at a time.
            UnifiedNativeAd oldNativeAd = nativeAd;
            if (oldNativeAd != null) {
                oldNativeAd.destroy();
            }
            nativeAd = unifiedNativeAd;

            FrameLayout frameLayout =
                    view.findViewById(R.id.fl_adplaceholder);
            // When the fragment is detached the new ad is still kept (and later released in
            // onDestroy) but is not inflated or shown.
            if (getActivity() != null) {
                UnifiedNativeAdView adView =
                        (UnifiedNativeAdView) getLayoutInflater()
                        .inflate(R.layout.ad_unified, null);
                populateAdView(unifiedNativeAd, adView, view);
                // Clears any earlier ad view, so the placeholder holds only the current ad.
                frameLayout.removeAllViews();
                frameLayout.addView(adView);
            }
        });

        // Video ads start muted.
        VideoOptions videoOptions =
                new VideoOptions.Builder().setStartMuted(true).build();

        NativeAdOptions adOptions =
                new NativeAdOptions.Builder().setVideoOptions(videoOptions).build();

        builder.withNativeAdOptions(adOptions);

        AdLoader adLoader = builder.withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
            }

            @Override
            public void onAdLoaded() {
                // Once an ad arrives the placeholder title is hidden.
                homeAdTitleView.setVisibility(View.GONE);
                super.onAdLoaded();
            }
        }).build();

        SharedPreferences adsPref = getContext().getSharedPreferences("prefs_ads", Context.MODE_PRIVATE);
        // When the user opted out of personalized ads (default is opted in), the request carries
        // the AdMob "npa"="1" extra asking for non-personalized ads.
        boolean isEUAdPers = PrefUtils.getBoolean(adsPref, "is_eu_ad_personalized", true);
        if (isEUAdPers) {
            adLoader.loadAd(new AdRequest.Builder().build());
        } else {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");

            AdRequest request = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                    .build();
            adLoader.loadAd(request);
        }
    }

    private void showAgeDialog() {
        // The dialog always starts in Hijri mode, matching the Hijri values loaded into the
        // pickers below.
        isHijri = true;

        // One-element arrays let the radio-group lambda replace these values, since captured
        // locals must be effectively final.
        int[] day = new int[1];
        int[] year = new int[1];
        String[][] monthsList = new String[1][1];
        int[] month = new int[1];
        int[] max_year = new int[1];
        int[] min_year = new int[1];
        Calendar gregCal = Calendar.getInstance();
        UmmalquraCalendar hijriCal = new UmmalquraCalendar();

        final Dialog dialog = new Dialog(Objects.requireNonNull(getContext()), R.style.AlertDialogTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.number_picker_layout);

        RadioGroup radioGroup = dialog.findViewById(R.id.age_rg);
        Button selectAge = dialog.findViewById(R.id.button_age);

        // Initial values are today's Hijri date, so the pickers open on today.
        year[0] = hijriCal.get(UmmalquraCalendar.YEAR);
        day[0] = hijriCal.get(UmmalquraCalendar.DAY_OF_MONTH);
        month[0] = hijriCal.get(UmmalquraCalendar.MONTH);
        max_year[0] = hijriCal.get(UmmalquraCalendar.YEAR);
        // Lower bound of the Hijri year picker; the Gregorian branch uses 1938.
        min_year[0] = 1357;
        monthsList[0] = hijriMonthNames;

        yearPicker = dialog.findViewById(R.id.numberPicker_y_age);
        monthPicker = dialog.findViewById(R.id.numberPicker_m_age);
        dayPicker = dialog.findViewById(R.id.numberPicker_d_age);

        // Max is set before min and value so the value always falls within the range.
        yearPicker.setMaxValue(max_year[0]);
        yearPicker.setMinValue(min_year[0]);
        yearPicker.setValue(year[0]);
        yearPicker.setWrapSelectorWheel(false);
        yearPicker.setOnValueChangedListener(this);
        // Blocking descendant focus stops the picker's text field from being typed into, so values
        // change only through the wheel and onValueChange always runs.
        yearPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        // Month and day maximums start at today's month and day, because the year starts at the
        // current year; onValueChange widens them when an earlier year or month is chosen.
        monthPicker.setMaxValue(month[0]);
        monthPicker.setMinValue(0);
        monthPicker.setValue(month[0]);
        // The arrays hold twelve entries, which covers any range from 0 up to 11.
        monthPicker.setDisplayedValues(monthsList[0]);
        monthPicker.setWrapSelectorWheel(false);
        monthPicker.setOnValueChangedListener(this);
        monthPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        dayPicker.setMaxValue(day[0]);
        dayPicker.setMinValue(1);
        dayPicker.setValue(day[0]);
        dayPicker.setWrapSelectorWheel(false);
        dayPicker.setOnValueChangedListener(this);
        dayPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        // Switching calendars resets all three pickers to today in the chosen calendar and updates
        // isHijri, so onValueChange applies the matching limits.
        radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            switch(checkedId) {
                case R.id.age_gre_rb:
                    isHijri = false;
                    year[0] = gregCal.get(Calendar.YEAR);
                    day[0] = gregCal.get(Calendar.DAY_OF_MONTH);
                    month[0] = gregCal.get(Calendar.MONTH);
                    max_year[0] = gregCal.get(Calendar.YEAR);
                    min_year[0] = 1938;
                    monthsList[0] = gregorianMonthNames;
                    yearPicker.setMaxValue(max_year[0]);
                    yearPicker.setMinValue(min_year[0]);
                    yearPicker.setValue(year[0]);
                    monthPicker.setMaxValue(month[0]);
                    monthPicker.setMinValue(0);
                    monthPicker.setValue(month[0]);
                    monthPicker.setDisplayedValues(monthsList[0]);
                    dayPicker.setMaxValue(day[0]);
                    dayPicker.setMinValue(1);
                    dayPicker.setValue(day[0]);
                    break;
                case R.id.age_hij_rb:
                    isHijri = true;
                    year[0] = hijriCal.get(UmmalquraCalendar.YEAR);
                    day[0] = hijriCal.get(UmmalquraCalendar.DAY_OF_MONTH);
                    month[0] = hijriCal.get(UmmalquraCalendar.MONTH);
                    max_year[0] = hijriCal.get(UmmalquraCalendar.YEAR);
                    min_year[0] = 1357;
                    monthsList[0] = hijriMonthNames;
                    yearPicker.setMaxValue(max_year[0]);
                    yearPicker.setMinValue(min_year[0]);
                    yearPicker.setValue(year[0]);
                    monthPicker.setMaxValue(month[0]);
                    monthPicker.setMinValue(0);
                    monthPicker.setValue(month[0]);
                    monthPicker.setDisplayedValues(monthsList[0]);
                    dayPicker.setMaxValue(day[0]);
                    dayPicker.setMinValue(1);
                    dayPicker.setValue(day[0]);
                    break;
            }
        });

        dialog.show();

        selectAge.setOnClickListener(v -> {
            // This preference file and its keys, including the spelling "age_hij_mont", must match
            // the ones read back in onResume.
            SharedPreferences age_pref = getContext().getSharedPreferences("com.example.hijriwidget.AgeCalculation", Context.MODE_PRIVATE);
            if (isHijri){
                // Hijri branch: shows the Hijri age from the picker values, stores them, converts
                // them to a Gregorian date, stores that date and shows the Gregorian age from it.
                ageHijView.setText(formatAge(yearPicker.getValue(), monthPicker.getValue(), dayPicker.getValue()));
                PrefUtils.putInt(age_pref, "age_hij_year", yearPicker.getValue());
                PrefUtils.putInt(age_pref, "age_hij_mont", monthPicker.getValue());
                PrefUtils.putInt(age_pref, "age_hij_day", dayPicker.getValue());

                // UmmalquraCalendar is a GregorianCalendar subtype built from Hijri fields;
                // copying its time into a plain GregorianCalendar reads the same instant as
                // Gregorian year, month and day.
                GregorianCalendar cal = new UmmalquraCalendar(yearPicker.getValue(), monthPicker.getValue(), dayPicker.getValue());

                GregorianCalendar greCal = new GregorianCalendar();
                greCal.setTime(cal.getTime());

                int yearG = greCal.get(Calendar.YEAR);
                int monthG = greCal.get(Calendar.MONTH);
                int dayG = greCal.get(Calendar.DAY_OF_MONTH);

                PrefUtils.putInt(age_pref, "age_gre_year", yearG);
                PrefUtils.putInt(age_pref, "age_gre_month", monthG);
                PrefUtils.putInt(age_pref, "age_gre_day", dayG);

                // getInstance keeps the current time of day; only the date fields are replaced,
                // and DateDifference reads only date fields.
                Calendar birthGreCal = Calendar.getInstance();
                birthGreCal.set(Calendar.YEAR, yearG);
                birthGreCal.set(Calendar.MONTH, monthG);
                birthGreCal.set(Calendar.DAY_OF_MONTH, dayG);

                Calendar nowGreCal = Calendar.getInstance();

                DateDifference difference = DateDifference.between(birthGreCal, nowGreCal);

                ageGreView.setText(difference.getYears() + " " + getString(R.string.year) + "\n" + difference.getMonths() + " " + getString(R.string.month) + "\n" + difference.getDays() + " " + getString(R.string.day) + ".");
            } else {

                // Gregorian branch: shows the Gregorian age first, then converts to Hijri so that
                // both views and both stored sets describe the same birthday.
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.YEAR, yearPicker.getValue());
                cal.set(Calendar.MONTH, monthPicker.getValue());
                cal.set(Calendar.DATE, dayPicker.getValue());

                PrefUtils.putInt(age_pref, "age_gre_year", yearPicker.getValue());
                PrefUtils.putInt(age_pref, "age_gre_month", monthPicker.getValue());
                PrefUtils.putInt(age_pref, "age_gre_day", dayPicker.getValue());

                Calendar nowGreCal = Calendar.getInstance();

                DateDifference difference = DateDifference.between(cal, nowGreCal);

                ageGreView.setText(difference.getYears() + " " + getString(R.string.year) + "\n" + difference.getMonths() + " " + getString(R.string.month) + "\n" + difference.getDays() + " " + getString(R.string.day) + ".");

                // A fresh calendar at midnight of the chosen date, used only to find the matching
                // Hijri date.
                GregorianCalendar gregorianCalendar = new GregorianCalendar(yearPicker.getValue(), monthPicker.getValue(), dayPicker.getValue());

                UmmalquraCalendar hijriCalendar = new UmmalquraCalendar();
                hijriCalendar.setTime(gregorianCalendar.getTime());
                int hYear = hijriCalendar.get(Calendar.YEAR);
                int hMonth = hijriCalendar.get(Calendar.MONTH);
                int hDay = hijriCalendar.get(Calendar.DAY_OF_MONTH);

                PrefUtils.putInt(age_pref, "age_hij_year", hYear);
                PrefUtils.putInt(age_pref, "age_hij_mont", hMonth);
                PrefUtils.putInt(age_pref, "age_hij_day", hDay);

                // The Hijri age is computed from the converted date, not from today's Hijri
                // fields.
                ageHijView.setText(formatAge(hYear, hMonth, hDay));
            }
            // This flag is written only after all six date values are stored. onResume reads it to
            // choose between the add buttons and the stored age.
            PrefUtils.putBoolean(age_pref, "age_has_set", true);

            // This re-reads the flag written just above, so the add buttons are hidden after every
            // save.
            if (PrefUtils.getBoolean(age_pref, "age_has_set", false)){
                addHijCalendarButton.setVisibility(View.GONE);
                addGreCalendarButton.setVisibility(View.GONE);
            }

            dialog.dismiss();
        });
    }

    // Add view salat time info
    private void showSalatInfo() {
        // Hides the edit button and shows the four salat views; the next-salat array is fetched
        // twice, and entry 1 and entry 0 are joined with a comma.
        editSalatButton.setVisibility(View.GONE);
        salatTimeView.setVisibility(View.VISIBLE);
        salatRemainingView.setVisibility(View.VISIBLE);
        salatTitleView.setVisibility(View.VISIBLE);
        salatRemainingTitleView.setVisibility(View.VISIBLE);
        salatTimeView.setText(PrayerTimeUtils.getNextSalatDisplayWidget(getContext())[1] + ", " + PrayerTimeUtils.getNextSalatDisplayWidget(getContext())[0]);
        salatRemainingView.setText(PrayerTimeUtils.getTimeToNextPrayer(getContext()));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Show age info
        SharedPreferences age_pref = Objects.requireNonNull(getContext()).getSharedPreferences("com.example.hijriwidget.AgeCalculation", Context.MODE_PRIVATE);
        // Without the flag the card keeps its add buttons, and the age views are left as the
        // layout sets them; stored values default to 0.
        if (PrefUtils.getBoolean(age_pref, "age_has_set", false)){
            addHijCalendarButton.setVisibility(View.GONE);
            addGreCalendarButton.setVisibility(View.GONE);
            // The Hijri age is recomputed from the stored Hijri birth date against today's date on
            // each resume.
            ageHijView.setText(formatAge(PrefUtils.getInt(age_pref, "age_hij_year", 0),PrefUtils.getInt(age_pref, "age_hij_mont", 0), PrefUtils.getInt(age_pref, "age_hij_day", 0)));

            // The stored Gregorian birth date is compared with now on every resume, so the shown
            // age advances without opening the dialog again.
            Calendar gregCal = Calendar.getInstance();
            gregCal.set(Calendar.YEAR, PrefUtils.getInt(age_pref, "age_gre_year", 0));
            gregCal.set(Calendar.MONTH, PrefUtils.getInt(age_pref, "age_gre_month", 0));
            gregCal.set(Calendar.DAY_OF_MONTH, PrefUtils.getInt(age_pref, "age_gre_day", 0));

            Calendar nowGreCal = Calendar.getInstance();

            DateDifference difference = DateDifference.between(gregCal, nowGreCal);

            ageGreView.setText(difference.getYears() + " " + getString(R.string.year) + "\n" + difference.getMonths() + " " + getString(R.string.month) + "\n" + difference.getDays() + " " + getString(R.string.day) + ".");
        }

        // Show salat info if the stepper is done
        SharedPreferences salatPref = getContext().getSharedPreferences("me.evlerio.hijriwidget.SalatTimeWidget", Context.MODE_PRIVATE);
        // The same salat check as in onViewCreated, so returning to the fragment reflects settings
        // finished elsewhere.
        if (PrefUtils.getBoolean(salatPref, "salat_stepper_done", false)) {
            showSalatInfo();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Add Ad
        loadNativeAd(view);

        // Set hijri month names
        hijriMonthNames = new String[12];
        // Index equals the zero-based month value used by the pickers.
        hijriMonthNames[0] = getString(R.string.muharram) + " (1)";
        hijriMonthNames[1] = getString(R.string.safar) + " (2)";
        hijriMonthNames[2] = getString(R.string.rabi1) + " (3)";
        hijriMonthNames[3] = getString(R.string.rabi2) + " (4)";
        hijriMonthNames[4] = getString(R.string.jumada1) + " (5)";
        hijriMonthNames[5] = getString(R.string.jumada2) + " (6)";
        hijriMonthNames[6] = getString(R.string.rajab) + " (7)";
        hijriMonthNames[7] = getString(R.string.shaban) + " (8)";
        hijriMonthNames[8] = getString(R.string.ramadhan) + " (9)";
        hijriMonthNames[9] = getString(R.string.shawwal) + " (10)";
        hijriMonthNames[10] = getString(R.string.thulQ) + " (11)";
        hijriMonthNames[11] = getString(R.string.thulH) + " (12)";
        // Set gregorian month names
        gregorianMonthNames = new String[12];
        // Names come from the default locale, which onCreateView has already set from the stored
        // language.
        for (int i = 0; i < gregorianMonthNames.length; i++){
            gregorianMonthNames[i] = getMonthName(i);
        }

        TextView hijriView = view.findViewById(R.id.info_hijri);
        String hijriDate = DateText.hijriText(Objects.requireNonNull(getContext()), false, true, false);
        hijriView.setText(hijriDate);

        TextView greView = view.findViewById(R.id.info_gre);
        String greDate = DateText.gregorianText(getContext(), true, false);
        greView.setText(greDate);

        homeAdTitleView = view.findViewById(R.id.home_card_ad_title);
        salatTimeView = view.findViewById(R.id.info_salat);
        salatRemainingView = view.findViewById(R.id.info_salat_rem);
        salatTitleView = view.findViewById(R.id.info_salat_title);
        salatRemainingTitleView = view.findViewById(R.id.info_salat_rem_title);
        // This file name and the salat_stepper_done key are shared with onResume and
        // onActivityResult.
        final SharedPreferences salatPref = getContext().getSharedPreferences("me.evlerio.hijriwidget.SalatTimeWidget", Context.MODE_PRIVATE);

        ageHijView = view.findViewById(R.id.info_age_hij);
        ageGreView = view.findViewById(R.id.info_age_gre);
        addHijCalendarButton = view.findViewById(R.id.add_calendar_hij);
        addGreCalendarButton = view.findViewById(R.id.add_calendar_gre);
        editSalatButton = view.findViewById(R.id.edit_salat_time);
        ImageView openCompass = view.findViewById(R.id.start_compass);

        // Both add buttons open the same dialog; the radio group picks the calendar inside it.
        addHijCalendarButton.setOnClickListener(v -> showAgeDialog());
        addGreCalendarButton.setOnClickListener(v -> showAgeDialog());

        // open the salat time widget configuration activity if needed
        Intent configIntent = new Intent(getActivity(), SalatTimeWidgetConfigureActivity.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean("from_activity", true);
        bundle.putBoolean("salat_edit_setting", true);
        configIntent.putExtras(bundle);
        editSalatButton.setOnClickListener(v -> startActivityForResult(configIntent, 7435));
        view.findViewById(R.id.edit_salat_card).setOnClickListener(v -> showEditMenu(v, true));
        // Until salat setup is done, the four salat views stay hidden and only the edit button is
        // available.
        if (PrefUtils.getBoolean(salatPref, "salat_stepper_done", false)) {
            showSalatInfo();
        } else {
            salatTimeView.setVisibility(View.GONE);
            salatRemainingView.setVisibility(View.GONE);
            salatTitleView.setVisibility(View.GONE);
            salatRemainingTitleView.setVisibility(View.GONE);
        }

        ImageView editAgeGre = view.findViewById(R.id.edit_age_gre);
        ImageView editAgeHij = view.findViewById(R.id.edit_age_hij);
        editAgeGre.setOnClickListener(v -> showEditMenu(v, false));
        editAgeHij.setOnClickListener(v -> showEditMenu(v, false));

        openCompass.setOnClickListener(v -> startActivity(new Intent(getActivity(), CompassActivity.class)));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results for the salat settings request, code 7435, are handled here.
        if (requestCode == 7435) {
            final SharedPreferences salatPref = Objects.requireNonNull(getContext()).getSharedPreferences("me.evlerio.hijriwidget.SalatTimeWidget", Context.MODE_PRIVATE);
            if (PrefUtils.getBoolean(salatPref, "salat_stepper_done", false))
                showSalatInfo();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The stored language code falls back to the current default locale's language; it is
        // applied before inflation so the layout's strings and direction follow it.
        SharedPreferences settingPref = getContext().getSharedPreferences("app_language_locale", Context.MODE_PRIVATE);
        String currentLanguage =
                PrefUtils.getString(settingPref, "language_locale_code",
                        Locale.getDefault().getLanguage());
        setAppLanguage(currentLanguage);

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.activity_start_card, container, false);
    }

    @Override
    public void onDestroy() {
        // Releases the last ad held by the fragment.
        if (nativeAd != null) {
            nativeAd.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {

        // Caps the pickers so the chosen date can never pass today. Example, Gregorian with today
        // 2024-05-15: year 2024 limits month to index 4; month index 2 then allows 31 days
        // (March), while month index 4 allows only 15.
        int month = monthPicker.getValue();
        int year = yearPicker.getValue();
        if (isHijri) {
            UmmalquraCalendar hijriCalendar = new UmmalquraCalendar();
            // For an earlier year, all twelve months are allowed, and the day limit is that Hijri
            // month's real length from lengthOfMonth.
            if (year < hijriCalendar.get(UmmalquraCalendar.YEAR)) {
                monthPicker.setMaxValue(hijriMonthNames.length -1);
                dayPicker.setMaxValue(UmmalquraCalendar.lengthOfMonth(year, month));
            } else {
                monthPicker.setMaxValue(hijriCalendar.get(UmmalquraCalendar.MONTH));
                if (month < hijriCalendar.get(UmmalquraCalendar.MONTH)) {
                    dayPicker.setMaxValue(UmmalquraCalendar.lengthOfMonth(year, month));
                } else {
                    dayPicker.setMaxValue(hijriCalendar.get(UmmalquraCalendar.DAY_OF_MONTH));
                }
            }
        } else {
            Calendar calendar = Calendar.getInstance();
            if (year < calendar.get(Calendar.YEAR)) {
                monthPicker.setMaxValue(gregorianMonthNames.length - 1);
                // The day is set to 1 before month and year, so moving to a shorter month does not
                // roll over; getActualMaximum then gives its length, such as 29 for February 2020.
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                calendar.set(Calendar.MONTH, month);
                calendar.set(Calendar.YEAR, year);
                dayPicker.setMaxValue(calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
            } else {
                monthPicker.setMaxValue(calendar.get(Calendar.MONTH));
                if (month < calendar.get(Calendar.MONTH)) {
                    calendar.set(GregorianCalendar.DAY_OF_MONTH, 1);
                    calendar.set(GregorianCalendar.MONTH, month);
                    calendar.set(GregorianCalendar.YEAR, year);
                    dayPicker.setMaxValue(calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                } else {
                    dayPicker.setMaxValue(calendar.get(Calendar.DAY_OF_MONTH));
                }
            }
        }
    }

    /**
     * Holds a whole-year, month and day span between two dates, filled once by between and read
     * through the getters.
     */
    static final class DateDifference {
        private int years;
        private int months;
        private int days;

        DateDifference(int years, int months, int days) {
            this.years = years;
            this.months = months;
            this.days = days;
        }

        // The earlier of the two dates is taken as the start
        static DateDifference between(Calendar d1, Calendar d2) {

            // Works on clones, so the swap and field reads leave the caller's calendars as they
            // were passed.
            d1 = (Calendar) d1.clone();
            d2 = (Calendar) d2.clone();

            // The arguments are ordered by instant, so the result is the same whichever date is
            // passed first.
            if (d1.getTimeInMillis() > d2.getTimeInMillis()) {
                Calendar tmp = d1;
                d1 = d2;
                d2 = tmp;
            }

            // Get information about the dates
            int d1D = d1.get(Calendar.DAY_OF_MONTH);
            int d1M = d1.get(Calendar.MONTH);
            int d1Y = d1.get(Calendar.YEAR);
            int d2D = d2.get(Calendar.DAY_OF_MONTH);
            int d2M = d2.get(Calendar.MONTH);
            int d2Y = d2.get(Calendar.YEAR);

            int d;
            int m;
            int y;

            // Example: 2000-03-31 to 2024-02-10: y=24, m=1-2=-1 becomes 11 with y=23; 10<31, so
            // borrow January's 31 days: d2D=41, m=10, d=10, giving 23 years, 10 months, 10 days.
            y = d2Y - d1Y;
            m = d2M - d1M;
            if (m < 0) {
                m += 12;
                y--;
            }

            if (d2D < d1D) {
                // borrow the days of the month before the end month
                int daysInMonth = daysInMonth(d2M > 0 ? d2M - 1 : Calendar.DECEMBER, d2Y);

                d2D += daysInMonth;
                // When no month is left to take, eleven months and one less year are used, which
                // is the same as borrowing one month from the year.
                if (m > 0) m--;
                else {
                    m = 11;
                    y--;
                }
            }
            d = d2D - d1D;

            return new DateDifference(y, m, d);
        }

        /**
         * Fixed lengths for the twelve Calendar month constants, with February taken from
         * isLeapYear; any other value gets 30.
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

                case Calendar.APRIL:
                case Calendar.JUNE:
                case Calendar.SEPTEMBER:
                case Calendar.NOVEMBER:
                    return 30;

                case Calendar.FEBRUARY:
                    return (isLeapYear(year)) ? 29 : 28;

                default:
                    return 30;
            }
        }

        static boolean isLeapYear(int year) {
            // Uses the default calendar with only the year changed; a year whose actual
            // day-of-year maximum is above 365 (that is, 366) counts as leap.
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.YEAR, year);
            return (calendar.getActualMaximum(Calendar.DAY_OF_YEAR) > 365);
        }

        int getYears() {
            return years;
        }

        int getMonths() {
            return months;
        }

        int getDays() {
            return days;
        }

    }
}
