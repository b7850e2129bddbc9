/*
 * Searches an online catalogue for songs matching the text of a shared EditText, shows the hits in
 * a RecyclerView and hands them to the play and download services. The search button calls
 * startSearch, which fetches page 1 with an asynchronous HTTP request. The load-more of
 * EasyRefreshLayout fetches later pages by mPageNo, which each parsed reply advances. Replies are
 * parsed on the OkHttp thread, and the rows are built and given to the adapter inside
 * runOnUiThread, where titles failing Constants.isMatch are dropped. Row and play-icon clicks push
 * the adapter list to the play service and start playback through the host activity, while the
 * download icon goes through the bound download service.
 */
package com.calnotra.bnewmusicplayer.searchfragment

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

import java.io.IOException
import java.net.URLEncoder

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.json.JSONException
import org.json.JSONObject

/**
 * Serves as its own prepared listener, load-more listener and click listener for rows and their
 * play and download icons; onResume sets the adapter listeners.
 */
class G_JmdSearchFragment : Fragment(), MediaPlayer.OnPreparedListener, EasyRefreshLayout.EasyEvent, G_MyMusicRecyclerViewAdapter.OnItemClickListener, G_OnMusicListItemSubItemClickListener {
    private lateinit var searchEditText: EditText
    private lateinit var searchButton: Button
    private lateinit var ivRvPlaceholder: FrameLayout
    private lateinit var noresult: ImageView
    /**
     * Spinner shown from the start of a first-page search until its reply or failure.
     */
    var searchLoading: ProgressBar? = null
    lateinit var mAdapter: G_MyMusicRecyclerViewAdapter
    private lateinit var tvLoadingTip: TextView
    lateinit var easyLayout: EasyRefreshLayout
    private lateinit var mainActivity: G_MainActivity
    /**
     * Row last picked through the download icon.
     */
    private var musicInfo: Music? = null
    val TAG = G_LogHelper.makeLogTag(G_JmdSearchFragment::class.java)
    /**
     * Query of the last search started; the first-page and load-more URLs are both built from this
     * value.
     */
    var searchKey = ""
    private var mQQList = ArrayList<Qq>()
    private var mKuGouSearch = ArrayList<KuGouSearch>()
    /**
     * Holds only the rows of the latest reply; the adapter keeps the accumulated rows, so each
     * page replaces this list rather than appending to it.
     */
    var mMusicList = ArrayList<Music>()
    private lateinit var viewManager: RecyclerView.LayoutManager
    private var mMediaFragmentListener: MediaFragmentListener? = null
    private lateinit var recyclerView: RecyclerView
    private var downloadMusicBinder: G_DownloadMusicService.DownloadMusicBinder? = null
    private var simplePlayBinder: G_SimpleBackgroundPlayService.SimplePlayBinder? = null
    private var playUrl = ""
    private var QQ_MUSIC_KEY = ""
    /**
     * Track chosen by the last row or download click; startDownloadMusic reads these fields, so
     * they must be set before it is called.
     */
    private var downloadUrl: String? = ""
    private var artistName: String? = ""
    private var songName: String? = ""
    /**
     * initPageNo is the page a new search asks for; mPageNo is the next page for load-more. After
     * the page 1 search parses, mPageNo becomes 2, so the first load-more asks for pageToken=2 and
     * then leaves 3.
     */
    private val initPageNo = 1
    var mPageNo = 1
    private var mPageSize = 20
    private var mNextPageToken = ""
    private val okHttpClient = OkHttpClient()

    /**
     * Read once from the application when the fragment is constructed.
     */
    private var adDenominator : Int = G_MyApplication.mFreeMusic.popupProbability

    private var mMusicPlatform = ""

