/*
 * Closes the load-more view after a failed request and logs the IOException.
 */
package com.calnotra

import android.util.Log
import java.io.IOException

class LoadMoreFailureRunnable(private val callback: LoadMoreCallback, private val e: IOException):Runnable {

    override fun run() {
        callback.fragment.easyLayout.closeLoadView()
        Log.d("qqqqq", "$e")
    }
}
