/*
 * Static logging front end. Each level method checks a cached flag and, when it is set, hands the
 * level, optional subsystem, message and throwable to a replaceable LoggerHelper, which formats,
 * prints and may append to a file. setLevel recomputes all five flags together. The initial level
 * is INFO, so debug and verbose calls are dropped until the level is lowered. The helper's file
 * writes use the context given to setLoggerContext, so set it before any error or throwable is
 * logged.
 */
package io.summa.lib.logs;

import android.content.Context;
import android.util.Log;

public class Logger {

    /**
     * This sits above Android's highest priority, ASSERT (7), so level 8 makes every level <= X
     * test false and turns all output off.
     */
    public final static int LEVEL_NONE    = 8;

    public final static int LEVEL_ERROR   = Log.ERROR;
    public final static int LEVEL_WARNING = Log.WARN;
    public final static int LEVEL_INFO    = Log.INFO;
    public final static int LEVEL_DEBUG   = Log.DEBUG;
    public final static int LEVEL_VERBOSE = Log.VERBOSE;

    private static int level = LEVEL_INFO;
    /**
     * With the initial INFO level (4), error (6), warning (5) and info (4) are on, while debug (3)
     * and verbose (2) are off.
     */
    private static boolean errorEnabled   = level <= LEVEL_ERROR;
    private static boolean warningEnabled = level <= LEVEL_WARNING;
    private static boolean infoEnabled    = level <= LEVEL_INFO;
    private static boolean debugEnabled   = level <= LEVEL_DEBUG;
    private static boolean verboseEnabled = level <= LEVEL_VERBOSE;

    /**
     * Replace it with setLogger; a subclass can override the protected print and logToFile
     * methods.
     */
    private static LoggerHelper helper = new LoggerHelper();
    private static Context loggerContext;

    public static void setLogger(LoggerHelper helper) {
        Logger.helper = helper;
    }

    public static void setLoggerContext(Context context) {
        loggerContext = context;
    }

    public static Context getLoggerContext() {
        return loggerContext;
    }

    /**
     * A lower number enables more levels: setLevel(LEVEL_WARNING) keeps only error and warning,
     * and any value at or below 2 enables all five. The flags are precomputed so that a disabled
     * call costs only one boolean check.
     */
    public static void setLevel(int level) {
        Logger.level = level;
        errorEnabled   = level <= LEVEL_ERROR;
        warningEnabled = level <= LEVEL_WARNING;
        infoEnabled    = level <= LEVEL_INFO;
        debugEnabled   = level <= LEVEL_DEBUG;
        verboseEnabled = level <= LEVEL_VERBOSE;
    }

    public static void setError() {
        setLevel(Logger.LEVEL_ERROR);
    }

    public static void setWarning() {
        setLevel(Logger.LEVEL_WARNING);
    }

    public static void setInfo() {
        setLevel(Logger.LEVEL_INFO);
    }

    public static void setDebug() {
        setLevel(Logger.LEVEL_DEBUG);
    }

    public static void setVerbose() {
        setLevel(Logger.LEVEL_VERBOSE);
    }

    /**
     * In each level family the overloads differ only in whether a subsystem and a throwable are
     * passed. A null subsystem omits the parenthesized part and is also passed to Log as the tag.
     */
    public static void verbose(String message) {
        if (verboseEnabled) helper.log(Logger.LEVEL_VERBOSE, null, message, null);
    }

    public static void verbose(String message, Throwable t) {
        if (verboseEnabled) helper.log(Logger.LEVEL_VERBOSE, null, message, t);
    }

    public static void verbose(String subsystem, String message) {
        if (verboseEnabled) helper.log(Logger.LEVEL_VERBOSE, subsystem, message, null);
    }

    public static void verbose(String subsystem, String message, Throwable t) {
        if (verboseEnabled) helper.log(Logger.LEVEL_VERBOSE, subsystem, message, t);
    }

    public static void debug(String message) {
        if (debugEnabled) helper.log(Logger.LEVEL_DEBUG, null, message, null);
    }

    public static void debug(String message, Throwable t) {
        if (debugEnabled) helper.log(Logger.LEVEL_DEBUG, null, message, t);
    }

    public static void debug(String subsystem, String message) {
        if (debugEnabled) helper.log(Logger.LEVEL_DEBUG, subsystem, message, null);
    }

    public static void debug(String subsystem, String message, Throwable t) {
        if (debugEnabled) helper.log(Logger.LEVEL_DEBUG, subsystem, message, t);
    }

    public static void info(String message) {
        if (infoEnabled) helper.log(Logger.LEVEL_INFO, null, message, null);
    }

    public static void info(String message, Throwable t) {
        if (infoEnabled) helper.log(Logger.LEVEL_INFO, null, message, t);
    }

    public static void info(String subsystem, String message) {
        if (infoEnabled) helper.log(Logger.LEVEL_INFO, subsystem, message, null);
    }

    public static void info(String subsystem, String message, Throwable t) {
        if (infoEnabled) helper.log(Logger.LEVEL_INFO, subsystem, message, t);
    }

    public static void warning(String message) {
        if (warningEnabled) helper.log(Logger.LEVEL_WARNING, null, message, null);
    }

    public static void warning(String message, Throwable t) {
        if (warningEnabled) helper.log(Logger.LEVEL_WARNING, null, message, t);
    }

    public static void warning(String subsystem, String message) {
        if (warningEnabled) helper.log(Logger.LEVEL_WARNING, subsystem, message, null);
    }

    public static void warning(String subsystem, String message, Throwable t) {
        if (warningEnabled) helper.log(Logger.LEVEL_WARNING, subsystem, message, t);
    }

    /**
     * Error-level calls are also written to the log file, with or without a throwable; other
     * levels reach the file only when they carry a throwable.
     */
    public static void error(String message) {
        if (errorEnabled) helper.log(Logger.LEVEL_ERROR, null, message, null);
    }

    public static void error(String message, Throwable t) {
        if (errorEnabled) helper.log(Logger.LEVEL_ERROR, null, message, t);
    }

    public static void error(String subsystem, String message) {
        if (errorEnabled) helper.log(Logger.LEVEL_ERROR, subsystem, message, null);
    }

    public static void error(String subsystem, String message, Throwable t) {
        if (errorEnabled) helper.log(Logger.LEVEL_ERROR, subsystem, message, t);
    }
}
