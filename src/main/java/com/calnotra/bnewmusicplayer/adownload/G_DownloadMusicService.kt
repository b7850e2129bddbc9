/*
 * Bound service that runs one music download at a time through G_DownloadTask and reports its
 * progress. A client binds, gets DownloadMusicBinder and calls startDownload. That call creates
 * the task, promotes the service to the foreground with notification id 1, and shows a
 * ProgressDialog on the caller's activity. downloadUrl serves as the busy marker: calls made while
 * it is non-null are ignored, and every outcome callback clears it. The listener updates the
 * notification and dialog as progress arrives, then tears them down on success, failure, pause or
 * cancel.
 */
package com.calnotra.bnewmusicplayer.adownload

import android.annotation.TargetApi
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.ProgressDialog
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.support.v4.app.NotificationCompat
import android.support.v7.app.AppCompatActivity
import android.widget.Toast
import com.calnotra.bnewmusicplayer.G_MainActivity
import com.calnotra.bnewmusicplayer.G_MyApplication
import com.calnotra.bnewmusicplayer.R
import com.calnotra.bnewmusicplayer.afeedback.G_FeedbackDialogFragment
import com.calnotra.bnewmusicplayer.amyfreemp3s.G_WebActivity
import com.calnotra.bnewmusicplayer.autil.G_LogHelper
import com.calnotra.bnewmusicplayer.autil.G_PreferencesUtils
import com.calnotra.bnewmusicplayer.autil.G_ProbabilityGenerateUtil

/**
 * 后台下载音乐的服务类
 */
class G_DownloadMusicService : Service() {
    /**
     * Created by createDialog on the activity passed to startDownload, so it lives only as long as
     * that activity's window.
     */
    private var dialog: ProgressDialog? = null
    private var downloadTask: G_DownloadTask? = null
    /**
     * The activity from the latest startDownload call, used by the outcome callbacks for the
     * dialog, for finishing G_WebActivity and for hosting the feedback dialog.
     */
    private var appCompatActivity: AppCompatActivity? = null

    private var context: Context? = null
    private var downloadUrl: String? = null

    private val TAG: String = G_LogHelper.makeLogTag(G_DownloadMusicService::class.java)

    /**
     * These callbacks come from G_DownloadTask. Each outcome (success, failure, pause, cancel) clears
     * downloadUrl, which lets startDownload accept a new download.
     */
    private val downloadMusicListener = object : G_ADownloadMusicListener {
        override fun onProgress(progress: Int) {

            // Reposts id 1, the same id that startForeground used, so the foreground
            // notification's bar advances instead of a second notification appearing.
            getNotificationManager().notify(1, getNotification("Downloading...", progress))

            if (dialog != null) {
                dialog!!.progress = progress
            }
        }

        override fun onSuccess() {
            downloadTask = null
            downloadUrl = null
            if (appCompatActivity != null) {
                if (!appCompatActivity!!.isFinishing()) {
                    if (dialog != null && dialog!!.isShowing()) {
                        dialog!!.dismiss()
                    }
                }
            }
            // Passing true also removes notification 1, so the following cancel only matters if it
            // is still posted.
            stopForeground(true)
            Toast.makeText(this@G_DownloadMusicService, "Download Complete", Toast.LENGTH_SHORT).show()
            getNotificationManager().cancel(1)

            if (appCompatActivity != null) {
                if (!appCompatActivity!!.isFinishing()) {
                    if (!appCompatActivity!!.isDestroyed()) {
                        if (appCompatActivity is G_WebActivity) {
                            appCompatActivity?.finish()
                        }
                    }
                }
            }
            //下载成功后  根据权重 弹出反馈框
            // Only on an activity that is neither finishing nor stopped: the dialog would be lost
            // with a finished web activity, and committing it on a stopped one throws.
            if (G_ProbabilityGenerateUtil.generateProbability(G_MyApplication.mFreeMusic.feedbackProbability)) {
                if (G_PreferencesUtils.isShowFeedbackDialog(applicationContext) && appCompatActivity?.isFinishing == false
                        && !appCompatActivity!!.supportFragmentManager.isStateSaved) {
                    val fragment = G_FeedbackDialogFragment()
                    // Run only after the lifecycle checks above, since showing the fragment uses
                    // the activity's fragment manager.
                    fragment.show(appCompatActivity?.supportFragmentManager, "AAFeedbackDialogFragment")
                }
            }

        }

        override fun onFail() {
            downloadUrl = null
            downloadTask = null

            if (appCompatActivity != null) {
                if (!appCompatActivity!!.isFinishing()) {
                    if (dialog != null && dialog!!.isShowing()) {
                        dialog!!.dismiss()
                    }
                }
            }
            stopForeground(true)
            getNotificationManager().notify(1, getNotification("Download Failed", -1))
            Toast.makeText(this@G_DownloadMusicService, "Download failed,please try again", Toast.LENGTH_SHORT).show()
            getNotificationManager().cancel(1)

            if (appCompatActivity is G_WebActivity) {
                appCompatActivity?.finish()
            }
        }

        // Clears the task and downloadUrl, so a later startDownload can start this download again or
        // another one.
        override fun onPaused() {
            downloadTask = null
            downloadUrl = null
            if (dialog != null) {
                dialog!!.dismiss()
            }
            Toast.makeText(this@G_DownloadMusicService, "Paused", Toast.LENGTH_SHORT).show()
        }

        override fun onCanceled() {
            downloadTask = null
            downloadUrl = null
            if (dialog != null) {
                dialog!!.dismiss()
            }
            // Removes the foreground notification, which onPaused leaves in place.
            stopForeground(true)
            Toast.makeText(this@G_DownloadMusicService, "Canceled", Toast.LENGTH_SHORT).show()
        }

    }

