/*
 * Reports play-icon and download-icon taps along with the tapped row's position.
 */
package com.calnotra.bnewmusicplayer.asearch

import android.view.View

interface G_OnMusicListItemSubItemClickListener {
    fun onPlayIconClick(view: View, position: Int)
    fun onDownIconClick(view: View, position: Int)
}
