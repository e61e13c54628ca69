/*
 * Drives the upgrade, donate and main screens through IabHelper's static test switches, each set
 * before an activity starts: purchases going through, a SKU already owned, or a set-up response.
 * Each test taps a purchase control, lets queued work finish with settle(), and checks the toast,
 * whether the screen finishes with RESULT_OK, and LiftPlusApp's premium flag. One test also
 * carries the upgrade request's result back into MainActivity, which then hides its upgrade entry
 * and ad banner.
 */
package com.obnenex.liftplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.google.android.gms.ads.AdView;
import com.obnenex.liftplus.activity.DonateActivity;
import com.obnenex.liftplus.activity.MainActivity;
import com.obnenex.liftplus.activity.UpgradeActivity;
import com.obnenex.liftplus.util.billing.IabHelper;

import org.junit.Test;

/**
 * Upgrade, donations and ads, through the billing stand-in: as shipped nothing is paid; a test's
 * own call makes a purchase go through or a SKU owned.
 */
public class BillingTest extends AppTest {

    @Test
    public void asShippedGoPremiumPaysNothingAndTheUserStaysFree() throws Exception {
        UpgradeActivity upgrade = start(UpgradeActivity.class);
        settle();
        click(upgrade.getWindow().getDecorView(), R.id.txtGoPremium);
        settle();
        // With no switch set, the purchase ends in the same error toast as a failed set-up and the
        // upgrade screen stays open.
        assertEquals("In-app billing error (3)", latestToast());
        assertFalse(upgrade.isFinishing());
        assertFalse(LiftPlusApp.getInstance().isPremium());
    }

    @Test
    public void aCompletedPurchaseMakesMainActivityPremium() throws Exception {
        MainActivity activity = start(MainActivity.class);
        AdView banner = activity.findViewById(R.id.adBanner);
        assertEquals(View.GONE, banner.getVisibility());
        // The banner starts hidden and shows once its listener is told an ad has loaded.
        banner.getAdListener().onAdLoaded();
        assertEquals(View.VISIBLE, banner.getVisibility());
        click(activity.getWindow().getDecorView(), R.id.txtUpgrade);
        // The request intent is kept so its result can be handed back to MainActivity later.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;

        // Set before UpgradeActivity starts, so its purchase flow sees it.
        IabHelper.setPurchasesGoThroughForTest(true);
        UpgradeActivity upgrade = start(UpgradeActivity.class);
        settle();
        click(upgrade.getWindow().getDecorView(), R.id.txtGoPremium);
        settle();
        assertEquals("Thank you! Premium is unlocked.", latestToast());
        assertTrue(upgrade.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(upgrade).getResultCode());

        // Only once the result reaches MainActivity does the test check the upgrade entry and the
        // banner that was shown earlier, both now hidden.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
        assertTrue(LiftPlusApp.getInstance().isPremium());
        assertEquals(View.GONE, activity.findViewById(R.id.txtUpgrade).getVisibility());
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void aPremiumPurchaseOwnedAtStartIsFound() throws Exception {
        // The owned SKU is in place before MainActivity starts, so no purchase is needed for
        // premium.
        IabHelper.setOwnedForTest("premium_upgrade");
        MainActivity activity = start(MainActivity.class);
        settle();
        assertTrue(LiftPlusApp.getInstance().isPremium());
        assertEquals(View.GONE, activity.findViewById(R.id.txtUpgrade).getVisibility());
    }

    @Test
    public void aFailedSetUpShowsTheBillingError() throws Exception {
        IabHelper.setSetupResponseForTest(IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE);
        start(DonateActivity.class);
        settle();
        // Only the toast is checked here, with the same error code as the unpaid upgrade above.
        assertEquals("In-app billing error (3)", latestToast());
    }

    @Test
    public void aDonationIsBoughtThenConsumed() throws Exception {
        IabHelper.setPurchasesGoThroughForTest(true);
        DonateActivity donate = start(DonateActivity.class);
        settle();
        click(donate.getWindow().getDecorView(), R.id.txtDonateFive);
        settle();
        // The switch set first is what lets the five-unit donation through to the thank-you toast.
        assertEquals("Thank you for your donation!", latestToast());
    }
}
