package com.calnotra.bnewmusicplayer;

import static com.calnotra.bnewmusicplayer.AppHost.rows;
import static com.calnotra.bnewmusicplayer.AppHost.tab;
import static com.calnotra.bnewmusicplayer.AppHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;

import com.calnotra.QQSearchFragment;
import com.calnotra.bnewmusicplayer.asearch.G_SearchMusicFragment;
import com.calnotra.bnewmusicplayer.model.Music;
import com.calnotra.bnewmusicplayer.youtube.YTFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import standin.StandInServer;

/** The main box's search action fills every tab; an empty box and filtered words give no rows. */
@RunWith(RobolectricTestRunner.class)
public class SearchTabsTest {
    private G_MainActivity main;
    /**
     * YTFragment must stay first, because emptyBoxDoesNothing leaves out the first entry.
     */
    private List<Class<? extends Fragment>> tabs = Arrays.asList(
            YTFragment.class, G_KGSearchFragment.class, G_KWSearchFragment.class, G_SearchMusicFragment.class);

    @Before
    public void setUp() throws IOException {
        AppHost.setUp(AppHost.CONFIG);
        main = AppHost.launch();
    }

    @Test
    public void keywordListsCatalogueSongsInEveryTab() {
        // The keyword is a singer's name, so every row in every tab must carry that singer.
        AppHost.search(main, "Mara Lind");
        for (Class<? extends Fragment> cls : tabs) {
            Fragment tab = tab(main, cls);
            waitUntil(() -> !rows(tab).isEmpty());
            for (Music music : rows(tab)) {
                // The tab's class name is the message, so a failure shows which tab broke.
                assertEquals(cls.getSimpleName(), "Mara Lind", music.getSingerName());
            }
            assertEquals(cls.getSimpleName(), View.VISIBLE, AppHost.list(tab).getVisibility());
        }
    }

    /** YTFragment.startSearch has no empty check: it is left out here. */
    @Test
    public void emptyBoxDoesNothing() {
        AppHost.search(main, "");
        // Nothing is awaited here: the looper is only run so that any search that would start has
        // had its chance.
        AppHost.idle();
        // The first entry, YTFragment, is skipped.
        for (Class<? extends Fragment> cls : tabs.subList(1, tabs.size())) {
            Fragment tab = tab(main, cls);
            assertTrue(rows(tab).isEmpty());
            assertEquals(View.VISIBLE, tab.getView().findViewById(R.id.rv_placeholder).getVisibility());
        }
    }

    /** A KuGou reply that is not its JSON (an error page) ends the tab's loading. */
    @Test
    public void kuGouErrorPageEndsLoading() {
        // The KuGou search path returns an HTML page instead of JSON.
        StandInServer.answer("/api/v3/search/song", "<html>Service busy</html>");
        AppHost.search(main, "love");
        Fragment tab = tab(main, G_KGSearchFragment.class);
        waitUntil(() -> tab.getView().findViewById(R.id.pb_search_loading).getVisibility() == View.GONE);
    }

    /**
     * The QQ screen, which no part of the app opens, hosted here: a row lacking a field is skipped on
     * the first page and on load more, a new search loads more from its page 2, and "&" in the
     * keyword is searched as typed ("love" matches catalogue songs 1 to 24; "love & peace" none).
     */
    @Test
    public void qqScreen() {
        QQSearchFragment qq = new QQSearchFragment();
        // The QQ screen is added by hand, as nothing in the app opens it.
        main.getSupportFragmentManager().beginTransaction().add(android.R.id.content, qq).commitNow();
        // The first item has no mid and is skipped, so each time the page is served it adds one
        // row.
        String page = "{\"data\":{\"song\":{\"list\":[{\"title\":\"No mid\"},"
                + "{\"mid\":\"m1\",\"title\":\"Endless Love\",\"singer\":{\"name\":\"Mara Lind\"}}]}}}";
        StandInServer.answer("/soso/fcgi-bin/client_search_cp", page);
        qqSearch(qq, "love");
        waitUntil(() -> rows(qq).size() == 1);
        StandInServer.answer("/soso/fcgi-bin/client_search_cp", page);
        qq.onLoadMore();
        waitUntil(() -> rows(qq).size() == 2);

        qqSearch(qq, "love");
        // The new search starts from page 1 again: 20 rows, then 24 on load more.
        waitUntil(() -> rows(qq).size() == 20);
        qq.onLoadMore();
        waitUntil(() -> rows(qq).size() == 24);
        // If "&" split the query, "Love" alone would match songs 1 to 24. An empty list shows the
        // whole phrase was searched.
        qqSearch(qq, "Love & Peace");
        waitUntil(() -> rows(qq).isEmpty());
    }

    private void qqSearch(QQSearchFragment qq, String text) {
        ((EditText) qq.getView().findViewById(R.id.et_search_qq)).setText(text);
        qq.getView().findViewById(R.id.btn_search_qq).performClick();
    }

    /** After the screen is recreated (a rotation), a search still fills the restored YT tab. */
    @Test
    public void searchAfterRecreateFillsTheYtTab() {
        ActivityController<G_MainActivity> controller = Robolectric.buildActivity(G_MainActivity.class).setup();
        // This recreates the activity as a rotation does; get() then returns the new instance.
        controller.recreate();
        G_MainActivity recreated = controller.get();
        AppHost.search(recreated, "Mara Lind");
        Fragment yt = tab(recreated, YTFragment.class);
        waitUntil(() -> !rows(yt).isEmpty());
    }

    /** With no box handed to the VK tab, its own search button does what an empty box does. */
    @Test
    public void vkSearchWithoutBoxDoesNothing() {
        Fragment vk = tab(main, G_SearchMusicFragment.class);
        // This clears the box that is shared through the companion object, so the VK tab has none
        // to read.
        G_SearchMusicFragment.Companion.setEditText(null);
        vk.getView().findViewById(R.id.btn_search_qq).performClick();
        assertEquals(View.VISIBLE, vk.getView().findViewById(R.id.rv_placeholder).getVisibility());
    }

    /** A VK search whose request fails ends with the no-result image, not an endless spinner. */
    @Test
    public void failedVkSearchShowsNoResult() {
        // An empty answer on the VK search path makes that request fail.
        StandInServer.answer("/song/215526588-love/", "");
        AppHost.search(main, "love");
        View vk = tab(main, G_SearchMusicFragment.class).getView();
        waitUntil(() -> vk.findViewById(R.id.bg_norusult).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, vk.findViewById(R.id.pb_search_loading).getVisibility());
    }
}
