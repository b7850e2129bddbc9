/*
 * Declares play and pause controls plus hooks for track changes, buffering percent and progress.
 */
package com.calnotra.bnewmusicplayer.aplayback.amediaplayerplayback

import com.calnotra.bnewmusicplayer.model.Music

interface G_MediaPlayerPlayBack {
    fun play()
    fun pause()
    fun onChange(music: Music)
    fun onBufferingUpdate(percent: Int)
    fun updateProgress(progress: Int)
}
