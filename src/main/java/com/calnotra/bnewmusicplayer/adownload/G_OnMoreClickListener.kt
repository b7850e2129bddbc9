package com.calnotra.bnewmusicplayer.adownload

import com.calnotra.bnewmusicplayer.model.Music

/**
 * Receives the tapped Music together with its adapter position as it was when the row was bound.
 */
interface G_OnMoreClickListener {
    /**
     * 对外开发 回调用户点击位置
     * @param position Music的位置索引
     */
    fun onMoreClickListener(music: Music,position: Int)
}
