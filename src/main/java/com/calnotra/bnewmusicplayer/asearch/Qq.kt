package com.calnotra.bnewmusicplayer.asearch

/**
 * A QQ search result row.
 */
class Qq {
    var albummid: String? = null
    var songname: String? = null
    /**
     * Null until filled; one row may list several singers.
     */
    var singer: ArrayList<Singer>? = null

    class Singer {
        var name: String? = null
    }
}
