/*
 * Pages through YouTube search results. setQuery resets the state; the first getNextVideos call
 * then posts the query, and each later call posts the continuation token from the previous reply.
 * Each reply is walked recursively to collect videoRenderer objects, which become Music rows, and
 * a continuation token. Once a page has been read with no token, further calls return an empty
 * list without sending a request. init must set client before the first call.
 */
package com.calnotra.bnewmusicplayer.youtube;

import com.calnotra.bnewmusicplayer.model.Music;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * YouTube videos matching a search query. Each getNextVideos call reads one page, following the
 * continuation token of the page before.
 */
public class NewPipeVideoBySearch extends GetYouTubeVideos {
    private String query;
    /**
     * Null before the first page and after the last one. Together with firstPageRead, it decides
     * which request comes next.
     */
    private String continuation;
    private boolean firstPageRead;

    @Override
    public void setQuery(String query) throws IOException {
        this.query = query;
        continuation = null;
        firstPageRead = false;
    }

    @Override
    public List<Music> getNextVideos() {
        List<Music> musics = new ArrayList<>();
        // End of results: a page has been read and it carried no token.
        if (firstPageRead && continuation == null) {
            return musics;
        }
        try {
            // The first request sends the query; every later one sends only the token, so the
            // query is not needed again until setQuery is called.
            JSONObject reply = firstPageRead
                    ? post(client, "search", "continuation", continuation)
                    : post(client, "search", "query", query);
            List<JSONObject> videos = new ArrayList<>();
            // Set only after a successful reply, so a failed request is retried on the next call.
            continuation = collect(reply, videos);
            firstPageRead = true;
            for (JSONObject video : videos) {
                musics.add(toMusic(video));
            }
        } catch (IOException | JSONException e) {
            // Failures come from the request, before any row is added. The state is left as it
            // was, and an empty list is returned, just as at the end of results.
            musics.clear();
        }
        return musics;
    }

    /**
     * Walks the reply, adding every videoRenderer to videos; returns the continuation token, or
     * null when the reply has none.
     */
    private static String collect(Object node, List<JSONObject> videos) {
        // Later tokens overwrite earlier ones, so the token found last in traversal order is
        // returned.
        String token = null;
        if (node instanceof JSONArray) {
            JSONArray array = (JSONArray) node;
            for (int i = 0; i < array.length(); i++) {
                String found = collect(array.opt(i), videos);
                if (found != null) token = found;
            }
        } else if (node instanceof JSONObject) {
            JSONObject object = (JSONObject) node;
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Object child = object.opt(key);
                // A videoRenderer is taken whole and not searched further, so anything nested
                // inside it is not collected.
                if (key.equals("videoRenderer") && child instanceof JSONObject) {
                    videos.add((JSONObject) child);
                } else if (key.equals("continuationCommand") && child instanceof JSONObject) {
                    // The token is read straight from the command, and the command's inner objects
                    // are not walked.
                    token = ((JSONObject) child).optString("token", null);
                } else {
                    String found = collect(child, videos);
                    if (found != null) token = found;
                }
            }
        }
        return token;
    }

    private static Music toMusic(JSONObject video) {
        Music music = new Music();
        // A missing videoId gives "" here, not null.
        music.setSongmid(video.optString("videoId"));
        music.setSongName(firstRun(video.optJSONObject("title")));
        music.setSingerName(firstRun(video.optJSONObject("ownerText")));
        JSONObject thumbnail = video.optJSONObject("thumbnail");
        JSONArray thumbnails = thumbnail == null ? null : thumbnail.optJSONArray("thumbnails");
        if (thumbnails != null && thumbnails.length() > 0) {
            // The last thumbnail is the largest.
            music.setImageUrl(thumbnails.optJSONObject(thumbnails.length() - 1).optString("url"));
        }
        JSONObject length = video.optJSONObject("lengthText");
        if (length != null) {
            // Rows without lengthText keep a duration of 0.
            music.setDuration(parseSeconds(length.optString("simpleText")));
        }
        return music;
    }

    private static String firstRun(JSONObject text) {
        JSONArray runs = text == null ? null : text.optJSONArray("runs");
        // Only the first run is used, so text split into several runs keeps only its first piece;
        // missing text gives "".
        return runs == null || runs.length() == 0 ? "" : runs.optJSONObject(0).optString("text");
    }

    /**
     * "m:ss" or "h:mm:ss" to seconds; 0 when it cannot be read.
     */
    private static int parseSeconds(String text) {
        int seconds = 0;
        try {
            // Each part multiplies the running total by 60 before adding itself: "1:02:03" becomes
            // (1*60+2)*60+3 = 3723, and "3:20" becomes 200.
            for (String part : text.split(":")) {
                seconds = seconds * 60 + Integer.parseInt(part.trim());
            }
        } catch (NumberFormatException e) {
            return 0;
        }
        return seconds;
    }
}
