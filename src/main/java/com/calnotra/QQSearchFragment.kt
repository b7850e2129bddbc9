/*
 * Searches songs against a QQ music web endpoint, lists the results in a RecyclerView inside a
 * load-more layout, and sends the chosen songs to playback or download. startSearch asks for page
 * 1 through getQQList, and the response for it replaces the rows. onLoadMore asks for mPageNo, and
 * its response appends rows and moves the counter on, so both paths share searchKey, mPageNo and
 * the adapter. The adapter and the two service bindings are made in onCreate and released in
 * onDestroy, while views are bound in onCreateView. Clicks hand the adapter's list to the main
 * activity's play service before a song starts.
 */
package com.calnotra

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
import com.calnotra.bnewmusicplayer.asearch.G_MyMusicRecyclerViewAdapter
import com.calnotra.bnewmusicplayer.asearch.G_OnMusicListItemSubItemClickListener
import com.calnotra.bnewmusicplayer.asearch.Qq
import com.calnotra.bnewmusicplayer.aui.G_MediaBrowserProvider
import com.calnotra.bnewmusicplayer.autil.Constants
import com.calnotra.bnewmusicplayer.autil.G_ClickDurationUtil
import com.calnotra.bnewmusicplayer.autil.G_LogHelper
import com.calnotra.bnewmusicplayer.kugou.KuGouSearch
import com.calnotra.bnewmusicplayer.model.Music

import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import java.net.URLEncoder

class QQSearchFragment : Fragment(),MediaPlayer.OnPreparedListener, EasyRefreshLayout.EasyEvent, G_MyMusicRecyclerViewAdapter.OnItemClickListener, G_OnMusicListItemSubItemClickListener {

    /**
     * Public, like easyLayout and noresult, because the response and failure runnables change
     * their visibility or close the load view.
     */
    lateinit var recyclerView: RecyclerView
    lateinit var easyLayout: EasyRefreshLayout
    lateinit var noresult: ImageView
    private lateinit var viewManager: RecyclerView.LayoutManager
    lateinit var mAdapter: G_MyMusicRecyclerViewAdapter
    val TAG = G_LogHelper.makeLogTag(QQSearchFragment::class.java)
    private lateinit var searchEditText: EditText
    private lateinit var searchButton: Button
    private lateinit var ivRvPlaceholder: FrameLayout
    private lateinit var tvLoadingTip: TextView
    /**
     * Nullable and public; the runnables reach it through a safe call.
     */
    var searchLoading : ProgressBar? = null
    private lateinit var mainActivity: G_MainActivity
    private var downloadMusicBinder: G_DownloadMusicService.DownloadMusicBinder? = null
    private var simplePlayBinder: G_SimpleBackgroundPlayService.SimplePlayBinder? = null
    private var musicInfo : Music ?= null
    private var searchKey: String = ""
    private var mQQList: ArrayList<Qq> = ArrayList()
    private var mKuGouSearch: ArrayList<KuGouSearch> = ArrayList()
    /**
     * Handed to the adapter in onCreate, then replaced by each response runnable with the list it
     * just parsed.
     */
    var mMusicList = ArrayList<Music>()
    private var playUrl: String = ""
    private var QQ_MUSIC_KEY: String = ""
    private var downloadUrl: String? = ""
    private var artistName: String? = ""
    private var songName: String? = ""
    /**
     * The page startSearch always asks for.
     */
    private val initPageNo = 1
    /**
     * The next page onLoadMore requests. A first-page reply sets it to page + 1, and each parsed
     * load-more reply adds one, so a search followed by one load-more goes 2, then 3.
     */
    var mPageNo = 1
    /**
     * Sent as n in both request URLs, so each page asks for 20 songs.
     */
    private var mPageSize = 20
    private var mNextPageToken: String = ""
    private val okHttpClient = OkHttpClient()
    private var adDenominator = G_MyApplication.mFreeMusic.popupProbability
    private var mMusicPlatform: String = ""

    companion object {
        /**
         * Held in the companion so startSearch reads the field from the most recently created
         * view; cleared when that view is destroyed.
         */
        private var editText : EditText ?= null
    }

