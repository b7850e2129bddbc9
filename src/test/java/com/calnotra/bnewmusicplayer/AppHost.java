package com.calnotra.bnewmusicplayer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.calnotra.bnewmusicplayer.asearch.G_MyMusicRecyclerViewAdapter;
import com.calnotra.bnewmusicplayer.model.Music;

import com.calnotra.bnewmusicplayer.adownload.G_DownloadMusicService;
import com.calnotra.bnewmusicplayer.model.VideoDownload;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/**
 * The host's part, for the tests and the start: the stand-in servers and Bmob folder, a SIM, the
 * media the player reads, the services that startService/bindService reach, and waiting.
 */
public final class AppHost {
    /**
     * Set by setUp; the tests drive and inspect these same instances.
     */
    public static G_SimpleBackgroundPlayService playService;
    public static G_DownloadMusicService downloadService;

    /** The remote config object the tests start with: no prompt or ad by chance. */
    public static final String CONFIG = "{\"Vg0wZ33D\": {\"feedbackProbability\": 1000000, \"popupProbability\": 1000000}}";

    public static File bmobDir;

    /** Starts the host with the given config objects (null: none) in the Bmob folder. */
    public static void setUp(String videoDownloadJson) throws IOException {
        StandInServer.start();
        // A fresh temp folder per setUp, so one test's files do not reach the next.
        bmobDir = Files.createTempDirectory("bmob").toFile();
        System.setProperty("bmob.dir", bmobDir.getPath());
        if (videoDownloadJson != null) {
            Files.write(bmobDir.toPath().resolve("VideoDownload.json"), videoDownloadJson.getBytes("UTF-8"));
        }
        // Replaces the app-wide config object with a fresh one before any screen reads it.
        G_MyApplication.Companion.setMFreeMusic(new VideoDownload());
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("us");
        // Granted up front so writing downloads needs no permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Every data source reports 200000 ms with no preparation delay; the tests expect 03:20
        // and a progress max of 200000 from it.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(200_000, 0));
        playService = bind(app, G_SimpleBackgroundPlayService.class);
        downloadService = bind(app, G_DownloadMusicService.class);
    }

    /**
     * Robolectric creates no service for bindService; this registers one created instance, so the
     * app and the tests share it.
     */
    private static <T extends Service> T bind(Application app, Class<T> cls) {
        T service = Robolectric.buildService(cls).create().get();
        Intent intent = new Intent(app, cls);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, cls), service.onBind(intent));
        return service;
    }

    /** Starts the splash and follows it to the activity it opens. */
    public static G_MainActivity launch() {
        // The splash does not open the main screen at once, so this waits for its start request.
        G_SplashInitActivity splash = Robolectric.buildActivity(G_SplashInitActivity.class).setup().get();
        waitUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent next = shadowOf(splash).getNextStartedActivity();
        // The next intent is started by hand, since Robolectric does not start activities itself.
        G_MainActivity main = Robolectric.buildActivity(G_MainActivity.class, next).setup().get();
        idle();
        return main;
    }

    /** Lets a frame's time pass on the main looper. */
    public static void idle() {
        // 16 ms is about one frame at 60 Hz; work posted with longer delays stays queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }

    /** Runs the main looper until the condition holds, while background work (network, tasks) goes on. */
    public static void waitUntil(BooleanSupplier condition) {
        // A 20 s deadline; nanoTime does not jump when the wall clock changes.
        long end = System.nanoTime() + 20_000_000_000L;
        while (true) {
            idle();
            // Checked after idling, so work posted by the last background result has been seen.
            if (condition.getAsBoolean()) return;
            if (System.nanoTime() > end) throw new AssertionError("timed out waiting");
            // A real sleep gives background threads time while the main looper waits.
            sleep(20);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // An interrupt fails the test instead of being swallowed.
            throw new AssertionError(e);
        }
    }

    /** The search tab of the given class on the main screen. */
    public static <T extends Fragment> T tab(G_MainActivity main, Class<T> cls) {
        // Search tabs are children of G_MainFragment, not of the activity.
        for (Fragment page : main.getSupportFragmentManager().getFragments()) {
            if (page instanceof G_MainFragment) {
                for (Fragment tab : page.getChildFragmentManager().getFragments()) {
                    if (cls.isInstance(tab)) return cls.cast(tab);
                }
            }
        }
        throw new AssertionError("no tab " + cls.getSimpleName());
    }

    public static RecyclerView list(Fragment tab) {
        return tab.getView().findViewById(R.id.list);
    }

    public static List<Music> rows(Fragment tab) {
        // The list's adapter has to be a G_MyMusicRecyclerViewAdapter, or the cast fails.
        return ((G_MyMusicRecyclerViewAdapter) list(tab).getAdapter()).getDataList();
    }

    /** Types into the main search box and sends its keyboard search action. */
    public static void search(G_MainActivity main, String text) {
        EditText box = main.findViewById(R.id.et_search_qq);
        box.setText(text);
        // Goes through the editor action, as the keyboard's search key would.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /**
     * Shared by all lists, so the one-second spacing holds across tabs.
     */
    private static long lastRowClick;

    /**
     * Clicks the view of the row at position, once the list has laid it out, and a second after the
     * last such click, as a person would (the tabs drop a fast double click).
     */
    public static void clickRow(RecyclerView list, int position, int viewId) {
        // Example: last click at 10000 ms and now 10400 ms gives a wait of 600 ms.
        long wait = lastRowClick + 1000 - System.currentTimeMillis();
        if (wait > 0) sleep(wait);
        lastRowClick = System.currentTimeMillis();
        list.scrollToPosition(position);
        // scrollToPosition only requests a layout; the holder exists once the looper has run.
        waitUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
        // A viewId of 0 clicks the whole row.
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        (viewId == 0 ? row : row.findViewById(viewId)).performClick();
    }

    /** Waits until the play service's player plays the address. */
    public static void assertPlaying(String address) {
        // All three must hold: the service state, the address set on the player, and the player
        // started.
        waitUntil(() -> playService.getPlayState() == G_SimpleBackgroundPlayService.PlayStateEnum.STATE_PLAYING
                && DataSource.toDataSource(address).equals(shadowOf(playerOf(playService)).getDataSource())
                && shadowOf(playerOf(playService)).getState() == ShadowMediaPlayer.State.STARTED);
    }

    public static android.media.MediaPlayer playerOf(G_SimpleBackgroundPlayService service) {
        // Reads the private field by name; renaming simpleMediaPlayer in the service breaks this.
        return org.robolectric.util.ReflectionHelpers.getField(service, "simpleMediaPlayer");
    }

    /** The texts a person sees on the activity's screen. */
    public static void visibleTexts(View view, List<String> out) {
        // Hidden views and views with no visible area are skipped, children included.
        if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect())) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // An empty TextView counts by its hint, which is what a person would see.
            if (text.length() == 0) text = ((TextView) view).getHint();
            if (text != null && text.length() > 0) out.add(text.toString());
        } else if (view.getContentDescription() != null && !(view instanceof ViewGroup)) {
            out.add(view.getContentDescription().toString());
        }
        // Children are visited in index order after the parent's own text.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                visibleTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    public static List<String> visibleTexts(Activity activity) {
        List<String> out = new java.util.ArrayList<>();
        // Only this activity's window is read; dialogs and toasts in other windows are not.
        visibleTexts(activity.getWindow().getDecorView(), out);
        return out;
    }
}
