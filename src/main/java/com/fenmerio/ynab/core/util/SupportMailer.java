/*
 * Builds a support email containing a stack trace, when one is given, plus log data, and lets the
 * user pick an email app to send it. The report is written to log.txt in the app's external files
 * directory and attached; if writing fails, the whole report goes inline in the body instead. Log
 * data comes from logcat on Jelly Bean and later, and from Logger's in-memory buffer on older
 * devices. The subject carries the installed version name.
 */
package com.fenmerio.ynab.core.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import com.fenmerio.ynab.core.AppResources;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

public class SupportMailer {

    public static void sendErrorReport(final Context context, Exception e) {
        sendSupportEmail(context, getStackTrace(e));
    }

    public static void sendSupportEmail(final Context context) {
        sendSupportEmail(context, null);
    }

    public static void sendSupportEmail(final Context context, final String stackTrace) {
        // An ACTION_SENDTO intent with a mailto URI is answered only by apps that handle mailto,
        // which keeps the chooser to email clients.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO,
                Uri.fromParts("mailto", "support@company.example", null));

        PackageManager manager = context.getPackageManager();
        // If the package lookup fails, the subject shows this placeholder in place of a version
        // name.
        String versionName = "version not found";
        try {
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            versionName = info.versionName;
        }
        catch (PackageManager.NameNotFoundException ex) { }
        emailIntent.putExtra(Intent.EXTRA_SUBJECT,
                context.getString(AppResources.StringRes.woops_email_subject, versionName));

        StringBuilder contents = new StringBuilder();
        if (stackTrace != null) {
            contents.append("FULL STACK TRACE\n");
            contents.append("================================================\n\n");
            contents.append(stackTrace);
            contents.append("\n\n\n");
        }
        contents.append("LOG DATA\n");
        contents.append("================================================\n\n");
        contents.append(getLogcat());
        contents.append("\n");

        // The branches below depend on whether the file was written: if so, the body stays short
        // and the full report rides along as an attachment.
        File file = writeLogFile(context, contents.toString(), "log.txt");
        if (file != null) {
            if (stackTrace != null) {
                // Only the first line of the trace, typically the exception class and its message,
                // goes into the body.
                emailIntent.putExtra(Intent.EXTRA_TEXT,
                        context.getString(AppResources.StringRes.woops_email_contents_with_stack, firstLine(stackTrace)));
            }
            else {
                emailIntent.putExtra(Intent.EXTRA_TEXT,
                        context.getString(AppResources.StringRes.woops_email_contents));
            }
            emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        }
        else {
            // Here contents already holds the stack trace, so when a trace is present it appears
            // both as its own argument and inside the log text.
            emailIntent.putExtra(Intent.EXTRA_TEXT,
                    context.getString(AppResources.StringRes.woops_email_contents_with_stack_and_log,
                            stackTrace == null ? "[no stacktrace sent]" : stackTrace, contents));
        }
        context.startActivity(Intent.createChooser(emailIntent,
                context.getString(AppResources.StringRes.woops_email_dialog_title)));
    }

    public static String getStackTrace(Throwable t) {
        final Writer result = new StringWriter();
        PrintWriter printWriter = new PrintWriter(result);
        t.printStackTrace(printWriter);
        return result.toString();
    }

    private static String firstLine(String string) {
        // Splits on the platform line separator; a string with no separator comes back whole.
        return string.split(System.getProperty("line.separator"))[0];
    }

    public static String getLogcat() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            try {
                // logcat -d dumps the current log and exits, so the read loop ends at end of
                // stream. Any failure returns the exception's text in place of the log.
                Process process = Runtime.getRuntime().exec("logcat -d");
                BufferedReader bufferedReader = new BufferedReader(
                        new InputStreamReader(process.getInputStream()));

                StringBuilder log = new StringBuilder();
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    log.append(line + "\n");
                }
                return log.toString();
            } catch (Exception e) {
                return e.toString();
            }
        else {
            return Logger.getLogBuffer();
        }
    }

    /**
     * Overwrites any existing file of that name. On an IOException it returns null, which makes
     * sendSupportEmail put the report inline.
     */
    private static File writeLogFile(final Context context, final String data, final String filename) {
        File file = null;
        try {
            file = new File(context.getExternalFilesDir(null), filename);
            FileWriter writer = new FileWriter(file);
            writer.append(data);
            writer.flush();
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
            file = null;
        }
        return file;
    }

}
