/*
 * Drives the bar loader screen of MainActivity through its weight slider, collar switch, bar-type
 * and unit spinners and plate toggles, and checks the plate tags for each side that result. The
 * private helpers read the tags back out of the tag container and move the controls the way a
 * touch would, so each assertion sees the screen after its listeners have run. Later steps build
 * on the state left by earlier ones, and the last checks show that unchecked plates and the chosen
 * weight carry over when the screen is reopened or the activity recreated.
 */
package com.obnenex.liftplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.obnenex.liftplus.activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * The bar loader: the plates for each side of the bar, as tags.
 */
public class BarLoaderTest extends AppTest {

    /** The tags as "count x weight unit", heaviest first. */
    private static List<String> tags(View screen) {
        // The loop condition also tests isShown, so a hidden container yields an empty list; a
        // weight the plates can't make then reads as no tags rather than as stale ones.
        List<String> tags = new ArrayList<>();
        ViewGroup container = screen.findViewById(R.id.plateTagsContainer);
        for (int i = 0; container.isShown() && i < container.getChildCount(); i++) {
            View tag = container.getChildAt(i);
            // Each tag joins its count and weight texts, so "1" and "25kg" give "1 x 25kg".
            tags.add(((TextView) tag.findViewById(R.id.txtPlateTagCount)).getText() + " x "
                    + ((TextView) tag.findViewById(R.id.txtPlateTagWeight)).getText());
        }
        return tags;
    }

    private static void setWeight(View screen, int weight) throws Exception {
        // Setting progress alone isn't what the screen acts on, so the stop-tracking callback is
        // then invoked by hand as a finished drag would.
        SeekBar slider = screen.findViewById(R.id.weightSlider).findViewById(R.id.sliderSeekBar);
        slider.setProgress(weight);
        shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
    }

    /** Selects as a person does: Robolectric's one-argument setSelection tells the listener twice. */
    private static void select(View screen, int spinnerId, int position) throws Exception {
        ((Spinner) screen.findViewById(spinnerId)).setSelection(position, false);
        // settle() runs before returning, so whatever the selection sets off has happened before
        // the caller checks the tags.
        settle();
    }

    private static ToggleButton plate(View screen, int index) {
        ViewGroup plates = screen.findViewById(R.id.availablePlatesContainer);
        // Children are the plate toggles in order; in kilograms index 0 is the 25 kg plate, as
        // unchecking it below drops every 25kg tag.
        return (ToggleButton) plates.getChildAt(index);
    }

    @Test
    public void platesPerSideFollowWeightBarCollarsAndAvailablePlates() throws Exception {
        MainActivity activity = start(MainActivity.class);
        View screen = openFromDrawer(activity, 1);
        assertEquals("Bar loader", activity.getActionBar().getTitle().toString());
        // Before any weight is set there are no tags.
        assertEquals(List.of(), tags(screen));

        setWeight(screen, 100);
        assertEquals("100\nKILOGRAMS", ((TextView) screen.findViewById(R.id.txtValue)).getText().toString());
        // The tags add up to 40 kg a side, 80 kg in all, so the default bar accounts for the
        // remaining 20 kg of the 100.
        assertEquals(List.of("1 x 25kg", "1 x 15kg"), tags(screen));
        View red = ((ViewGroup) screen.findViewById(R.id.plateTagsContainer)).getChildAt(0);
        // The first tag's count is drawn on the red tag background.
        assertEquals(R.drawable.plate_tag_red_bg,
                shadowOf(red.findViewById(R.id.txtPlateTagCount).getBackground()).getCreatedFromResId());

        ((Switch) screen.findViewById(R.id.swcCollars)).setChecked(true);
        // With collars a side drops from 40 to 37.5 kg, so the collars take 5 kg in all.
        assertEquals(List.of("1 x 25kg", "1 x 10kg", "1 x 2.5kg"), tags(screen));

        select(screen, R.id.spnBarType, 1);
        // Bar type 1 brings a side back to 40 kg with collars still on: 100 - 80 - 5 leaves 15 kg
        // for this bar.
        assertEquals(List.of("1 x 25kg", "1 x 15kg"), tags(screen));

        plate(screen, 0).setChecked(false);
        // Without the 25 kg plate the same 40 kg a side is made from two 20s.
        assertEquals(List.of("2 x 20kg"), tags(screen));

        screen.findViewById(R.id.weightSlider).findViewById(R.id.imgSliderIncrement).performClick();
        assertEquals("101\nKILOGRAMS", ((TextView) screen.findViewById(R.id.txtValue)).getText().toString());
        // One more kilogram is 0.5 kg a side, added as its own tag.
        assertEquals(List.of("2 x 20kg", "1 x 0.5kg"), tags(screen));

        screen = openFromDrawer(activity, 1);
        // The unchecked plate is still unchecked when the screen is opened again.
        assertFalse(plate(screen, 0).isChecked());
    }

    @Test
    public void poundsConvertTheWeightAndAWeightThePlatesCantMakeShowsNoTags() throws Exception {
        MainActivity activity = start(MainActivity.class);
        View screen = openFromDrawer(activity, 1);
        setWeight(screen, 100);

        select(screen, R.id.spnUnitType, 1);
        // 100 kg is about 220.5 lb and shows as 220.
        assertEquals("220\nPOUNDS", ((TextView) screen.findViewById(R.id.txtValue)).getText().toString());
        assertEquals("45\nlb", plate(screen, 1).getText().toString());
        // 220 less the 45 lb bar is 175, or 87.5 lb a side: 55 + 25 + 5 + 2.5.
        assertEquals(List.of("1 x 55lb", "1 x 25lb", "1 x 5lb", "1 x 2.5lb"), tags(screen));

        // 220 less the 45 lb bar and 11 lb of collars leaves 82 lb a side, which the plates miss
        ((Switch) screen.findViewById(R.id.swcCollars)).setChecked(true);
        assertEquals(List.of(), tags(screen));
        // The divider above the tags is hidden along with them.
        assertEquals(View.GONE, screen.findViewById(R.id.plateTagsDivider).getVisibility());

        setWeight(screen, 226);
        // 226 - 45 - 11 leaves 170, or 85 lb a side: 55 + 25 + 5.
        assertEquals(List.of("1 x 55lb", "1 x 25lb", "1 x 5lb"), tags(screen));

        // 500 lb is above the 300 kg maximum, and converts whole
        setWeight(screen, 500);
        select(screen, R.id.spnUnitType, 0);
        // 500 lb is about 226.8 kg and shows as 227, so the conversion rounds to the nearest whole
        // number rather than truncating.
        assertEquals("227\nKILOGRAMS", ((TextView) screen.findViewById(R.id.txtValue)).getText().toString());
    }

    @Test
    public void theWeightStaysWhenTheScreenIsRecreated() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The pounds preference is written before the activity is built, so the screen starts in
        // pounds.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.pref_unit_type), app.getString(R.string.unit_pounds)).commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        setWeight(openFromDrawer(controller.get(), 1), 400);

        // recreate() gives a new activity, so the screen is looked up again in its content frame.
        View screen = controller.recreate().get().findViewById(R.id.contentFrame);
        settle();
        assertEquals("400\nPOUNDS", ((TextView) screen.findViewById(R.id.txtValue)).getText().toString());
        // 400 - 45 leaves 355, or 177.5 lb a side: three 55s, a 10 and a 2.5.
        assertEquals(List.of("3 x 55lb", "1 x 10lb", "1 x 2.5lb"), tags(screen));
    }
}
