package com.selvomex.readyapp.bulletin;

import android.os.Build;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class DisplayConditionBuilder {

    /**
     * Null means no SDK restriction.
     */
    Integer sdkLimit = null;

    /**
     * 0 means the bulletin is not recurring.
     */
    int recurringInterval = 0;

    TimeUnit intervalUnit = TimeUnit.DAYS;

    public DisplayConditionBuilder setSdkLimit(int sdkLimit) {
        this.sdkLimit = sdkLimit;
        return this;
    }

    /**
     * Setup that this bulletin should be shown again when the specified interval has expired.
     * Pass an interval of 0 to not create a recurring bulletin.
     *
     * @param interval Amount of time to wait before showing again
     * @param timeUnit Units of the interval we want to wait
     * @return itself
     */
    public DisplayConditionBuilder setRecurrence(int interval, TimeUnit timeUnit) {
        this.recurringInterval = interval;
        this.intervalUnit = timeUnit;
        return this;
    }

    public DisplayCondition build() {
        // The anonymous condition reads the builder's fields at call time, so later setter calls
        // on this builder change conditions already built.
        return new DisplayCondition() {

            @Override
            public boolean isTargeted2() {
                boolean targeted = true;
                if (sdkLimit != null) {
                    // The limit is exclusive: a limit of 23 targets SDK 22 and below.
                    targeted &= (Build.VERSION.SDK_INT < sdkLimit);
                }
                return targeted;
            }

            @Override
            public boolean isDue(Date lastShown) {
                boolean due = isTargeted2();
                // A bulletin that has never been shown is due whenever it is targeted.
                if (lastShown != null) {
                    if (recurringInterval != 0) {
                        long msSinceLastShown = System.currentTimeMillis() - lastShown.getTime();
                        // For example, 7 DAYS gives 604,800,000 ms. A clock set backwards gives a
                        // negative elapsed time, which is not due.
                        long requiredWaitMs = intervalUnit.toMillis(recurringInterval);
                        due &= (msSinceLastShown >= requiredWaitMs);
                    } else {
                        // A shown bulletin that is not recurring is never due again.
                        due = false;
                    }
                }
                return due;
            }

            @Override
            public boolean isRecurring2() {
                return recurringInterval != 0;
            }
        };
    }

}
