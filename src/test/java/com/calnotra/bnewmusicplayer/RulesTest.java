/*
 * Checks helpers that need no screen: the key Constants.getKey derives from a hash, the title and
 * singer word filters, the one-second double-click guard in G_ClickDurationUtil, and the lyric
 * line G_LrcView picks for a play time.
 */
package com.calnotra.bnewmusicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calnotra.bnewmusicplayer.aplayview.alrcview.G_LrcView;
import com.calnotra.bnewmusicplayer.autil.Constants;
import com.calnotra.bnewmusicplayer.autil.G_ClickDurationUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** The rules the screens rest on: the KuGou key, the word filters, the double-click guard and lyrics timing. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void kuGouKeyIs32LowercaseHexWithLeadingZerosKept() {
        // The expected key is 32 lowercase hex characters beginning with "0", so the leading zero
        // must be kept in the output.
        assertEquals("050df64e879230b1c604cab7acb41d20", Constants.getKey("HASH16"));
    }

    @Test
    public void filtersRejectEveryFragmentAnywhereIgnoringCase() {
        // A text fails isMatch when a blocked fragment appears anywhere in it, in any case. The
        // first four titles contain one and the last two do not, so "Move your feet" and a bare
        // "Papi" pass. The singer filter works the same way.
        assertFalse(Constants.isMatch("Body MOVE, your"));
        assertFalse(Constants.isMatch("Teri Ek Din"));
        assertFalse(Constants.isMatch("paapi"));
        assertFalse(Constants.isMatch("Papi Chulo Ai"));
        assertTrue(Constants.isMatch("Move your feet"));
        assertTrue(Constants.isMatch("Papi"));
        assertFalse(Constants.isMatchSinger("KONNECTION of Kismat"));
        assertTrue(Constants.isMatchSinger("Kismat"));
    }

    @Test
    public void aSecondClickWithinASecondIsAFastDoubleClick() throws InterruptedException {
        // The guard remembers the last click time across calls. The first one-second sleep
        // separates this check from any earlier click. A click 10 ms later counts as fast, and one
        // a further second later does not.
        Thread.sleep(1000);
        assertFalse(G_ClickDurationUtil.INSTANCE.isFastDoubleClick());
        Thread.sleep(10);
        assertTrue(G_ClickDurationUtil.INSTANCE.isFastDoubleClick());
        Thread.sleep(1000);
        assertFalse(G_ClickDurationUtil.INSTANCE.isFastDoubleClick());
    }

    @Test
    public void lyricsLineForATime() throws IOException {
        File lrc = folder.newFile("song.lrc");
        // A tag without a time, such as the artist line, gives no entry. A line with two stamps
        // gives an entry at each, and "[00:30]" parses without hundredths. In time order the
        // entries are Intro at 0.2 s, Chorus at 1.5 s, Verse at 30 s and Chorus at 60 s.
        Files.write(lrc.toPath(), "[ar:Someone]\n[00:01.50][01:00.00]Chorus\n[00:00.20]Intro\n[00:30]Verse\n".getBytes("UTF-8"));
        G_LrcView view = new G_LrcView(RuntimeEnvironment.getApplication());
        view.loadLrc(lrc);
        assertTrue(view.hasLrc());
        // At 100 ms no line has begun, so the description is empty. 1500 ms lands exactly on
        // Chorus, 59 999 ms is still Verse, and 61 000 ms is past the second Chorus.
        view.updateTime(100);
        assertEquals("", view.getContentDescription().toString());
        view.updateTime(1500);
        assertEquals("Chorus", view.getContentDescription().toString());
        view.updateTime(59_999);
        assertEquals("Verse", view.getContentDescription().toString());
        view.updateTime(61_000);
        assertEquals("Chorus", view.getContentDescription().toString());

        // Both an empty file and a missing file leave no lyrics loaded. While none are loaded, the
        // label text becomes the view's description.
        view.loadLrc(folder.newFile("empty.lrc"));
        assertFalse(view.hasLrc());
        view.setLabel("Searching lyrics");
        assertEquals("Searching lyrics", view.getContentDescription().toString());
        view.loadLrc(new File(folder.getRoot(), "missing.lrc"));
        assertFalse(view.hasLrc());
    }
}
