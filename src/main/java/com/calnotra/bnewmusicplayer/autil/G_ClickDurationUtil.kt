/*
 * Debounces taps by reporting a repeat when a call lands within a second of the last accepted one.
 */
package com.calnotra.bnewmusicplayer.autil

object G_ClickDurationUtil {
    private var lastClickTime: Long = 0
    private var MIN_CLICK_DELAY_TIME = 1000

    fun isFastDoubleClick(): Boolean {
        var flag = false
        val currentTime = System.currentTimeMillis()
        val timeD = currentTime - lastClickTime
        // A gap of 1 to 999 ms is a repeat and keeps the old time; a gap of 0 or 1000+ ms resets
        // it.
        if (1 <= timeD && MIN_CLICK_DELAY_TIME - 1 >= timeD) {
            flag = true
        } else {
            lastClickTime = currentTime
        }
        return flag
    }


}
