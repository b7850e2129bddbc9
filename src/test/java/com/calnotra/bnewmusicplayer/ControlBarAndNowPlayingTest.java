/*
 * Robolectric tests of the main screen's control bar and the now-playing panel it opens. setUp
 * starts the host with the default config and launches the main activity through the splash
 * screen. It then gives the play service three online songs, numbered 1 to 3 in their names and
 * play addresses, and waits until song 1 is playing, so every test starts from that state. The
 * tests drive the UI with clicks and looper idling. They check the service's play state, the
 * player's data source, the play mode, a downloaded file's bytes, and the panel's views and
 * lyrics.
 */
package com.calnotra.bnewmusicplayer;

import static com.calnotra.bnewmusicplayer.AppHost.assertPlaying;
import static com.calnotra.bnewmusicplayer.AppHost.playService;
import static com.calnotra.bnewmusicplayer.AppHost.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.calnotra.bnewmusicplayer.G_SimpleBackgroundPlayService.PlayStateEnum;
import com.calnotra.bnewmusicplayer.aplayback.G_PlayMode;
import com.calnotra.bnewmusicplayer.aplayview.G_NowPlayingFragment;
import com.calnotra.bnewmusicplayer.aui.amediaplaerui.G_MediaPlayerPlaybackControlsFragment;
import com.calnotra.bnewmusicplayer.autil.G_FileUtils;
import com.calnotra.bnewmusicplayer.model.Music;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

