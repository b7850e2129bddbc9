package com.calnotra.bnewmusicplayer.autil

import android.content.Context
import android.content.Intent
import android.net.Uri

object G_GooglePlayUtils {
    private const val STORE_PACKAGE = "com.android.vending"

    /**
     * Opens the store page of packageName: in the store app when there is one, else on the web.
     */
    fun goToGooglePlay(context: Context, packageName: String?) {
        // setPackage keeps other apps that handle market links from answering.
        var intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName"))
                .setPackage(STORE_PACKAGE)
        // Without an installed store app nothing resolves the market intent, so the web page is
        // opened instead.
        if (intent.resolveActivity(context.packageManager) == null) {
            intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName"))
        }
        // Called with the application context too, which needs a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}
