/*
 * Searches for songs by fetching an HTML results page, scraping its playlist rows into Music items
 * and listing them in a RecyclerView. In onCreate the download and background-play services are
 * started and bound, and in onCreateView the views and search button are wired. A search reads the
 * query from the companion's static EditText, shows a spinner and lets getListFromRilds swap in
 * the filtered results on the UI thread. Item, play and download clicks first push the adapter's
 * whole list to the play service through G_MainActivity, then start playback there or hand the
 * chosen song's fields to the download binder. onStart and onStop register and unregister a media
 * controller callback that redraws the list on playback changes, and onDestroy unbinds both
 * services.
 */
package com.calnotra.bnewmusicplayer.asearch

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.os.Bundle
import android.os.IBinder
import android.support.v4.app.Fragment
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import com.ajguan.library.EasyRefreshLayout
import com.ajguan.library.LoadModel
import com.calnotra.bnewmusicplayer.G_MainActivity
import com.calnotra.bnewmusicplayer.G_MyApplication
import com.calnotra.bnewmusicplayer.G_SimpleBackgroundPlayService
import com.calnotra.bnewmusicplayer.R
import com.calnotra.bnewmusicplayer.adownload.G_DownloadMusicService
import com.calnotra.bnewmusicplayer.aui.G_MediaBrowserProvider
import com.calnotra.bnewmusicplayer.autil.Constants
import com.calnotra.bnewmusicplayer.autil.G_ClickDurationUtil
import com.calnotra.bnewmusicplayer.autil.G_LogHelper
import com.calnotra.bnewmusicplayer.autil.G_ToastUtils
import com.calnotra.bnewmusicplayer.kugou.KuGouSearch
import com.calnotra.bnewmusicplayer.model.Music

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.jsoup.Jsoup
import org.jsoup.nodes.Document

import java.io.IOException
import java.net.URLEncoder

/**
 * The fragment is its own listener for the refresh layout, the media player and both adapter click
 * interfaces; the adapter listeners are attached in onResume, not at construction.
 */
