/*
 * Lets a component hand out the MediaBrowserCompat it holds.
 */
package com.calnotra.bnewmusicplayer.aui;

import android.support.v4.media.MediaBrowserCompat;

public interface G_MediaBrowserProvider {
    MediaBrowserCompat getMediaBrowser();
}
