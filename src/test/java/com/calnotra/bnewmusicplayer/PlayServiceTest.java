/*
 * Drives the background play service that AppHost exposes once the main screen is up, using
 * playlists of Music entries and checking the player through assertPlaying. Local entries play
 * from a path under /music and may carry an error text. Online entries on the KG and KW platforms
 * first have their address looked up against answers from StandInServer. The tests cover
 * wrap-around skipping, skipping of error entries, what each play mode does at song end, failover
 * and a single pass when lookups fail, teardown in onDestroy, and the notification buttons. The
 * play mode is set on the application companion, so resetMode puts QUEUE back after each test to
 * keep one test's mode out of the next.
 */
package com.calnotra.bnewmusicplayer;

import static com.calnotra.bnewmusicplayer.AppHost.assertPlaying;
import static com.calnotra.bnewmusicplayer.AppHost.playService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.calnotra.bnewmusicplayer.G_SimpleBackgroundPlayService.PlayStateEnum;
import com.calnotra.bnewmusicplayer.aplayback.G_PlayMode;
import com.calnotra.bnewmusicplayer.model.Music;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.StandInServer;

/** The play service's list, address resolving, skipping, play modes, pause and notification. */
@RunWith(RobolectricTestRunner.class)
public class PlayServiceTest {
    private G_MainActivity main;

    @Before
    public void setUp() throws IOException {
        AppHost.setUp(AppHost.CONFIG);
        main = AppHost.launch();
    }

    @After
    public void resetMode() {
        G_MyApplication.Companion.setPlayMode(G_PlayMode.QUEUE);
    }

    /**
     * Builds a local entry with path "/music/<name>.mp3". A non-null error marks an entry the
     * service must pass over, showing that text as a toast.
     */
    private static Music local(String name, String error) {
        Music music = new Music();
        music.setType(Music.Type.LOCAL);
        music.setSongName(name);
        music.setLocalPath("/music/" + name + ".mp3");
        music.setError(error);
        return music;
    }

    /**
     * Builds entries song0 through song(size-1), none with an error.
     */
    private static List<Music> localList(int size) {
        List<Music> list = new ArrayList<>();
        for (int i = 0; i < size; i++) list.add(local("song" + i, null));
        return list;
    }

    /**
     * Fires the shadow player's completion listener, as if the track had run to its end. It then
     * idles so that the service's choice of what follows has been played before the caller
     * asserts.
     */
    private void endSong() {
        shadowOf(AppHost.playerOf(playService)).invokeCompletionListener();
        AppHost.idle();
    }

    @Test
    public void nextAndPreviousWrapAround() {
        playService.setPlayList(localList(3));
        playService.playMusicList(2);
        assertPlaying("/music/song2.mp3");
        // From the last of three entries, next wraps to index 0 and previous wraps back to index
        // 2.
        playService.skipNextMusic(false);
        assertPlaying("/music/song0.mp3");
        playService.skipPreviousMusic();
        assertPlaying("/music/song2.mp3");
    }

    @Test
    public void entriesWithAnErrorAreSkippedWithAToast() {
        List<Music> list = localList(2);
        // The list becomes song0, bad1, bad2, song1. Starting at index 1 must pass both error
        // entries with their toast and settle on index 3.
        list.add(1, local("bad1", "Song is offline"));
        list.add(2, local("bad2", "Song is offline"));
        playService.setPlayList(list);
        playService.playMusicList(1);
        assertEquals("Song is offline", ShadowToast.getTextOfLatestToast());
        assertPlaying("/music/song1.mp3");
        assertEquals(3, playService.getPlayingPosition());
    }

    @Test
    public void playModesDecideWhatFollowsTheEnd() {
        playService.setPlayList(localList(3));
        playService.playMusicList(0);
        assertPlaying("/music/song0.mp3");
        // In QUEUE mode the end of song0 moves on to song1, and in SINGLE mode song1 starts again.
        endSong();
        assertPlaying("/music/song1.mp3");

        G_MyApplication.Companion.setPlayMode(G_PlayMode.SINGLE);
        endSong();
        assertPlaying("/music/song1.mp3");

        G_MyApplication.Companion.setPlayMode(G_PlayMode.RANDOM);
        // In RANDOM mode the chosen entry can't be predicted. Each of the five ends is checked
        // only for agreement between the playing path and the entry at the playing position.
        for (int i = 0; i < 5; i++) {
            endSong();
            String path = playService.getCurrentPlayingMusic().getLocalPath();
            assertPlaying(path);
            assertEquals(path, playService.getPlayList().get(playService.getPlayingPosition()).getLocalPath());
        }
    }

    @Test
    public void kuGouAddressRefusedFailsOverToTheNextSong() {
        // The first entry's hash is unknown to the server, so its address lookup fails. The second
        // uses kugouHash(5), which resolves to audio track 5. Playback must move on to index 1 and
        // leave the failed entry's play URL null.
        Music refused = new Music();
        refused.setType(Music.Type.ONLINE);
        refused.setPlatform(Music.Platform.KG);
        refused.setHash("UNKNOWNHASH");
        Music known = new Music();
        known.setType(Music.Type.ONLINE);
        known.setPlatform(Music.Platform.KG);
        known.setHash(StandInServer.kugouHash(5));
        List<Music> list = new ArrayList<>();
        list.add(refused);
        list.add(known);
        playService.setPlayList(list);
        playService.playMusicList(0);
        assertPlaying("http://trackercdn.kugou.com/audio/5.mp3");
        assertEquals(1, playService.getPlayingPosition());
        assertNull(refused.getPlayUrl());
    }

