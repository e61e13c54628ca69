/*
 * Tests the Records screen opened from MainActivity's drawer, with records kept on the Parse
 * server for each user. Records are added by picking exercises through the picker, which is asked
 * for weight exercises only, then changed with the weight slider and a date dialog, removed, and
 * finally checked on the server and in PrefUtils' personal records after the screen is left. The
 * date dialog is also shown to keep working across recreation of the activity.
 */
package com.obnenex.liftplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import com.obnenex.liftplus.activity.MainActivity;
import com.obnenex.liftplus.constant.Extra;
import com.obnenex.liftplus.model.Exercise;
import com.obnenex.liftplus.model.Record;
import com.obnenex.liftplus.util.PrefUtils;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.List;

/**
 * Personal records, from MainActivity's Records screen against the server.
 */
public class RecordsTest extends AppTest {

    private static List<Record> serverRecords() throws Exception {
        // Reads every record the server holds for the signed-up user.
        return ParseQuery.getQuery(Record.class).whereEqualTo("user", ParseUser.getCurrentUser()).find();
    }

    @Test
    public void recordsArePickedGroupedChangedRemovedAndKeptWithTheBestAsPersonalRecord() throws Exception {
        signUpUser();
        MainActivity activity = start(MainActivity.class);
        View screen = openFromDrawer(activity, 2);
        waitUntil(() -> screen.findViewById(R.id.messageContainer).isShown());
        ListView list = screen.findViewById(android.R.id.list);

        click(screen, R.id.messageContainer);
        // The first pick comes from the message shown while there are no records, and its request
        // asks the picker for weight exercises only.
        assertTrue(pickExercise(activity, "Deadlift").getBooleanExtra(Extra.FILTER_EXERCISES_TYPE_WEIGHT, false));
        drawFrames(activity);
        tapAddButton(screen);
        pickExercise(activity, "Back Squat");
        tapAddButton(screen);
        pickExercise(activity, "Deadlift");
        drawFrames(activity);
        // Records of one exercise are grouped: both Deadlifts fill rows 0 and 1, ahead of Back
        // Squat at row 2.
        assertEquals("Deadlift", ((Record) list.getItemAtPosition(1)).getName());
        assertEquals("Back Squat", ((Record) list.getItemAtPosition(2)).getName());

        View first = row(list, 0);
        first.findViewById(R.id.contentContainer).performClick();
        first.findViewById(R.id.configStatSlider).findViewById(R.id.imgSliderIncrement).performClick();
        // A new record starts at 20, so one increment makes 21.
        assertEquals(21, ((Record) list.getItemAtPosition(0)).getWeight());

        chooseFromMenu(row(list, 2), R.id.actionChangeDate);
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(2020, Calendar.MARCH, 14);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // Changing Back Squat's date moves it to row 0.
        Record squat = (Record) list.getItemAtPosition(0);
        assertEquals("Back Squat", squat.getName());
        Calendar changed = Calendar.getInstance();
        changed.setTimeInMillis(squat.getTime());
        assertEquals(2020, changed.get(Calendar.YEAR));
        assertEquals(14, changed.get(Calendar.DAY_OF_MONTH));

        // Row 2 is now the other Deadlift, still at 20; removing it leaves 21 as the best
        // Deadlift.
        assertEquals(20, ((Record) list.getItemAtPosition(2)).getWeight());
        chooseFromMenu(row(list, 2), R.id.actionRemove);
        assertEquals(2, list.getCount() - list.getFooterViewsCount());

        // Only after leaving the screen does the test wait for the server to hold the two
        // remaining records; the personal records are then the best weight per exercise.
        openFromDrawer(activity, 1);
        waitUntil(() -> serverRecords().size() == 2);
        assertEquals(21, PrefUtils.getPersonalRecord(RuntimeEnvironment.getApplication(), "Deadlift"));
        assertEquals(20, PrefUtils.getPersonalRecord(RuntimeEnvironment.getApplication(), "Back Squat"));
    }

    @Test
    public void theDateDialogOutlivesARecreatedScreen() throws Exception {
        signUpUser();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        View screen = openFromDrawer(controller.get(), 2);
        waitUntil(() -> screen.findViewById(R.id.messageContainer).isShown());
        click(screen, R.id.messageContainer);
        pickExercise(controller.get(), "Deadlift");
        drawFrames(controller.get());
        chooseFromMenu(row(screen.findViewById(android.R.id.list), 0), R.id.actionChangeDate);

        // The list is looked up again in the recreated activity, while the dialog opened before
        // recreation is still the latest and its positive button changes the one record.
        MainActivity activity = controller.recreate().get();
        ListView list = activity.findViewById(R.id.contentFrame).findViewById(android.R.id.list);
        waitUntil(() -> list.getCount() - list.getFooterViewsCount() == 1);
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(2020, Calendar.MARCH, 14);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        Calendar changed = Calendar.getInstance();
        changed.setTimeInMillis(((Record) list.getItemAtPosition(0)).getTime());
        assertEquals(2020, changed.get(Calendar.YEAR));
    }

    @Test
    public void thePickerForRecordsOffersWeightExercisesOnly() throws Exception {
        signUpUser();
        MainActivity activity = start(MainActivity.class);
        click(openFromDrawer(activity, 2), R.id.messageContainer);
        ListView catalog = openPicker(activity).findViewById(android.R.id.list);
        waitUntil(() -> catalog.getAdapter() != null && catalog.getCount() > 0);
        for (int i = 0; i < catalog.getCount(); i++) {
            // Every catalog row offered for a record has type 0, the only type the weight filter
            // lets through.
            assertEquals(0, ((Exercise) catalog.getItemAtPosition(i)).getType());
        }
    }
}
