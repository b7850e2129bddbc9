/*
 * Shows an update prompt over the given activity. Its behaviour depends on the forcedUpdate flag
 * read from G_MyApplication.mFreeMusic. When the update is forced, the dialog cannot be cancelled,
 * has no Later button and stays open after Update is pressed.
 */
package com.calnotra.bnewmusicplayer.autil

import android.app.Activity
import android.content.DialogInterface
import android.support.v7.app.AlertDialog
import com.calnotra.bnewmusicplayer.G_MyApplication

/**
 * Tells that a newer version exists and leads to this app's store page; a forced update cannot be
 * dismissed.
 */
class G_AppUpdateDialogHelper(private val activity: Activity) {

    fun show() {
        // The flag is read once for each show(), so a later change affects only dialogs shown
        // after it.
        val forcedUpdate = G_MyApplication.mFreeMusic.forcedUpdate
        val builder = AlertDialog.Builder(activity)
                .setTitle("New version")
                .setMessage("A newer version of this app is available.")
                .setCancelable(!forcedUpdate)
                .setPositiveButton("Update", null)
        if (!forcedUpdate) {
            builder.setNegativeButton("Later", null)
        }
        val dialog = builder.show()
        // The click handler is set on the button after show(), replacing the default one, which
        // would always dismiss the dialog. This lets a forced update keep the dialog open while
        // the store page opens.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
            G_GooglePlayUtils.goToGooglePlay(activity, activity.packageName)
            if (!forcedUpdate) {
                dialog.dismiss()
            }
        }
    }
}
