/*
 * Runs a six-slide onboarding screen with a tab indicator, Next, Get started, Skip and Back
 * controls, and a background that fades to a per-page colour. In right-to-left languages the slide
 * list is reversed and the pager opens on the last index, so the first slide in reading order is
 * index 5 and the final one is index 0; every navigation handler mirrors this. The saved app
 * language is applied before the layout is inflated, and the final page shows the activity's own
 * title, image and disclaimer views. Get started stores is_intro_first_run and either opens
 * StartActivity or just closes, depending on from_start.
 */
package me.evlerio.hijriwidget;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class WelcomeActivity extends AppCompatActivity {

    private ViewPager pager;
    IntroPagerAdapter adapter;
    TabLayout tabLayout;
    Button nextButton;
    Button startButton;
    TextView skipView;
    TextView backView;
    int currentPage = 0; // to track page position

    /**
     * Holds the running background fade so a new tab change can cancel it before starting the next
     * one.
     */
    ValueAnimator colorAnimator;
    ConstraintLayout animatedBackground;
    /**
     * One colour per slide, indexed by tab position, so its length must be at least the slide
     * count or colors[position] throws.
     */
    int[] colors;
    /**
     * The colour last applied. Each fade starts from it, so an interrupted fade resumes from the
     * colour shown at that moment instead of jumping.
     */
    int currentColor;
    boolean fromStart;
    TextView titleView;
    TextView descriptionView;
    ImageView imageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This runs before setContentView so the inflated layout and the getString calls below
        // resolve in the saved language; the device's default language is passed as the fallback.
        setLocale(PrefUtils.getString(getSharedPreferences("app_language_locale", Context.MODE_PRIVATE), "language_locale_code", Locale.getDefault().getLanguage()));
        setContentView(R.layout.activity_intro_screen);
        colors = new int[]
                {
                        getResources().getColor(R.color.calm_1),
                        getResources().getColor(R.color.calm_2),
                        getResources().getColor(R.color.calm_3),
                        getResources().getColor(R.color.calm_4),
                        getResources().getColor(R.color.calm_5),
                        getResources().getColor(R.color.calm_6)
                };
        currentColor = colors[0];
        animatedBackground = findViewById(R.id.animated_color_view);
        // initialize views
        nextButton = findViewById(R.id.btn_next);
        startButton = findViewById(R.id.btn_get_started);
        tabLayout = findViewById(R.id.tab_indicator);
        skipView = findViewById(R.id.tv_skip);
        backView = findViewById(R.id.tv_back);
        descriptionView = findViewById(R.id.intro_main_des);
        imageView = findViewById(R.id.intro_main_img);
        titleView = findViewById(R.id.intro_main_title);

        // Defaults to true when the extra is absent, so a launch without it continues to
        // StartActivity after the intro.
        fromStart = getIntent().getBooleanExtra("from_start", true);

        final List<IntroSlide> slides = new ArrayList<>();
        // setup viewpager
        tabLayout.setBackgroundColor(getResources().getColor(R.color.calm_1));
        pager = findViewById(R.id.screen_viewpager);

        // In RTL the same slides are added in reverse order. The empty IntroSlide therefore sits
        // at index 0 in RTL and at index 5 otherwise, which is the last page in reading order
        // either way.
        if (getResources().getBoolean(R.bool.is_right_to_left)) {
            slides.add(new IntroSlide());
            slides.add(new IntroSlide(getString(R.string.intro_converter), getString(R.string.intro_converter_des), R.drawable.ic_calendar_convert));
            slides.add(new IntroSlide(getString(R.string.intro_age_calculator), getString(R.string.intro_age_calculator_des), R.drawable.ic_calendar_age));
            slides.add(new IntroSlide(getString(R.string.intro_fast_days), getString(R.string.intro_fast_days_des), R.drawable.ic_water_date));
            slides.add(new IntroSlide(getString(R.string.intro_slat_time), getString(R.string.intro_slat_time_des), R.drawable.ic_mosque));
            slides.add(new IntroSlide(getString(R.string.intro_hijri_calendar), getString(R.string.intro_hijri_calendar_des), R.drawable.ic_calendar_hijri));
        } else {
            slides.add(new IntroSlide(getString(R.string.intro_hijri_calendar), getString(R.string.intro_hijri_calendar_des), R.drawable.ic_calendar_hijri));
            slides.add(new IntroSlide(getString(R.string.intro_slat_time), getString(R.string.intro_slat_time_des), R.drawable.ic_mosque));
            slides.add(new IntroSlide(getString(R.string.intro_fast_days), getString(R.string.intro_fast_days_des), R.drawable.ic_water_date));
            slides.add(new IntroSlide(getString(R.string.intro_age_calculator), getString(R.string.intro_age_calculator_des), R.drawable.ic_calendar_age));
            slides.add(new IntroSlide(getString(R.string.intro_converter), getString(R.string.intro_converter_des), R.drawable.ic_calendar_convert));
            slides.add(new IntroSlide());
        }
        adapter = new IntroPagerAdapter(this, slides);
        pager.setAdapter(adapter);
        tabLayout.setupWithViewPager(pager);

        // setup viewpager
        if (getResources().getBoolean(R.bool.is_right_to_left)) {
            // In RTL the pager opens at index 5, the first slide in reading order. This runs after
            // setupWithViewPager, so the tab indicator follows the page.
            pager.setCurrentItem(slides.size() - 1);
        } else {
            pager.setCurrentItem(0);
        }

        setupDisclaimerLink();

        // next button click listener
        nextButton.setOnClickListener(view -> {
            // The page is read back from the pager rather than the field, so swipes and tab taps
            // made since the last click are taken into account. For example, in LTR on page 4 the
            // index becomes 5, which equals size-1, so the last-page controls appear. On page 5
            // the pager stays put.
            currentPage = pager.getCurrentItem();

            if (getResources().getBoolean(R.bool.is_right_to_left)) {
                if (currentPage > 0) {
                    pager.setCurrentItem(--currentPage, true);
                }

                if (currentPage == 0) {
                    showLastPageControls();
                } else {
                    showIntermediatePageControls();
                }
            } else {
                if (currentPage < slides.size() - 1) {
                    pager.setCurrentItem(++currentPage, true);
                }

                if (currentPage == slides.size() - 1) {
                    showLastPageControls();
                } else {
                    showIntermediatePageControls();
                }
            }
        });

        // tablayout add change listener
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // With setupWithViewPager, this fires for swipes, Next, Skip, Back and tab taps
                // alike, so the controls and colour are set here for every page change. Colours
                // follow the index, not reading order, so in RTL the first visible slide (index 5)
                // fades to calm_6.
                if (getResources().getBoolean(R.bool.is_right_to_left)) {
                    if (tab.getPosition() == 0) {
                        showLastPageControls();
                    } else {
                        showIntermediatePageControls();
                    }
                } else {
                    if (tab.getPosition() == slides.size() - 1) {
                        showLastPageControls();
                    } else {
                        showIntermediatePageControls();
                    }
                }

                animateBackgroundColor(colors[tab.getPosition()]);

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }
        });

        startButton.setOnClickListener(view -> finishIntro());

        // Skip jumps to the last page in reading order (index 0 in RTL) and Back to the first. The
        // tab listener then swaps the controls.
        skipView.setOnClickListener(view -> {
            if (getResources().getBoolean(R.bool.is_right_to_left)) {
                pager.setCurrentItem(0, true);
            } else {
                pager.setCurrentItem(slides.size() - 1, true);
            }
        });

        backView.setOnClickListener(view -> {
            if (getResources().getBoolean(R.bool.is_right_to_left)) {
                pager.setCurrentItem(slides.size() - 1, true);
            } else {
                pager.setCurrentItem(0, true);
            }
        });
    }

    // show the GET STARTED button and hide the next button
    private void showLastPageControls() {
        // Next is hidden with INVISIBLE rather than GONE, so the layout keeps its space and the
        // buttons don't shift. The disclaimer title, image and description enter with separate
        // appear, top and bottom animations.
        nextButton.setVisibility(View.INVISIBLE);
        startButton.setVisibility(View.VISIBLE);

        titleView.setVisibility(View.VISIBLE);
        imageView.setVisibility(View.VISIBLE);
        descriptionView.setVisibility(View.VISIBLE);
        skipView.setVisibility(View.INVISIBLE);
        backView.setVisibility(View.VISIBLE);

        Animation in_appear = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.in_appear);
        Animation in_bottom = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.in_bottom);
        Animation in_top = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.in_top);

        titleView.setAnimation(in_appear);
        imageView.setAnimation(in_top);
        descriptionView.setAnimation(in_bottom);
    }

    // show the next button and hide the GET STARTED button
    private void showIntermediatePageControls() {
        nextButton.setVisibility(View.VISIBLE);
        startButton.setVisibility(View.INVISIBLE);
        skipView.setVisibility(View.VISIBLE);

        // The disclaimer views are hidden on every page except the last, so they only overlay the
        // final slide.
        descriptionView.setVisibility(View.INVISIBLE);
        titleView.setVisibility(View.INVISIBLE);
        imageView.setVisibility(View.INVISIBLE);
        backView.setVisibility(View.INVISIBLE);
    }

    /**
     * ArgbEvaluator blends each colour channel over 800 ms. Every frame paints both the background
     * view and the tab strip and stores the value in currentColor. Cancelling the previous
     * animator first stops two fades from fighting over those views.
     */
    public void animateBackgroundColor(int colorTo) {

        if (colorAnimator != null) colorAnimator.cancel();

        colorAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), currentColor, colorTo);
        colorAnimator.setDuration(800);
        colorAnimator.addUpdateListener(animator -> {
            currentColor = (int) animator.getAnimatedValue();
            animatedBackground.setBackgroundColor(currentColor);
            tabLayout.setBackgroundColor(currentColor);

        });
        colorAnimator.start();
    }

    /**
     * Besides updating the base context's resources and layout direction, this replaces the
     * default Locale. setupDisclaimerLink reads that default, so its link range follows the app
     * language and not the device setting.
     */
    void setLocale(String lang) {
        Locale myLocale = new Locale(lang);
        Locale.setDefault(myLocale);
        Configuration config = getBaseContext().getResources().getConfiguration();
        config.setLayoutDirection(myLocale);
        config.setLocale(myLocale);
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
    }

    /**
     * is_intro_first_run is written as true before the activity leaves, in both branches.
     */
    void finishIntro() {
        SharedPreferences introPrefs = getSharedPreferences("me.evlerio.hijriwidget.HijriAppWidgetConfigureActivity", MODE_PRIVATE);
        PrefUtils.putBoolean(introPrefs, "is_intro_first_run", true);


        if (fromStart) {
            startActivity(new Intent(getApplicationContext(), StartActivity.class));
            finish();
        } else {
            finish();
        }
    }

    /**
     * Makes a fixed character range of the disclaimer string clickable, opening
     * TermAndPrivacyActivity. The range is picked by language code and must lie inside that
     * language's translation of the string. If it does not, setSpan throws
     * IndexOutOfBoundsException and the catch shows the plain text without a link.
     */
    void setupDisclaimerLink() {
        SpannableString ss = new SpannableString(getString(R.string.intro_disclaimr_des));
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(WelcomeActivity.this, TermAndPrivacyActivity.class);
                startActivity(intent);
            }
        };
        try {
            Locale systemLocale = Locale.getDefault();
            String languageCode = systemLocale.getLanguage();
            // Putting default first does not change matching: each listed code takes its own
            // range, for example "tr" takes 168 to 183, and every other code takes 177 to 193.
            // Locale.getLanguage reports Indonesian as the legacy code "in".
            switch (languageCode) {
                default:
                    ss.setSpan(clickableSpan, 177, 193, 0);
                    break;
                case "ar":
                    ss.setSpan(clickableSpan, 174, 185, 0);
                    break;
                case "tr":
                    ss.setSpan(clickableSpan, 168, 183, 0);
                    break;
                case "bn":
                    ss.setSpan(clickableSpan, 200, 216, 0);
                    break;
                case "fa":
                    ss.setSpan(clickableSpan, 191, 203, 0);
                    break;
                case "hi":
                    ss.setSpan(clickableSpan, 185, 199, 0);
                    break;
                case "ur":
                    ss.setSpan(clickableSpan, 180, 193, 0);
                    break;
                case "uz":
                    ss.setSpan(clickableSpan, 222, 251, 0);
                    break;
                case "fr":
                    ss.setSpan(clickableSpan, 223, 251, 0);
                    break;
                case "am":
                    ss.setSpan(clickableSpan, 129, 140, 0);
                    break;
                case "zh":
                    ss.setSpan(clickableSpan, 71, 75, 0);
                    break;
                case "ru":
                    ss.setSpan(clickableSpan, 194, 224, 0);
                    break;
                case "jv":
                    ss.setSpan(clickableSpan, 182, 199, 0);
                    break;
                case "de":
                    ss.setSpan(clickableSpan, 225, 244, 0);
                    break;
                case "pt":
                    ss.setSpan(clickableSpan, 202, 219, 0);
                    break;
                case "in":
                    ss.setSpan(clickableSpan, 202, 219, 0);
                    break;
                case "es":
                    ss.setSpan(clickableSpan, 206, 226, 0);
                    break;
                case "fil":
                    ss.setSpan(clickableSpan, 221, 245, 0);
                    break;
                case "ms":
                    ss.setSpan(clickableSpan, 226, 245, 0);
                    break;
                case "ps":
                    ss.setSpan(clickableSpan, 169, 181, 0);
                    break;
                case "pa":
                    ss.setSpan(clickableSpan, 183, 199, 0);
                    break;
                case "it":
                    ss.setSpan(clickableSpan, 194, 213, 0);
                    break;
                case "so":
                    ss.setSpan(clickableSpan, 226, 244, 0);
                    break;
                case "sw":
                    ss.setSpan(clickableSpan, 186, 204, 0);
                    break;
            }
            descriptionView.setText(ss);
            // LinkMovementMethod is what passes taps to the ClickableSpan; without it the span
            // would be styled but do nothing.
            descriptionView.setMovementMethod(LinkMovementMethod.getInstance());
        } catch (IndexOutOfBoundsException e) {
            descriptionView.setText(R.string.intro_disclaimr_des);
        }
    }
}
