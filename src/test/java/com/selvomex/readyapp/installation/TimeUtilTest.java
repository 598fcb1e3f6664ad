package com.selvomex.readyapp.installation;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TimeUtilTest {

    @Test
    public void installationTimestampExpiresAfterNineMinutes() {
        long now = System.currentTimeMillis();
        assertTrue(TimeUtil.isNotExpired(now - 8 * 60 * 1000));
        assertFalse(TimeUtil.isNotExpired(now - 9 * 60 * 1000));
    }
}
