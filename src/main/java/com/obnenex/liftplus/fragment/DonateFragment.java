/*
 * Shows a donation screen whose four buttons each start an in-app purchase of one fixed SKU. When
 * the view is created it gets the IabHelper from the hosting DonateActivity and runs its setup.
 * The buttons get click listeners only after setup succeeds. donate() launches the purchase flow,
 * and when the returned purchase matches the requested SKU it consumes it and reports the outcome.
 * Every billing callback checks isAdded() first, because results arrive asynchronously and may
 * come after the fragment has left its activity.
 */
package com.obnenex.liftplus.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obnenex.liftplus.R;
import com.obnenex.liftplus.activity.DonateActivity;
import com.obnenex.liftplus.util.AnalyticsHelper;
import com.obnenex.liftplus.util.billing.IabHelper;
import com.obnenex.liftplus.util.billing.IabResult;
import com.obnenex.liftplus.util.billing.Purchase;

public class DonateFragment extends BaseFragment {
    private static final String TAG = "DonateFragment";

    /**
     * Single request code passed to launchPurchaseFlow for every donation, so all four SKUs share
     * it.
     */
    private static final int REQUEST_CODE_DONATE = 1;

    /* DonateFragment Methods */

    public static Fragment newInstance() {
        return new DonateFragment();
    }

    /* Fragment Overrides */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_donate, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        AnalyticsHelper.getInstance().trackScreen(getString(R.string.ga_screen_donate));

        // The cast requires this fragment to be hosted by DonateActivity; when the helper is null,
        // setup never runs and the buttons stay without listeners.
        final IabHelper billingHelper = ((DonateActivity) getActivity()).getBillingHelper();
        if (billingHelper != null) {
            billingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                @Override
                public void onIabSetupFinished(IabResult result) {
                    // Setup finishes asynchronously, so the fragment may already be detached;
                    // getString and showMessage need it attached.
                    if (isAdded()) {
                        if (!result.isSuccess()) {
                            // The billing response code is formatted into the message, so the user
                            // sees which error occurred.
                            showMessage(getString(R.string.msg_billing_error, result.getResponse()));
                        }
                        else {
                            // Each button is bound to one SKU string resource, and the
                            // billingHelper captured above is reused for both purchase and
                            // consumption.
                            view.findViewById(R.id.txtDonateOne).setOnClickListener(
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            donate(billingHelper, getString(R.string.billing_sku_donate_one));
                                        }
                                    }
                            );

                            view.findViewById(R.id.txtDonateFive).setOnClickListener(
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            donate(billingHelper, getString(R.string.billing_sku_donate_five));
                                        }
                                    }
                            );

                            view.findViewById(R.id.txtDonateTen).setOnClickListener(
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            donate(billingHelper, getString(R.string.billing_sku_donate_ten));
                                        }
                                    }
                            );

                            view.findViewById(R.id.txtDonateTwenty).setOnClickListener(
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            donate(billingHelper, getString(R.string.billing_sku_donate_twenty));
                                        }
                                    }
                            );
                        }
                    }
                }
            });
        }
    }

    /**
     * Launches the purchase flow for sku with the hosting activity, then consumes a matching
     * purchase, which in Play billing lets the same managed product be bought again.
     */
    private void donate(final IabHelper billingHelper, final String sku) {
        // Called on the helper immediately before every launch, on each tap, so keep it ahead of
        // launchPurchaseFlow.
        billingHelper.flagEndAsync();
        billingHelper.launchPurchaseFlow(getActivity(), sku, REQUEST_CODE_DONATE, new IabHelper.OnIabPurchaseFinishedListener() {
            @Override
            public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                if (isAdded()) {
                    // On success, the purchase is consumed only when its SKU equals the requested
                    // one; a mismatching purchase gets no message and is left unconsumed.
                    if (result.isFailure()) {
                        // A user cancelling is not treated as an error; any other failure shows
                        // its response code.
                        if (result.getResponse() != IabHelper.IABHELPER_USER_CANCELLED) {
                            showMessage(getString(R.string.msg_billing_error, result.getResponse()));
                        }
                    } else if (sku.equals(purchase.getSku())) {
                        // consume the purchase
                        billingHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
                            @Override
                            public void onConsumeFinished(Purchase purchase, IabResult result) {
                                if (isAdded()) {
                                    // The thanks message waits for consumption; if consuming
                                    // fails, the billing error is shown even though the purchase
                                    // itself succeeded.
                                    if (result.isSuccess()) {
                                        showMessage(getString(R.string.msg_donate_complete));
                                    } else {
                                        showMessage(getString(R.string.msg_billing_error, result.getResponse()));
                                    }
                                }
                            }
                        });
                    }
                }
            }
        });
    }
}
