/*
 * Names six logger kinds: year, month, day and hour loggers, plus two minute loggers.
 */
package com.selvomex.readyapp.db.model;

public enum LoggerType {
    YearLogger,
    MonthLogger,
    DayLogger,
    HourLogger,
    MinuteLogger1,
    MinuteLogger2
}
