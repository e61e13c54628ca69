/*
 * Exercises MainActivity's Workout screen, first for a signed-out user and then for users signed
 * up through AppTest. The tests add, select and remove session pages, and they pick, copy, change
 * and remove entries. Each check of the server first switches to the bar loader, then waits on
 * Parse queries that serverSessions and serverEntries make for the current user. workout returns
 * the last page in the list.
 */
package com.obnenex.liftplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obnenex.liftplus.activity.LogInActivity;
import com.obnenex.liftplus.activity.MainActivity;
import com.obnenex.liftplus.activity.UpgradeActivity;
import com.obnenex.liftplus.fragment.WorkoutFragment;
import com.obnenex.liftplus.model.Record;
import com.obnenex.liftplus.model.WorkoutEntry;
import com.obnenex.liftplus.model.WorkoutSession;
import com.obnenex.liftplus.util.PrefUtils;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;
import java.util.List;

/**
 * Workout sessions and their entries, from MainActivity's Workout screen against the server.
 */
public class WorkoutTest extends AppTest {

    private static List<WorkoutSession> serverSessions() throws Exception {
        // Both queries filter on the user pointer, so only the current user's objects count toward
        // the sizes that the tests wait for.
        return ParseQuery.getQuery(WorkoutSession.class).whereEqualTo("user", ParseUser.getCurrentUser()).find();
    }

    private static List<WorkoutEntry> serverEntries() throws Exception {
        return ParseQuery.getQuery(WorkoutEntry.class).whereEqualTo("user", ParseUser.getCurrentUser()).find();
    }

    /** The page of the session shown last. */
    private static WorkoutFragment workout(MainActivity activity) {
        List<WorkoutFragment> pages = pages(activity, WorkoutFragment.class);
        return pages.get(pages.size() - 1);
    }


    @Test
    public void signedOutAddingASessionOpensLogIn() throws Exception {
        MainActivity activity = start(MainActivity.class);
        TextView message = activity.findViewById(R.id.txtMessage);
        // Signed out, the empty-state message asks for a tap, and the tap starts LogInActivity
        // instead of adding a session.
        assertEquals("Tap to add a workout session", message.getText().toString());

        activity.findViewById(R.id.messageContainer).performClick();
        assertEquals(LogInActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void sessionsAreAddedUpToTheFreeCountThenUpgradeOpensAndTheyReachTheServer() throws Exception {
        signUpUser();
        // Keeping the controller lets the same activity be recreated at the end.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        waitUntil(() -> activity.findViewById(R.id.messageContainer).isShown());
        ViewPager pager = activity.findViewById(R.id.viewPager);

        // Each add selects its new page, so after two adds the current item is 1, titled Session
        // 2.
        shadowOf(activity).clickMenuItem(R.id.actionAdd);
        shadowOf(activity).clickMenuItem(R.id.actionAdd);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("Session 2", pager.getAdapter().getPageTitle(1));
        assertEquals(1, pager.getCurrentItem());
        // The tab strip's first child holds one view per page, and clicking the first tab selects
        // page 0.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.slidingTabs)).getChildAt(0);
        assertEquals("Session 1", ((TextView) tabs.getChildAt(0)).getText().toString());
        tabs.getChildAt(0).performClick();
        assertEquals(0, pager.getCurrentItem());

        // A third add leaves two pages and opens UpgradeActivity, since two is the count allowed
        // without premium.
        shadowOf(activity).clickMenuItem(R.id.actionAdd);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(UpgradeActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Switching to the bar loader sends both sessions to the server and leaves exactly one
        // fragment in the manager, so no session page outlives the screen that held it.
        openFromDrawer(activity, 1);
        waitUntil(() -> serverSessions().size() == 2);
        assertEquals(1, activity.getFragmentManager().getFragments().size());

        openFromDrawer(activity, 0);
        waitUntil(() -> pager.getAdapter().getCount() == 2);
        // Recreating the activity restores the pager, which again has two pages and a laid-out
        // view for each.
        ViewPager shown = controller.recreate().get().findViewById(R.id.viewPager);
        waitUntil(() -> shown.getAdapter().getCount() == 2);
        assertEquals(2, shown.getChildCount());
    }

    @Test
    public void aPremiumUserAddsSessionsPastTheFreeCount() throws Exception {
        signUpUser();
        // Premium lifts the two-session limit, so three adds make three pages.
        LiftPlusApp.getInstance().setPremium(true);
        MainActivity activity = start(MainActivity.class);
        waitUntil(() -> activity.findViewById(R.id.messageContainer).isShown());
        for (int i = 0; i < 3; i++) {
            shadowOf(activity).clickMenuItem(R.id.actionAdd);
        }
        assertEquals(3, ((ViewPager) activity.findViewById(R.id.viewPager)).getAdapter().getCount());
    }

    @Test
    public void removingTheShownSessionRemovesItAndItsEntries() throws Exception {
        signUpUser();
        MainActivity activity = start(MainActivity.class);
        waitUntil(() -> activity.findViewById(R.id.messageContainer).isShown());
        shadowOf(activity).clickMenuItem(R.id.actionAdd);
        settle();
        // Tapping the new page's message and picking Deadlift adds one entry.
        click(workout(activity).getView(), R.id.messageContainer);
        pickExercise(activity, "Deadlift");
        openFromDrawer(activity, 1);
        waitUntil(() -> serverEntries().size() == 1 && serverSessions().size() == 1);

        openFromDrawer(activity, 0);
        // On return the page's view may not exist yet, so the wait checks for it before checking
        // the list count. getCount includes the list's footer views.
        waitUntil(() -> workout(activity).getView() != null
                && ((ListView) workout(activity).getView().findViewById(android.R.id.list)).getCount() == 2);
        // The pager empties and the message shows at once, while the server's session and entry go
        // later, hence the final wait.
        shadowOf(activity).clickMenuItem(R.id.actionRemove);

        assertEquals(0, ((ViewPager) activity.findViewById(R.id.viewPager)).getAdapter().getCount());
        assertTrue(activity.findViewById(R.id.messageContainer).isShown());
        waitUntil(() -> serverEntries().isEmpty() && serverSessions().isEmpty());
    }

    @Test
    public void entriesArePickedGroupedCopiedChangedAndKept() throws Exception {
        signUpUser();
        Record record = new Record();
        record.setName("Dumbbell Bench Press");
        record.setWeight(100);
        // A record of 100 for the exercise lets its weight show as a percentage of that record.
        PrefUtils.setPersonalRecords(RuntimeEnvironment.getApplication(), Collections.singletonList(record));
        MainActivity activity = start(MainActivity.class);
        waitUntil(() -> activity.findViewById(R.id.messageContainer).isShown());
        shadowOf(activity).clickMenuItem(R.id.actionAdd);
        settle();
        View page = workout(activity).getView();
        ListView list = page.findViewById(android.R.id.list);

        click(page, R.id.messageContainer);
        pickExercise(activity, "Dumbbell Bench Press");
        drawFrames(activity);
        tapAddButton(page);
        pickExercise(activity, "Back Squat");
        drawFrames(activity);
        // Copying row 0 places the copy right after its original, which pushes Back Squat to
        // position 2.
        chooseFromMenu(row(list, 0), R.id.actionCopy);

        assertEquals("Dumbbell Bench Press", ((WorkoutEntry) list.getItemAtPosition(1)).getName());
        assertEquals("Back Squat", ((WorkoutEntry) list.getItemAtPosition(2)).getName());
        // Row 0 shows the section header, while row 1, of the same exercise, hides it.
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.sectionContainer).getVisibility());
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.sectionContainer).getVisibility());

