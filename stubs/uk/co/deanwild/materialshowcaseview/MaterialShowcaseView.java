// Small working replacement for the showcase-view library (uk.co.deanwild:materialshowcaseview is
// not served), with the members its caller MainConfigActivity uses: a mask over the whole activity
// with a round hole at the target view, the content text and a dismiss text; tapping the dismiss
// text (or, when asked for, anywhere) removes it and tells the listener.
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MaterialShowcaseView extends FrameLayout {

    private View target;
    private boolean dismissOnTouch;
    private boolean targetTouchable;
    private IShowcaseListener listener;
    private final Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path maskPath = new Path();
    private final int[] location = new int[2];
    private final TextView contentView;
    private final TextView dismissView;

    MaterialShowcaseView(Context context) {
        super(context);
        setWillNotDraw(false);
        maskPaint.setColor(Color.argb(220, 0, 0, 0));
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (24 * getResources().getDisplayMetrics().density);
        texts.setPadding(padding, padding, padding, padding);
        contentView = new TextView(context);
        contentView.setTextColor(Color.WHITE);
        contentView.setTextSize(18);
        dismissView = new TextView(context);
        dismissView.setTextColor(Color.WHITE);
        dismissView.setTextSize(18);
        dismissView.setTypeface(Typeface.DEFAULT_BOLD);
        dismissView.setPadding(0, padding, 0, 0);
        dismissView.setOnClickListener(v -> dismiss());
        texts.addView(contentView);
        texts.addView(dismissView);
        addView(texts, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    /** The hole's centre and radius in this view's coordinates, or null without a target. */
    private float[] hole() {
        if (target == null || !target.isShown()) {
            return null;
        }
        target.getLocationInWindow(location);
        float x = location[0] + target.getWidth() / 2f;
        float y = location[1] + target.getHeight() / 2f;
        getLocationInWindow(location);
        float radius = Math.max(target.getWidth(), target.getHeight()) / 2f
                + 8 * getResources().getDisplayMetrics().density;
        return new float[]{x - location[0], y - location[1], radius};
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        maskPath.reset();
        maskPath.setFillType(Path.FillType.INVERSE_WINDING);
        float[] hole = hole();
        if (hole != null) {
            maskPath.addCircle(hole[0], hole[1], hole[2], Path.Direction.CW);
        }
        canvas.drawPath(maskPath, maskPaint); // everything but the hole
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float[] hole = hole();
        boolean inHole = hole != null
                && Math.hypot(event.getX() - hole[0], event.getY() - hole[1]) <= hole[2];
        if (inHole && targetTouchable) { // a touchable target gets the touches in the hole
            if (dismissOnTouch) {
                post(this::dismiss);
            }
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_UP && dismissOnTouch) {
            dismiss();
        }
        return true; // the mask swallows all other touches
    }

    void dismiss() {
        if (getParent() == null) {
            return;
        }
        ((ViewGroup) getParent()).removeView(this);
        if (listener != null) {
            listener.onShowcaseDismissed(this);
        }
    }

    /** The builder. */
    public static class Builder {
        private final Activity activity;
        private final MaterialShowcaseView showcase;

        public Builder(Activity activity) {
            this.activity = activity;
            showcase = new MaterialShowcaseView(activity);
        }

        /** The view to show through the hole. */
        public Builder setTarget(View target) {
            showcase.target = target;
            return this;
        }

        /** The mask colour. */
        public Builder setMaskColour(int colour) {
            showcase.maskPaint.setColor(colour);
            return this;
        }

        /** The dismiss text. */
        public Builder setDismissText(int textRes) {
            showcase.dismissView.setText(textRes);
            return this;
        }

        /** Whether a tap anywhere dismisses the showcase. */
        public Builder setDismissOnTouch(boolean dismissOnTouch) {
            showcase.dismissOnTouch = dismissOnTouch;
            return this;
        }

        /** Whether touches in the hole reach the target. */
        public Builder setTargetTouchable(boolean targetTouchable) {
            showcase.targetTouchable = targetTouchable;
            return this;
        }

        /** The content text. */
        public Builder setContentText(int textRes) {
            showcase.contentView.setText(textRes);
            return this;
        }

        public Builder setListener(IShowcaseListener listener) {
            showcase.listener = listener;
            return this;
        }

        /** Shows the showcase over the activity. */
        public MaterialShowcaseView show() {
            ((ViewGroup) activity.getWindow().getDecorView()).addView(showcase,
                    new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            if (showcase.listener != null) {
                showcase.listener.onShowcaseDisplayed(showcase);
            }
            return showcase;
        }
    }
}
