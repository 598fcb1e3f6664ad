/*
 * Static helpers that switch a view's enabled and clickable flags together; the Dimmed and Opaque
 * variants also set alpha to 0.6 or 1.0.
 */
package com.selvomex.readyapp.utils.ui;

import android.view.View;

public class ViewEnablingUtils {

    public static void disable(View v) {
        v.setEnabled(false);
        v.setClickable(false);
    }

    public static void disableDimmed(View v) {
    	v.setEnabled(false);
    	// At 0.6 the view stays visible but faded; only enableOpaque sets it back to 1.0, because
    	// plain enable leaves alpha as it is.
    	v.setAlpha(0.6f);
    	v.setClickable(false);
    }

    public static void enable(View v) {
        v.setEnabled(true);
        v.setClickable(true);
    }

    public static void enableOpaque(View v) {
    	v.setEnabled(true);
    	v.setAlpha(1.0f);
    	v.setClickable(true);
    }

}
