/*
 * Holds process-wide state for the player and sets up analytics, cover loading and multidex when
 * the process starts. The companion object keeps the application context, the download binder, the
 * playback service, the play mode and the remote settings object mFreeMusic, which other screens
 * read or replace. mApplicationContext is set in onCreate, so the interstitial ad getter must not
 * be used before then.
 */
package com.calnotra.bnewmusicplayer

import android.app.Application
import android.content.Context
import android.support.multidex.MultiDex
import android.util.Log
import com.calnotra.bnewmusicplayer.adownload.G_DownloadMusicService
import com.calnotra.bnewmusicplayer.aplayback.G_PlayMode
import com.calnotra.bnewmusicplayer.aplayview.G_CoverLoader
import com.calnotra.bnewmusicplayer.model.VideoDownload
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.umeng.commonsdk.UMConfigure

class G_MyApplication : Application() {

    companion object {
        /**
         * Only this class can assign it, in onCreate; it is null until the application has been
         * created.
         */
        var mApplicationContext: Context? = null
            private set
        val CHANNEL_ID = "com.calnotra.bnewmusicplayer"
        var downloadMusicBinder: G_DownloadMusicService.DownloadMusicBinder? = null
        var simpleBackgroundPlayService: G_SimpleBackgroundPlayService? = null
        private var mInterstitialAd: InterstitialAd? = null
        var playMode=G_PlayMode.QUEUE
        /**
         * Starts as an empty VideoDownload, so flags such as showAD and feedbackProbability keep
         * their defaults until G_SplashInitActivity stores a query result here.
         */
        var mFreeMusic = VideoDownload()   //来自bmob的真实数据


        /**
         * Built once, on first access; the second null check inside the lock stops two threads
         * that arrive together from each building an ad. The getter itself never calls loadAd.
         */
        val interstitialAd: InterstitialAd
            get() {
                if (mInterstitialAd == null) {
                    synchronized(InterstitialAd::class.java) {
                        if (mInterstitialAd == null) {
                            mInterstitialAd = InterstitialAd(mApplicationContext)
                            mInterstitialAd!!.adUnitId = "YOUR_ADMOB_AD_UNIT_ID"
                            mInterstitialAd!!.adListener = object : AdListener() {
                                override fun onAdLoaded() {
                                    Log.d("AdMobTestLifecycle", "onAdLoaded")
                                }

                                override fun onAdFailedToLoad(i: Int) {
                                    Log.e("AdMobTestError", i.toString())
                                }

                                override fun onAdOpened() {

                                }

                                override fun onAdLeftApplication() {
                                    // This and onAdClosed queue the next ad so one is ready for
                                    // the following show, but only while showAD is true.
                                    if (mFreeMusic.showAD) {
                                        mInterstitialAd!!.loadAd(AdRequest.Builder().build())
                                    }
                                }

                                override fun onAdClosed() {
                                    super.onAdClosed()
                                    if (mFreeMusic.showAD) {
                                        mInterstitialAd!!.loadAd(AdRequest.Builder().build())
                                    }
                                }
                            }
                        }
                    }
                }

                return mInterstitialAd!!
            }
    }

    override fun onCreate() {
        super.onCreate()
        mApplicationContext = applicationContext

        UMConfigure.init(this, "YOUR_UMENG_APP_KEY",
                "GooglePlay", UMConfigure.DEVICE_TYPE_PHONE, null)
        G_CoverLoader.getInstance().init(applicationContext)
    }

    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
        // Installed here rather than in onCreate so classes in secondary dex files can be loaded
        // by the time onCreate runs.
        MultiDex.install(this)
    }

}
