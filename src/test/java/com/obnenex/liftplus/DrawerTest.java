/*
 * Checks MainActivity's navigation drawer: the header shows the signed-up user's name and initial,
 * the footer entries start the settings, upgrade, donate and log-in screens, and the feedback
 * entry starts a mail intent. Each started activity is read back from Robolectric's shadow of
 * MainActivity, one per click, and the last test repeats the feedback tap once unresolvable
 * intents are refused.
 */
package com.obnenex.liftplus;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.obnenex.liftplus.activity.DonateActivity;
import com.obnenex.liftplus.activity.LogInActivity;
import com.obnenex.liftplus.activity.MainActivity;
import com.obnenex.liftplus.activity.SettingsActivity;
import com.obnenex.liftplus.activity.UpgradeActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * The drawer's header and footer.
 */
public class DrawerTest extends AppTest {

    private static String nextActivity(MainActivity activity) {
        // Robolectric's getNextStartedActivity removes the intent it returns, so each call sees
        // what the latest click started.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void theHeaderShowsTheUserAndTheFooterLeadsToEachScreen() throws Exception {
        String email = signUpUser().getEmail();
        MainActivity activity = start(MainActivity.class);
        // The header name is the email's part before the @, and the letter is that name's first
        // character.
        String name = email.substring(0, email.indexOf('@'));
        assertEquals(name, ((TextView) activity.findViewById(R.id.txtUsername)).getText().toString());
        assertEquals(name.substring(0, 1), ((TextView) activity.findViewById(R.id.txtLetter)).getText().toString());

        click(activity.getWindow().getDecorView(), R.id.txtSettings);
        assertEquals(SettingsActivity.class.getName(), nextActivity(activity));
        click(activity.getWindow().getDecorView(), R.id.txtUpgrade);
        assertEquals(UpgradeActivity.class.getName(), nextActivity(activity));
        click(activity.getWindow().getDecorView(), R.id.txtDonate);
        assertEquals(DonateActivity.class.getName(), nextActivity(activity));

        // With a user signed in, the first tap on the log-in entry hides the user header; only the
        // second starts LogInActivity for a result.
        click(activity.getWindow().getDecorView(), R.id.txtLogIn);
        drawFrames(activity);
        assertEquals(View.GONE, activity.findViewById(R.id.userContainer).getVisibility());
        click(activity.getWindow().getDecorView(), R.id.txtLogIn);
        Intent logIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(LogInActivity.class.getName(), logIn.getComponent().getClassName());

        // A user is signed up again before RESULT_OK is delivered, so handling the result finds
        // one and shows the header.
        signUpUser();
        shadowOf(activity).receiveResult(logIn, Activity.RESULT_OK, null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.userContainer).getVisibility());
    }

    @Test
    public void feedbackMailsTheFeedbackAddressWithTheVersion() {
        MainActivity activity = start(MainActivity.class);
        click(activity.getWindow().getDecorView(), R.id.txtFeedback);
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The subject carries the app version, with spaces encoded as %20.
        assertEquals("mailto:feedback@liftplus.example?subject=LiftPlus%20feedback%20(version%201.2.7)",
                mail.getDataString());

        // checkActivities(true) makes Robolectric refuse intents that no activity can handle, so
        // the same tap now shows the unsupported-feature toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        click(activity.getWindow().getDecorView(), R.id.txtFeedback);
        assertEquals("This feature is not supported on your device", latestToast());
    }
}
