/*
 * Starts the real activities under Robolectric through AppTest's start and settle, and checks what
 * each one shows. MainActivity is checked for its first screen, its title and its drawer, and for
 * the screen that each drawer entry swaps in. Every other listed activity must hold a pane with a
 * view in its content frame.
 */
package com.obnenex.liftplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Fragment;
import android.widget.ListView;

import com.obnenex.liftplus.activity.DonateActivity;
import com.obnenex.liftplus.activity.ExercisesActivity;
import com.obnenex.liftplus.activity.ForgotPasswordActivity;
import com.obnenex.liftplus.activity.LogInActivity;
import com.obnenex.liftplus.activity.MainActivity;
import com.obnenex.liftplus.activity.SettingsActivity;
import com.obnenex.liftplus.activity.UpgradeActivity;
import com.obnenex.liftplus.fragment.BarLoaderFragment;
import com.obnenex.liftplus.fragment.RecordsFragment;
import com.obnenex.liftplus.fragment.WorkoutSessionsFragment;

import org.junit.Test;

/**
 * The app starts on Workout with its drawer, and every screen and activity opens.
 */
public class ScreensTest extends AppTest {

    @Test
    public void startsOnWorkoutWithTheDrawerOpen() {
        MainActivity activity = start(MainActivity.class);

        // The drawer's order (Workout, Bar loader, Records) gives the positions that drawer clicks
        // pass, here and in the other tests.
        assertEquals("Workout", activity.getActionBar().getTitle().toString());
        assertTrue(activity.getContent() instanceof WorkoutSessionsFragment);
        assertTrue(activity.isDrawerOpened());
        ListView drawer = activity.findViewById(android.R.id.list);
        assertEquals("Workout", drawer.getItemAtPosition(0));
        assertEquals("Bar loader", drawer.getItemAtPosition(1));
        assertEquals("Records", drawer.getItemAtPosition(2));

        // Each start counts as a launch: after three of them, the fourth finds the drawer closed.
        start(MainActivity.class);
        start(MainActivity.class);
        assertFalse("opens by itself on the first launches only", start(MainActivity.class).isDrawerOpened());
    }

    @Test
    public void drawerEntriesSwapTheScreenAndTitle() throws Exception {
        MainActivity activity = start(MainActivity.class);
        ListView drawer = activity.findViewById(android.R.id.list);

        // performItemClick hands the list's listener the position and id with no row view. settle
        // then lets the fragment swap run before the title and the content frame are read.
        drawer.performItemClick(null, 1, 1);
        settle();
        assertEquals("Bar loader", activity.getActionBar().getTitle().toString());
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.contentFrame) instanceof BarLoaderFragment);

        drawer.performItemClick(null, 2, 2);
        settle();
        assertEquals("Records", activity.getActionBar().getTitle().toString());
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.contentFrame) instanceof RecordsFragment);
    }

    @Test
    public void everyActivityOpensItsPane() throws Exception {
        Class<?>[] activities = {ExercisesActivity.class, ForgotPasswordActivity.class,
                SettingsActivity.class, LogInActivity.class, UpgradeActivity.class, DonateActivity.class};
        for (Class<?> activityClass : activities) {
            @SuppressWarnings("unchecked")
            Activity activity = start((Class<Activity>) activityClass);
            settle();
            // If the content frame holds no fragment, getView throws instead of failing the
            // assertion. The assertion message names the activity whose pane has no view.
            Fragment pane = activity.getFragmentManager().findFragmentById(R.id.contentFrame);
            assertNotNull(activityClass.getSimpleName(), pane.getView());
        }
    }
}