    /**
     * Runs once per fragment instance, so the adapter built here on the still-empty mMusicList is
     * the one reattached by every onCreateView.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewManager = LinearLayoutManager(this.context)
        mAdapter = G_MyMusicRecyclerViewAdapter(mMusicList)
        mAdapter.notifyDataSetChanged()
        startDownloadMusicService()
        startSimpleBackgroundPlayService()
    }

    /**
     * Binds the views, publishes the search field through the companion editText, hides the
     * spinner and routes the layout's load-more events to this fragment.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.g_fragment_qq_list, container, false)
        searchEditText = view.findViewById(R.id.et_search_qq)
        editText = searchEditText
        searchButton = view.findViewById(R.id.btn_search_qq)
        ivRvPlaceholder = view.findViewById(R.id.rv_placeholder)
        noresult = view.findViewById<ImageView>(R.id.bg_norusult)
        tvLoadingTip = view.findViewById(R.id.tv_tip)
        searchLoading = view.findViewById(R.id.pb_search_loading)
        searchLoading?.visibility = View.GONE
        searchButton.setOnClickListener {
            startSearch()
        }

        easyLayout = view.findViewById(R.id.easyLayout)
        // Pull-to-refresh is off, which is why onRefreshing can stay empty.
        easyLayout.setEnablePullToRefresh(false)
        easyLayout.setLoadMoreModel(LoadModel.COMMON_MODEL)
        easyLayout.addEasyEvent(this)
        recyclerView = view.findViewById<RecyclerView>(R.id.list).apply {
            setHasFixedSize(true)
            layoutManager = viewManager
            adapter = mAdapter
        }
        return view
    }

    /**
     * Reads the field through the companion editText; an empty or unset field returns without any
     * request.
     */
    fun startSearch(){
        searchKey = editText?.text?.toString() ?: ""
        if (searchKey == ""){
            return
        }

        // True only when the placeholder, the list and the no-result image are all hidden; in that
        // case no views are changed and the spinner is not shown.
        val resetVisibility = !(ivRvPlaceholder.visibility == View.VISIBLE
                || recyclerView.visibility == View.VISIBLE
                || noresult.visibility == View.VISIBLE)

        // When any of the three is visible, the placeholder and the list are hidden and the
        // spinner is shown until a runnable hides it again.
        if (!resetVisibility){
            ivRvPlaceholder.visibility = View.GONE
            recyclerView.visibility = View.GONE
            searchLoading?.visibility = View.VISIBLE
        }

        // The block above leaves the no-result image of an earlier failed search alone, so it is
        // hidden here.
        if (noresult.visibility == View.VISIBLE ){
            noresult.visibility = View.GONE
        }
        // Always fetches the first page; the response replaces the rows and sets mPageNo to the
        // page after it.
        getQQList(searchKey,initPageNo, mPageSize)
    }

    /**
     * Registers the controller callback only when a listener exists and its media browser is
     * already connected.
     */
    override fun onStart() {
        super.onStart()
        if (mMediaFragmentListener != null) {
            val mediaBrowser = mMediaFragmentListener!!.mediaBrowser
            if (mediaBrowser != null && mediaBrowser.isConnected) {
                onConnected()
            }
        }
    }

    /**
     * The click listeners are set again on each resume, sending row and icon taps to this
     * fragment.
     */
    override  fun onResume(){
        super.onResume()
        mAdapter.setOnItemClickListener(this)
        mAdapter.setOnSubIconClickListener(this)
    }

    /**
     * Undoes the registration that onConnected makes from onStart.
     */
    override fun onStop() {
        super.onStop()
        val mediaController = activity?.let { MediaControllerCompat.getMediaController(it) }
        mediaController?.unregisterCallback(mMediaControllerCallback)
    }

    // Refreshes the list when the media controller reports a metadata or playback state change.
    private val mMediaControllerCallback = object : MediaControllerCompat.Callback() {
        // A null metadata returns early; any other change redraws every row.
        override fun onMetadataChanged(metadata: MediaMetadataCompat?) {
            super.onMetadataChanged(metadata)
            if (metadata == null) {
                return
            }
            G_LogHelper.d(TAG, "Received metadata change to media ",
                    metadata.description.mediaId)
            mAdapter.notifyDataSetChanged()
        }

        // Each playback state change redraws every row.
        override fun onPlaybackStateChanged(state: PlaybackStateCompat) {
            super.onPlaybackStateChanged(state)
            G_LogHelper.d(TAG, "Received state change: ", state)
            mAdapter.notifyDataSetChanged()
        }
    }

