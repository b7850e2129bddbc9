package com.calnotra.bnewmusicplayer.youtube;

/**
 * Receives the result of a GetVideoStreamTask, on the main thread.
 */
public interface GetDesiredStreamListener {

    /**
     * Exactly one of these two methods is called for each finished task.
     */
    void onGetDesiredStream(StreamMetaData streamMetaData);

    void onGetDesiredStreamError(String message);
}
