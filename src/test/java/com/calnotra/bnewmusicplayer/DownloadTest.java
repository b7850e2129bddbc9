/*
 * Drives the download binder held by the application companion and checks the outcome on disk and
 * on screen. A successful download shows a progress dialog, ends with a "Download Complete" toast
 * and writes exactly the bytes the server sent. A failed one shows the failure toast and leaves no
 * file. setUp configures the app host and launches the main screen before each test, and that
 * activity is passed to the binder as the download's context.
 */
package com.calnotra.bnewmusicplayer;

import static com.calnotra.bnewmusicplayer.AppHost.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;

import com.calnotra.bnewmusicplayer.autil.G_FileUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import standin.StandInServer;

/** The download service and task write the song into the download folder, or leave nothing. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * Replaced in the stopped-screen test by an activity built through a controller, so that its
     * lifecycle can be driven.
     */
    private G_MainActivity main;

    @Before
    public void setUp() throws IOException {
        AppHost.setUp(AppHost.CONFIG);
        main = AppHost.launch();
    }

    /**
     * Starts a download under a fixed artist and title with an ".mp3" extension. Returns the path
     * the finished file must have: the base directory plus "artist - title.mp3". The call returns
     * before the transfer ends, so callers wait on a toast before they inspect the file.
     */
    private File download(String url) {
        G_MyApplication.Companion.getDownloadMusicBinder().startDownload(url, "Mara Lind", "Endless Love", ".mp3", main, null);
        return new File(G_FileUtils.getBaseDirectory(), "Mara Lind - Endless Love.mp3");
    }

    @Test
    public void downloadWritesTheFileWithProgress() throws IOException {
        File file = download("http://trackercdn.kugou.com/audio/1.mp3");
        // The progress dialog must already be showing when startDownload returns. After the
        // complete toast it must report 100 and be dismissed.
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        waitUntil(() -> "Download Complete".equals(ShadowToast.getTextOfLatestToast()));
        assertArrayEquals(StandInServer.audio(1, 214), Files.readAllBytes(file.toPath()));
        assertTrue(dialog.getProgress() == 100);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void failedDownloadsLeaveNoFile() {
        // Tries two failures: a track number the download host does not serve, and a request to
        // localhost port 1. Each must end in the failure toast with no file left behind.
        for (String url : new String[]{"http://trackercdn.kugou.com/audio/999.mp3", "http://localhost:1/audio/1.mp3"}) {
            // Resetting the toasts keeps the first pass's failure toast from satisfying the second
            // pass's wait.
            ShadowToast.reset();
            File file = download(url);
            waitUntil(() -> "Download failed,please try again".equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(file.exists());
        }
    }

    /** A download that ends after the user has left the main screen (home) completes. */
    @Test
    public void downloadEndingWhileTheScreenIsStoppedCompletes() {
        ActivityController<G_MainActivity> controller = Robolectric.buildActivity(G_MainActivity.class).setup();
        G_MyApplication.Companion.getMFreeMusic().setFeedbackProbability(1);
        main = controller.get();
        File file = download("http://trackercdn.kugou.com/audio/1.mp3");
        // Pausing and stopping the activity after the download starts checks that completion does
        // not need the screen in the foreground.
        controller.pause().stop();
        waitUntil(() -> "Download Complete".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(file.exists());
    }
}
