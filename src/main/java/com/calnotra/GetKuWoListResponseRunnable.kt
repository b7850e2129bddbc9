/*
 * Runs on the UI thread after a first-page search reply. It turns each entry of the song array
 * into an online QQ-platform Music and collects them in the list it was given. It then puts that
 * list on the fragment and in the adapter, records the next page to ask for, and scrolls back to
 * the top.
 */
package com.calnotra

import android.view.View
import com.calnotra.bnewmusicplayer.model.Music
import org.json.JSONArray
import org.json.JSONException

class GetKuWoListResponseRunnable(
    private val callback: GetKuWoListCallback,
    private val jsonArray: JSONArray?,
    private val musicList: ArrayList<Music>,
): Runnable{

    override fun run() {
        callback.fragment.searchLoading?.visibility = View.GONE
        callback.fragment.recyclerView.visibility = View.VISIBLE
        // A null or empty array skips the loop but still reaches the steps below, so the list view
        // shows no rows, not the no-result image.
        if (jsonArray != null && jsonArray.length()> 0) {
            // The range covers each index once; a length of 3 gives 0, 1 and 2.
            for (i in 0..jsonArray.length() - 1) {
                // An item that lacks mid, title or singer.name is skipped.
                try {
                    var jsonObject = jsonArray.getJSONObject(i)
                    val music = Music()
                    music.type = Music.Type.ONLINE
                    music.songmid = jsonObject.getString("mid")
                    music.platform = Music.Platform.QQ
                    music.songName = jsonObject.getString("title")
                    val singerName = jsonObject.getJSONObject("singer").getString("name")
                    music.singerName = singerName
                    musicList.add(music)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        }
        // The fragment's list becomes this freshly filled one, holding only the songs of this
        // reply.
        callback.fragment.mMusicList = musicList
        // Rows replace those of an earlier search.
        callback.fragment.mAdapter.addAll(callback.fragment.mMusicList)
        callback.fragment.mAdapter.notifyDataSetChanged()
        // With page 1 this sets mPageNo to 2, the page load-more asks for next.
        callback.fragment.mPageNo = callback.page + 1
        callback.fragment.recyclerView.scrollToPosition(0)
    }
}
