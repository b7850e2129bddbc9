package com.calnotra.bnewmusicplayer.autil

import android.content.Context

/**
 * Whether the feedback prompt may still be shown; true until the prompt says otherwise.
 */
object G_PreferencesUtils {
    private const val KEY_SHOW_FEEDBACK_DIALOG = "isShowFeedbackDialog"

    fun isShowFeedbackDialog(context: Context): Boolean {
        // A missing key reads as true, so the prompt shows until it is turned off.
        return context.getSharedPreferences("setting", Context.MODE_PRIVATE)
                .getBoolean(KEY_SHOW_FEEDBACK_DIALOG, true)
    }

    /**
     * apply writes in the background; the in-memory value changes at once.
     */
    fun setShowFeedbackDialog(context: Context, show: Boolean) {
        context.getSharedPreferences("setting", Context.MODE_PRIVATE).edit()
                .putBoolean(KEY_SHOW_FEEDBACK_DIALOG, show).apply()
    }
}
