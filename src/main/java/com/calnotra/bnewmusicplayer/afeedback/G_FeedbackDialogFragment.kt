package com.calnotra.bnewmusicplayer.afeedback

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.app.AlertDialog
import com.calnotra.bnewmusicplayer.autil.G_PreferencesUtils

/**
 * Asks for feedback. "Feedback" opens the feedback screen and "Never" stop further prompts;
 * "Later" only closes it.
 */
class G_FeedbackDialogFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext()
        return AlertDialog.Builder(context)
                .setTitle("Feedback")
                .setMessage("Do you like this app? Tell us what we can do better.")
                .setPositiveButton("Feedback") { _, _ ->
                    G_PreferencesUtils.setShowFeedbackDialog(context, false)
                    startActivity(Intent(context, G_FeedbackActivity::class.java))
                }
                .setNeutralButton("Later", null)
                .setNegativeButton("Never") { _, _ ->
                    G_PreferencesUtils.setShowFeedbackDialog(context, false)
                }
                .create()
    }
}
