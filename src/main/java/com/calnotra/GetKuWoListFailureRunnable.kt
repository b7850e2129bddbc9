package com.calnotra

import android.view.View

class GetKuWoListFailureRunnable(private val callback: GetKuWoListCallback): Runnable {

    override fun run() {
        // The spinner is hidden on failure and the no-result image shown, with no retry here.
        callback.fragment.searchLoading?.visibility = View.GONE
        callback.fragment.recyclerView.visibility = View.GONE
        callback.fragment.noresult.visibility = View.VISIBLE
    }
}
