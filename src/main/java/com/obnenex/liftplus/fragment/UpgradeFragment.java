/*
 * Shows the upgrade layout and uses the billing helper owned by the hosting UpgradeActivity, so
 * the host must be that activity for the cast to hold. Billing setup starts as soon as the view
 * exists, and only a successful setup makes the go-premium text clickable. A click launches the
 * purchase flow for the premium SKU. A completed purchase of that SKU shows a message, sets
 * RESULT_OK and finishes the activity, which is how the caller learns of the upgrade.
 */
package com.obnenex.liftplus.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obnenex.liftplus.R;
import com.obnenex.liftplus.activity.UpgradeActivity;
import com.obnenex.liftplus.util.AnalyticsHelper;
import com.obnenex.liftplus.util.billing.IabHelper;
import com.obnenex.liftplus.util.billing.IabResult;
import com.obnenex.liftplus.util.billing.Purchase;

public class UpgradeFragment extends BaseFragment
{
	@SuppressWarnings( "unused" )
	private static final String TAG = "UpgradeFragment";
	
	/**
	 * Tags the purchase flow's activity result so it can be matched to this request.
	 */
	private static final int REQUEST_CODE_PREMIUM_UPGRADE = 1;
	
	public static Fragment newInstance()
	{
		return new UpgradeFragment();
	}
	
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		return inflater.inflate( R.layout.frag_upgrade, container, false );
	}
	
	@Override
	public void onViewCreated( final View view, Bundle savedInstanceState )
	{
		AnalyticsHelper.getInstance().trackScreen( getString( R.string.ga_screen_upgrade ) );
		
		final IabHelper billingHelper = ( ( UpgradeActivity )getActivity() ).getBillingHelper();
		// With no helper from the activity, setup never starts and the go-premium text gets no
		// click listener.
		if ( billingHelper != null )
		{
			// setup in-app billing
			billingHelper.startSetup( new IabHelper.OnIabSetupFinishedListener()
			{
				@Override
				public void onIabSetupFinished( IabResult result )
				{
					// Setup completes asynchronously, so the fragment may already be detached.
					if ( !isAdded() )
						return;
					
					if ( !result.isSuccess() )
					{
						showMessage( getString( R.string.msg_billing_error, result.getResponse() ) );
					}
					else
					{
						// The click listener is attached only after setup succeeds, so the
						// purchase flow never starts on a helper that is not ready.
						view.findViewById( R.id.txtGoPremium ).setOnClickListener( new View.OnClickListener()
						{
							@Override
							public void onClick( View v )
							{
								// Marks any earlier async operation as ended, so
								// launchPurchaseFlow does not reject the new flow as overlapping.
								billingHelper.flagEndAsync();
								
								billingHelper.launchPurchaseFlow( getActivity(), getString( R.string.billing_sku_premium_upgrade ),
										REQUEST_CODE_PREMIUM_UPGRADE, new IabHelper.OnIabPurchaseFinishedListener()
										{
											@Override
											public void onIabPurchaseFinished( IabResult result, Purchase info )
											{
												if ( !isAdded() )
													return;
												
												if ( result.isFailure() )
												{
													// A cancellation by the user shows no message.
													// Every other failure shows its response code.
													if ( result.getResponse() != IabHelper.IABHELPER_USER_CANCELLED )
														showMessage( getString( R.string.msg_billing_error, result.getResponse() ) );
												}
												else if ( getString( R.string.billing_sku_premium_upgrade ).equals( info.getSku() ) )
												{
													// Reached only for a successful purchase whose SKU
													// matches the premium upgrade; any other SKU is
													// ignored silently.
													showMessage( getString( R.string.msg_premium_upgrade_complete ) );
													
													// report success and close the upgrade activity
													getActivity().setResult( Activity.RESULT_OK );
													// Finishing after setResult hands RESULT_OK back to
													// the activity that started the upgrade.
													getActivity().finish();
												}
											}
										} );
							}
						} );
					}
				}
			} );
		}
	}
}