    private var mMediaFragmentListener :MediaFragmentListener ?= null

    interface MediaFragmentListener : G_MediaBrowserProvider

    /**
     * The cast ties this fragment to a G_MainActivity host; any other host throws
     * ClassCastException here.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        mainActivity = context as G_MainActivity
    }

    override fun onDetach() {
        super.onDetach()
        mMediaFragmentListener = null
    }

    /**
     * A download dialog still on screen is dismissed before the services are released.
     */
    override fun onDestroy() {
        downloadMusicBinder?.also {
            if (downloadMusicBinder?.service?.isDialogShowing()!!){
                downloadMusicBinder?.service?.dismissDialogWhenActivityDestroy()
            }
        }

        // Both connections were bound in onCreate, so both are unbound whether or not their binder
        // has arrived.
        activity?.unbindService(serviceConnection)
        activity?.unbindService(playServiceConnection)
        // Only the download service is stopped here; the play service is unbound but not stopped.
        val musicService = Intent(activity, G_DownloadMusicService::class.java)
        activity?.stopService(musicService)
        super.onDestroy()
    }

    /**
     * Builds the search request and enqueues it. GetKuWoListCallback handles the reply and carries
     * pageNo, so the counter can be set from it.
     */
    private fun getQQList(key: String,pageNo:Int,pageSize: Int){
        // Page number, page size and the URL-encoded key go into the query string.
        val url = "https://c.y.qq.com/soso/fcgi-bin/client_search_cp?ct=24&qqmusic_ver=1298&new_json=1&remoteplace=txt.yqq.song&searchid=62388703593611842&t=0&aggr=1&cr=1&catZhida=1&lossless=0&flag_qc=0&p=$pageNo&n=$pageSize&w=${URLEncoder.encode(key, "UTF-8")}&g_tk=5381&loginUin=0&hostUin=0&format=json&inCharset=utf8&outCharset=utf-8&notice=0&platform=yqq.json&needNewCode=0"
        val request = Request.Builder()
            .url(url)
            .build()
        // URLEncoder turns a key such as "a b" into "a+b" before it goes into w.
        val call: Call = Constants.okhttp.newCall(request)
        call.enqueue(GetKuWoListCallback(this, pageNo))
    }

    /**
     * Starts a MediaPlayer as soon as it reports it is prepared.
     */
    override fun onPrepared(mp: MediaPlayer) {
        mp.start()
    }

