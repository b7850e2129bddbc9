/*
 * Plays a playlist of songs through one Android MediaPlayer as a bound service, reporting song
 * changes, buffering and progress to registered G_MediaPlayerPlayBack listeners and showing an
 * ongoing custom notification whose buttons broadcast back to the inner Receive class.
 * playMusicList chooses an entry and resolves its address from a local path, a stored play URL, an
 * OkHttp lookup or a stream task, then hands it to startPlayer. startPlayer rebuilds the player
 * and calls prepareAsync; onPrepared starts the sound and onCompletion advances through
 * skipNextMusic. playState, isPlayingSong, mPlayingPosition and mCurrentPlayingMusic are shared by
 * binder callers, the receiver, network callbacks moved onto the UI thread and the progress
 * runnable. onCreate must run first, because it sets notificationManager and registers the
 * receiver that all notification code depends on.
 */
package com.calnotra.bnewmusicplayer;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

import com.calnotra.bnewmusicplayer.aplayback.G_PlayMode;
import com.calnotra.bnewmusicplayer.aplayback.amediaplayerplayback.G_MediaPlayerPlayBack;
import com.calnotra.bnewmusicplayer.autil.Constants;
import com.calnotra.bnewmusicplayer.autil.G_LogHelper;
import com.calnotra.bnewmusicplayer.autil.G_ToastUtils;
import com.calnotra.bnewmusicplayer.model.Music;
import com.calnotra.bnewmusicplayer.youtube.GetDesiredStreamListener;
import com.calnotra.bnewmusicplayer.youtube.GetVideoStreamTask;
import com.calnotra.bnewmusicplayer.youtube.StreamMetaData;
import com.bumptech.glide.request.target.NotificationTarget;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The service itself is the MediaPlayer callback target, and clients reach it by binding and
 * calling SimplePlayBinder.getService.
 */
public class G_SimpleBackgroundPlayService extends Service implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {

    private final String TAG = G_LogHelper.makeLogTag(G_SimpleBackgroundPlayService.class);
    /**
     * Listeners are called in the order they were added, and add does not reject an instance that
     * is already in the list.
     */
    private List<G_MediaPlayerPlayBack> mPlayBackListenerList = new ArrayList<>();
    /**
     * setPlayList fills this list by copying, while getPlayList hands out the list itself.
     */
    private List<Music> mMusicList = new ArrayList<>();

    /**
     * Index of the entry last chosen by playMusicList; the skip methods step from it, and
     * playMusicList wraps the result into range.
     */
    private int mPlayingPosition = 0;
    /**
     * stopPlayer sets this to null and initSimpleMusicPlayer creates a new one, so every method
     * that touches it checks for null first or runs after initSimpleMusicPlayer.
     */
    private MediaPlayer simpleMediaPlayer = new MediaPlayer();
    private SimplePlayBinder simplePlayBinder = new SimplePlayBinder();
    private Handler handler = new Handler();
    private NotificationManager notificationManager;
    private String musicUrl;
    /**
     * Set by startPlayer and cleared only by stopPlayer, so it stays true while a song is paused.
     */
    private boolean isPlayingSong = false;
    private PlayStateEnum playState = PlayStateEnum.STATE_NONE;
    private Music mCurrentPlayingMusic;
    /**
     * Position in milliseconds, written by the progress runnable and by seekTo.
     */
    private int mCurrentProgress = 0;
    private NotificationTarget notificationTarget;
    private NotificationCompat.Builder notificationBuilder;
    private RemoteViews notificationRemoteView;
    private RemoteViews bigNotificationRemoteView;
    /**
     * Stored by skipNextMusic(G_PlayMode), whereas choosing the next song reads the
     * application-wide mode from G_MyApplication.
     */
    private G_PlayMode playMode = G_PlayMode.QUEUE;
    private Receive receive;
    // Address lookups that failed in a row; after one pass over the list a failure no longer skips on.
    private int mFailedInARow = 0;

