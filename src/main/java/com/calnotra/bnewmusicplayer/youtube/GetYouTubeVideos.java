package com.calnotra.bnewmusicplayer.youtube;

import com.calnotra.bnewmusicplayer.autil.Constants;
import com.calnotra.bnewmusicplayer.model.Music;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * A source of YouTube videos read page by page through YouTube's web JSON API.
 */
public abstract class GetYouTubeVideos {
    private static final String API_URL = "https://www.youtube.com/youtubei/v1/";
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    /**
     * Null until init; subclasses need init to have run before getNextVideos.
     */
    protected OkHttpClient client;

    public void init() throws IOException {
        client = Constants.getOkhttp();
    }

    public abstract void setQuery(String query) throws IOException;

    /**
     * The next page of results; empty when there are no more or the request fails.
     */
    public abstract List<Music> getNextVideos();

    /**
     * POSTs {"context":{web client}, key: value} to the given youtubei endpoint and returns the
     * parsed reply. Blocking: call it off the main thread.
     */
    static JSONObject post(OkHttpClient client, String endpoint, String key, String value) throws IOException, JSONException {
        // Every request carries the same client context; only the key/value pair differs by
        // endpoint.
        JSONObject webClient = new JSONObject()
                .put("clientName", "WEB")
                .put("clientVersion", "2.20240101.00.00");
        JSONObject body = new JSONObject()
                .put("context", new JSONObject().put("client", webClient))
                .put(key, value);
        Request request = new Request.Builder()
                .url(API_URL + endpoint)
                .post(RequestBody.create(body.toString(), JSON))
                .build();
        // try-with-resources closes the response on every path, including the error throw.
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                // A reply outside 2xx becomes an IOException and is not parsed.
                throw new IOException("HTTP " + response.code() + " from " + endpoint);
            }
            return new JSONObject(response.body().string());
        }
    }
}
