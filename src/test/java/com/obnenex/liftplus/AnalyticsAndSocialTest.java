/*
 * Reads back, through Robolectric's ShadowLog, what the app writes under two log tags: screen
 * views and exercise picks under the analytics tag, and activity starts and stops under the other.
 * Another test presses the two social sign-in buttons and checks their toasts.
 */
package com.obnenex.liftplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.obnenex.liftplus.activity.ExercisesActivity;import com.obnenex.liftplus.activity.LogInActivity;
import com.obnenex.liftplus.activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/**
 * What reaches the analytics and measurement stand-ins, and the social sign-in buttons.
 */
public class AnalyticsAndSocialTest extends AppTest {

    /**
     * Collects the message text of every log item under the tag, in the order it was logged.
     */
    private static List<String> logged(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    @Test
    public void screensPicksAndActivityStartsAndStopsAreTracked() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Showing the main screen records a screen view named Workout.
        assertTrue(logged("GoogleAnalytics").contains("hit {&cd=Workout, &t=screenview}"));
        assertTrue(logged("BelrafenClient").contains("activityStart MainActivity"));

        controller.get().startActivityForResult(new Intent(controller.get(), ExercisesActivity.class), 1);
        // Picking through the picker logs its screen view and an event whose action is the
        // exercise's name.
        pickExercise(controller.get(), "Deadlift");
        assertTrue(logged("GoogleAnalytics").contains("hit {&cd=All Exercises, &t=screenview}"));
        assertTrue(logged("GoogleAnalytics").stream().anyMatch(hit -> hit.contains("&ea=Deadlift, &ec=Exercise, &t=event")));

        controller.pause().stop();
        // After pause and stop, activityStop must be the last message under that tag.
        assertEquals("activityStop", logged("BelrafenClient").get(logged("BelrafenClient").size() - 1));
    }

    @Test
    public void facebookAndTwitterSignInSayTheyAreNotAvailableHere() {
        LogInActivity activity = start(LogInActivity.class);
        View root = activity.getWindow().getDecorView();
        // Each button only answers with a toast.
        click(root, R.id.txtFacebook);
        assertEquals("Facebook sign-in is not available here", latestToast());
        click(root, R.id.txtTwitter);
        assertEquals("Twitter sign-in is not available here", latestToast());
    }
}
