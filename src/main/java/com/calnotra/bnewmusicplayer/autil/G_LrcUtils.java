package com.calnotra.bnewmusicplayer.autil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class G_LrcUtils {

    /**
     * Formats a duration in milliseconds with the given pattern, e.g. "mm:ss".
     */
    public static String formatTime(String pattern, long milli) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        // UTC keeps the local offset out of the duration; example: 200000 ms with "mm:ss" gives
        // "03:20".
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(milli));
    }
}
