/*
 * Reports a wrapped view's position in window coordinates, taken from View.getLocationInWindow,
 * either as a rectangle or as a center point.
 */
package app.view.location;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;

public class WindowViewGeometry implements ViewGeometry {

    private final View view;

    public WindowViewGeometry(View view) {
        this.view = view;
    }

    @Override
    public Rect getBounds() {
        int[] coords = new int[2];
        view.getLocationInWindow(coords);
        // The rectangle uses the measured size, while getCenter uses the laid-out size.
        return new Rect(coords[0], coords[1], coords[0] + view.getMeasuredWidth(), coords[1] + view.getMeasuredHeight());
    }

    @Override
    public Point getCenter() {
        int[] coords = new int[2];
        view.getLocationInWindow(coords);
        // Integer division truncates: at window x 10 with width 101, the center x is 10 + 50 = 60.
        final int x = coords[0] + (view.getWidth() / 2);
        final int y = coords[1] + (view.getHeight() / 2);
        return new Point(x, y);
    }

    public View getView() {
        return view;
    }
}
