/*
 * Holds two process-wide static counters, retryCount and maxRetryCount, with no logic of their
 * own.
 */
package com.selvomex.readyapp.orderexecution;

public class ReadingCounters {
    public static int retryCount;
    public static int maxRetryCount;
}
