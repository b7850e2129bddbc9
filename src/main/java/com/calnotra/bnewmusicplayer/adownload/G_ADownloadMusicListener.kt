package com.calnotra.bnewmusicplayer.adownload

/**
 * 下载回调接口
 */
interface G_ADownloadMusicListener {
    /**
     * 刷新进度条
     * @param progress
     */
    fun onProgress(progress: Int)

    /**
     * 下载成功
     */
    fun onSuccess()

    /**
     * 下载失败
     */
    fun onFail()

    /**
     * 下载中断
     */
    fun onPaused()

    /**
     * 下载取消
     */
    fun onCanceled()
}
