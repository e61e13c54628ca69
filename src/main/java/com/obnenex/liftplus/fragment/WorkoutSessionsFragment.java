/*
 * Shows the signed-in user's workout sessions as tabs in a ViewPager, with each page a
 * WorkoutFragment keyed by its session id. A single session list is shared by reference with the
 * adapter. It is filled by a Parse query on the user and grown or shrunk from the options menu.
 * Each change notifies the adapter and then calls notifyContentChanged, which switches between an
 * add prompt and the pager and rebuilds the menu. Adding a session requires sign-in, and
 * non-premium users at the free limit must upgrade first; both paths come back through
 * onActivityResult. Sessions never written to the server are queued with saveEventually when the
 * fragment stops, detaches or becomes invisible.
 */
package com.obnenex.liftplus.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.parse.FindCallback;
import com.parse.ParseACL;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.obnenex.liftplus.LiftPlusApp;
import com.obnenex.liftplus.R;
import com.obnenex.liftplus.activity.LogInActivity;
import com.obnenex.liftplus.activity.UpgradeActivity;
import com.obnenex.liftplus.constant.ParseKey;
import com.obnenex.liftplus.custom.SlidingTabLayout;
import com.obnenex.liftplus.model.WorkoutSession;
import com.obnenex.liftplus.util.AnalyticsHelper;
import com.obnenex.liftplus.util.Util;

import java.util.ArrayList;
import java.util.List;

public class WorkoutSessionsFragment extends BaseFragment
{
	@SuppressWarnings( "unused" )
	private static final String TAG = "WorkoutSessionsFragment";
	
	/**
	 * Request codes that onActivityResult uses to tell a login return from an upgrade return.
	 */
	private static final int REQUEST_CODE_LOG_IN = 1;
	private static final int REQUEST_CODE_PREMIUM_UPGRADE = 2;
	
	private ViewPager mViewPager;
	private SessionsAdapter mAdapter;
	private SlidingTabLayout mSlidingTabLayout;
	
	/**
	 * The same instance is handed to SessionsAdapter, so every change here must be followed by
	 * notifyDataSetChanged.
	 */
	private List<WorkoutSession> mSessions;
	
	public static Fragment newInstance()
	{
		return new WorkoutSessionsFragment();
	}
	
