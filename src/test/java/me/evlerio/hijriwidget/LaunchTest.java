/*
 * Robolectric tests of where the app goes when it is launched. `launchIntro` starts
 * `IntroActivity` from the package's launcher intent, lets delayed main-thread work run, and
 * returns whatever activity it started next. The first test walks from the welcome screen to the
 * main screen, then checks that a second launch skips the welcome screen. The second test checks
 * that the `salat_fragment` extra selects the prayer page of `StartActivity`'s pager.
 */
package me.evlerio.hijriwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private Intent launchIntro() {
        Robolectric.buildActivity(IntroActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        // `IntroActivity` hands off only after main-looper work runs; 300 ms of fake clock lets
        // posted and delayed messages run before the started intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // Returns null if nothing was started, so callers fail with an NPE rather than an
        // assertion.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void firstRunShowsWelcomeAndGetStartedOpensTheMainScreen() {
        Intent welcome = launchIntro();
        assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());

        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class, welcome).setup().get();
        // The click runs synchronously; its `startActivity` and preference write are already
        // visible to the asserts that follow.
        activity.findViewById(R.id.btn_get_started).performClick();

        assertEquals(StartActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The flag defaults to false here, so only a write by the welcome screen passes.
        assertTrue(app.getSharedPreferences("me.evlerio.hijriwidget.HijriAppWidgetConfigureActivity", Context.MODE_PRIVATE)
                .getBoolean("is_intro_first_run", false));
        // Once the intro is done, the launcher goes straight to the main screen.
        assertEquals(StartActivity.class.getName(), launchIntro().getComponent().getClassName());
    }

    @Test
    public void prayerExtraOpensThePrayerTimesPage() {
        // Sets only the extra; `setup()` drives the activity through create, start and resume
        // before the pager's current item is read.
        Intent intent = new Intent(app, StartActivity.class).putExtra("salat_fragment", true);
        StartActivity activity = Robolectric.buildActivity(StartActivity.class, intent).setup().get();
        assertEquals(StartActivity.PAGE_SALAT, ((ViewPager) activity.findViewById(R.id.start_pager)).getCurrentItem());
    }
}
