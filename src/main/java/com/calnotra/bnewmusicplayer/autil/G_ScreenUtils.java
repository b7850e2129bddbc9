package com.calnotra.bnewmusicplayer.autil;

import android.content.res.Resources;

public class G_ScreenUtils {

    /**
     * The system's status bar height in px, 0 where the system gives none.
     */
    public static int getStatusBarHeight() {
        Resources resources = Resources.getSystem();
        int id = resources.getIdentifier("status_bar_height", "dimen", "android");
        // An id of 0 means the system has no such resource.
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }
}
