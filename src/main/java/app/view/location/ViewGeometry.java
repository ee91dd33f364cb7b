/*
 * Contract for reading where a view sits: its bounding rectangle and its center point.
 */
package app.view.location;

import android.graphics.Point;
import android.graphics.Rect;

public interface ViewGeometry {

    Rect getBounds();
    Point getCenter();
}
