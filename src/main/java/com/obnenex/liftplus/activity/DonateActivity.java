/*
 * Billing screen whose single pane is the donate fragment, built by the single pane base.
 */
package com.obnenex.liftplus.activity;

import android.app.Fragment;

import com.obnenex.liftplus.fragment.DonateFragment;

public class DonateActivity extends BillingActivity {

    @Override
    protected Fragment onCreatePane() {
        return DonateFragment.newInstance();
    }
}
