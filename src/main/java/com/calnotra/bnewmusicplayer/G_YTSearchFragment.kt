/*
 * Runs a song search screen: the user searches, then plays or downloads rows, and pulling up the
 * list loads more results. A search clears the list and runs a background video query, whose
 * results are posted to the main thread into the adapter. Load-more instead asks HttpClient for a
 * further page of track results and adds that page to the list. Play and download clicks first
 * hand the adapter's whole list to the play service. When a row has no play URL, it is fetched
 * from a track lookup endpoint before acting. onCreate starts and binds the download and play
 * services and onDestroy unbinds them, while onStart and onStop add and drop a controller callback
 * that redraws the list.
 */
package com.calnotra.bnewmusicplayer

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
import android.util.Log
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
import com.calnotra.bnewmusicplayer.adownload.G_DownloadMusicService
import com.calnotra.bnewmusicplayer.asearch.G_MyMusicRecyclerViewAdapter
import com.calnotra.bnewmusicplayer.asearch.G_OnMusicListItemSubItemClickListener
import com.calnotra.bnewmusicplayer.asearch.Qq
import com.calnotra.bnewmusicplayer.aui.G_MediaBrowserProvider
import com.calnotra.bnewmusicplayer.autil.Constants
import com.calnotra.bnewmusicplayer.autil.G_ClickDurationUtil
import com.calnotra.bnewmusicplayer.autil.G_LogHelper
import com.calnotra.bnewmusicplayer.autil.G_ToastUtils
import com.calnotra.bnewmusicplayer.http.HttpClient
import com.calnotra.bnewmusicplayer.kugou.KuGouSearch
import com.calnotra.bnewmusicplayer.model.Music
import com.calnotra.bnewmusicplayer.youtube.AsyncTaskParallel
import com.calnotra.bnewmusicplayer.youtube.GetYouTubeVideos
import com.calnotra.bnewmusicplayer.youtube.NewPipeVideoBySearch

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.json.JSONException
import org.json.JSONObject

/**
 * The adapter and the refresh layout call straight back into this fragment through the listener
 * interfaces it implements, so both are wired to `this` rather than to separate objects.
 */