	public WorkoutSessionsFragment()
	{
		super();
		
		// Created in the constructor so it is non-null before any view or menu callback reads it.
		mSessions = new ArrayList<WorkoutSession>();
	}
	
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		
		setHasOptionsMenu( true );
	}
	
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		View rootView = super.createContentView( inflater.inflate( R.layout.frag_workout_sessions, container, false ) );
		
		return rootView;
	}
	
	@Override
	public void onViewCreated( View view, Bundle savedInstanceState )
	{
		AnalyticsHelper.getInstance().trackScreen( getString( R.string.ga_screen_workout ) );
		
		// create the pager adapter that returns a fragment for each workout session
		mViewPager = ( ViewPager )view.findViewById( R.id.viewPager );
		mAdapter = new SessionsAdapter( getChildFragmentManager(), mSessions );
		mViewPager.setAdapter( mAdapter );
		
		mSlidingTabLayout = ( SlidingTabLayout )view.findViewById( R.id.slidingTabs );
		mSlidingTabLayout.setSelectedIndicatorColors( getResources().getColor( R.color.accent ) );
		mSlidingTabLayout.setViewPager( mViewPager );
		
		// With no signed-in user nothing is queried, and the empty list produces the add prompt.
		if ( ParseUser.getCurrentUser() == null )
		{
			notifyContentChanged();
		}
		else
		{
			updateContent();
		}
	}
	
	private void notifyContentChanged()
	{
		// The prompt's tap goes through addSession, so a user who is not signed in is sent to log
		// in first.
		if ( mSessions.isEmpty() )
		{
			showContentMessage( getString( R.string.msg_add_session ), R.drawable.ic_add, new View.OnClickListener()
			{
				@Override
				public void onClick( View v )
				{
					addSession();
				}
			} );
		}
		else
		{
			// Rebinding the tabs makes the strip pick up the new page count and titles.
			mSlidingTabLayout.setViewPager( mViewPager );
			showContent();
		}
		
		// Add and remove visibility depends on the session count, so the menu is rebuilt after
		// every change.
		getActivity().invalidateOptionsMenu();
	}
	
	private void updateContent()
	{
		// Clearing first keeps a reload after login from duplicating sessions already shown.
		mSessions.clear();
		
		ParseUser user = ParseUser.getCurrentUser();
		if ( user == null )
			notifyContentChanged();
		else
		{
			// query this user's workout sessions
			ParseQuery<WorkoutSession> query = ParseQuery.getQuery( WorkoutSession.class );
			query.whereEqualTo( ParseKey.USER, user );
			
			// update the content
			showContentLoading();
			query.findInBackground( new FindCallback<WorkoutSession>()
			{
				@Override
				public void done( List<WorkoutSession> objects, ParseException e )
				{
					if ( !isAdded() )
						return;
					
					if ( e == null )
					{
						// Each addSession call notifies the adapter without scrolling.
						for ( WorkoutSession session : objects )
							addSession( session, false );
						
						// When the query returns zero sessions the loop does nothing, so this call
						// is what replaces the loading state with the add prompt.
						notifyContentChanged();
					}
					else
						showContentMessage( e.getMessage(), R.drawable.ic_error );
				}
			} );
		}
	}
	
	@Override
	public void onCreateOptionsMenu( Menu menu, MenuInflater inflater )
	{
		inflater.inflate( R.menu.workout_sessions, menu );
		
		super.onCreateOptionsMenu( menu, inflater );
	}
	
	@Override
	public void onPrepareOptionsMenu( Menu menu )
	{
		if ( !isDrawerOpened() )
		{
			// Add is hidden once the count reaches max_num_workout_sessions and remove is hidden
			// when the list is empty; both are left untouched while the drawer is open.
			menu.findItem( R.id.actionAdd )
					.setVisible( mSessions.size() < getResources().getInteger( R.integer.max_num_workout_sessions ) );
			menu.findItem( R.id.actionRemove ).setVisible( !mSessions.isEmpty() );
			
			super.onPrepareOptionsMenu( menu );
		}
	}
	
	private WorkoutSession createSession()
	{
		WorkoutSession session = new WorkoutSession();
		session.setTime( System.currentTimeMillis() );
		// Restricts the session to the current user.
		session.setACL( new ParseACL( ParseUser.getCurrentUser() ) );
		session.setUser( ParseUser.getCurrentUser() );
		// The id is the creation time as text, for example time 1700 gives id "1700", which the
		// page fragment later receives.
		session.setSessionId( String.valueOf( session.getTime() ) );
		
		return session;
	}
	
	private void addSession()
	{
		if ( ParseUser.getCurrentUser() == null )
		{
			Intent i = new Intent( getActivity(), LogInActivity.class );
			startActivityForResult( i, REQUEST_CODE_LOG_IN );
		}
		else if ( !LiftPlusApp.getInstance().isPremium()
				&& mSessions.size() == getResources().getInteger( R.integer.max_num_free_workout_sessions ) )
		{
			// Matches a non-premium user whose count equals the free limit; with a limit of 3 and
			// 3 sessions, the fourth add opens the upgrade screen.
			Intent i = new Intent( getActivity(), UpgradeActivity.class );
			startActivityForResult( i, REQUEST_CODE_PREMIUM_UPGRADE );
		}
		else
			addSession( createSession(), true );
	}
	
	private void addSession( WorkoutSession session, boolean scrollToCurrentItem )
	{
		// update sessions data and view
		mSessions.add( session );
		mAdapter.notifyDataSetChanged();
		
		if ( scrollToCurrentItem )
			mViewPager.setCurrentItem( mSessions.size() - 1 );
		
		notifyContentChanged();
	}
	
	private void removeSession()
	{
		// clear the old session entries
		WorkoutFragment frag = ( WorkoutFragment )mAdapter.instantiateItem( mViewPager, mViewPager.getCurrentItem() );
		frag.clearEntries();
		
		// update sessions data and view
		WorkoutSession session = mSessions.remove( mViewPager.getCurrentItem() );
		// A session never saved to the server is only dropped locally; a saved one is queued for
		// deletion.
		if ( !Util.isParseObjectNew( session ) )
			session.deleteEventually();
		// Because getItemPosition returns POSITION_NONE, every page is rebuilt and later pages get
		// fragments for their shifted sessions.
		mAdapter.notifyDataSetChanged();
		
		notifyContentChanged();
	}
	
	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		boolean handled = true;
		
		switch ( item.getItemId() )
		{
			case R.id.actionRemove:
				removeSession();
				break;
			case R.id.actionAdd:
				addSession();
				break;
			default:
				handled = false;
		}
		
		return handled;
	}
	
	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		// Canceled results are ignored: a login reloads sessions, and an upgrade calls
		// switchToPremium.
		if ( resultCode == Activity.RESULT_OK )
		{
			switch ( requestCode )
			{
				case REQUEST_CODE_LOG_IN:
				{
					updateContent();
				}
					break;
				case REQUEST_CODE_PREMIUM_UPGRADE:
				{
					switchToPremium();
				}
					break;
			}
		}
	}
	
	/**
	 * Syncs up with the server only for workout sessions that have never been
	 * written to the server
	 */
	private void saveData()
	{
		for ( WorkoutSession session : mSessions )
		{
			if ( Util.isParseObjectNew( session ) )
			{
				session.saveEventually();
			}
		}
	}
	
	@Override
	public void onStop()
	{
		saveData();
		
		super.onStop();
	}
	
	@Override
	public void onDetach()
	{
		saveData();
		
		// save data of the visible workout
		if ( mViewPager.getCurrentItem() < mAdapter.getCount() )
		{
			Object obj = mAdapter.instantiateItem( mViewPager, mViewPager.getCurrentItem() );
			if ( obj instanceof WorkoutFragment )
				( ( WorkoutFragment )obj ).saveData();
		}
		
		super.onDetach();
	}
	
	@Override
	public void setUserVisibleHint( boolean isVisibleToUser )
	{
		super.setUserVisibleHint( isVisibleToUser );
		
		// Saves when the fragment is hidden as well as when it stops, so new sessions are queued
		// at either point.
		if ( !isVisibleToUser )
			saveData();
	}
	
	/**
	 * A {@link FragmentStatePagerAdapter} that returns a workout fragment for
	 * each workout session.
	 */
	class SessionsAdapter extends FragmentStatePagerAdapter
	{
		private final List<WorkoutSession> mSessions;
		
		public SessionsAdapter( FragmentManager fm, List<WorkoutSession> sessions )
		{
			super( fm );
			
			// Keeps the caller's list rather than a copy, so the count and items always match the
			// fragment's data.
			mSessions = sessions;
		}
		
		@Override
		public int getCount()
		{
			return mSessions.size();
		}
		
		@Override
		public Fragment getItem( int position )
		{
			// Each page fragment receives only the session id.
			return WorkoutFragment.newInstance( mSessions.get( position ).getSessionId() );
		}
		
		@Override
		public CharSequence getPageTitle( int position )
		{
			String title = mSessions.get( position ).getName();
			// Untitled sessions get a numbered title; position 0 is passed as 1.
			if ( TextUtils.isEmpty( title ) )
				title = getString( R.string.session, position + 1 );
			
			return title;
		}
		
		@Override
		public int getItemPosition( Object object )
		{
			// Marks every existing page as stale, so notifyDataSetChanged recreates them all
			// rather than keeping fragments at positions that a removal shifted.
			return FragmentStatePagerAdapter.POSITION_NONE;
		}
	}
}
