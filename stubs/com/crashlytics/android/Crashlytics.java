// Stand-in for Crashlytics (com.crashlytics.android.Crashlytics, the Fabric crash reporter).
// Crashlytics is not served by the package registry and its service is not rebuilt; this kit keeps
// the behaviour that matters on the device: an uncaught exception is written as a crash report
// (time, thread, stack trace) to "crash_reports.txt" in the app's files dir, and is then handed on
// to the handler that was installed before (so the app still crashes as it would).
package com.crashlytics.android;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    public static final String REPORT_FILE = "crash_reports.txt";

    @Override
    protected void onStart(Context context) {
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // Started again (a new Application in the same process): replace our handler, don't chain it.
        if (previous instanceof CrashHandler) {
            previous = ((CrashHandler) previous).previous;
        }
        Thread.setDefaultUncaughtExceptionHandler(
                new CrashHandler(new File(context.getFilesDir(), REPORT_FILE), previous));
    }

    static final class CrashHandler implements Thread.UncaughtExceptionHandler {
        final File report;
        final Thread.UncaughtExceptionHandler previous;

        CrashHandler(File report, Thread.UncaughtExceptionHandler previous) {
            this.report = report;
            this.previous = previous;
        }

        @Override
        public void uncaughtException(Thread thread, Throwable error) {
            try {
                File dir = report.getParentFile();
                if (dir != null && !dir.exists()) {
                    dir.mkdirs();
                }
                PrintWriter out = new PrintWriter(new OutputStreamWriter(
                        new FileOutputStream(report, true), StandardCharsets.UTF_8));
                try {
                    out.println("--- crash " + new Date() + " thread \"" + thread.getName() + "\"");
                    error.printStackTrace(out);
                } finally {
                    out.close();
                }
            } catch (IOException e) {
                System.err.println("Crashlytics stand-in could not write " + report + ": " + e);
            }
            if (previous != null) {
                previous.uncaughtException(thread, error);
            }
        }
    }
}
