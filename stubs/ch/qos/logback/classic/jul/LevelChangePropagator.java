/*
 * Logback's context calls onStart and onLevelChange, and both find JUL loggers by name, with
 * logback's root mapped to the JUL root, which has the empty name.
 */
package ch.qos.logback.classic.jul;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.LoggerContextListener;

import java.util.logging.LogManager;

/**
 * Stand-in for logback-classic's LevelChangePropagator, which logback-android leaves out: copies each
 * logback level change onto the java.util.logging logger of the same name, and with resetJUL set
 * clears the JUL logger levels when the context starts.
 */
public class LevelChangePropagator implements LoggerContextListener {
    private boolean resetJUL;

    public void setResetJUL(boolean resetJUL) {
        this.resetJUL = resetJUL;
    }

    @Override
    public boolean isResetResistant() {
        return false;
    }

    @Override
    public void onStart(LoggerContext context) {
        if (resetJUL) {
            java.util.Enumeration<String> names = LogManager.getLogManager().getLoggerNames();
            while (names.hasMoreElements()) {
                java.util.logging.Logger julLogger = LogManager.getLogManager().getLogger(names.nextElement());
                if (julLogger != null) {
                    julLogger.setLevel(null);
                }
            }
        }
    }

    @Override
    public void onReset(LoggerContext context) {
    }

    @Override
    public void onStop(LoggerContext context) {
    }

    @Override
    public void onLevelChange(Logger logger, Level level) {
        String name = Logger.ROOT_LOGGER_NAME.equals(logger.getName()) ? "" : logger.getName();
        // This sets the logger's effective level and ignores the level argument, which the library
        // propagates directly.
        java.util.logging.Logger.getLogger(name).setLevel(toJul(logger.getEffectiveLevel()));
    }

    private static java.util.logging.Level toJul(Level level) {
        if (level == Level.ALL) return java.util.logging.Level.ALL;
        if (level == Level.TRACE) return java.util.logging.Level.FINEST;
        if (level == Level.DEBUG) return java.util.logging.Level.FINE;
        if (level == Level.INFO) return java.util.logging.Level.INFO;
        if (level == Level.WARN) return java.util.logging.Level.WARNING;
        if (level == Level.ERROR) return java.util.logging.Level.SEVERE;
        return java.util.logging.Level.OFF;
    }
}
