/*
 * Runs on the UI thread after a load-more reply. It closes the load view and builds Music items
 * from the song array, as the first-page path does. It then appends them through the adapter's
 * addPage, moves the fragment's page counter on by one and scrolls toward the end of the list.
 */
package com.calnotra

import com.calnotra.bnewmusicplayer.model.Music
import org.json.JSONArray
import org.json.JSONException

class LoadMoreResponseRunnable(
    private val callback: LoadMoreCallback,
    private val jsonArray: JSONArray?,
    private val musicList: ArrayList<Music>,
    ) :Runnable {

    override fun run() {
        callback.fragment.easyLayout.closeLoadView()
        if (jsonArray != null && jsonArray.length()>0) {
            for (i in 0..jsonArray.length() - 1) {
                // An item that lacks mid, title or singer.name is skipped.
                try {
                    var jsonObject = jsonArray.getJSONObject(i)
                    val music = Music()
                    music.type = Music.Type.ONLINE
                    music.platform = Music.Platform.KW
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
        // mMusicList now holds only this page's items, not the earlier ones.
        callback.fragment.mMusicList = musicList
        callback.fragment.mAdapter.addPage(callback.fragment.mMusicList)
        callback.fragment.mAdapter.notifyDataSetChanged()
        // Counts on from the first search: page 1 leaves mPageNo at 2, and a parsed load-more of
        // page 2 makes it 3. A failed or unparseable load-more never reaches this line, so the
        // same page is asked for again.
        callback.fragment.mPageNo += 1

        callback.fragment.recyclerView.scrollToPosition(callback.fragment.mAdapter.dataList.size)
    }
}
