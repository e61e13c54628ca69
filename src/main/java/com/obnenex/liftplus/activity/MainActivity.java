/*
 * Runs the main screen: a navigation drawer whose positions 0 to 2 swap three content fragments, a
 * drawer footer with settings, login, feedback, upgrade and donate actions, an optional ad banner
 * and optional in-app billing. onCreate wires the drawer and its toggle, shows the first entry on
 * a fresh start, opens the drawer on early launches, starts billing setup and fetches a remote
 * app-info JSON to enforce a minimum version. Premium state lives in the LiftPlusApp singleton;
 * switchToPremium sets it, refreshes the footer and removes the banner, and is reached from the
 * billing inventory, an upgrade result or onResume. Login and upgrade results reload the current
 * entry through selectItem.
 */
package com.obnenex.liftplus.activity;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.parse.ParseUser;
import com.obnenex.liftplus.LiftPlusApp;
import com.obnenex.liftplus.R;
import com.obnenex.liftplus.custom.CustomArrayAdapter;
import com.obnenex.liftplus.custom.CustomTypefaceTextView;
import com.obnenex.liftplus.fragment.BarLoaderFragment;
import com.obnenex.liftplus.fragment.RecordsFragment;
import com.obnenex.liftplus.fragment.WorkoutSessionsFragment;
import com.obnenex.liftplus.util.NetworkHelper;
import com.obnenex.liftplus.util.PrefUtils;
import com.obnenex.liftplus.util.Util;
import com.obnenex.liftplus.util.billing.IabHelper;
import com.obnenex.liftplus.util.billing.IabResult;
import com.obnenex.liftplus.util.billing.Inventory;
import com.obnenex.liftplus.util.billing.Purchase;

import java.util.HashMap;

import org.json.JSONObject;

@SuppressLint("NewApi")
public class MainActivity extends BaseActivity {

	private static final String TAG = "MainActivity";
	
	/**
	 * Request codes that onActivityResult uses to tell a finished login apart from a finished
	 * upgrade.
	 */
	private static final int REQUEST_CODE_LOG_IN = 1;
	private static final int REQUEST_CODE_PREMIUM_UPGRADE = 2;

	private DrawerLayout mDrawerLayout;
	private View mDrawer;
	private ListView mDrawerList;
	private View mDrawerListFooter;
	private ActionBarDrawerToggle mDrawerToggle;

	private CharSequence mTitle;
	private CharSequence mDrawerTitle;
	private String[] mDrawerTitles;
	/**
	 * Set only by selectItem, so after recreation it stays null until an entry is selected again.
	 */
	private Fragment mContent;
	private HashMap<CharSequence, Class<? extends Fragment>> mFragmentMap;
	
	/**
	 * -1 means no entry is selected; selectItem(-1) matches no case and does nothing, so reloading
	 * with -1 is harmless.
	 */
	private int mSelectedItemPosition = -1;
	
	private IabHelper mBillingHelper;
	