/** The main screen's control bar and the now-playing panel it opens. */
@RunWith(RobolectricTestRunner.class)
public class ControlBarAndNowPlayingTest {
    private G_MainActivity main;
    /**
     * The three songs shared by setUp and the lyrics test, which writes a lyrics file for the
     * first one only.
     */
    private final List<Music> list = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        AppHost.setUp(AppHost.CONFIG);
        main = AppHost.launch();
        for (int id = 1; id <= 3; id++) {
            Music music = new Music();
            music.setType(Music.Type.ONLINE);
            music.setPlatform(Music.Platform.VK);
            music.setSongName("Song " + id);
            music.setSingerName("Singer " + id);
            music.setPlayUrl("https://rilds.com/audio/" + id + ".mp3");
            list.add(music);
        }
        // The play list is set before start, so skip_next has a song 2 to move to after song 1.
        playService.setPlayList(list);
        main.start(list.get(0), 0);
        assertPlaying("https://rilds.com/audio/1.mp3");
    }

    /**
     * Idles one frame after each click so that posted UI updates run before the caller asserts.
     */
    private void click(int id) {
        main.findViewById(id).performClick();
        AppHost.idle();
    }

    @Test
    public void controlBarPlaysPausesSkipsCyclesModesAndDownloads() throws IOException {
        assertEquals("Song 1", ((TextView) main.findViewById(R.id.song_name)).getText().toString());
        // A click while playing pauses; the next click resumes the same address.
        click(R.id.play_pause);
        assertEquals(PlayStateEnum.STATE_PAUSED, playService.getPlayState());
        click(R.id.play_pause);
        assertPlaying("https://rilds.com/audio/1.mp3");
        click(R.id.skip_next);
        assertPlaying("https://rilds.com/audio/2.mp3");
        // The artist view updates asynchronously, so the test waits for it instead of reading it
        // at once.
        waitUntil(() -> "Singer 2".equals(((TextView) main.findViewById(R.id.artist)).getText().toString()));

        // Three successive clicks step the mode through SINGLE, RANDOM and then QUEUE.
        click(R.id.ib_play_mode);
        assertEquals(G_PlayMode.SINGLE, G_MyApplication.Companion.getPlayMode());
        click(R.id.ib_play_mode);
        assertEquals(G_PlayMode.RANDOM, G_MyApplication.Companion.getPlayMode());
        click(R.id.ib_play_mode);
        assertEquals(G_PlayMode.QUEUE, G_MyApplication.Companion.getPlayMode());

        // Downloads the current song, song 2, into the base folder under the "singer - song" name
        // with .mp3 added.
        click(R.id.ib_download);
        File file = new File(G_FileUtils.getBaseDirectory(), "Singer 2 - Song 2.mp3");
        // The file can exist before all its bytes are written. The test therefore waits first for
        // it to exist, then for the full 198 KiB (202752 bytes), and only then compares the
        // contents.
        waitUntil(file::exists);
        waitUntil(() -> file.length() == 198 * 1024);
        assertArrayEquals(StandInServer.audio(2, 198), Files.readAllBytes(file.toPath()));
    }

    @Test
    public void nowPlayingOutlivesPausesAndRotation() {
        // A second main activity, separate from the one in setUp, so that pause, resume and
        // recreate can be driven through its controller.
        ActivityController<G_MainActivity> screen = Robolectric.buildActivity(G_MainActivity.class).setup();
        AppHost.idle();
        screen.get().findViewById(R.id.play_controls_bar_container).performClick();
        AppHost.idle();
        // The number of receivers for the volume action must stay at 1 after repeated pause/resume
        // cycles and after recreate. Registering on each resume without removing the receiver
        // would raise the count and fail the test.
        screen.pause().resume().pause().resume();
        Intent volume = new Intent("com.ddgames.newmusicplayer.VOLUME_CHANGE_ACTION");
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(volume).size());

        // recreate goes through the same destroy-and-restore path as a rotation; the panel looked
        // up afterwards belongs to the new activity.
        screen.recreate();
        AppHost.idle();
        Fragment panel = screen.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
        // Back while the panel is shown is expected to hide the panel, not close the screen.
        screen.get().onBackPressed();
        AppHost.idle();
        assertTrue(panel.isHidden());
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(volume).size());
    }

    @Test
    public void playbackControlsScreenScalesItsBarToTheSong() {
        // Added directly into the content view. The progress bar's max should equal the song
        // length in ms, which is 200000 because AppHost gives every media source that length.
        G_MediaPlayerPlaybackControlsFragment controls = new G_MediaPlayerPlaybackControlsFragment();
        main.getSupportFragmentManager().beginTransaction().add(android.R.id.content, controls).commitNow();
        assertEquals(200_000, ((ProgressBar) controls.getView().findViewById(R.id.progressBar)).getMax());
    }

    @Test
    public void nowPlayingShowsTheSongItsLyricsAndHides() throws IOException {
        // The path is built the same way the app builds it: the base folder plus "Singer 1 - Song
        // 1.lrc".
        File lrc = new File(G_FileUtils.getLrcFilePath(list.get(0)));
        lrc.getParentFile().mkdirs();
        // The [ti:] line is a header, not a timed line. The chorus has two time tags, 2.00 s and
        // 6.00 s, so it is current from 2 s to 4 s and again from 6 s.
        Files.write(lrc.toPath(), "[ti:Song 1]\n[00:00.50]First line\n[00:02.00][00:06.00]Chorus line\n[00:04.00]Third line\n".getBytes("UTF-8"));

        click(R.id.play_controls_bar_container);
        G_NowPlayingFragment panel = (G_NowPlayingFragment) main.getSupportFragmentManager().findFragmentById(android.R.id.content);
        View view = panel.getView();
        assertEquals("Song 1", ((TextView) view.findViewById(R.id.tv_song_name)).getText().toString());
        assertEquals("Singer 1", ((TextView) view.findViewById(R.id.tv_singer_name)).getText().toString());
        // A length of 200000 ms is 3 min 20 s, which is shown as 03:20.
        waitUntil(() -> "03:20".equals(((TextView) view.findViewById(R.id.tv_total_duration)).getText().toString()));

        assertTrue(((ImageView) view.findViewById(R.id.iv_fragment_now_playing_bg)).getDrawable() != null);

        // After 2.5 s of playback, the 2.00 s line has started and the 4.00 s line has not, so
        // Chorus line is the current line.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals("Chorus line", view.findViewById(R.id.lrc_view_single).getContentDescription().toString());

        SeekBar seek = view.findViewById(R.id.sb_music);
        // The value is in ms, the same unit as the 200000 max. The seek happens only in
        // onStopTrackingTouch, as when a finger lifts.
        seek.setProgress(60_000);
        panel.onStopTrackingTouch(seek);
        AppHost.idle();
        // The check uses >= because playback may have moved past 60 s by the time it is read.
        assertTrue(AppHost.playerOf(playService).getCurrentPosition() >= 60_000);

        // The indicator's children follow the pager's pages, so moving to page 1 must move the
        // selection from child 0 to child 1.
        ViewGroup indicator = view.findViewById(R.id.view_switch_indicator);
        assertTrue(indicator.getChildAt(0).isSelected());
        ((ViewPager) view.findViewById(R.id.vp_fragment_now_playing)).setCurrentItem(1);
        AppHost.idle();
        assertTrue(indicator.getChildAt(1).isSelected());
        assertFalse(indicator.getChildAt(0).isSelected());

        // Song 2 has no lyrics file.
        view.findViewById(R.id.ib_controls_next).performClick();
        assertPlaying("https://rilds.com/audio/2.mp3");
        // String.valueOf turns a null description into "null", so the wait keeps polling instead
        // of throwing.
        waitUntil(() -> "No lyrics".equals(String.valueOf(view.findViewById(R.id.lrc_view_full).getContentDescription())));

        // Back with the panel shown hides it and leaves the activity running.
        main.onBackPressed();
        AppHost.idle();
        assertTrue(panel.isHidden());
        assertFalse(main.isFinishing());
    }
}
