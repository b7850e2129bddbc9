package com.calnotra.bnewmusicplayer.youtube;

import android.net.Uri;

/**
 * The address of a video's audio stream.
 */
public class StreamMetaData {
    /**
     * Set once from the stream's url and never changed.
     */
    private final Uri uri;

    public StreamMetaData(Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }
}
