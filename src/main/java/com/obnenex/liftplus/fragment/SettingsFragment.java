/*
 * Builds the settings screen from a preference XML resource: the rate-me entry opens the Play
 * Store, and the version, unit type and bar type entries show their stored values as summaries.
 * The unit type and bar type summaries update when the user changes them. When a boolean resource
 * enables it, a click on the version entry runs a chained billing sequence: helper setup, then an
 * inventory query, then consuming the premium upgrade purchase, each started from the previous
 * step's callback. The billing helper field is created on that click and disposed and cleared in
 * onDestroy, and every callback checks isAdded and the field before touching the activity.
 */
package com.obnenex.liftplus.fragment;

import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.Toast;

import com.obnenex.liftplus.LiftPlusApp;
import com.obnenex.liftplus.R;
import com.obnenex.liftplus.util.AnalyticsHelper;
import com.obnenex.liftplus.util.Util;
import com.obnenex.liftplus.util.billing.IabHelper;
import com.obnenex.liftplus.util.billing.IabResult;
import com.obnenex.liftplus.util.billing.Inventory;
import com.obnenex.liftplus.util.billing.Purchase;

public class SettingsFragment extends PreferenceFragment
{
	private static final String TAG = "SettingsFragment";
	
	/**
	 * Null until the version entry is clicked with billing reset enabled, and null again after
	 * onDestroy, which the async callbacks check before using it.
	 */
	private IabHelper mBillingHelper;
	
	public static Fragment newInstance()
	{
		return new SettingsFragment();
	}
	
	@Override
	public void onCreate( Bundle saveInstanceState )
	{
		super.onCreate( saveInstanceState );
		// The findPreference lookups below rely on this inflation having already added the entries
		// to the screen.
		addPreferencesFromResource( R.xml.pref_settings );
		
		// Read only to seed the summaries with values already saved by the preference screen.
		final SharedPreferences sharedPrefs = getPreferenceScreen().getSharedPreferences();
		
		AnalyticsHelper.getInstance().trackScreen( getString( R.string.ga_screen_settings ) );
		
		// launch Google Play Store to rate LiftPlus
		findPreference( getString( R.string.rate_me ) ).setOnPreferenceClickListener( new Preference.OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick( Preference preference )
			{
				try
				{
					// Devices with no activity able to handle the store request throw here and get
					// a short "not supported" toast instead of crashing.
					Util.launchGooglePlayStore( getActivity() );
				}
				catch ( ActivityNotFoundException anfe )
				{
					Toast.makeText( getActivity(), R.string.msg_feature_not_supported, Toast.LENGTH_SHORT ).show();
				}
				return true;
			}
		});
		
		// app version
		findPreference( getString( R.string.version) ).setSummary(
				sharedPrefs.getString( getString( R.string.version ), LiftPlusApp.getInstance().getVersion() ) );
		
		// unit type
		Preference unitTypesPref = findPreference( getString( R.string.pref_unit_type ) );
		// Shows the stored unit type, or the kilograms string when nothing has been saved yet.
		unitTypesPref.setSummary(
				sharedPrefs.getString( getString( R.string.pref_unit_type ), getString( R.string.unit_kilograms ) ) );
		unitTypesPref.setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange( Preference preference, Object newValue )
			{
				// Only string values update the summary, but returning true still accepts and
				// persists any change.
				if ( newValue instanceof String )
				{
					preference.setSummary( ( String )newValue );
				}
				return true;
			}
		} );
		
		// bar type
		Preference barTypesPref = findPreference( getString( R.string.pref_bar_type ) );
		// Shows the stored bar type, or the men string when nothing has been saved yet.
		barTypesPref.setSummary(
				sharedPrefs.getString( getString( R.string.pref_bar_type ), getString( R.string.men ) ) );
		barTypesPref.setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange( Preference preference, Object newValue )
			{
				if ( newValue instanceof String )
				{
					preference.setSummary( ( String )newValue );
				}
				return true;
			}
		} );
		
		// billing testing
		if ( getResources().getBoolean( R.bool.enable_billing_reset ) )
		{
			// Gives the version entry a click action only when the billing reset resource is true;
			// otherwise clicking it does nothing.
			findPreference( getString( R.string.version ) ).setOnPreferenceClickListener( new Preference.OnPreferenceClickListener()
			{
				@Override
				public boolean onPreferenceClick( Preference preference )
				{
					mBillingHelper = new IabHelper( getActivity(), getString( R.string.billing_base64EncodedPublicKey ) );
					mBillingHelper.startSetup( new IabHelper.OnIabSetupFinishedListener()
					{
						@Override
						public void onIabSetupFinished( IabResult result )
						{
							// Setup finishes asynchronously, so the fragment may already be
							// detached and getActivity would no longer give a usable context.
							if ( !isAdded() )
								return;
							
							if ( !result.isSuccess() )
							{
								Toast.makeText( getActivity(), "Problem setting up in-app billing. (" + result.getResponse() + ")",
										Toast.LENGTH_SHORT ).show();
								return;
							}
							
							// onDestroy may have disposed and nulled the helper while setup was
							// running.
							if ( mBillingHelper == null )
								return;
							
							// query the inventory to consume our billing test
							mBillingHelper.queryInventoryAsync( new IabHelper.QueryInventoryFinishedListener()
							{
								@Override
								public void onQueryInventoryFinished( IabResult result, Inventory inv )
								{
									if ( !isAdded() || mBillingHelper == null )
										return;
									
									if ( result.isFailure() )
									{
										Toast.makeText( getActivity(),
												"Failed to query inventory. (" + result.getResponse() + ")", Toast.LENGTH_SHORT )
												.show();
										return;
									}
									
									// grab the purchase for test consumption
									Purchase testPurchase = inv.getPurchase( getString( R.string.billing_sku_premium_upgrade ) );
									// If the premium SKU is not owned, the user only gets a toast
									// and nothing is consumed.
									if ( testPurchase == null )
										Toast.makeText( getActivity(), "Purchase not found!", Toast.LENGTH_SHORT ).show();
									else
									{
										// Consuming the owned purchase removes it from the
										// inventory, so the premium upgrade can be bought again.
										mBillingHelper.consumeAsync( testPurchase, new IabHelper.OnConsumeFinishedListener()
										{
											@Override
											public void onConsumeFinished( Purchase purchase, IabResult result )
											{
												if ( isAdded() )
												{
													Toast.makeText( getActivity(),
															"Purchase consumed. (" + purchase.getSku() + ")",
															Toast.LENGTH_SHORT ).show();
												}
											}
										} );
									}
								}
							} );
						}
					} );
					
					return true;
				}
			} );
		}
	}
	
	@Override
	public void onDestroy()
	{
		// Releases the billing connection; clearing the field makes any callback still pending
		// return early.
		if ( mBillingHelper != null )
		{
			mBillingHelper.dispose();
			mBillingHelper = null;
		}
		
		super.onDestroy();
	}
}
