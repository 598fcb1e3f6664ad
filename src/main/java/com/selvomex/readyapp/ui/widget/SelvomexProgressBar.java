/*
 * A ProgressBar that tints its indeterminate drawable with the app's progress-bar color each time
 * it is attached to a window; the three constructors only pass through to ProgressBar.
 */
package com.selvomex.readyapp.ui.widget;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import androidx.annotation.ColorInt;
import androidx.core.content.ContextCompat;

import com.selvomex.readyapp.R;

public class SelvomexProgressBar extends ProgressBar {
    public SelvomexProgressBar(Context context) {
        super(context);
    }

    public SelvomexProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SelvomexProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        @ColorInt final int color = ContextCompat.getColor(getContext(), R.color.progressbar); // Get the progress bar color
        // SRC_IN keeps the drawable's shape and alpha but replaces its colors with the tint color.
        getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN); // Apply the color
    }
}
