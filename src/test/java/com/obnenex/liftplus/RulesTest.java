/*
 * Checks the rules under the app's screens by calling WeightUtils, Util and PrefUtils directly,
 * with no activity started. The unit and record checks go through the default shared preferences
 * of the Robolectric application held in context. They therefore expect each test to begin with no
 * unit chosen, which reads as kilograms.
 */
package com.obnenex.liftplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import com.obnenex.liftplus.model.Plate;
import com.obnenex.liftplus.model.Record;
import com.obnenex.liftplus.util.PrefUtils;
import com.obnenex.liftplus.util.Util;
import com.obnenex.liftplus.util.WeightUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The rules the jobs rest on: plates, bar weights, units, versions and personal records.
 */
public class RulesTest extends AppTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static List<Float> weights(List<Plate> plates) {
        List<Float> weights = new ArrayList<>();
        for (Plate plate : plates) {
            weights.add(plate.getWeight());
        }
        return weights;
    }

    @Test
    public void platesAreTakenGreedilyFromTheAvailableOnesOrNotAtAll() {
        // Plates are listed largest first for one side of the bar, so each list sums to half the
        // weight: 45 + 5 = 50 of 100, and 25 + 20 + 2.5 + 2 = 49.5 of 99.
        assertEquals(Arrays.asList(45f, 5f), weights(WeightUtils.getWeightAsPlates(100, true)));
        assertEquals(Arrays.asList(25f, 20f, 2.5f, 2f), weights(WeightUtils.getWeightAsPlates(99, false)));
        // 60 gives 30 a side: 25 leaves 5, which the 10 exceeds, the zero plate is passed over and
        // the 5 fills it.
        List<Plate> available = Arrays.asList(new Plate(25), new Plate(10), new Plate(0), new Plate(5));
        assertEquals(Arrays.asList(25f, 5f), weights(WeightUtils.getWeightAsPlates(60, available)));
        // A remainder that no plate fits yields an empty list, not part of one: 12 gives 6 a side,
        // and taking 5 leaves 1.
        assertEquals(Collections.emptyList(), WeightUtils.getWeightAsPlates(0.7f, false));
        assertEquals(Collections.emptyList(), WeightUtils.getWeightAsPlates(12, available));
    }

    @Test
    public void plateSizesShowAsTheyAre() {
        // Trailing zeros are dropped and needed decimals are kept.
        assertEquals("1.25", Util.formatWeight(1.25f));
        assertEquals("2.5", Util.formatWeight(2.5f));
        assertEquals("20", Util.formatWeight(20f));
    }

    @Test
    public void barsWeighTheirKilogramsOrTheNearestFivePounds() {
        // An unknown name gets the men's bar, and pounds round to the nearest 5, so 15 kg, about
        // 33.1 lb, shows as 35.
        String[] bars = {"Men's", "Women's", "Junior", "Technique", "unknown"};
        float[] kilograms = {20, 15, 10, 5, 20};
        float[] pounds = {45, 35, 20, 10, 45};
        for (int i = 0; i < bars.length; i++) {
            assertEquals(bars[i], kilograms[i], WeightUtils.getBarWeight(context, bars[i], false), 0);
            assertEquals(bars[i], pounds[i], WeightUtils.getBarWeight(context, bars[i], true), 0);
        }
    }

    @Test
    public void weightsConvertBothWaysAndAreStoredInKilograms() {
        // 225 lb is about 102.06 kg and 102 kg is about 224.87 lb, so each rounds to the other.
        assertEquals(102, Util.poundsToKilograms(225));
        assertEquals(225, Util.kilogramsToPounds(102));
        assertEquals(661, WeightUtils.getMaxWeight(context, true));
        assertEquals(225, WeightUtils.toStorageWeight(context, 225));
        // commit writes at once, so the next call turns the entered 225 into 102.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(context.getString(R.string.pref_unit_type), "Pounds").commit();
        assertEquals(102, WeightUtils.toStorageWeight(context, 225));
    }

    @Test
    public void versionsCompareByTheirParts() {
        // The second argument is the required version, as the false for "2" shows; parts compare
        // as numbers, so 10 beats 9.
        assertTrue(Util.isSupportedVersion("1.2.7", "1.2.7"));
        assertTrue(Util.isSupportedVersion("1.10.0", "1.9.9"));
        assertTrue(Util.isSupportedVersion("1.2.7", ""));
        assertFalse(Util.isSupportedVersion("1.2", "1.2.3"));
        assertFalse(Util.isSupportedVersion("1.2.7", "2"));
        assertFalse(Util.isSupportedVersion("1.2.7", "1.2-beta"));
    }

    private static Record record(String name, int type, int weight, int reps) {
        Record record = new Record();
        record.setName(name);
        record.setType(type);
        record.setWeight(weight);
        record.setReps(reps);
        return record;
    }

    @Test
    public void personalRecordsKeepTheBestOfEachExercise() {
        // The second call replaces the first call's records, so Snatch reads 0. Deadlift keeps 140
        // whatever the reps, and Pull-Up, at weight 0, keeps its most reps, 12.
        PrefUtils.setPersonalRecords(context, Arrays.asList(record("Snatch", 0, 60, 1)));
        PrefUtils.setPersonalRecords(context, Arrays.asList(
                record("Deadlift", 0, 100, 5), record("Deadlift", 0, 140, 1), record("Deadlift", 0, 120, 3),
                record("Pull-Up", 1, 0, 12), record("Pull-Up", 1, 0, 9)));
        assertEquals(140, PrefUtils.getPersonalRecord(context, "Deadlift"));
        assertEquals(12, PrefUtils.getPersonalRecord(context, "Pull-Up"));
        assertEquals(0, PrefUtils.getPersonalRecord(context, "Snatch"));

        // An empty list leaves the stored records as they were.
        PrefUtils.setPersonalRecords(context, Collections.emptyList());
        assertEquals(140, PrefUtils.getPersonalRecord(context, "Deadlift"));
    }
}
