/*
 * Writes messages to the Android log under the tag "YNAB", each prefixed with the calling class,
 * method and line. On devices below Jelly Bean it also keeps a rolling copy of about 32 KB in
 * memory. Debug and verbose output appear only once debugging has been switched on. SupportMailer
 * reads the in-memory copy through getLogBuffer instead of logcat on those older devices.
 */
package com.fenmerio.ynab.core.util;

import android.os.Build;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

public class Logger {

    private final static StringBuffer logBuffer = new StringBuffer(32 * 1024);
    /**
     * Buffering happens only below Jelly Bean, which matches the branch where
     * SupportMailer.getLogcat reads this buffer instead of running logcat.
     */
    private final static boolean bufferLogs = Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN;
    /**
     * This stays null until setDebugEnabled is called, and debug and verbose unbox it when they
     * compare it to true, so setDebugEnabled has to run before either of them.
     */
    private static Boolean debugEnabled;

    private static void appendToBuffer(String text) {
        // Drops exactly as many characters from the front as the new text adds. For example, a
        // buffer of 32760 chars plus 20 new ones is over 32768, so the first 20 go and the buffer
        // ends at 32760.
        if (logBuffer.length() + text.length() > 32 * 1024) {
            logBuffer.delete(0, text.length());   // remove a least amount from front to make room
        }
        logBuffer.append(text);
    }

    public static void error(String text, Exception e) {
        Log.e("YNAB", callerTag() + text, e);
        // Only this overload copies the exception's full stack trace into the buffer along with
        // the message.
        if (bufferLogs) appendToBuffer("E: " + callerTag() + text + "\n" + getStackTrace(e) + "\n");
    }

    public static void error(String text) {
        Log.e("YNAB", callerTag() + text);
        if (bufferLogs) appendToBuffer("E: " + callerTag() + text + "\n");
    }

    public static void warn(String text) {
        Log.w("YNAB", callerTag() + text);
        if (bufferLogs) appendToBuffer("w: " + callerTag() + text + "\n");
    }

    public static void info(String text) {
        Log.i("YNAB", callerTag() + text);
        if (bufferLogs) appendToBuffer("I: " + callerTag() + text + "\n");
    }

    public static void debug(String text) {
        if (debugEnabled == true) {
            Log.d("YNAB", callerTag() + text);
            if (bufferLogs) appendToBuffer("D: " + callerTag() + text + "\n");
        }
    }

    public static void verbose(String text) {
        if (debugEnabled == true) {
            Log.v("YNAB", callerTag() + text);
            if (bufferLogs) appendToBuffer("V: " + callerTag() + text + "\n");
        }
    }

    private static String callerTag() {
        // Index 0 is callerTag itself and index 1 is the Logger method, so index 2 is the code
        // that called Logger. That is why callerTag must be called directly from the public log
        // methods. The result looks like "Foo: bar() [42] - ".
        final StackTraceElement[] ste = new Throwable().getStackTrace();
        String methodName = ste[2].getMethodName();
        String className = ste[2].getClassName();
        int lineNumber = ste[2].getLineNumber();
        return className.substring(className.lastIndexOf('.') + 1) + ": " + methodName + "() [" + lineNumber + "] - ";
    }

    private static String getStackTrace(Exception e) {
        StringWriter errors = new StringWriter();
        e.printStackTrace(new PrintWriter(errors));
        return errors.toString();
    }

    public static String getLogBuffer() {
        return logBuffer.toString();
    }

    public static void setDebugEnabled(boolean debugEnabled) {
        Logger.debugEnabled = debugEnabled;
    }
}
