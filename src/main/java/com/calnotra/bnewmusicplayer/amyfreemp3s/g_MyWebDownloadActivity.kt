package com.calnotra.bnewmusicplayer.amyfreemp3s

import android.support.v7.widget.RecyclerView
import com.calnotra.bnewmusicplayer.adownload.G_MyDownloadActivity

/**
 * The free mp3s downloads: the same list as G_MyDownloadActivity, in the web row layout.
 */
class g_MyWebDownloadActivity : G_MyDownloadActivity(), G_MyDownloadWebRecyclerViewAdapter.OnItemClickListener {

    override fun createAdapter(): RecyclerView.Adapter<*> {
        val adapter = G_MyDownloadWebRecyclerViewAdapter(mMusicList)
        adapter.setOnItemClickListener(this)
        adapter.setOnMoreClickListener(this)
        return adapter
    }
}
