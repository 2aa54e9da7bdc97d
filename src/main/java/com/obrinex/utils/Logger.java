package com.obrinex.utils;

import android.util.Log;

/**
 * Console log of the SDK. Only messages whose priority is at least the log level are written;
 * levels are android.util.Log priorities, so 2 logs everything and 8 logs nothing.
 */
public final class Logger {

    /**
     * By default every message is written. The field is volatile, so a level set on one thread is
     * seen by the others.
     */
    private static volatile int logLevel = Log.VERBOSE;

    private Logger() {
    }

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    public static void v(String tag, String msg) {
        log(Log.VERBOSE, tag, msg, null);
    }

    public static void d(String tag, String msg) {
        log(Log.DEBUG, tag, msg, null);
    }

    public static void i(String tag, String msg) {
        log(Log.INFO, tag, msg, null);
    }

    public static void w(String tag, String msg) {
        log(Log.WARN, tag, msg, null);
    }

    public static void e(String tag, String msg) {
        log(Log.ERROR, tag, msg, null);
    }

    public static void e(String tag, Throwable throwable) {
        // The message is the throwable's toString, that is, its class name and message.
        log(Log.ERROR, tag, String.valueOf(throwable), throwable);
    }

    public static void e(String tag, String msg, Throwable throwable) {
        log(Log.ERROR, tag, msg, throwable);
    }

    // Log.println refuses a null message, and many callers pass Throwable.getMessage().
    private static void log(int priority, String tag, String msg, Throwable throwable) {
        // Priorities rise with severity from VERBOSE 2 to ASSERT 7, so a level of 4 drops v and d.
        if (priority < logLevel) {
            return;
        }
        // A null message is written as the text "null".
        String text = String.valueOf(msg);
        if (throwable != null) {
            // getStackTraceString returns an empty string when the cause chain contains an
            // UnknownHostException.
            text += '\n' + Log.getStackTraceString(throwable);
        }
        Log.println(priority, tag, text);
    }
}
