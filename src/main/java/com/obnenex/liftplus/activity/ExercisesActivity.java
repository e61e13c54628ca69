/*
 * Single-pane screen whose only content is a new ExercisesFragment.
 */
package com.obnenex.liftplus.activity;

import android.app.Fragment;

import com.obnenex.liftplus.fragment.ExercisesFragment;

public class ExercisesActivity extends SinglePaneActivity {

    @Override
    protected Fragment onCreatePane() {
        return ExercisesFragment.newInstance();
    }
}
