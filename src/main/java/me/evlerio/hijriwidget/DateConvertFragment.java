/*
 * Hosts a two-page date-conversion screen with tabs and an adaptive banner ad. onCreateView first
 * applies the stored language to the default locale and to the activity's base resources, and only
 * then inflates the layout. onViewCreated wires the ViewPager to the nested adapter, links the
 * TabLayout, picks the opening page from a resource flag, sizes the ad container from preferences
 * and posts the banner load. The adView field is null until that posted loadBanner runs, so the
 * lifecycle overrides check it before forwarding pause, resume and destroy.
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
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdView;
import com.google.android.material.tabs.TabLayout;

import java.util.Locale;

public class DateConvertFragment extends Fragment {
    /**
     * Created in loadBanner and null before the posted call runs, which the null checks in the
     * lifecycle overrides rely on.
     */
    private AdView adView;
    /**
     * Holds the banner; its height comes from the ads preferences and its measured width drives
     * the ad size.
     */
    private FrameLayout adContainerView;

    /**
     * Inner, non-static class so getPageTitle can call the fragment's getString, which needs the
     * fragment attached when titles are requested.
     */
    class DateConvertPagerAdapter extends FragmentPagerAdapter {
        DateConvertPagerAdapter( FragmentManager fm) {
            // With this behavior only the visible page is moved to the resumed state, while the
            // other page stays started.
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }


        @Override
        public int getCount(){
            // Fixed count: positions 0 and 1 are the only pages that getItem and getPageTitle
            // handle.
            return 2;
        }

        @NonNull
        @Override
        public Fragment getItem(int position){
            // Position 1 gives the Gregorian-to-Hijri page; 0 and any other value fall to the
            // default Hijri-to-Gregorian page.
            switch (position) {
                case 1:
                    return GregorianToHijriFragment.newInstance();
                default:
                    return HijriToGregorianFragment.newInstance();
            }
        }

        // Title of each tab
        @Override
        public CharSequence getPageTitle(int position) {
            String str;
            switch (position) {
                case 0:
                    str = getString(R.string.from_hij);
                    break;
                case 1:
                    str = getString(R.string.from_gor);
                    break;
                default:
                    // Positions other than 0 and 1 get no title; with a count of 2 the pager does
                    // not ask for them.
                    str = null;
            }
            return str;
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
        // Runs before inflation so the inflated views pick up the strings and layout direction of
        // the stored language; when nothing is stored, the current default language is reapplied.
        setAppLocale(languageLocaleCode);
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_tab, container, false);
    }

    private void setAppLocale(String languageLocaleCode) {
        // Built from a bare language code, so the locale carries no country.
        Locale locale = new Locale(languageLocaleCode);
        Locale.setDefault(locale);
        Configuration config = getActivity().getBaseContext().getResources().getConfiguration();
        // Setting the layout direction from the locale lets views inflated afterwards mirror for
        // right-to-left languages.
        config.setLayoutDirection(locale);
        config.setLocale(locale);
        // Writes the changed configuration back into the base context's resources, so later
        // lookups through that context use the new locale.
        getActivity().getBaseContext().getResources().updateConfiguration(config, getActivity().getBaseContext().getResources().getDisplayMetrics());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);

        // Create an adapter that knows which fragment should be shown on each page
        DateConvertPagerAdapter pagerAdapter = new DateConvertPagerAdapter(getChildFragmentManager());

        // Set up the ViewPager with the sections adapter
        ViewPager containerStart = view.findViewById(R.id.container_start);
        containerStart.setAdapter(pagerAdapter);

        // Set up the tabs with the ViewPager
        TabLayout tabs_start = view.findViewById(R.id.tabs_start);
        tabs_start.setupWithViewPager(containerStart);

        // The is_right_to_left resource decides the opening page: true opens page 1 (Gregorian to
        // Hijri), false opens page 0.
        if (getResources().getBoolean(R.bool.is_right_to_left)){
            containerStart.setCurrentItem(1);
        }
        else {
            containerStart.setCurrentItem(0);
        }

        // ad container height is stored in the ads preferences
        adContainerView = view.findViewById(R.id.adview_convert);
        SharedPreferences pref_ads = getContext().getSharedPreferences("prefs_ads", Context.MODE_PRIVATE);
        // A missing preference gives a height of 0 px.
        adContainerView.getLayoutParams().height = PrefUtils.getInt(pref_ads, "key_adview_height", 0);

        final String adUnitId = getString(R.string.admob_adbar_convert);
        // Posting defers the load until after the pending layout pass, so getAdSize can use the
        // container's measured width; the unit id is read now, while the fragment is attached.
        adContainerView.post(() -> loadBanner(adUnitId));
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
        com.google.android.gms.ads.AdSize adSize = getAdSize();
        adView.setAdSize(adSize);

        // Load an ad into the AdMob banner view.
        com.google.android.gms.ads.AdRequest adRequest;
        SharedPreferences pref_ads = getContext().getSharedPreferences("prefs_ads", Context.MODE_PRIVATE);
        // Defaults to personalized ads when no choice was stored; only an explicit false sends the
        // non-personalized extra.
        if (PrefUtils.getBoolean(pref_ads, "is_eu_ad_personalized", true)) {
            adRequest = new com.google.android.gms.ads.AdRequest.Builder()
                    .build();
        } else {
            // request non-personalized ads
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            com.google.android.gms.ads.AdRequest.Builder builder = new com.google.android.gms.ads.AdRequest.Builder();
            builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
            adRequest = builder.build();
        }

        adView.loadAd(adRequest);
    }

    private com.google.android.gms.ads.AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getActivity().getWindowManager().getDefaultDisplay();

        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;

        // This width is in pixels; it is divided by the density below because the ad size takes
        // density-independent units.
        float adWidthPixels = adContainerView.getWidth();

        // If the ad hasn't been laid out, default to the full screen width.
        if (adWidthPixels == 0) {
            adWidthPixels = outMetrics.widthPixels;
        }

        // The conversion truncates: for example, 1080 px at density 2.75 gives 392 dp.
        int adWidth = (int) (adWidthPixels / density);

        // Returns an anchored adaptive banner size for that width in the current orientation.
        return com.google.android.gms.ads.AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(getContext(), adWidth);
    }

    @Override
    public void onPause() {
        // adView is still null if the fragment pauses before the posted banner load has run.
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
