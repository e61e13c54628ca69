/*
 * Shows the Parse Exercise catalogue as an alphabetically sectioned, fast-scrolling, searchable
 * list, and hands the tapped exercise back to the calling activity. updateContent builds a
 * cache-first query sorted by name, limited to type 0 when the weight filter argument is set. It
 * shows a loading state, then either installs a new ExercisesAdapter and click listener or shows a
 * message for empty results and errors. The menu's search box filters that adapter as the text
 * changes, and refresh reruns the query after clearing its cached result. The adapter groups rows
 * by the upper-cased first letter of each name and builds its fast-scroll index from the same
 * letters.
 */
package com.obnenex.liftplus.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SectionIndexer;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.obnenex.liftplus.R;
import com.obnenex.liftplus.constant.Extra;
import com.obnenex.liftplus.constant.ParseKey;
import com.obnenex.liftplus.custom.CustomTypefaceTextView;
import com.obnenex.liftplus.custom.SectionedArrayAdapter;
import com.obnenex.liftplus.model.Exercise;
import com.obnenex.liftplus.util.AnalyticsHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class AllExercisesFragment extends BaseFragment {
    private ListView mListView;
    private static final String TAG = "AllExercisesFragment";
    /**
     * Stays null until the first successful non-empty load; the search listeners check for that.
     */
    private ExercisesAdapter mAdapter;

    public static Fragment newInstance() {
        return new AllExercisesFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this, onCreateOptionsMenu is not called, and the search and refresh items never
        // appear.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.list_drawer, container, false);

        return createContentView(view);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        AnalyticsHelper.getInstance().trackScreen(getString(R.string.ga_screen_all_exercises));

        mListView = (ListView) view.findViewById(android.R.id.list);
        // Fast scroll takes its section labels from the adapter through SectionIndexer, which
        // ExercisesAdapter implements.
        mListView.setFastScrollEnabled(true);
        mListView.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
        mListView.setDivider(null);

        // The first load may be answered from the local cache; only the refresh action passes
        // true.
        updateContent(false);
    }

    private void updateContent(boolean clearCache) {
        // Create query.
        ParseQuery<Exercise> query = ParseQuery.getQuery(Exercise.class);
        // CACHE_ELSE_NETWORK answers from a stored result for this query when one exists and goes
        // to the network only otherwise.
        query.setCachePolicy(ParseQuery.CachePolicy.CACHE_ELSE_NETWORK);
        // getResources needs the fragment to be attached; when it is not, the query keeps Parse's
        // default limit.
        if (isAdded()) {
            query.setLimit(getResources().getInteger(R.integer.max_parse_query_limit));
        }
        query.addAscendingOrder(ParseKey.NAME);

        // Add filters from arguments.
        Bundle extras = getArguments();
        if (extras.getBoolean(Extra.FILTER_EXERCISES_TYPE_WEIGHT)) {
            // Type 0 is the value the adapter shows with the weight icon; type 1 gets the
            // bodyweight icon.
            query.whereEqualTo(ParseKey.TYPE, 0);
        }

        // Display progress indicator.
        showContentLoading();

        // Clear cache as requested.
        if (clearCache) {
            // Removing the stored result for this exact query makes the cache-first policy fall
            // through to the network.
            query.clearCachedResult();
        }

        // Make query.
        query.findInBackground(new FindCallback<Exercise>() {
            @Override
            public void done(List<Exercise> exercises, ParseException e) {
                // The callback can arrive after the fragment is detached, when getString,
                // getActivity and the views are unusable, so the result is dropped.
                if (isAdded()) {
                    if (e == null) {
                        if (exercises.isEmpty()) {
                            showContentMessage(getString(R.string.msg_no_exercises), R.drawable.ic_info);
                        } else {
                            // A new adapter is built on every load because its section index is
                            // computed once, in the constructor, from this list.
                            mAdapter = new ExercisesAdapter(getActivity(), R.layout.item_exercise, exercises);
                            mListView.setAdapter(mAdapter);

                            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                                    // getItemAtPosition reads from the adapter, so after a search
                                    // the position maps to the filtered item.
                                    Exercise item = (Exercise) adapterView.getItemAtPosition(position);

                                    AnalyticsHelper.getInstance().trackEvent(getString(R.string.ga_event_category_exercise), item.getName());

                                    Intent data = new Intent();
                                    data.putExtra(Extra.EXERCISE_NAME, item.getName());
                                    data.putExtra(Extra.EXERCISE_TYPE, item.getType());
                                    data.putExtra(Extra.EXERCISE_EQUIPMENT, item.getEquipment());
                                    // Sends the name, type and equipment back as the activity's
                                    // result and closes it, ending the pick.
                                    getActivity().setResult(Activity.RESULT_OK, data);
                                    getActivity().finish();
                                }
                            });

                            showContent();
                        }
                    } else {
                        showContentMessage(e.getMessage(), R.drawable.ic_error);
                    }
                }
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.all_exercises, menu);

        MenuItem actionSearch = menu.findItem(R.id.actionSearch);
        SearchView searchView = (SearchView) actionSearch.getActionView();
        searchView.setQueryHint(getString(R.string.search));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                if (mAdapter != null) {
                    // ArrayAdapter's filter matches the query against each item's toString and
                    // runs asynchronously; an empty query restores every item.
                    mAdapter.getFilter().filter(query);

                    // Scroll to top if anything is typed.
                    if (!TextUtils.isEmpty(query)) {
                        // Jumps to the first row so matches are not left scrolled out of view.
                        mListView.setSelection(0);
                    }
                }

                // Returning true marks the submit as handled, so SearchView takes no default
                // action.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                if (mAdapter != null) {
                    mAdapter.getFilter().filter(query);

                    // Scroll to top if anything is typed.
                    if (!TextUtils.isEmpty(query)) {
                        mListView.setSelection(0);
                    }
                }

                return true;
            }
        });

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            // The search item expands its own action view; it is consumed here so no other handler
            // acts on it.
            case R.id.actionSearch:
                break;
            case R.id.actionRefresh:
                // Passes true so the cached result is dropped and fresh data is fetched.
                updateContent(true);
                break;
            default:
                handled = false;
                break;
        }

        return handled;
    }

    /**
     * Maps each upper-cased initial to the first position whose name starts with it, in the order
     * the query returned, which is sorted by name.
     */
    class ExercisesAdapter extends SectionedArrayAdapter<Exercise> implements SectionIndexer {
        private final HashMap<String, Integer> mAlphaIndexer = new HashMap<>();
        private String[] mSections;

        public ExercisesAdapter(Context context, int resourceId, List<Exercise> objects) {
            super(context, resourceId, objects);

            // Only the first position per letter is kept; for names Bench, biceps curl and
            // Deadlift the map becomes B→0 and D→2.
            for (int i = 0; i < objects.size(); i++) {
                String separatorLabel = getSeparatorLabel(objects.get(i).getName().charAt(0));

                if (!mAlphaIndexer.containsKey(separatorLabel)) {
                    mAlphaIndexer.put(separatorLabel, i);
                }
            }

            Set<String> sectionLetters = mAlphaIndexer.keySet();
            ArrayList<String> sectionList = new ArrayList<>(sectionLetters);

            // HashMap key order is unspecified, so the letters are sorted to give the section
            // order.
            Collections.sort(sectionList);

            mSections = new String[sectionList.size()];

            sectionList.toArray(mSections);
        }

        @Override
        public SectionedArrayAdapter.ViewHolder<Exercise> getViewHolder() {
            return new ExerciseViewHolder();
        }

        private String getSeparatorLabel(char c) {
            // Upper-casing makes "bench" and "Bench" fall into the same section, B.
            return String.valueOf(c).toUpperCase();
        }

        @Override
        public int getPositionForSection(int sectionIndex) {
            // Any section index past the last one falls back to position 0.
            return (mSections == null || sectionIndex > mSections.length - 1) ? 0 : mAlphaIndexer.get(mSections[sectionIndex]);
        }

        @Override
        public int getSectionForPosition(int position) {
            // The last section that starts at or before the position holds it.
            for (int i = mSections.length - 1; i > 0; i--) {
                if (position >= mAlphaIndexer.get(mSections[i])) {
                    return i;
                }
            }
            return 0;
        }

        @Override
        public Object[] getSections() {
            return mSections;
        }

        @Override
        public boolean needsSeparator(Exercise object, Exercise previousObject) {
            String separator = getSeparatorLabel(object.getName().charAt(0));
            String previousSeparator = getSeparatorLabel(previousObject.getName().charAt(0));

            // Compares labels, not raw characters; for example, "Row" after "rack pull" gets no
            // separator because both give R.
            return !separator.equals(previousSeparator);
        }

        class ExerciseViewHolder implements SectionedArrayAdapter.ViewHolder<Exercise> {
            private CustomTypefaceTextView mName;
            private View mSectionContainer;

            @Override
            public void initViews(View convertView) {
                mName = (CustomTypefaceTextView) convertView.findViewById(R.id.txtName);
                mSectionContainer = convertView.findViewById(R.id.sectionContainer);
                // The shared row layout has an options icon that this list never uses, so it is
                // hidden.
                convertView.findViewById(R.id.imgOptions).setVisibility(View.GONE);
            }

            @Override
            public void populateViews(int position, Exercise object, View convertView, ViewGroup parent, boolean shouldSection) {
                // Both branches set visibility because a recycled row keeps whatever state its
                // previous item left.
                if (shouldSection) {
                    CustomTypefaceTextView txtSection = (CustomTypefaceTextView) mSectionContainer.findViewById(R.id.txtSection);
                    String separatorLabel = getSeparatorLabel(object.getName().charAt(0));
                    txtSection.setText(separatorLabel);
                    mSectionContainer.setVisibility(View.VISIBLE);
                } else {
                    mSectionContainer.setVisibility(View.GONE);
                }

                // Set name.
                mName.setText(object.getName());

                // Set drawable based of exercise type.
                switch (object.getType()) {
                    // Type 1 gets the bodyweight icon; 0 and every other value fall through to the
                    // weight icon.
                    case 1:
                        mName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_bodyweight_dark, 0, 0, 0);
                        break;
                    default:
                        mName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_weight_dark, 0, 0, 0);
                        break;
                }
            }
        }
    }
}
