/*
 * A TextView that can be flagged as current and exposes that flag as an extra drawable state, so
 * state-list drawables and color selectors can style the current day differently. setCurrent
 * stores the flag and rebuilds the drawable state, which runs onCreateDrawableState to add the
 * state.
 */
package com.priberel.teacher.ui.schedule.testschedule.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.priberel.teacher.R;

public class DayView extends TextView {
    /**
     * Holds the single state attribute that is merged in while mCurrent is true.
     */
    private static final int[] STATE_CURRENT = { R.attr.state_current };

    private boolean mCurrent;

    public DayView(Context context) {
        super(context);
    }

    public DayView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DayView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setCurrent(boolean current) {
        // Skips the refresh when the value is unchanged, so repeated calls do no redundant
        // drawable work.
        if (mCurrent != current) {
            mCurrent = current;
            refreshDrawableState();
        }
    }

    public boolean isCurrent() {
        return mCurrent;
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // Asking for one extra slot leaves room for STATE_CURRENT; mergeDrawableStates needs that
        // free space in the array.
        int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (mCurrent) {
            mergeDrawableStates(drawableState, STATE_CURRENT);
        }
        return drawableState;
    }
}
