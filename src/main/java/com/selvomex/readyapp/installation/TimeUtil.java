package com.selvomex.readyapp.installation;

import java.util.Date;

public class TimeUtil {
    /**
     * Net validity is 9 minutes: a timestamp t counts as expired from t + 540000 ms on.
     */
    public static boolean isNotExpired(long timestamp) {
        final Date dNow = new Date();
        final long timeNow = dNow.getTime();

        // 15 minutes of validity, minus a 6 minute safety margin.
        return timeNow < (timestamp + 15*60*1000 - 6*60*1000);
    }
}
