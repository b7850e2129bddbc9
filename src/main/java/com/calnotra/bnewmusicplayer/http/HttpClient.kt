/*
 * Queries the KuGou mobile song search over HTTP and returns the parsed song list through a
 * callback. searchKuGouForList builds a GET request with browser-like headers and enqueues it on
 * the shared OkHttp client from Constants. It then parses the JSON reply into KuGouSearch objects.
 * Results and errors both arrive later through HttpCallbackFroKuGou, never as a return value.
 */
package com.calnotra.bnewmusicplayer.http

import com.calnotra.bnewmusicplayer.G_MyApplication
import com.calnotra.bnewmusicplayer.autil.Constants
import com.calnotra.bnewmusicplayer.autil.G_GsonUtils
import com.calnotra.bnewmusicplayer.autil.G_LogHelper
import com.calnotra.bnewmusicplayer.autil.G_ToastUtils
import com.calnotra.bnewmusicplayer.kugou.KuGouSearch
import com.google.gson.reflect.TypeToken
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException
import java.net.URLEncoder
import java.util.ArrayList

object HttpClient {

    private val TAG = G_LogHelper.makeLogTag(HttpClient::class.java)

    private val guid = 2345

    private var QQ_MUSIC_KEY = ""

    private val URL_KUGOU_LRC = "http://m.kugou.com/app/i/krc.php"

    /**
     * Failures pass the exception, and the shown code always passes null for the list.
     */
    interface HttpCallbackFroKuGou{
        fun onSucceed(entity: ArrayList<KuGouSearch>)
        fun onFailed(e: Exception, entity: ArrayList<KuGouSearch>?)
    }

    /**
     * page and pageSize go into the query unchecked, so their valid ranges are whatever the server
     * accepts.
     */
    fun searchKuGouForList(page: Int, pageSize: Int, keyword: String, callback: HttpCallbackFroKuGou) {
        // The keyword is URL-encoded into the query string.
        val request = Request.Builder()
                .url("http://mobilecdn.kugou.com/api/v3/search/song?keyword=${URLEncoder.encode(keyword, "UTF-8")}&page=$page&pagesize=$pageSize&format=json")
                .addHeader("referer", "http://m.kugou.com/v2/static/html/search.html")
                .addHeader("user-agent", "Mozilla/5.0 (iPhone; CPU iPhone OS 9_1 like Mac OS X) AppleWebKit/601.1.46 (KHTML, like Gecko) Version/9.0 Mobile/13B143 Safari/601.1")
                .build()
        try {
            // OkHttp calls these methods on its own worker thread, so callback implementations
            // must switch to the main thread before touching views.
            Constants.okhttp.newCall(request).enqueue(object: Callback{
                override fun onFailure(call: Call, e: IOException) {
                    callback.onFailed(e, null)
                }

                override fun onResponse(call: Call, response: Response) {
                    val searchbody =  response.body?.string()
                    try {
                        // Only the data.info array is parsed; a response without those keys, or
                        // that is not JSON, throws and is reported through onFailed.
                        val songs = G_GsonUtils
                                .fromJson<ArrayList<KuGouSearch>>(JSONObject(searchbody).getJSONObject("data").getJSONArray("info").toString(),
                                object : TypeToken<ArrayList<KuGouSearch?>?>() {})
                        // onSucceed runs inside the try, so an exception thrown by the caller's
                        // handler is also caught and reported again through onFailed.
                        callback.onSucceed(songs!!)
                    }catch (e: Exception){
                        e.printStackTrace()
                        callback.onFailed(e, null)
                    }
                }

            })
        }catch (e: IOException){
            e.printStackTrace()
            G_LogHelper.e(TAG, "getQqSearchList Error")
            G_ToastUtils.commonToast(G_MyApplication.mApplicationContext,"加载列表失败")
        }
    }

}
