/*
 * Starts MainActivity against the app info file that the local server reads, once as shipped and
 * once with a raised required version. With the raised version, the Update dialog's positive
 * button opens the store page and finishes the activity.
 */
package com.obnenex.liftplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.obnenex.liftplus.activity.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * MainActivity's version check against the app info that the local server answers with.
 */
public class VersionCheckTest extends AppTest {
    private static final Path APP_INFO = Paths.get("stubs/app-info.json");

    @Test
    public void anUnsupportedVersionGetsTheUpdateDialog() throws Exception {
        String shipped = new String(Files.readAllBytes(APP_INFO));
        // Raising "1.2.7" to "1.3.0" makes the app's 1.2.7 unsupported. The finally block writes
        // the shipped text back, so later tests see the file unchanged.
        Files.write(APP_INFO, shipped.replace("\"1.2.7\"", "\"1.3.0\"").getBytes());
        try {
            MainActivity activity = start(MainActivity.class);
            // The check answers in the background, so the test waits for the dialog before reading
            // it.
            waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Update", shadowOf(dialog).getTitle().toString());

            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            settle();
            assertEquals("market://details?id=com.obnenex.liftplus",
                    shadowOf(activity).getNextStartedActivity().getDataString());
            assertTrue(activity.isFinishing());
        } finally {
            Files.write(APP_INFO, shipped.getBytes());
        }
    }

    @Test
    public void theShippedVersionIsSupported() throws Exception {
        MainActivity activity = start(MainActivity.class);
        // Two settles let the check's reply arrive before a null latest dialog is taken to mean
        // that none was shown.
        settle();
        settle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(!activity.isFinishing());
    }
}
