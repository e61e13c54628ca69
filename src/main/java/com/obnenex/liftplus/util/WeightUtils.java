package com.obnenex.liftplus.util;

import android.content.Context;

import com.obnenex.liftplus.R;
import com.obnenex.liftplus.model.Plate;

import java.util.ArrayList;
import java.util.List;

public class WeightUtils {
    private static final String TAG = "WeightUtils";

    /**
     * Default collar weight.
     */
    public static final float COLLAR = 2.5f;
    /**
     * Both plate lists run from heaviest to lightest; getWeightAsPlates() relies on that order to
     * use the largest plates first.
     */
    private static final List<Plate> PLATES_KILOGRAMS = new ArrayList<Plate>();
    private static final List<Plate> PLATES_POUNDS;

    static {
        PLATES_KILOGRAMS.add(new Plate(25, Plate.Color.RED));
        PLATES_KILOGRAMS.add(new Plate(20, Plate.Color.BLUE));
        PLATES_KILOGRAMS.add(new Plate(15, Plate.Color.YELLOW));
        PLATES_KILOGRAMS.add(new Plate(10, Plate.Color.GREEN));
        PLATES_KILOGRAMS.add(new Plate(5, Plate.Color.WHITE));
        PLATES_KILOGRAMS.add(new Plate(2.5f, Plate.Color.RED));
        PLATES_KILOGRAMS.add(new Plate(2, Plate.Color.BLUE));
        PLATES_KILOGRAMS.add(new Plate(1.5f, Plate.Color.YELLOW));
        PLATES_KILOGRAMS.add(new Plate(1, Plate.Color.GREEN));
        PLATES_KILOGRAMS.add(new Plate(.5f, Plate.Color.WHITE));

        PLATES_POUNDS = new ArrayList<Plate>();
        PLATES_POUNDS.add(new Plate(55));
        PLATES_POUNDS.add(new Plate(45));
        PLATES_POUNDS.add(new Plate(35));
        PLATES_POUNDS.add(new Plate(25));
        PLATES_POUNDS.add(new Plate(15));
        PLATES_POUNDS.add(new Plate(10));
        PLATES_POUNDS.add(new Plate(5));
        PLATES_POUNDS.add(new Plate(2.5f));
        PLATES_POUNDS.add(new Plate(1.25f));
    }

    /**
     * Gets the default max weight.
     *
     * @return The max weight in the requested unit of measurement.
     */
    public static int getMaxWeight(Context context, boolean usePounds) {
        // The resource value is in kilograms and is converted when pounds are requested.
        int maxWeight = context.getResources().getInteger(R.integer.max_weight);
        if (usePounds) {
            maxWeight = Util.kilogramsToPounds(maxWeight);
        }
        return maxWeight;
    }

    /**
     * @return A collection of plates used to do calculations with.
     */
    public static List<Plate> getDefaultPlates(boolean usePounds) {
        // Returns the shared static list itself; callers must not modify it.
        return (usePounds ? PLATES_POUNDS : PLATES_KILOGRAMS);
    }

    /**
     * @param context    Context
     * @param barType    Bar type (i.e. men's)
     * @param usePounds  True to return weight in pounds
     * @return The weight of the supplied bar type in the provided unit measure.
     */
    public static float getBarWeight(Context context, String barType, boolean usePounds) {
        // Any unrecognized bar type, including men's, weighs 20 kg.
        float val = 20f;
        if (context.getString(R.string.women).equals(barType)) {
            val = 15f;
        } else if (context.getString(R.string.junior).equals(barType)) {
            val = 10f;
        } else if (context.getString(R.string.technique).equals(barType)) {
            val = 5f;
        }
        if (usePounds) {
            // Bars snap to 5 lb steps: 20 kg gives 44 then 45 lb, 15 gives 35, 10 gives 20 and 5
            // gives 10.
            val = Util.roundToMultiple(Util.kilogramsToPounds(val), 5);
        }
        return val;
    }

    /**
     * @param weight     Weight to convert
     * @param usePounds  True to use pounds
     * @return Weight as plates for assisting with setup.
     */
    public static List<Plate> getWeightAsPlates(float weight, boolean usePounds) {
        return getWeightAsPlates(weight, getDefaultPlates(usePounds));
    }

    /**
     * @param weight          Selected weight to convert.
     * @param availablePlates Plates that may be used
     * @return Weight as plates for assisting with setup.
     */
    public static List<Plate> getWeightAsPlates(float weight, List<Plate> availablePlates) {
        // Returns the plates for one side of the bar, heaviest first. For example, 100 lb gives 45
        // and 5, since each pair adds 90 and then 10.
        List<Plate> plates = new ArrayList<Plate>();
        // The plates are used greedily in list order, so availablePlates must be sorted heaviest
        // first.
        for (Plate plate : availablePlates) {
            // Skip plates without weight to avoid dividing by zero.
            if (plate.getWeight() > 0) {
                // Plate weight appears on both sides on the bar.
                final float totalPlateWeight = plate.getWeight() * 2;
                // Get the number of this plate we can add as a nice, even number.
                int numPlates = (int) (weight / totalPlateWeight);
                if (numPlates > 0) {
                    // Add this plate as many time as we need to hit out weight.
                    for (int i = 0; i < numPlates; i++) {
                        plates.add(plate);
                    }
                    // Take out the weight which those plates add.
                    weight -= numPlates * totalPlateWeight;
                }
            }
        }

        // If our total weight at the end still remains (i.e. 2.5lbs), clear the list since it is invalid.
        if (weight > 0) {
            plates.clear();
        }

        return plates;
    }

    /**
     * Internally, weights are stored in kilograms.
     *
     * @param value User input in their desired unit of measurement.
     * @return The weight in the unit of measurement used for storage
     */
    public static int toStorageWeight(Context context, int value) {
        if (PrefUtils.isUnitTypePounds(context)) {
            // For example, 225 lb is stored as 102 kg.
            value = Util.poundsToKilograms(value);
        }
        return value;
    }

    /**
     * @return Formatted unit to show to user.
     */
    public static String getUnit(Context context, boolean usePounds) {
        return usePounds ? context.getResources().getString(R.string.unit_pounds) : context.getResources().getString(R.string.unit_kilograms);
    }

    /**
     * @return Formatted unit abbreviation to show to user in short form.
     */
    public static String getUnitAbbreviation(Context context, boolean usePounds) {
        return usePounds ? context.getResources().getString(R.string.unit_abbrev_pounds) : context.getResources().getString(R.string.unit_abbrev_kilograms);
    }
}
