/*
 * Elapsed-time buckets that durationOf assigns to the 3-bit counts read by addField.
 */
package app.meter.alarm;

public enum ElapsedTimeRange {
    Hours_1_8,
    Hours_9_24,
    Days_2_3,
    Days_4_7,
    Days_8_14,
    Days_15_21,
    Days_22_31,
    Unknown
}
