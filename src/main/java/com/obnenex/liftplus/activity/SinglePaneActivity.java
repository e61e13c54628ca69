package com.obnenex.liftplus.activity;

import android.app.Fragment;
import android.os.Bundle;

import com.obnenex.liftplus.R;

/**
 * An activity that shows a single pane, the fragment from onCreatePane. The pane gets the
 * launching intent's extras as its arguments, or an empty Bundle where there are none.
 */
public abstract class SinglePaneActivity extends BaseActivity {

    protected abstract Fragment onCreatePane();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_single_pane);

        // On recreation the fragment manager restores the pane.
        if (savedInstanceState == null) {
            Fragment pane = onCreatePane();
            Bundle extras = getIntent().getExtras();
            pane.setArguments(extras == null ? new Bundle() : extras);
            getFragmentManager().beginTransaction().add(R.id.contentFrame, pane).commit();
        }
    }
}
