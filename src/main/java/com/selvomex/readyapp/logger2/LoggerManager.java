package com.selvomex.readyapp.logger2;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.selvomex.readyapp.db.PersistenceManager;
import com.selvomex.readyapp.db.UnitPreferences;
import com.selvomex.readyapp.db.model.LoggerRegisterValue;
import com.selvomex.readyapp.db.model.LoggerType;
import com.selvomex.readyapp.logger.GraphData;
import com.selvomex.readyapp.logger.LoggerGraphConfig;
import com.selvomex.readyapp.util.RegisterFormatter;
import com.selvomex.readyapp.util.RegisterFormatter.RegisterDescriptor;
import com.selvomex.readyapp.util.SimpleDateUtils;
import com.selvomex.readyapp.cache.CachedMeter;

import app.util.AppLog;
import app.meter.alarm.InfoCode;
import app.meter.alarm.InfoCodeDecoderFactory;
import app.meter.alarm.InfoCodeEntry;
import app.telegram.decode.MeterModelParser;
import app.devices.MeterModel;
import f.b.b.match.ObisCodes;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.joda.time.Days;
import org.joda.time.LocalDateTime;

/**
 * These are static helpers that read logger register values and turn them into reading records,
 * info-code date ranges and chart series.
 */
public class LoggerManager {

    /**
     * This is the aggregation granularity that applyPeriodLabels derives from the graph period.
     */
    private enum Period {
        DAILY,
        WEEKLY,
        MONTHLY
    }

    /**
     * Returns all logger values of a meter ordered by logger time
     *
     * @param meterId id of meter
     * @param pm      database manager
     * @return a list of LoggerRegisterValues, null on database errors
     */
    public static List<LoggerRegisterValue> getMeterValues(int meterId, PersistenceManager pm) {
        try {
            QueryBuilder<LoggerRegisterValue, Integer> lrvQb = pm.getQueryBuilder(LoggerRegisterValue.class);
            lrvQb.where().eq("meter_id", meterId);
            lrvQb.orderBy("logger_time", true);
            Dao<LoggerRegisterValue, Integer> lrvDao = pm.getTypedDao(LoggerRegisterValue.class);
            return lrvDao.query(lrvQb.prepare());
        } catch (SQLException e) {
            AppLog.logError("LoggerManager", e.getMessage(), e);
            e.printStackTrace();
        }
        return null;
    }

    /**
     * This merges a delta value with the same timestamp into an active record. Volume1 values are
     * summed, for example 2.5 and 1.5 give 4.0, and the label takes the unit of the latest value.
     * Info codes are decoded only for a known meter model.
     */
    private static void addDeltaValue(LoggerRegisterValue lrv, ReadingRecord record, MeterModel meterModel) {
        if (ObisCodes.Volume1.matches(lrv.obisCode)) {
            if (record.getValue() == null) {
                record.setValue(lrv.value);
                record.setLabel(lrv.unit);
            } else {
                record.setValue(record.getValue().add(lrv.value));
                record.setLabel(lrv.unit);
            }
        } else if (meterModel != MeterModel.Unknown && ObisCodes.isInfoCode(lrv.obisCode)) {
            for (InfoCodeEntry entry : InfoCodeDecoderFactory.create(meterModel, lrv.obisCode)
                    .decodeString(lrv.value.toPlainString()).getSingleEntries()) {
                record.addEntry(entry.infoCode);
            }
        }
    }

    /**
     * Checks to see if a meter has any logger values in our database
     *
     * @param meterId id of meter
     * @param pm      to use
     * @return true or false
     */
    public static boolean hasMeterValues(int meterId, PersistenceManager pm) {
        try {
            QueryBuilder<LoggerRegisterValue, Integer> lrvQb = pm.getQueryBuilder(LoggerRegisterValue.class);
            lrvQb.where().eq("meter_id", meterId);
            // One row is enough to prove that values exist.
            lrvQb.limit(1L);
            Dao<LoggerRegisterValue, Integer> lrvDao = pm.getTypedDao(LoggerRegisterValue.class);
            List<LoggerRegisterValue> lrvList = lrvDao.query(lrvQb.prepare());
            return lrvList != null && lrvList.size() > 0;

        } catch (SQLException e) {
            AppLog.logError("LoggerManager", e.getMessage(), e);
        }
        return false;
    }