    private AdView mAdBanner;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.act_main);

		mTitle = mDrawerTitle = getTitle();
		mDrawerTitles = getResources().getStringArray(R.array.drawerTitles);
		mDrawerLayout = (DrawerLayout)findViewById(R.id.drawerLayout);
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

		mDrawer = mDrawerLayout.findViewById(R.id.drawer);
		mDrawerList = (ListView)mDrawer.findViewById(android.R.id.list);
		// The footer is added before setAdapter, which older platform versions require; passing
		// false makes it non-selectable, so item clicks reach only the drawer entries.
		mDrawerListFooter = LayoutInflater.from(this).inflate(R.layout.drawer_footer, null);
		mDrawerList.addFooterView(mDrawerListFooter, null, false);
		initDrawerListFooter();
		mDrawerList.setAdapter(new DrawerAdapter(this, R.layout.drawer_item, mDrawerTitles));

		mDrawerList.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectItem(position);
			}
		});

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);

		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
			R.drawable.ic_drawer, R.string.drawer_open, R.string.drawer_close) {
			// Each drawer transition restores the matching title, triggers onPrepareOptionsMenu to
			// show or hide menu items, and rebuilds the footer so the login text and upgrade entry
			// match the current state.
			public void onDrawerClosed(View view) {
				getActionBar().setTitle(mTitle);
				invalidateOptionsMenu();
				initDrawerListFooter();
			}

			public void onDrawerOpened(View drawerView) {
				getActionBar().setTitle(mDrawerTitle);
				invalidateOptionsMenu();
				initDrawerListFooter();
			}
		};

		mDrawerLayout.setDrawerListener(mDrawerToggle);

		// Only a fresh start picks the first entry; on recreation the fragment manager restores
		// the shown fragment, and its saved position comes back.
		if (savedInstanceState == null) {
			selectItem(0);
		} else {
			// The fragment manager has already restored the shown fragment; only its position
			// needs to come back so later reloads hit the same entry.
			mSelectedItemPosition = savedInstanceState.getInt("selectedItemPosition", -1);
		}
		
		if (getResources().getBoolean(R.bool.enable_ads)) {
			mAdBanner = (AdView)findViewById(R.id.adBanner);
			// The banner stays hidden until an ad actually loads, and is hidden again if loading
			// fails.
			mAdBanner.setVisibility(View.GONE);
	        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
			mAdBanner.loadAd(adRequestBuilder.build());
			mAdBanner.setAdListener(new AdListener() {
			    @Override
			    public void onAdFailedToLoad(int errCode) {
			        mAdBanner.setVisibility(View.GONE);
			    }
			    @Override
			    public void onAdLoaded() {
			        mAdBanner.setVisibility(View.VISIBLE);
			    }
			});
		}
		
		// The drawer opens automatically only while the stored launch count is at most the
		// configured limit; PrefUtils.appLaunch is called only in that case.
		if (PrefUtils.getAppLaunchCount(this) <= getResources().getInteger(R.integer.max_num_drawer_opens_on_launch)) {
			PrefUtils.appLaunch(this);
			mDrawerLayout.openDrawer(mDrawer);
		}
		
		if (getResources().getBoolean(R.bool.enable_billing)) {
			initBilling();
		}
		
		checkVersion();
	}
	
	private void initBilling() {
		mBillingHelper = new IabHelper(this, getString(R.string.billing_base64EncodedPublicKey));

		// Start the setup. This is asynchronous and the specified listener
		// will be called once setup completes.
		mBillingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) {
				// mBillingHelper is checked because onDestroy disposes and nulls it, and this
				// callback can arrive after that.
				if (!result.isSuccess())
					showMessage(getString(R.string.msg_billing_error, result.getResponse()));
				else if (mBillingHelper != null)
					mBillingHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
						@Override
						public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
							// Same guard for the second asynchronous step, which may finish after
							// the activity is destroyed.
							if (mBillingHelper == null) return;
							else if (result.isFailure()) {
								showMessage(getString(R.string.msg_billing_error, result.getResponse()));
							} else {
								Purchase premiumPurchase = inventory.getPurchase(getString(R.string.billing_sku_premium_upgrade));
								// Premium means the inventory holds a purchase for the premium
								// SKU; if there is none, the current premium state is left as it
								// is rather than cleared.
								boolean isPremium = premiumPurchase != null;
								if (isPremium) {
									switchToPremium();
								}
							}
						}
					});
			}
		});
	}
	
	/**
	 * Clearing the needs-refresh flag keeps onResume from calling this again; the banner is
	 * destroyed so no further ads load.
	 */
	public void switchToPremium() {
		LiftPlusApp.getInstance().setPremium(true);
		LiftPlusApp.getInstance().setPremiumNeedsRefresh(false);
		initDrawerListFooter();
		if (mAdBanner != null) {
			mAdBanner.destroy();
			mAdBanner.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Runs on every drawer open and close and on a premium switch, so listeners are reassigned
	 * each time and the login text and upgrade and donate visibility are recomputed from current
	 * state.
	 */
	private void initDrawerListFooter() {
		mDrawerListFooter.findViewById(R.id.txtSettings).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(MainActivity.this, SettingsActivity.class);
				startActivity(i);
			}
		});
		CustomTypefaceTextView txtLogIn = (CustomTypefaceTextView)mDrawerListFooter.findViewById(R.id.txtLogIn);
		txtLogIn.setText(ParseUser.getCurrentUser() == null ? R.string.log_in : R.string.log_out);
		txtLogIn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (ParseUser.getCurrentUser() == null) {
					Intent i = new Intent(MainActivity.this, LogInActivity.class);
					startActivityForResult(i, REQUEST_CODE_LOG_IN);
				} else {
					// After logging out, the header is refreshed and the current entry is rebuilt;
					// selectItem closes the drawer, and onDrawerClosed then resets the footer text
					// to log in.
					ParseUser.logOut();
					updateUser();
					selectItem(mSelectedItemPosition);
				}
			}
		});
		mDrawerListFooter.findViewById(R.id.txtFeedback).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					Intent intent = new Intent(Intent.ACTION_SENDTO);
				    // Builds a mailto URI whose subject carries the app version, encoded so spaces
				    // and symbols survive in the query.
				    intent.setData(Uri.parse("mailto:" + getString(R.string.feedback_email) + "?subject=" + Uri.encode(getString(R.string.feedback_email_subject, LiftPlusApp.getInstance().getVersion()))));
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					showMessage(getString(R.string.msg_feature_not_supported));
				}
			}
		});
		// The upgrade divider and entry are hidden for premium users; the donate divider and entry
		// follow the billing flag instead.
		mDrawerListFooter.findViewById(R.id.dividerUpgrade).setVisibility(LiftPlusApp.getInstance().isPremium() ? View.GONE : View.VISIBLE);
		View txtUpgrade = mDrawerListFooter.findViewById(R.id.txtUpgrade);
		txtUpgrade.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(MainActivity.this, UpgradeActivity.class);
				startActivityForResult(i, REQUEST_CODE_PREMIUM_UPGRADE);
			}
		});
		txtUpgrade.setVisibility(LiftPlusApp.getInstance().isPremium() ? View.GONE : View.VISIBLE);
		mDrawerListFooter.findViewById(R.id.dividerDonate).setVisibility(getResources().getBoolean(R.bool.enable_billing) ? View.VISIBLE : View.GONE);
		View txtDonate = mDrawerListFooter.findViewById(R.id.txtDonate);
		txtDonate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(MainActivity.this, DonateActivity.class);
				startActivity(i);
			}
		});
		txtDonate.setVisibility(getResources().getBoolean(R.bool.enable_billing) ? View.VISIBLE : View.GONE);
	}
	
	public boolean isDrawerOpened() {
		return mDrawerLayout.isDrawerOpen(mDrawer);
	}
	
	/**
	 * Updates the drawer header based on if the user is logged in or not
	 */
	private void updateUser() {
		View view = mDrawer.findViewById(R.id.userContainer);
		//If the user is logged out
		if (ParseUser.getCurrentUser() == null) {
			view.setVisibility(View.GONE);
		} else {
			//Show the user information
			String name = Util.getUserDisplayName(this);
			((CustomTypefaceTextView)view.findViewById(R.id.txtLetter)).setText(String.valueOf(name.charAt(0)));
			((CustomTypefaceTextView)view.findViewById(R.id.txtUsername)).setText(name);
			view.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Every menu item is hidden while the drawer is open and shown again once it closes.
		boolean isDrawerOpen = isDrawerOpened();
		for (int i = 0; i < menu.size(); i++) {
			menu.getItem(i).setVisible(!isDrawerOpen);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the drawer toggle handles item selection; its return value is passed on unchanged.
		return mDrawerToggle.onOptionsItemSelected(item);
	}

	/**
	 * Adapter for the drawer entries; each row's root view is itself the title text view.
	 */
	class DrawerAdapter extends CustomArrayAdapter<String> {

		public DrawerAdapter(Context context, int resourceId, String[] objects) {
			super(context, resourceId, objects);
		}

		@Override
		public ViewHolder<String> getViewHolder() {
			return new DrawerEntryViewHolder();
		}

		class DrawerEntryViewHolder implements ViewHolder<String> {

			private CustomTypefaceTextView mTitle;

			@Override
			public void initViews(View convertView) {
				// Casts the whole row view, so R.layout.drawer_item must have a
				// CustomTypefaceTextView as its root.
				mTitle = (CustomTypefaceTextView)convertView;
			}

			@Override
			public void populateViews(int position, String item, View convertView) {
				mTitle.setText(item);
			}
		}
	}

	/**
	 * Swaps fragments in the main content view
	 */
	private void selectItem(int position) {
		// Get the fragment based on the selected position
		Fragment frag = null;
		// Positions 0, 1 and 2 map to workout sessions, bar loader and records; any other
		// position, including -1, leaves frag null and changes nothing.
		switch (position) {
		case 0:
			frag = WorkoutSessionsFragment.newInstance();
			break;
		case 1:
			frag = BarLoaderFragment.newInstance();
			break;
		case 2:
			frag = RecordsFragment.newInstance();
			break;
		}
		if (frag != null) {
			mContent = frag;

			FragmentManager fragmentManager = getFragmentManager();
			// replace is committed without adding to the back stack, so Back does not return to
			// the previous entry.
			fragmentManager.beginTransaction().replace(R.id.contentFrame, frag).commit();

			// update selected item and title, then close the drawer
			mDrawerList.setItemChecked(position, true);
			// mDrawerTitles must have an entry at every position handled above.
			setTitle(mDrawerTitles[position]);
			mSelectedItemPosition = position;
			mDrawerLayout.closeDrawer(mDrawer);
			showContentLoading(false);
		}
	}

	@Override
	public void setTitle(CharSequence title) {
		// Stored in mTitle so onDrawerClosed can restore it after the drawer title was shown.
		mTitle = title;
		getActionBar().setTitle(mTitle);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Same key that onCreate reads when the activity is recreated.
		outState.putInt("selectedItemPosition", mSelectedItemPosition);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mDrawerToggle.onConfigurationChanged(newConfig);
    }
	
	public Fragment getContent() {
		return mContent;
	}
	
	private void showMessage(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}
	
	private void checkVersion() {
		// Fetches the app-info JSON; if its "version" object exists and the running version is not
		// supported, a non-cancelable dialog offers the download link and finishes the activity on
		// either button.
		NetworkHelper.init(this).getJson(
				getString(R.string.app_info_url),
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject jsonObj) {
						final JSONObject jsonVersion = jsonObj.optJSONObject("version");
						final JSONObject jsonDownloadUrl = jsonObj.optJSONObject("downloadURL");
						// A response without a "version" object skips the check entirely.
						if (jsonVersion != null &&
								!Util.isSupportedVersion(LiftPlusApp.getInstance().getVersion(), jsonVersion.optString("android")))
							new AlertDialog.Builder(MainActivity.this)
								.setTitle(R.string.update)
								.setMessage(R.string.msg_update)
								.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										try {
											// finish runs only if launching the URL returns
											// normally; on an exception the activity stays open
											// and a message is shown.
											Util.launchUrl(MainActivity.this, jsonDownloadUrl.optString("android"));
											finish();
										} catch (Exception e) {
											showMessage(getString(R.string.msg_feature_not_supported));
										}
									}
								})
								.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Declining the update also closes the activity, so an
										// unsupported version cannot keep running.
										finish();
									}
								})
								.setCancelable(false)
								.show();
					}
				},
				new Response.ErrorListener() {
					// Network errors are ignored, so the app keeps working when the info URL
					// cannot be reached.
					@Override
					public void onErrorResponse(VolleyError error) {
					}
				});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results are ignored; an OK result refreshes state and rebuilds the
		// current entry.
		if (resultCode == RESULT_OK)
			switch (requestCode) {
			case REQUEST_CODE_LOG_IN:
				updateUser();
				selectItem(mSelectedItemPosition);
				break;
			case REQUEST_CODE_PREMIUM_UPGRADE:
				switchToPremium();
				selectItem(mSelectedItemPosition);
				break;
			}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		updateUser();
		if (mAdBanner != null) {
			mAdBanner.resume();
		}
		// The app user just upgraded to premium
		if (LiftPlusApp.getInstance().isPremiumNeedsRefresh()) {
			switchToPremium();
		}
	}
	
	@Override
	protected void onDestroy() {
		if (mAdBanner != null)
			mAdBanner.destroy();
		// Destroy the billing helper instance
		if (mBillingHelper != null) {
			// The helper is disposed and then nulled so billing callbacks that arrive later hit
			// their null checks and return.
			mBillingHelper.dispose();
			mBillingHelper = null;
		}
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		if (mAdBanner != null)
			mAdBanner.pause();
		super.onPause();
	}
}
