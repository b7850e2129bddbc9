/*
 * Acts as the app's home screen, hosting a ViewPager fed by a fragment list, a bottom navigation
 * bar and a side drawer whose items open feedback, downloads, sharing or a Play Store page.
 * onCreate creates two notification channels, starts and binds the download service, wires the
 * navigation, asks for storage permission, may show update and feedback dialogs, and finally
 * starts the ad SDKs chosen by G_MyApplication.mFreeMusic.AdSelect. The settings object
 * G_MyApplication.mFreeMusic is read throughout to decide which tabs, menu items, dialogs and ads
 * appear. Registered in onResume as the player's G_MediaPlayerPlayBack listener, it turns
 * downloadCurrentMusic requests into downloadMusic and then startDownloadMusic calls on the
 * download binder, whose binding onDestroy releases.
 */
package com.calnotra.bnewmusicplayer

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.support.design.widget.BottomNavigationView
import android.support.design.widget.NavigationView
import android.support.v4.app.ActivityCompat
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewPager
import android.support.v4.widget.DrawerLayout
import android.support.v7.widget.Toolbar
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.calnotra.bnewmusicplayer.adownload.G_DownloadMusicService
import com.calnotra.bnewmusicplayer.adownload.G_MyDownloadActivity
import com.calnotra.bnewmusicplayer.afeedback.G_FeedbackActivity
import com.calnotra.bnewmusicplayer.afeedback.G_FeedbackDialogFragment
import com.calnotra.bnewmusicplayer.amyfreemp3s.G_MyFreeMp3sFragment
import com.calnotra.bnewmusicplayer.amyfreemp3s.g_MyWebDownloadActivity
import com.calnotra.bnewmusicplayer.aplayback.amediaplayerplayback.G_MediaPlayerPlayBack
import com.calnotra.bnewmusicplayer.asearch.G_SearchMusicFragment
import com.calnotra.bnewmusicplayer.aui.amediaplaerui.G_BaseMusicMediaPlayerActivity
import com.calnotra.bnewmusicplayer.autil.BarUtils
import com.calnotra.bnewmusicplayer.autil.Constants
import com.calnotra.bnewmusicplayer.autil.G_AppUpdateDialogHelper
import com.calnotra.bnewmusicplayer.autil.G_GooglePlayUtils
import com.calnotra.bnewmusicplayer.autil.G_LogHelper
import com.calnotra.bnewmusicplayer.autil.G_PreferencesUtils
import com.calnotra.bnewmusicplayer.autil.G_ProbabilityGenerateUtil
import com.calnotra.bnewmusicplayer.autil.G_ToastUtils
import com.calnotra.bnewmusicplayer.model.Music
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.MobileAds
import com.gyf.barlibrary.ImmersionBar
import com.umeng.analytics.MobclickAgent
import com.unity3d.ads.IUnityAdsListener
import com.unity3d.ads.UnityAds

class G_MainActivity : G_BaseMusicMediaPlayerActivity(), ViewPager.OnPageChangeListener, G_MediaPlayerPlayBack {
    private var TAG = G_LogHelper.makeLogTag(G_MainActivity::class.java)

    private val SEARCH_QQ_FRAGMENT = "SEARCH_QQ_FRAGMENT"
    private val SEARCH_WEB_FRAGMENT = "SEARCH_WEB_FRAGMENT"
    private var myFreeMp3sFragment: G_MyFreeMp3sFragment = G_MyFreeMp3sFragment()
    private var searchMusicFragment: G_SearchMusicFragment = G_SearchMusicFragment()
    private var mainFragment: G_MainFragment = G_MainFragment()
    private lateinit var viewPager:ViewPager

    private lateinit var mBottomNavigationView: BottomNavigationView
    /**
     * Bottom-bar item last checked by onPageSelected; it stays null until the pager first reports
     * a selected page.
     */
    private var menuItem: MenuItem? = null

    private lateinit var mDrawerLayout: DrawerLayout
    private lateinit var mNavigationVIew: NavigationView

    private lateinit var ivNavMenu: ImageView
    private lateinit var ivdownload: ImageButton
    private lateinit var title: TextView

