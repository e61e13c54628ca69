/*
 * Billing screen whose single pane is the upgrade fragment, built by the single pane base.
 */
package com.obnenex.liftplus.activity;

import android.app.Fragment;

import com.obnenex.liftplus.fragment.UpgradeFragment;

public class UpgradeActivity extends BillingActivity {

    @Override
    protected Fragment onCreatePane() {
        return UpgradeFragment.newInstance();
    }
}
