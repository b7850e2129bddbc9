/*
 * Launches the main screen under different remote-config JSON and checks what it shows and what it
 * starts. The tests cover drawer item visibility, the activity each drawer item or toolbar icon
 * opens, share and store links built from config ids, notification channels, refusal of the
 * storage permission, the forced update dialog and the ad call. Every test calls AppHost.setUp
 * before AppHost.launch. Started intents are taken one at a time from the activity's shadow, so
 * each assertion consumes the intent started by the action just before it.
 */
package com.calnotra.bnewmusicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.Menu;

import com.calnotra.bnewmusicplayer.adownload.G_MyDownloadActivity;
import com.calnotra.bnewmusicplayer.afeedback.G_FeedbackActivity;
import com.calnotra.bnewmusicplayer.amyfreemp3s.g_MyWebDownloadActivity;
import com.calnotra.bnewmusicplayer.autil.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;

/** The main screen's drawer, toolbar, permission, channels, update dialog, share and ads. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Takes the next started intent and names it. It returns null when nothing was started, the
     * component class name for an explicit intent, and otherwise the intent's action.
     */
    private static String startedClass(G_MainActivity main) {
        Intent intent = shadowOf(main).getNextStartedActivity();
        return intent == null ? null : intent.getComponent() == null ? intent.getAction() : intent.getComponent().getClassName();
    }

    @Test
    public void drawerToolbarShareAndChannels() throws IOException {
        AppHost.setUp("{\"Vg0wZ33D\": {\"shareID\": \"com.example.shared\", \"feedbackProbability\": 1000000}}");
        G_MainActivity main = AppHost.launch();
        Menu drawer = ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu();
        // Without a vipID in the config the introduction tip is hidden. The web-download item is
        // hidden too, yet performIdentifierAction below still triggers it.
        assertFalse(drawer.findItem(R.id.menu_nav_introduction_tip).isVisible());
        assertFalse(drawer.findItem(R.id.menu_nav_my_free_mp3s_download).isVisible());

        main.findViewById(R.id.iv_lf_icon).performClick();
        DrawerLayout drawerLayout = main.findViewById(R.id.drawer_layout);
        // A 10×10 bitmap is enough to draw into. Each check draws the window's decor view and then
        // asks whether the drawer is open at the start edge, until it is.
        Canvas frame = new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        AppHost.waitUntil(() -> {
            main.getWindow().getDecorView().draw(frame);
            return drawerLayout.isDrawerOpen(Gravity.START);
        });

        drawer.performIdentifierAction(R.id.menu_nav_feedback, 0);
        assertEquals(G_FeedbackActivity.class.getName(), startedClass(main));
        drawer.performIdentifierAction(R.id.menu_nav_my_download, 0);
        assertEquals(G_MyDownloadActivity.class.getName(), startedClass(main));
        drawer.performIdentifierAction(R.id.menu_nav_my_free_mp3s_download, 0);
        assertEquals(g_MyWebDownloadActivity.class.getName(), startedClass(main));
        main.findViewById(R.id.iv_download_icon).performClick();
        assertEquals(G_MyDownloadActivity.class.getName(), startedClass(main));

        // Share starts a chooser. The ACTION_SEND intent is carried as the chooser's EXTRA_INTENT,
        // and its text is the store details address built from the config's shareID.
        drawer.performIdentifierAction(R.id.menu_nav_share, 0);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.example.shared", share.getStringExtra(Intent.EXTRA_TEXT));

        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // After launch two channels must exist: the application's CHANNEL_ID and one whose id is
        // the literal "CHANELL".
        assertTrue(notifications.getNotificationChannel(G_MyApplication.Companion.getCHANNEL_ID()) != null);
        assertTrue(notifications.getNotificationChannel("CHANELL") != null);
    }

    @Test
    public void vipIdShowsTheStoreLink() throws IOException {
        AppHost.setUp("{\"Vg0wZ33D\": {\"vipID\": \"com.example.vip\", \"feedbackProbability\": 1000000}}");
        G_MainActivity main = AppHost.launch();
        Menu drawer = ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu();
        // Once a vipID is set the tip becomes visible, and tapping it opens the store page for
        // that id.
        assertTrue(drawer.findItem(R.id.menu_nav_introduction_tip).isVisible());
        drawer.performIdentifierAction(R.id.menu_nav_introduction_tip, 0);
        // This intent is read from the application's shadow, not the activity's, because the tip
        // starts it through the application context.
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("https://play.google.com/store/apps/details?id=com.example.vip", store.getDataString());
    }

    @Test
    public void deniedStoragePermissionClosesTheScreen() throws IOException {
        AppHost.setUp(AppHost.CONFIG);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        G_MainActivity main = AppHost.launch();
        // The permission was denied before launch, so launch must request it. The test then hands
        // over a denied result with request code 1, and the screen must finish.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        main.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(main.isFinishing());
    }

    @Test
    public void forcedUpdateDialogLeadsToTheStoreAndStays() throws IOException {
        AppHost.setUp("{\"Vg0wZ33D\": {\"showUpdate\": true, \"forcedUpdate\": true, \"feedbackProbability\": 1000000}}");
        G_MainActivity main = AppHost.launch();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // With forcedUpdate, pressing the positive button opens the store page for the app's own
        // id, and the dialog stays showing afterwards.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals("https://play.google.com/store/apps/details?id=com.nisutaa.freemusicplayer", store.getDataString());
        assertTrue(dialog.isShowing());
    }

    /** AdSelect "3" starts every network; the stand-ins never have an ad to show. */
    @Test
    public void adsNeverShow() throws IOException {
        AppHost.setUp("{\"Vg0wZ33D\": {\"AdSelect\": \"3\", \"popupProbability\": 1, \"feedbackProbability\": 1000000}}");
        G_MainActivity main = AppHost.launch();
        // With AdSelect "3" and popupProbability 1, showAd must still start no activity.
        Constants.showAd();
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