    /**
     * Order matters here: the download channel is created before the download service is started,
     * and the views each listener touches are looked up before those listeners are attached.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.g_activity_main)
        createNotificationChannel()

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        // An empty toolbar title leaves the custom iv_title TextView as the only visible heading.
        toolbar.title = ""
        setSupportActionBar(toolbar)

        initNotificationChannel()

        title = findViewById<TextView>(R.id.iv_title)

        val fragmentList = ArrayList<Fragment>()

        fragmentList.add(mainFragment)
        // Starting the service this early gives its binder the most time to arrive before the user
        // asks for a download; onDestroy releases this binding.
        startDownloadMusicService()

        BarUtils.setStatusBarLightMode(this, Constants.isLightMode)


        //设置配置器
        val adapter = G_BottomViewFragmentAdapter(supportFragmentManager, fragmentList)

        //把配置器加载到viewpager
        viewPager = findViewById<ViewPager>(R.id.viewpager)
        viewPager.adapter = adapter
        // The activity listens to page changes itself so onPageSelected can keep the bottom bar in
        // step with swipes.
        viewPager.addOnPageChangeListener(this)

        mBottomNavigationView = findViewById<BottomNavigationView>(R.id.bottom_nav)

        //底部导航栏的点击事件
        mBottomNavigationView.setOnNavigationItemSelectedListener(object : BottomNavigationView.OnNavigationItemSelectedListener {
            override fun onNavigationItemSelected(item: MenuItem): Boolean {
                when (item.itemId) {
                    R.id.bottom_tab_nav_qq_search -> {
                        // Each tab is refused (false, so the item is not shown selected) while the
                        // pager holds fewer than two pages, which keeps setCurrentItem from aiming
                        // at a page that does not exist.
                        if (fragmentList.size < 2) return false
                        viewPager.setCurrentItem(0)
                        return true
                    }

                    R.id.bottom_tab_nav_web_search -> {
                        if (fragmentList.size < 2) return false

                        viewPager.setCurrentItem(1)

                        return true
                    }

                    R.id.bottom_tab_nav_vip_app -> {
                        if (fragmentList.size < 2) return false

                        // A null or blank vipID refuses the tab; otherwise the tab opens the Play
                        // Store page for that id instead of switching pages.
                        if (G_MyApplication.mFreeMusic.vipID == null || G_MyApplication.mFreeMusic.vipID.isNullOrBlank()) {
                            return false
                        } else {
                            G_GooglePlayUtils.goToGooglePlay(this@G_MainActivity,G_MyApplication.mFreeMusic.vipID)
                            return true
                        }

                    }

                }
                return false
            }
        })

        // With the web tab turned off, the first bottom item is marked checked so the bar still
        // shows a selection.
        if (!G_MyApplication.mFreeMusic.isShowWebTab) {
            mBottomNavigationView.menu.getItem(0).isChecked = true
        }

        requestPermission()

        mDrawerLayout = findViewById(R.id.drawer_layout)
        mNavigationVIew = findViewById<NavigationView>(R.id.navigation_view)

        val menuFreeMp3Download = mNavigationVIew.menu.findItem(R.id.menu_nav_introduction_tip)

        // The introduction item only makes sense with a VIP id to open, so it is hidden when vipID
        // is null or empty.
        if (G_MyApplication.mFreeMusic.vipID == null || G_MyApplication.mFreeMusic.vipID.isNullOrEmpty()) {
            menuFreeMp3Download.isVisible = false
        }

        val menuMyDownload = mNavigationVIew.menu.findItem(R.id.menu_nav_my_download)

        val menuMyFreeMp3sDownload = mNavigationVIew.menu.findItem(R.id.menu_nav_my_free_mp3s_download)
        // Hidden regardless of settings.
        menuMyFreeMp3sDownload.isVisible = false

        // Clearing the tint list keeps each drawer icon in its own colours instead of a single
        // tint.
        mNavigationVIew.itemIconTintList = null
        mNavigationVIew.setNavigationItemSelectedListener(object : NavigationView.OnNavigationItemSelectedListener {
            override fun onNavigationItemSelected(item: MenuItem): Boolean {
                when (item.itemId) {
                    R.id.menu_nav_feedback -> {
                        // The drawer is closed before the new screen starts, so it is already shut
                        // when the user comes back.
                        val drawLayout = findViewById<DrawerLayout>(R.id.drawer_layout)
                        drawLayout.closeDrawers()
                        startActivity(Intent(this@G_MainActivity, G_FeedbackActivity::class.java))
                    }
                    R.id.menu_nav_introduction_tip->{
                        val drawLayout = findViewById<DrawerLayout>(R.id.drawer_layout)
                        drawLayout.closeDrawers()
                        // Only a null check guards this call, while the item itself is hidden for
                        // an empty id as well.
                        if (G_MyApplication.mFreeMusic.vipID != null)
                        G_GooglePlayUtils.goToGooglePlay(applicationContext,G_MyApplication.mFreeMusic.vipID)
                    }
                    R.id.menu_nav_my_download -> {
                        val drawLayout = findViewById<DrawerLayout>(R.id.drawer_layout)
                        drawLayout.closeDrawers()
                        startActivity(Intent(this@G_MainActivity, G_MyDownloadActivity::class.java))
                    }
                    R.id.menu_nav_my_free_mp3s_download -> {
                        val drawLayout = findViewById<DrawerLayout>(R.id.drawer_layout)
                        drawLayout.closeDrawers()
                        startActivity(Intent(this@G_MainActivity, g_MyWebDownloadActivity::class.java))
                    }
                    R.id.menu_nav_share->{
                        // A null or blank shareID falls back to a fixed package name, so sharing
                        // always has an id to put in the link.
                        if (G_MyApplication.mFreeMusic.shareID == null || G_MyApplication.mFreeMusic.shareID.isNullOrBlank()){
                            shareApp("com.example.freemusicplayer")
                        }else{
                            shareApp(G_MyApplication.mFreeMusic.shareID!!)
                        }

                    }
                }
                // Returning false means the tapped drawer item is never left highlighted.
                return false
            }
        })

        ivNavMenu = findViewById(R.id.iv_lf_icon)
        ivNavMenu.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                mDrawerLayout.openDrawer(mNavigationVIew, true)
            }
        })


        ivdownload = findViewById<ImageButton>(R.id.iv_download_icon)
        ivdownload.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                startActivity(Intent(this@G_MainActivity, G_MyDownloadActivity::class.java))
            }
        })

        // Sets the Umeng analytics scenario before the onResume and onPause hooks below report
        // sessions.
        MobclickAgent.setScenarioType(applicationContext, MobclickAgent.EScenarioType.E_UM_NORMAL)

        // The update dialog appears on every creation of this screen while showUpdate is true.
        if (G_MyApplication.mFreeMusic.showUpdate) {
            val dialog = G_AppUpdateDialogHelper(this@G_MainActivity)
            dialog.show()
        }

        //显示反馈窗口
        if (G_ProbabilityGenerateUtil.generateProbability(G_MyApplication.mFreeMusic.feedbackProbability)
            && G_PreferencesUtils.isShowFeedbackDialog(this)
        ) {
            // The probability draw with feedbackProbability runs first, and the stored preference
            // is consulted only when that draw succeeds.
            showFeedbackDialog()
        }

        Constants.init(this)

        // Ads are started last, after Constants.init has been given this activity.
        initAds(G_MyApplication.mFreeMusic.AdSelect)
    }

    /**
     * Public helpers that do what the drawer-menu icon and download icon do, for code that holds
     * this activity.
     */
    fun openMenu(){
        mDrawerLayout.openDrawer(mNavigationVIew, true)
    }

