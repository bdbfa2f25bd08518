/*
 * Wraps android.util.Log under one tag and prefixes each message with a timestamp, thread id,
 * level and the caller's class name. Every level method passes the same formatted text to
 * Statics.log, together with its Type ordinal, before writing it to logcat and returning Log's
 * result. logIntent and logBundle print an intent and each bundle entry at debug level.
 */
package net.galrono.client.android;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PcLog {
    public static final String TAG = "galrono";
    /**
     * The ordinals are the numbers Statics.log receives (DEBUG 0, WARNING 1, CRITICAL 2, FATAL 3,
     * INFO 4, SYSTEM 5), so reordering or inserting values changes them.
     */
    public enum Type {
        DEBUG,
        WARNING,
        CRITICAL,
        FATAL,
        INFO,
        SYSTEM
    }

    private static String formatLogMessage(Object thisClassOrObject, Type type, String message) {
        // With a null source the message goes out as given, with no prefix and no trailing
        // newline.
        if (null == thisClassOrObject) {
            return message;
        }
        // Accepts either a Class, which static callers pass, or an instance. Anonymous classes
        // such as a Runnable have an empty simple name, so the full binary name is used instead.
        Class<?> classToLog = thisClassOrObject instanceof Class<?> ?
                (Class<?>) thisClassOrObject
                : thisClassOrObject.getClass();
        String clsName = classToLog.getSimpleName();
        if (clsName.isEmpty())
            clsName = classToLog.getName();
        Thread t = Thread.currentThread();
        String isUI = Looper.getMainLooper().isCurrentThread() ? "/UI" : "";
        // The formatter is created on each call and uses the device's default locale.
        String timeStamp = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()));
        // Produces text like "[timestamp] [JVM2/UI] [debug] [PcConnection]  msg" plus a newline,
        // where "/UI" appears only on the main looper's thread.
        return String.format(Locale.ENGLISH,"[%s] [JVM%d%s] [%s] [%s]  %s\n", timeStamp, t.getId(), isUI, type.toString().toLowerCase(), clsName, message);
    }

    public static int d(Object thisClassOrObject, String message) {
        String msg = formatLogMessage(thisClassOrObject, Type.DEBUG, message);
        Statics.log(Type.DEBUG.ordinal(), msg);
        return Log.d(TAG, msg);
    }

    public static int d(Object thisClassOrObject, String message, Throwable tr) {
        String msg = formatLogMessage(thisClassOrObject, Type.DEBUG, message);
        Statics.log(Type.DEBUG.ordinal(), msg);
        return Log.d(TAG, msg, tr);
    }

    public static int i(Object thisClassOrObject, String message) {
        String msg = formatLogMessage(thisClassOrObject, Type.INFO, message);
        Statics.log(Type.INFO.ordinal(), msg);
        return Log.i(TAG, msg);
    }

    public static int w(Object thisClassOrObject, String message, Throwable tr) {
        String msg = formatLogMessage(thisClassOrObject, Type.WARNING, message);
        Statics.log(Type.WARNING.ordinal(), msg);
        return Log.w(TAG, msg, tr);
    }

    public static int w(Object thisClassOrObject, String message) {
        String msg = formatLogMessage(thisClassOrObject, Type.WARNING, message);
        Statics.log(Type.WARNING.ordinal(), msg);
        return Log.w(TAG, msg);
    }

    /**
     * Errors are tagged CRITICAL, and wtf below is tagged FATAL.
     */
    public static int e(Object thisClassOrObject, String message, Throwable tr) {
        String msg = formatLogMessage(thisClassOrObject, Type.CRITICAL, message);
        Statics.log(Type.CRITICAL.ordinal(), msg);
        return Log.e(TAG, msg, tr);
    }

    public static int e(Object thisClassOrObject, String message) {
        String msg = formatLogMessage(thisClassOrObject, Type.CRITICAL, message);
        Statics.log(Type.CRITICAL.ordinal(), msg);
        return Log.e(TAG, msg);
    }

    public static int wtf(Object thisClassOrObject, String message) {
        String msg = formatLogMessage(thisClassOrObject, Type.FATAL, message);
        Statics.log(Type.FATAL.ordinal(), msg);
        return Log.wtf(TAG, msg);
    }

    public static int wtf(Object thisClassOrObject, String message, Throwable tr) {
        String msg = formatLogMessage(thisClassOrObject, Type.FATAL, message);
        Statics.log(Type.FATAL.ordinal(), msg);
        return Log.wtf(TAG, msg, tr);
    }

    /* CUSTOM METHODS ##################################################### */

    public static void logIntent(Object thisClassOrObject, String message, Intent intent, boolean logExtras) {
        if (intent == null)
            d(thisClassOrObject, message + " (Intent is null)");
        else {
            // The intent's own toString supplies the action and the rest of its description.
            d(thisClassOrObject, message + " Intent: Action: " + intent);
            if (logExtras) {
                logBundle(thisClassOrObject, intent.getExtras());
            }
        }
    }

    public static void logBundle(Object thisClassOrObject, Bundle bundle) {
        if (bundle == null) {
            d(thisClassOrObject, "Bundle is null");
        } else {
            d(thisClassOrObject, "Contents of Bundle " + bundle);
            // Each value is printed through Bundle.get and string concatenation, so a null value
            // appears as "null".
            for (String key : bundle.keySet()) {
                d(thisClassOrObject, "Bundle Key: " + key + " Value: " + bundle.get(key));
            }
        }
    }
}
