/*
 * Shows the signed-in user's personal records as a list grouped under exercise-name headers. Each
 * row's weight or rep count can be edited with a slider, and records can be added, removed or
 * re-dated. Records are fetched from Parse into mRecords, which the inner RecordsAdapter renders.
 * Add and remove animate rows by recording each row's top, keyed by stable id, before the change
 * and comparing on the next pre-draw. Picked exercises and DatePickerFragment dates both come back
 * through onActivityResult under their own request codes. Records are written back with
 * saveEventually and to preferences on stop and detach.
 */
package com.obnenex.liftplus.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.DatePicker;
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
import com.obnenex.liftplus.model.Record;
import com.obnenex.liftplus.util.AnalyticsHelper;
import com.obnenex.liftplus.util.AnimationHelper;
import com.obnenex.liftplus.util.ExpandableItemHelper;
import com.obnenex.liftplus.util.PrefUtils;
import com.obnenex.liftplus.util.QuickReturnHelper;
import com.obnenex.liftplus.util.Util;
import com.obnenex.liftplus.util.WeightUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

@SuppressLint({"SimpleDateFormat", "DefaultLocale", "NewApi"})
public class RecordsFragment extends BaseFragment {

    private static final String TAG = "PersonalRecordsFragment";

    // Backing list handed to the adapter. addRecordAt, removeRecordAt and the date re-sort change
    // it in place and then call notifyDataSetChanged so the list redraws.
    private List<Record> mRecords = new ArrayList<Record>();

    private RecordsAdapter mAdapter;
    private ObservableListView mListView;
    // Stays null until the add button has been laid out once. Until then showAddButton and
    // hideAddButton do nothing.
    private QuickReturnHelper mQuickReturnHelper;

    // Request codes that onActivityResult switches on: an exercise picked for a new record, a date
    // chosen in DatePickerFragment, and a finished sign-in.
    private static final int REQUEST_CODE_ADD_RECORD = 1;
    private static final int REQUEST_CODE_DATE = 2;
    private static final int REQUEST_CODE_LOG_IN = 3;

