/*
 * Stand-in for VerticalStepperItemView of moe.feng:MaterialStepperView, which no registry here
 * serves. Own code, written from this project's callers (SalatTimeWidgetConfigureActivity) with
 * only the members they call: one step of a vertical stepper, a numbered circle with the title
 * and a summary (or error) line, above the step's own child views, which show only while the
 * step is selected. The layout gives the title and summary as android:title / android:summary.
 */
package moe.feng.common.stepperview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

public class VerticalStepperItemView extends LinearLayout {

    public static final int STATE_NORMAL = 0;
    public static final int STATE_SELECTED = 1;
    public static final int STATE_DONE = 2;

    private final TextView point, title, summary;
    private final GradientDrawable pointBackground = new GradientDrawable();
    private CharSequence summaryText, errorText;
    private int state = STATE_NORMAL, index = 1, activatedColor = 0xFF3F51B5;
    private VerticalStepperItemView next;

    public VerticalStepperItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // android.R.attr.title < android.R.attr.summary, as obtainStyledAttributes wants them sorted
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.title, android.R.attr.summary});
        CharSequence titleText = a.getText(0);
        summaryText = a.getText(1);
        a.recycle();

        float dp = getResources().getDisplayMetrics().density;
        LinearLayout header = new LinearLayout(context);
        header.setOrientation(HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(0, (int) (8 * dp), 0, (int) (8 * dp));

        point = new TextView(context);
        point.setGravity(Gravity.CENTER);
        point.setTextColor(Color.WHITE);
        pointBackground.setShape(GradientDrawable.OVAL);
        point.setBackground(pointBackground);
        header.addView(point, new LayoutParams((int) (24 * dp), (int) (24 * dp)));

        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        texts.setPadding((int) (12 * dp), 0, 0, 0);
        title = new TextView(context);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        title.setText(titleText);
        summary = new TextView(context);
        summary.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        texts.addView(title);
        texts.addView(summary);
        header.addView(texts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(header, 0);
        update();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        update();
    }

    /** Binds the steps in order: each one numbered, and each moving on to the one after it. */
    public static void bindSteppers(VerticalStepperItemView... items) {
        boolean anySelected = false;
        for (int i = 0; i < items.length; i++) {
            items[i].index = i + 1;
            items[i].next = i + 1 < items.length ? items[i + 1] : null;
            anySelected |= items[i].state == STATE_SELECTED;
            items[i].update();
        }
        // A fresh stepper starts at its first step.
        if (!anySelected && items.length > 0 && items[0].state == STATE_NORMAL) items[0].setState(STATE_SELECTED);
    }

    /** Moves on: this step is done and the next one is selected. False on the last step. */
    public boolean nextStep() {
        if (next == null) return false;
        setState(STATE_DONE);
        next.setState(STATE_SELECTED);
        return true;
    }

    public void setState(int state) {
        this.state = state;
        update();
    }

    public void setErrorText(CharSequence errorText) {
        this.errorText = errorText;
        update();
    }

    public CharSequence getErrorText() {
        return errorText;
    }

    public void setSummary(CharSequence summary) {
        summaryText = summary;
        update();
    }

    public void setActivatedColorResource(int colorRes) {
        activatedColor = getResources().getColor(colorRes);
        update();
    }

    private void update() {
        if (point == null) return;
        boolean error = errorText != null;
        point.setText(error ? "!" : state == STATE_DONE ? "\u2713" : String.valueOf(index));
        pointBackground.setColor(error ? 0xFFD32F2F : state == STATE_NORMAL ? 0xFF9E9E9E : activatedColor);
        title.setTypeface(null, state == STATE_SELECTED ? Typeface.BOLD : Typeface.NORMAL);
        CharSequence line = error ? errorText : summaryText;
        summary.setText(line);
        summary.setTextColor(error ? 0xFFD32F2F : 0xFF757575);
        summary.setVisibility(line == null || line.length() == 0 ? GONE : VISIBLE);
        // child 0 is the header; the step's own views follow it
        for (int i = 1; i < getChildCount(); i++) {
            getChildAt(i).setVisibility(state == STATE_SELECTED ? VISIBLE : GONE);
        }
    }
}
