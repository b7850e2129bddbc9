package com.calnotra.bnewmusicplayer.autil;

import android.os.Environment;

import com.calnotra.bnewmusicplayer.model.Music;

/**
 * Where downloads and lyrics lie: one file name per song, "singer - song", in one folder.
 */
public class G_FileUtils {

    public static String getBaseDirectory() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/FreeMusic/";
    }

    /**
     * Example: "A" and "B" give "A - B"; the same pair always maps to the same file name.
     */
    public static String getFileName(String singerName, String songName) {
        return singerName + " - " + songName;
    }

    public static String getLrcFilePath(Music music) {
        // Lyrics use the same base name as the song's file, with .lrc, in the same folder.
        return getBaseDirectory() + getFileName(music.getSingerName(), music.getSongName()) + ".lrc";
    }
}
