/*
 * Decides whether a bulletin applies, repeats, and is due now.
 */
package com.selvomex.readyapp.bulletin;

import java.util.Date;

public interface DisplayCondition {

    boolean isTargeted2();

    boolean isRecurring2();

    boolean isDue(Date lastShown);
}