class G_SearchMusicFragment : Fragment(), MediaPlayer.OnPreparedListener,
        EasyRefreshLayout.EasyEvent, G_MyMusicRecyclerViewAdapter.OnItemClickListener,
        G_OnMusicListItemSubItemClickListener {

    /**
     * Used as the log tag by the media controller callback and by setMusicListToPlayerService.
     */
    val TAG: String = G_LogHelper.makeLogTag(G_SearchMusicFragment::class.java)

    private lateinit var easyLayout: EasyRefreshLayout
    private var mMediaFragmentListener: MediaFragmentListener? = null

    private lateinit var searchEditText: EditText
    private lateinit var searchButton: Button
    private var mQQList = ArrayList<Qq>()
    private var mKuGouSearch = ArrayList<KuGouSearch>()
    /**
     * Starts as the list the adapter is built with in onCreate; each successful response replaces
     * it with that response's filtered results.
     */
    var mMusicList = ArrayList<Music>()
    lateinit var recyclerView: RecyclerView
    private lateinit var viewManager: RecyclerView.LayoutManager
    lateinit var mAdapter: G_MyMusicRecyclerViewAdapter
    private var playUrl = ""
    private var QQ_MUSIC_KEY = ""
    private var downloadUrl: String? = ""
    private var artistName: String? = ""
    private var songName: String? = ""
    private val initPageNo = 1
    private val okHttpClient = OkHttpClient()

    private var adDenominator = G_MyApplication.mFreeMusic.popupProbability
    private var musicInfo: Music? = null
    /**
     * Both binders stay null until their onServiceConnected runs, so a download click before then
     * does nothing, because startDownloadMusic calls through a safe call.
     */
    private var downloadMusicBinder: G_DownloadMusicService.DownloadMusicBinder? = null
    private var simplePlayBinder: G_SimpleBackgroundPlayService.SimplePlayBinder? = null

    /**
     * Set in onAttach by a cast, so attaching this fragment to any other activity type throws a
     * ClassCastException.
     */
    private lateinit var mainActivity: G_MainActivity

    private lateinit var ivRvPlaceholder: FrameLayout
    lateinit var noresult: ImageView
    lateinit var tvLoadingTip: TextView
    var searchLoading: ProgressBar? = null


    /**
     * The adapter and services are set up here, before any view exists, so a service binder may
     * arrive before or after onCreateView.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewManager = LinearLayoutManager(context)
        mAdapter = G_MyMusicRecyclerViewAdapter(mMusicList)
        mAdapter.notifyDataSetChanged()
        startDownloadMusicService()
        startSimpleBackgroundPlayService()

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.g_fragment_qq_list, container, false)
        searchEditText = view.findViewById(R.id.et_search_qq)
        searchButton = view.findViewById(R.id.btn_search_qq)
        ivRvPlaceholder = view.findViewById(R.id.rv_placeholder)
        noresult = view.findViewById(R.id.bg_norusult)
        tvLoadingTip = view.findViewById(R.id.tv_tip)
        searchLoading = view.findViewById(R.id.pb_search_loading)
        // The spinner stays hidden until startSearch shows it.
        searchLoading?.visibility = View.GONE

        searchButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                startSearch()
            }
        })

        easyLayout = view.findViewById(R.id.easyLayout)
        // Pull to refresh and load more are both switched off, which is why onRefreshing and
        // onLoadMore have empty bodies.
        easyLayout.setEnablePullToRefresh(false)
        easyLayout.setLoadMoreModel(LoadModel.NONE)
        easyLayout.addEasyEvent(this)

        // Fixed size lets RecyclerView skip re-measuring itself when adapter contents change.
        recyclerView = view.findViewById<RecyclerView>(R.id.list).apply {
            setHasFixedSize(true)
            layoutManager = viewManager
            adapter = mAdapter
        }
        return view
    }

    /**
     * Reads the query from the shared companion field, not from searchEditText. An empty query, or
     * no field set, returns before any view or network work.
     */
    fun startSearch() {
        searchKey = editText?.text?.toString() ?: ""
        if (searchKey != "") {
            // Swaps the visible content for the spinner. For example, on the first search the
            // placeholder is visible, so placeholder and list are hidden and the spinner shown; if
            // none of the three is visible, nothing is changed here.
            if (ivRvPlaceholder.visibility == View.VISIBLE || recyclerView.visibility == View.VISIBLE || noresult.visibility == View.VISIBLE) {
                ivRvPlaceholder.visibility = View.GONE
                recyclerView.visibility = View.GONE
                searchLoading?.visibility = View.VISIBLE
            }
            // The no-result image is cleared separately because the block above only hides the
            // placeholder and the list.
            if (noresult.visibility == View.VISIBLE) {
                noresult.visibility = View.GONE
            }
            getListFromRilds(searchKey)
        } else {
            return
        }
    }

    /**
     * The controller callback is registered only if the browser is already connected; onStop
     * undoes this by unregistering it.
     */
    override fun onStart() {
        super.onStart()
        var mediaBrowser = mMediaFragmentListener?.getMediaBrowser()
        if (mediaBrowser != null && mediaBrowser.isConnected) {
            onConnected()
        }
    }

    override fun onResume() {
        super.onResume()

        // Reassigned on every resume; the adapter keeps the latest listener each time.
        mAdapter.setOnItemClickListener(this)
        mAdapter.setOnSubIconClickListener(this)
    }

    override fun onStop() {
        super.onStop()
        // activity is null once the fragment is detached, in which case let is skipped and nothing
        // is unregistered.
        val controller = activity?.let { MediaControllerCompat.getMediaController(it) }
        controller?.unregisterCallback(mMediaControllerCallback)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mainActivity = context as G_MainActivity
    }

    override fun onDetach() {
        super.onDetach()
        mMediaFragmentListener = null
    }

    override fun onDestroy() {
        // A dialog still shown by the download service is dismissed before the connection to it is
        // released below.
        if (downloadMusicBinder != null) {
            if (downloadMusicBinder!!.service.isDialogShowing()) {
                downloadMusicBinder!!.service.dismissDialogWhenActivityDestroy()
            }
        }
        // Both connections were bound in onCreate, so both are unbound even if no binder has
        // arrived yet. The download service is then stopped because it was also started with
        // startService and would otherwise keep running.
        activity?.unbindService(serviceConnection)
        activity?.unbindService(playServiceConnection)
        val intent = Intent(activity, G_DownloadMusicService::class.java)
        activity?.stopService(intent)
        // Clears the static reference, so startSearch finds no text to read until setEditText is
        // called again.
        editText = null
        super.onDestroy()
    }

    override fun onLoadMore() {

    }

    override fun onRefreshing() {

    }

    /**
     * Written on every startSearch call, empty queries included.
     */
    private var searchKey = ""
    private var mPageNo = 1
    private var mPageSize = 20
    private var mNextPageToken = ""
    private var mMusicPlatform = "" //音乐平台
    /**
     * The query is encoded into one segment of the URL path, spaces as %20. The request runs on
     * OkHttp's background thread, and only the parsing and view updates are posted to the UI
     * thread.
     */
    fun getListFromRilds(q: String) {
        // Spaces are replaced because URLEncoder gives form encoding: the query "a b" encodes to
        // "a+b" and becomes "a%20b" in the path.
        val url = "https://rilds.com/song/215526588-${URLEncoder.encode(q, "UTF-8").replace("+", "%20")}/"
        val request = Request.Builder().url(url).build()
        Constants.getOkhttp().newCall(request).enqueue(object: Callback {

            override fun onResponse(call: Call, response: Response) {
                // The whole body is read on OkHttp's thread before the UI work is posted; a
                // missing body gives a null html.
                val html = response.body?.string()
                try {
                    this@G_SearchMusicFragment.activity?.runOnUiThread(object : Runnable {
                        override fun run() {
                            tvLoadingTip.visibility = View.GONE
                            recyclerView.visibility = View.VISIBLE
                            searchLoading?.visibility = View.GONE
                            // Parsing and selection run on the UI thread inside the posted
                            // Runnable.
                            val doc: Document = Jsoup.parse(html)
                            val rows = doc.select("ul.playlist li")
                            val filterMusic = ArrayList<Music>()
                            // Only a query accepted by Constants.isMatch has its rows turned into
                            // items; otherwise the no-result image is shown and an empty list
                            // still goes to the adapter.
                            if(Constants.isMatch(q)) {
                                // Each li row becomes one Music. Jsoup's text() and attr() return
                                // an empty string when a selector or attribute matches nothing, so
                                // a row lacking a field yields an item with that field empty
                                // instead of failing.
                                for (i in 0..rows.size - 1) {
                                    val row = rows[i]
                                    val item = Music().apply {
                                        setType(Music.Type.ONLINE)
                                        setPlatform(Music.Platform.VK)
                                        setSongName(row.select("div.playlist-name span.playlist-name-title a em").text())
                                        setImageUrl("")
                                        setSingerName(row.select("div.playlist-name span.playlist-name-artist a").text())
                                        setPlayUrl(row.select("div.playlist-btn a.playlist-play").attr("data-url"))
                                    }
                                    // A row is kept only if both its song name and its singer name
                                    // pass the Constants checks; the rest are dropped.
                                    if ((Constants.isMatch(item.songName) && Constants.isMatchSinger(item.singerName))) {
                                        filterMusic.add(item)
                                    }
                                }
                            } else {
                                noresult.visibility = View.VISIBLE
                            }

                            mMusicList = filterMusic
                            mAdapter.addAll(mMusicList)
                            mAdapter.notifyDataSetChanged()
                            // Returns the view to the top so the new results are seen from their
                            // first row.
                            recyclerView.scrollToPosition(0)
                        }
                    })
                } catch (e: IOException) {

                }
            }

            override fun onFailure(call: Call, e: IOException) {
                // A failed request ends the loading as a query with no result does.
                this@G_SearchMusicFragment.activity?.runOnUiThread {
                    searchLoading?.visibility = View.GONE
                    noresult.visibility = View.VISIBLE
                }
            }
        })
    }

    /**
     * Playback begins as soon as the player reports it is prepared.
     */
    override fun onPrepared(mp: MediaPlayer) {

        mp.start()
    }


    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            downloadMusicBinder = service as G_DownloadMusicService.DownloadMusicBinder
        }

        override fun onServiceDisconnected(name: ComponentName) {

        }
    }

    /**
     * Started as well as bound, so the service outlives the binding; onDestroy stops it
     * explicitly.
     */
    private fun startDownloadMusicService() {
        val intent = Intent(context, G_DownloadMusicService::class.java)
        context?.startService(intent)
        context?.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
    }

    private val playServiceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            simplePlayBinder = service as G_SimpleBackgroundPlayService.SimplePlayBinder
        }

        override fun onServiceDisconnected(name: ComponentName?) {

        }
    }

    /**
     * Uses the downloadUrl, artistName and songName fields, which onDownIconClick sets from the
     * same item right before the call, not the music argument. A null URL or song name returns
     * without starting anything.
     */
    private fun startDownloadMusic(music: Music, extension: String) {
        if (downloadUrl != null && songName != null) {
            val activity = activity as AppCompatActivity
            downloadMusicBinder?.startDownload(downloadUrl!!, artistName!!, songName!!, extension, activity, null)
        } else {
            return
        }
    }


    /**
     * Only request code 1 is handled. A denied first permission shows a toast and finishes the
     * activity; an empty result array, as when the request is cancelled, changes nothing.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            1 -> {
                if (grantResults.isNotEmpty() && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(context, "Rejecting the necessary permissions, app will not work", Toast.LENGTH_SHORT).show()
                    activity?.finish()
                }
            }
        }
    }

    interface MediaFragmentListener: G_MediaBrowserProvider {

    }

    private fun startSimpleBackgroundPlayService() {
        val intent = Intent(context, G_SimpleBackgroundPlayService::class.java)
        activity?.startService(intent)
        activity?.bindService(intent, playServiceConnection, Context.BIND_AUTO_CREATE)
    }

    // item点击
    override fun onItemClick(music: Music?) {
        // The fields are updated before the double-click check, so even a skipped repeated tap
        // still records the tapped song.
        artistName = music!!.getSingerName()
        songName = music.getSongName()
        downloadUrl = music.getPlayUrl()

        // The playlist is handed to the service before start, so the index from indexOf refers to
        // the same list the service now holds; indexOf gives -1 if the item is not in the
        // adapter's list.
        if (!G_ClickDurationUtil.isFastDoubleClick()) {
            setMusicListToPlayerService()
            mainActivity.start(music, mAdapter.getDataList().indexOf(music))
            G_ToastUtils.commonToast(G_MyApplication.mApplicationContext, "Loading Song")
        }
        // The ad call sits outside the double-click check, so it runs on every tap, unlike
        // onPlayIconClick, where it runs only inside the check.
        Constants.showAd()
    }

    // 播放点击
    override fun onPlayIconClick(v: View, position: Int) {
        if (!G_ClickDurationUtil.isFastDoubleClick()) {
            Constants.showAd()
            setMusicListToPlayerService()
            mainActivity.start(mAdapter.getDataList()[position], position)
            G_ToastUtils.commonToast(G_MyApplication.mApplicationContext, "Loading Song")
        }
    }

    // 下载点击
    override fun onDownIconClick(v: View, position: Int) {
        // The download path has no double-click check, so each tap sets the fields again and calls
        // startDownloadMusic again.
        setMusicListToPlayerService()
        Constants.showAd()

        // 下载音乐
        musicInfo = mAdapter.getDataList()[position]
        artistName = musicInfo!!.getSingerName()
        songName = musicInfo!!.getSongName()
        downloadUrl = musicInfo!!.getPlayUrl()
        startDownloadMusic(mAdapter.getDataList()[position],".mp3")
        G_ToastUtils.commonToast(G_MyApplication.mApplicationContext, "Start Download")
    }


    private fun onConnected() {
        // Returns early once the fragment is detached, since no activity remains to get a
        // controller from.
        if (isDetached) return

        val controller = activity?.let { MediaControllerCompat.getMediaController(it) }
        controller?.registerCallback(mMediaControllerCallback)
    }

    /**
     * Any metadata or playback state change redraws the whole list; a null metadata returns before
     * the redraw.
     */
    private val mMediaControllerCallback = object : MediaControllerCompat.Callback() {
        override fun onMetadataChanged(metadata: MediaMetadataCompat?) {
            super.onMetadataChanged(metadata)
            metadata ?: return
            G_LogHelper.d(TAG, "Received metadata change to media ", metadata.getDescription().mediaId)
            mAdapter.notifyDataSetChanged()
        }

        override fun onPlaybackStateChanged(state: PlaybackStateCompat) {
            super.onPlaybackStateChanged(state)
            G_LogHelper.d(TAG, "Received state change: ", state)
            mAdapter.notifyDataSetChanged()
        }
    }

    /**
     * The adapter's current list becomes the service's playlist. If the binder is missing or the
     * list is empty, only an error is logged and the service keeps whatever list it had.
     */
    private fun setMusicListToPlayerService() {
        if (mainActivity != null && mainActivity.getSimplePlayServiceBinder() != null && !mAdapter.getDataList().isEmpty()) {
            mainActivity.getSimplePlayServiceBinder()!!.service.setPlayList(mAdapter.getDataList())
        } else {
            G_LogHelper.e(TAG, "Set Music List Error, Context or Service or Music List can not be null")
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {

        /**
         * A static reference set from outside through setEditText and cleared in onDestroy.
         * startSearch reads it, so a search finds nothing to read while it is not set.
         */
        private var editText: EditText? = null

        /**
         * The only way editText gets a value; passing null makes startSearch return without
         * searching.
         */
        public fun setEditText(editText: EditText?) {
            this.editText = editText
        }
    }

}
