/*
 * Writes diagnostics to logcat and, when the logging flag is on, appends timestamped lines to a
 * log file in the app's external-storage folder. Each public method builds one line. getLogFile
 * creates the file if it is missing, and writeLine appends the line with CRLF and closes the file.
 * The caller-location helpers read fixed stack indexes, so the frame they report depends on the
 * exact call depth from the public method.
 */
package com.mirotra.model.util;

import android.util.Log;

import com.mirotra.model.prefs.FeatureFlags;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Logger {
    /**
     * Formats only the time of day on a 12-hour clock with milliseconds and no AM/PM marker.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("hh:mm:ss.SSS", Locale.getDefault());

    private static void writeLine(File logFile, String message) {
        if (logFile == null)
            return;
        try {
            // Locks on the interned literal, so writers in this process append one at a time.
            synchronized ("NotiClickfree.log") {
                FileOutputStream fos = new FileOutputStream(logFile, true);
                OutputStreamWriter myOutWriter = new OutputStreamWriter(fos);
                Writer out = new BufferedWriter(myOutWriter);
                try {
                    out.write(message + "\r\n");
                } finally {
                    // Closing the buffered writer flushes it and closes the underlying file
                    // stream.
                    out.close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static String describeStack(){
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // Frames before index 4 are skipped. Adding a wrapper between the public method and here
        // shifts which frame comes first.
        StringBuilder line = new StringBuilder(describeElement(stackTrace[4]));

        // Stops at index 19 or at the end of the stack, so at most 16 frames are described.
        for (int i = 5; i < Math.min(stackTrace.length, 20); i++){
            line.append("\n\t\t").append(describeElement(stackTrace[i]));
        }

        // The line is prefixed with the thread id to separate output from different threads.
        return Thread.currentThread().getId() + ": " + line.toString();
    }

    private static String getCallerLocation(){
        StackTraceElement caller = Thread.currentThread().getStackTrace()[4];
        return caller.getClassName() + "." + caller.getMethodName() + " at " + caller.getLineNumber();
    }

    private static File getLogFile(){
        File logFile = new File(AppStorage.resolvePath("NotiClickfree.log"));
        try {
            if (!logFile.exists()) {
                if (!logFile.createNewFile()) {
                    // createNewFile returns false if the file appeared after the exists check, and
                    // null then makes writeLine skip. On IOException the File is still returned,
                    // and the failed open is printed in writeLine.
                    return null;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return logFile;
    }

    private static String describeElement(StackTraceElement e){
        return e.getClassName() + "." + e.getMethodName() + " at " + e.getLineNumber();
    }

    static public void logException(Throwable throwable) {
        final String tag = "Notic";
        // The exception goes to logcat even when file logging is off.
        Log.d(tag, "Exception", throwable);
        throwable.printStackTrace();

        if (!FeatureFlags.isLoggingEnabled())
            return;

        Date date = new Date();
        String line = dateFormat.format(date) + "| Exception! | " + Log
                .getStackTraceString(throwable);

        writeLine(getLogFile(), line);
    }

    static public void logCaller() {
        if (!FeatureFlags.isLoggingEnabled())
            return;
        Date date = new Date();
        String line = dateFormat.format(date) + "| " + getCallerLocation();
        writeLine(getLogFile(), line);
    }

    static public void logStack() {
        String stack = describeStack();
        Log.d("Notic", stack);

        if (FeatureFlags.isLoggingEnabled() == false)
            return;
        Date date = new Date();
        String line = dateFormat.format(date) + "| " + stack;

        writeLine(getLogFile(), line);
    }

    static public void logMessage(String message) {
        if (!FeatureFlags.isLoggingEnabled())
            return;

        Date date = new Date();

        // The result looks like "time| Class.method at N| message", with the caller taken from the
        // stack.
        message = dateFormat.format(date) + "| " + getCallerLocation() + "| " + message;
        writeLine(getLogFile(), message);
    }
}
