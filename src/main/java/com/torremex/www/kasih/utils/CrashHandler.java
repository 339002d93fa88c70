/*
 * Handles any uncaught exception by relaunching the Splash activity, with the stack trace and the
 * stored class name as extras, and then killing the process. It only takes effect once it is
 * installed as a thread's uncaught-exception handler.
 */
package com.torremex.www.kasih.utils;

import android.content.Context;
import android.content.Intent;

import com.torremex.www.kasih.Splash;

import java.io.PrintWriter;
import java.io.StringWriter;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private final Context context;
    private String className = "";

    public CrashHandler(Context context, Class<?> cls, String className) {
        this.context = context;
        this.className = className;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable exception) {
        StringWriter stackTrace = new StringWriter();
        exception.printStackTrace(new PrintWriter(stackTrace));
        Intent intent = new Intent(context, Splash.class); // Relaunch the splash screen with the crash details
        intent.putExtra("StackTrace", stackTrace.toString() + " ");
        intent.putExtra("ClassName", className + " ");
        // NEW_TASK lets the start succeed even when context is not an Activity; CLEAR_TOP removes
        // activities above an existing Splash.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        android.os.Process.killProcess(android.os.Process.myPid()); // Kill application process
        System.exit(10);
    }
}
