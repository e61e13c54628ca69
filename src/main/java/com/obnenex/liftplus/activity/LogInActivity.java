/*
 * Single pane screen that shows the log-in fragment, which gets the launching intent's extras as
 * arguments.
 */
package com.obnenex.liftplus.activity;

import android.app.Fragment;

import com.obnenex.liftplus.fragment.LogInFragment;

public class LogInActivity extends SinglePaneActivity {

    @Override
    protected Fragment onCreatePane() {
        return LogInFragment.newInstance();
    }
}
