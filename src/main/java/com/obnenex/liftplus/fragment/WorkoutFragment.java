/*
 * Shows one workout session's entries for the signed-in Parse user as a sectioned, editable list.
 * onViewCreated sets up the list, a footer spacer and the floating add button, then updateContent
 * queries entries by user and session id and inserts them through addEntryAt, which keeps
 * same-name entries adjacent so the adapter draws one header per name. New entries come back from
 * ExercisesActivity in onActivityResult, and rows change sets, reps and weight directly on the
 * entry objects. Edits reach Parse only through saveData, called from onStop and when the fragment
 * is hidden, while removals queue their deletes right away.
 */
package com.obnenex.liftplus.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.ToggleButton;

import com.parse.FindCallback;
import com.parse.ParseACL;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.obnenex.liftplus.R;
import com.obnenex.liftplus.activity.ExercisesActivity;
import com.obnenex.liftplus.activity.LogInActivity;
import com.obnenex.liftplus.constant.Extra;
import com.obnenex.liftplus.constant.ParseKey;
import com.obnenex.liftplus.custom.CustomTypefaceSpan;
import com.obnenex.liftplus.custom.CustomTypefaceTextView;
import com.obnenex.liftplus.custom.ObservableListView;
import com.obnenex.liftplus.custom.SectionedArrayAdapter;
import com.obnenex.liftplus.model.WorkoutEntry;
import com.obnenex.liftplus.util.AnimationHelper;
import com.obnenex.liftplus.util.ExpandableItemHelper;
import com.obnenex.liftplus.util.PrefUtils;
import com.obnenex.liftplus.util.QuickReturnHelper;
import com.obnenex.liftplus.util.Util;
import com.obnenex.liftplus.util.WeightUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class WorkoutFragment extends BaseFragment {
    @SuppressWarnings("unused")
    private static final String TAG = WorkoutFragment.class.getSimpleName();

    /**
     * Request codes tell apart the two activities started by addEntry() when their results arrive
     * in onActivityResult.
     */
    private static final int REQUEST_CODE_ADD_ENTRY = 1;
    private static final int REQUEST_CODE_LOG_IN = 2;

    /**
     * The adapter is built over this list in onViewCreated, so the fragment changes it directly
     * and then calls notifyDataSetChanged. Its order matters because needsSeparator compares each
     * entry with the one before it.
     */
    private List<WorkoutEntry> mEntries = new ArrayList<WorkoutEntry>();
    private WorkoutEntryAdapter mAdapter;
    /**
     * Read from the arguments in onCreate, and left null if the fragment has no arguments. It
     * filters the query in updateContent and is copied into every entry built by createEntry.
     */
    private String mSessionId;
    private ObservableListView mListView;
    /**
     * Stays null until the add button's first global layout, so showAddButton and hideAddButton do
     * nothing before then.
     */
    private QuickReturnHelper mQuickReturnHelper;

    /**
     * The session id is stored under Extra.SESSION_ID and read back in onCreate. Every query and
     * every new entry uses it.
     */
    public static Fragment newInstance(String id) {
        // The framework restores arguments when it recreates a fragment, unlike constructor
        // parameters, which is why onCreate reads the id from the bundle.
        Fragment frag = new WorkoutFragment();
        Bundle args = new Bundle();
        args.putString(Extra.SESSION_ID, id);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        Bundle b = getArguments();
        if (b != null) {
            mSessionId = b.getString(Extra.SESSION_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated layout is passed through BaseFragment.createContentView, and the result
        // becomes the fragment's view.
        return createContentView(inflater.inflate(R.layout.frag_quick_return_list, container, false));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mListView = (ObservableListView) view.findViewById(android.R.id.list);
        // addEntryAt and removeEntryAt change mEntries and then call notifyDataSetChanged on this
        // adapter.
        mAdapter = new WorkoutEntryAdapter(getActivity(), R.layout.item_workout_entry, mEntries);

        // invisible footer that leaves room for the add button below the list
        View addButtonBufferView = LayoutInflater.from(getActivity()).inflate(R.layout.view_add_button, null);
        // INVISIBLE rather than GONE so the footer still takes up its height at the end of the
        // list.
        addButtonBufferView.setVisibility(View.INVISIBLE);
        // Added before setAdapter, which older ListView versions require for footers. Passing
        // isSelectable false keeps the spacer from reacting to taps.
        mListView.addFooterView(addButtonBufferView, null, false);
        mListView.setAdapter(mAdapter);

        final ImageButton addButton = (ImageButton) view.findViewById(R.id.btnAdd);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addEntry();
            }
        });

        // The quick-return helper is created only after the add button has been laid out. The null
        // check on mQuickReturnHelper makes the setup run once, even if the listener fires again
        // before it is removed.
        final ViewTreeObserver vto = addButton.getViewTreeObserver();
        if (vto.isAlive()) {
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (mQuickReturnHelper == null) {
                        mQuickReturnHelper = new QuickReturnHelper(addButton);
                        // Scrolling up shows the add button only while the entry limit has not
                        // been reached, and scrolling down hides it in every case.
                        mListView.setOnScrollDirectionListener(new ObservableListView.OnScrollDirectionListener() {
                            @Override
                            public void onScrollUp() {
                                if (canAddEntry()) {
                                    showAddButton();
                                }
                            }

                            @Override
                            public void onScrollDown() {
                                hideAddButton();
                            }
                        });
                        if (vto.isAlive()) {
                            // removeOnGlobalLayoutListener exists only from API 16 (Jelly Bean),
                            // so older releases use the deprecated removeGlobalOnLayoutListener
                            // name.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                vto.removeGlobalOnLayoutListener(this);
                            } else {
                                vto.removeOnGlobalLayoutListener(this);
                            }
                        }
                    }
                }
            });
        }

        // Without a signed-in user no query is made. notifyContentChanged then shows the
        // empty-list prompt, whose action leads to the log-in screen through addEntry.
        if (ParseUser.getCurrentUser() == null) {
            notifyContentChanged(true);
        } else {
            updateContent();
        }
    }

    /**
     * True while the number of entries is below the max_num_workout_entries resource. For example,
     * with a limit of 10, nine entries allow adding and ten do not.
     */
    private boolean canAddEntry() {
        return mEntries.size() < getResources().getInteger(R.integer.max_num_workout_entries);
    }

    /**
     * Reloads the session from Parse. The list is emptied first, then the background query for
     * this user and session id refills it.
     */
    private void updateContent() {
        mEntries.clear();
        ParseUser user = ParseUser.getCurrentUser();
        if (user == null) {
            notifyContentChanged(true);
        } else {
            ParseQuery<WorkoutEntry> query = ParseQuery.getQuery(WorkoutEntry.class);
            query.whereEqualTo(ParseKey.USER, user);
            query.whereEqualTo(ParseKey.SESSION_ID, mSessionId);

            showContentLoading();
            // The callback runs after the query finishes, and isAdded() stops it from touching
            // resources or views once the fragment is detached. Each result goes through addEntry
            // with position -1 and no animation, so entries are grouped by name in the order they
            // arrive. A failed query shows its message with the error icon instead.
            query.findInBackground(new FindCallback<WorkoutEntry>() {
                @Override
                public void done(List<WorkoutEntry> objects, ParseException e) {
                    if (isAdded()) {
                        if (e == null) {
                            for (WorkoutEntry entry : objects) {
                                addEntry(-1, entry, false);
                            }
                            notifyContentChanged(true);
                        } else {
                            showContentMessage(e.getMessage(), R.drawable.ic_error);
                        }
                    }
                }
            });
        }
    }

    private void showAddButton() {
        if (mQuickReturnHelper != null) {
            mQuickReturnHelper.show();
        }
    }

    private void hideAddButton() {
        if (mQuickReturnHelper != null) {
            mQuickReturnHelper.hide();
        }
    }

    /**
     * Adding needs a signed-in user. Without one this opens LogInActivity, whose success triggers
     * updateContent in onActivityResult; otherwise ExercisesActivity picks an exercise to add.
     */
    private void addEntry() {
        if (ParseUser.getCurrentUser() == null) {
            Intent i = new Intent(getActivity(), LogInActivity.class);
            startActivityForResult(i, REQUEST_CODE_LOG_IN);
        } else {
            Intent i = new Intent(getActivity(), ExercisesActivity.class);
            startActivityForResult(i, REQUEST_CODE_ADD_ENTRY);
        }
    }

    /**
     * Builds an unsaved entry for the chosen exercise. Sets, reps and weight start at their
     * minimum resources, and the ACL, owner and session id come from the current user and the
     * fragment. The entry is stored in Parse only later, when saveData finds it new.
     */
    private WorkoutEntry createEntry(String name, int type, int equipment) {
        WorkoutEntry entry = new WorkoutEntry();
        entry.setName(name);
        entry.setType(type);
        entry.setEquipment(equipment);
        entry.setSets(getResources().getInteger(R.integer.min_num_sets));
        entry.setReps(getResources().getInteger(R.integer.min_num_reps));
        entry.setWeight(getResources().getInteger(R.integer.min_weight));
        entry.setACL(new ParseACL(ParseUser.getCurrentUser()));
        entry.setUser(ParseUser.getCurrentUser());
        entry.setSessionId(mSessionId);
        return entry;
    }

    /**
     * Copies name, type, equipment, sets, reps, weight and session id into a new unsaved entry owned
     * by the current user.
     */
    private WorkoutEntry copyEntry(WorkoutEntry entry) {
        WorkoutEntry newEntry = new WorkoutEntry();
        newEntry.setName(entry.getName());
        newEntry.setType(entry.getType());
        newEntry.setEquipment(entry.getEquipment());
        newEntry.setSets(entry.getSets());
        newEntry.setReps(entry.getReps());
        newEntry.setWeight(entry.getWeight());
        newEntry.setACL(new ParseACL(ParseUser.getCurrentUser()));
        newEntry.setUser(ParseUser.getCurrentUser());
        newEntry.setSessionId(entry.getSessionId());
        return newEntry;
    }

    /**
     * Inserts an entry through addEntryAt. When animate is true it then runs a layout animation:
     * rows already on screen glide from their old top to their new one, and afterwards the new row
     * slides in. Row tops are remembered by item id, which works because the adapter's ids follow
     * each entry rather than its position.
     */
    private void addEntry(int position, final WorkoutEntry entry, boolean animate) {
        if (animate) {
            // With no rows there is nothing to move, so the entry is just inserted and the content
            // shown.
            if (mAdapter.isEmpty()) {
                addEntryAt(position, entry);
                notifyContentChanged(false);
            } else {
                /** We need to maintain the position of the first visible position on screen */
                final HashMap<Long, Integer> itemIdTopMap = new HashMap<Long, Integer>();
                // Takes a snapshot of each visible child's top, keyed by item id, before the list
                // changes.
                int firstVisiblePosition = mListView.getFirstVisiblePosition();
                for (int i = 0; i < mListView.getChildCount(); ++i) {
                    View child = mListView.getChildAt(i);
                    int itemPosition = firstVisiblePosition + i;

                    long itemId = mListView.getItemIdAtPosition(itemPosition);
                    itemIdTopMap.put(itemId, child.getTop());
                }

                // addEntryAt returns the index the entry actually landed at, and the scroll below
                // targets that index.
                final int addPosition = addEntryAt(position, entry);

                final ViewTreeObserver observer = mListView.getViewTreeObserver();
                // The pre-draw callback fires after the list has laid out the new data but before
                // it is drawn. Children are already at their final tops and can be offset back to
                // where they were without a visible jump. The listener removes itself first so it
                // handles a single frame.
                observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    @SuppressLint("NewApi")
                    @Override
                    public boolean onPreDraw() {
                        observer.removeOnPreDrawListener(this);

                        List<Animator> animations = new ArrayList<Animator>();
                        int firstVisiblePosition = mListView.getFirstVisiblePosition();

                        List<Animator> newViewAnimations = new ArrayList<Animator>();
                        for (int i = 0; i < mListView.getChildCount(); ++i) {
                            View child = mListView.getChildAt(i);
                            int itemPosition = firstVisiblePosition + i;
                            long itemId = mListView.getItemIdAtPosition(itemPosition);
                            Integer startTop = itemIdTopMap.get(itemId);
                            int top = child.getTop();
                            // A missing start top means the row was not on screen before: it is
                            // the inserted row, or one that has just scrolled into view. Such rows
                            // start transparent and half a row width to the right; a 720 px wide
                            // row, for example, starts 360 px right and returns to 0.
                            if (startTop != null) {
                                // animate existing row from 'origin' reference point to ending reference point
                                int delta = startTop - top;
                                animations.add(ObjectAnimator.ofFloat(child, View.TRANSLATION_Y, delta, 0));
                            } else {
                                // animate new views alpha
                                child.setAlpha(0);

                                int delta = child.getWidth();
                                float medianOffset = 0.5f; // 1/2 width shift
                                newViewAnimations.add(ObjectAnimator.ofFloat(child, View.TRANSLATION_X, medianOffset * delta, 0));
                                newViewAnimations.add(ObjectAnimator.ofFloat(child, View.ALPHA, 0, 1));
                            }
                        }

                        // Two sets run one after the other. Existing rows move for the short
                        // duration and scroll toward the new row as they start. When they finish,
                        // the new rows fade and slide in for the medium duration, and only then is
                        // notifyContentChanged called, which may hide the add button at the limit.
                        final AnimatorSet newSet = new AnimatorSet();
                        newSet.setDuration(getResources().getInteger(android.R.integer.config_mediumAnimTime));
                        newSet.playTogether(newViewAnimations);
                        newSet.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                notifyContentChanged(false);
                            }
                        });

                        AnimatorSet set = new AnimatorSet();
                        set.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
                        set.playTogether(animations);
                        set.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                                mListView.smoothScrollToPosition(addPosition);
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                newSet.start();
                            }

                        });
                        set.start();

                        // The snapshot is needed only for this one pass. Returning true lets the
                        // frame draw with the starting offsets applied.
                        itemIdTopMap.clear();
                        return true;
                    }
                });
            }
        } else {
            addEntryAt(position, entry);
            notifyContentChanged(false);
        }
    }

    /**
     * Places an entry and returns its final index. With position -1 it looks backwards for the
     * last entry of the same name and inserts right after it, keeping same-name entries together;
     * with no match it appends. A non-negative position also means insert after that index.
     * Example: names [A, A, B] and a new A finds index 1 and inserts at 2, giving [A, A, A, B]. A
     * new B finds 2, and since 3 is past the end it appends at 3.
     */
    private int addEntryAt(int position, WorkoutEntry entry) {
        if (position == -1) {
            for (int i = mEntries.size() - 1; i >= 0; i--) {
                WorkoutEntry temp = mEntries.get(i);
                if (temp.getName().equals(entry.getName())) {
                    position = i;
                    break;
                }
            }
        }

        if (position > -1) {
            ++position;
            if (position > mEntries.size() - 1) {
                mEntries.add(entry);
                position = mEntries.size() - 1;
            } else {
                mEntries.add(position, entry);
            }
        } else {
            mEntries.add(entry);
            position = mEntries.size() - 1;
        }
        // Every inserted entry gets a stable id before the adapter is notified. getItemId and the
        // expand state in mExpandedIds can then follow the entry whatever its position.
        mAdapter.addStableIdForItem(position);
        mAdapter.notifyDataSetChanged();
        return position;
    }

    /**
     * Removes the entry at position and does nothing when the adapter is empty. Animated removal
     * slides the row right by half its width while fading it, then deletes it and animates the
     * remaining rows into their new places.
     */
    private void removeEntry(final int position, boolean animate) {
        if (!mAdapter.isEmpty()) {
            if (animate) {
                final HashMap<Long, Integer> itemIdTopMap = new HashMap<Long, Integer>();
                int firstVisiblePosition = mListView.getFirstVisiblePosition();
                List<Animator> viewToRemoveAnimations = new ArrayList<Animator>();
                for (int i = 0; i < mListView.getChildCount(); ++i) {
                    View child = mListView.getChildAt(i);
                    int itemPosition = firstVisiblePosition + i;
                    // Tops are recorded for every other visible row, while the row being removed
                    // gets the exit animations instead.
                    if (position != itemPosition) {
                        long itemId = mListView.getItemIdAtPosition(itemPosition);
                        itemIdTopMap.put(itemId, child.getTop());
                    } else {
                        // animate alpha
                        float startPosition = 0f;
                        int delta = child.getWidth();
                        float medianOffset = 0.5f; // 1/2 width shift
                        viewToRemoveAnimations.add(ObjectAnimator.ofFloat(child, View.TRANSLATION_X, startPosition, medianOffset * delta));
                        viewToRemoveAnimations.add(ObjectAnimator.ofFloat(child, View.ALPHA, 1, 0));
                    }
                }

                // The removal runs from the end of the exit animation, so it needs the row's view,
                // which is the target of the first animator.
                if (!viewToRemoveAnimations.isEmpty()) {
                    // cleanup by setting the starting state for the item view
                    final View targetView = (View) ((ObjectAnimator) viewToRemoveAnimations.get(0)).getTarget();

                    AnimatorSet set = new AnimatorSet();
                    set.setDuration(getResources().getInteger(android.R.integer.config_mediumAnimTime));
                    set.playTogether(viewToRemoveAnimations);
                    set.addListener(new AnimatorListenerAdapter() {
                        // The view's X and alpha are captured when this listener is built, before
                        // the set starts. They are restored at the end because the list reuses the
                        // same view for another row.
                        final float mStartX = targetView.getX();
                        final float mStartAlpha = targetView.getAlpha();

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            targetView.setX(mStartX);
                            targetView.setAlpha(mStartAlpha);
                            // removeEntryAt also queues a Parse delete for a stored entry.
                            removeEntryAt(position);

                            final ViewTreeObserver observer = mListView.getViewTreeObserver();
                            // As in addEntry, the next pre-draw sees the layout without the
                            // removed row and offsets each child back to its old top.
                            observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                                @SuppressLint("NewApi")
                                @Override
                                public boolean onPreDraw() {
                                    observer.removeOnPreDrawListener(this);
                                    ArrayList<Animator> animations = new ArrayList<Animator>();
                                    int firstVisiblePosition = mListView.getFirstVisiblePosition();
                                    for (int i = 0; i < mListView.getChildCount(); ++i) {
                                        View child = mListView.getChildAt(i);
                                        int itemPosition = firstVisiblePosition + i;
                                        long itemId = mListView.getItemIdAtPosition(itemPosition);
                                        Integer startTop = itemIdTopMap.get(itemId);
                                        int top = child.getTop();

                                        // startTop is unboxed for the comparison, and rows whose
                                        // top did not change get no animation.
                                        if (startTop != null) {
                                            if (startTop != top) {
                                                int delta = startTop - top;
                                                animations.add(ObjectAnimator.ofFloat(child, View.TRANSLATION_Y, delta, 0));
                                            }
                                        } else {
                                            // A row with no recorded top has just come into view.
                                            // It starts one row plus divider below its final top,
                                            // or above when it is the first child. For example, a
                                            // 100 px row with a 2 px divider starts 102 px lower
                                            // and slides up.
                                            int childHeight = child.getHeight() + mListView.getDividerHeight();
                                            startTop = top + ((i > 0) ? childHeight : -childHeight);
                                            int delta = startTop - top;
                                            animations.add(ObjectAnimator.ofFloat(child, View.TRANSLATION_Y, delta, 0));
                                        }
                                    }

                                    AnimatorSet set = new AnimatorSet();
                                    set.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
                                    set.playTogether(animations);
                                    set.addListener(new AnimatorListenerAdapter() {
                                        @Override
                                        public void onAnimationEnd(Animator animation) {
                                            notifyContentChanged(false);
                                        }
                                    });
                                    set.start();

                                    itemIdTopMap.clear();
                                    return true;
                                }
                            });
                        }
                    });
                    set.start();
                }
            } else {
                removeEntryAt(position);
                notifyContentChanged(false);
            }
        }
    }

    /**
     * deleteEventually is called only for entries that Util.isParseObjectNew reports as not new; a
     * never-saved entry is simply dropped from the list.
     */
    private void removeEntryAt(int position) {
        WorkoutEntry entry = mEntries.remove(position);
        if (!Util.isParseObjectNew(entry)) {
            entry.deleteEventually();
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Public entry point that empties the whole session. Stored entries get a queued delete, then
     * the list and adapter are cleared and the empty-list prompt appears.
     */
    public void clearEntries() {
        for (WorkoutEntry entry : mEntries) {
            if (!Util.isParseObjectNew(entry)) {
                entry.deleteEventually();
            }
        }
        mEntries.clear();
        mAdapter.notifyDataSetChanged();
        notifyContentChanged(false);
    }

    /**
     * Chooses between the empty state, whose action runs addEntry, and the list. With entries
     * present it also shows or hides the add button against the entry limit, and the animate flag
     * is passed to showContent.
     */
    private void notifyContentChanged(boolean animate) {
        if (mEntries.isEmpty()) {
            showContentMessage(getString(R.string.msg_add_exercise), R.drawable.ic_add, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    addEntry();
                }
            });
        } else {
            showContent(animate);
            if (canAddEntry()) {
                showAddButton();
            } else {
                hideAddButton();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results are ignored for both request codes.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_ADD_ENTRY:
                    if (data != null) {
                        // The name, type and equipment extras come back from ExercisesActivity,
                        // and missing int extras default to 0. The new entry is animated in after
                        // others of the same name.
                        addEntry(-1, createEntry(data.getStringExtra(Extra.EXERCISE_NAME),
                                data.getIntExtra(Extra.EXERCISE_TYPE, 0),
                                data.getIntExtra(Extra.EXERCISE_EQUIPMENT, 0)), true);
                    }
                    break;
                case REQUEST_CODE_LOG_IN:
                    // After a successful log-in the session is reloaded for the new user.
                    updateContent();
                    break;
            }
        }
    }

    @Override
    public void onResume() {
        // Rebinding every row makes populateViews read preferences again, such as the pound or
        // kilogram setting and the stored personal record.
        mAdapter.notifyDataSetChanged();
        super.onResume();
    }

    /**
     * Adapter over mEntries that shows a name header above the first of each run of same-name
     * entries. Each row can expand into sliders for weight, sets and reps. Ids are random per
     * entry rather than positional, so expansion state and the add and remove animations can track
     * rows as they move.
     */
    @SuppressLint({"DefaultLocale", "NewApi"})
    class WorkoutEntryAdapter extends SectionedArrayAdapter<WorkoutEntry> {

        // Ids of expanded rows. They are keyed by id rather than position so the state stays with
        // an entry when rows shift or views are reused.
        private Set<Long> mExpandedIds = new HashSet<Long>();
        // Maps each entry object to the id that addStableIdForItem gave it.
        private HashMap<WorkoutEntry, Integer> mIdMap = new HashMap<WorkoutEntry, Integer>();

        public WorkoutEntryAdapter(Context context, int resource, List<WorkoutEntry> objects) {
            super(context, resource, objects);
        }

        @Override
        public boolean needsSeparator(WorkoutEntry item, WorkoutEntry previousItem) {
            // Compares names only with the preceding item, so a header appears at each change of
            // name. This depends on addEntryAt keeping equal names adjacent.
            return !item.getName().equals(previousItem.getName());
        }

        @Override
        public ViewHolder<WorkoutEntry> getViewHolder() {
            return new WorkoutEntryViewHolder();
        }

        @Override
        public long getItemId(int position) {
            WorkoutEntry item = getItem(position);
            // Entries never passed to addStableIdForItem report -1.
            return mIdMap.containsKey(item) ? mIdMap.get(item) : -1;
        }

        public void addStableIdForItem(int position) {
            // The id is the hash of a fresh random UUID and stays fixed for the entry from then
            // on.
            mIdMap.put(getItem(position), UUID.randomUUID().hashCode());
        }

        @Override
        public boolean hasStableIds() {
            // Declared stable because ids are tied to entry objects rather than to positions.
            return true;
        }

        // Caches one row's views, looked up in initViews. populateViews binds them to an item and
        // sets all their listeners again, so a reused row gets handlers for its new entry.
        class WorkoutEntryViewHolder implements ViewHolder<WorkoutEntry> {

            private CustomTypefaceTextView mWeight;
            private CustomTypefaceTextView mSets;
            private CustomTypefaceTextView mReps;
            private CustomTypefaceTextView mConfigWeight;
            private View mOptionsImage;
            private View mConfigWeightSlider;
            private View mConfigSetsSlider;
            private View mConfigRepsSlider;
            private View mContentContainer;
            private View mConfigContainer;
            private SeekBar mConfigWeightSeekBar;
            private View mSectionContainer;
            private View mConfigWeightContainer;
            private SeekBar mConfigRepsSeekBar;
            private ToggleButton mConfigButton;
            private ImageView mExerciseTypeIcon;
            private View mWeightDivider;

            @Override
            public void initViews(View convertView) {
                mWeight = (CustomTypefaceTextView) convertView.findViewById(R.id.txtWeight);
                mSets = (CustomTypefaceTextView) convertView.findViewById(R.id.txtSets);
                mReps = (CustomTypefaceTextView) convertView.findViewById(R.id.txtReps);
                mConfigButton = (ToggleButton) convertView.findViewById(R.id.btnConfig);
                mOptionsImage = convertView.findViewById(R.id.imgOptions);
                mConfigContainer = convertView.findViewById(R.id.configContainer);
                // Rows start collapsed, and populateViews reopens the container for ids in
                // mExpandedIds.
                mConfigContainer.setVisibility(View.GONE);
                mConfigWeight = (CustomTypefaceTextView) convertView.findViewById(R.id.txtConfigWeight);
                mConfigWeightSlider = convertView.findViewById(R.id.configWeightSlider);
                mConfigSetsSlider = convertView.findViewById(R.id.configSetsSlider);
                mConfigRepsSlider = convertView.findViewById(R.id.configRepsSlider);
                mSectionContainer = convertView.findViewById(R.id.sectionContainer);
                mContentContainer = convertView.findViewById(R.id.contentContainer);
                // Each slider layout contains its own sliderSeekBar, so the lookup is scoped to
                // the slider view to get the right one.
                mConfigWeightSeekBar = (SeekBar) mConfigWeightSlider.findViewById(R.id.sliderSeekBar);
                mConfigWeightContainer = convertView.findViewById(R.id.configWeightContainer);
                mConfigRepsSeekBar = (SeekBar) mConfigRepsSlider.findViewById(R.id.sliderSeekBar);
                mWeightDivider = convertView.findViewById(R.id.weightDivider);
                mExerciseTypeIcon = (ImageView) convertView.findViewById(R.id.imgExerciseType);
            }

            @SuppressLint("NewApi")
            @Override
            public void populateViews(final int position, final WorkoutEntry item, View convertView,
                    final ViewGroup parent, boolean needsSeparator) {

                // WORKOUT NAME
                if (needsSeparator) {
                    ((CustomTypefaceTextView) mSectionContainer.findViewById(R.id.txtSection)).setText(item.getName());
                    // The header shows the entry name only when needsSeparator is true. Otherwise
                    // it is hidden so a reused row does not keep an old header.
                    mSectionContainer.setVisibility(View.VISIBLE);
                } else {
                    mSectionContainer.setVisibility(View.GONE);
                }

                // WORKOUT STATS
                final int personalRecord = PrefUtils.getPersonalRecord(parent.getContext(), item.getName());

                // initStats runs before the texts below because it sets the weight bar's range and
                // progress, and it hides the weight views for bodyweight entries.
                initStats(item);

                mConfigWeight.setText(createConfigWeightSpannable(item.getWeight(), personalRecord));
                mSets.setText(createStatSpannable(item.getSets(), getContext().getString(R.string.sets)));
                mReps.setText(createStatSpannable(item.getReps(), getContext().getString(R.string.reps)));

                mOptionsImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Remove deletes the row at the position this view was bound for, and Copy
                        // inserts a copy after the last entry with the same name. Returning false
                        // leaves the click unconsumed.
                        PopupMenu popupMenu = new PopupMenu(getContext(), mOptionsImage);
                        popupMenu.inflate(R.menu.popup_workout);
                        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem menuItem) {
                                switch (menuItem.getItemId()) {
                                    case R.id.actionRemove:
                                        removeEntry(position, true);
                                        break;
                                    case R.id.actionCopy:
                                        addEntry(-1, copyEntry(item), true);
                                        break;
                                }
                                return false;
                            }
                        });
                        popupMenu.show();
                    }
                });

                // The listener is cleared before setChecked. Restoring a reused row's checked
                // state therefore does not run expand or collapse or change mExpandedIds.
                mConfigButton.setOnCheckedChangeListener(null);
                mConfigButton.setChecked(mExpandedIds.contains(getItemId(position)));
                mConfigContainer.setVisibility(mConfigButton.isChecked() ? View.VISIBLE : View.GONE);
                mConfigButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                        if (checked) {
                            // Expansion is recorded by item id, so it survives scrolling and later
                            // rebinding.
                            ExpandableItemHelper.expand(mConfigContainer, (AbsListView) parent);
                            mExpandedIds.add(getItemId(position));
                        } else {
                            ExpandableItemHelper.collapse(mConfigContainer);
                            mExpandedIds.remove(getItemId(position));
                        }
                    }
                });

                mContentContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Tapping the row content toggles the button, which runs the listener
                        // above.
                        mConfigButton.setChecked(!mConfigButton.isChecked());
                    }
                });

                // Weight seek bar change listener, to update mWeight
                mConfigWeightSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        AnimationHelper.scale(getContext(), mWeight, 1.0f);
                        // The item's weight changes only when the drag ends. Progress is in the
                        // display unit, and WeightUtils.toStorageWeight turns it into the stored
                        // value.
                        item.setWeight(WeightUtils.toStorageWeight(getContext(), seekBar.getProgress()));
                        mWeight.setText(createStatSpannable(seekBar.getProgress(), WeightUtils.getUnitAbbreviation(
                                getContext(), PrefUtils.isUnitTypePounds(getContext()))));
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        AnimationHelper.scale(getContext(), mWeight, 1.2f);
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags update the texts live. The plus and minus buttons call
                        // setProgress, which passes fromUser false, so those handlers update the
                        // texts themselves.
                        if (fromUser) {
                            mWeight.setText(createStatSpannable(progress, WeightUtils.getUnitAbbreviation(getContext(),
                                    PrefUtils.isUnitTypePounds(getContext()))));
                            // The percentage line is built from the storage weight, the same value
                            // onStopTrackingTouch writes to the item.
                            mConfigWeight.setText(createConfigWeightSpannable(
                                    WeightUtils.toStorageWeight(getContext(), progress), personalRecord));
                        }
                    }
                });

                // Weight slider
                mConfigWeightSlider.findViewById(R.id.imgSliderIncrement).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // SeekBar clamps progress to 0..max, so at the maximum the press leaves
                        // the value unchanged and the same weight is written back.
                        mConfigWeightSeekBar.setProgress(mConfigWeightSeekBar.getProgress() + 1);

                        int storageWeight = WeightUtils.toStorageWeight(
                                getContext(),
                                mConfigWeightSeekBar.getProgress());

                        item.setWeight(storageWeight);
                        mConfigWeight.setText(createConfigWeightSpannable(storageWeight, personalRecord));
                        mWeight.setText(createStatSpannable(
                                mConfigWeightSeekBar.getProgress(),
                                WeightUtils.getUnitAbbreviation(
                                        getContext(),
                                        PrefUtils.isUnitTypePounds(getContext()))));
                    }
                });

                mConfigWeightSlider.findViewById(R.id.imgSliderDecrement).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Clamped at 0 in the same way as the increment.
                        mConfigWeightSeekBar.setProgress(mConfigWeightSeekBar.getProgress() - 1);

                        int storageWeight = WeightUtils.toStorageWeight(
                                getContext(),
                                mConfigWeightSeekBar.getProgress());

                        item.setWeight(storageWeight);
                        mConfigWeight.setText(createConfigWeightSpannable(storageWeight, personalRecord));
                        mWeight.setText(createStatSpannable(
                                mConfigWeightSeekBar.getProgress(),
                                WeightUtils.getUnitAbbreviation(
                                        getContext(),
                                        PrefUtils.isUnitTypePounds(getContext()))));
                    }
                });

                // Sets slider
                final SeekBar configSetsSeekBar = (SeekBar) mConfigSetsSlider.findViewById(R.id.sliderSeekBar);
                // The bar counts sets above the minimum: its max is max_num_sets minus
                // min_num_sets, and its progress is sets minus the minimum. For example, with a
                // range of 1 to 10, 5 sets sit at progress 4 of 9, and every handler adds the
                // minimum back.
                configSetsSeekBar.setMax(getResources().getInteger(R.integer.max_num_sets)
                        - getResources().getInteger(R.integer.min_num_sets));
                configSetsSeekBar.setProgress(item.getSets() - getResources().getInteger(R.integer.min_num_sets));
                configSetsSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        AnimationHelper.scale(getContext(), mSets, 1.0f);

                        item.setSets(seekBar.getProgress() + getResources().getInteger(R.integer.min_num_sets));
                        mSets.setText(createStatSpannable(seekBar.getProgress()
                                + getResources().getInteger(R.integer.min_num_sets), getContext().getString(
                                R.string.sets)));

                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        AnimationHelper.scale(getContext(), mSets, 1.2f);
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            mSets.setText(createStatSpannable(
                                    getResources().getInteger(R.integer.min_num_sets) + progress,
                                    getContext().getString(R.string.sets)));
                        }
                    }
                });

                mConfigSetsSlider.findViewById(R.id.imgSliderIncrement).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // As with weight, setProgress clamps first, then the clamped position is
                        // written to the item and the text.
                        configSetsSeekBar.setProgress(configSetsSeekBar.getProgress() + 1);

                        item.setSets(configSetsSeekBar.getProgress()
                                + getResources().getInteger(R.integer.min_num_sets));
                        mSets.setText(createStatSpannable(configSetsSeekBar.getProgress()
                                + getResources().getInteger(R.integer.min_num_sets), getContext().getString(
                                R.string.sets)));

                    }
                });
                mConfigSetsSlider.findViewById(R.id.imgSliderDecrement).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        configSetsSeekBar.setProgress(configSetsSeekBar.getProgress() - 1);

                        item.setSets(configSetsSeekBar.getProgress()
                                + getResources().getInteger(R.integer.min_num_sets));
                        mSets.setText(createStatSpannable(configSetsSeekBar.getProgress()
                                + getResources().getInteger(R.integer.min_num_sets), getContext().getString(
                                R.string.sets)));
                    }
                });

                // Reps slider
                final SeekBar configRepsSeekBar = (SeekBar) mConfigRepsSlider.findViewById(R.id.sliderSeekBar);
                // Reps use the same offset mapping as sets, with min_num_reps and max_num_reps.
                configRepsSeekBar.setMax(getResources().getInteger(R.integer.max_num_reps)
                        - getResources().getInteger(R.integer.min_num_reps));
                configRepsSeekBar.setProgress(item.getReps() - getResources().getInteger(R.integer.min_num_reps));
                configRepsSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        AnimationHelper.scale(getContext(), mReps, 1.0f);

                        item.setReps(seekBar.getProgress() + getResources().getInteger(R.integer.min_num_reps));
                        mReps.setText(createStatSpannable(seekBar.getProgress()
                                + getResources().getInteger(R.integer.min_num_reps), getContext().getString(
                                R.string.reps)));

                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        AnimationHelper.scale(getContext(), mReps, 1.2f);
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            mReps.setText(createStatSpannable(
                                    getResources().getInteger(R.integer.min_num_reps) + progress,
                                    getContext().getString(R.string.reps)));
                        }
                    }
                });

                mConfigRepsSlider.findViewById(R.id.imgSliderIncrement).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        configRepsSeekBar.setProgress(configRepsSeekBar.getProgress() + 1);

                        item.setReps(configRepsSeekBar.getProgress()
                                + getResources().getInteger(R.integer.min_num_reps));
                        mReps.setText(createStatSpannable(configRepsSeekBar.getProgress()
                                + getResources().getInteger(R.integer.min_num_reps), getContext().getString(
                                R.string.reps)));

                    }
                });
                mConfigRepsSlider.findViewById(R.id.imgSliderDecrement).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        configRepsSeekBar.setProgress(configRepsSeekBar.getProgress() - 1);

                        item.setReps(configRepsSeekBar.getProgress()
                                + getResources().getInteger(R.integer.min_num_reps));
                        mReps.setText(createStatSpannable(configRepsSeekBar.getProgress()
                                + getResources().getInteger(R.integer.min_num_reps), getContext().getString(
                                R.string.reps)));
                    }
                });

            }

            /**
             * Builds the upper-cased weight label. Only when a positive personal record is stored
             * does it append the one_rep_max string, filled with
             * Util.getPercentageOfValueToValue(weight, recordWeight). Callers pass either a value
             * from WeightUtils.toStorageWeight or the stored weight itself.
             */
            private Spannable createConfigWeightSpannable(int weight, int recordWeight) {
                SpannableStringBuilder spannable = new SpannableStringBuilder(getString(R.string.weight).toUpperCase());
                if (recordWeight > 0) {
                    spannable.append(" ");
                    spannable.append(getString(R.string.one_rep_max,
                            String.valueOf(Util.getPercentageOfValueToValue(weight, recordWeight))));
                }
                return spannable;
            }

            /**
             * Builds two lines: the value in the stat colour, then a line break and the
             * upper-cased label at 40% size in the condensed font from assets. For example, 12 and
             * "reps" gives "12" over a smaller "REPS". Spans are exclusive at both ends, so
             * appended text would not take them on.
             */
            private Spannable createStatSpannable(int value, String label) {
                SpannableStringBuilder spannable = new SpannableStringBuilder(String.valueOf(value));
                int start = 0;
                int end = spannable.length();
                spannable.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.stat_value_text)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                start = spannable.length();
                String s = label.toUpperCase();
                spannable.append(Util.LINE_BREAK + s);
                end =  spannable.length();
                spannable.setSpan(new RelativeSizeSpan(0.4f), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(new CustomTypefaceSpan(Typeface.createFromAsset(getContext().getAssets(), "fonts/RobotoCondensed-Regular.ttf")), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                return spannable;
            }

            private void initStats(WorkoutEntry item) {
                // Type 1 is bodyweight and hides every weight control. Any other type, including
                // the 0 used when the type extra is missing, is shown as weighted.
                switch (item.getType()) {
                    default:
                        mConfigWeightContainer.setVisibility(View.VISIBLE);
                        boolean isPounds = PrefUtils.isUnitTypePounds(getContext());
                        mConfigWeightSeekBar.setMax(WeightUtils.getMaxWeight(getContext(), isPounds));
                        // The stored weight is treated as kilograms and converted for display when
                        // pounds are selected. The bar's max comes from WeightUtils for the chosen
                        // unit.
                        int weight = isPounds ? Util.kilogramsToPounds(item.getWeight()) : item.getWeight();
                        mConfigWeightSeekBar.setProgress(weight);
                        mWeight.setText(createStatSpannable(
                                    mConfigWeightSeekBar.getProgress(),
                                    WeightUtils.getUnitAbbreviation(
                                            getContext(),
                                            PrefUtils.isUnitTypePounds(getContext()))));
                        mWeight.setVisibility(View.VISIBLE);
                        mWeightDivider.setVisibility(View.VISIBLE);
                        mExerciseTypeIcon.setImageResource(R.drawable.ic_weight);
                        break;
                    case 1: // Bodyweight
                        // Bodyweight rows set the reps bar range here as well, and populateViews
                        // sets the same bar again afterwards.
                        mConfigRepsSeekBar.setMax(getResources().getInteger(R.integer.max_num_reps)
                                - getResources().getInteger(R.integer.min_num_reps));
                        mConfigRepsSeekBar.setProgress(item.getReps() - getResources().getInteger(R.integer.min_num_reps));

                        mConfigWeightContainer.setVisibility(View.GONE);
                        mWeight.setVisibility(View.GONE);
                        mWeightDivider.setVisibility(View.GONE);
                        mExerciseTypeIcon.setImageResource(R.drawable.ic_bodyweight);
                        break;
                }
            }

        }

    }

    /**
     * Pushes pending work to Parse. Each entry that was never saved, and each stored one with
     * unsaved changes, gets saveEventually, which queues the save to run when possible.
     */
    public void saveData() {
        for (WorkoutEntry entry : mEntries) {
            if (Util.isParseObjectNew(entry)) {
                entry.saveEventually();
            } else if(entry.isDirty()) {
                entry.saveEventually();
            }
        }
    }

    @Override
    public void onStop() {
        // Saving before super.onStop covers leaving the screen or the app.
        saveData();
        super.onStop();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // A hidden page saves right away as well, without waiting for onStop.
        if (!isVisibleToUser) {
            /** When user tabs out of this view, let's save data */
            saveData();
        }
    }

}
