/*
 * Drives a full cold start under Robolectric and reports what the user would see. It follows the
 * package's launch intent into IntroActivity and advances the main looper so the delayed hand-off
 * fires. It then builds whichever activity that hand-off asked for, prints every visible non-empty
 * text depth first, and renders the decor view into a PNG.
 */
package me.evlerio.hijriwidget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The README's start command, not part of the test run: starts the app as the launcher does, lets
 * IntroActivity's delayed start run, then prints the screen that opened with its texts and saves it
 * as target/start-screen.png. -Dintro.done=true starts as after the intro was finished.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Boolean.getBoolean reads a JVM system property and is true only for the text "true",
        // ignoring case.
        if (Boolean.getBoolean("intro.done")) {
            // commit writes synchronously, so the flag is stored before any activity is built.
            app.getSharedPreferences("me.evlerio.hijriwidget.HijriAppWidgetConfigureActivity", Context.MODE_PRIVATE)
                    .edit().putBoolean("is_intro_first_run", true).commit();
        }
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Robolectric.buildActivity(IntroActivity.class, launch).setup();
        // Only work posted for 300 ms or less runs here; a longer delay leaves no started
        // activity, and next is then null.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Intent next = shadowOf(app).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        // visible() attaches the window, so the decor view is measured and has a real width and
        // height to draw into.
        Activity activity = Robolectric.buildActivity(screen, next).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        View root = activity.getWindow().getDecorView();
        System.out.println("Screen opened: " + screen.getSimpleName());
        printTexts(root);
        // createBitmap rejects a zero width or height, so a view with no size still yields a 1 by
        // 1 image.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + png.getAbsolutePath());
    }

    /**
     * Invisible and gone subtrees are skipped whole, so texts in hidden views are never printed.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
