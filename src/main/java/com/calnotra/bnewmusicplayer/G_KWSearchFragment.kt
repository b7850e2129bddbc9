/*
 * Searches songs over HTTP by keyword, turns each JSON result page into Music rows for a
 * RecyclerView, and lets the user play or download them. A search reads its query from the shared
 * companion EditText and requests page 0; each load-more at the end of the list requests the next
 * page from the stored searchKey and mPageNo. Tapping a row, or a download icon on a row with no
 * stream URL, first asks a lookup endpoint for the song's URL. The song is then played by handing
 * the whole adapter list to the activity's playback service, or downloaded by passing the URL,
 * artistName and songName fields to the download service binder. Both services are started and
 * bound in onCreate and unbound in onDestroy, and every network callback posts its view changes
 * back to the UI thread.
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
import com.calnotra.bnewmusicplayer.kugou.KuGouSearch
import com.calnotra.bnewmusicplayer.model.Music

import java.io.IOException
import java.net.URLEncoder
import java.util.regex.Pattern

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.json.JSONException
import org.json.JSONObject

/**
 * Besides being the screen, the fragment is its own listener for the media player's prepare event,
 * the refresh layout's load-more event and the adapter's row and icon clicks; the adapter
 * listeners are attached in onResume.
 */
class G_KWSearchFragment : Fragment(), MediaPlayer.OnPreparedListener,
    EasyRefreshLayout.EasyEvent, G_MyMusicRecyclerViewAdapter.OnItemClickListener,
    G_OnMusicListItemSubItemClickListener {
    val TAG = G_LogHelper.makeLogTag(G_KWSearchFragment::class.java)
    internal lateinit var recyclerView: RecyclerView
    internal lateinit var easyLayout: EasyRefreshLayout
    private lateinit var viewManager: RecyclerView.LayoutManager
    internal var searchLoading: ProgressBar? = null
    private lateinit var ivRvPlaceholder: FrameLayout
    internal lateinit var noresult: ImageView
    private lateinit var tvLoadingTip: TextView
    /**
     * Kept after a search so that onLoadMore can repeat the same query for the following pages.
     */
    internal var searchKey: String = ""
    private lateinit var mAdapter: G_MyMusicRecyclerViewAdapter
    private lateinit var searchEditText: EditText
    private lateinit var searchButton: Button
    private val mQQList = ArrayList<Qq>()
    private val mKuGouSearch = ArrayList<KuGouSearch>()
    /**
     * Replaced by the parsed list of each page; the rows on screen are whatever the adapter holds
     * after addAll or addPage.
     */
    internal var mMusicList: ArrayList<Music> = ArrayList()
    /**
     * Stays 0, so every new search starts from the first result page.
     */
    private var initPageNo: Int = 0
    /**
     * Index of the next page to ask for; it is set only when a page response is parsed, not when
     * the request is sent.
     */
    internal var mPageNo = 0
    internal lateinit var mainActivity: G_MainActivity
    internal var musicInfo: Music? = null

    private var playUrl = ""
    private var QQ_MUSIC_KEY = ""
    /**
     * startDownloadMusic reads downloadUrl, artistName and songName from these fields, so callers
     * set all three before calling it.
     */
    internal var downloadUrl: String? = ""
    private var artistName: String? = ""
    private var songName: String? = ""

    /**
     * Null until the download service connects; a download started before then does nothing,
     * through the safe call in startDownloadMusic.
     */
    private var downloadMusicBinder: G_DownloadMusicService.DownloadMusicBinder? = null
    private var mMediaFragmentListener: MediaFragmentListener? = null
    /**
     * Sent as the rn parameter, so each request asks for at most 20 results.
     */
    private var mPageSize = 20
    private var mNextPageToken: String = ""
    private val okHttpClient = OkHttpClient()
    private var adDenominator = G_MyApplication.mFreeMusic.popupProbability
    private var mMusicPlatform = ""

    //下载服务绑定
    private val serviceConnection = object : ServiceConnection {
        override fun onServiceDisconnected(name: ComponentName) {}

        override fun onServiceConnected(name: ComponentName, binder: IBinder) {
            downloadMusicBinder = binder as G_DownloadMusicService.DownloadMusicBinder
        }
    }

    //播放服务绑定
    private var simplePlayBinder: G_SimpleBackgroundPlayService.SimplePlayBinder? = null
    private val playServiceConnection = object : ServiceConnection {
        override fun onServiceDisconnected(name: ComponentName?) {

        }

        override fun onServiceConnected(name: ComponentName, binder: IBinder) {
            simplePlayBinder = binder as G_SimpleBackgroundPlayService.SimplePlayBinder
        }
    }

    /**
     * The adapter wraps mMusicList before any view exists, so onCreateView can attach it at once;
     * the services started here are the ones unbound in onDestroy.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewManager = LinearLayoutManager(context)
        mAdapter = G_MyMusicRecyclerViewAdapter(mMusicList)
        mAdapter.notifyDataSetChanged()
        startDownloadMusicService()
        startSimpleBackgroundPlayService()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // One layout holds the search box, the result list, the empty placeholder, the no-result
        // image and the loading spinner, and the search flow switches their visibility.
        val root = inflater.inflate(R.layout.g_fragment_qq_list, container, false)
        searchEditText = root.findViewById(R.id.et_search_qq)
        searchButton = root.findViewById(R.id.btn_search_qq)
        ivRvPlaceholder = root.findViewById(R.id.rv_placeholder)
        noresult = root.findViewById(R.id.bg_norusult)
        tvLoadingTip = root.findViewById(R.id.tv_tip)
        searchLoading = root.findViewById(R.id.pb_search_loading)
        // Hidden until a search starts; startSearch shows it and the response or failure handlers
        // hide it again.
        searchLoading?.visibility = View.GONE
        //设置搜索键
        searchButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                startSearch()
            }
        })
        easyLayout = root.findViewById(R.id.easyLayout)
        // Only load-more is enabled, so onRefreshing stays empty and the bottom of the list drives
        // paging through onLoadMore.
        easyLayout.setEnablePullToRefresh(false)
        easyLayout.setLoadMoreModel(LoadModel.COMMON_MODEL)
        easyLayout.addEasyEvent(this)
        recyclerView = root.findViewById<RecyclerView>(R.id.list).apply {
            setHasFixedSize(true)
            layoutManager = viewManager
            adapter = mAdapter
        }
        return root
    }

    companion object {
        /**
         * Held statically, so it is shared by every instance of this fragment; onDestroy clears it
         * to drop the reference to its view.
         */
        private var editText: EditText? = null
        fun setEditText(editText: EditText) {
            this.editText=editText
        }
    }
    /**
     * With the text "hello", hides the placeholder and results, shows the spinner and requests
     * page 0 with 20 rows; a blank query returns with no change to the views.
     */
    fun startSearch() {
        // The text is read from the EditText kept in the companion object, which has to be set
        // through setEditText before the search button is used; unset, the query is empty.
        searchKey = editText?.text?.toString() ?: ""
        if (searchKey == "") {
            return
        } else {
            // The spinner is shown only when one of these three views was visible; while a search
            // is already loading they are all gone, so a second tap just sends another request.
            if (ivRvPlaceholder.visibility == View.VISIBLE || recyclerView.visibility == View.VISIBLE || noresult.visibility == View.VISIBLE) {
                ivRvPlaceholder.visibility = View.GONE
                recyclerView.visibility = View.GONE
                searchLoading?.visibility = View.VISIBLE
            }
            if (noresult.visibility == View.VISIBLE) {
                noresult.visibility = View.GONE
            }
            // This request does not reset mPageNo; the response does, setting it to 1 once page 0
            // has been parsed.
            getKuWoList(searchKey, initPageNo, mPageSize)
        }
    }

    override fun onStart() {
        super.onStart()
        // Only when the activity's media browser is already connected does the fragment register
        // for controller callbacks here.
        val mediaBrowser = mMediaFragmentListener?.mediaBrowser
        if (mediaBrowser != null && mediaBrowser.isConnected) {
            onConnected()
        }
    }

    override fun onResume() {
        super.onResume()
        mAdapter.setOnItemClickListener(this)
        mAdapter.setOnSubIconClickListener(this)
    }


    /**
     * Pairs with the registration in onConnected, so controller callbacks stop while the fragment
     * is not visible.
     */
    override fun onStop() {
        super.onStop()
        val controllerCompat = activity?.let { MediaControllerCompat.getMediaController(it) }
        controllerCompat?.unregisterCallback(mMediaControllerCallback)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throws ClassCastException if the fragment is attached to any activity other than
        // G_MainActivity, which playback and the service binder are reached through.
        mainActivity = context as G_MainActivity
    }

    override fun onDetach() {
        super.onDetach()
        mMediaFragmentListener = null
    }


    interface MediaFragmentListener : G_MediaBrowserProvider

    /**
     * The download dialog is dismissed before the unbind, while the binder can still reach the
     * service.
     */
    override fun onDestroy() {
        //activity销毁时关闭下载对话框
        if (downloadMusicBinder != null) {
            if (downloadMusicBinder!!.service.isDialogShowing()) {
                downloadMusicBinder!!.service.dismissDialogWhenActivityDestroy()
            }
        }
        //解绑下载服务
        activity?.unbindService(serviceConnection)
        //解绑播放服务
        activity?.unbindService(playServiceConnection)
        editText = null
        val downloadIntent = Intent(activity, G_DownloadMusicService::class.java)
        // Only the download service is stopped; the playback service is just unbound, so its
        // playback can go on after this fragment is gone.
        activity?.stopService(downloadIntent)
        super.onDestroy()
    }

    private fun getKuWoList(kw: String, pageNo: Int, pageSize: Int) {
        // The keyword is URL-encoded, pn carries the page index and rn the page size; for pageNo 0
        // and pageSize 20 the query has pn=0 and rn=20.
        val url =
            "http://search.kuwo.cn/r.s?client=kt&all=" + URLEncoder.encode(kw, "UTF-8") + "&pn=" + pageNo + "&rn=" + pageSize + "&uid=221260053&ver=kwplayer_ar_99.99.99.99&vipver=1&ft=music&cluster=0&strategy=2012&encoding=utf8&rformat=json&vermerge=1&mobi=1"
        val request = Request.Builder().url(url).build()
        // OkHttp runs both callbacks on a background thread, so every view change is posted with
        // runOnUiThread; once the fragment has no activity those updates are dropped.
        Constants.okhttp.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                activity?.runOnUiThread(object : Runnable {
                    override fun run() {
                        // On a network failure the spinner is hidden and the no-result image is
                        // shown, as when a search finds nothing.
                        searchLoading?.visibility = View.GONE
                        recyclerView.visibility = View.GONE
                        noresult.visibility = View.VISIBLE
                    }
                })
                Log.d("qqqqq", e.toString())
            }

            override fun onResponse(call: Call, response: Response) {

                val json = response.body?.string()
                try {
                    // A missing or malformed body, or a missing "abslist" key, throws
                    // JSONException here; the catch below then ends the loading as on no result.
                    val jsonObject = JSONObject(json)
                    val jsonArray = jsonObject.getJSONArray("abslist")
                    val list = ArrayList<Music>()
                    // Parsing the rows happens inside this UI runnable, so the views are updated
                    // in the same pass once the list is built.
                    activity?.runOnUiThread(object : Runnable {
                        override fun run() {
                            searchLoading?.visibility = View.GONE
                            recyclerView.visibility = View.VISIBLE
                            if (jsonArray != null) {
                                if (jsonArray.length() > 0) {
                                    // When Constants.isMatch rejects the query, no rows are
                                    // parsed, the no-result image is shown and an empty list goes
                                    // to the adapter.
                                    if (Constants.isMatch(kw)) {
                                        for (i in 0..jsonArray.length() - 1) {
                                            val music = Music()
                                            music.type = Music.Type.ONLINE
                                            // A row with a missing field or a non-numeric
                                            // duration is skipped; the rest of the page shows.
                                            try {
                                                val item = jsonArray.getJSONObject(i)

                                                //拼接url参数和rid参数如下：https://www.kuwo.cn/url?format=mp3&rid=MUSIC_3046503&response=url&type=convert_url3&br=128kmp3&from=web&t=1510026830758&reqId=81180830-be70-11e7-8168-b384df1e8218&
                                                val musicRid = item.getString("MUSICRID")
                                                // Every non-digit is removed from MUSICRID, so
                                                // "MUSIC_3046503" becomes "3046503", the id that the
                                                // lookup URL in onItemClick and onDownIconClick is
                                                // built from.
                                                val p = Pattern.compile("\\D")
                                                val m = p.matcher(musicRid)
                                                music.songmid = m.replaceAll("").trim()
                                                music.platform = Music.Platform.KW
                                                music.songName = item.getString("SONGNAME")
                                                music.singerName = item.getString("ARTIST")
                                                // DURATION arrives as a string; a value such as
                                                // "245" becomes 245, and a non-numeric one skips the
                                                // row.
                                                music.duration = item.getString("DURATION").toInt()
                                                music.albumid = item.getString("MVPIC")
                                            } catch (e: JSONException) {
                                                continue
                                            } catch (e: NumberFormatException) {
                                                continue
                                            }
                                            // Rows that parsed are still dropped unless
                                            // Constants.isMatch accepts the song name and
                                            // Constants.isMatchSinger accepts the artist.
                                            if (Constants.isMatch(music.songName) && Constants.isMatchSinger(
                                                    music.singerName
                                                )
                                            ) {

                                                list.add(music)
                                            }
                                        }
                                    } else {
                                        noresult.visibility = View.VISIBLE
                                    }
                                }
                            }
                            mMusicList = list
                            // A first search passes its page through addAll, while onLoadMore
                            // passes later pages through addPage.
                            mAdapter.addAll(mMusicList)
                            mAdapter.notifyDataSetChanged()
                            // onLoadMore then requests the page after the one just shown.
                            mPageNo = pageNo + 1
                            // The list is scrolled back to the top so the new search results start
                            // from their first row.
                            recyclerView.scrollToPosition(0)
                        }
                    })

                } catch (e: JSONException) {
                    e.printStackTrace()
                    activity?.runOnUiThread(object : Runnable {
                        override fun run() {
                            searchLoading?.visibility = View.GONE
                            noresult.visibility = View.VISIBLE
                        }
                    })
                }

            }
        })

    }

    //加载模式
    override fun onRefreshing() {

    }

    /**
     * Starts playback as soon as the player given to this listener finishes preparing.
     */
    override fun onPrepared(mp: MediaPlayer) {
        mp.start()
    }

    //下载服务的启动，通过绑定，就能使Activity和service方便通信
    private fun startDownloadMusicService() {
        val intent = Intent(context, G_DownloadMusicService::class.java)
        context?.startService(intent)//启动服务
        context?.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)//绑定
    }

    /**
     * Downloads from the downloadUrl, artistName and songName fields; nothing happens while
     * downloadUrl or songName is null, and artistName must not be null then.
     */
    fun startDownloadMusic(music: Music, extension: String?) {
        if (downloadUrl != null && songName != null) {

            val act = activity as AppCompatActivity
            downloadMusicBinder?.startDownload(downloadUrl!!, artistName!!, songName!!, extension, act, null)

        }
    }

    //权限被拒绝时提示并关闭页面
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            1 -> {
                if (grantResults.isNotEmpty() && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(context, "Rejecting the necessary permissions, app will not work", Toast.LENGTH_SHORT)
                        .show()
                    activity?.finish()
                }
            }
        }
    }

    /**
     * Started and bound through the host activity, with the binder delivered to
     * playServiceConnection.
     */
    private fun startSimpleBackgroundPlayService() {

        val intent = Intent(context, G_SimpleBackgroundPlayService::class.java)
        activity?.startService(intent)
        activity?.bindService(intent, playServiceConnection, Context.BIND_AUTO_CREATE)
    }

    /**
     * Throws on a null music; otherwise it shows the ad and a loading toast, stores the row's
     * artist and title for a later download, then looks up the stream URL.
     */
    override fun onItemClick(music: Music?) {
        //播放设置
        Constants.showAd()
        Toast.makeText(context, "Loading Song", Toast.LENGTH_SHORT).show()
        artistName = music!!.singerName
        songName = music.songName
        val lookupUrl =
            "https://www.kuwo.cn/url?format=mp3&rid=" + music.songmid + "&response=url&type=convert_url3&br=128kmp3&from=web&t=1575964755748&reqId=f5f45551-1b22-11ea-9621-9fa471ffaaa8"
        val request = Request
            .Builder()
            .url(lookupUrl)//url为拼接好的url
            .build()
        val client = Constants.okhttp
        val call = client.newCall(request)
        call.enqueue(object : Callback {
            // On a network failure the row is left with an empty playUrl and a retry toast is
            // posted to the UI thread.
            override fun onFailure(call: Call, e: IOException) {
                music.playUrl = ""
                showRetryToast()
            }

            override fun onResponse(call: Call, response: Response) {
                // The body is read on the background thread; the JSON is parsed later inside the
                // UI runnable.
                val json = response.body!!.string()
                activity?.runOnUiThread(object : Runnable {
                    override fun run() {
                        try {
                            val jsonObject = JSONObject(json)
                            // A reply without a "url" key throws JSONException, which clears
                            // playUrl and shows the song-not-found toast.
                            val url = jsonObject.getString("url")
                            music.playUrl = url
                            downloadUrl = music.playUrl
                            if (null != music) {
                                downloadUrl = music.playUrl
                                // The whole list goes to the playback service before start, and
                                // the index comes from indexOf, which is -1 when the row is no
                                // longer in the adapter list.
                                setMusicListToPlayerService()
                                mainActivity.start(music, mAdapter.dataList.indexOf(music))
                            }
                        } catch (e: JSONException) {

                            music.playUrl = ""
                            showNoSongToast()
                        }
                    }

                })
            }
        })
    }


    /**
     * These toast helpers post to the UI thread, so the OkHttp callbacks can call them directly.
     */
    fun showDownloadStartedToast() {
        activity?.runOnUiThread(object : Runnable {
            override fun run() {
                G_ToastUtils.commonToast(activity, "Start download")
            }

        })
    }

    fun showRetryToast() {
        activity?.runOnUiThread(object : Runnable {
            override fun run() {
                G_ToastUtils.commonToast(activity, "Please try again")
            }

        })
    }

    fun showNoSongToast() {
        activity?.runOnUiThread(object : Runnable {
            override fun run() {
                G_ToastUtils.commonToast(activity, "Song does not exist")
            }

        })
    }


    //点击播放图标时，把列表交给播放服务并开始播放
    override fun onPlayIconClick(v: View, position: Int) {
        //过滤快速重复点击
        if (!G_ClickDurationUtil.isFastDoubleClick()) {
            //播放设置
            Constants.showAd()
            setMusicListToPlayerService()
            mainActivity.start(mAdapter.dataList.get(position), position)
        }
    }

    //下载图标的监听器
    //播放设置
    override fun onDownIconClick(v: View, position: Int) {
        // The current list is also handed to the playback service here, before the download
        // starts.
        setMusicListToPlayerService()
        Constants.showAd()
        musicInfo = mAdapter.dataList.get(position)
        artistName = musicInfo!!.singerName
        songName = musicInfo!!.songName
        //没有播放地址时先请求地址，否则直接下载

        if (musicInfo?.playUrl.isNullOrBlank()) {
            // The reply stores its url on, and downloads, the song tapped for it, even when
            // another row is tapped before it arrives.
            val music = musicInfo!!
            val lookupUrl =
                "https://www.kuwo.cn/url?format=mp3&rid=" + musicInfo!!.songmid + "&response=url&type=convert_url3&br=128kmp3&from=web&t=1575964755748&reqId=f5f45551-1b22-11ea-9621-9fa471ffaaa8"
            val request = Request
                .Builder()
                .url(lookupUrl)//url为拼接好的url
                .build()
            val client = Constants.okhttp
            val call = client.newCall(request)
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {

                    showRetryToast()
                }

                override fun onResponse(call: Call, response: Response) {

                    val json = response.body!!.string()
                    // UI thread
                    activity?.runOnUiThread(object : Runnable {
                        override fun run() {
                            try {
                                val jsonObject = JSONObject(json)
                                val url = jsonObject.getString("url")

                                // The captured song refills all three shared fields before
                                // startDownloadMusic reads them, because another tap may have
                                // changed them meanwhile.
                                music.playUrl = url
                                downloadUrl = music.playUrl
                                artistName = music.singerName
                                songName = music.songName
                                startDownloadMusic(music, ".mp3")
                                showDownloadStartedToast()
                            } catch (e: JSONException) {
                                showNoSongToast()
                            }
                        }
                    })
                }
            })
        } else {
            // With a stored URL, the download starts at once from the fields set above.
            downloadUrl = musicInfo!!.playUrl
            startDownloadMusic(mAdapter.dataList.get(position), ".mp3")
            showDownloadStartedToast()
        }
    }

    /**
     * Requests page mPageNo for the saved searchKey; every outcome closes the load-more view, and
     * unlike a search it shows no spinner and no no-result image.
     */
    override fun onLoadMore() {

        val url =
            "http://search.kuwo.cn/r.s?client=kt&all=" + URLEncoder.encode(searchKey, "UTF-8") + "&pn=" + mPageNo + "&rn=" + mPageSize + "&uid=221260053&ver=kwplayer_ar_99.99.99.99&vipver=1&ft=music&cluster=0&strategy=2012&encoding=utf8&rformat=json&vermerge=1&mobi=1"
        val request = Request.Builder().url(url).build()
        Constants.okhttp.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                activity?.runOnUiThread(object : Runnable {
                    override fun run() {
                        easyLayout.closeLoadView()
                        Log.d("qqqqq", e.toString())
                    }
                })
            }

            override fun onResponse(call: Call, response: Response) {

                val json = response.body?.string()
                try {
                    val jsonObject = JSONObject(json)
                    val jsonArray = jsonObject.getJSONArray("abslist")

                    val list = ArrayList<Music>()
                    activity?.runOnUiThread(object : Runnable {
                        override fun run() {
                            easyLayout.closeLoadView()
                            if (jsonArray != null) {
                                if (jsonArray.length() > 0) {
                                    // A query rejected by Constants.isMatch still yields an empty
                                    // page, so mPageNo advances all the same.
                                    if (Constants.isMatch(searchKey)) {
                                        for (i in 0..jsonArray.length() - 1) {
                                            val music = Music()
                                            music.type = Music.Type.ONLINE
                                            try {
                                                val item = jsonArray.getJSONObject(i)
                                                music.platform = Music.Platform.KW
                                                val musicRid = item.getString("MUSICRID")
                                                val p = Pattern.compile("\\D")
                                                val m = p.matcher(musicRid)
                                                music.songmid = m.replaceAll("").trim()
                                                Log.e("", music.songmid)
                                                music.songName = item.getString("SONGNAME")
                                                music.singerName = item.getString("ARTIST")
                                                music.duration = item.getString("DURATION").toInt()
                                                music.albumid = item.getString("MVPIC")
                                            } catch (e: JSONException) {
                                                continue
                                            } catch (e: NumberFormatException) {
                                                continue
                                            }
                                            if (Constants.isMatch(music.songName) && Constants.isMatchSinger(
                                                    music.singerName
                                                )
                                            ) {

                                                list.add(music)
                                            }
                                        }
                                    }
                                }
                            }

                            mMusicList = list
                            // Later pages go to the adapter through addPage, not addAll as for the
                            // first search.
                            mAdapter.addPage(mMusicList)
                            mAdapter.notifyDataSetChanged()
                            // After a search has set mPageNo to 1, successive loads ask for pn=1,
                            // then pn=2, and so on.
                            mPageNo += 1
                            // Scrolls to the position equal to the list size, toward the rows just
                            // added.
                            recyclerView.scrollToPosition(mAdapter.dataList.size)
                        }
                    })

                } catch (e: JSONException) {
                    e.printStackTrace()
                    activity?.runOnUiThread(object : Runnable {
                        override fun run() {
                            easyLayout.closeLoadView()
                        }
                    })
                }
            }

        })

    }

    /**
     * Registers for controller callbacks only while the fragment is still attached, so a detached
     * fragment gets no list redraws.
     */
    private fun onConnected() {
        if (isDetached) {
            return
        }
        val controllerCompat = activity?.let { MediaControllerCompat.getMediaController(it) }
        controllerCompat?.registerCallback(mMediaControllerCallback)
    }

    //把当前列表交给后台播放服务
    fun setMusicListToPlayerService() {
        if (null != mainActivity.simplePlayServiceBinder && !mAdapter.dataList.isEmpty()) {
            mainActivity.simplePlayServiceBinder!!.service.playList = mAdapter.dataList
        } else {
            G_LogHelper.e(TAG, "Set Music List Error, Context or Service or Music List can not be null")
        }
    }

    //回调函数
    private val mMediaControllerCallback = object : MediaControllerCompat.Callback() {

        override fun onMetadataChanged(metadata: MediaMetadataCompat?) {
            super.onMetadataChanged(metadata)
            if (null == metadata) {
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

    override fun onDestroyView() {
        super.onDestroyView()
    }


}
