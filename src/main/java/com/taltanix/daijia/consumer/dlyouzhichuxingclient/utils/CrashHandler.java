/*
 * Installs itself as the JVM-wide default uncaught-exception handler. For each crash it appends
 * the time and stack trace to crash.log in the app's files directory. It then delegates to the
 * handler that was the default when it was constructed.
 */
package com.taltanix.daijia.consumer.dlyouzhichuxingclient.utils;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

/**
 * Description：未捕获的异常先写入崩溃日志，再交给原来的处理者
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final String CRASH_LOG = "crash.log";
    private final Context context;
    private final Thread.UncaughtExceptionHandler defaultHandler;

    public CrashHandler(Context context) {
        this.context = context;
        this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        // 每个界面都会新建一个，只有第一个接管
        if (!(defaultHandler instanceof CrashHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // FileWriter is opened in append mode, so successive crashes accumulate in the same file.
        try (PrintWriter writer = new PrintWriter(new FileWriter(new File(context.getFilesDir(), CRASH_LOG), true))) {
            writer.println(new Date());
            ex.printStackTrace(writer);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // This is null when no default handler existed beforehand; in that case only the log entry
        // is written.
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        }
    }
}
