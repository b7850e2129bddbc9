/*
 * Gson target for one entry of the KuGou search result array. Unannotated fields bind to JSON keys
 * of the same name, so their spelling and case must match the reply exactly.
 */
package com.calnotra.bnewmusicplayer.kugou

import com.google.gson.annotations.SerializedName

class KuGouSearch {

    var url: String? = null
    var sqhash: String? = null
    var songName: String? = null
    var singerName: String? = null
    var timeLength: Int = 0
    var hash: String? = null
    /**
     * The JSON key starts with a digit, which a Kotlin property name cannot, hence the annotation.
     */
    @SerializedName("320hash")
    var highHash: String? = null
    var album_img: String? = null
    var imgUrl: String? = null
    /**
     * Starts as an empty string rather than null unless the reply carries an error key.
     */
    var error = ""
    var extra: Extra? = null
    var singername: String? = null
    var songname: String? = null
    var songname_original: String? = null

    inner class Extra {
        @SerializedName("128filesize")
        var fileSize128: String? = null
        @SerializedName("320hash")
        var hash320: String? = null
        @SerializedName("320filesize")
        var fileSize320: String? = null
        @SerializedName("128hash")
        var hash: String? = null
        @SerializedName("sqfilesize")
        var sqfilesize: Long? = null
        var sqhash: String? = null


    }
}