        View first = row(list, 0);
        first.findViewById(R.id.contentContainer).performClick();
        assertTrue(first.findViewById(R.id.configContainer).isShown());
        // The entry starts at 20% of the 100 record, so one increment gives 21, shown as 21%. The
        // copy was made earlier and keeps 20.
        first.findViewById(R.id.configWeightSlider).findViewById(R.id.imgSliderIncrement).performClick();
        assertEquals("WEIGHT 21% of PR", ((TextView) first.findViewById(R.id.txtConfigWeight)).getText().toString());
        first.findViewById(R.id.configSetsSlider).findViewById(R.id.imgSliderIncrement).performClick();
        SeekBar reps = first.findViewById(R.id.configRepsSlider).findViewById(R.id.sliderSeekBar);
        // setProgress does not end a touch, so onStopTrackingTouch is called by hand to apply the
        // value. Progress 7 becomes 8 reps.
        reps.setProgress(7);
        shadowOf(reps).getOnSeekBarChangeListener().onStopTrackingTouch(reps);
        WorkoutEntry changed = (WorkoutEntry) list.getItemAtPosition(0);
        assertEquals(21, changed.getWeight());
        assertEquals(2, changed.getSets());
        assertEquals(8, changed.getReps());

        // Removing row 2, Back Squat, leaves two entries once the footer is subtracted from the
        // adapter count.
        chooseFromMenu(row(list, 2), R.id.actionRemove);
        assertEquals(2, list.getAdapter().getCount() - list.getFooterViewsCount());

        openFromDrawer(activity, 1);
        waitUntil(() -> serverEntries().size() == 2);
        int weights = 0;
        // Both saved entries are the Dumbbell Bench Press pair, with equipment 1. Their weights
        // add to 21 + 20 = 41: the changed entry and its unchanged copy.
        for (WorkoutEntry entry : serverEntries()) {
            assertEquals("Dumbbell Bench Press", entry.getName());
            assertEquals(1, entry.getEquipment());
            weights += entry.getWeight();
        }
        assertEquals(21 + 20, weights);
    }
}
