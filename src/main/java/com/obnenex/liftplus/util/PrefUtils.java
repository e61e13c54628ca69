/*
 * Reads and writes the app's default shared preferences: unit and bar type, collar use, per-plate
 * availability, personal records per exercise name and an app launch count. Plate keys combine a
 * weight with a unit abbreviation, so kilogram and pound plates of equal weight are kept apart.
 * setPersonalRecords replaces every stored record with the highest value per name from the given
 * list. Each write calls commit, which saves before returning.
 */
package com.obnenex.liftplus.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.obnenex.liftplus.R;
import com.obnenex.liftplus.model.Plate;
import com.obnenex.liftplus.model.Record;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PrefUtils {
    private static final String TAG = "PrefUtils";

    /**
     * Key prefixes, e.g. a record for "Squat" is stored under "pr_Squat".
     */
    private static final String PERSONAL_RECORD = "pr_";
    private static final String PLATE = "pl_";
    private static final String APP_LAUNCH_COUNT = "alc";

    /**
     * An unset unit preference falls back to kilograms, so this returns false until pounds is
     * chosen.
     */
    public static boolean isUnitTypePounds(Context context) {
        return context.getString(R.string.unit_pounds).equals(getUnitType(context));
    }

    public static String getUnitType(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getString(context.getString(R.string.pref_unit_type), context.getString(R.string.unit_kilograms));
    }

    public static String getBarType(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getString(context.getString(R.string.pref_bar_type), context.getString(R.string.men));
    }

    public static boolean useCollars(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getBoolean(context.getString(R.string.pref_collars), false);
    }

    public static boolean isPlateAvailable(Context context, Plate plate, boolean pounds) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        // String.valueOf on a float gives "20.0" for 20 and "2.5" for 2.5, so setAvailablePlate
        // must build the key the same way. A plate with no stored entry counts as available.
        String key = PLATE + String.valueOf(plate.getWeight()) + "_" + (pounds ? context.getString(R.string.unit_abbrev_pounds) : context.getString(R.string.unit_abbrev_kilograms));
        return pref.getBoolean(key, true);
    }

    public static void setAvailablePlate(Context context, Plate plate, boolean pounds, boolean available) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        String key = PLATE + String.valueOf(plate.getWeight()) + "_" + (pounds ? context.getString(R.string.unit_abbrev_pounds) : context.getString(R.string.unit_abbrev_kilograms));
        editor.putBoolean(key, available);
        editor.commit();
    }

    /**
     * @param context Context
     * @param name    Exercise name
     * @return The stored personal record.
     */
    public static int getPersonalRecord(Context context, String name) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns 0 when no record is stored for the name.
        return pref.getInt(PERSONAL_RECORD + name, 0);

    }

    public static void setPersonalRecords(Context context, List<Record> prs) {
        // A null or empty list returns early and leaves the stored records as they are.
        if (prs == null || prs.isEmpty()) {
            return;
        }

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();

        // Every old record key is queued for removal, so names missing from the new list lose
        // their record.
        Map<String, ?> map = pref.getAll();
        if (map != null) {
            for (Map.Entry<String, ?> entry : map.entrySet()) {
                if (entry.getKey().startsWith(PERSONAL_RECORD)) {
                    editor.remove(entry.getKey());
                }
            }
        }

        // Get max from all records.
        HashMap<String, Integer> prRecords = new HashMap<String, Integer>();
        for (Record r : prs) {
            String key = PERSONAL_RECORD + r.getName();
            int value;
            // Type 1 records count reps, all others weight.
            switch (r.getType()) {
                case 1: value = r.getReps(); break;
                default: value = r.getWeight();
            }
                // Keeps the highest value per name, e.g. weights 100 then 120 for one exercise
                // store 120.
                if (prRecords.containsKey(key)) {
                    if (value > prRecords.get(key)) {
                        prRecords.put(key, value);
                    }
                } else {
                    prRecords.put(key, value);
                }
        }

        for (Map.Entry<String, Integer> pr : prRecords.entrySet()) {
            editor.putInt(pr.getKey(), pr.getValue());
        }

        // An editor's commit applies its removals before its puts, so keys removed above and put
        // again keep the new values.
        editor.commit();
    }

    public static int getAppLaunchCount(Context context) {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getInt(APP_LAUNCH_COUNT, 0);
    }

    public static void appLaunch(Context context) {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Starts at 0 when unset, so the first launch stores 1.
        int count = pref.getInt(APP_LAUNCH_COUNT, 0);
        count++;
        final SharedPreferences.Editor editor = pref.edit();
        editor.putInt(APP_LAUNCH_COUNT, count);
        editor.commit();
    }
}
