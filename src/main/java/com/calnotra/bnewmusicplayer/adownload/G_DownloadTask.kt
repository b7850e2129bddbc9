package com.calnotra.bnewmusicplayer.adownload

import android.os.AsyncTask
import android.support.v7.app.AppCompatActivity
import com.calnotra.bnewmusicplayer.autil.Constants
import com.calnotra.bnewmusicplayer.autil.G_FileUtils
import com.calnotra.bnewmusicplayer.autil.G_LogHelper
import okhttp3.Request
import java.io.File
import java.io.IOException

/**
 * Downloads the address it is executed with into the download folder, under the song's file name
 * plus the extension, reporting percent progress. A failure leaves no partial file behind.
 */
class G_DownloadTask(
        private val listener: G_ADownloadMusicListener,
        private val artistName: String,
        private val songName: String,
        private val extension: String?,
        activity: AppCompatActivity?,
        genresTitle: String?
) : AsyncTask<String, Int, Boolean>() {

    private val TAG = G_LogHelper.makeLogTag(G_DownloadTask::class.java)

    override fun doInBackground(vararg params: String?): Boolean {
        val file = File(G_FileUtils.getBaseDirectory(), G_FileUtils.getFileName(artistName, songName) + (extension ?: ""))
        try {
            val request = Request.Builder().url(params[0]!!).build()
            Constants.okhttp.newCall(request).execute().use { response ->
                val body = response.body
                if (!response.isSuccessful || body == null) {
                    return false
                }
                file.parentFile?.mkdirs()
                val total = body.contentLength()
                var done = 0L
                var lastPercent = -1
                body.byteStream().use { input ->
                    file.outputStream().use { output ->
                        val buffer = ByteArray(8192)
                        while (true) {
                            val read = input.read(buffer)
                            if (read == -1) break
                            output.write(buffer, 0, read)
                            done += read
                            val percent = if (total > 0) (done * 100 / total).toInt() else 0
                            if (percent != lastPercent) {
                                lastPercent = percent
                                publishProgress(percent)
                            }
                        }
                    }
                }
            }
            return true
        } catch (e: IOException) {
            G_LogHelper.e(TAG, e, "download failed")
        }
        file.delete()
        return false
    }

    override fun onProgressUpdate(vararg values: Int?) {
        listener.onProgress(values[0] ?: 0)
    }

    override fun onPostExecute(result: Boolean) {
        if (result) listener.onSuccess() else listener.onFail()
    }
}
