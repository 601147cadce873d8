package com.stream.tool.log;

import java.util.logging.Level;

/**
 * Stand-in for the outside SDK's logger (no registry serves it): formats with String.format and
 * writes through java.util.logging.
 */
public class Logger {

    private final java.util.logging.Logger mLogger;

    Logger(String name) {
        mLogger = java.util.logging.Logger.getLogger(name);
    }

    public void debug(String format, Object... args) {
        log(Level.FINE, null, format, args);
    }

    public void info(String format, Object... args) {
        log(Level.INFO, null, format, args);
    }

    public void warn(String format, Object... args) {
        log(Level.WARNING, null, format, args);
    }

    public void error(String format, Object... args) {
        log(Level.SEVERE, null, format, args);
    }

    public void error(Throwable t, String format, Object... args) {
        log(Level.SEVERE, t, format, args);
    }

    private void log(Level level, Throwable t, String format, Object... args) {
        if (mLogger.isLoggable(level)) {
            mLogger.log(level, String.format(format, args), t);
        }
    }
}