    /**
     * Returns a list of meter logger values between two dates, meter and start date must be supplied
     * as arguments
     *
     * @param meterId   - meter id
     * @param startDate - epoch start date
     * @param endDate   - epoch end date
     * @param pm        - database manager
     * @return a list of LoggerRegisterValues
     */
    public static List<LoggerRegisterValue> getMeterValuesBetween(int meterId, PersistenceManager pm, long startDate, long endDate) {
        // Both bounds are formatted like logger_time so the text comparison lines up. BETWEEN
        // includes both ends.
        try {
            QueryBuilder<LoggerRegisterValue, Integer> lrvQb = pm.getQueryBuilder(LoggerRegisterValue.class);
            lrvQb.where().eq("meter_id", meterId)
                    .and()
                    .between("logger_time", SimpleDateUtils.formatDate(new Date(startDate)), SimpleDateUtils.formatDate(new Date(endDate)));
            lrvQb.orderBy("logger_time", true);
            Dao<LoggerRegisterValue, Integer> lrvDao = pm.getTypedDao(LoggerRegisterValue.class);
            return lrvDao.query(lrvQb.prepare());
        } catch (SQLException e) {
            AppLog.logError("LoggerManager", e.getMessage(), e);
            e.printStackTrace();
        }
        return null;
    }

    /**
     * This moves currentDay forward one week in place. Around New Year the year is not compared,
     * since a week numbered 53 or 1 can hold days whose Calendar.YEAR differs.
     */
    private static boolean isSameWeek(Calendar currentDay, Calendar nextDay) {
        currentDay.add(Calendar.WEEK_OF_YEAR, 1);
        if (currentDay.get(Calendar.WEEK_OF_YEAR) == 53 || currentDay.get(Calendar.WEEK_OF_YEAR) == 1) {
            return currentDay.get(Calendar.WEEK_OF_YEAR) == nextDay.get(Calendar.WEEK_OF_YEAR);
        } else {
            return currentDay.get(Calendar.WEEK_OF_YEAR) == nextDay.get(Calendar.WEEK_OF_YEAR)
                    && currentDay.get(Calendar.YEAR) == nextDay.get(Calendar.YEAR);
        }
    }

    /**
     * This moves currentDay forward one month in place. Calendar clamps the day, so Jan 31 plus
     * one month falls in February, which is the month that matters here.
     */
    private static boolean isSameMonth(Calendar currentDay, Calendar nextDay) {
        currentDay.add(Calendar.MONTH, 1);
        return (currentDay.get(Calendar.MONTH) == nextDay.get(Calendar.MONTH))
                && (currentDay.get(Calendar.YEAR) == nextDay.get(Calendar.YEAR));
    }

