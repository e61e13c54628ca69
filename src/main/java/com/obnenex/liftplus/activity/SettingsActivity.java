/*
 * Shows SettingsFragment in a single pane and always reports RESULT_OK to its caller when
 * finishing.
 */
package com.obnenex.liftplus.activity;

import android.app.Fragment;

import com.obnenex.liftplus.fragment.SettingsFragment;

public class SettingsActivity extends SinglePaneActivity {

	@Override
	protected Fragment onCreatePane() {
		return SettingsFragment.newInstance();
	}
	
	@Override
	public void finish() {
		setResult(RESULT_OK);
		super.finish();
	}
}
