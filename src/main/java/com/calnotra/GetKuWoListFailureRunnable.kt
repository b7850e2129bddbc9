package com.calnotra

import android.view.View

class GetKuWoListFailureRunnable(private val callback: GetKuWoListCallback): Runnable {

    override fun run() {
        // The spinner stays visible on failure and the list is hidden, with no retry here.
        callback.fragment.searchLoading?.visibility = View.VISIBLE
        callback.fragment.recyclerView.visibility = View.GONE
    }
}
