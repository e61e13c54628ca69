/*
 * Tests ExercisesActivity, the exercise picker, against the Parse server: the catalog page with
 * its letter sections, search and refresh, and the own-exercises page with its premium gate, add
 * and edit dialog, removal and saving. A pick finishes the activity with the exercise's name, type
 * and equipment as result extras, while the weight-only filter extra in the starting intent leaves
 * a bodyweight pick unanswered. The helpers wait on the list adapter or the message view because
 * data reaches the screens after set-up, and two tests recreate the activity mid-flow.
 */
package com.obnenex.liftplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SectionIndexer;
import android.widget.Spinner;
import android.widget.TextView;

import com.obnenex.liftplus.activity.ExercisesActivity;
import com.obnenex.liftplus.activity.UpgradeActivity;
import com.obnenex.liftplus.constant.Extra;
import com.obnenex.liftplus.fragment.MyExercisesFragment;
import com.obnenex.liftplus.model.Exercise;
import com.obnenex.liftplus.model.MyExercise;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

/**
 * The exercise picker: the catalog and the user's own exercises, against the server.
 */
public class ExercisesTest extends AppTest {

    private static ListView catalog(ExercisesActivity picker) throws Exception {
        ListView list = picker.findViewById(android.R.id.list);
        // The catalog loads after the activity is set up, so this waits until the adapter exists
        // and has rows.
        waitUntil(() -> list.getAdapter() != null && list.getCount() > 0);
        return list;
    }

