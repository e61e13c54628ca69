package com.obnenex.liftplus.util.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

/**
 * STAND-IN for the Google Play in-app billing helper, which is in no registry and needs the Play
 * store. No store is reachable here: set-up succeeds, nothing is owned, and a purchase does not go
 * through (it answers billing unavailable), so the user stays unpaid. Only a test's own call to
 * the ...ForTest methods makes set-up fail, a purchase go through or a SKU owned. Every answer
 * arrives on the main thread, after the call returns, as the real helper's do.
 */
public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int IABHELPER_USER_CANCELLED = -1005;

    private static int sSetupResponse = BILLING_RESPONSE_RESULT_OK;
    private static boolean sPurchasesGoThrough;
    private static final Set<String> sOwnedSkus = new HashSet<String>();

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mDisposed;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public IabHelper(Context context, String base64PublicKey) {
    }

    /** Test control: the response code that set-up answers with. */
    public static void setSetupResponseForTest(int response) {
        sSetupResponse = response;
    }

    /** Test control: whether a purchase goes through and owns its SKU. */
    public static void setPurchasesGoThroughForTest(boolean goThrough) {
        sPurchasesGoThrough = goThrough;
    }

    /** Test control: makes the SKU owned, as if bought earlier. */
    public static void setOwnedForTest(String sku) {
        sOwnedSkus.add(sku);
    }

    /** Test control: back to the state as shipped. */
    public static void resetForTest() {
        sSetupResponse = BILLING_RESPONSE_RESULT_OK;
        sPurchasesGoThrough = false;
        sOwnedSkus.clear();
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onIabSetupFinished(new IabResult(sSetupResponse));
            }
        });
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        final Inventory inventory = new Inventory();
        for (String sku : sOwnedSkus) {
            inventory.addPurchase(new Purchase(sku));
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK), inventory);
            }
        });
    }

    public void launchPurchaseFlow(Activity activity, final String sku, int requestCode,
                                   final OnIabPurchaseFinishedListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                if (sPurchasesGoThrough) {
                    sOwnedSkus.add(sku);
                    listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK), new Purchase(sku));
                } else {
                    listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE), null);
                }
            }
        });
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                sOwnedSkus.remove(purchase.getSku());
                listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_OK));
            }
        });
    }

    /**
     * No purchase flow runs through an activity here, so no result is this helper's.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void flagEndAsync() {
    }

    /** Answers still pending are dropped. */
    public void dispose() {
        mDisposed = true;
    }

    private void post(final Runnable answer) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mDisposed) {
                    answer.run();
                }
            }
        });
    }
}
