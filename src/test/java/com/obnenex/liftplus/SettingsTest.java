/*
 * Drives SettingsActivity's preferences the way their dialogs would and follows the saved values
 * into other screens. These are the bar loader's controls, the unit shown on a workout row read
 * from the server, and the store link of the rate-me entry. preference finds a preference in the
 * settings fragment by its key string, and choose applies a value through that preference's change
 * listener.
 */
package com.obnenex.liftplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.obnenex.liftplus.activity.MainActivity;
import com.obnenex.liftplus.activity.SettingsActivity;
import com.obnenex.liftplus.fragment.WorkoutFragment;
import com.obnenex.liftplus.model.WorkoutEntry;
import com.obnenex.liftplus.model.WorkoutSession;
import com.parse.ParseACL;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * Settings, and the screens that follow them.
 */
public class SettingsTest extends AppTest {

    private static Preference preference(SettingsActivity activity, int keyId) {
        PreferenceFragment settings = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.contentFrame);
        return settings.findPreference(activity.getString(keyId));
    }

    /** Chooses the value as the preference's dialog does. */
    private static void choose(Preference preference, Object value) {
        // The listener runs first and may refuse the value, as a dialog's would. The value is
        // written only when the listener accepts it or none is set, and commit makes it readable
        // at once. A value that is neither Boolean nor String fails the cast.
        Preference.OnPreferenceChangeListener listener = preference.getOnPreferenceChangeListener();
        if (listener == null || listener.onPreferenceChange(preference, value)) {
            if (value instanceof Boolean) {
                preference.getEditor().putBoolean(preference.getKey(), (Boolean) value).commit();
            } else {
                preference.getEditor().putString(preference.getKey(), (String) value).commit();
            }
        }
    }

    @Test
    public void unitBarAndCollarsAreKeptShownAndFollowedByTheBarLoader() throws Exception {
        SettingsActivity settings = start(SettingsActivity.class);
        // Before any choice the unit reads Kilograms, and the version shown matches the one in the
        // local app info.
        assertEquals("1.2.7", preference(settings, R.string.version).getSummary());
        assertEquals("Kilograms", preference(settings, R.string.pref_unit_type).getSummary());

        choose(preference(settings, R.string.pref_unit_type), "Pounds");
        choose(preference(settings, R.string.pref_bar_type), "Women's");
        choose(preference(settings, R.string.pref_collars), true);
        // choose writes only the preference value, so these summaries change through the listeners
        // it called.
        assertEquals("Pounds", preference(settings, R.string.pref_unit_type).getSummary());
        assertEquals("Women's", preference(settings, R.string.pref_bar_type).getSummary());

        MainActivity activity = start(MainActivity.class);
        // Position 1 of the drawer is the bar loader, whose spinners and switch start from the
        // saved unit, bar and collars.
        View loader = openFromDrawer(activity, 1);
        assertEquals("Pounds", ((Spinner) loader.findViewById(R.id.spnUnitType)).getSelectedItem());
        assertEquals("Women's", ((Spinner) loader.findViewById(R.id.spnBarType)).getSelectedItem());
        assertTrue(((Switch) loader.findViewById(R.id.swcCollars)).isChecked());
    }

    @Test
    public void workoutRowsShowWeightsInTheChosenUnit() throws Exception {
        signUpUser();
        // The session and the entry share the session id "1", belong to the signed-up user and are
        // readable only under that user's ACL. The weight 100 is in kilograms.
        WorkoutSession session = new WorkoutSession();
        session.setSessionId("1");
        session.setUser(ParseUser.getCurrentUser());
        session.setACL(new ParseACL(ParseUser.getCurrentUser()));
        session.save();
        WorkoutEntry entry = new WorkoutEntry();
        entry.setName("Front Squat");
        entry.setWeight(100);
        entry.setSessionId("1");
        entry.setUser(ParseUser.getCurrentUser());
        entry.setACL(new ParseACL(ParseUser.getCurrentUser()));
        entry.save();
        choose(preference(start(SettingsActivity.class), R.string.pref_unit_type), "Pounds");

        MainActivity activity = start(MainActivity.class);
        // The pages load from the server in the background, so the wait lasts until the first page
        // exists and its list holds more than one child view.
        waitUntil(() -> !pages(activity, WorkoutFragment.class).isEmpty()
                && ((ListView) pages(activity, WorkoutFragment.class).get(0).getView()
                .findViewById(android.R.id.list)).getChildCount() > 1);
        ListView list = pages(activity, WorkoutFragment.class).get(0).getView().findViewById(android.R.id.list);
        // 100 kg is about 220.5 lb, which shows as 220 above the unit.
        assertEquals("220\nLB", ((TextView) row(list, 0).findViewById(R.id.txtWeight)).getText().toString());
    }

    @Test
    public void rateMeOpensTheStorePageOrSaysItCant() {
        SettingsActivity settings = start(SettingsActivity.class);
        Preference rateMe = preference(settings, R.string.rate_me);

        // The first click finds an activity for the market link. After checkActivities(true),
        // Robolectric throws when no activity resolves an intent, and the app then answers with a
        // toast.
        rateMe.getOnPreferenceClickListener().onPreferenceClick(rateMe);
        assertEquals("market://details?id=com.obnenex.liftplus",
                shadowOf(settings).getNextStartedActivity().getDataString());

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        rateMe.getOnPreferenceClickListener().onPreferenceClick(rateMe);
        assertEquals("This feature is not supported on your device", latestToast());
    }
}
