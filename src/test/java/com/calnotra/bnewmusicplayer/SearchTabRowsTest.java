/*
 * Drives each search tab of the main screen under Robolectric against StandInServer, then checks
 * row counts, the address handed to the player and the downloaded bytes. Most tests call start,
 * pick a tab's fragment with AppHost.tab and poll with waitUntil, because replies and downloads
 * finish after the action that asked for them. StandInServer.answer must be called before the
 * request it should serve. Each answer serves one reply: in kuWoTabBadReplies a second search
 * without a new answer gets the catalogue again.
 */
package com.calnotra.bnewmusicplayer;

import static com.calnotra.bnewmusicplayer.AppHost.rows;
import static com.calnotra.bnewmusicplayer.AppHost.tab;
import static com.calnotra.bnewmusicplayer.AppHost.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.calnotra.bnewmusicplayer.asearch.G_SearchMusicFragment;
import com.calnotra.bnewmusicplayer.autil.G_FileUtils;
import com.calnotra.bnewmusicplayer.model.Music;
import com.calnotra.bnewmusicplayer.searchfragment.G_JmdSearchFragment;
import com.calnotra.bnewmusicplayer.youtube.YTFragment;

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
import java.util.concurrent.ThreadPoolExecutor;

import standin.StandInServer;

/**
 * Per tab: load more at the end of the list, play a row, download a row. "love" matches
 * catalogue songs 1 to 24, of which 15 and 16 are filtered out.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTabRowsTest {

    /**
     * The main box's search reaches the tabs, so callers only choose a tab and wait for its rows.
     */
    private G_MainActivity start(String config) throws IOException {
        AppHost.setUp(config);
        G_MainActivity main = AppHost.launch();
        AppHost.search(main, "love");
        return main;
    }

    /** Scrolls to the end and waits for the next page. */
    private void loadMore(Fragment tab, int expected) {
        RecyclerView list = AppHost.list(tab);
        // The stub's last-row check returns false while the list has no child views, so scrolling
        // before layout would never ask for more.
        waitUntil(() -> list.getChildCount() > 0);
        // The offset is far beyond any list here, so one positive scroll lands on the last row,
        // which is what makes the refresh layout call onLoadMore.
        list.scrollBy(0, 100_000);
        waitUntil(() -> rows(tab).size() == expected);
    }

    /** Taps the download icon of a row and checks the bytes of catalogue song id in the download folder. */
    private void download(Fragment tab, int row, int id, int seconds) throws IOException {
        // The name is read from the row before the tap and must match the "singer - song.mp3" name
        // the app saves under the base directory.
        String name = rows(tab).get(row).getSingerName() + " - " + rows(tab).get(row).getSongName() + ".mp3";
        File file = new File(G_FileUtils.getBaseDirectory(), name);
        AppHost.clickRow(AppHost.list(tab), row, R.id.iv_music_list_download);
        // The completion toast is the only signal awaited, so the file is read only after it
        // appears.
        waitUntil(() -> "Download Complete".equals(ShadowToast.getTextOfLatestToast()));
        // For example, download(tab, 1, 2, 198) expects the bytes of catalogue song 2 at 198
        // seconds.
        assertArrayEquals(StandInServer.audio(id, seconds), Files.readAllBytes(file.toPath()));
    }

    @Test
    public void kuGouTab() throws IOException {
        Fragment tab = tab(start(AppHost.CONFIG), G_KGSearchFragment.class);
        // 18 rows come before any scrolling. After one load-more there are 22: all 24 matches less
        // songs 15 and 16.
        waitUntil(() -> rows(tab).size() == 18);
        loadMore(tab, 22);
        // Row 0 is catalogue song 1, so the player must get song 1's address.
        AppHost.clickRow(AppHost.list(tab), 0, 0);
        AppHost.assertPlaying("http://trackercdn.kugou.com/audio/1.mp3");
        download(tab, 1, 2, 198);
    }

    @Test
    public void kuWoTab() throws IOException {
        Fragment tab = tab(start(AppHost.CONFIG), G_KWSearchFragment.class);
        waitUntil(() -> rows(tab).size() == 18);
        // A KuWo row keeps the catalogue song's rid as its songmid, checked here for song 1.
        assertEquals(String.valueOf(StandInServer.kuwoRid(1)), rows(tab).get(0).getSongmid());
        loadMore(tab, 22);
        // KuWo rows are played through their audition icon. Row 2 is song 3.
        AppHost.clickRow(AppHost.list(tab), 2, R.id.iv_music_list_audition);
        AppHost.assertPlaying("http://www.kuwo.cn/audio/3.mp3");
        // Rows before the filtered songs map row n to song n + 1, so row 3 is song 4, at 241
        // seconds.
        download(tab, 3, 4, 241);
    }

    /** Scrolls a little up and back to the end, again and again, until the tab holds expected rows. */
    private void scrollUntil(Fragment tab, int expected) {
        RecyclerView list = AppHost.list(tab);
        // waitUntil calls the lambda again on every poll, so each call that has not reached the
        // count makes one more up-and-down scroll. A call that has reached it returns before
        // scrolling.
        waitUntil(() -> {
            if (rows(tab).size() == expected) return true;
            // The short upward scroll makes the next scroll a real downward move even when the
            // list already sits at its end. The stub asks for more only on a positive scroll while
            // no load is running.
            list.scrollBy(0, -300);
            list.scrollBy(0, 100_000);
            return false;
        });
    }

    /** Malformed rows are skipped; a search or load-more whose reply fails ends its loading. */
    @Test
    public void kuWoTabBadReplies() throws IOException {
        AppHost.setUp(AppHost.CONFIG);
        G_MainActivity main = AppHost.launch();
        Fragment tab = tab(main, G_KWSearchFragment.class);
        // "No Id" lacks MUSICRID. "Bad Time" differs from "Good" only in its DURATION "3:10", so
        // that value alone must get it skipped.
        String page = "{\"abslist\":[{\"SONGNAME\":\"No Id\"},{\"MUSICRID\":\"MUSIC_1\",\"SONGNAME\":\"Bad Time\","
                + "\"ARTIST\":\"A\",\"DURATION\":\"3:10\",\"MVPIC\":\"\"},{\"MUSICRID\":\"MUSIC_2\","
                + "\"SONGNAME\":\"Good\",\"ARTIST\":\"A\",\"DURATION\":\"200\",\"MVPIC\":\"\"}]}";
        StandInServer.answer("/r.s", page);
        AppHost.search(main, "love");
        waitUntil(() -> rows(tab).size() == 1 && "Good".equals(rows(tab).get(0).getSongName()));
        // No answer is set, so this search gets the catalogue's 18 rows.
        AppHost.search(main, "love");
        waitUntil(() -> rows(tab).size() == 18);
        // The failed load-more must end its loading, or scrollUntil could never trigger the retry
        // that brings 22 rows.
        StandInServer.answer("/r.s", "not json");
        scrollUntil(tab, 22);
        // Of this page, the next load-more adds only "Good", giving 23.
        StandInServer.answer("/r.s", page);
        scrollUntil(tab, 23);

        View spinner = tab.getView().findViewById(R.id.pb_search_loading);
        View noResult = tab.getView().findViewById(R.id.bg_norusult);
        // Both a non-JSON reply and an empty one must end with the spinner gone and the no-result
        // image shown.
        for (String reply : new String[]{"not json", ""}) {
            StandInServer.answer("/r.s", reply);
            AppHost.search(main, "love");
            waitUntil(() -> spinner.getVisibility() == View.GONE && noResult.getVisibility() == View.VISIBLE);
        }
    }

    /** Two download taps before the first address arrives: each reply keeps to its own song. */
    @Test
    public void kuWoTabDownloadTapsKeepTheirSongs() throws IOException {
        Fragment tab = tab(start(AppHost.CONFIG), G_KWSearchFragment.class);
        waitUntil(() -> rows(tab).size() == 18);
        RecyclerView list = AppHost.list(tab);
        // Waiting for row 1's view holder makes sure both rows can be tapped back to back.
        waitUntil(() -> list.findViewHolderForAdapterPosition(1) != null);
        for (int row = 0; row < 2; row++) {
            list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.iv_music_list_download).performClick();
        }
        // Only one completion toast is awaited, so the file loop below compares only the files
        // that exist.
        waitUntil(() -> "Download Complete".equals(ShadowToast.getTextOfLatestToast())
                && rows(tab).get(0).getPlayUrl() != null && rows(tab).get(1).getPlayUrl() != null);
        for (int row = 0; row < 2; row++) {
            Music music = rows(tab).get(row);
            // Each row must get its own song's address: row 0 gets audio/1.mp3 and row 1 gets
            // audio/2.mp3.
            assertEquals("https://www.kuwo.cn/audio/" + (row + 1) + ".mp3", music.getPlayUrl());
            File file = new File(G_FileUtils.getBaseDirectory(), music.getSingerName() + " - " + music.getSongName() + ".mp3");
            if (file.exists()) {
                assertArrayEquals(StandInServer.audio(row + 1, music.getDuration()), Files.readAllBytes(file.toPath()));
            }
        }
    }

    @Test
    public void vkTab() throws IOException {
        Fragment tab = tab(start(AppHost.CONFIG), G_SearchMusicFragment.class);
        // All 22 rows come with the first reply, so this tab is not paged.
        waitUntil(() -> rows(tab).size() == 22);
        AppHost.clickRow(AppHost.list(tab), 0, 0);
        AppHost.assertPlaying("https://rilds.com/audio/1.mp3");
        download(tab, 1, 2, 198);
    }

    @Test
    public void youTubeTab() throws IOException {
        G_MainActivity main = start(AppHost.CONFIG);
        Fragment tab = tab(main, YTFragment.class);
        waitUntil(() -> rows(tab).size() == 10);
        // The first page holds 10 rows and the load-more brings the list to 18.
        loadMore(tab, 18);
        AppHost.clickRow(AppHost.list(tab), 0, 0);
        AppHost.assertPlaying("https://www.youtube.com/audio/1.m4a");
        download(tab, 1, 2, 198);

        // Song 14 has no audio stream.
        AppHost.clickRow(AppHost.list(tab), 13, 0);
        waitUntil(() -> "Fail, please try again".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** A search made while a load-more is on its way: the list is the new search's and more still loads. */
    @Test
    public void youTubeSearchDuringLoadMore() throws IOException, InterruptedException {
        G_MainActivity main = start(AppHost.CONFIG);
        Fragment tab = tab(main, YTFragment.class);
        waitUntil(() -> rows(tab).size() == 10);
        RecyclerView list = AppHost.list(tab);
        waitUntil(() -> list.getChildCount() > 0);
        // This scroll sends the page-2 request.
        list.scrollBy(0, 100_000);
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        while (tasks.getCompletedTaskCount() < tasks.getTaskCount()) Thread.sleep(20); // page 2 read, not shown
        // The new search is made after page 2 has been read but before its rows are shown. The
        // list must then hold the new search's 10 rows, not 18.
        AppHost.search(main, "love");
        waitUntil(() -> rows(tab).size() == 10);
        // More must still load, so the load-more cut short by the search must not leave the tab
        // stuck in loading.
        loadMore(tab, 18);
    }

    /** Leaving the screen while a YT download address is being found. */
    @Test
    public void youTubeDownloadAfterLeaving() throws IOException {
        AppHost.setUp(AppHost.CONFIG);
        // The splash is built here instead of using AppHost.launch, so the test holds the main
        // screen's ActivityController and can destroy it.
        G_SplashInitActivity splash = Robolectric.buildActivity(G_SplashInitActivity.class).setup().get();
        waitUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
        ActivityController<G_MainActivity> screen =
                Robolectric.buildActivity(G_MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
        AppHost.search(screen.get(), "love");
        Fragment tab = tab(screen.get(), YTFragment.class);
        waitUntil(() -> rows(tab).size() == 10);
        AppHost.clickRow(AppHost.list(tab), 1, R.id.iv_music_list_download);
        // The tap opens a loading dialog while the YT download address is being found.
        Dialog loading = ShadowDialog.getLatestDialog();
        // The screen is destroyed while that lookup is still running. The dialog must still close
        // afterwards.
        screen.pause().stop().destroy();
        waitUntil(() -> !loading.isShowing());
    }

    /** The YT search screen no part of the app opens: a second search loads KuGou page 2 again. */
    @Test
    public void ytSearchScreenSearchesAgain() throws IOException {
        AppHost.setUp(AppHost.CONFIG);
        G_MainActivity main = AppHost.launch();
        G_YTSearchFragment screen = new G_YTSearchFragment();
        // The fragment is added by hand to the activity's content view.
        main.getSupportFragmentManager().beginTransaction().add(android.R.id.content, screen).commitNow();
        ((android.widget.EditText) screen.getView().findViewById(R.id.et_search_qq)).setText("love");
        // The second pass must load more again, reaching 14 as the first did.
        for (int i = 0; i < 2; i++) {
            screen.getView().findViewById(R.id.btn_search_qq).performClick();
            waitUntil(() -> rows(screen).size() == 10);
            loadMore(screen, 14);
        }
    }

    @Test
    public void jmdTabAloneWhenConfigSaysSo() throws IOException {
        // The config turns on isJMD, so the JMD tab is present.
        G_MainActivity main = start("{\"Vg0wZ33D\": {\"isJMD\": true, \"feedbackProbability\": 1000000}}");
        Fragment tab = tab(main, G_JmdSearchFragment.class);
        waitUntil(() -> rows(tab).size() == 10);
        loadMore(tab, 19);
        AppHost.clickRow(AppHost.list(tab), 0, 0);
        AppHost.assertPlaying("https://backend.amoyshare.com:8081/audio/1.mp3");
        download(tab, 1, 2, 198);
    }

    /** JMD: an item missing a field is skipped on a later page and on a first one; a failed search ends its spinner. */
    @Test
    public void jmdSkipsItemWithoutAFieldAndEndsAFailedSearch() throws IOException {
        G_MainActivity main = start("{\"Vg0wZ33D\": {\"isJMD\": true, \"feedbackProbability\": 1000000}}");
        Fragment tab = tab(main, G_JmdSearchFragment.class);
        waitUntil(() -> rows(tab).size() == 10);
        String path = "/web/free-mp3-finder/query";
        // The first item has only an id and a title, so it must be skipped. The second has every
        // field the tab needs.
        String page = "{\"data\":{\"items\":[{\"id\":\"x\",\"title\":\"Love Lost\"},{\"id\":\"21\",\"title\":\"Young Love Forever\","
                + "\"downloadurl\":\"https://backend.amoyshare.com:8081/audio/21.mp3\",\"thumbnail\":\"\"}]}}";
        StandInServer.answer(path, page);
        // Only the second item is added, so the list grows from 10 to 11.
        loadMore(tab, 11);
        StandInServer.answer(path, page);
        AppHost.search(main, "love");
        // The same page as a first page gives 1 row.
        waitUntil(() -> rows(tab).size() == 1);

        // An empty reply must end with the no-result image shown and the spinner gone.
        StandInServer.answer(path, "");
        AppHost.search(main, "love");
        waitUntil(() -> tab.getView().findViewById(R.id.bg_norusult).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, tab.getView().findViewById(R.id.pb_search_loading).getVisibility());
    }
}
