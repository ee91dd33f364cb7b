/*
 * Checks that WindowViewGeometry gives a laid-out view's bounds and centre in window coordinates,
 * offset by its parent's window origin.
 */
package app.view.location;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WindowViewGeometryTest {

    @Test
    public void boundsAndCentreFollowTheLaidOutView() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        View view = new View(activity);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(101, 40);
        params.leftMargin = 30;
        params.topMargin = 20;
        root.addView(view, params);
        activity.setContentView(root);
        // Measuring and laying out by hand fixes the view at margins 30 and 20 before any geometry
        // is read.
        root.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 400, 400);
        int[] origin = new int[2];
        // The root need not sit at the window's corner, so its origin is the base of every
        // expected value.
        root.getLocationInWindow(origin);

        ViewGeometry geometry = new WindowViewGeometry(view);

        assertEquals(new Rect(origin[0] + 30, origin[1] + 20, origin[0] + 131, origin[1] + 60), geometry.getBounds());
        // The centre is in whole pixels: 30 + 101 / 2 is 80, not 80.5, and 20 + 40 / 2 is 40.
        assertEquals(new Point(origin[0] + 80, origin[1] + 40), geometry.getCenter());
    }
}