    /**
     * Casts the incoming binder to the download service's binder type, so a binder of any other
     * type throws ClassCastException.
     */
    private val serviceConnection = object : ServiceConnection {
        override fun onServiceDisconnected(name: ComponentName) {
        }

        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            // Until this runs downloadMusicBinder is null, and a download click does nothing
            // because startDownloadMusic calls it through ?.run.
            downloadMusicBinder = service as G_DownloadMusicService.DownloadMusicBinder
        }
    }

    private val playServiceConnection = object : ServiceConnection {
        override fun onServiceDisconnected(name: ComponentName?) {

        }

        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            // Stored here, but setMusicListToPlayerService takes the binder held by the main
            // activity instead.
            simplePlayBinder = service as G_SimpleBackgroundPlayService.SimplePlayBinder
        }
    }

    // Received on MediaController
    private val mMediaControllerCallback = object : MediaControllerCompat.Callback() {
        // Every metadata or playback state change redraws all rows; a null metadata changes
        // nothing.
        override fun onMetadataChanged(metadata: MediaMetadataCompat?) {
            super.onMetadataChanged(metadata)
            if (metadata == null) {
                return
            }
            G_LogHelper.d(TAG, "Received metadata change to media ", metadata.description.mediaId)
            mAdapter.notifyDataSetChanged()
        }

        override fun onPlaybackStateChanged(state: PlaybackStateCompat) {
            super.onPlaybackStateChanged(state)
            G_LogHelper.d(TAG, "Received state change: ", state)
            mAdapter.notifyDataSetChanged()
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The layout manager and adapter are built once per fragment, before any view exists, and
        // onCreateView attaches them again each time the view is inflated.
        viewManager = LinearLayoutManager(context)
        mAdapter = G_MyMusicRecyclerViewAdapter(mMusicList)
        mAdapter.notifyDataSetChanged()
        // Both services are started and bound once per fragment instance; onDestroy unbinds both.
        startDownloadMusicService()
        startSimpleBackgroundPlayService()
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.g_fragment_qq_list, container, false)
        // Looked up here, but startSearch reads its query from the companion editText instead.
        searchEditText = view.findViewById(R.id.et_search_qq)
        searchButton = view.findViewById(R.id.btn_search_qq)
        ivRvPlaceholder = view.findViewById(R.id.rv_placeholder)
        noresult = view.findViewById(R.id.bg_norusult)
        tvLoadingTip = view.findViewById(R.id.tv_tip)
        searchLoading = view.findViewById(R.id.pb_search_loading)
        // Hidden at first; startSearch shows it when a search begins.
        searchLoading?.visibility = View.GONE
        searchButton.setOnClickListener {
            startSearch()
        }
        easyLayout = view.findViewById(R.id.easyLayout)
        // Only pull-up loading is used; pull-down refresh is off, so onRefreshing has nothing to
        // do.
        easyLayout.setEnablePullToRefresh(false)
        easyLayout.setLoadMoreModel(LoadModel.COMMON_MODEL)
        // Routes load-more events to onLoadMore below.
        easyLayout.addEasyEvent(this)
        recyclerView = view.findViewById<RecyclerView>(R.id.list).apply {
            // use this setting to improve performance if you know that changes
            // in content do not change the layout size of the RecyclerView
            setHasFixedSize(true)
            // use a linear layout manager
            layoutManager = viewManager
            adapter = mAdapter
        }

        return view
    }

    /**
     * The query comes from the EditText held in the companion object, set through setEditText, not
     * from searchEditText. An empty query, or no field set, returns before any UI change or request.
     */
    fun startSearch() {
        searchKey = editText?.text?.toString() ?: ""
        if (searchKey == "") {
            return
        }
        // Swaps whatever is showing for the spinner. The response, or the failure, hides it again.
        if (ivRvPlaceholder.visibility == View.VISIBLE || recyclerView.visibility == View.VISIBLE || noresult.visibility == View.VISIBLE) {
            ivRvPlaceholder.visibility = View.GONE
            recyclerView.visibility = View.GONE
            searchLoading?.visibility = View.VISIBLE
        }
        // Needed because the check above hides only the placeholder and the list, not the
        // no-result image.
        if (noresult.visibility == View.VISIBLE) {
            noresult.visibility = View.GONE
        }
        // Always asks for page 1, so a new search restarts paging.
        getJmdList(searchKey, initPageNo)

    }


    override fun onStart() {
        super.onStart()
        // Registers the controller callback only when the media browser is already connected;
        // after onDetach the listener is null and nothing is registered.
        if (mMediaFragmentListener?.mediaBrowser?.isConnected == true) {
            onConnected()
        }
    }

    override fun onResume() {
        super.onResume()

        // Set again on each resume, since the adapter outlives any one view.
        mAdapter.setOnItemClickListener(this)
        mAdapter.setOnSubIconClickListener(this)
    }

    override fun onStop() {
        super.onStop()
        // With no activity or no controller attached, nothing is unregistered.
        val controllerCompat = activity?.let { MediaControllerCompat.getMediaController(it) }
        controllerCompat?.unregisterCallback(mMediaControllerCallback)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throws ClassCastException under any other host activity; the click handlers rely on
        // mainActivity.start.
        mainActivity = context as G_MainActivity
    }

    override fun onDetach() {
        super.onDetach()
        mMediaFragmentListener = null
    }

    override fun onDestroy() {
        // Closes a dialog the download service is still showing before the activity goes away.
        downloadMusicBinder?.apply {
            if (service.isDialogShowing()) {
                service.dismissDialogWhenActivityDestroy()
            }
        }

        // Both connections were bound in onCreate, so both are unbound even if no binder has
        // arrived yet.
        activity?.let { it.unbindService(serviceConnection) }
        activity?.let { it.unbindService(playServiceConnection) }

        // Only the download service is stopped; the play service is unbound but left running.
        val downloadIntent = Intent(activity, G_DownloadMusicService::class.java)
        activity?.let { it.stopService(downloadIntent) }
        // As the field is shared, startSearch in any instance returns early after this until
        // setEditText is called again.
        editText = null

        super.onDestroy()
    }

    override fun onRefreshing() {}

    /**
     * Fetches one page of results and, on a parsed reply, gives the rows to the adapter with
     * addAll and sets mPageNo to page + 1. The query is URL-encoded as UTF-8, so a key of a b is
     * sent as a+b.
     */
    private fun getJmdList(key: String, page: Int) {
        val url = "https://backend.amoyshare.com:8081/web/free-mp3-finder/query?q=${URLEncoder.encode(searchKey, "UTF-8")}&type=jamendo&pageToken=$page"

        val request = Request.Builder()
            .url(url)
            .build()
        // enqueue runs these callbacks on an OkHttp worker thread, so every view change goes
        // through runOnUiThread; if no activity is attached by then, the views are left untouched.
        Constants.getOkhttp().newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // 使用 runOnUiThread 确保 UI 更新在主线程执行
                activity?.runOnUiThread {
                    // On failure the spinner is hidden, the list stays hidden and the no-result
                    // view shows.
                    searchLoading?.visibility = View.GONE
                    recyclerView.visibility = View.GONE
                    noresult.visibility = View.VISIBLE
                }
                Log.d("qqqqq", e.toString())
            }

            override fun onResponse(call: Call, response: Response) {
                val data = response.body?.string()
                try {
                    // Parsed before switching to the UI thread; a reply without data.items throws
                    // JSONException and lands in the catch below.
                    val itemsArray = JSONObject(data).getJSONObject("data").getJSONArray("items")
                    val musicList = ArrayList<Music>()

                    activity?.runOnUiThread {
                        // 隐藏加载动画，显示 RecyclerView
                        searchLoading?.visibility = View.GONE
                        recyclerView.visibility = View.VISIBLE

                        // 处理数据
                        if (itemsArray.length() > 0 && Constants.isMatch(searchKey)) {
                            for (i in 0..itemsArray.length() - 1) {
                                // An item missing one of these fields is skipped.
                                try {
                                    val item = Music()
                                    item.type = Music.Type.ONLINE
                                    val itemObject = itemsArray.getJSONObject(i)
                                    val id = itemObject.getString("id")
                                    val downloadUrl = itemObject.getString("downloadurl")

                                    item.playUrl = downloadUrl
                                    item.platform = Music.Platform.JMD
                                    item.songName = itemObject.getString("title")
                                    item.albumid = id
                                    item.imageUrl = itemObject.getString("thumbnail")
                                    item.singerName = ""
                                    // A title failing the same check is dropped, so a page can
                                    // show fewer rows than the reply held.
                                    if (Constants.isMatch(item.songName)) {
                                        musicList.add(item)
                                    }
                                } catch (e: JSONException) {
                                }
                            }
                        }

                        // 更新适配器数据
                        mMusicList = musicList
                        // A new search uses addAll, while onLoadMore appends with addPage.
                        mAdapter.addAll(mMusicList)
                        mAdapter.notifyDataSetChanged()

                        // 增加页码
                        mPageNo = page + 1

                        // 滚动到列表的顶部
                        recyclerView.scrollToPosition(0)
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    // A reply that does not parse ends the loading as a failed request does.
                    activity?.runOnUiThread {
                        searchLoading?.visibility = View.GONE
                        noresult.visibility = View.VISIBLE
                    }
                }
            }
        })
    }


    /**
     * Starts playback as soon as a MediaPlayer this fragment listens to is prepared.
     */
    override fun onPrepared(mp: MediaPlayer) {
        mp.start()
    }

    private fun startDownloadMusicService() {
        val intent = Intent(context, G_DownloadMusicService::class.java)
        // Started as well as bound, and a started service keeps running after unbinding until
        // stopService, which onDestroy calls; with a null context both calls are skipped.
        context?.run {
            startService(intent)
        }
        context?.run {
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
        }
    }

    /**
     * Takes the URL and names from the fields set by the click handler, not from musicItem.
     * Returns quietly when the URL or title is null, or when the download binder has not arrived.
     */
    private fun startDownloadMusic(musicItem: Music, ext: String) {
        val thisUrl = downloadUrl
        val thisSongName = songName

        if (thisUrl == null || thisSongName == null) {
            return
        }

        // The host must be an AppCompatActivity or this cast throws.
        val compatActivity = activity as AppCompatActivity
        downloadMusicBinder?.run {
            startDownload(thisUrl, artistName!!, thisSongName, ext, compatActivity, null)
        }
    }

    override fun onRequestPermissionsResult(
            requestCode: Int,
            permissions: Array<String>,
            grantResults: IntArray
    ) {
        // Only request code 1 is handled, and a denial of its first permission closes the
        // activity. An empty result, as when the request is cancelled, is ignored.
        if (requestCode == 1) {
            if (grantResults.isNotEmpty() && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(context, "Rejecting the necessary permissions, app will not work", Toast.LENGTH_SHORT).show()
                activity?.run {
                    finish()
                }
            }
        }
    }


    private fun startSimpleBackgroundPlayService() {
        val intent = Intent(context, G_SimpleBackgroundPlayService::class.java)
        // Uses activity rather than context, so neither the start nor the bind happens while no
        // activity is attached.
        activity?.run {
            startService(intent)
        }
        activity?.run {
            bindService(intent, playServiceConnection, Context.BIND_AUTO_CREATE)
        }
    }

    /**
     * Provider of the media browser whose connection onStart checks.
     */
    interface MediaFragmentListener : G_MediaBrowserProvider

    /**
     * The track fields are stored before the double-click check, so even a rapid second click
     * updates them; the ad is shown on every click, fast or not.
     */
    override fun onItemClick(music: Music?) {
        artistName = music!!.singerName
        songName = music.songName
        downloadUrl = music.playUrl
        if (!G_ClickDurationUtil.isFastDoubleClick()) {
            setMusicListToPlayerService()
            // The position comes from indexOf, so it is the index of the first equal item, or -1
            // if the item is no longer in the adapter list.
            mainActivity.start(music, mAdapter.getDataList().indexOf(music))
        }
        Constants.showAd()
    }

    /**
     * Unlike onItemClick, a fast repeat click does nothing here, ad included.
     */
    override fun onPlayIconClick(v: View, position: Int) {
        if (!G_ClickDurationUtil.isFastDoubleClick()) {
            Constants.showAd()
            // The list is pushed before start, so the service holds the list that position refers
            // to.
            setMusicListToPlayerService()
            val musicItem = mAdapter.getDataList()[position]
            mainActivity.start(musicItem, position)
        }
    }

    /**
     * Has no double-click guard, so every tap pushes the list, shows the ad and asks for another
     * download.
     */
    override fun onDownIconClick(v: View, position: Int) {
        setMusicListToPlayerService()
        Constants.showAd()
        // position must lie inside the adapter list, or the lookup throws
        // IndexOutOfBoundsException.
        musicInfo = mAdapter.getDataList()[position]
        artistName = musicInfo!!.singerName
        songName = musicInfo!!.songName
        downloadUrl = musicInfo!!.playUrl
        val musicItem = mAdapter.getDataList()[position]
        startDownloadMusic(musicItem, ".mp3")
    }

    /**
     * Fetches the page numbered mPageNo for the current searchKey and appends its rows with
     * addPage. mPageNo advances only after a reply parses, so after a failed request the next pull
     * asks for the same page again.
     */
    override fun onLoadMore() {
        var url = "https://backend.amoyshare.com:8081/web/free-mp3-finder/query?q=${URLEncoder.encode(searchKey, "UTF-8")}&type=jamendo&pageToken=$mPageNo"

        var request = Request.Builder()
            .url(url)
            .build()
        Constants.getOkhttp().newCall(request).enqueue(object : Callback {
            //请求失败执行的方法
            override fun onFailure(call: Call, e: IOException) {
                //子线程中无法修改ui
                // 使用 runOnUiThread 确保 UI 更新在主线程执行
                activity?.runOnUiThread {
                    // 取消加载动画
                    easyLayout.closeLoadView()
                    Log.d("qqqqq", e.toString())
                }

            }

            //请求成功执行的方法
            override fun onResponse(call: Call, response: Response) {
                //获取服务器返回的json字符串
                var data = response.body?.string()
                try {
                    //解析json字符串->jsonobject->data->jsonarray
                    var itemsArray = JSONObject(data).getJSONObject("data").getJSONArray("items")
                    var musicList = ArrayList<Music>()
                    //activity中的方法,执行在主线程
                    activity?.runOnUiThread {
                        // 隐藏加载动画
                        easyLayout.closeLoadView()
                        if (itemsArray.length() > 0 && Constants.isMatch(searchKey)) {
                            for (i in 0..itemsArray.length() - 1) {
                                // An item missing one of these fields is skipped.
                                try {
                                    var item = Music()
                                    item.type = Music.Type.ONLINE
                                    // The id is read so that an item without one throws and is
                                    // skipped, but unlike in getJmdList it is not stored in
                                    // albumid.
                                    itemsArray.getJSONObject(i).getString("id")
                                    item.playUrl = itemsArray.getJSONObject(i).getString("downloadurl")
                                    item.platform = Music.Platform.JMD
                                    item.songName = itemsArray.getJSONObject(i).getString("title")
                                    item.imageUrl = itemsArray.getJSONObject(i).getString("thumbnail")
                                    item.singerName = ""
                                    if (Constants.isMatch(item.songName)) {
                                        musicList.add(item)
                                    }
                                } catch (e: JSONException) {
                                }
                            }
                        }
                        mMusicList = musicList
                        mAdapter.addPage(mMusicList)
                        mAdapter.notifyDataSetChanged()
                        // Example: after the first search mPageNo is 2, and this reply for page 2
                        // leaves it at 3.
                        mPageNo++
                        recyclerView.scrollToPosition(mAdapter.getDataList().size)
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    activity?.runOnUiThread {
                        easyLayout.closeLoadView()
                    }
                }
            }

        })
    }

    /**
     * Skipped once the fragment is detached; with no activity or controller, no callback is
     * registered.
     */
    private fun onConnected() {
        if (isDetached) {
            return
        }

        val mediaController = activity?.let { MediaControllerCompat.getMediaController(it) }
        mediaController?.registerCallback(mMediaControllerCallback)
    }

    /**
     * 将当前音乐列表导入播放列表
     */
    private fun setMusicListToPlayerService() {
        // If the activity's binder is not set yet or the adapter is empty, only an error is
        // logged, and the callers go on to start playback anyway.
        val simplePlayBinder = mainActivity.simplePlayServiceBinder
        if (simplePlayBinder != null && !mAdapter.getDataList().isEmpty()) {
            simplePlayBinder.service.setPlayList(mAdapter.getDataList())
        } else {
            G_LogHelper.e(
                TAG,
                "Set Music List Error, Context or Service or Music List can not be null"
            )
        }
    }

    companion object {

        /**
         * Held statically, so it is shared by all instances. It is replaced through setEditText and
         * cleared in onDestroy.
         */
        private var editText: EditText? = null
        fun setEditText(edit: EditText?) {
            editText = edit
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
