/*
 * Sets out what a playback engine must offer: play one MediaSessionCompat queue item, pause, stop,
 * seek, and report its Int state, connection, playing flag and stream position. Events flow back
 * through the Callback given to setCallback, which hears of completion, state changes and errors
 * passed as text.
 */
package com.calnotra.bnewmusicplayer.aplayback

import android.support.v4.media.session.MediaSessionCompat

/**
 * 播放接口
 */
interface G_Playback {
    /**
     * 开始播放
     */
    fun play(item: MediaSessionCompat.QueueItem)
    /**
     * 暂停播放
     */
    fun pause()
    /**
     * 停止播放
     */
    fun stop(notifyListeners: Boolean)
    /**
     * 定位
     */
    fun seekTo(position: Long)
    /**
     * Set播放状态
     */
    fun setState(state: Int)
    /**
     * Get播放状态
     */
    fun getState() : Int
    /**
     * 是否连接
     */
    fun isConnected(): Boolean
    /**
     * 播放中
     */
    fun isPlaying(): Boolean
    /**
     * 当前播放位置
     */
    fun getCurrentStreamPosition(): Long
    /**
     * 播放回调
     */
    fun setCallback(callback: Callback)
    /**
     * 播放回调接口
     */
    interface Callback {
        fun onCompletion()
        fun onPlaybackStatusChanged(state: Int)
        fun onError(error: String)
    }
}