    fun openDownload(){
        startActivity(Intent(this@G_MainActivity, G_MyDownloadActivity::class.java))
    }

    private fun initUnityAds(){
        val listener = UnityAdsListener()
        // The final false passes test mode off to the Unity Ads SDK.
        UnityAds.initialize(this@G_MainActivity, "YOUR_UNITY_GAME_ID", listener,false)
    }

    /**
     * Picks ad networks from the adSelect string: "2" starts Unity only, "1" starts AdMob only,
     * and any other value, such as "0" or an empty string, starts Constants.initFacebookad, Unity
     * and AdMob in that order.
     */
    fun initAds(adSelect:String){

        if(adSelect=="2"){
            initUnityAds()

        }else if(adSelect=="1"){
            initAdmob()

        }else{
            Constants.initFacebookad(this@G_MainActivity)

            initUnityAds()

            initAdmob()

        }



    }

    fun initAdmob(){
        // The SDK is always initialised, but an interstitial is requested only when showAD is
        // true.
        MobileAds.initialize(this, "YOUR_ADMOB_APP_ID")

        if(G_MyApplication.mFreeMusic.showAD) {
            val admobAdRequest = AdRequest.Builder().build()
            // Loads into the shared G_MyApplication.interstitialAd so that ad can later be shown.
            G_MyApplication.interstitialAd.loadAd(admobAdRequest)

        }
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(this)
        // The safe calls skip registration when the play service binder is not available yet;
        // registration is tried again on every resume.
        getSimplePlayServiceBinder()?.service?.addMediaPlayBackListener(this)

        // Closing without animation means a screen opened from the drawer returns to the content,
        // not to an open drawer.
        findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(Gravity.START, false)
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }

    override fun onStop() {
        super.onStop()
        G_LogHelper.d(TAG, "onStop")
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the ImmersionBar state for this activity.
        ImmersionBar.with(this).destroy()
        G_LogHelper.d(TAG, "onDestroy")
        // onCreate always binds in startDownloadMusicService, so the binding is released here
        // whether or not its binder has arrived yet.
        unbindService(serviceConnection)
    }

    /**
     * Storage permission is only requested at runtime from Android M on; earlier versions grant it
     * at install, so nothing is asked.
     */
    private fun requestPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Request code 1 links this request to the first branch of onRequestPermissionsResult.
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                //第一个参数是执行活动的实例，第二个参数是一个字符串数组，我们把需要申请的权限名放在数组中即可，第三个参数是请求码
                ActivityCompat.requestPermissions(this, arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE), 1)
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {

            1 -> {
                // An empty result, as when the request is cancelled, does not close the app; only
                // an explicit denial toasts and finishes.
                if (grantResults.isNotEmpty() && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "Rejecting the necessary permissions, app will not work", Toast.LENGTH_SHORT).show()
                    finish()
                }
            }

            // Code 2 is handled the same way as code 1.
            2 -> {
                if (grantResults.isNotEmpty() && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "Rejecting the necessary permissions, app will not work", Toast.LENGTH_SHORT).show()
                    finish()
                }

            }

            else -> {
            }

        }
    }


    private lateinit var manager: NotificationManager
    /**
     * Registers the low-importance channel under G_MyApplication.CHANNEL_ID; running it on every
     * onCreate is harmless because re-creating an existing channel does not reset the user's
     * settings for it.
     */
    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel: NotificationChannel =
                NotificationChannel(G_MyApplication.CHANNEL_ID, "downloadmusic", NotificationManager.IMPORTANCE_LOW).apply {
                    description = "download"
                }
            // manager is assigned only on Android O and later, so it stays uninitialised on older
            // versions.
            manager = getSystemService(NotificationManager::class.java)
            manager.createNotificationChannel(channel)
        }
    }

    private fun initNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A second low-importance channel, separate from the download channel, under a fixed
            // id.
            val id = "CHANELL"
            val name = "BackPlayer"
            val description = "Player"
            val importance = NotificationManager.IMPORTANCE_LOW
            val mChannel = NotificationChannel(id, name, importance)
            mChannel.description = description
            val mNotificationManager = getSystemService(NotificationManager::class.java)
            mNotificationManager.createNotificationChannel(mChannel)
        }
    }

    private fun showFeedbackDialog() {
        val dialog = G_FeedbackDialogFragment()
        // The tag lets the fragment manager tell this dialog apart from other fragments.
        dialog.show(supportFragmentManager, "AAFeedbackDialogFragment")
    }

    override fun onBackPressed() {
        // While the playing fragment is shown, Back only hides it.
        if (isPlayingFragmentShowed) {
            hidePlayingFragment()
        } else {
            // Otherwise Back goes to the home screen instead of finishing, so this activity and
            // its service binding stay alive.
            val intent = Intent(Intent.ACTION_MAIN);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addCategory(Intent.CATEGORY_HOME);
            startActivity(intent)
        }
    }


    override fun onPageScrollStateChanged(state: Int) {
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
    }

    /**
     * When a page is chosen, the bottom item at that index is stored and checked; the first time,
     * with no stored item, item 0 is unchecked first.
     */
    override fun onPageSelected(position: Int) {
        if (menuItem != null) {
            menuItem!!.isChecked = true
        } else {
            mBottomNavigationView.menu.getItem(0).isChecked = false
        }
        // The position is used as a menu index, so page n maps to bottom item n.
        menuItem = mBottomNavigationView.menu.getItem(position)
        menuItem!!.isChecked = true
    }



    //android分享应用

    private fun shareApp(appId: String){

        // Shares plain text, a Play Store details link for appId, through a system chooser; for
        // appId "abc" the text ends in details?id=abc.
        val intent = Intent()
        intent.action = Intent.ACTION_SEND
        intent.putExtra(Intent.EXTRA_SUBJECT, "Share App")
        intent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=${appId}")
        intent.type = "text/plain"
        startActivity(Intent.createChooser(intent, "Share App"))

    }


    /**
     * Called by the player through G_MediaPlayerPlayBack; a missing binder, service or current
     * song all end in the "No songs are playing" toast.
     */
    override fun downloadCurrentMusic() {
        val binder = this.getSimplePlayServiceBinder()
        val currentPlayingMusic = binder?.service?.currentPlayingMusic
        if (currentPlayingMusic == null) {
            G_ToastUtils.commonToast(this, "No songs are playing")
            return
        }
        // "M500" is handed over as the quality, with ".mp3" as the file extension.
        this.downloadMusic(currentPlayingMusic, "M500",".mp3")
    }

    //下载音乐
    private fun downloadMusic(music: Music, quality: String, extension: String) {
        G_ToastUtils.commonToast(this, "Downloading Song")
        // Blank or null names become "unknown", so the download always gets a singer and song
        // name.
        val singerName = if (music.singerName.isNullOrBlank()) "unknown" else music.singerName
        val songName: String = if (music.songName.isNullOrBlank()) "unknown" else music.songName

        val playUrl = music.playUrl
        // A song without a play URL cannot be downloaded, so it gets a toast and no ad is shown.
        if (playUrl.isNullOrBlank()) {
            G_ToastUtils.commonToast(this, "This song does not support downloading for the time being.")
        } else {
            // The ad is shown before the download starts, whether or not the binder is ready.
            Constants.showAd()

            startDownloadMusic(music, playUrl, singerName, songName, extension)

        }
    }

    /**
     * Set by onServiceConnected; while null, startDownloadMusic shows the failure toast.
     */
    private var downloadMusicBinder: G_DownloadMusicService.DownloadMusicBinder? = null

    /**
     * startService keeps the service running on its own terms, and bindService with
     * BIND_AUTO_CREATE gives this activity the binder; unbinding in onDestroy does not stop a
     * started service.
     */
    private fun startDownloadMusicService() {
        val downloadIntent = Intent(this, G_DownloadMusicService::class.java)
        this.startService(downloadIntent)
        this.bindService(downloadIntent, serviceConnection, Context.BIND_AUTO_CREATE)
    }


    private val serviceConnection = object : ServiceConnection {
        override fun onServiceDisconnected(name: ComponentName) {

        }

        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            // The cast assumes the bound service returns a DownloadMusicBinder; the binder is also
            // published on G_MyApplication for use outside this activity.
            downloadMusicBinder = service as G_DownloadMusicService.DownloadMusicBinder
            G_MyApplication.downloadMusicBinder = downloadMusicBinder
        }

    }

    private fun startDownloadMusic(music: Music, playUrl: String, singerName: String, songName: String, extension: String) {
        // downloadMusicBinder stays null until onServiceConnected; a request made while the service
        // is still connecting gets the failure toast.
        downloadMusicBinder?.startDownload(playUrl, singerName, songName, extension, this@G_MainActivity, null)
                ?: G_ToastUtils.commonToast(this, "Download failed,please try again")
    }

    /**
     * Every callback is empty, so Unity ad events have no effect on this screen.
     */
    private inner class UnityAdsListener : IUnityAdsListener {
        override fun onUnityAdsReady(placementId: String) {

        }

        override fun onUnityAdsStart(placementId: String) {

        }

        override fun onUnityAdsFinish(placementId: String, finishState: UnityAds.FinishState) {

        }

        override fun onUnityAdsError(error: UnityAds.UnityAdsError, message: String) {

        }

    }
}