    /**
     * Stores the download binder once bound. Until then downloadMusicBinder is null, and the safe
     * call in startDownloadMusic does nothing.
     */
    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            downloadMusicBinder = service as G_DownloadMusicService.DownloadMusicBinder
        }
        override fun onServiceDisconnected(name: ComponentName) {

        }
    }

    /**
     * Starting the service as well as binding it keeps it alive apart from the binding until
     * onDestroy stops it.
     */
    private fun startDownloadMusicService() {
        val intent = Intent(context, G_DownloadMusicService::class.java)
        context?.startService(intent)
        context?.bindService(intent, serviceConnection, AppCompatActivity.BIND_AUTO_CREATE)
    }

    /**
     * Takes the URL and names from the fields the click handler just set. A null URL or song name
     * skips the download.
     */
    private fun startDownloadMusic(music: Music, extension: String) {
        if(downloadUrl != null && songName != null)
        {
            val activity = activity as AppCompatActivity
            downloadMusicBinder?.startDownload(downloadUrl!!,artistName!!,songName!!,extension,activity, null)
        } }

    /**
     * For request code 1, a refused first permission shows a toast and finishes the activity;
     * other codes are ignored.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when(requestCode) {
            1 -> if (grantResults.isNotEmpty() && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(context, "Rejecting the necessary permissions, app will not work", Toast.LENGTH_SHORT).show()
                activity?.finish()
            }
        }
    }

    /**
     * Keeps the play binder in simplePlayBinder; the playlist itself is set through
     * mainActivity.simplePlayServiceBinder.
     */
    private val playServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            simplePlayBinder = service as G_SimpleBackgroundPlayService.SimplePlayBinder
        }
        override fun onServiceDisconnected(name: ComponentName?) {        }
    }

    private fun startSimpleBackgroundPlayService() {
        val intent = Intent(context, G_SimpleBackgroundPlayService::class.java)
        activity?.startService(intent)
        activity?.bindService(intent, playServiceConnection, AppCompatActivity.BIND_AUTO_CREATE)
    }

    /**
     * Copies the song's fields for a later download. Then, unless the tap follows the last one too
     * quickly, it gives the list to the play service and starts the song at its index in dataList.
     */
    override fun onItemClick(music: Music?) {
        artistName = music!!.singerName
        songName = music.songName
        downloadUrl = music.playUrl
        if (!G_ClickDurationUtil.isFastDoubleClick()){
            setMusicListToPlayerService()
            mainActivity.start(music,mAdapter.dataList.indexOf(music))
            Toast.makeText(context, "Loading Song", Toast.LENGTH_SHORT).show()
        }
        // Runs even for a tap rejected as a double click.
        Constants.showAd()
    }

    /**
     * Unlike onItemClick, the ad here is shown only for an accepted tap.
     */
    override fun onPlayIconClick(v: View, position: Int) {
        if (!G_ClickDurationUtil.isFastDoubleClick()){
            Constants.showAd()
            setMusicListToPlayerService()
            mainActivity.start(mAdapter.dataList[position],position)
        }
    }


    /**
     * This has no double-click guard, so each tap starts a download of the row's play URL with an
     * .mp3 extension.
     */
    override fun onDownIconClick(v: View, position: Int) {
        setMusicListToPlayerService()
        Constants.showAd()
        musicInfo = mAdapter.dataList[position]
        artistName = musicInfo!!.singerName
        songName = musicInfo!!.songName
        downloadUrl = musicInfo!!.playUrl
        startDownloadMusic(mAdapter.dataList[position],".mp3")
    }

    /**
     * Asks for page mPageNo of the last searchKey, and LoadMoreCallback appends the result. Right
     * after a first search mPageNo is 2, so p=2 is sent.
     */
    override fun onLoadMore() {
        val url = "https://c.y.qq.com/soso/fcgi-bin/client_search_cp?ct=24&qqmusic_ver=1298&new_json=1&remoteplace=txt.yqq.song&searchid=62388703593611842&t=0&aggr=1&cr=1&catZhida=1&lossless=0&flag_qc=0&p=$mPageNo&n=$mPageSize&w=${URLEncoder.encode(searchKey, "UTF-8")}&g_tk=5381&loginUin=0&hostUin=0&format=json&inCharset=utf8&outCharset=utf-8&notice=0&platform=yqq.json&needNewCode=0"
        val request = Request.Builder()
            .url(url)
            .build()
        val call: Call = Constants.okhttp.newCall(request)
        call.enqueue(LoadMoreCallback(this))
    }

    override fun onRefreshing() {
    }

    /**
     * A detached fragment returns early without registering.
     */
    private fun onConnected() {
        if (isDetached) {
            return
        }
        val mediaController = activity?.let { MediaControllerCompat.getMediaController(it) }
        mediaController?.registerCallback(mMediaControllerCallback)
    }

    /**
     * Replaces the play service's list with every row the adapter holds, so the position passed to
     * mainActivity.start points into that same list. A missing binder or an empty list only logs
     * an error.
     */
    private fun setMusicListToPlayerService(){
        if (mainActivity.simplePlayServiceBinder != null && mAdapter.dataList.isNotEmpty()){
            mainActivity.simplePlayServiceBinder!!.service.setPlayList(mAdapter.dataList)
        }else{
            G_LogHelper.e(TAG,"Set Music List Error, Context or Service or Music List can not be null")
        }
    }

    /**
     * Clears the companion field, so a later startSearch finds no text and returns.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        editText = null
    }

}
