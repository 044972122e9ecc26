/*
 * Installs itself once as the process's default uncaught-exception handler and keeps the previous
 * one. On a crash it builds the thread name and stack trace and logs it through LogUtil. It also
 * writes the trace to a timestamped file under Global.LOG_DIR and then passes the crash to the
 * previous handler. init has to run before a crash for any of this to happen.
 */
package cn.pelledor.util;

import android.content.Context;

import cn.pelledor.Global;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Default uncaught-exception handler: writes the stack trace to LogUtil and to a file in
 * Global.LOG_DIR, then hands the crash on to the handler that was installed before it.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final String TAG = "CrashHandler";
    private static final CrashHandler instance = new CrashHandler();
    private Thread.UncaughtExceptionHandler mDefaultHandler;

    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        return instance;
    }

    public void init(Context context) {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // A second init must not make this handler its own predecessor.
        if (current != this) {
            mDefaultHandler = current;
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // Any failure while logging or writing is caught, so the previous handler is still called.
        try {
            StringWriter sw = new StringWriter();
            ex.printStackTrace(new PrintWriter(sw));
            String trace = "thread " + thread.getName() + "\n" + sw;
            LogUtil.show(TAG, trace, LogUtil.ERROR);
            // Locale.US keeps the digits in the file name ASCII whatever the device language is.
            String time = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
            File dir = new File(Global.LOG_DIR);
            dir.mkdirs();
            FileWriter writer = new FileWriter(new File(dir, "crash-" + time + ".log"));
            writer.write(trace);
            // The writer is closed only on success; if write throws, the catch below takes over.
            writer.close();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // With no previous handler, nothing happens after logging.
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        }
    }
}
