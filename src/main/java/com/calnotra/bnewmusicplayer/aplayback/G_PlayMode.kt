package com.calnotra.bnewmusicplayer.aplayback

/**
 * What follows when a song ends: the next in the list, the same one again, or any one.
 */
enum class G_PlayMode {
    QUEUE,
    SINGLE,
    RANDOM
}
