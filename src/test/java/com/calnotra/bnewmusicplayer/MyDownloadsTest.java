/*
 * Fills the download folder with two songs and one lyrics file before each test, after launching
 * the main screen. Both downloads screens must list only the songs and split each name into singer
 * and song at " - ". The tests also play a tapped row through the play service, delete a song
 * through its row menu, and show the tip when the folder is empty.
 */
package com.calnotra.bnewmusicplayer;

import static com.calnotra.bnewmusicplayer.AppHost.assertPlaying;
import static com.calnotra.bnewmusicplayer.AppHost.playService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.calnotra.bnewmusicplayer.adownload.G_MyDownloadActivity;
import com.calnotra.bnewmusicplayer.amyfreemp3s.g_MyWebDownloadActivity;
import com.calnotra.bnewmusicplayer.autil.G_FileUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** The downloads screens list the download folder, play a song and delete one. */
@RunWith(RobolectricTestRunner.class)
public class MyDownloadsTest {
    /**
     * This is the same base directory the download task writes into. It is resolved when each test
     * instance is built.
     */
    private final File folder = new File(G_FileUtils.getBaseDirectory());

    @Before
    public void setUp() throws IOException {
        AppHost.setUp(AppHost.CONFIG);
        AppHost.launch();
        folder.mkdirs();
        // Each file holds three bytes. The ".lrc" file shares its base name with a song, so the
        // lists must leave it out rather than count it as a row.
        for (String name : new String[]{"Ada Brook - Paper Love.mp3", "Mara Lind - Endless Love.mp3", "Mara Lind - Endless Love.lrc"}) {
            Files.write(new File(folder, name).toPath(), new byte[]{1, 2, 3});
        }
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listPlayAndDelete() {
        G_MyDownloadActivity screen = Robolectric.buildActivity(G_MyDownloadActivity.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.list);
        // Three files give two rows, because the lyrics file is excluded.
        assertEquals(2, list.getAdapter().getItemCount());
        // View holders exist only after layout, hence the wait before row 1 is read.
        AppHost.waitUntil(() -> list.findViewHolderForAdapterPosition(1) != null);
        View row = list.findViewHolderForAdapterPosition(1).itemView;
        // The part of the file name after the dash becomes the song name, and the part before it
        // the singer.
        assertEquals("Endless Love", text(row, R.id.tv_song_name));
        assertEquals("Mara Lind", text(row, R.id.tv_singer_name));

        row.performClick();
        assertPlaying(new File(folder, "Mara Lind - Endless Love.mp3").getAbsolutePath());

        // Opening row 0's more menu and picking the first menu entry deletes that song. The file
        // must be gone, the adapter must drop to one row, the play service's list must shrink to
        // one, and the tip must stay hidden.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.ib_more).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, 0, 0);
        AppHost.idle();
        assertFalse(new File(folder, "Ada Brook - Paper Love.mp3").exists());
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(1, playService.getPlayList().size());
        assertEquals(View.GONE, screen.findViewById(R.id.tv_tip).getVisibility());

        // Back must finish the screen.
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void webDownloadsScreenListsTheSameAndAnEmptyFolderShowsTheHint() {
        g_MyWebDownloadActivity screen = Robolectric.buildActivity(g_MyWebDownloadActivity.class).setup().get();
        assertEquals(2, ((RecyclerView) screen.findViewById(R.id.list)).getAdapter().getItemCount());

        // After every file is deleted, a freshly built screen shows the empty state: zero rows and
        // a visible tip.
        for (File file : folder.listFiles()) file.delete();
        G_MyDownloadActivity empty = Robolectric.buildActivity(G_MyDownloadActivity.class).setup().get();
        assertEquals(0, ((RecyclerView) empty.findViewById(R.id.list)).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, empty.findViewById(R.id.tv_tip).getVisibility());
    }
}
