/*
 * Hosts two exercise lists under swipeable tabs, with tab titles taken from a string array
 * resource. The pager adapter builds position 1 as MyExercisesFragment and every other position as
 * AllExercisesFragment, and hands each page this fragment's own arguments. When a tab swipe
 * settles, the activity's options menu is rebuilt. On detach, if the current page is
 * MyExercisesFragment, that page is asked to save its data. mViewPager and mAdapter are set in
 * onViewCreated and read again in onDetach.
 */
package com.obnenex.liftplus.fragment;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obnenex.liftplus.R;
import com.obnenex.liftplus.custom.SlidingTabLayout;
import com.obnenex.liftplus.util.AnalyticsHelper;

public class ExercisesFragment extends BaseFragment {
    private static final String TAG = "ExercisesFragment";

    private ViewPager mViewPager;
    private ExercisesAdapter mAdapter;

    class ExercisesAdapter extends FragmentStatePagerAdapter {
        /**
         * Read when the adapter is constructed, which needs the fragment attached for
         * getResources; the array length sets the number of tabs.
         */
        private final String[] mTabTitles = getResources().getStringArray(R.array.exercisesTabTitles);

        public ExercisesAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return mTabTitles.length;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment frag;
            // Position 1 gets the personal list, and 0 or any other index falls through to the
            // full list; with a three-entry title array, for example, two tabs would show all
            // exercises.
            switch (position) {
                case 1:
                    frag = MyExercisesFragment.newInstance();
                    break;
                default:
                    frag = AllExercisesFragment.newInstance();
            }
            // Every page receives the same arguments bundle passed to this fragment, so whatever
            // the caller supplied reaches both lists.
            frag.setArguments(getArguments());

            return frag;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mTabTitles[position];
        }

        /**
         * Returning POSITION_NONE for every page makes notifyDataSetChanged rebuild each page,
         * including ones whose data did not change.
         */
        @Override
        public int getItemPosition(Object object) {
            // just tell the ViewPager to refresh the current and all cached views
            return POSITION_NONE;
        }
    }

    /* ExercisesFragment Methods */

    public static Fragment newInstance() {
        return new ExercisesFragment();
    }

    /* Fragment Overrides */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_exercises, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        AnalyticsHelper.getInstance().trackScreen(getString(R.string.ga_screen_exercises));

        mViewPager = (ViewPager) view.findViewById(R.id.viewPager);
        // Pages go into this fragment's child fragment manager.
        mAdapter = new ExercisesAdapter(getChildFragmentManager());
        // Because the pages are child fragments, they are tied to this fragment's lifecycle rather
        // than directly to the activity.
        mViewPager.setAdapter(mAdapter);

        // Give the SlidingTabLayout the ViewPager, this must be done AFTER the ViewPager has had
        // it's PagerAdapter set.
        SlidingTabLayout slidingTabLayout = (SlidingTabLayout) view.findViewById(R.id.slidingTabs);
        slidingTabLayout.setSelectedIndicatorColors(getResources().getColor(R.color.accent));
        slidingTabLayout.setViewPager(mViewPager);
        slidingTabLayout.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // no-op
            }

            @Override
            public void onPageSelected(int position) {
                // no-op
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // isAdded guards getActivity, which returns null once the fragment is detached, in
                // case a swipe settles late.
                if (state == ViewPager.SCROLL_STATE_IDLE && isAdded()) {
                    // invalidate the Options Menu to show/hide proper options now that tabs have changed
                    getActivity().invalidateOptionsMenu();
                }
            }
        });
    }

    @Override
    public void onDetach() {
        // For a page that already exists, FragmentStatePagerAdapter.instantiateItem returns that
        // same fragment, so saveData runs on the live page rather than on a new copy.
        if (mViewPager.getCurrentItem() < mAdapter.getCount()) {
            Object obj = mAdapter.instantiateItem(mViewPager, mViewPager.getCurrentItem());
            if (obj instanceof MyExercisesFragment) {
                ((MyExercisesFragment) obj).saveData();
            }
        }
        // Saving happens before super.onDetach, so it runs while this fragment is still attached.
        super.onDetach();
    }
}
