/*
 * Shows short toast messages, including a fixed one for a song that cannot be played.
 */
package com.calnotra.bnewmusicplayer.autil;

import android.content.Context;
import android.widget.Toast;

public class G_ToastUtils {

    /**
     * A short toast; without a context nothing is shown.
     */
    public static void commonToast(Context context, String message) {
        // A null context returns before Toast.makeText is reached, so nothing is shown and nothing
        // throws.
        if (context == null) {
            return;
        }
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void playingSongError(Context context) {
        commonToast(context, "This song cannot be played");
    }
}
