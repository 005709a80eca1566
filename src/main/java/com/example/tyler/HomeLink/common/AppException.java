/*
 * Serves two roles: typed exceptions built by the static factories, and a crash handler built by
 * create(). classify sorts network failures into I/O, network or other types, and withCode marks
 * server errors with a code. As an uncaught-exception handler, it formats a report from the
 * package info, device build and stack trace, using the top activity of ActivityStack. It then
 * passes the crash on to the handler that was the default when it was created.
 */
package com.example.tyler.HomeLink.common;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Looper;

import java.net.ConnectException;
import java.net.SocketException;
import java.net.UnknownHostException;

public final class AppException extends Exception implements Thread.UncaughtExceptionHandler {

    private static final byte OTHER_EXCEPTION  = 0x4;
    private static final byte SERVER_EXCEPTION = 0x3;
    private static final byte NETWORK_EXCEPTION= 0x2;
    private static final byte IO_EXCEPTION     = 0x1;

    private byte type;
    private int code;

    /**
     * Set only by the no-argument constructor; instances from the typed factories keep it null and
     * so never delegate.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;

    private AppException() {
        this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    private AppException(byte type, int code, Exception excp) {
        super(excp);
        this.type = type;
        this.code = code;
    }

    // 工厂方法

    public static AppException create() {
        return new AppException();
    }

    public static AppException withCode(int code) {
        return new AppException(SERVER_EXCEPTION, code, null);
    }

    public static AppException wrap(Exception e) {
        return new AppException(OTHER_EXCEPTION, 0, e);
    }

    /**
     * ConnectException is a subclass of SocketException, so it must be tested first or it would
     * fall into the network type.
     */
    public static AppException classify(Exception ex) {
        if (ex instanceof UnknownHostException || ex instanceof ConnectException)
            return new AppException(IO_EXCEPTION, 0, ex);

        else if (ex instanceof SocketException)
            return new AppException(NETWORK_EXCEPTION, 0, ex);

        else
            return wrap(ex);
    }

    @Override
    public final void uncaughtException(Thread thread, Throwable ex) {
        if (ex != null) {
            if (ActivityStack.instance == null)
                ActivityStack.instance = new ActivityStack();

            // Takes the most recently pushed activity; the empty check avoids the exception
            // lastElement throws on an empty stack.
            Activity activity = ActivityStack.activities.isEmpty() ? null : ActivityStack.activities.lastElement();

            if (activity != null) {
                Context context = activity.getApplicationContext();
                // Assumes the application object is an AppContext; otherwise this cast throws
                // inside the handler.
                PackageInfo pi = ((AppContext) context).currentPackageInfo();

                StringBuffer buffer = new StringBuffer();
                buffer.append("Version: " + pi.versionName + "(" + pi.versionCode + ")\n");
                buffer.append("Android: " + Build.VERSION.RELEASE + "(" + Build.MODEL + ")\n");
                buffer.append("Exception: " + ex.getMessage() + "\n");

                StackTraceElement[] trace = ex.getStackTrace();

                for (int i = 0; i < trace.length; i++)
                    buffer.append(trace[i].toString() + "\n");

                // Runs a message loop on a new thread
                new Thread() {
                    @Override
                    public void run() {
                        Looper.prepare();
                        Looper.loop();
                    }
                }.start();
            }
        }

        // Runs even when ex is null or no activity exists, so the platform's default crash
        // handling still happens.
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        }
    }
}
