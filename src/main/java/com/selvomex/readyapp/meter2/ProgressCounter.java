/*
 * Step counter held below a ceiling: increment stops at max, reset fills it to max, and setMax and
 * setCount ignore values that would put count above max.
 */
package com.selvomex.readyapp.meter2;

public class ProgressCounter {
    public int max;
    public int count;

    public ProgressCounter(int max, int count) {
        this.max = max;
        this.count = count;
    }

    public void increment() {
        count++;
        if ( count > max )
            count = max;
    }

    public void reset() {
        count = max;
    }

    public void setMax(int value) {
        if ( value >= count )
            max = value;
    }

    public void setCount(int value) {
        if ( value <= max )
            count = value;
    }
}
