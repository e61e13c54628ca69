package com.obnenex.liftplus.activity;

import android.content.Intent;
import android.os.Bundle;

import com.obnenex.liftplus.R;
import com.obnenex.liftplus.util.billing.IabHelper;

/**
 * A single pane activity that owns an in-app billing helper for its pane. The pane sets the
 * helper up; purchase results come back here and are passed on to the helper.
 */
public abstract class BillingActivity extends SinglePaneActivity {

    private IabHelper mBillingHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mBillingHelper = new IabHelper(this, getString(R.string.billing_base64EncodedPublicKey));
        super.onCreate(savedInstanceState);
    }

    public IabHelper getBillingHelper() {
        return mBillingHelper;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!mBillingHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        if (mBillingHelper != null) {
            mBillingHelper.dispose();
            mBillingHelper = null;
        }
        super.onDestroy();
    }
}