    @Test
    public void theCatalogHasLetterSectionsSearchRefreshAndAPickReturnsTheExercise() throws Exception {
        ExercisesActivity picker = start(ExercisesActivity.class);
        ListView list = catalog(picker);
        List<Object> sections = Arrays.asList(((SectionIndexer) list.getAdapter()).getSections());
        assertTrue(sections.containsAll(Arrays.asList("B", "D", "P")));
        // getPositionForSection gives the first row under a letter; since the row after it maps
        // back to the same section, another D exercise follows Deadlift.
        int deadlift = ((SectionIndexer) list.getAdapter()).getPositionForSection(sections.indexOf("D"));
        assertEquals('D', ((Exercise) list.getItemAtPosition(deadlift)).getName().charAt(0));
        assertEquals(sections.indexOf("D"), ((SectionIndexer) list.getAdapter()).getSectionForPosition(deadlift + 1));
        // Air Squat, then Back Squat and Barbell Curl under B
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.sectionContainer).getVisibility());
        // Only a row that starts a new letter shows its header; the second B row shares the first
        // one's.
        assertEquals(View.GONE, row(list, 2).findViewById(R.id.sectionContainer).getVisibility());

        SearchView search = (SearchView) shadowOf(picker).getOptionsMenu().findItem(R.id.actionSearch).getActionView();
        search.setQuery("squat", false);
        settle();
        // The search narrows the same list object to six rows.
        assertEquals(6, list.getCount());
        assertEquals("Pistol Squat", ((Exercise) list.getItemAtPosition(5)).getName());

        Exercise added = new Exercise();
        added.setName("Zercher Squat");
        // An exercise saved straight to the server appears only after the refresh action reloads,
        // as the last row; it is deleted afterwards so later tests see the catalog unchanged.
        added.save();
        shadowOf(picker).clickMenuItem(R.id.actionRefresh);
        waitUntil(() -> list.getCount() > 0 && "Zercher Squat".equals(
                ((Exercise) list.getItemAtPosition(list.getCount() - 1)).getName()));
        added.delete();

        int pullUp = 0;
        // Pull-Up is found by name rather than at a fixed index.
        while (!"Pull-Up".equals(((Exercise) list.getItemAtPosition(pullUp)).getName())) {
            pullUp++;
        }
        // Clicking a row finishes the picker with the exercise as extras; Pull-Up carries type 1
        // and equipment 4.
        list.performItemClick(null, pullUp, pullUp);
        Intent result = shadowOf(picker).getResultIntent();
        assertTrue(picker.isFinishing());
        assertEquals("Pull-Up", result.getStringExtra(Extra.EXERCISE_NAME));
        assertEquals(1, result.getIntExtra(Extra.EXERCISE_TYPE, -1));
        assertEquals(4, result.getIntExtra(Extra.EXERCISE_EQUIPMENT, -1));
    }

    private static View myExercises(ExercisesActivity picker) throws Exception {
        ((ViewPager) picker.findViewById(R.id.viewPager)).setCurrentItem(1);
        settle();
        View screen = pages(picker, MyExercisesFragment.class).get(0).getView();
        waitUntil(() -> screen.findViewById(R.id.messageContainer).isShown());
        return screen;
    }

    private static void fillIn(String name, int type, int equipment) {
        // Fills whichever dialog is latest, add or edit alike; spinner positions become the stored
        // type and equipment, as position 4 later reads back as equipment 4.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.inputName)).setText(name);
        ((Spinner) dialog.findViewById(R.id.spnType)).setSelection(type);
        ((Spinner) dialog.findViewById(R.id.spnEquipment)).setSelection(equipment);
        dialog.findViewById(R.id.txtDone).performClick();
    }

    /** Opens the picker with the caller's intent and taps the first of the user's own exercises. */
    private static ExercisesActivity tapFirstOwnExercise(Intent request) throws Exception {
        // The picker is built with the caller's intent because the weight-only filter is read from
        // it, and the wait is for a real row above the footer.
        ExercisesActivity picker = Robolectric.buildActivity(ExercisesActivity.class, request).setup().get();
        ListView list = pages(picker, MyExercisesFragment.class).get(0).getView().findViewById(android.R.id.list);
        waitUntil(() -> list.getChildCount() > list.getFooterViewsCount());
        tap(row(list, 0));
        return picker;
    }

    @Test
    public void anOwnBodyweightExerciseIsPickedForAWorkoutButNotForARecord() throws Exception {
        // The own exercise is saved directly with type 1; with the weight filter the tap leaves
        // the picker open, and without it the picker finishes with the name.
        signUpUser();
        MyExercise ringRow = new MyExercise();
        ringRow.setName("Ring Row");
        ringRow.setType(1);
        ringRow.setUser(ParseUser.getCurrentUser());
        ringRow.save();
        Intent forRecords = new Intent().putExtra(Extra.FILTER_EXERCISES_TYPE_WEIGHT, true);
        assertFalse(tapFirstOwnExercise(forRecords).isFinishing());

        ExercisesActivity forWorkout = tapFirstOwnExercise(new Intent());
        assertTrue(forWorkout.isFinishing());
        assertEquals("Ring Row", shadowOf(forWorkout).getResultIntent().getStringExtra(Extra.EXERCISE_NAME));
    }

    @Test
    public void ownExercisesNeedPremium() throws Exception {
        signUpUser();
        ExercisesActivity picker = start(ExercisesActivity.class);
        // Without premium, tapping the message starts UpgradeActivity instead of opening the add
        // dialog.
        click(myExercises(picker), R.id.messageContainer);
        assertEquals(UpgradeActivity.class.getName(),
                shadowOf(picker).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theAddDialogOutlivesARecreatedPicker() throws Exception {
        signUpUser();
        // Premium is set in the app so the message tap opens the add dialog.
        LiftPlusApp.getInstance().setPremium(true);
        ActivityController<ExercisesActivity> controller = Robolectric.buildActivity(ExercisesActivity.class).setup();
        click(myExercises(controller.get()), R.id.messageContainer);
        settle();

        // The dialog opened before recreation is the one filled in afterwards, and its Done adds
        // to the recreated picker's list, which is then shown.
        ExercisesActivity picker = controller.recreate().get();
        settle();
        fillIn("Zercher Squat", 0, 3);
        settle();
        ListView list = pages(picker, MyExercisesFragment.class).get(0).getView().findViewById(android.R.id.list);
        assertTrue(list.isShown());
        assertEquals("Zercher Squat", ((MyExercise) list.getItemAtPosition(0)).getName());
    }

    @Test
    public void ownExercisesAreAddedEditedRemovedKeptAndPicked() throws Exception {
        signUpUser();
        LiftPlusApp.getInstance().setPremium(true);
        ActivityController<ExercisesActivity> controller = Robolectric.buildActivity(ExercisesActivity.class).setup();
        ExercisesActivity picker = controller.get();
        View screen = myExercises(picker);
        ListView list = screen.findViewById(android.R.id.list);

        click(screen, R.id.messageContainer);
        settle();
        // A blank name gets a toast and the dialog stays open, so the next fillIn reuses it;
        // position 3 later reads back as Kettlebell.
        fillIn("   ", 0, 0);
        assertEquals("Please complete all fields", latestToast());
        fillIn("Zercher Squat", 0, 3);
        settle();
        drawFrames(picker);
        // Once an exercise exists the list replaces the message, so the second one comes from the
        // add button.
        tapAddButton(screen);
        settle();
        fillIn("Ring Row", 1, 4);
        drawFrames(picker);
        // Counts leave out footer views, which ListView counts as items.
        assertEquals(2, list.getCount() - list.getFooterViewsCount());

        chooseFromMenu(row(list, 0), R.id.actionEdit);
        Dialog edit = ShadowDialog.getLatestDialog();
        assertEquals("Zercher Squat", ((TextView) edit.findViewById(R.id.inputName)).getText().toString());
        assertEquals("Kettlebell", ((Spinner) edit.findViewById(R.id.spnEquipment)).getSelectedItem());
        fillIn("Zercher Carry", 0, 4);
        settle();
        // The edit changes the row in place at position 0, name and equipment both.
        assertEquals("Zercher Carry", ((MyExercise) list.getItemAtPosition(0)).getName());
        assertEquals(4, ((MyExercise) list.getItemAtPosition(0)).getEquipment());

        // Row 1 is Ring Row; removing it leaves the edited exercise alone.
        chooseFromMenu(row(list, 1), R.id.actionRemove);
        assertEquals(1, list.getCount() - list.getFooterViewsCount());

        list.performItemClick(row(list, 0), 0, list.getItemIdAtPosition(0));
        assertTrue(picker.isFinishing());
        assertEquals("Zercher Carry", shadowOf(picker).getResultIntent().getStringExtra(Extra.EXERCISE_NAME));

        // The server check comes after pause and stop and waits until the user's stored exercises
        // number one, the removed one gone.
        controller.pause().stop();
        waitUntil(() -> ParseQuery.getQuery(MyExercise.class)
                .whereEqualTo("user", ParseUser.getCurrentUser()).find().size() == 1);
    }
}