    /**
     * Get the logger types for a meter
     *
     * @param meterId id of meter
     * @param pm      database manager instance
     * @return logger types
     */
    public static List<LoggerType> getLoggerTypes(int meterId, PersistenceManager pm) {
        // This returns the distinct logger types stored for the meter, or null on a database
        // error.
        try {
            QueryBuilder<LoggerRegisterValue, Integer> lrvQb = pm.getQueryBuilder(LoggerRegisterValue.class);
            lrvQb.distinct().selectRaw("logger_type")
                    .where().eq("meter_id", meterId);

            List<String[]> lrvList = lrvQb.queryRaw().getResults();
            List<LoggerType> cleanTypes = new ArrayList<>();
            for (String[] array : lrvList) {
                LoggerType temp = LoggerType.valueOf(array[0]);
                if (temp != null) {
                    cleanTypes.add(temp);
                }
            }
            return cleanTypes;
        } catch (SQLException e) {
            AppLog.logError("LoggerManager", e.getMessage(), e);
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The record takes its active flag and date from this value, so the last value added decides
     * how later values with the same time are merged. If parsing fails, the earlier date stays.
     * For Volume1 the larger value is kept, and an equal value also replaces.
     */
    private static void addValue(LoggerRegisterValue lrv, ReadingRecord record, MeterModel meterModel) {
        record.setActive(lrv.isDelta);
        try {
            record.setDate(SimpleDateUtils.parseDate(lrv.loggerTime));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (ObisCodes.Volume1.matches(lrv.obisCode)) {
            if (record.getValue() == null) {
                record.setValue(lrv.value);
                record.setLabel(lrv.unit);
            } else if (record.getValue().compareTo(lrv.value) != 1) { // if current value > new value, then ignore
                record.setValue(lrv.value);
                record.setLabel(lrv.unit);
            }

        } else if (meterModel != MeterModel.Unknown && ObisCodes.isInfoCode(lrv.obisCode)) {
            for (InfoCodeEntry entry : InfoCodeDecoderFactory.create(meterModel, lrv.obisCode)
                    .decodeString(lrv.value.toPlainString()).getSingleEntries()) {
                record.addEntry(entry.infoCode);
            }
        }
    }

    /**
     * lrvList must be ordered by logger_time so that values sharing a timestamp are adjacent. Each
     * run of equal parsed dates becomes one ReadingRecord. Unparseable values are skipped without
     * ending the current run.
     */
    private static List<ReadingRecord> groupByTime(List<LoggerRegisterValue> lrvList, MeterModel meterModel) {
        List<ReadingRecord> readingRecordList = new ArrayList<>();
        ReadingRecord current = null;
        Date currentDate;

        for (LoggerRegisterValue lrv : lrvList) {
            try {
                currentDate = SimpleDateUtils.parseDate(lrv.loggerTime);
            } catch (ParseException e) {
                AppLog.logErrorWithThrowable("LoggerManager", "Could not parse RegisterValue.readTime to Date object", e);
                continue;
            }

            if (current != null && currentDate.equals(current.getDate())) {
                // Values are summed only when both the new value and the record are delta.
                // Otherwise addValue decides.
                if (lrv.isDelta && current.isActive()) {
                    addDeltaValue(lrv, current, meterModel);
                } else {
                    addValue(lrv, current, meterModel);
                }
            } else {
                current = new ReadingRecord();
                addValue(lrv, current, meterModel);
                readingRecordList.add(current);
            }
        }

        return readingRecordList;
    }

    /**
     * Build datapoints between two dates
     *
     * @param device    meter
     * @param pm        instance of database manager
     * @param startDate start epoch time 0 if not start date
     * @param endDate   end epoch time 0 if no end date
     * @return list of logger data points, could be null
     */
    public static List<DateRange> buildDataPoints(CachedMeter device, PersistenceManager pm, long startDate, long endDate) {
        // Missing arguments return null, while a meter without values returns an empty list.
        if (device == null || pm == null) return null;

        List<DateRange> result = new ArrayList<>();

        MeterModel meterModel = MeterModelParser.parseModel(device.internalMeterType);

        List<LoggerRegisterValue> lrvData;
        // If either bound is zero, the whole history of the meter is used.
        if (startDate == 0 || endDate == 0) {
            lrvData = getMeterValues(device.meterId, pm);
        } else {
            lrvData = getMeterValuesBetween(device.meterId, pm, startDate, endDate);
        }
        if (lrvData == null || lrvData.size() == 0) return result;

        List<ReadingRecord> readingRecordList = groupByTime(lrvData, meterModel);

        if (readingRecordList != null && readingRecordList.size() > 0) {
            // First I need to create the data sets
            for (ReadingRecord record : readingRecordList) {
                // Each info code either extends the first range with the same code that ended
                // close enough, or starts a one-reading range. Records come in ascending time, so
                // ranges are created in time order.
                LocalDateTime date = new LocalDateTime(record.getDate().getTime());
                for (InfoCode code : record.getEntries()) {
                    boolean matched = false;
                    for (DateRange dt : result) {
                        // if the difference is at most 1 day then we should expand rather than adding new date range
                        if (dt.getResolution() == code && Days.daysBetween(dt.getTo(), date).getDays() <= 1) {
                            dt.setTo(date);
                            matched = true;
                            break;
                        }
                    }

                    if (!matched) {
                        result.add(new DateRange(date, date, code));
                    }
                }
            }
        }
        // After reversal the most recently started range comes first.
        Collections.reverse(result);
        return result;
    }

    /**
     * Build chart data
     *
     * @param meter  the meter to build if from
     * @param pm     database manager
     * @param config chart configuration
     * @return a graph data instance
     */
    public static GraphData buildChartData(CachedMeter meter, PersistenceManager pm, LoggerGraphConfig config) {
        if (pm == null) return null;
        if (config == null) return null;
        if (meter == null) return null;

        GraphData ld = new GraphData();
        ld.selectedMeterId = meter.meterId;
        ld.selectedData = meter;
        try {
            // Build data ranges
            ld.registers = buildDataPoints(meter, pm, config.startDate, config.endDate);

            // Build graph data
            int numberOfRegisters = config.selectedRegisters.size();
            // There is one style per selected register, filled in the order of
            // config.selectedRegisters.
            GraphData.DataSetStyle[] dataSetStyles = new GraphData.DataSetStyle[numberOfRegisters];
            // Get the user preference for units
            UnitPreferences prefs = new UnitPreferences(pm, false);

            int count = 0;
            for (RegisterDescriptor rd : config.selectedRegisters) {
                dataSetStyles[count] = new GraphData.DataSetStyle();
                QueryBuilder<LoggerRegisterValue, Integer> lrvQb = pm.getQueryBuilder(LoggerRegisterValue.class);
                lrvQb.where().eq("meter_id", config.meterId)
                        .and().eq("logger_type", config.selectedLoggerType)
                        .and().eq("obis_code", rd.code)
                        .and().between("logger_time",
                                SimpleDateUtils.formatDate(new Date(config.startDate)),
                                SimpleDateUtils.formatDate(new Date(config.endDate)));
                lrvQb.orderBy("logger_time", true);
                // For equal logger_time the largest logger_id comes first, and the loop below
                // keeps only that first one.
                lrvQb.orderBy("logger_id", false);
                Dao<LoggerRegisterValue, Integer> lrvDao = pm.getTypedDao(LoggerRegisterValue.class);
                List<LoggerRegisterValue> resultList = lrvDao.query(lrvQb.prepare());

                int size = resultList.size();
                // Here we keep the size for a moment
                boolean hasDeltas = config.rangeType != LoggerGraphConfig.GraphPeriod.DEFAULT;
                // In a period graph, a leading regular reading gives no point of its own because
                // it only becomes the baseline. Five readings therefore give at most four
                // differences.
                if (size > 0 && !resultList.get(0).isDelta && hasDeltas) { // if the first element is not a delta value we decrease the list size by 1
                    size--;
                }

                dataSetStyles[count].seriesLabels = new String[size];
                dataSetStyles[count].values = new BigDecimal[size];
                String previousLoggerTime = "";
                int i = 0;
                boolean drawPoints = false;
                BigDecimal lastValue = null;

                if (size > 0) {
                    for (LoggerRegisterValue lrv : resultList) {
                        // Values are converted to the unit chosen in the unit preferences.
                        //
                        // If two records have the same logger_time, only the first one is used,
                        // which is the one having the largest logger_id.
                        if (!previousLoggerTime.equals(lrv.loggerTime)) {
                            BigDecimal value = RegisterFormatter.convertValue(lrv.obisCode, lrv.value, lrv.unit, prefs);
                            if (hasDeltas && !lrv.isDelta) {
                                // A regular reading in a period graph is shown as the difference
                                // to the previous reading
                                if (lastValue == null) {
                                    // skip the first value
                                    lastValue = value;
                                } else {
                                    dataSetStyles[count].seriesLabels[i] = lrv.loggerTime;
                                    dataSetStyles[count].values[i] = value.subtract(lastValue);
                                    lastValue = value;
                                    i ++;
                                }
                            } else {
                                // Delta values and values of the default graph are used as they are
                                dataSetStyles[count].seriesLabels[i] = lrv.loggerTime;
                                dataSetStyles[count].values[i] = value;
                                i++;
                            }
                        }
                        previousLoggerTime = lrv.loggerTime;
                        // drawPoints ends up true for any period graph; in the default graph it
                        // follows the delta flag of the last value read.
                        drawPoints = lrv.isDelta;
                        drawPoints = drawPoints || hasDeltas;
                    }
                    // i is smaller than size when duplicate times were skipped. Arrays are trimmed
                    // to the filled length so no trailing nulls reach alignSeries.
                    if (size != i) {
                        // We had some overlaping valus, strip them from the data set
                        AppLog.logInfo("LoggerManager", "We had some overlapping logger_register_values");
                        BigDecimal[] values = new BigDecimal[i];
                        String[] labels = new String[i];

                        for (int c = 0; c < i; c++) {
                            labels[c] = dataSetStyles[count].seriesLabels[c];
                            values[c] = dataSetStyles[count].values[c];
                        }
                        dataSetStyles[count].seriesLabels = labels;
                        dataSetStyles[count].values = values;
                    }
                }
                dataSetStyles[count].dataSetName = rd.label;
                dataSetStyles[count].colorName = RegisterFormatter.convertUnit(rd.code, rd.unit, prefs);
                dataSetStyles[count].lineWidth = rd.scale * -1;
                dataSetStyles[count].drawPoints = drawPoints;
                count++;
            }

            // add all labels to be displayed on the x-axis
            List<String> rawLabels = new ArrayList<>();

            // take the labels from the first line data
            if (numberOfRegisters > 0) {
                // The x-axis labels are the union of all series' labels without duplicates.
                // removeAll and then addAll move shared labels to the end, so the list is sorted
                // afterwards, in plain string order.
                rawLabels.addAll(Arrays.asList(dataSetStyles[0].seriesLabels));
                if (numberOfRegisters > 1) {
                    // add the rest unique labels to the x-axis of the graph
                    for (int c = 1; c < numberOfRegisters; c++) {
                        List<String> nextLabels = Arrays.asList(dataSetStyles[c].seriesLabels);
                        rawLabels.removeAll(nextLabels);
                        rawLabels.addAll(nextLabels);
                    }
                    Collections.sort(rawLabels);
                }
            }
            ld.labels = rawLabels.toArray(new String[rawLabels.size()]);

            // create series sets with values matching labels
            ld.dataSets.addAll(alignSeries(ld.labels, dataSetStyles));
            // update selected range
            ld.selectedRange = config.rangeType;
            applyPeriodLabels(ld, config);
            // We need to re-check alignment if we have sampled the data
            dataSetStyles = ld.dataSets.toArray(new GraphData.DataSetStyle[ld.dataSets.size()]);
            ld.dataSets.clear();
            ld.dataSets.addAll(alignSeries(ld.labels, dataSetStyles));
        } catch (SQLException e) {
            AppLog.logError("LoggerManager", e.getMessage(), e);
            e.printStackTrace();
            return null;
        }

        return ld;
    }

    /**
     * Create value series aligned to labels. Missing values are filled as null values
     *
     * @param labels chart labels
     * @param series chart series
     * @return list of data set with aligned values
     */
    private static List<GraphData.DataSetStyle> alignSeries(String[] labels, GraphData.DataSetStyle[] series) {
        // Series whose value count equals the label count are kept as they are. Shorter series are
        // spread onto label positions, with null where no value matches. Longer series are left
        // out of the result. Only values are replaced; seriesLabels stays unchanged, and dss is
        // changed in place.
        List<GraphData.DataSetStyle> result = new ArrayList<>();
        int labelsLen = labels.length;
        for (GraphData.DataSetStyle dss : series) {
            if (dss.values.length == labelsLen) {
                // if the value size is equal to label then might be in a very good condition
                result.add(dss);
            } else if (dss.values.length < labelsLen) {
                // smaller than we chould align the value
                BigDecimal[] values = new BigDecimal[labelsLen];
                int vIndex = 0;
                for (int c = 0; c < labelsLen; c++) {
                    // A value is taken when its label matches the current label, or the one after
                    // it does, so at most one unmatched value is skipped per label. For example,
                    // labels A,B,C,D and series A,C with values 1,2 give 1,null,2,null.
                    if (vIndex < dss.values.length && labels[c].equals(dss.seriesLabels[vIndex])) {
                        values[c] = dss.values[vIndex];
                        vIndex++;
                    } else {
                        if ((vIndex + 1) < dss.values.length && labels[c].equals(dss.seriesLabels[vIndex + 1])) {
                            values[c] = dss.values[vIndex + 1];
                            vIndex = vIndex + 2;
                        }
                        // We have a gab or ran out of value, leave this as a null value
                        AppLog.logInfo("LoggerManager", "We have a gab or ran out of value, leave this as a null value");
                    }
                }
                dss.values = values;
                result.add(dss);
            } else {
                AppLog.logVerbose("LoggerManager", "Something went wrong while creating line data sets");
            }
        }
        return result;
    }

    /**
     * applies the period labels
     *
     * @param gd - graph data, which we is creating
     */
    private static void applyPeriodLabels(GraphData gd, LoggerGraphConfig config) {
        // A default graph is aggregated daily only when its first series draws points, that is
        // when its last value was a delta.
        if (gd.selectedRange == LoggerGraphConfig.GraphPeriod.DEFAULT) {
            // try to make sense of the default graph
            if (gd.dataSets.size() > 0 && gd.dataSets.get(0).drawPoints) {
                aggregateSeries(gd, config, Period.DAILY);
            }
        } else if (gd.selectedRange == LoggerGraphConfig.GraphPeriod.DAY) {
            aggregateSeries(gd, config, Period.DAILY);
        } else if (gd.selectedRange == LoggerGraphConfig.GraphPeriod.WEEK) {
            aggregateSeries(gd, config, Period.WEEKLY);
        } else if (gd.selectedRange == LoggerGraphConfig.GraphPeriod.MONTH) {
            aggregateSeries(gd, config, Period.MONTHLY);
        }
    }

    /**
     * This moves currentDay forward one day in place before comparing. aggregateSeries resets it
     * before every call. It returns true only when nextDay is on the calendar date one day after
     * currentDay's original date.
     */
    private static boolean isSameDay(Calendar currentDay, Calendar nextDay) {
        currentDay.add(Calendar.DAY_OF_MONTH, 1);

        if ((currentDay.get(Calendar.DAY_OF_MONTH) == nextDay.get(Calendar.DAY_OF_MONTH))
                && (currentDay.get(Calendar.MONTH) == nextDay.get(Calendar.MONTH))
                && (currentDay.get(Calendar.YEAR) == nextDay.get(Calendar.YEAR))) {
            return true;
        }
        return false;
    }

    private static boolean isSamePeriod(Calendar currentDay, Calendar nextDay, Period selected) {
        boolean result = false;
        if (selected == Period.DAILY) {
            result = isSameDay(currentDay, nextDay);
        } else if (selected == Period.WEEKLY) {
            result = isSameWeek(currentDay, nextDay);
        } else if (selected == Period.MONTHLY) {
            result = isSameMonth(currentDay, nextDay);
        }
        return result;
    }

    /**
     * The label is shifted back by minutesBack minutes. If it cannot be parsed, the current time
     * is formatted instead.
     */
    private static String getIsoDate(String date, int minutesBack) {
        Calendar cal = Calendar.getInstance();
        try {
            cal.setTime(SimpleDateUtils.parseDate(date));
            cal.add(Calendar.MINUTE, -minutesBack);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return SimpleDateUtils.formatDate(cal.getTime());
    }

    /**
     * The end of a period label is moved back one hour for hour and minute loggers, or one day for
     * day loggers. Other types keep the end unchanged.
     */
    private static String getPreviousTime(LoggerType logType, String date) {
        Calendar cal = Calendar.getInstance();
        try {
            cal.setTime(SimpleDateUtils.parseDate(date));
            if (logType == LoggerType.HourLogger
                    || logType == LoggerType.MinuteLogger1
                    || logType == LoggerType.MinuteLogger2) {
                cal.add(Calendar.HOUR, -1);
            } else if (logType == LoggerType.DayLogger) {
                cal.add(Calendar.DAY_OF_MONTH, -1);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return SimpleDateUtils.formatDate(cal.getTime());
    }

    /**
     * Daily labels show only the period start. Every other period shows "start - end", with the
     * end moved back by getPreviousTime.
     */
    private static String buildLabel(String start, String end, LoggerType logType, Period selected) {
        String result;
        if (selected == Period.DAILY) {
            result = String.format("%s", start);
        } else if (selected == Period.WEEKLY) {
            result = String.format("%s - %s", start, getPreviousTime(logType, end));
        } else if (selected == Period.MONTHLY) {
            result = String.format("%s - %s", start, getPreviousTime(logType, end));
        } else {
            result = String.format("%s - %s", start, getPreviousTime(logType, end));
        }
        return result;
    }

    /**
     * For minute loggers this is the minute difference between the first two labels, wrapped into
     * 0..59. For example, 10:55 to 11:10 gives 15 - 55 + 60 = 20. Only the minute field is
     * compared. Hour loggers give 60, day loggers give 1440, and other types give 0.
     */
    private static int getInterval(String start, String current, LoggerType logType) throws ParseException {
        int result = 0;
        if (logType == LoggerType.MinuteLogger1
                || logType == LoggerType.MinuteLogger2) {
            Calendar current_time = Calendar.getInstance();
            Calendar old_time = Calendar.getInstance();
            old_time.setTime(SimpleDateUtils.parseDate(start));
            current_time.setTime(SimpleDateUtils.parseDate(current));
            result = current_time.get(Calendar.MINUTE) - old_time.get(Calendar.MINUTE);
            if (result < 0) result += 60;
        } else if (logType == LoggerType.HourLogger) {
            result = 60;
        } else if (logType == LoggerType.DayLogger) {
            result = 60 * 24;
        }
        return result;
    }

    /**
     * This nominal length is used when there are too few labels to measure the spacing. Minute and
     * hour loggers give 60, day loggers give 1440, and other types give 0.
     */
    private static int getIntervalLength(LoggerType logType) {
        int result = 0;
        if (logType == LoggerType.MinuteLogger1
                || logType == LoggerType.MinuteLogger2
                || logType == LoggerType.HourLogger) {
            result = 60;
        } else if (logType == LoggerType.DayLogger) {
            result = 60 * 24;
        }
        return result;
    }

    /**
     * Downsampling the data
     *
     * @param data     current chart data
     * @param selected selected period
     */
    private static void aggregateSeries(GraphData data, LoggerGraphConfig config, Period selected) {
        try {
            Calendar currentDay = Calendar.getInstance();

            List<GraphData.DataSetStyle> adjustedDataSet = new ArrayList<>();
            LoggerType logType = config.selectedLoggerType;
            int size = data.labels.length;
            if (size <= 0) return;
            for (GraphData.DataSetStyle set : data.dataSets) {
                List<BigDecimal> raw_values = new ArrayList<>();
                List<String> raw_labels = new ArrayList<>();
                BigDecimal summedValues = new BigDecimal(0);
                Calendar nextDay = Calendar.getInstance();
                String date = "";
                String previous_date;
                // interval in minutes used to compute the start of the first period
                int interval;
                if (size > 2) {
                    interval = getInterval(data.labels[0], data.labels[1], logType);
                } else {
                    interval = getIntervalLength(logType);
                }
                previous_date = getIsoDate(data.labels[0], interval);
                nextDay.setTime(SimpleDateUtils.parseDate(previous_date));
                int numberOfItem = 0;
                for (int c = 0; c < size; c++) {
                    // need to build the date for the current reading
                    currentDay.setTime(SimpleDateUtils.parseDate(data.labels[c]));
                    // A gap still produces a point carrying the running sum, so a gap never
                    // silently drops a position from the series.
                    if (set.values[c] == null) {
                        raw_values.add(summedValues);
                        raw_labels.add(buildLabel(previous_date, date, logType, selected));
                        summedValues = new BigDecimal(0);
                        numberOfItem = 0; // reset the counter
                    } else if (isSamePeriod(nextDay, currentDay, selected)) {
                        date = data.labels[c];
                        raw_values.add(summedValues.add(set.values[c]));
                        raw_labels.add(buildLabel(previous_date, date, logType, selected));
                        summedValues = new BigDecimal(0);
                        numberOfItem = 0; // reset the counter
                        previous_date = date;
                    } else {
                        summedValues = summedValues.add(set.values[c]);
                        date = data.labels[c]; // adjust the new date
                        numberOfItem++;
                    }
                    // the current reading becomes the date to compare the next reading to
                    nextDay.setTime(SimpleDateUtils.parseDate(data.labels[c]));
                }
                // This emits the trailing partial period when readings were accumulated after the
                // last closing reading.
                if (previous_date != null && numberOfItem > 0) {
                    raw_values.add(summedValues);
                    raw_labels.add(buildLabel(previous_date, date, logType, selected));
                }

                GraphData.DataSetStyle tempLine = new GraphData.DataSetStyle();
                tempLine.seriesLabels = raw_labels.toArray(new String[raw_labels.size()]);
                tempLine.values = raw_values.toArray(new BigDecimal[raw_values.size()]);
                tempLine.drawPoints = set.drawPoints;
                tempLine.lineWidth = set.lineWidth;
                tempLine.dataSetName = set.dataSetName;
                tempLine.colorName = set.colorName;

                adjustedDataSet.add(tempLine);
            }
            data.labels = adjustedDataSet.get(0).seriesLabels;
            data.dataSets = adjustedDataSet;
        } catch (ParseException e) {
            AppLog.logError("LoggerManager", e.getMessage(), e);
        }
    }

    /**
     * Returns a list of register ids and register units for a meter and logger type
     *
     * @param meterId  - the meter id
     * @param type     - the logger type
     * @param pm       - database manager
     * @return a list of register descriptors that can be turned into register ids
     */
    public static List<RegisterDescriptor> getRegisters(long meterId, LoggerType type, PersistenceManager pm) {

        // This yields distinct obis_code, unit and origin_scale triples for one meter and logger
        // type. origin_scale must be integer text for Integer.parseInt. It returns null on a
        // database error and an empty list when nothing matches.
        List<RegisterDescriptor> result = new ArrayList<>();
        try {
            QueryBuilder<LoggerRegisterValue, Integer> lrvQb = pm.getQueryBuilder(LoggerRegisterValue.class);
            lrvQb.distinct().selectRaw("obis_code, unit, origin_scale")
                    .where().eq("meter_id", meterId)
                    .and().eq("logger_type", type);

            List<String[]> lrvList = lrvQb.queryRaw().getResults();

            for (String[] array : lrvList) {
                RegisterDescriptor rd = RegisterFormatter.createDescriptor(array[0], array[1], Integer.parseInt(array[2]));
                if (rd != null) {
                    result.add(rd);
                }
            }

        } catch (SQLException e) {
            AppLog.logError("LoggerManager", e.getMessage(), e);
            e.printStackTrace();
            return null;
        }
        return result;
    }

    /**
     * Counts the register values whose meter order status no longer exists
     *
     * @param pm database manager
     * @return number of such register values
     */
    public static int countOrphanValues(PersistenceManager pm) {
        // This returns 0 when the query yields no row.
        int result = 0;
        String query = "SELECT count(_id) " +
                "FROM register_value " +
                "WHERE meter_order_status_id not in (select _id from meter_order_status );";

        SQLiteDatabase db = pm.getHelper().getReadableDatabase();
        Cursor count = db.rawQuery(query, null);
        if (count != null && count.moveToFirst()) {
            result = count.getInt(0);
            count.close();
        }
        return result;
    }

    /**
     * Deletes up to limit register values whose meter order status no longer exists
     *
     * @param pm    database manager
     * @param limit maximum number of values to delete
     */
    public static void deleteOrphanValues(PersistenceManager pm, int limit) {
        // The LIMIT sits in a subquery because a plain SQLite DELETE does not accept one. In
        // SQLite a negative limit means no upper bound.
        String query = String.format(Locale.getDefault(),
                "DELETE FROM register_value " +
                        "WHERE _id in (" +
                        "SELECT _id " +
                        "FROM register_value " +
                        "WHERE meter_order_status_id not in (select _id from meter_order_status ) " +
                        "LIMIT %d);",
                limit);

        SQLiteDatabase db = pm.getHelper().getWritableDatabase();
        db.execSQL(query);
    }
}
