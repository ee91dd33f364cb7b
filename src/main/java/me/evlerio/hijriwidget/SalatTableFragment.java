/*
 * Shows a seven-page table of prayer times with dot tabs, a 24-hour checkbox and an adaptive
 * banner ad. onCreateView applies the stored language to the default locale and base resources
 * before inflating. onViewCreated builds the state pager adapter, restores the checkbox from
 * preferences and posts the banner load. Toggling the checkbox stores the choice and calls
 * notifyDataSetChanged, and onResume does the same; because getItemPosition answers POSITION_NONE,
 * both calls drop every page and recreate it through getItem. The adView field stays null until
 * the posted loadBanner runs.
 */
package me.evlerio.hijriwidget;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.material.tabs.TabLayout;

import java.util.Locale;
import java.util.Objects;

public class SalatTableFragment extends Fragment {

    /**
     * Set in onViewCreated and reused by the checkbox listener and onResume to rebuild the pages.
     */
    private SalatTablePagerAdapter salatTablePagerAdapterObject;

    private AdView adView;
    private FrameLayout adContainerView;

    /**
     * Pages that leave the offscreen range are destroyed, and the adapter keeps their saved state.
     */
    class SalatTablePagerAdapter extends FragmentStatePagerAdapter {
        SalatTablePagerAdapter( FragmentManager fm) {
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }


        @Override
        public int getCount(){
            // Seven pages, with the "item" argument ranging from 0 to 6.
            return 7;
        }

