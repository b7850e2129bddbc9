/*
 * Tests feedback in two places: the feedback screen's submit button, and the prompt dialog
 * fragment tagged "AAFeedbackDialogFragment" that the main screen adds on launch. Submit refuses
 * empty text with a toast. Otherwise the screen finishes once the text has been written as a
 * FeedbackInfo JSON record in the app host's bmob directory. The prompt tests set
 * feedbackProbability to 1 so that the prompt appears, answer it with a dialog button, then launch
 * again to see whether the prompt comes back.
 */
package com.calnotra.bnewmusicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.calnotra.bnewmusicplayer.afeedback.G_FeedbackActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.nio.file.Files;

/** The feedback screen and prompt: the text is saved as a FeedbackInfo; "Never" ends the prompts. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

    @Test
    public void feedbackTextIsSavedAndEmptyTextIsRefused() throws IOException {
        AppHost.setUp(AppHost.CONFIG);
        G_FeedbackActivity screen = Robolectric.buildActivity(G_FeedbackActivity.class).setup().get();
        // Clicking submit with the field still empty must show the fill-in toast and leave the
        // screen open.
        screen.findViewById(R.id.btn_submit).performClick();
        assertEquals("Please fill in your specific feedback and we will process it as soon as possible.",
                ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());

        ((EditText) screen.findViewById(R.id.et_feedback)).setText("Please add playlists");
        screen.findViewById(R.id.btn_submit).performClick();
        // AppHost.idle runs the pending work so that the record is written before the file and the
        // finishing state are checked.
        AppHost.idle();
        assertTrue(screen.isFinishing());
        String saved = new String(Files.readAllBytes(AppHost.bmobDir.toPath().resolve("FeedbackInfo.json")), "UTF-8");
        assertTrue(saved, saved.contains("\"feedbackText\":\"Please add playlists\""));
        // The checks are substrings of the saved JSON: the typed text and the application id must
        // both be present.
        assertTrue(saved, saved.contains("\"applicationId\":\"com.nisutaa.freemusicplayer\""));
    }

    /**
     * Launches the main screen, looks up the prompt fragment by its tag and clicks the given
     * AlertDialog button, then idles. If the prompt is absent the lookup gives null and the click
     * throws, so each call also proves the prompt was shown.
     */
    private static G_MainActivity launchAndAnswer(int button) {
        G_MainActivity main = AppHost.launch();
        DialogFragment prompt = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("AAFeedbackDialogFragment");
        ((AlertDialog) prompt.getDialog()).getButton(button).performClick();
        AppHost.idle();
        return main;
    }

    /**
     * Launches a fresh main screen and reports whether the prompt fragment was added.
     */
    private static boolean prompted() {
        return AppHost.launch().getSupportFragmentManager().findFragmentByTag("AAFeedbackDialogFragment") != null;
    }

    @Test
    public void laterKeepsThePromptFeedbackOpensTheScreenAndEndsIt() throws IOException {
        AppHost.setUp("{\"Vg0wZ33D\": {\"feedbackProbability\": 1}}");
        // The neutral button must keep prompting; the next launchAndAnswer proves this by finding
        // the prompt again. The positive button then starts the feedback activity, and after that
        // no launch prompts.
        launchAndAnswer(DialogInterface.BUTTON_NEUTRAL);
        G_MainActivity main = launchAndAnswer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(G_FeedbackActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertFalse(prompted());
    }

    @Test
    public void neverEndsThePrompt() throws IOException {
        AppHost.setUp("{\"Vg0wZ33D\": {\"feedbackProbability\": 1}}");
        launchAndAnswer(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(prompted());
    }
}
