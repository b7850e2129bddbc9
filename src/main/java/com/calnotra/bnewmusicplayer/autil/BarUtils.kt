/*
 * Switches the status bar between dark and light icons by toggling one bit in the window's decor
 * view system UI visibility.
 */
package com.calnotra.bnewmusicplayer.autil

import android.app.Activity
import android.os.Build
import android.view.View

object BarUtils {

    /**
     * Light mode gives dark status bar icons, for a light background.
     */
    fun setStatusBarLightMode(activity: Activity, isLightMode: Boolean) {
        // The light-status-bar flag exists only from API 23, so on older systems the call does
        // nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val decorView = activity.window.decorView
            var vis = decorView.systemUiVisibility
            // Only this one bit is set or cleared, and every other visibility flag keeps its
            // value.
            vis = if (isLightMode) vis or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            else vis and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
            decorView.systemUiVisibility = vis
        }
    }
}
