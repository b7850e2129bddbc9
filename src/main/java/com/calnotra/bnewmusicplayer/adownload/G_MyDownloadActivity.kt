package com.calnotra.bnewmusicplayer.adownload

import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView

import com.calnotra.bnewmusicplayer.R
import com.calnotra.bnewmusicplayer.aui.amediaplaerui.G_BaseMusicMediaPlayerActivity
import com.calnotra.bnewmusicplayer.autil.G_FileUtils
import com.calnotra.bnewmusicplayer.model.Music

import java.io.File

/**
 * 我的下载: the songs in the download folder, to play or delete.
 */
open class G_MyDownloadActivity : G_BaseMusicMediaPlayerActivity(),
    G_MyDownloadQqRecyclerViewAdapter.OnItemClickListener, G_OnMoreClickListener {

    protected val mMusicList = ArrayList<Music>()
    private lateinit var mAdapter: RecyclerView.Adapter<*>
    private lateinit var tvTip: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.g_activity_my_download)
        findViewById<View>(R.id.iv_lf_icon).setOnClickListener { onBackPressed() }
        tvTip = findViewById(R.id.tv_tip)
        mAdapter = createAdapter()
        findViewById<RecyclerView>(R.id.list).apply {
            layoutManager = LinearLayoutManager(this@G_MyDownloadActivity)
            adapter = mAdapter
        }
        loadDownloadedMusic()
    }

    protected open fun createAdapter(): RecyclerView.Adapter<*> {
        val adapter = G_MyDownloadQqRecyclerViewAdapter(mMusicList)
        adapter.setOnItemClickListener(this)
        adapter.setOnMoreClickListener(this)
        return adapter
    }

    /**
     * Every downloaded file but lyrics, named back from "singer - song.ext".
     */
    private fun loadDownloadedMusic() {
        val files = File(G_FileUtils.getBaseDirectory()).listFiles { file ->
            file.isFile && !file.name.endsWith(".lrc")
        } ?: emptyArray()
        for (file in files.sortedBy { it.name }) {
            val music = Music()
            music.type = Music.Type.LOCAL
            music.localPath = file.absolutePath
            val names = file.nameWithoutExtension.split(" - ", limit = 2)
            music.singerName = if (names.size == 2) names[0] else ""
            music.songName = names.last()
            mMusicList.add(music)
        }
        showList()
    }

    private fun showList() {
        mAdapter.notifyDataSetChanged()
        tvTip.visibility = if (mMusicList.isEmpty()) View.VISIBLE else View.GONE
    }

    override fun onItemClick(music: Music) {
        val binder = simplePlayServiceBinder ?: return
        binder.service.setPlayList(mMusicList)
        start(music, mMusicList.indexOf(music))
    }

    override fun onMoreClickListener(music: Music, position: Int) {
        AlertDialog.Builder(this)
            .setTitle(music.songName)
            .setItems(arrayOf("Delete")) { _, _ -> deleteMusic(music, position) }
            .show()
    }

    private fun deleteMusic(music: Music, position: Int) {
        File(music.localPath).delete()
        mMusicList.removeAt(position)
        val service = simplePlayServiceBinder?.service
        if (service?.currentPlayingMusic?.type == Music.Type.LOCAL) {
            service.removeDeletedMusicFromPlayList(position)
        }
        showList()
    }
}
