/*
 * Splash screen that configures Bmob, fetches one VideoDownload record into
 * G_MyApplication.mFreeMusic, then moves on to G_MainActivity. The move is made from the query
 * callback on success and on failure, or from the catch block, so the splash is left whatever the
 * network result is. onCreate also records a first-use flag in the "setting" preferences and hides
 * one text view.
 */
package com.calnotra.bnewmusicplayer

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import cn.bmob.v3.Bmob
import cn.bmob.v3.BmobConfig
import cn.bmob.v3.BmobQuery
import cn.bmob.v3.exception.BmobException
import cn.bmob.v3.listener.QueryListener
import com.calnotra.bnewmusicplayer.autil.G_FileUtils
import com.calnotra.bnewmusicplayer.model.VideoDownload
import com.google.gson.Gson
import java.io.File

class G_SplashInitActivity : AppCompatActivity() {
    private val delayMillis = 3000L
    private var textView: TextView? = null
    private val bmobAppKey = "YOUR_BMOB_APPLICATION_ID"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.g_activity_splash)
        val config = BmobConfig.Builder(this)
                //设置appkey
                .setApplicationId(bmobAppKey)
                //请求超时时间
                .setConnectTimeout(5)
                .build()
        // Must run before bmobQueryData, whose query uses this configuration.
        Bmob.initialize(config)

        bmobQueryData()  //去bmob上获取服务器的数据

        // The catch block in bmobQueryData may already have called startShownActivity, but finish
        // does not end this onCreate, so these two steps still run.
        isNewlyDownloaded()  //判断是否是新下载的安装包
        initGoneView()  //设置文本为不可见
    }

    override fun onStart() {
        super.onStart()

    }

    private fun startShownActivity() {

        startActivity(Intent(this, G_MainActivity::class.java))
        // Finishing removes the splash from the back stack, so pressing back on the main screen
        // does not return here.
        finish()
    }

    /**
     * 初始化
     */
    private fun initGoneView() {
        textView = findViewById(R.id.g_tv_vip_kg_majia_gone)
        textView!!.visibility = View.GONE

    }

    /**
     * Returns false for every key, back included, so no key is marked as handled here.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {

        return when (keyCode) {
            KeyEvent.KEYCODE_BACK -> false
            else -> false
        }
    }

    /**
     * 查询数据
     */
    private fun bmobQueryData() {
        val bmobQuery = BmobQuery<VideoDownload>()

        // 用此方法可以根据objectId来获取对象。
        try {
            bmobQuery.getObject("Vg0wZ33D", object : QueryListener<VideoDownload>() {
                // Expression body: each branch logs and then calls startShownActivity. A
                // successful reply with a null object leaves the previous mFreeMusic in place.
                override fun done(videoDownload: VideoDownload?, e: BmobException?) = if (e == null) {
                    Log.d("BmobQuery", "获取bmob数据成功")
                    Log.i("Bmob", Gson().toJson(videoDownload))
                    if (videoDownload != null) {
                        G_MyApplication.mFreeMusic = videoDownload
                    }
                    startShownActivity()
                } else {
                    Log.d("BmobQuery：", "失败" + e.message + e.errorCode + G_MyApplication.mFreeMusic.showAD)
                    startShownActivity()
                }
            })
        } catch (e: Exception) {
            Log.e("查询失败：", "失败" + e.message + G_MyApplication.mFreeMusic.showAD)
            startShownActivity()
        }

    }

    /**
     * 判断是否是新下载的，判断标记
     */
    private fun isNewlyDownloaded() {
        val preferences = getSharedPreferences("setting", Context.MODE_PRIVATE)
        val isNewlyDownloaded = preferences.getBoolean("isNewlyDownloaded",
                false)
        // The flag is set to true only if it is still false and the base directory is missing;
        // once it is true, this check is skipped. For example, a fresh install with no folder
        // stores true, while an existing folder leaves the flag false, so the check repeats on
        // every launch.
        if (!isNewlyDownloaded) {  //是否第一次使用软件,即首次是否使用软件
            val folder = G_FileUtils.getBaseDirectory()
            val openfile = File(folder)
            if (!openfile.exists()) {
                val editor = getSharedPreferences("setting", Context.MODE_PRIVATE)
                        .edit()
                editor.putBoolean("isNewlyDownloaded", true)
                editor.apply()
            }
        }
    }
}
