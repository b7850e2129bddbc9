/*
 * Asks YouTube's player endpoint about one video in the background and picks the first adaptive
 * format that has an audio MIME type and a direct url. doInBackground either returns that stream
 * or records a reason in errorMessage and returns null. onPostExecute then calls exactly one of
 * the listener's two methods on the main thread. Starting the task with executeInParallel lets it
 * run beside other tasks.
 */
package com.calnotra.bnewmusicplayer.youtube;

import android.net.Uri;

import com.calnotra.bnewmusicplayer.autil.Constants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * Finds the audio stream of a YouTube video and hands it to the listener on the main thread.
 */
public class GetVideoStreamTask extends AsyncTaskParallel<Void, Void, StreamMetaData> {
    private final String videoId;
    private final GetDesiredStreamListener listener;
    private final boolean flag;
    /**
     * Written on the background thread and read in onPostExecute. AsyncTask orders these two
     * steps, so no lock is needed.
     */
    private String errorMessage;

    public GetVideoStreamTask(String videoId, GetDesiredStreamListener listener, boolean flag) {
        this.videoId = videoId;
        this.listener = listener;
        this.flag = flag;
    }

    @Override
    protected StreamMetaData doInBackground(Void... params) {
        try {
            JSONObject reply = GetYouTubeVideos.post(Constants.getOkhttp(), "player", "videoId", videoId);
            JSONObject status = reply.optJSONObject("playabilityStatus");
            // A missing playabilityStatus counts as unplayable, the same as any status other than
            // "OK".
            if (status == null || !"OK".equals(status.optString("status"))) {
                errorMessage = "Video is not playable";
                return null;
            }
            JSONObject streamingData = reply.optJSONObject("streamingData");
            JSONArray formats = streamingData == null ? null : streamingData.optJSONArray("adaptiveFormats");
            for (int i = 0; formats != null && i < formats.length(); i++) {
                JSONObject format = formats.optJSONObject(i);
                // Video formats fail the audio/ prefix test, and formats without a url field give
                // nothing to play, so both are skipped.
                if (format != null && format.optString("mimeType").startsWith("audio/") && format.has("url")) {
                    // The first match in the reply's order wins; later audio formats are not
                    // compared.
                    return new StreamMetaData(Uri.parse(format.getString("url")));
                }
            }
            errorMessage = "No audio stream";
        } catch (IOException | JSONException e) {
            // Network failures, non-success HTTP codes thrown by post, and malformed JSON all end
            // here, with the exception text as the message.
            errorMessage = e.toString();
        }
        return null;
    }

    @Override
    protected void onPostExecute(StreamMetaData streamMetaData) {
        if (streamMetaData != null) {
            listener.onGetDesiredStream(streamMetaData);
        } else {
            listener.onGetDesiredStreamError(errorMessage);
        }
    }
}
