/*
 * Mutable holder for one song: each field has a plain getter and setter, and nothing is checked or
 * derived. Callers fill only the fields their source provides. For example, the YouTube search
 * fills songmid, songName, singerName, imageUrl and duration, but leaves type, platform and
 * playUrl null. The control-bar test instead sets type, platform, names and playUrl. Unset objects
 * stay null and duration stays 0, so readers must expect missing values.
 */
package com.calnotra.bnewmusicplayer.model;

/**
 * One song of a search result, a download or the play list. duration is in seconds.
 */
public class Music {

    /**
     * A Music built without setType keeps null here, as the YouTube search rows do.
     */
    public enum Type {
        LOCAL,
        ONLINE
    }

    public enum Platform {
        QQ,
        KW,
        KG,
        VK,
        JMD,
        YT
    }

    private Type type;
    private Platform platform;
    /**
     * Holds the id a source gives the song; the YouTube search stores the videoId here.
     */
    private String songmid;
    private String songName;
    private String singerName;
    private String playUrl;
    private String imageUrl;
    private String albumLocalPath;
    private String localPath;
    private String hash;
    private String hash320;
    private String error;
    /**
     * Whole seconds: the YouTube search turns "3:20" into 200. It stays 0 when no length is known
     * or the text cannot be parsed.
     */
    private int duration;
    private String albumid;

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public Platform getPlatform() {
        return platform;
    }

    public void setPlatform(Platform platform) {
        this.platform = platform;
    }

    public String getSongmid() {
        return songmid;
    }

    public void setSongmid(String songmid) {
        this.songmid = songmid;
    }

    public String getSongName() {
        return songName;
    }

    public void setSongName(String songName) {
        this.songName = songName;
    }

    public String getSingerName() {
        return singerName;
    }

    public void setSingerName(String singerName) {
        this.singerName = singerName;
    }

    public String getPlayUrl() {
        return playUrl;
    }

    public void setPlayUrl(String playUrl) {
        this.playUrl = playUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getAlbumLocalPath() {
        return albumLocalPath;
    }

    public void setAlbumLocalPath(String albumLocalPath) {
        this.albumLocalPath = albumLocalPath;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public String getHash320() {
        return hash320;
    }

    public void setHash320(String hash320) {
        this.hash320 = hash320;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public String getAlbumid() {
        return albumid;
    }

    public void setAlbumid(String albumid) {
        this.albumid = albumid;
    }
}
