package com.calnotra.bnewmusicplayer.amyfreemp3s

import android.support.v7.app.AppCompatActivity

/**
 * A web screen that the download service finishes once its download ends.
 */
class G_WebActivity : AppCompatActivity()