class G_YTSearchFragment : Fragment(), MediaPlayer.OnPreparedListener,
    EasyRefreshLayout.EasyEvent, G_MyMusicRecyclerViewAdapter.OnItemClickListener,
    G_OnMusicListItemSubItemClickListener {

    val TAG = G_LogHelper.makeLogTag(G_YTSearchFragment::class.java)

    /**
     * Read in onStart to reach the media browser; onDetach sets it back to null.
     */
    private var mMediaFragmentListener: MediaFragmentListener? = null
    /**
     * Set in onAttach by casting the context, so attaching to any other activity throws
     * ClassCastException; used to reach the play service binder and to start playback.
     */
    private lateinit var mainActivity: G_MainActivity

    /**
     * Stays null until the download service connection fires; startDownloadMusic and onDestroy
     * both check it before use.
     */
    private var downloadMusicBinder: G_DownloadMusicService.DownloadMusicBinder? = null

    /**
     * Kept after a search so onLoadMore asks for further pages of the same query; blank field text
     * leaves no search started.
     */
    var searchKey = ""
        private set

    private val mQQList = ArrayList<Qq>()

    var mKuGouSearch = ArrayList<KuGouSearch>()
    var mMusicList = ArrayList<Music>()

    private var playUrl = ""
    private var QQ_MUSIC_KEY = ""

    var musicInfo: Music? = null

    /**
     * startDownloadMusic reads this field, not the url of the Music it is given, so every caller
     * sets it just before calling.
     */
    var downloadUrl: String? = ""

    /**
     * Set on each item, play-fetch or download click to the row's singer; startDownloadMusic
     * replaces null with an empty string.
     */
    private var artistName: String? = ""

    private var songName: String? = ""

    /**
     * Page number sent by onLoadMore, reset to initPageNo by each new search and raised after each
     * shown batch: a search sets it to 1, the video results raise it to 2, so the first load-more
     * asks for page 2.
     */
    var mPageNo = 1

    private val okHttpClient = OkHttpClient()

    /**
     * Replaced on each search; the background task pulls its next batch, so it must be set up
     * before the task is started.
     */
    private var getYouTubeVideos: GetYouTubeVideos? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Layout manager and adapter are built before any view exists; onCreateView attaches them
        // to the RecyclerView, so that view must not be created earlier.
        viewManager = LinearLayoutManager(context)
        mAdapter = G_MyMusicRecyclerViewAdapter(mMusicList)

        mAdapter.notifyDataSetChanged()

        // Both services are started and bound for the fragment's whole life, not its view's, and
        // onDestroy unbinds them.
        startDownloadMusicService()

        startSimpleBackgroundPlayService()
    }

    private lateinit var searchEditText: EditText
    private lateinit var noresult: ImageView
    private lateinit var searchButton: Button
    private lateinit var ivRvPlaceholder: FrameLayout
    var searchLoading: ProgressBar? = null


    private lateinit var tvLoadingTip: TextView

    companion object {
        /**
         * Shared across instances; startSearch stores its field here and the background task reads
         * the live text from it.
         */
        var editText: EditText? = null
            private set

    }

    /**
     * Reads the field and returns with nothing changed when the text is empty; otherwise swaps the
     * list for the spinner and runs the query.
     */
    fun startSearch() {
        editText = searchEditText
        searchKey = editText?.text?.toString() ?: ""
        if (searchKey == "") {
            return
        }
        // The spinner is shown only when placeholder, list or no-result image was visible; with
        // all three hidden the search still runs without it.
        if (ivRvPlaceholder.visibility == View.VISIBLE ||
            recyclerView.visibility == View.VISIBLE ||
            noresult.visibility == View.VISIBLE
        ) {
            ivRvPlaceholder.visibility = View.GONE
            recyclerView.visibility = View.GONE
            searchLoading?.visibility = View.VISIBLE
        }
        if (noresult.visibility == View.VISIBLE) {
            noresult.visibility = View.GONE
        }
        startSearch(searchKey)
    }

    fun startSearch(q: String) {
        // The shown list is cleared before the new search, and the page counter starts again.
        mMusicList.clear()
        mPageNo = initPageNo

        // An IOException while setting up the query shows the no-result image; failures inside the
        // task come later and are not caught here.
        try {
            getYouTubeVideos = NewPipeVideoBySearch()
            getYouTubeVideos!!.init()
            getYouTubeVideos!!.setQuery(q)
            // Runs on a background thread; the task posts its own UI updates back to the main
            // thread.
            GetYoutubeMusic().executeInParallel()
        } catch (e: IOException) {
            try {
                // The `!!` throws when the fragment has no activity, and the surrounding catch
                // swallows that so a late failure does nothing.
                activity!!.runOnUiThread {
                    searchLoading?.visibility = View.GONE
                    recyclerView.visibility = View.GONE
                    noresult.visibility = View.VISIBLE
                }
            } catch (ignored: Exception) {
            }
        }

    }

    /**
     * Returns early once detached so no callback is registered on a dead fragment.
     */
    private fun onConnected() {
        // Registers for metadata and playback state changes once the media browser is connected.
        if (isDetached) {
            return
        }
        // With no activity or no controller set on it, nothing is registered.
        val mediaController =
            activity?.let { MediaControllerCompat.getMediaController(it) }
        mediaController?.registerCallback(mMediaControllerCallback)

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val rootView = inflater.inflate(R.layout.g_fragment_qq_list, container, false)
        searchEditText = rootView.findViewById(R.id.et_search_qq)
        searchButton = rootView.findViewById(R.id.btn_search_qq)
        ivRvPlaceholder = rootView.findViewById(R.id.rv_placeholder)
        noresult = rootView.findViewById(R.id.bg_norusult)
        tvLoadingTip = rootView.findViewById(R.id.tv_tip)
        searchLoading = rootView.findViewById(R.id.pb_search_loading)
        searchLoading?.visibility = View.GONE
        searchButton.setOnClickListener { startSearch() }

        easyLayout = rootView.findViewById(R.id.easyLayout)

        // Pull-to-refresh is off, so only load-more events arrive; onRefreshing is left empty.
        easyLayout.setEnablePullToRefresh(false)

        easyLayout.setLoadMoreModel(LoadModel.COMMON_MODEL)

        /**
         * refresh or load
         */
        easyLayout.addEasyEvent(this)

        // Set the adapter
        recyclerView = rootView.findViewById<RecyclerView>(R.id.list).apply {
            // Item changes do not resize the RecyclerView itself, which lets it skip layout passes
            // when the adapter changes.
            setHasFixedSize(true)
            layoutManager = viewManager
            adapter = mAdapter
        }

        return rootView
    }

    private lateinit var viewManager: RecyclerView.LayoutManager

    private lateinit var mAdapter: G_MyMusicRecyclerViewAdapter

    /**
     * Assigned only in onCreateView, so startSearch and the task's main-thread block throw if they
     * run before the view exists.
     */
    private lateinit var recyclerView: RecyclerView

    private lateinit var easyLayout: EasyRefreshLayout

    /**
     * The callback is registered here only if the browser is already connected when the fragment
     * starts.
     */
    override fun onStart() {
        super.onStart()

        val mediaBrowser = mMediaFragmentListener?.mediaBrowser

        if (mediaBrowser != null && mediaBrowser.isConnected) {
            onConnected()
        }
    }

    /**
     * Click listeners are reattached on every resume.
     */
    override fun onResume() {
        super.onResume()
        mAdapter.setOnItemClickListener(this)
        mAdapter.setOnSubIconClickListener(this)
    }

    /**
     * Drops the callback that onStart may have registered, so list redraws stop while the fragment
     * is not visible.
     */
    override fun onStop() {
        super.onStop()
        val controller = activity?.let { MediaControllerCompat.getMediaController(it) }

        controller?.unregisterCallback(mMediaControllerCallback)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mainActivity = context as G_MainActivity
    }


    /**
     * Only the listener is cleared; mainActivity keeps its reference.
     */
    override fun onDetach() {
        super.onDetach()
        mMediaFragmentListener = null
    }


    /**
     * Service control block start.
     */

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            // The cast assumes the download service returns its own binder type.
            downloadMusicBinder = service as G_DownloadMusicService.DownloadMusicBinder
        }

        override fun onServiceDisconnected(name: ComponentName) {

        }
    }

    /**
     * Starts playback as soon as a player it is attached to finishes preparing.
     */
    override fun onPrepared(mp: MediaPlayer) {
        mp.start()

    }

    private var simplePlayBinder: G_SimpleBackgroundPlayService.SimplePlayBinder? = null

    private val playServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            simplePlayBinder = service as G_SimpleBackgroundPlayService.SimplePlayBinder
        }

        override fun onServiceDisconnected(name: ComponentName) {

        }
    }


    /**
     * Started as well as bound, so the service outlives the binding until onDestroy calls
     * stopService.
     */
    private fun startDownloadMusicService() {
        val intent = Intent(context, G_DownloadMusicService::class.java)
        context?.startService(intent) // Start the download service.
        context?.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE) // Bind service.
    }

    /**
     * Service control block end.
     */


    // G_SimpleBackgroundPlayService
    private fun startSimpleBackgroundPlayService() {
        // Uses the activity rather than the context; with no activity attached, nothing is started
        // or bound.
        val intent = Intent(context, G_SimpleBackgroundPlayService::class.java)
        activity?.startService(intent) // Start the play service.
        activity?.bindService(intent, playServiceConnection, Context.BIND_AUTO_CREATE) // Bind service.
    }

    /**
     * Starts downloading the current song through the bound download service.
     */
    internal fun startDownloadMusic(music: Music, suffix: String) {
        // A song without a singer name is saved under an empty singer name.
        if (downloadUrl == null || songName == null) return

        // This cast throws when the fragment has no activity.
        val activity = activity as AppCompatActivity

        // When the download service is not yet bound the call is skipped and the failure toast
        // follows the caller's "Start download".
        downloadMusicBinder?.startDownload(
            downloadUrl!!,
            artistName ?: "",
            songName!!,
            suffix,
            activity,
            null
        ) ?: G_ToastUtils.commonToast(activity, "Download failed,please try again")
    }

    /**
     * Permissions result.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray
    ) {
        // For request 1, a denied first permission shows a toast and closes the activity; an empty
        // result array, as from a cancelled request, changes nothing.
        when (requestCode) {
            1 -> {
                if (grantResults.isNotEmpty() && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(
                        context, "Rejecting the necessary permissions, app will not work",
                        Toast.LENGTH_SHORT
                    ).show()
                    activity?.finish()
                }
            }
        }
    }


    /**
     * These toast helpers post to the main thread because they are called from network callback
     * threads.
     */
    fun showRetryToast() {
        activity?.runOnUiThread {
            G_ToastUtils.commonToast(activity, "Please try again")
        }
    }

    fun showNoSongToast() {
        activity?.runOnUiThread {
            G_ToastUtils.commonToast(activity, "Song does not exist")
        }
    }

    fun showDownloadStartedToast() {
        activity?.runOnUiThread {

            G_ToastUtils.commonToast(activity, "Start download")
        }
    }

    /**
     * Any metadata or playback change redraws every row, so row state can follow the current item.
     */
    private val mMediaControllerCallback = object : MediaControllerCompat.Callback() {
        override fun onMetadataChanged(metadata: MediaMetadataCompat?) {
            super.onMetadataChanged(metadata)
            if (metadata == null) {
                return
            }
            G_LogHelper.d(
                TAG, "Received metadata change to media ",
                metadata.description.mediaId
            )
            mAdapter.notifyDataSetChanged()
        }

        override fun onPlaybackStateChanged(state: PlaybackStateCompat) {
            super.onPlaybackStateChanged(state)
            G_LogHelper.d(TAG, "Received state change: ", state)
            mAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Read once when the fragment is created.
     */
    private var adDenominator: Int = G_MyApplication.mFreeMusic.popupProbability

    override fun onRefreshing() {
    }


    var mMusicPlatform: String = ""

    /**
     * Handles a click on a list item: resolves the play URL and starts playback.
     */
    override fun onItemClick(model: Music?) {
        // `model!!` throws if the adapter passes null.
        Constants.showAd()
        Toast.makeText(context, "Loading Song", Toast.LENGTH_SHORT).show()
        artistName = model!!.singerName
        songName = model.songName

        // The lookup URL carries the row's hash and a key from Constants.getKey; the reply is
        // expected to hold a `url` array.
        val url2 =
            "http://trackercdn.kugou.com/i/v2/?hash=" + model.hash + "&key=" + Constants.getKey(
                model.hash
            ) + "&pid=3&behavior=play&cmd=25&version=8990"
        val request = Request.Builder()
            .url(url2)
            .build()
        // OkHttp calls back on its own thread, so the reply is parsed and applied inside
        // runOnUiThread.
        Constants.getOkhttp().newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                showRetryToast()
            }

            override fun onResponse(call: Call, response: Response) {
                // The body is read on the network thread before switching to the main thread.
                val jsonData = response.body!!.string()
                activity?.runOnUiThread {
                    try {
                        val json = JSONObject(jsonData)
                        // A missing or non-array `url` throws JSONException, and so does `urls[0]`
                        // on an empty array; both end in the no-song toast.
                        val urls = json.getJSONArray("url")
                        val playUrl = urls[0].toString()
                        model.playUrl = playUrl
                        downloadUrl = model.playUrl

                        if (model != null) {
                            downloadUrl = model.playUrl
                            setMusicListToPlayerService()
                            // The list goes to the service first, so the index passed to start
                            // refers to the list the service now holds.
                            mainActivity.start(model, mAdapter.dataList.indexOf(model))
                        }
                    } catch (e: JSONException) {
                        showNoSongToast()
                    }


                }
            }
        })
    }

    /**
     * This is for download button.
     */
    override fun onDownIconClick(view: View, position: Int) {

        // The whole list is handed to the play service even for a download.
        setMusicListToPlayerService()


        Constants.showAd()
        // `position` indexes the adapter's current list.
        musicInfo = mAdapter.dataList[position]
        artistName = musicInfo!!.singerName
        songName = musicInfo!!.songName
        // A null or blank play URL is fetched first; otherwise the download starts at once.
        if (musicInfo?.playUrl.isNullOrBlank()) {
            // The reply stores its url on, and downloads, the song tapped for it, even when
            // another row is tapped before it arrives.
            val music = musicInfo!!
            val url2 =
                "http://trackercdn.kugou.com/i/v2/?hash=" + musicInfo?.hash + "&key=" + Constants.getKey(
                    musicInfo?.hash
                ) + "&pid=3&behavior=play&cmd=25&version=8990"
            val request = Request.Builder()
                .url(url2)
                .build()
            Constants.getOkhttp().newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    showRetryToast()
                }

                override fun onResponse(call: Call, response: Response) {
                    val jsonData = response.body!!.string()
                    activity?.runOnUiThread {
                        try {
                            val json = JSONObject(jsonData)
                            val urls = json.getJSONArray("url")
                            val playUrl = urls[0].toString()
                            music.playUrl = playUrl
                            downloadUrl = music.playUrl

                            if (musicInfo != null) {
                                downloadUrl = music.playUrl
                                artistName = music.singerName
                                songName = music.songName
                                startDownloadMusic(music, ".mp3")

                                showDownloadStartedToast()
                            }
                        } catch (e: JSONException) {
                            showNoSongToast()
                        }


                    }
                }
            })
        } else {
            // With a known URL the download starts immediately, and the started toast follows.
            downloadUrl = musicInfo!!.playUrl

            startDownloadMusic(mAdapter.dataList[position], ".mp3")
            showDownloadStartedToast()
        }

    }



    /**
     * Page size 20 is sent with each load-more request.
     */
    private val initPageNo = 1
    private var mPageSize = 20
    private var mNextPageToken = ""

    /**
     * Inner so it can reach the fragment's views, adapter and query object.
     */
    inner class GetYoutubeMusic : AsyncTaskParallel<Void, Void, List<Music>>() {

        override fun doInBackground(vararg params: Void?): List<Music>? {

            // A cancelled task returns before touching the network or the UI.
            if (isCancelled())
                return null

            // Runs on the task's background thread and takes the next batch from the object set up
            // in startSearch.
            val localList = getYouTubeVideos!!.nextVideos
            val songs = ArrayList<Music>()

            // Checks the live field text, not the query that started the task; when it does not
            // match, `songs` stays empty but the UI block still runs.
            if (Constants.isMatch(editText?.text.toString()))
                for (i in 0..<localList.size) {
                    localList[i].setPlatform(Music.Platform.YT)
                    localList[i].type = Music.Type.ONLINE
                    // Kept in a list of this task's own: the adapter's list is changed only on
                    // the main thread.
                    songs.add(localList[i])
                }
            // Exceptions while posting are swallowed, leaving the spinner as it was.
            try {
                activity?.runOnUiThread {
                    searchLoading?.visibility = View.GONE
                    recyclerView.visibility = View.VISIBLE
                    // Replaces the list with this search's videos.
                    mAdapter.addAll(songs)
                    mAdapter.notifyDataSetChanged()
                    mPageNo++
                    recyclerView.scrollToPosition(0)
                }
            } catch (e: Exception) {

            }
            return localList
        }
    }



    /**
     * Asks for page `mPageNo` of `mPageSize` rows for `searchKey`; the result is handled on the
     * main thread.
     */
    override fun onLoadMore() {
        HttpClient.searchKuGouForList(mPageNo, mPageSize, searchKey,
            object : HttpClient.HttpCallbackFroKuGou {

                override fun onSucceed(kuGouSearch: ArrayList<KuGouSearch>) {

                    activity?.runOnUiThread {
                        easyLayout.closeLoadView()

                        // An empty page leaves `mPageNo` unchanged, so the next pull asks for the
                        // same page again.
                        if (kuGouSearch.isEmpty()) {
                            G_ToastUtils.commonToast(activity, "Request music list error")
                            return@runOnUiThread
                        }

                        mKuGouSearch = kuGouSearch

                        // Converts the raw results to Music rows through the other search
                        // fragment's helper, filtered against the current key.
                        val filterMusicList = G_KGSearchFragment.toMusicList(mKuGouSearch, searchKey)

                        // Only the field is reassigned; the adapter built in onCreate was given
                        // the earlier list object.
                        mMusicList = filterMusicList
                        // Size before adding is the index of the first new row: with 20 rows and
                        // 20 more added, the list scrolls to row 20.
                        val itemCount = mAdapter.dataList.size // XXX: This line must be in the main thread

                        mAdapter.addPage(mMusicList)
                        mAdapter.notifyDataSetChanged()
                        mPageNo++
                        recyclerView.scrollToPosition(itemCount)

                        // The service receives the grown list so it can move on to the new rows.
                        setMusicListToPlayerService()
                    }
                }

                // On failure the spinner closes and the page counter stays as it was, so the next
                // pull retries that page.
                override fun onFailed(e: Exception, kuGouSearch: ArrayList<KuGouSearch>?) {
                    easyLayout.closeLoadView()
                    Log.d("qqqqq", e.toString())
                }
            })
    }

    /**
     * Handles a click on the play icon.
     */
    override fun onPlayIconClick(view: View, position: Int) {
        // Taps that come too quickly after the last one are ignored.
        if (!G_ClickDurationUtil.isFastDoubleClick()) {
            Constants.showAd()
            setMusicListToPlayerService()
            mainActivity.start(mAdapter.dataList[position], position)
        }

    }

    /**
     * Needs a bound play service and a non-empty list; otherwise it only logs an error.
     */
    internal fun setMusicListToPlayerService() {
        if (mainActivity.simplePlayServiceBinder == null || mAdapter.dataList.isEmpty()) {
            G_LogHelper.e(TAG, "Set Music List Error, Context or Service or Music List can not be null")
            return
        }

        val service = mainActivity.simplePlayServiceBinder!!.service
        // Passes the adapter's list object to the service.
        service.setPlayList(mAdapter.dataList)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * A dialog the download service is showing is dismissed before the binding goes away.
     */
    override fun onDestroy() {
        if (downloadMusicBinder != null) {
            if (downloadMusicBinder!!.service.isDialogShowing()) downloadMusicBinder!!.service.dismissDialogWhenActivityDestroy()
        }

        // onCreate always binds both, so both are unbound even if a connection never fired.
        activity?.unbindService(serviceConnection)

        // The play service is unbound but not stopped; only the download service receives
        // stopService below.
        activity?.unbindService(playServiceConnection)

        val stopIntent = Intent(activity, G_DownloadMusicService::class.java)
        activity?.stopService(stopIntent)

        super.onDestroy()
    }

    /**
     * Supplies the media browser that onStart checks for a connection.
     */
    interface MediaFragmentListener : G_MediaBrowserProvider
}
