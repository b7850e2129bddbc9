/*
 * Wraps android.util.Log. The tag is built from a class's simple name, and any number of message
 * parts are concatenated into one message; one overload also attaches a Throwable.
 */
package com.calnotra.bnewmusicplayer.autil;

import android.util.Log;

/**
 * Tagged logging: every message part is joined into one line.
 */
public class G_LogHelper {

    public static String makeLogTag(Class<?> cls) {
        // The package is dropped, so a class named PlayService gets the tag "G_PlayService".
        return "G_" + cls.getSimpleName();
    }

    public static void d(String tag, Object... messages) {
        Log.d(tag, join(messages));
    }

    public static void w(String tag, Object... messages) {
        Log.w(tag, join(messages));
    }

    public static void e(String tag, Object... messages) {
        Log.e(tag, join(messages));
    }

    public static void e(String tag, Throwable t, Object... messages) {
        Log.e(tag, join(messages), t);
    }

    private static String join(Object... messages) {
        StringBuilder sb = new StringBuilder();
        for (Object m : messages) {
            // StringBuilder.append(Object) writes a null part as "null" instead of throwing; with
            // no parts the message is empty.
            sb.append(m);
        }
        return sb.toString();
    }
}
