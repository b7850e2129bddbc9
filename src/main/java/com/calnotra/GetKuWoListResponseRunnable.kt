package com.calnotra

import android.view.View
import com.calnotra.bnewmusicplayer.model.Music
import org.json.JSONArray

class GetKuWoListResponseRunnable(
    private val callback: GetKuWoListCallback,
    private val jsonArray: JSONArray?,
    private val musicList: ArrayList<Music>,
): Runnable{

    override fun run() {
        callback.fragment.searchLoading?.visibility = View.GONE
        callback.fragment.recyclerView.visibility = View.VISIBLE
        // A missing or empty list still shows the list view and clears the spinner.
        if (jsonArray != null && jsonArray.length()> 0) {
            for (i in 0..jsonArray.length() - 1) {
                // getString and getJSONObject throw if an item lacks mid, title or singer.name,
                // ending this runnable.
                var jsonObject = jsonArray.getJSONObject(i)
                val music = Music()
                music.type = Music.Type.ONLINE
                music.songmid = jsonObject.getString("mid")
                music.platform = Music.Platform.QQ
                music.songName = jsonObject.getString("title")
                val singerName = jsonObject.getJSONObject("singer").getString("name")
                music.singerName = singerName
                musicList.add(music)
            }
        }
        callback.fragment.mMusicList = musicList
        // Rows are appended, not replaced, so a new search keeps earlier results above them.
        callback.fragment.mAdapter.addAll(callback.fragment.mMusicList)
        callback.fragment.mAdapter.notifyDataSetChanged()
        // With page 1 this advances mPageNo by one, e.g. from 1 to 2.
        callback.fragment.mPageNo += callback.page
        callback.fragment.recyclerView.scrollToPosition(0)
    }
}