    /**
     * Reposts itself every 1000 ms, so once started it keeps running until stopUpdateProgress
     * removes it. If getCurrentPosition throws, for example while the player field is null,
     * position stays 0. Listeners only receive the value while isPlayingSong is true.
     */
    private Runnable mUpdateProgress = new Runnable() {
        @Override
        public void run() {
            int position = 0;
            try {
                position = simpleMediaPlayer.getCurrentPosition();
                mCurrentProgress = position;
            } catch (Exception ex) {
                ex.printStackTrace();
                G_LogHelper.d(TAG, "Update Progress Error");
            }

            if (isPlayingSong)
                for (G_MediaPlayerPlayBack listener : mPlayBackListenerList)
                    listener.updateProgress(position);
            // 每秒钟更新一次
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * Each call makes new compact and expanded views and overwrites both view fields, so any
     * earlier change to the old views is lost. The builder uses channel id "CHANELL" and is
     * returned without being posted.
     */
    private NotificationCompat.Builder createNotification() {
        notificationRemoteView = new RemoteViews("com.nisutaa.freemusicplayer", R.layout.g_player_notification);
        bigNotificationRemoteView = new RemoteViews("com.nisutaa.freemusicplayer", R.layout.g_player_notification_expanded);
        setupNotification(notificationRemoteView);
        setupNotification(bigNotificationRemoteView);
        // Marking the notification ongoing keeps it from being swiped away, so the CLOSE button is
        // the way to remove it.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "CHANELL").setOngoing(true).setSmallIcon(R.drawable.exo_icon_play)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC).setCustomContentView(notificationRemoteView).setCustomBigContentView(bigNotificationRemoteView);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            builder.setPriority(NotificationCompat.PRIORITY_MAX);

        // Both calls replace notificationTarget, which ends up holding the target for the expanded
        // view.
        loadImage(notificationRemoteView, builder);
        loadImage(bigNotificationRemoteView, builder);
        return builder;
    }

    /**
     * Does nothing when no song has been chosen, leaving the layout defaults without any click
     * intents. Every PendingIntent shares request code 123789, but the actions differ, and intent
     * matching compares actions, so each button keeps its own broadcast.
     */
    private void setupNotification(RemoteViews v) {
        if (mCurrentPlayingMusic == null)
            return;
        v.setTextViewText(R.id.notificationSongName, mCurrentPlayingMusic.getSongName());
        v.setTextViewText(R.id.notificationArtist, mCurrentPlayingMusic.getSingerName());
        v.setOnClickPendingIntent(R.id.notificationPlayPause, PendingIntent.getBroadcast(this, 123789,
                new Intent("com.calnotra.bnewmusicplayer.ASimpleBackgroundPlayService.PLAY_PAUSE"), PendingIntent.FLAG_UPDATE_CURRENT));
        v.setOnClickPendingIntent(R.id.notificationStop, PendingIntent.getBroadcast(this, 123789,
                new Intent("com.calnotra.bnewmusicplayer.ASimpleBackgroundPlayService.CLOSE"), PendingIntent.FLAG_UPDATE_CURRENT));
        v.setOnClickPendingIntent(R.id.notificationRepeat, PendingIntent.getBroadcast(this, 123789,
                new Intent("com.calnotra.bnewmusicplayer.ASimpleBackgroundPlayService.REPEAT"), PendingIntent.FLAG_UPDATE_CURRENT));
        v.setOnClickPendingIntent(R.id.notificationContent, PendingIntent.getActivity(this, 123789,
                new Intent(this, G_MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT));
        // Previous and next buttons get icons and intents only when there is more than one song.
        // With one song they keep whatever the layout defines.
        if (mMusicList.size() > 1) {
            v.setInt(R.id.notificationFRewind, "setImageResource", R.drawable.exo_controls_previous);
            v.setInt(R.id.notificationFForward, "setImageResource", R.drawable.exo_controls_next);
            v.setOnClickPendingIntent(R.id.notificationFRewind, PendingIntent.getBroadcast(this, 123789,
                    new Intent("com.calnotra.bnewmusicplayer.ASimpleBackgroundPlayService.ACTION_PLAY_PREVIOUS"), PendingIntent.FLAG_UPDATE_CURRENT));
            v.setOnClickPendingIntent(R.id.notificationFForward, PendingIntent.getBroadcast(this, 123789,
                    new Intent("com.calnotra.bnewmusicplayer.ASimpleBackgroundPlayService.ACTION_PLAY_NEXT"), PendingIntent.FLAG_UPDATE_CURRENT));
        }
        // The play or pause icon follows playState at the moment the views are built.
        // updateNotification applies it to the view fields that createNotification has just
        // replaced.
        if (playState == PlayStateEnum.STATE_PLAYING) {
            updateNotification(R.drawable.exo_controls_pause);
        } else
            updateNotification(R.drawable.exo_controls_play);
    }

    /**
     * This does nothing until resetNotification has created notificationBuilder, so the first post
     * comes from postNotification instead. Passing -1 reposts without changing the play/pause icon.
     */
    synchronized private void updateNotification(int resId) {
        if (notificationBuilder == null)
            return;
        if (resId != -1) {
            if (notificationRemoteView != null)
                notificationRemoteView.setImageViewResource(R.id.notificationPlayPause, resId);
            if (bigNotificationRemoteView != null)
                bigNotificationRemoteView.setImageViewResource(R.id.notificationPlayPause, resId);
        }
        // Every post uses id 123789, so each one replaces the notification already shown, and the
        // CLOSE case cancels the same id.
        notificationManager.notify(123789, notificationBuilder.build());
    }

    /**
     * Binds a Glide NotificationTarget to one view, a freshly built notification and id 123789. No
     * image request is started here, so the target is only kept in the field.
     */
    private void loadImage(RemoteViews v, NotificationCompat.Builder builder) {
        notificationTarget = new NotificationTarget(getApplicationContext(), R.id.notificationCover, v, builder.build(), 123789);
    }

    void postNotification() {
        // The builder built here is not stored, so updateNotification cannot change it until a
        // pause or resume rebuilds notificationBuilder.
        notificationManager.notify(123789, createNotification().build());
    }

    /**
     * Storing the builder is what lets later updateNotification calls repost it. pausePlayer and
     * resumePlayer call this before their icon update so the notification shows the current song
     * text.
     */
    private void resetNotification() {
        notificationBuilder = createNotification();
    }

    /**
     * The receiver registered here is the same instance that onDestroy unregisters, so it is set
     * up once, from onCreate.
     */
    protected void setupBroadcastReceiver() {

        receive = new Receive();
        IntentFilter filters = new IntentFilter();
        filters.addAction("com.calnotra.bnewmusicplayer.ASimpleBackgroundPlayService.CLOSE");
        filters.addAction("com.calnotra.bnewmusicplayer.ASimpleBackgroundPlayService.PLAY_PAUSE");
        filters.addAction("com.calnotra.bnewmusicplayer.ASimpleBackgroundPlayService.REPEAT");
        filters.addAction("com.calnotra.bnewmusicplayer.ASimpleBackgroundPlayService.ACTION_PLAY_PREVIOUS");
        filters.addAction("com.calnotra.bnewmusicplayer.ASimpleBackgroundPlayService.ACTION_PLAY_NEXT");
        this.registerReceiver(receive, filters);
    }

    /**
     * A context-registered receiver like this runs on the main thread, the same thread as the
     * UI-thread network callbacks, so its state changes happen in sequence with theirs.
     */
    public class Receive extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null) return;
            switch (intent.getAction()) {
                case "com.calnotra.bnewmusicplayer.ASimpleBackgroundPlayService.CLOSE":
                    pauseOnCloseNotification();
                    // pauseOnCloseNotification posts nothing, so the notification stays cancelled
                    // after this.
                    notificationManager.cancel(123789);
                    break;
                case "com.calnotra.bnewmusicplayer.ASimpleBackgroundPlayService.PLAY_PAUSE":
                    // Any state other than STATE_PLAYING goes to resumePlayer, which acts only on
                    // STATE_PAUSED. A song that is still preparing is therefore not affected.
                    if (playState == PlayStateEnum.STATE_PLAYING) {
                        pausePlayer();
                    } else
                        resumePlayer();
                    break;
                case "com.calnotra.bnewmusicplayer.ASimpleBackgroundPlayService.REPEAT":
                    break;
                case "com.calnotra.bnewmusicplayer.ASimpleBackgroundPlayService.ACTION_PLAY_NEXT":
                    // Passing the stored playMode leaves the remembered mode unchanged.
                    skipNextMusic(playMode);
                    break;
                case "com.calnotra.bnewmusicplayer.ASimpleBackgroundPlayService.ACTION_PLAY_PREVIOUS":
                    skipPreviousMusic();
                    break;
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before anything posts a notification, since every post goes through this
        // manager.
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        setupBroadcastReceiver();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // If stopPlayer has already run, the field is null and there is nothing to release.
        if (simpleMediaPlayer != null) {
            simpleMediaPlayer.release();
        }
        unregisterReceiver(receive);
        // Removing the runnable stops the one-second reposting chain from firing after the service
        // is gone.
        stopUpdateProgress();
        this.stopSelf();
    }

    /**
     * Three cases. If the field is null, a new player is made. If a song is playing, stopPlayer
     * releases the old player and a new one is made. Otherwise the existing player is reused as it
     * is, for example the one created with the field when nothing has played yet. Then it sets the
     * audio type and source and starts asynchronous preparation.
     */
    private void initSimpleMusicPlayer() {
        if (simpleMediaPlayer == null) {
            playState = PlayStateEnum.STATE_NONE;
            simpleMediaPlayer = new MediaPlayer();
            playState = PlayStateEnum.STATE_IDLE;
            Log.d("initSimpleMusicPlayer", "1");
        } else {
            // 如果正在播放
            if (isPlayingSong) {
                stopPlayer();
                simpleMediaPlayer = new MediaPlayer();
                simpleMediaPlayer.reset();
                playState = PlayStateEnum.STATE_IDLE;
                Log.d("initSimpleMusicPlayer", "2");
            }
        }
        // 设置播放器，stream_music对应音乐，stream_ring对应铃声
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();
            simpleMediaPlayer.setAudioAttributes(audioAttributes);
        } else
            simpleMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        try {
            // setDataSource throws IllegalStateException on a player that is not idle. That
            // exception and IOException both end in STATE_ERROR, which startPlayer checks before
            // going on.
            simpleMediaPlayer.setDataSource(musicUrl);
            // The prepared listener is attached before prepareAsync is called, so the callback
            // that starts the sound is in place when preparation finishes.
            simpleMediaPlayer.setOnPreparedListener(this);
            simpleMediaPlayer.prepareAsync();
            playState = PlayStateEnum.STATE_PREPARING;
            simpleMediaPlayer.setOnErrorListener(this);
            simpleMediaPlayer.setOnCompletionListener(this);
        } catch (IllegalStateException | IOException e) {
            e.printStackTrace();
            playState = PlayStateEnum.STATE_ERROR;
        }

    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Resetting the failure count here means a song that actually prepares lets later failed
        // lookups skip on again.
        simpleMediaPlayer.start();
        mFailedInARow = 0;
        // 获取歌曲时长
        if (mCurrentPlayingMusic.getDuration() == 0)
            mCurrentPlayingMusic.setDuration(mp.getDuration() / 1000);
        // Listeners hear about this song a second time here; playMusicList already told them
        // before the address was resolved.
        for (G_MediaPlayerPlayBack playerPlayBack : mPlayBackListenerList)
            playerPlayBack.onChange(mCurrentPlayingMusic);
    }


    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        for (G_MediaPlayerPlayBack playerPlayBack : mPlayBackListenerList)
            playerPlayBack.onBufferingUpdate(percent);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.d("Music_onError", "onError: " + what + " " + extra);
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion, and playback does not advance.
        return true;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // true lets SINGLE mode replay the same entry when a song ends. QUEUE and RANDOM ignore
        // the flag.
        skipNextMusic(true);

    }


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return simplePlayBinder;
    }

    /**
     * Returns the outer service instance, so a client in the same process calls its methods
     * directly.
     */
    public final class SimplePlayBinder extends Binder {
        public G_SimpleBackgroundPlayService getService() {
            return G_SimpleBackgroundPlayService.this;
        }
    }

    /** Skips on after a failed address lookup, until a whole pass over the list has failed. */
    private void skipAfterFailedLookup() {
        // With 3 songs whose lookups all fail, the counter goes to 1 and skips, then 2 and skips,
        // then 3 and stops. With a one-song list, the first failure already stops. The count only
        // returns to 0 in onPrepared.
        if (++mFailedInARow < mMusicList.size())
            skipNextMusic(false);
    }

    /**
     * playState becomes STATE_PLAYING right away, even though prepareAsync has only been
     * requested. The sound actually starts in onPrepared. A source that cannot be set leaves
     * STATE_ERROR.
     */
    public void startPlayer(String musicUrl) {
        // musicUrl is a field because initSimpleMusicPlayer reads the source from it rather than
        // from a parameter.
        this.musicUrl = musicUrl;
        initSimpleMusicPlayer();
        if (playState == PlayStateEnum.STATE_ERROR)
            return;
        playState = PlayStateEnum.STATE_PLAYING;
        isPlayingSong = true;
        // Starts the progress chain and posts a freshly built notification for the new song.
        updateProgress();
        postNotification();
    }

    public void pausePlayer() {
        // isPlayingSong stays true while paused, so the guard only stops a pause when nothing was
        // started or the player was stopped.
        if (simpleMediaPlayer == null || !isPlayingSong) {
            return;
        }
        simpleMediaPlayer.pause();
        playState = PlayStateEnum.STATE_PAUSED;
        stopUpdateProgress();
        for (G_MediaPlayerPlayBack listener : mPlayBackListenerList) {
            listener.pause();
        }
        // The builder is rebuilt first so the stored notification has the current song.
        // updateNotification then puts the play icon on it and posts it.
        resetNotification();
        updateNotification(R.drawable.exo_controls_play);
    }

    /**
     * Same steps as pausePlayer but without rebuilding or posting the notification, so the CLOSE
     * handler can cancel it and it stays gone.
     */
    private void pauseOnCloseNotification() {
        if (simpleMediaPlayer == null || !isPlayingSong) {
            return;
        }
        simpleMediaPlayer.pause();
        playState = PlayStateEnum.STATE_PAUSED;
        stopUpdateProgress();
        for (G_MediaPlayerPlayBack listener : mPlayBackListenerList)
            listener.pause();
    }

    public void resumePlayer() {
        // Resumes only from STATE_PAUSED. A stopped, preparing or failed player is left alone.
        if (simpleMediaPlayer == null || playState != PlayStateEnum.STATE_PAUSED) {
            return;
        }
        simpleMediaPlayer.start();
        for (G_MediaPlayerPlayBack listener : mPlayBackListenerList)
            listener.play();
        updateProgress();
        // playState changes before resetNotification because setupNotification reads it to pick
        // the pause icon for the new views.
        playState = PlayStateEnum.STATE_PLAYING;
        resetNotification();
        updateNotification(R.drawable.exo_controls_pause);
    }

    public void stopPlayer() {
        if (simpleMediaPlayer == null) {
            return;
        }
        // Listeners are detached first so stop, reset and release cannot call back into the
        // service halfway through.
        simpleMediaPlayer.setOnPreparedListener(null);
        simpleMediaPlayer.setOnCompletionListener(null);
        simpleMediaPlayer.setOnErrorListener(null);
        simpleMediaPlayer.stop();
        // STATE_STOPPED lasts only until the end of this method, which leaves a null player in
        // STATE_NONE for initSimpleMusicPlayer to replace.
        playState = PlayStateEnum.STATE_STOPPED;

        simpleMediaPlayer.reset();//重置多媒体
        simpleMediaPlayer.release();//释放资源
        simpleMediaPlayer = null;
        isPlayingSong = false;
        playState = PlayStateEnum.STATE_NONE;
    }


    /**
     * True for a paused song as well, since pausing does not clear isPlayingSong.
     */
    public Boolean isSimplePlayerPlaying() {
        return isPlayingSong;
    }


    public PlayStateEnum getPlayState() {
        return playState;
    }

    /**
     * All seven values are assigned in this class. IDLE follows a new player, PREPARING follows
     * prepareAsync, PLAYING comes from startPlayer and resumePlayer, PAUSED comes from the pause
     * methods, STOPPED and NONE come from stopPlayer, and ERROR comes from a source that could not
     * be set.
     */
    public enum PlayStateEnum {
        STATE_IDLE,
        STATE_PREPARING,
        STATE_PLAYING,
        STATE_PAUSED,
        STATE_STOPPED,
        STATE_ERROR,
        STATE_NONE
    }

    public void updateProgress() {
        // Runs the runnable right away; from then on the runnable schedules itself.
        handler.post(mUpdateProgress);
    }

    public void stopUpdateProgress() {
        // removeCallbacks drops every pending post of the runnable, which ends the chain.
        handler.removeCallbacks(mUpdateProgress);
    }

    /**
     * mPlayingPosition is not adjusted, so after a new list it may name a different song or lie
     * past the end until playMusicList wraps it.
     */
    public void setPlayList(List<Music> musicList) {
        this.mMusicList.clear();
        mMusicList.addAll(musicList);
    }

    /**
     * The returned list is the one playback reads from, so changes made by the caller change what
     * plays.
     */
    public List<Music> getPlayList() {
        return mMusicList;
    }

    public void getSearchedMusic(Music music) {
// TODO 搜索过来的单曲如何播放
    }

    /**
     * Only the bounds are wrapped, not the distance: with 5 songs, -1 becomes 4, and 5 or 7 both
     * become 0. An empty list plays nothing.
     */
    public void playMusicList(int position) {
        if (mMusicList.isEmpty()) {
            return;
        }

        if (position < 0) {
            position = mMusicList.size() - 1;
        } else if (position >= mMusicList.size()) {
            position = 0;
        }

        // An entry with a non-empty error shows one toast for that entry. Playback then moves
        // forward, wrapping at the end, until it reaches an entry whose error is null or empty;
        // when every entry has an error it stops after one pass and nothing new plays.
        if (mMusicList.get(position).getError() != null && !Objects.equals(mMusicList.get(position).getError(), "")) {
            G_ToastUtils.commonToast(this, mMusicList.get(position).getError());
            int first = position;
            while (mMusicList.get(position).getError() != null && !Objects.equals(mMusicList.get(position).getError(), "")) {
                if (++position < 0) {
                    position = mMusicList.size() - 1;
                } else if (position >= mMusicList.size()) {
                    position = 0;
                }
                if (position == first)
                    return;
            }
        }
        // The position is stored before the null and type checks, so an entry that is skipped
        // there still becomes the current position.
        mPlayingPosition = position;
        final Music playingMusic = mMusicList.get(mPlayingPosition);

        if (playingMusic == null || playingMusic.getType() == null) {
            return;
        }
        // Listeners are told before the address is resolved, so a song whose lookup fails has
        // still been announced.
        for (G_MediaPlayerPlayBack listener : mPlayBackListenerList) {
            listener.onChange(playingMusic);
        }
        mCurrentPlayingMusic = playingMusic;
        switch (playingMusic.getType()) {
            case LOCAL:
                // A local song plays straight from its file path, with no lookup.
                startPlayer(playingMusic.getLocalPath());
                break;
            case ONLINE:
                switch (playingMusic.getPlatform()) {
                    case KG:
                        // 从网络获取音乐url
                        if (playingMusic.getPlayUrl() != null && !"".equals(playingMusic.getPlayUrl())) {
                            startPlayer(playingMusic.getPlayUrl());
                        } else {
                            // The query is built from the song hash and Constants.getKey of that
                            // hash.
                            String url = "http://trackercdn.kugou.com/i/v2/?hash=" + playingMusic.getHash() + "&key=" +
                                    Constants.getKey(playingMusic.getHash()) + "&pid=3&behavior=play&cmd=25&version=8990";
                            Request request = new Request.Builder().url(url).build();
                            okhttp3.Call call = Constants.getOkhttp().newCall(request);
                            // enqueue runs the callbacks on an OkHttp thread, so each result is
                            // moved onto the UI thread through Constants.activity, which must be
                            // non-null when it fires.
                            call.enqueue(new okhttp3.Callback() {
                                @Override
                                public void onFailure(okhttp3.Call call, IOException e) {
                                    Constants.activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            skipAfterFailedLookup();
                                        }
                                    });
                                }

                                @Override
                                public void onResponse(okhttp3.Call call, Response response) throws IOException {
                                    // The body is read here on the background thread because
                                    // string() blocks. Only the finished text crosses to the UI
                                    // thread.
                                    String jsonData = response.body().string();
                                    Constants.activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                JSONObject jsonObject = new JSONObject(jsonData);
                                                // The playable address is the first element of the
                                                // "url" array. A missing key or a bad body skips to
                                                // the next song, the same as a network failure.
                                                JSONArray jsonArray = jsonObject.getJSONArray("url");
                                                // An empty "url" array makes get(0) throw
                                                // JSONException, which goes the same way as a
                                                // missing key.
                                                String responseUrl = jsonArray.get(0).toString();
                                                playingMusic.setPlayUrl(responseUrl);
                                                startPlayer(responseUrl);
                                            } catch (JSONException e) {
                                                skipAfterFailedLookup();
                                            }

                                        }
                                    });

                                }
                            });
                        }
                        break;
                    case KW:
                        // There is no stored-URL check for this platform, so every play makes a
                        // new request, built from the song's songmid.
                        String url = "http://www.kuwo.cn/url?format=mp3&rid=" +
                                playingMusic.getSongmid() + "&response=url&type=convert_url3&br=128kmp3&from=web&t=1575964755748&reqId=f5f45551-1b22-11ea-9621-9fa471ffaaa8";
                        Request request = new Request.Builder().url(url).build();
                        okhttp3.Call call = Constants.getOkhttp().newCall(request);

                        call.enqueue(new okhttp3.Callback() {
                            @Override
                            public void onFailure(okhttp3.Call call, IOException e) {
                                Constants.activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        skipAfterFailedLookup();
                                    }
                                });
                            }

                            @Override
                            public void onResponse(okhttp3.Call call, Response response) throws IOException {
                                String jsonData = response.body().string();
                                Constants.activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            JSONObject jsonObject = new JSONObject(jsonData);
                                            // getString throws JSONException when "url" is
                                            // missing, and that leads to skipAfterFailedLookup.
                                            String responseUrl = jsonObject.getString("url");
                                            Pattern pattern = Pattern.compile("https");
                                            Matcher matcher = pattern.matcher(responseUrl);
                                            responseUrl = matcher.replaceAll("http");
                                            playingMusic.setPlayUrl(responseUrl);
                                            startPlayer(responseUrl);
                                        } catch (JSONException e) {
                                            skipAfterFailedLookup();
                                        }

                                    }
                                });

                            }
                        });
                        break;
                    case VK:
                    case JMD:
                        // These platforms have no lookup. Without a stored URL a toast is shown
                        // and nothing new starts, while the player keeps its previous state.
                        if (playingMusic.getPlayUrl() != null && !"".equals(playingMusic.getPlayUrl())) {
                            startPlayer(playingMusic.getPlayUrl());
                        } else {
                            G_ToastUtils.commonToast(getApplicationContext(), "Song does not exist");
                        }
                        break;
                    case YT:
                        if (playingMusic.getPlayUrl() != null && !"".equals(playingMusic.getPlayUrl())) {
                            startPlayer(playingMusic.getPlayUrl());
                        } else {
                            // The task is given the songmid. On success the stream URI is stored
                            // on the entry so later plays reuse it; on error only a toast is shown
                            // and playback does not skip on.
                            GetVideoStreamTask task = new GetVideoStreamTask(playingMusic.getSongmid(), new GetDesiredStreamListener() {
                                @Override
                                public void onGetDesiredStream(StreamMetaData streamMetaData) {
                                    playingMusic.setPlayUrl(streamMetaData.getUri().toString());

                                    startPlayer(playingMusic.getPlayUrl());
                                }

                                @Override
                                public void onGetDesiredStreamError(String message) {
                                    G_ToastUtils.commonToast(getApplicationContext(), "Fail, please try again");

                                }
                            }, false);
                            task.executeInParallel();
                        }
                        break;
                    // Other platforms start nothing, and the outer switch likewise ignores any
                    // type other than LOCAL and ONLINE.
                    default:
                        break;
                }
                break;
        }
    }

    /**
     * @param playMode play mode to remember
     *                 跳到下一首歌曲
     */
    public void skipNextMusic(G_PlayMode playMode) {
        // Stores the mode and advances with repeatCurrent false, so SINGLE mode moves on instead
        // of replaying.
        this.playMode = playMode;
        skipNextMusic(false);
    }

    /**
     * The mode comes from G_MyApplication. QUEUE steps forward and relies on playMusicList to wrap
     * from the last entry to 0. SINGLE repeats only when repeatCurrent is true, which onCompletion
     * passes. RANDOM picks any index from 0 to size minus 1, which can be the current one.
     */
    public void skipNextMusic(boolean repeatCurrent) {
        if (mMusicList.isEmpty()) {
            return;
        }
        switch (G_MyApplication.Companion.getPlayMode()) {
            case QUEUE:
                playMusicList(this.mPlayingPosition + 1);
                break;
            case SINGLE:
                if (repeatCurrent)
                    playMusicList(mPlayingPosition);
                else
                    playMusicList(this.mPlayingPosition + 1);
                break;
            case RANDOM:
                // A new Random is created on each call, and the chosen index is written before
                // playMusicList runs.
                mPlayingPosition = (new Random()).nextInt(mMusicList.size());
                playMusicList(mPlayingPosition);
                break;
            default:
                break;
        }
    }

    /**
     * 跳到上一首歌曲
     */
    public void skipPreviousMusic() {
        if (mMusicList.isEmpty()) {
            return;
        }

        // Ignores the play mode. From index 0 this asks for -1, which playMusicList wraps to the
        // last entry.
        playMusicList(this.mPlayingPosition - 1);
    }

    /**
     * @param position 在播放列表中删除此歌曲
     */
    public void removeDeletedMusicFromPlayList(int position) {
        // The entry is removed only when the current song is local. An entry before the playing
        // one shifts mPlayingPosition down with it.
        if (mCurrentPlayingMusic.getType() == Music.Type.LOCAL) {
            // With the song at index 3 playing, removing index 1 leaves it at index 2. Removing
            // the playing index itself leaves the position on whichever entry moves into that
            // slot.
            mMusicList.remove(position);
            if (position < mPlayingPosition)
                mPlayingPosition--;
        }
    }

    public int getPlayingPosition() {
        return mPlayingPosition;
    }

    public Music getCurrentPlayingMusic() {
        return mCurrentPlayingMusic;
    }

    public int getPlayingProgress() {
        return mCurrentProgress;
    }

    /**
     * The value is in milliseconds and is always stored. The player only seeks, and listeners only
     * hear the new value, in STATE_PLAYING or STATE_PAUSED.
     */
    public void seekTo(int progress) {
        this.mCurrentProgress = progress;
        if (getPlayState().equals(PlayStateEnum.STATE_PLAYING) ||
                getPlayState().equals(PlayStateEnum.STATE_PAUSED)) {
            simpleMediaPlayer.seekTo(progress);
            for (G_MediaPlayerPlayBack listener : mPlayBackListenerList) {
                listener.updateProgress(progress);
            }
        }

    }

    public void addMediaPlayBackListener(G_MediaPlayerPlayBack playBackListener) {
        mPlayBackListenerList.add(playBackListener);
    }

    public void removePlayBackListener(G_MediaPlayerPlayBack playBackListener) {
        // List.remove drops only the first entry equal to the listener, so a listener added twice
        // stays registered once.
        mPlayBackListenerList.remove(playBackListener);
    }
}
