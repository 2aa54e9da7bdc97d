/*
 * Base RelativeLayout for launch-screen content that may own a ProgressBar. The constructors
 * taking layout and progress bar ids inflate that layout into this view and look up the bar. The
 * others leave the bar null, and then every progress method does nothing and getMaxProgress
 * returns 0. Subclasses supply onMaxTimerArrived.
 */
package com.obrinex.launchscreen.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.obrinex.utils.Logger;

public abstract class CustomLayout extends RelativeLayout {

    private ProgressBar progressBar = null;

    public CustomLayout(Context context) {
        super(context);
    }

    public CustomLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomLayout(Context context, int layoutId, int progressbarId) {
        super(context);
        initView(layoutId, progressbarId);
    }

    public CustomLayout(Context context, AttributeSet attrs, int layoutId, int progressbarId) {
        super(context, attrs);
        initView(layoutId, progressbarId);
    }

    public CustomLayout(Context context, AttributeSet attrs, int defStyleAttr, int layoutId, int progressbarId) {
        super(context, attrs, defStyleAttr);
        initView(layoutId, progressbarId);
    }


    private void initView(int layoutId, int progressbarId) {
        // inflate with this as the root attaches the layout to this view and returns it, so the
        // lookup below searches the inflated children.
        View view = inflate(getContext(), layoutId, this);
        progressBar = view.findViewById(progressbarId);
        // The maximum is 10 until a caller sets its own.
        setMaxProgress(10L);
    }

    public void onProgressChanged(long newValue) {
        Logger.d("INTERF", "%" + newValue );
        if (progressBar != null) {
            // The int cast keeps only the low 32 bits, so a value above Integer.MAX_VALUE wraps.
            progressBar.setProgress((int)newValue);
        }
    }

    public abstract void onMaxTimerArrived(long maxTime);

    public int getMaxProgress() {
        if (progressBar != null) {
            return progressBar.getMax();
        } else {
            return 0;
        }
    }

    public void setMaxProgress(long maxTime) {
        if (progressBar != null) {
            // The same narrowing applies here: a long beyond int range wraps before it reaches the
            // bar.
            progressBar.setMax((int)maxTime);
        }
    }
}
