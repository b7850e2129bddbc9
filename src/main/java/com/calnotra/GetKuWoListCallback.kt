/*
 * Handles the reply to a first-page search request. OkHttp calls it off the main thread, so each
 * outcome is posted to the UI thread. A failure or an unparseable body runs
 * GetKuWoListFailureRunnable. A parsed data.song.list array goes to GetKuWoListResponseRunnable,
 * together with an empty list to fill and the page number this request asked for.
 */
package com.calnotra

import android.util.Log
import com.calnotra.bnewmusicplayer.model.Music
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException

class GetKuWoListCallback(val fragment: QQSearchFragment, val page : Int) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        // If the fragment has lost its activity, the safe call skips the runnable and the views
        // stay as they were.
        fragment.activity?.runOnUiThread(GetKuWoListFailureRunnable(this))
        Log.d("qqqqq", "$e")
    }
    override fun onResponse(call: Call, response: Response) {
        // A reply that is not the expected JSON throws, caught below, which ends the loading as a
        // failure does.
        val content = response.body?.string()
        try {
            val jsonObject = JSONObject(content)
            val jsonSongList = jsonObject.getJSONObject("data")
                .getJSONObject("song").getJSONArray("list")
            val musicList = ArrayList<Music>()

            fragment.activity?.runOnUiThread(GetKuWoListResponseRunnable(this, jsonSongList, musicList  ))
        } catch (e: JSONException) {
            e.printStackTrace()
            fragment.activity?.runOnUiThread(GetKuWoListFailureRunnable(this))
        }
    }
}
