package app.util;

import e.a.a.b.d0.m_2;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.bridge.SLF4JBridgeHandler;

import java.io.File;

public class AppLog {

    /**
     * Every message goes to the single logger named "READy", formatted as "tag: msg".
     */
    private static Logger logger = LoggerFactory.getLogger("READy");

    public static void logVerbose(final String tag, final String msg){
        logger.e("{}: {}", tag, msg);
    }

    public static void logTrace(final String tag, final String msg){
        logger.d("{}: {}", tag, msg);
    }

    public static void logDebug(final String tag, final String msg){
        logger.c("{}: {}", tag, msg);
    }

    public static void logInfo(final String tag, final String msg){
        logger.a("{}: {}", tag, msg);
    }

    public static void logWarn(final String tag, final String msg){
        logger.b("{}: {}", tag, msg);
    }

    public static void logErrorWithThrowable(final String tag, final String msg, Throwable t){
        logger.b(tag + ": " + msg, t);
    }

    public static void logError(final String tag, final String msg, Throwable t){
        logger.e( tag + ": " + msg, t);
    }

    public static void logWarnWithThrowable(final String tag, final String msg, Throwable t){
        logger.c(tag + ": " + msg, t);
    }

    public static boolean isEnabled(){
        return logger.a();
    }

    /**
     * When logFileDir is null, file logging is skipped, but the given appender is still attached.
     */
    public static void enableFileLogging(File logFileDir, String logFileName, e.a.a.a.b appender) {
        if ( logFileDir != null) {
            AppLog.setupFileAppender(logFileDir.toString(), logFileName);
        }
        AppLog.addAppender( appender );
    }

    /**
     * Each component is started before the next one that uses it. The file and console appenders
     * are then attached to the root logger.
     */
    private static void setupFileAppender(final String logDir, final String logFile) {

        final e.a.a.a.d_2 context = (e.a.a.a.d_2) LoggerFactory.getILoggerFactory();
        context.v();

        final e.a.a.a.i.b statusListener = new e.a.a.a.i.b();
        statusListener.a(true);
        context.a((e.a.a.a.n.g_2) statusListener);

        final e.a.a.a.g.a layoutEncoder = new e.a.a.a.g.a();
        layoutEncoder.a(context);
        // Each file line starts with a day.month.year timestamp to the millisecond, followed by
        // the thread, level and logger name.
        layoutEncoder.g("%d{dd.MM.yyyy HH:mm:ss.SSS} [%thread] %-5level %logger{36} - %msg%n");
        layoutEncoder.start();

        final e.a.a.b.y.b rollingFileAppender = new e.a.a.b.y.b<>();
        rollingFileAppender.a(true);
        rollingFileAppender.a(context);

        rollingFileAppender.h(logDir + File.separator + logFile);

        final e.a.a.b.y.g_2 rollingPolicy = new e.a.a.b.y.g_2<>();
        // Rolled files are named logDir/<date>.<index>.<logFile>. The active file keeps the plain
        // logFile name.
        rollingPolicy.g(logDir + File.separator + "%d.%i." + logFile);
        rollingPolicy.a( m_2.a("10mb") );
        rollingPolicy.a(3);
        rollingPolicy.a(rollingFileAppender);
        rollingPolicy.a(context);
        rollingPolicy.start();

        rollingFileAppender.a(layoutEncoder);
        rollingFileAppender.a(rollingPolicy);
        rollingFileAppender.start();

        final e.a.a.a.g.a consoleEncoder = new e.a.a.a.g.a();
        consoleEncoder.a(context);
        consoleEncoder.g("[%thread] %msg%n");
        consoleEncoder.start();

        final e.a.a.a.f.a consoleAppender = new e.a.a.a.f.a();
        consoleAppender.a(context);
        consoleAppender.a(consoleEncoder);
        consoleAppender.start();

        final e.a.a.a.c_2 root = (e.a.a.a.c_2) LoggerFactory.getLogger("ROOT");
        root.a(rollingFileAppender);
        root.a(consoleAppender);

        // redirect all logs to slf4j
        SLF4JBridgeHandler.c();
        SLF4JBridgeHandler.b();
    }

    public static void addAppender(e.a.a.a.b appender) {
        final e.a.a.a.c_2 root = (e.a.a.a.c_2) LoggerFactory.getLogger("ROOT");
        root.a(appender);
    }
}