        @NonNull
        @Override
        public Fragment getItem(int i){
            // i goes from 0 to 6; for right-to-left layouts the order is reversed
            if (getResources().getBoolean(R.bool.is_right_to_left)){
                // In right-to-left layouts position 0 gets item 6 and position 6 gets item 0,
                // reversing the swipe order. The resource is read each time a page is built.
                i = 6 - i;
            }

            Bundle args = new Bundle();
            args.putInt("item", i);
            // The arguments are set before the fragment is returned, so the page can read its item
            // from getArguments.
            Fragment fragment = DateDayListFragment.newInstance();
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The base adapter returns null, so the tabs carry no titles and act only as position
            // dots.
            return super.getPageTitle(position);
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE marks every existing page as gone, so notifyDataSetChanged destroys
            // and recreates all pages instead of keeping them.
            return POSITION_NONE;
        }

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState){
        // READ LANGUAGE_CODE PREF AND SET THE APP LOCALE TO THAT
        String languageLocaleCode = PrefUtils.getString(
                getContext().getSharedPreferences("app_language_locale", Context.MODE_PRIVATE),
                "language_locale_code",
                Locale.getDefault().getLanguage());
        // Runs before inflation so the table's views use the stored language; when nothing is
        // stored, the current default language is reapplied.
        setAppLocale(languageLocaleCode);

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.activity_salat_time_table, container, false);
    }

    private void setAppLocale(String languageLocaleCode) {
        Locale locale = new Locale(languageLocaleCode);
        Locale.setDefault(locale);
        Configuration config = getActivity().getBaseContext().getResources().getConfiguration();
        config.setLayoutDirection(locale);
        config.setLocale(locale);
        getActivity().getBaseContext().getResources().updateConfiguration(config, getActivity().getBaseContext().getResources().getDisplayMetrics());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);

        CheckBox checkBox24 = view.findViewById(R.id.table_24_checkbox);

        // Create an adapter that knows which fragment should be shown on each page
        salatTablePagerAdapterObject = new SalatTablePagerAdapter(getChildFragmentManager());

        // Set up the ViewPager with the sections adapter
        ViewPager salat_container = view.findViewById(R.id.salat_container);
        salat_container.setAdapter(salatTablePagerAdapterObject);

        TabLayout tabLayout = view.findViewById(R.id.tab_dots);
        tabLayout.setupWithViewPager(salat_container);

        //RIGHT TO LEFT ADDITION
        if (getResources().getBoolean(R.bool.is_right_to_left)){
            // Because getItem reverses positions in right-to-left layouts, opening at position 6
            // there and at 0 otherwise shows item 0 either way.
            salat_container.setCurrentItem(6);
        }
        else {
            salat_container.setCurrentItem(0);
        }

        SharedPreferences pref = Objects.requireNonNull(getContext()).getSharedPreferences("me.evlerio.hijriwidget.SalatTimeWidget", Context.MODE_PRIVATE);

        // The flag is kept in the widget's preferences and defaults to false.
        boolean is24hours = PrefUtils.getBoolean(pref, "salat_table_24_check_box", false);
        if (is24hours) {
            checkBox24.setChecked(true);
        } else {
            checkBox24.setChecked(false);
        }
        // keep the 24h checkbox in front of the other views
        checkBox24.bringToFront();
        // Changes listener for the checkBox
        checkBox24.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // The value is stored before notifyDataSetChanged, so anything the rebuilt pages read
            // from these preferences already holds the new value.
            PrefUtils.putBoolean(pref, "salat_table_24_check_box", isChecked);

            try {
                // Any exception from the rebuild is printed, and the stored toggle stays as set.
                salatTablePagerAdapterObject.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        // ad container height is stored in the ads preferences
        adContainerView = view.findViewById(R.id.adview_salat_table);
        SharedPreferences pref_ads = getContext().getSharedPreferences("prefs_ads", Context.MODE_PRIVATE);
        // No stored height gives 0 px.
        adContainerView.getLayoutParams().height = PrefUtils.getInt(pref_ads, "key_adview_height", 0);

        // Deferred until after the pending layout pass, so getAdSize can use the container's
        // measured width. getString runs inside the posted call, which needs the fragment still
        // attached at that point.
        adContainerView.post(() -> loadBanner(getString(R.string.admob_adbar_salat_time)));
    }

    private void loadBanner(String adUnitId) {
        // Create a new ad view.
        adView = new AdView(getContext());

        adView.setAdUnitId(adUnitId);
        // Clear any existing ads from the ad container.
        adContainerView.removeAllViews();
        // Add the new ad view to the ad container.
        adContainerView.addView(adView);
        // Set the AdSize to the container's width
        AdSize adSize = getAdSize();
        adView.setAdSize(adSize);

        // Load an ad into the AdMob banner view.
        AdRequest adRequest;
        SharedPreferences user_choice_personalization_admob = getContext().getSharedPreferences("prefs_ads", Context.MODE_PRIVATE);
        // Defaults to personalized ads when no choice was stored; only an explicit false adds the
        // non-personalized extra.
        if (PrefUtils.getBoolean(user_choice_personalization_admob, "is_eu_ad_personalized", true)) {
            adRequest = new AdRequest.Builder()
                    .build();
        } else {
            // request non-personalized ads
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            AdRequest.Builder builder = new AdRequest.Builder();
            builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
            adRequest = builder.build();
        }

        adView.loadAd(adRequest);
    }
    private AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getActivity().getWindowManager().getDefaultDisplay();

        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;

        float adWidthPixels = adContainerView.getWidth();

        // If the ad hasn't been laid out, default to the full screen width.
        if (adWidthPixels == 0) {
            adWidthPixels = outMetrics.widthPixels;
        }

        // Pixels divided by density give dp, truncated: 720 px at density 2.0 gives 360.
        int adWidth = (int) (adWidthPixels / density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(getContext(), adWidth);
    }
    @Override
    public void onPause() {
        // adView is still null when the fragment pauses before the posted banner load has run.
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }
    @Override
    public void onResume() {
        if (adView != null) {
            adView.resume();
        }
        try {
            // Runs on every resume, so each return to this fragment recreates all seven pages. The
            // adapter already exists because onViewCreated runs before the first resume.
            salatTablePagerAdapterObject.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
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
}
