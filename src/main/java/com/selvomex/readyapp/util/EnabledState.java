/*
 * Holds one process-wide enabled flag in a static field, false until setEnabled is called, with no
 * synchronization around reads or writes.
 */
package com.selvomex.readyapp.util;

public class EnabledState {

    private static boolean enabled = false;

    public static void setEnabled(boolean enabled) {
        EnabledState.enabled = enabled;
    }

    public static boolean isEnabled() {
        return enabled;
    }
}
