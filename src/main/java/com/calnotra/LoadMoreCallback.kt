package com.calnotra

import com.calnotra.bnewmusicplayer.model.Music
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException

/**
 * Handles a load-more page; on success mPageNo grows by one.
 */
class LoadMoreCallback(val fragment: QQSearchFragment) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        fragment.activity?.runOnUiThread(LoadMoreFailureRunnable(this, e))
    }

    override fun onResponse(call: Call, response: Response) {
        // A reply that is not the expected JSON throws inside the try; the load view is then closed
        // so another page can be asked for.
        val content = response.body?.string()
        try {
            val jsonObject = JSONObject(content)
            val jsonSongList = jsonObject.getJSONObject("data")
                .getJSONObject("song").getJSONArray("list")
            val musicList = ArrayList<Music>()
            // The new rows are built on the UI thread by the runnable.
            fragment.activity?.runOnUiThread(LoadMoreResponseRunnable(this, jsonSongList, musicList))
        } catch (e: JSONException) {
            e.printStackTrace()
            fragment.activity?.runOnUiThread { fragment.easyLayout.closeLoadView() }
        }
    }
}
