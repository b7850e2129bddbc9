/*
 * Checks what the splash leaves behind in two cases. With a config object, its shareID must reach
 * G_MyApplication's settings and the "isNewlyDownloaded" preference must become true. Without one,
 * the defaults (feedbackProbability 5, tubeDownload true) must stand and the preference must stay
 * false. In both cases the main screen must stay open.
 */
package com.calnotra.bnewmusicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.calnotra.bnewmusicplayer.autil.G_FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;

/** The splash reads the remote config object and opens the main screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Reads the flag from the "setting" preferences and gives false when it was never written.
     */
    private static boolean newlyDownloaded() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("setting", Context.MODE_PRIVATE)
                .getBoolean("isNewlyDownloaded", false);
    }

    @Test
    public void configObjectIsReadAndTheMainScreenOpens() throws IOException {
        AppHost.setUp("{\"Vg0wZ33D\": {\"shareID\": \"com.example.shared\", \"tubeDownload\": false, \"feedbackProbability\": 1000000}}");
        G_MainActivity main = AppHost.launch();
        assertEquals("com.example.shared", G_MyApplication.Companion.getMFreeMusic().getShareID());
        assertFalse(main.isFinishing());
        assertTrue(newlyDownloaded());
    }

    @Test
    public void withoutConfigObjectTheDefaultsStand() throws IOException {
        // A null config means no stored object, so the app must fall back to its defaults.
        AppHost.setUp(null);
        // The base directory already exists before launch in this case.
        new File(G_FileUtils.getBaseDirectory()).mkdirs();
        G_MainActivity main = AppHost.launch();
        assertEquals(5, G_MyApplication.Companion.getMFreeMusic().getFeedbackProbability());
        assertTrue(G_MyApplication.Companion.getMFreeMusic().getTubeDownload());
        assertFalse(main.isFinishing());
        assertFalse(newlyDownloaded());
    }
}
