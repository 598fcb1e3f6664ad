/*
 * Wraps one SLF4J logger behind static tag-and-message methods and configures Logback at runtime.
 * enableFileLogging can reset the Logback context and attach a rolling file appender and a Logcat
 * appender to the root logger. It then sets the root level and routes java.util.logging records
 * into SLF4J. The logging methods also work without that setup, following whatever Logback
 * configuration is already active.
 */
package app.util;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.android.LogcatAppender;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.jul.LevelChangePropagator;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.LoggerContextListener;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.SizeAndTimeBasedRollingPolicy;
import ch.qos.logback.core.util.FileSize;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.bridge.SLF4JBridgeHandler;

import java.io.File;

public class AppLog {

    /**
     * Every helper below writes through this single named logger, so the tag appears only inside
     * the message text.
     */
    private static Logger logger = LoggerFactory.getLogger("READy");

    public static void logVerbose(final String tag, final String msg){
        logger.trace("{}: {}", tag, msg);
    }

    public static void logTrace(final String tag, final String msg){
        logger.trace("{}: {}", tag, msg);
    }

    public static void logDebug(final String tag, final String msg){
        logger.debug("{}: {}", tag, msg);
    }

    public static void logInfo(final String tag, final String msg){
        logger.info("{}: {}", tag, msg);
    }

    public static void logWarn(final String tag, final String msg){
        logger.warn("{}: {}", tag, msg);
    }

    public static void logErrorWithThrowable(final String tag, final String msg, Throwable t){
        // The throwable variants concatenate tag and message so the throwable can go in the last
        // argument and be logged with its stack trace.
        logger.error(tag + ": " + msg, t);
    }

    public static void logError(final String tag, final String msg, Throwable t){
        logger.error( tag + ": " + msg, t);
    }

    public static void logWarnWithThrowable(final String tag, final String msg, Throwable t){
        logger.warn(tag + ": " + msg, t);
    }

    // Short names some callers use for the methods above.
    public static void verbose(final String tag, final String msg){
        logVerbose(tag, msg);
    }

    public static void debug(final String tag, final String msg){
        logDebug(tag, msg);
    }

    public static void info(final String tag, final String msg){
        logInfo(tag, msg);
    }

    public static void error(final String tag, final String msg, Throwable t){
        logError(tag, msg, t);
    }

    public static void severe(final String tag, final String msg){
        logger.error("{}: {}", tag, msg);
    }

    public static boolean isEnabled(){
        // Reports only whether info level is on for this logger, not whether any appender exists.
        return logger.isInfoEnabled();
    }

    public static void enableFileLogging(File logFileDir, String logFileName, Level appender) {
        // With a null directory the file and Logcat appenders are skipped and only the level
        // changes.
        if ( logFileDir != null) {
            AppLog.setupFileAppender(logFileDir.toString(), logFileName);
        }
        AppLog.addAppender( appender );
    }

    private static void setupFileAppender(final String logDir, final String logFile) {

        final LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        // Resetting removes the appenders and settings already in the context, so each call
        // rebuilds the setup instead of adding duplicate appenders.
        context.reset();

        final LevelChangePropagator levelChangePropagator = new LevelChangePropagator();
        // Propagates Logback level changes to java.util.logging, resetting its levels, so bridged
        // JUL loggers follow Logback's levels.
        levelChangePropagator.setResetJUL(true);
        context.addListener((LoggerContextListener) levelChangePropagator);

        final PatternLayoutEncoder layoutEncoder = new PatternLayoutEncoder();
        layoutEncoder.setContext(context);
        layoutEncoder.setPattern("%d{dd.MM.yyyy HH:mm:ss.SSS} [%thread] %-5level %logger{36} - %msg%n");
        layoutEncoder.start();

        final RollingFileAppender<ILoggingEvent> rollingFileAppender = new RollingFileAppender<>();
        rollingFileAppender.setAppend(true);
        rollingFileAppender.setContext(context);

        rollingFileAppender.setFile(logDir + File.separator + logFile);

        final SizeAndTimeBasedRollingPolicy<ILoggingEvent> rollingPolicy = new SizeAndTimeBasedRollingPolicy<>();
        // Rolled files put the date (%d) and an index (%i) before the file name; a file rolls at
        // 10 MB and at most 3 periods of history are kept.
        rollingPolicy.setFileNamePattern(logDir + File.separator + "%d.%i." + logFile);
        rollingPolicy.setMaxFileSize( FileSize.valueOf("10mb") );
        rollingPolicy.setMaxHistory(3);
        rollingPolicy.setParent(rollingFileAppender);
        rollingPolicy.setContext(context);
        rollingPolicy.start();

        rollingFileAppender.setEncoder(layoutEncoder);
        rollingFileAppender.setRollingPolicy(rollingPolicy);
        rollingFileAppender.start();

        final PatternLayoutEncoder consoleEncoder = new PatternLayoutEncoder();
        consoleEncoder.setContext(context);
        consoleEncoder.setPattern("[%thread] %msg%n");
        consoleEncoder.start();

        final LogcatAppender consoleAppender = new LogcatAppender();
        consoleAppender.setContext(context);
        consoleAppender.setEncoder(consoleEncoder);
        consoleAppender.start();

        // ROOT is Logback's root logger name, so every logger in the app inherits both appenders.
        final ch.qos.logback.classic.Logger root = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger("ROOT");
        root.addAppender(rollingFileAppender);
        root.addAppender(consoleAppender);

        // redirect all logs to slf4j
        SLF4JBridgeHandler.removeHandlersForRootLogger();
        // Existing JUL root handlers are removed before the bridge is installed so JUL records are
        // not printed twice.
        SLF4JBridgeHandler.install();
    }

    public static void addAppender(Level appender) {
        final ch.qos.logback.classic.Logger root = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger("ROOT");
        // Sets the root logger's level to the given value; no appender is attached here.
        root.setLevel(appender);
    }
}