    @Test
    public void aListOfOnlyErrorsIsPassedOnceWithAToast() {
        // Both entries carry errors. After one pass with the toast, nothing is playing and the
        // current music is null.
        playService.setPlayList(Arrays.asList(local("bad1", "Song is offline"), local("bad2", "Song is offline")));
        playService.playMusicList(0);
        assertEquals("Song is offline", ShadowToast.getTextOfLatestToast());
        assertNull(playService.getCurrentPlayingMusic());
    }

    @Test
    public void addressLookupsThatAllFailStopAfterOnePass() throws InterruptedException {
        // Empty answers on both lookup paths make every address resolution fail. The loop then
        // builds KW, KG and KW entries with hashes 1, 2 and 3.
        StandInServer.answer("/url", "");
        StandInServer.answer("/i/v2/", "");
        List<Music> list = new ArrayList<>();
        for (Music.Platform platform : new Music.Platform[]{Music.Platform.KW, Music.Platform.KG, Music.Platform.KW}) {
            Music music = new Music();
            music.setType(Music.Type.ONLINE);
            music.setPlatform(platform);
            music.setHash(StandInServer.kugouHash(list.size() + 1));
            list.add(music);
        }
        playService.setPlayList(list);
        playService.playMusicList(0);
        // Once the position reaches the last entry it must stay there. Twenty checks 50 ms apart,
        // idling each time, would catch a second pass wrapping back to index 0.
        AppHost.waitUntil(() -> playService.getPlayingPosition() == 2);
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            AppHost.idle();
            assertEquals(2, playService.getPlayingPosition());
        }
    }

    @Test
    public void aDestroyedServiceStopsTickingAndListening() {
        playService.setPlayList(localList(1));
        playService.playMusicList(0);
        assertPlaying("/music/song0.mp3");
        // After onDestroy, the mUpdateProgress runnable must no longer be queued on the service's
        // handler, and no receiver may remain for the play/pause action. Both fields are read by
        // reflection.
        playService.onDestroy();
        Handler handler = ReflectionHelpers.getField(playService, "handler");
        assertFalse(handler.hasCallbacks(ReflectionHelpers.getField(playService, "mUpdateProgress")));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(
                new Intent("com.calnotra.bnewmusicplayer.ASimpleBackgroundPlayService.PLAY_PAUSE")).isEmpty());
    }

    @Test
    public void pauseResumeProgressAndTheNotificationButtons() {
        playService.setPlayList(localList(3));
        playService.playMusicList(0);
        assertPlaying("/music/song0.mp3");
        // Advancing the main looper by three seconds lets the progress updates run, so the
        // reported progress must reach at least 2000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(playService.getPlayingProgress() >= 2000);

        NotificationManager notifications = (NotificationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        View shown = shownNotification(notifications);
        assertEquals("song0", ((TextView) shown.findViewById(R.id.notificationSongName)).getText().toString());
        assertEquals(R.drawable.exo_controls_pause, playPauseIcon(shown));

        // The first PLAY_PAUSE pauses and swaps the notification button to the play icon; the
        // second resumes and brings back the pause icon. Next and previous each move by one entry,
        // and CLOSE pauses and removes notification 123789.
        broadcast("PLAY_PAUSE");
        assertEquals(PlayStateEnum.STATE_PAUSED, playService.getPlayState());
        assertTrue(!AppHost.playerOf(playService).isPlaying());
        assertEquals(R.drawable.exo_controls_play, playPauseIcon(shownNotification(notifications)));
        broadcast("PLAY_PAUSE");
        assertPlaying("/music/song0.mp3");
        assertEquals(R.drawable.exo_controls_pause, playPauseIcon(shownNotification(notifications)));
        broadcast("ACTION_PLAY_NEXT");
        assertPlaying("/music/song1.mp3");
        broadcast("ACTION_PLAY_PREVIOUS");
        assertPlaying("/music/song0.mp3");
        broadcast("CLOSE");
        assertEquals(PlayStateEnum.STATE_PAUSED, playService.getPlayState());
        assertNull(shadowOf(notifications).getNotification(123789));
    }

    /**
     * Inflates the big content view of notification 123789 into a throwaway FrameLayout so that
     * its views can be read. Each call reflects the notification as it stands at that moment.
     */
    private static View shownNotification(NotificationManager notifications) {
        Notification notification = shadowOf(notifications).getNotification(123789);
        return notification.bigContentView.apply(RuntimeEnvironment.getApplication(), new FrameLayout(RuntimeEnvironment.getApplication()));
    }

    /**
     * Returns the drawable resource the play/pause image was created from, which tells the play
     * icon from the pause icon.
     */
    private static int playPauseIcon(View shown) {
        return shadowOf(((ImageView) shown.findViewById(R.id.notificationPlayPause)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Sends the action under the service's action prefix to the application, then idles so that
     * the receiver has run before the caller asserts.
     */
    private void broadcast(String action) {
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent("com.calnotra.bnewmusicplayer.ASimpleBackgroundPlayService." + action));
        AppHost.idle();
    }
}
