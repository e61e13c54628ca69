/*
 * Single-pane screen that shows a fresh ForgotPasswordFragment as its only pane.
 */
package com.obnenex.liftplus.activity;

import android.app.Fragment;

import com.obnenex.liftplus.fragment.ForgotPasswordFragment;

public class ForgotPasswordActivity extends SinglePaneActivity {

    @Override
    protected Fragment onCreatePane() {
        return ForgotPasswordFragment.newInstance();
    }
}