    public static Fragment newInstance() {
        return new RecordsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createContentView(inflater.inflate(R.layout.frag_quick_return_list, container, false));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        AnalyticsHelper.getInstance().trackScreen(getString(R.string.ga_screen_records));
        mListView = (ObservableListView) view.findViewById(android.R.id.list);
        // The adapter wraps mRecords itself, so list changes made in this fragment show up after
        // notifyDataSetChanged.
        mAdapter = new RecordsAdapter(getActivity(), R.layout.item_record, mRecords);
        // An invisible, non-selectable copy of the add-button layout becomes the list footer,
        // leaving that much blank space below the last record.
        View addButtonBufferView = LayoutInflater.from(getActivity()).inflate(R.layout.view_add_button, null);
        addButtonBufferView.setVisibility(View.INVISIBLE);
        mListView.addFooterView(addButtonBufferView, null, false);
        mListView.setAdapter(mAdapter);

        final ImageButton addButton = (ImageButton) view.findViewById(R.id.btnAdd);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addRecord();
            }
        });

        // The quick-return helper is built on the first global layout, once the add button sits in
        // a laid-out tree. The null check keeps later passes from building a second helper, and
        // the listener then removes itself.
        final ViewTreeObserver vto = addButton.getViewTreeObserver();
        if (vto.isAlive()) {
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (mQuickReturnHelper == null) {
                        mQuickReturnHelper = new QuickReturnHelper(addButton);

                        // Scrolling up shows the button only while the record cap is not reached.
                        // Scrolling down always hides it.
                        mListView.setOnScrollDirectionListener(new ObservableListView.OnScrollDirectionListener() {

                            @Override
                            public void onScrollUp() {
                                if (canAddRecord()) {
                                    showAddButton();
                                }
                            }

                            @Override
                            public void onScrollDown() {
                                hideAddButton();
                            }
                        });

                        if (vto.isAlive()) {
                            // removeGlobalOnLayoutListener is the older name for the same call;
                            // removeOnGlobalLayoutListener exists only from Jelly Bean on.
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

        // With nobody signed in, no query is made. notifyContentChanged shows the add prompt when
        // the list is empty, and tapping it leads to sign-in through addRecord.
        if (ParseUser.getCurrentUser() == null) {
            notifyContentChanged(true);
        } else {
            updateContent();
        }
    }

    // The cap comes from the max_num_records resource. It is reached once the list holds that many
    // records.
    private boolean canAddRecord() {
        return mRecords.size() < getResources().getInteger(R.integer.max_num_records);
    }

    // Reloads every record of the current user from Parse. The list is emptied first so records
    // are not doubled on a reload after sign-in.
    private void updateContent() {
        mRecords.clear();

        ParseUser user = ParseUser.getCurrentUser();
        if (user == null) {
            notifyContentChanged(true);
        } else {
            ParseQuery<Record> query = ParseQuery.getQuery(Record.class);
            // Results come sorted by exercise name, and newest first within each name, by the
            // stored time.
            query.whereEqualTo(ParseKey.USER, user);
            query.orderByAscending(ParseKey.NAME)
                    .addDescendingOrder(ParseKey.TIME);

            // The loading state stays until the callback shows content or an error message.
            showContentLoading();
            query.findInBackground(new FindCallback<Record>() {

                @Override
                public void done(List<Record> objects, ParseException e) {
                    // The callback can arrive after the fragment has left its activity. Resources
                    // and content views are then unavailable, so the result is dropped.
                    if (isAdded()) {
                        if (e == null) {
                            for (Record r : objects) {
                                // Each fetched record is placed by addRecordAt's name lookup
                                // without animation. Each call also refreshes the content state,
                                // and the final call below does it again with animation.
                                addRecord(-1, r, false);
                            }
                            notifyContentChanged(true);
                        } else {
                            // The Parse error text is shown in place of the list.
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

    // An empty list shows a prompt whose tap starts the add flow. Otherwise the list is shown and
    // the floating add button follows canAddRecord.
    private void notifyContentChanged(boolean animate) {
        if (mRecords.isEmpty()) {
            showContentMessage(getString(R.string.msg_add_record), R.drawable.ic_add, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addRecord();
                }
            });
        } else {
            showContent(animate);
            if (canAddRecord()) {
                showAddButton();
            } else {
                hideAddButton();
            }
        }
    }

    // A new record starts at the current time with the minimum weight and rep count from
    // resources. It is owned by the current user and readable and writable only by that user
    // through the ACL.
    private Record createRecord(String name, int type, int equipment) {
        Record record = new Record();
        record.setName(name);
        record.setType(type);
        record.setEquipment(equipment);
        record.setTime(System.currentTimeMillis());
        record.setWeight(getResources().getInteger(R.integer.min_weight));
        record.setReps(getResources().getInteger(R.integer.min_num_reps));
        record.setACL(new ParseACL(ParseUser.getCurrentUser()));
        record.setUser(ParseUser.getCurrentUser());
        return record;
    }

    // Inserts a record through addRecordAt. With animate set, rows already on screen slide from
    // their old spots, the list scrolls to the new row, and the new row then fades and slides in
    // from the right.
    private void addRecord(int position, final Record record, boolean animate) {
        if (animate) {
            // With no rows yet there is nothing to slide, so the record is added plainly.
            if (mAdapter.isEmpty()) {
                addRecordAt(position, record);
                notifyContentChanged(false);
            } else {

                /* Capture all item ids with their associated vertical positions. */
                final HashMap<Long, Integer> itemIdTopMap = new HashMap<Long, Integer>();
                // Each visible child's top is recorded under its stable item id. After the insert,
                // the same id tells where that row came from.
                int firstVisiblePosition = mListView.getFirstVisiblePosition();
                for (int i = 0; i < mListView.getChildCount(); i++) {
                    View child = mListView.getChildAt(i);
                    int itemPosition = firstVisiblePosition + i;
                    long itemId = mListView.getItemIdAtPosition(itemPosition);
                    itemIdTopMap.put(itemId, child.getTop());
                }

                /* Add the item */
                final int addPosition = addRecordAt(position, record);

                /* Animate all of the affected items. */
                final ViewTreeObserver observer = mListView.getViewTreeObserver();
                // The insert only takes effect in the next layout. A pre-draw listener sees the
                // new positions before they are drawn, so rows can be sent back to their old spots
                // and animated forward without a visible jump.
                observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        // Removed first so the animation is set up once, not on every later frame.
                        observer.removeOnPreDrawListener(this);

                        List<Animator> animations = new ArrayList<Animator>();

                        /* Get information of the item to add. */
                        int firstVisiblePosition = mListView.getFirstVisiblePosition();
                        List<Animator> newViewAnimations = new ArrayList<Animator>();
                        for (int i = 0; i < mListView.getChildCount(); i++) {
                            View child = mListView.getChildAt(i);
                            int itemPosition = firstVisiblePosition + i;
                            long itemId = mListView.getItemIdAtPosition(itemPosition);
                            Integer startTop = itemIdTopMap.get(itemId);
                            int top = child.getTop();

                            if (startTop != null) {
                                // A row that was at top 200 and is now at 320 gets delta -120. It
                                // is drawn 120 pixels higher, at its old spot, and slides down to
                                // 0.
                                int delta = startTop - top;
                                animations.add(ObjectAnimator.ofFloat(child, View.TRANSLATION_Y, delta, 0));
                            } else {
                                /* Fade in new item. */
                                child.setAlpha(0);
                                // No recorded top means the row was not on screen before, which is
                                // the case for the inserted record. It starts transparent and half
                                // its width to the right.
                                newViewAnimations.add(ObjectAnimator.ofFloat(child, View.TRANSLATION_X, child.getWidth() * 0.5f, 0));
                                newViewAnimations.add(ObjectAnimator.ofFloat(child, View.ALPHA, 0, 1));
                            }
                        }

                        final AnimatorSet newSet = new AnimatorSet();
                        newSet.setDuration(getResources().getInteger(android.R.integer.config_mediumAnimTime));
                        newSet.playTogether(newViewAnimations);
                        newSet.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                notifyContentChanged(false);
                            }
                        });

                        // Order of play: existing rows move while the list scrolls toward the new
                        // row, then the new rows fade in, and only after that does the content
                        // state refresh.
                        AnimatorSet set = new AnimatorSet();
                        set.setDuration(getResources().getInteger(android.R.integer.config_mediumAnimTime));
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
                        itemIdTopMap.clear();
                        // Returning true lets this frame draw, with the start offsets already
                        // applied.
                        return true;
                    }
                });
            }
        } else {
            addRecordAt(position, record);
            notifyContentChanged(false);
        }
    }

    @SuppressLint("NewApi")
    private int addRecordAt(int position, Record record) {
        // Position -1 means the record goes in front of the first record with the same name. For
        // example, adding Squat to Bench, Squat, Squat puts it at index 1. If no record has that
        // name, it is appended.
        if (position == -1) {
            for (int i = 0; i < mRecords.size(); i++) {
                Record temp = mRecords.get(i);
                if (temp.getName().equals(record.getName())) {
                    position = i;
                    break;
                }
            }
        }

        if (position > -1) {
            mRecords.add(position, record);
        } else {
            mRecords.add(record);
            position = mRecords.size() - 1;
        }

        // Gives the record at its final index a fresh random id. Animations and the expanded-row
        // set rely on that id.
        mAdapter.addStableIdForItem(position);
        mAdapter.notifyDataSetChanged();
        return position;
    }

    // Removes the record at the list position. With animate set, the row first slides right and
    // fades. Once it is gone from the list, the rows that moved slide into their new places.
    private void removeRecord(final int position, boolean animate) {
        if (!mAdapter.isEmpty()) {
            if (animate) {
            /* Capture all item ids with their associated vertical positions. */
                final HashMap<Long, Integer> itemIdTopMap = new HashMap<Long, Integer>();
                // Tops are recorded for every visible row except the one being removed. That row
                // instead gets the slide-out and fade animators.
                int firstVisiblePosition = mListView.getFirstVisiblePosition();
                List<Animator> viewToRemoveAnimations = new ArrayList<Animator>();

                for (int i = 0; i < mListView.getChildCount(); i++) {
                    View child = mListView.getChildAt(i);
                    int itemPosition = firstVisiblePosition + i;
                    if (position != itemPosition) {
                        long itemId = mListView.getItemIdAtPosition(itemPosition);
                        itemIdTopMap.put(itemId, child.getTop());
                    } else {
                        viewToRemoveAnimations.add(ObjectAnimator.ofFloat(child, View.TRANSLATION_X, 0, child.getWidth() * 0.5f));
                        viewToRemoveAnimations.add(ObjectAnimator.ofFloat(child, View.ALPHA, 1, 0));
                    }
                }

                if (!viewToRemoveAnimations.isEmpty()) {
                    // Both animators target the same row view, so the first one's target is the
                    // row.
                    final View targetView = (View) ((ObjectAnimator) viewToRemoveAnimations.get(0)).getTarget();
                    AnimatorSet set = new AnimatorSet();
                    set.setDuration(getResources().getInteger(android.R.integer.config_mediumAnimTime));
                    set.playTogether(viewToRemoveAnimations);
                    set.addListener(new AnimatorListenerAdapter() {
                        // The row's x and alpha are read when the listener is built, before the
                        // animation starts, so they hold the resting values.
                        final float mStartX = targetView.getX();
                        final float mStartAlpha = targetView.getAlpha();

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // List row views are reused for other items. Their offset and
                            // transparency are reset before the record is dropped, or the reused
                            // view would stay hidden.
                            targetView.setX(mStartX);
                            targetView.setAlpha(mStartAlpha);
                            removeRecordAt(position);

                    /* Animate all of the affected items. */
                            final ViewTreeObserver observer = mListView.getViewTreeObserver();
                            observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                                @Override
                                public boolean onPreDraw() {
                                    observer.removeOnPreDrawListener(this);
                                    ArrayList<Animator> animations = new ArrayList<Animator>();
                                    int firstVisiblePosition = mListView.getFirstVisiblePosition();
                                    for (int i = 0; i < mListView.getChildCount(); i++) {
                                        View child = mListView.getChildAt(i);
                                        int itemPosition = firstVisiblePosition + i;
                                        long itemId = mListView.getItemIdAtPosition(itemPosition);
                                        Integer startTop = itemIdTopMap.get(itemId);
                                        int top = child.getTop();

                                        if (startTop != null) {
                                            // Rows that did not move get no animator.
                                            if (startTop != top) {
                                                int delta = startTop - top;
                                                animations.add(ObjectAnimator.ofFloat(child, View.TRANSLATION_Y, delta, 0));
                                            }
                                        } else {
                                            // A row that had no recorded top has just scrolled
                                            // into view because of the removal. It starts one row
                                            // height plus divider lower and slides up. The first
                                            // visible child instead starts one row higher.
                                            int childHeight = child.getHeight() + mListView.getDividerHeight();
                                            childHeight = (i > 0) ? childHeight : -childHeight;
                                            startTop = top + childHeight;
                                            int delta = startTop - top;
                                            animations.add(ObjectAnimator.ofFloat(child, View.TRANSLATION_Y, delta, 0));
                                        }
                                    }

                                    AnimatorSet set = new AnimatorSet();
                                    // The closing slide uses the short animation time, which is
                                    // quicker than the medium time of the slide-out.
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
                removeRecordAt(position);
                notifyContentChanged(false);
            }
        }
    }

    private void removeRecordAt(int position) {
        // A record that Util.isParseObjectNew reports as already stored is also queued for
        // deletion on the server with deleteEventually. A record not yet stored is only dropped
        // from the list.
        Record record = mRecords.remove(position);
        if (!Util.isParseObjectNew(record)) {
            record.deleteEventually();
        }
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK, such as a cancelled picker or sign-in, leaves the list
        // unchanged.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_ADD_RECORD:
                    if (data != null) {
                        // The extras carry the name, type and equipment. The
                        // type and equipment default to 0 when absent.
                        addRecord(-1, createRecord(data.getStringExtra(Extra.EXERCISE_NAME),
                                data.getIntExtra(Extra.EXERCISE_TYPE, 0),
                                data.getIntExtra(Extra.EXERCISE_EQUIPMENT, 0)), true);
                    }
                    break;
                case REQUEST_CODE_DATE:
                    if (data != null) {
                        long time = data.getLongExtra(DatePickerFragment.EXTRA_TIME, 0);
                        // The position is the list index captured when the row's menu was bound.
                        // It defaults to 0 when absent.
                        int position = data.getIntExtra(DatePickerFragment.POSITION, 0);
                        Record record = mRecords.get(position);
                        // DatePickerFragment reports the record's original time when no date was
                        // set. The time then matches and nothing is re-sorted.
                        if (record.getTime() != time) {
                            record.setTime(time);

                            /* Sort on current date */
                            Collections.sort(mRecords, new Comparator<Record>() {
                                @SuppressLint("NewApi")
                                @Override
                                public int compare(Record lhs, Record rhs) {
                                    return Long.compare(rhs.getTime(), lhs.getTime());
                                }
                            });
                            /* Sort exercise name */
                            Collections.sort(mRecords, new Comparator<Record>() {
                                @Override
                                public int compare(Record lhs, Record rhs) {
                                    return lhs.getName().compareTo(rhs.getName());
                                }
                            });
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case REQUEST_CODE_LOG_IN:
                    // A successful sign-in reloads the list for the new user.
                    updateContent();
                    break;
            }
        }
    }

    // Without a signed-in user this opens sign-in instead of the exercise picker. The add is not
    // resumed afterwards; the list is reloaded.
    private void addRecord() {
        if (ParseUser.getCurrentUser() == null) {
            Intent i = new Intent(getActivity(), LogInActivity.class);
            startActivityForResult(i, REQUEST_CODE_LOG_IN);
        } else {
            Intent i = new Intent(getActivity(), ExercisesActivity.class);
            // Asks the picker to list only weight-type exercises.
            i.putExtra(Extra.FILTER_EXERCISES_TYPE_WEIGHT, true);
            startActivityForResult(i, REQUEST_CODE_ADD_RECORD);
        }
    }

    public void showDateDialog(long time, int pos) {
        DialogFragment frag = DatePickerFragment.newInstance(time, pos);
        // Setting the target lets the dialog hand its result straight to this fragment's
        // onActivityResult under REQUEST_CODE_DATE.
        frag.setTargetFragment(this, REQUEST_CODE_DATE);
        frag.show(getActivity().getFragmentManager(), "DatePickerFragment");
    }

    @Override
    public void onResume() {
        // Rebinding rows makes initStat read the unit preference again, so a unit changed
        // elsewhere shows on return.
        mAdapter.notifyDataSetChanged();
        super.onResume();
    }

    @Override
    public void onStop() {
        saveData();
        super.onStop();
    }

    // Records that are new or have unsaved changes are queued with saveEventually, which stores
    // them once a connection allows. The whole list is also written to preferences.
    private void saveData() {
        /* Save data to Parse */
        for (Record record : mRecords) {
            if (Util.isParseObjectNew(record)) {
                record.saveEventually();
            } else if (record.isDirty()) {
                record.saveEventually();
            }
        }
        // Runs on both onStop and onDetach. A stored record that is unchanged is skipped on the
        // second pass by the dirty check.
        PrefUtils.setPersonalRecords(getActivity(), mRecords);
    }

    @Override
    public void onDetach() {
        saveData();
        super.onDetach();
    }

    // Renders each record row and a section header wherever the exercise name changes. It also
    // keeps ids steady across list changes so animations and expanded rows can follow an item.
    class RecordsAdapter extends SectionedArrayAdapter<Record> {

        /**
         * Ids of rows whose settings panel is open. Recycled row views take their expanded state
         * from this set, not from the reused view.
         */
        private Set<Long> mExpandedIds = new HashSet<Long>();
        /**
         * Stable id per record instance, filled by addStableIdForItem.
         */
        private HashMap<Record, Integer> mIdMap = new HashMap<Record, Integer>();

        /**
         * Full weekday and month names in the default locale, for example "Monday March 3 2014".
         * createDateSpannable cuts this string at its spaces.
         */
        private final SimpleDateFormat mDateFormat = new SimpleDateFormat("EEEE MMMM d yyyy");

        public RecordsAdapter(Context context, int resourceId, List<Record> objects) {
            super(context, resourceId, objects);
        }

        @Override
        public boolean needsSeparator(Record item, Record previousItem) {
            // A header is drawn above a row whose exercise name differs from the row before it.
            return !item.getName().equals(previousItem.getName());
        }

        @Override
        public ViewHolder<Record> getViewHolder() {
            return new RecordViewHolder();
        }

        @Override
        public long getItemId(int position) {
            Record item = getItem(position);
            // Records that never got an id through addStableIdForItem report -1.
            return mIdMap.containsKey(item) ? mIdMap.get(item) : -1;
        }

        public void addStableIdForItem(int position) {
            // The id is the hash of a random UUID, so two records could in principle get the same
            // id.
            mIdMap.put(getItem(position), UUID.randomUUID().hashCode());
        }

        @Override
        public boolean hasStableIds() {
            // Telling the list that ids are stable lets the add and remove animations match rows
            // by id across a change.
            return true;
        }

        /**
         * Holds one row's views and rebinds them to a record. It also wires the options menu, the
         * expand toggle and the value slider.
         */
        class RecordViewHolder implements ViewHolder<Record> {

            private ToggleButton mConfigButton;

            private CustomTypefaceTextView mValue;
            private CustomTypefaceTextView mDate;
            private View mOptionsImage;
            private ImageView mExerciseTypeIcon;

            private View mConfigContainer;
            private View mConfigStatSlider;
            private View mSectionContainer;
            private View mContentContainer;
            private CustomTypefaceTextView mConfigStatLabel;
            private SeekBar mConfigStatSeekBar;

            /**
             * Looks up the row's views once per row view. The settings panel starts hidden;
             * populateViews sets its real state.
             */
            @Override
            public void initViews(View convertView) {
                mValue = (CustomTypefaceTextView) convertView.findViewById(R.id.txtStat);
                mDate = (CustomTypefaceTextView) convertView.findViewById(R.id.txtDate);
                mConfigButton = (ToggleButton) convertView.findViewById(R.id.btnConfig);
                mOptionsImage = convertView.findViewById(R.id.imgOptions);
                mConfigContainer = convertView.findViewById(R.id.configContainer);
                mConfigContainer.setVisibility(View.GONE);
                mConfigStatSlider = convertView.findViewById(R.id.configStatSlider);
                mSectionContainer = convertView.findViewById(R.id.sectionContainer);
                mContentContainer = convertView.findViewById(R.id.contentContainer);

                mConfigStatSeekBar = (SeekBar) mConfigStatSlider.findViewById(R.id.sliderSeekBar);
                mConfigStatLabel = (CustomTypefaceTextView) convertView.findViewById(R.id.txtConfigStatLabel);
                mExerciseTypeIcon = (ImageView) convertView.findViewById(R.id.imgExerciseType);
            }

            /**
             * Binds the row to the record. position is captured by the listeners made here, so
             * menu actions act on the index the row had when it was bound.
             */
            @Override
            public void populateViews(final int position, final Record item, final View convertView, final ViewGroup parent, boolean needsSeparator) {

                // The header text is the exercise name, shown only above the first row of each
                // group.
                if (needsSeparator) {
                    ((CustomTypefaceTextView) mSectionContainer.findViewById(R.id.txtSection)).setText(item.getName());
                    mSectionContainer.setVisibility(View.VISIBLE);
                } else {
                    mSectionContainer.setVisibility(View.GONE);
                }

                /* Initialize the stats for this record */
                initStat(item);

                mDate.setText(createDateSpannable(new Date(item.getTime())));

                // A new popup menu is built on each tap. Remove goes through the animated
                // removeRecord, and Change date opens the picker with the record's current time.
                mOptionsImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        PopupMenu popupMenu = new PopupMenu(getContext(), mOptionsImage);
                        popupMenu.inflate(R.menu.popup_records);
                        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem menuItem) {
                                switch (menuItem.getItemId()) {
                                    case R.id.actionRemove:
                                        removeRecord(position, true);
                                        break;
                                    case R.id.actionChangeDate:
                                        showDateDialog(item.getTime(), position);
                                        break;
                                }
                                return false;
                            }
                        });
                        popupMenu.show();
                    }
                });

                mConfigContainer.setVisibility(mConfigButton.isChecked() ? View.VISIBLE : View.GONE);

                mConfigButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        mConfigContainer.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                    }
                });

                // The listener is cleared before the checked state is restored from mExpandedIds.
                // Restoring the state on a recycled view would otherwise run expand or collapse
                // and change the set.
                mConfigButton.setOnCheckedChangeListener(null);
                mConfigButton.setChecked(mExpandedIds.contains(getItemId(position)));
                mConfigContainer.setVisibility(mConfigButton.isChecked() ? View.VISIBLE : View.GONE);
                // Only a user toggle animates the panel and records the row's id as expanded or
                // collapsed.
                mConfigButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            ExpandableItemHelper.expand(mConfigContainer, (AbsListView) parent);
                            mExpandedIds.add(getItemId(position));
                        } else {
                            ExpandableItemHelper.collapse(mConfigContainer);
                            mExpandedIds.remove(getItemId(position));
                        }
                    }
                });

                // Tapping the row body flips the toggle, which runs the same expand and collapse
                // path.
                mContentContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mConfigButton.setChecked(!mConfigButton.isChecked());
                    }
                });

                // The value text grows while the slider is dragged. Dragging only updates the
                // shown number; the record is written when the drag ends.
                mConfigStatSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        AnimationHelper.scale(getContext(), mValue, 1.0f);
                        switch (item.getType()) {
                            case 1:
                                // Type 1 holds reps, and the slider counts from the minimum rep
                                // count. With a minimum of 1, progress 9 stores and shows 10 reps.
                                item.setReps(seekBar.getProgress() + getResources().getInteger(R.integer.min_num_reps));
                                mValue.setText(createValueSpannable(item, seekBar.getProgress() + getResources().getInteger(R.integer.min_num_reps)));
                                break;
                            default:
                                // Any other type holds weight. Progress is in the unit the user
                                // prefers and is turned into the stored weight by
                                // WeightUtils.toStorageWeight.
                                item.setWeight(WeightUtils.toStorageWeight(getContext(), seekBar.getProgress()));
                                mValue.setText(createValueSpannable(item, seekBar.getProgress()));
                                break;
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        AnimationHelper.scale(getContext(), mValue, 1.2f);
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // setProgress calls made in code report fromUser as false, so the
                        // increment and decrement buttons do not update the text twice here.
                        if (fromUser) {
                            switch (item.getType()) {
                                case 1:
                                    mValue.setText(createValueSpannable(item, getResources().getInteger(R.integer.min_num_reps) + progress));
                                    break;
                                default:
                                    mValue.setText(createValueSpannable(item, progress));
                                    break;
                            }
                        }
                    }
                });

                mConfigStatSlider.findViewById(R.id.imgSliderIncrement).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // SeekBar keeps progress between 0 and its max. A step past either end
                        // leaves the value where it was, and that same value is then written back.
                        mConfigStatSeekBar.setProgress(mConfigStatSeekBar.getProgress() + 1);

                        switch (item.getType()) {
                            case 1:
                                item.setReps(mConfigStatSeekBar.getProgress() + getResources().getInteger(R.integer.min_num_reps));
                                mValue.setText(createValueSpannable(item, mConfigStatSeekBar.getProgress() + getResources().getInteger(R.integer.min_num_reps)));
                                break;
                            default:
                                item.setWeight(WeightUtils.toStorageWeight(getContext(), mConfigStatSeekBar.getProgress()));
                                mValue.setText(createValueSpannable(item, mConfigStatSeekBar.getProgress()));
                                break;
                        }
                    }
                });

                mConfigStatSlider.findViewById(R.id.imgSliderDecrement).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mConfigStatSeekBar.setProgress(mConfigStatSeekBar.getProgress() - 1);
                        switch (item.getType()) {
                            case 1:
                                item.setReps(mConfigStatSeekBar.getProgress() + getResources().getInteger(R.integer.min_num_reps));
                                mValue.setText(createValueSpannable(item, mConfigStatSeekBar.getProgress() + getResources().getInteger(R.integer.min_num_reps)));
                                break;
                            default:
                                item.setWeight(WeightUtils.toStorageWeight(getContext(), mConfigStatSeekBar.getProgress()));
                                mValue.setText(createValueSpannable(item, mConfigStatSeekBar.getProgress()));
                                break;
                        }
                    }
                });
            }

            /**
             * Builds the big value text: the number in the stat color, a line break, then the unit
             * label. The label is upper-cased, shrunk to 0.4 size and set in the condensed font.
             */
            private Spannable createValueSpannable(Record record, int value) {
                SpannableStringBuilder spannable = new SpannableStringBuilder(String.valueOf(value));
                int start = 0;
                int end = spannable.length();
                spannable.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.stat_value_text)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                start = spannable.length();

                String label;
                switch (record.getType()) {
                    case 1:
                        label = getString(R.string.reps);
                        break;
                    default:
                        // Weight records take the unit abbreviation for the current pounds or
                        // kilograms preference.
                        label = WeightUtils.getUnitAbbreviation(getContext(), PrefUtils.isUnitTypePounds(getContext()));
                        break;
                }

                label = label.toUpperCase();
                spannable.append(Util.LINE_BREAK + label);
                end = spannable.length();

                spannable.setSpan(new RelativeSizeSpan(0.4f), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(new CustomTypefaceSpan(Typeface.createFromAsset(getContext().getAssets(), "fonts/RobotoCondensed-Regular.ttf")), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                return spannable;
            }

            /**
             * Builds the date text: the upper-cased weekday, a line break, then month and day at
             * 1.8 times the size. A year line is added only when the date is not in the current
             * year.
             */
            private Spannable createDateSpannable(Date date) {
                String value = mDateFormat.format(date);
                SpannableStringBuilder spannable = new SpannableStringBuilder();

                int start = 0;
                // The weekday is the text before the first space of the formatted date.
                int end = value.indexOf(" ");
                spannable.append(value.substring(start, end).toUpperCase());
                spannable.append(Util.LINE_BREAK);

                // The builder's length is reused as an index into value. This lines up with the
                // text after the first space only while the line break has the same length as the
                // space it replaces.
                start = spannable.length();
                end = value.lastIndexOf(" ");
                spannable.append(value.subSequence(start, end));
                spannable.setSpan(new RelativeSizeSpan(1.8f), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                Calendar c = Calendar.getInstance();
                c.setTime(date);

                // For "Monday March 3 2014" in another year, the text after the last space,
                // "2014", goes on a third line.
                if (c.get(Calendar.YEAR) != Calendar.getInstance().get(Calendar.YEAR)) {
                    spannable.append(Util.LINE_BREAK);
                    start = spannable.length();
                    end = value.length();
                    spannable.append(value.substring(start, end));
                }

                return spannable;
            }

            /**
             * Sets up the label, slider range, value text and icon for the record's type. Type 1
             * holds reps and shows the bodyweight icon; any other type holds weight.
             */
            private void initStat(Record record) {
                switch (record.getType()) {
                    case 1:
                        mConfigStatLabel.setText(getString(R.string.reps).toLowerCase());
                        // The slider runs from 0 to max minus min reps, so progress plus the
                        // minimum gives the rep count.
                        mConfigStatSeekBar.setMax(getResources().getInteger(R.integer.max_num_reps) - getResources().getInteger(R.integer.min_num_reps));
                        mConfigStatSeekBar.setProgress(record.getReps() - getResources().getInteger(R.integer.min_num_reps));
                        mValue.setText(createValueSpannable(record, mConfigStatSeekBar.getProgress() + getResources().getInteger(R.integer.min_num_reps)));
                        mExerciseTypeIcon.setImageResource(R.drawable.ic_bodyweight);
                        break;
                    default:
                        mConfigStatLabel.setText(getString(R.string.weight));
                        boolean isPounds = PrefUtils.isUnitTypePounds(getContext());
                        mConfigStatSeekBar.setMax(WeightUtils.getMaxWeight(getContext(), isPounds));
                        // The stored weight is shown as is in kilograms, or passed through
                        // Util.kilogramsToPounds when the pounds preference is on. The slider max
                        // follows the same unit.
                        int weight = isPounds ? Util.kilogramsToPounds(record.getWeight()) : record.getWeight();
                        mConfigStatSeekBar.setProgress(weight);
                        mValue.setText(createValueSpannable(record, mConfigStatSeekBar.getProgress()));
                        mExerciseTypeIcon.setImageResource(R.drawable.ic_weight);
                        break;
                }
            }
        }
    }

    // Date picker dialog for one record. It reports the chosen time and the record's list position
    // back to its target fragment when it closes.
    @SuppressLint("ValidFragment")
    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

        /**
         * Argument and result keys. The same keys name the bundle arguments and the extras of the
         * result intent.
         */
        private static final String POSITION = "p";
        private static final String EXTRA_TIME = "t";

        /**
         * Starts at the record's time and takes the picked year, month and day. Time of day is
         * kept.
         */
        private Calendar mCalendar;

        /**
         * Time and position travel in the arguments bundle, which the fragment system restores if
         * the dialog is recreated.
         */
        public static DatePickerFragment newInstance(long time, int pos) {
            DatePickerFragment frag = new DatePickerFragment();

            Bundle b = new Bundle();
            b.putLong(EXTRA_TIME, time);
            b.putInt(POSITION, pos);
            frag.setArguments(b);

            return frag;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the record's date as the default date in the picker
            mCalendar = Calendar.getInstance();
            mCalendar.setTimeInMillis(getArguments().getLong(EXTRA_TIME));
            int year = mCalendar.get(Calendar.YEAR);
            int month = mCalendar.get(Calendar.MONTH);
            int day = mCalendar.get(Calendar.DAY_OF_MONTH);

            // Create a new instance of DatePickerDialog and return it
            DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), this, year, month, day);
            // Dates after today cannot be picked.
            datePickerDialog.getDatePicker().setMaxDate(Calendar.getInstance().getTimeInMillis());
            return datePickerDialog;
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            // Only the date fields change, so the record keeps its original time of day.
            mCalendar.set(year, month, day);
        }

        /**
         * Reports on every dismissal, whether a date was set or not. When it was not set, the
         * calendar still holds the original time, and the caller skips the update.
         */
        @Override
        public void onDismiss(DialogInterface dialog) {
            Intent data = new Intent();
            data.putExtra(EXTRA_TIME, mCalendar.getTimeInMillis());
            data.putExtra(POSITION, getArguments().getInt(POSITION));
            // Calls the target's onActivityResult directly with RESULT_OK under the request code
            // given in showDateDialog.
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
            super.onDismiss(dialog);
        }
    }
}
