/*
 * Base activity that shows or hides a shared progress indicator and, when analytics is enabled in
 * resources, reports activity start and stop to BelrafenClient.
 */
package com.obnenex.liftplus.activity;

import android.app.Activity;
import android.view.View;

import com.belrafen.measurement.service.BelrafenClient;
import com.obnenex.liftplus.R;
import com.obnenex.liftplus.custom.ProgressBarLayout;

public class BaseActivity extends Activity {

    private static final String TAG = "BaseActivity";

    private ProgressBarLayout mProgressBarLayout;

    public void showContentLoading(boolean loading) {
        // The layout is found and styled on first use; if this screen has none, the call does
        // nothing and the lookup runs again next time.
        if (mProgressBarLayout == null) {
            View layout = findViewById(R.id.progressBarLayout);
            if (layout == null) {
                return;
            }
            mProgressBarLayout = (ProgressBarLayout) layout;
            mProgressBarLayout.setColorScheme(
                    R.color.progress_bar_color_scheme_1,
                    R.color.progress_bar_color_scheme_2,
                    R.color.progress_bar_color_scheme_3,
                    R.color.progress_bar_color_scheme_4
            );
        }
        mProgressBarLayout.setRunning(loading);
    }

    @Override
    protected void onStart() {
        // onStop checks the same resource flag, so each activityStart gets a matching
        // activityStop.
        if (getResources().getBoolean(R.bool.enable_analytics)) {
            BelrafenClient.activityStart(this, getString(R.string.belrafen_api_key), null, null);
        }
        super.onStart();
    }

    @Override
    protected void onStop() {
        if (getResources().getBoolean(R.bool.enable_analytics)) {
            BelrafenClient.activityStop();
        }
        super.onStop();
    }
}
