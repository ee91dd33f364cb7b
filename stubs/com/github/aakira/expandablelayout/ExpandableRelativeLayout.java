/*
 * Stand-in for com.github.aakira:expandable-layout's ExpandableRelativeLayout, which no registry
 * here serves. Own code, written from its callers (AgeCalculatorFragment): a RelativeLayout whose
 * height animates between 0 and its content's height, with the members the callers use (collapse,
 * toggle, isExpanded). Layout attributes (res/values/attrs.xml): ael_expanded (start state,
 * default true), ael_duration (ms, default 300).
 */
package com.github.aakira.expandablelayout;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import me.evlerio.hijriwidget.R;

public class ExpandableRelativeLayout extends RelativeLayout {

    private boolean expanded;
    private final int duration;
    /** Shown share of the content's height, 0 (collapsed) to 1 (expanded). */
    private float fraction;
    private ValueAnimator animator;

    public ExpandableRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ExpandableRelativeLayout);
        expanded = a.getBoolean(R.styleable.ExpandableRelativeLayout_ael_expanded, true);
        duration = a.getInt(R.styleable.ExpandableRelativeLayout_ael_duration, 300);
        a.recycle();
        fraction = expanded ? 1f : 0f;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The content is measured at its full height; only the shown share of it is taken.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        setMeasuredDimension(getMeasuredWidth(), Math.round(getMeasuredHeight() * fraction));
    }

    /** Collapses to no height; at once while not yet laid out. */
    public void collapse() {
        animateTo(false);
    }

    /** Expands when collapsed and collapses when expanded; ignored while moving. */
    public void toggle() {
        if (animator == null || !animator.isRunning()) {
            animateTo(!expanded);
        }
    }

    /** Whether the layout is expanded; the state changes when the movement ends. */
    public boolean isExpanded() {
        return expanded;
    }

    private void animateTo(final boolean expand) {
        if (animator != null) {
            animator.cancel();
        }
        final float target = expand ? 1f : 0f;
        if (!isLaidOut() || duration <= 0) {
            fraction = target;
            expanded = expand;
            requestLayout();
            return;
        }
        animator = ValueAnimator.ofFloat(fraction, target);
        animator.setDuration(duration);
        animator.addUpdateListener(animation -> {
            fraction = (float) animation.getAnimatedValue();
            requestLayout();
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                fraction = target;
                expanded = expand;
                requestLayout();
            }
        });
        animator.start();
    }
}
