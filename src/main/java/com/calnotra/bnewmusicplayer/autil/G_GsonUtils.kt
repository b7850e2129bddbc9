package com.calnotra.bnewmusicplayer.autil

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

object G_GsonUtils {
    private val gson = Gson()

    /**
     * Reads json as the type the token names.
     */
    fun <T> fromJson(json: String, typeToken: TypeToken<*>): T? {
        // T is not checked against the token; a mismatch fails where the result is used.
        return gson.fromJson<T>(json, typeToken.type)
    }
}