    private fun getNotificationManager(): NotificationManager {
        return getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }

    @TargetApi(Build.VERSION_CODES.O)
    private fun createNotificationChannel(): NotificationChannel {


        val channel = NotificationChannel(G_MyApplication.CHANNEL_ID, "MP3 Download",
                NotificationManager.IMPORTANCE_LOW)
        channel.description = "MP3 Download"
        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)
        return channel
    }

    private fun getNotification(title: String, progress: Int): Notification {
        //适配Android8.0
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = createNotificationChannel()
            channel.setSound(null, null)
            getNotificationManager().createNotificationChannel(channel)//创建或更新渠道

        }

        val intent = Intent(this, G_MainActivity::class.java)
        val pendingIntent = PendingIntent.getActivity(this, 0, intent, 0)
        return NotificationCompat.Builder(this, G_MyApplication.CHANNEL_ID).apply {
            setSmallIcon(android.R.drawable.stat_sys_download)
            setContentIntent(pendingIntent)
            setContentTitle(title)
            // Only a positive value adds a bar and text. For example, 42 shows "42%" with the bar
            // at 42 of 100, while the 0 from startDownload and the -1 from onFail show the title
            // alone.
            if (progress > 0) {
                setContentText("$progress%")
                setProgress(100, progress, false)
            }
        }.build()
    }

    /**
     * A single binder is returned to every client, so all bound clients share one downloadUrl and
     * one task.
     */
    private val musicBinder = DownloadMusicBinder()
    override fun onBind(intent: Intent): IBinder? {
        return musicBinder
    }

    inner class DownloadMusicBinder : Binder() {

        val service: G_DownloadMusicService
            get() = this@G_DownloadMusicService

        /**
         * The activity references are replaced on every call, even when a download is already
         * running and the call is otherwise ignored, so callbacks for the running download then
         * act on the newest activity.
         */
        fun startDownload(url: String, artistName: String, songName: String, extension: String?, activity: AppCompatActivity?, genresTitle: String?) {

            context = activity
            appCompatActivity = activity

            // Only one download runs at a time. A second URL passed while the first is in progress
            // is dropped, with no queue and no message.
            if (downloadUrl == null) {
                downloadUrl = url
                downloadTask = G_DownloadTask(downloadMusicListener, artistName, songName, extension, activity, genresTitle)
                downloadTask!!.execute(downloadUrl)
                // Called right after the task starts; onProgress posts the same notification id,
                // so the earliest progress updates and this call both target notification 1.
                startForeground(1, getNotification("Downloading...", 0))
                createDialog()
            }
        }


    }

    /**
     * Requires that startDownload received a non-null activity, because both the dialog and the
     * drawable lookup use context.
     */
    fun createDialog() {
        dialog = ProgressDialog(context)
        dialog!!.setTitle("downloading")
        dialog!!.progress = 0
        dialog!!.max = 100
        dialog!!.setCanceledOnTouchOutside(false)
        dialog!!.setCancelable(false)

        dialog!!.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)

        dialog!!.setProgressDrawable(context!!.getResources().getDrawable(R.drawable.g_custom_progress_bar))
        dialog!!.show()
    }

    override fun onDestroy() {
        if (dialog != null) {
            if (dialog!!.isShowing) {
                dialog!!.dismiss()
            }
        }
        // Runs as the service is destroyed, after the dialog has been dismissed so its window does
        // not outlive the service.
        stopSelf()
        super.onDestroy()
    }

    fun isDialogShowing(): Boolean {
        if (dialog != null) {
            if (dialog!!.isShowing) {
                return true
            }
        }
        return false
    }

    /**
     * Dismisses without checking isShowing, so a client can call it when its activity goes away,
     * whatever state the dialog is in.
     */
    fun dismissDialogWhenActivityDestroy() {
        if (dialog != null) {
            dialog!!.dismiss()
        }
    }
}
