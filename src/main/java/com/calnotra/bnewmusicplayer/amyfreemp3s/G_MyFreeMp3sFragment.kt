package com.calnotra.bnewmusicplayer.amyfreemp3s

import android.support.v4.app.Fragment

/**
 * The free mp3s page that G_MainActivity keeps; it is not shown.
 */
class G_MyFreeMp3sFragment : Fragment()
