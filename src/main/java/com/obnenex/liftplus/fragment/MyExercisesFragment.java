/*
 * Shows the signed-in user's own exercises in a list, lets them add, edit and remove entries, and
 * lets a tap on a row hand that exercise back to the host activity. When the view is created, a
 * background query loads the user's MyExercise objects. Each one passes through addExerciseAt,
 * which groups it with a same-named entry or appends it, then gives it a stable adapter id. Adding
 * is gated on premium status: other users are sent to UpgradeActivity, while premium users get the
 * nested dialog, which reports back by calling this fragment's onActivityResult with the add or
 * edit request code. Edits stay in memory and are queued with saveEventually when the fragment
 * stops or is hidden, while removals are queued for deletion at once.
 */
package com.obnenex.liftplus.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.Toast;

import com.parse.FindCallback;
import com.parse.ParseACL;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.obnenex.liftplus.LiftPlusApp;
import com.obnenex.liftplus.R;
import com.obnenex.liftplus.activity.UpgradeActivity;
import com.obnenex.liftplus.constant.Extra;
import com.obnenex.liftplus.constant.ParseKey;
import com.obnenex.liftplus.custom.CustomArrayAdapter;
import com.obnenex.liftplus.custom.CustomTypefaceTextView;
import com.obnenex.liftplus.custom.ObservableListView;
import com.obnenex.liftplus.model.MyExercise;
import com.obnenex.liftplus.util.AnalyticsHelper;
import com.obnenex.liftplus.util.QuickReturnHelper;
import com.obnenex.liftplus.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class MyExercisesFragment extends BaseFragment {

    private static final String TAG = MyExercisesFragment.class.getSimpleName();

    /**
     * Codes 1 and 2 are the target request codes given to the edit dialog, which passes them
     * straight back into onActivityResult; code 3 goes through startActivityForResult.
     */
    private static final int REQUEST_CODE_ADD_EXERCISE = 1;
    private static final int REQUEST_CODE_EDIT_EXERCISE = 2;
    private static final int REQUEST_CODE_PREMIUM_UPGRADE = 3;

    /**
     * The same list is handed to the adapter, so the list changes here only show up in the rows
     * after notifyDataSetChanged.
     */
    private List<MyExercise> mExercises = new ArrayList<MyExercise>();

    private ObservableListView mListView;

    private ExercisesAdapter mAdapter;

    /**
     * Stays null until the add button's first global layout, which is why showAddButton and
     * hideAddButton check it first.
     */
    private QuickReturnHelper mQuickReturnHelper;

    public static Fragment newInstance() {
        return new MyExercisesFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return createContentView(
                inflater.inflate(R.layout.frag_quick_return_list_drawer, container, false));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        AnalyticsHelper.getInstance().trackScreen(getString(R.string.ga_screen_my_exercises));

        mListView = (ObservableListView) view.findViewById(android.R.id.list);
        // With CHOICE_MODE_NONE a tap never leaves a row checked; the tap only fires the item
        // click listener attached after loading.
        mListView.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
        mListView.setDivider(null);

        mAdapter = new ExercisesAdapter(getActivity(),
                R.layout.item_exercise, mExercises);
        // The footer uses the add button's own layout but stays invisible and is not selectable,
        // so the last real row can scroll clear of the floating button above it.
        View addButtonBufferView =
                LayoutInflater.from(getActivity()).inflate(R.layout.view_add_button, null);
        addButtonBufferView.setVisibility(View.INVISIBLE);
        mListView.addFooterView(addButtonBufferView, null, false);
        mListView.setAdapter(mAdapter);

        final ImageButton addButton = (ImageButton) view.findViewById(R.id.btnAdd);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addExercise();
            }
        });
        // The quick-return helper is built only after the button has been laid out, and the null
        // check inside makes that setup run once even if the listener fires again before it is
        // removed.
        final ViewTreeObserver vto = addButton.getViewTreeObserver();
        if (vto.isAlive()) {
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (mQuickReturnHelper == null) {
                        mQuickReturnHelper = new QuickReturnHelper(addButton);
                        // Scrolling up shows the button only while the user is under the exercise
                        // limit, but scrolling down always hides it.
                        mListView.setOnScrollDirectionListener(
                                new ObservableListView.OnScrollDirectionListener() {
                                    @Override
                                    public void onScrollUp() {
                                        if (canAddExercise()) {
                                            showAddButton();
                                        }
                                    }

                                    @Override
                                    public void onScrollDown() {
                                        hideAddButton();
                                    }
                                });
                        if (vto.isAlive()) {
                            // Before API 16 the removal method has the older
                            // removeGlobalOnLayoutListener name; removeOnGlobalLayoutListener
                            // exists only from Jelly Bean on.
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

        // With no signed-in user nothing is queried, and the still-empty list leads
        // notifyContentChanged to show the add prompt.
        if (ParseUser.getCurrentUser() == null) {
            notifyContentChanged(true);
        } else {
            updateContent();
        }
    }

    /**
     * For example, if max_num_exercises were 10, nine exercises allow adding and ten do not, so
     * the add button stays hidden.
     */
    private boolean canAddExercise() {
        return mExercises.size() < getResources().getInteger(R.integer.max_num_exercises);
    }

    /**
     * Clears the list first, then refills it only when the background query returns; until then
     * the loading view is shown.
     */
    private void updateContent() {
        mExercises.clear();

        ParseUser user = ParseUser.getCurrentUser();
        if (user == null) {
            notifyContentChanged(true);
            return;
        }

        ParseQuery<MyExercise> query = ParseQuery.getQuery(MyExercise.class);
        // Matches the user pointer that createExercise stores, so only this user's exercises come
        // back.
        query.whereEqualTo(ParseKey.USER, user);

        showContentLoading();
        query.findInBackground(new FindCallback<MyExercise>() {
            @Override
            public void done(List<MyExercise> objects, ParseException e) {
                // The callback can arrive after the fragment has been detached, when getString and
                // getActivity would no longer work, so it quits early.
                if (!isAdded()) {
                    return;
                }

                if (e == null) {
                    for (MyExercise myExercise : objects) {
                        // Position -1 lets addExerciseAt group each loaded exercise with any
                        // same-named entry; no animation runs during the bulk load.
                        addExercise(-1, myExercise, false);
                    }
                    // Attach the item click listener
                    mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view,
                                int position, long id) {
                            // The footer was added as not selectable, so only real exercise rows
                            // reach this cast.
                            MyExercise myExercise = (MyExercise) parent.getItemAtPosition(position);
                            AnalyticsHelper.getInstance().trackEvent(
                                    getString(R.string.ga_event_category_my_exercise),
                                    myExercise.getName());

                            Intent data = new Intent();
                            data.putExtra(Extra.EXERCISE_NAME, myExercise.getName());
                            data.putExtra(Extra.EXERCISE_TYPE, myExercise.getType());
                            data.putExtra(Extra.EXERCISE_EQUIPMENT, myExercise.getEquipment());
                            // The chosen exercise goes back to the host activity as its result,
                            // and the activity closes straight away.
                            getActivity().setResult(Activity.RESULT_OK, data);
                            getActivity().finish();
                        }
                    });
                    notifyContentChanged(true);

                } else {
                    // On a query error the list stays empty and the exception text is shown with
                    // the error icon.
                    showContentMessage(e.getMessage(), R.drawable.ic_error);
                }
            }
        });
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
     * An empty list shows a tappable add prompt instead of the list; otherwise the list is shown
     * and the add button follows the exercise limit.
     */
    private void notifyContentChanged(boolean animate) {
        if (mExercises.isEmpty()) {
            showContentMessage(
                    getString(R.string.msg_add_exercise),
                    R.drawable.ic_add,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            addExercise();
                        }
                    });
        } else {
            showContent(animate);

            if (canAddExercise()) {
                showAddButton();
            } else {
                hideAddButton();
            }
        }
    }

    /**
     * The ACL built from the current user gives only that user read and write access, and the user
     * pointer is what updateContent later queries on.
     */
    private MyExercise createExercise(String name, int type, int equipment) {
        MyExercise myExercise = new MyExercise();
        myExercise.setName(name);
        myExercise.setType(type);
        myExercise.setEquipment(equipment);
        myExercise.setACL(new ParseACL(ParseUser.getCurrentUser()));
        myExercise.setUser(ParseUser.getCurrentUser());
        return myExercise;
    }

    /**
     * A position of -1 asks addExerciseAt to pick the slot. When animate is true and rows are
     * already shown, the shift of existing rows is animated first, then the new row slides and
     * fades in.
     */
    private void addExercise(final int position, final MyExercise exercise,
            final boolean animate) {
        if (animate) {
            // From an empty adapter there are no rows to move, so the item is inserted and the
            // list shown without animation.
            if (mAdapter.isEmpty()) {
                // No need to animate the add from an empty state into new content
                addExerciseAt(position, exercise);
                notifyContentChanged(false);
            } else {
                // Animate the add

                // Start keeping track of where each view is currently located
                final HashMap<Long, Integer> itemIdTopMap = new HashMap<Long, Integer>();
                // Records each visible row's top keyed by its stable id, e.g. rows at tops 0, 100
                // and 200 before inserting at index 1.
                int firstVisiblePosition = mListView.getFirstVisiblePosition();
                for (int i = 0; i < mListView.getChildCount(); ++i) {
                    View child = mListView.getChildAt(i);
                    int itemPosition = firstVisiblePosition + i;
                    long itemId = mListView.getItemIdAtPosition(itemPosition);
                    itemIdTopMap.put(itemId, child.getTop());
                }

                // Add the exercise
                final int addPosition = addExerciseAt(position, exercise);

                // add the callback
                final ViewTreeObserver observer = mListView.getViewTreeObserver();
                // The pre-draw callback runs after the list has laid out the new item but before
                // that frame is drawn, so new tops can be read and offsets applied without a
                // visible jump.
                observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    public boolean onPreDraw() {
                        // Removed straight away so the animation is built only once and not on
                        // every later frame.
                        observer.removeOnPreDrawListener(this);

                        final List<Animator> animations = new ArrayList<Animator>();

                        int firstVisiblePosition = mListView.getFirstVisiblePosition();
                        final List<Animator> newViewAnimations = new ArrayList<Animator>();
                        for (int i = 0; i < mListView.getChildCount(); ++i) {
                            View child = mListView.getChildAt(i);
                            int itemPosition = firstVisiblePosition + i;
                            long itemId = mListView.getItemIdAtPosition(itemPosition);
                            Integer startTop = itemIdTopMap.get(itemId);
                            int top = child.getTop();
                            if (startTop != null) {
                                // Continuing the example, the row that sat at top 100 is now at
                                // 200, so delta is 100 - 200 = -100 and it slides down from its
                                // old spot to its new one.
                                if (startTop != top) {
                                    int delta = startTop - top;
                                    animations.add(ObjectAnimator.ofFloat(
                                            child, View.TRANSLATION_Y, delta, 0f));
                                } else {
                                    // Rows that did not move still get a zero-distance animator,
                                    // so the set holds an entry for every row that was visible
                                    // before.
                                    animations.add(ObjectAnimator.ofFloat(
                                            child, View.TRANSLATION_Y, 0f, 0f));
                                }
                            } else {
                                // A row with no recorded top is the inserted one or a row newly
                                // scrolled into view; it is made transparent at once because its
                                // fade-in starts only after the shift animation ends.
                                child.setAlpha(0f);
                                newViewAnimations.add(ObjectAnimator.ofFloat(
                                        child, View.TRANSLATION_X, child.getWidth() * 0.5f, 0f));
                                newViewAnimations.add(ObjectAnimator.ofFloat(
                                        child, View.ALPHA, 0f, 1f));
                            }
                        }

                        // The second stage brings in new rows by sliding them from half the row
                        // width and fading them in; when it ends, notifyContentChanged updates the
                        // add button.
                        final AnimatorSet newSet = new AnimatorSet();
                        newSet.setDuration(getResources()
                                .getInteger(android.R.integer.config_mediumAnimTime));
                        newSet.playTogether(newViewAnimations);
                        newSet.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                notifyContentChanged(false);
                            }
                        });

                        // Move the existing views first, then bring in the new one
                        final AnimatorSet set = new AnimatorSet();
                        set.setDuration(getResources()
                                .getInteger(android.R.integer.config_mediumAnimTime));
                        set.playTogether(animations);
                        set.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                                // Scrolls toward the inserted row as the shift starts, so an
                                // insert made off-screen is brought into view.
                                mListView.smoothScrollToPosition(addPosition);
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                // Chaining newSet here makes the new row appear only after the
                                // existing rows have finished moving.
                                newSet.start();
                            }
                        });
                        set.start();

                        // The map can be cleared here because every animator has already been
                        // built from it.
                        itemIdTopMap.clear();

                        // Returning true lets the pending frame draw with the offsets just set.
                        return true;
                    }
                });
            }
        } else {
            addExerciseAt(position, exercise);
            notifyContentChanged(false);
        }
    }

    /**
     * With position -1 the exercise goes just before the first entry of the same name, or at the
     * end if no name matches. For example, with [Squat, Bench], adding Bench inserts at 1, giving
     * [Squat, Bench, Bench], while adding Deadlift appends at 2. Returns the index actually used.
     */
    private int addExerciseAt(int position, MyExercise exercise) {
        if (position == -1) {
            for (int i = 0; i < mExercises.size(); i++) {
                MyExercise temp = mExercises.get(i);
                if (temp.getName().equals(exercise.getName())) {
                    position = i;
                    break;
                }
            }
        }
        if (position > -1) {
            mExercises.add(position, exercise);
        } else {
            mExercises.add(exercise);
            position = mExercises.size() - 1;
        }
        // The stable id must be assigned after insertion, because addStableIdForItem finds the
        // item by its new position.
        mAdapter.addStableIdForItem(position);
        mAdapter.notifyDataSetChanged();
        return position;
    }

    /**
     * When animate is true, the row to remove slides right and fades out, the item is deleted, and
     * then the remaining rows glide into the gap. The animated path depends on the target row
     * being on screen.
     */
    private void removeExercise(final int position, boolean animate) {
        if (mAdapter.isEmpty()) {
            return;
        }

        if (animate) {
            // Animate the remove

            // First lookup all of the Views
            final HashMap<Long, Integer> itemIdTopMap = new HashMap<Long, Integer>();
            int firstVisiblePosition = mListView.getFirstVisiblePosition();
            final List<Animator> viewToRemoveAnimations = new ArrayList<Animator>();
            for (int i = 0; i < mListView.getChildCount(); ++i) {
                View child = mListView.getChildAt(i);
                int itemPosition = firstVisiblePosition + i;
                // Only the rows that stay get their tops recorded; the row being removed gets its
                // exit animators instead.
                if (position != itemPosition) {
                    long itemId = mListView.getItemIdAtPosition(itemPosition);
                    itemIdTopMap.put(itemId, child.getTop());
                } else {
                    viewToRemoveAnimations.add(ObjectAnimator.ofFloat(
                            child, View.TRANSLATION_X, 0f, child.getWidth() * 0.5f));
                    viewToRemoveAnimations.add(ObjectAnimator.ofFloat(
                            child, View.ALPHA, 1f, 0f));
                }
            }

            // Start the animation if the view to remove is visible
            if (!viewToRemoveAnimations.isEmpty()) {
                // The first animator's target is the row view being removed, since both of its
                // animators were built on that child.
                final View targetView =
                        (View) ((ObjectAnimator) viewToRemoveAnimations.get(0)).getTarget();
                AnimatorSet set = new AnimatorSet();
                set.setDuration(getResources().getInteger(android.R.integer.config_mediumAnimTime));
                set.playTogether(viewToRemoveAnimations);
                set.addListener(new AnimatorListenerAdapter() {
                    // These values are captured when the listener is created, before the set
                    // starts, so the row view can be put back to normal after the exit animation
                    // when the list reuses it for another item.
                    final float mStartX = targetView.getX();
                    final float mStartAlpha = targetView.getAlpha();

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Reset the properties
                        targetView.setX(mStartX);
                        targetView.setAlpha(mStartAlpha);

                        // Remove the item
                        removeExerciseAt(position);

                        // Add the callback
                        final ViewTreeObserver observer = mListView.getViewTreeObserver();
                        observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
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
                                    // Rows seen before the removal move from their old top; rows
                                    // that were off-screen and have now scrolled into view are
                                    // given a made-up starting point.
                                    if (startTop != null) {
                                        if (startTop != top) {
                                            int delta = startTop - top;
                                            animations.add(ObjectAnimator.ofFloat(
                                                    child, View.TRANSLATION_Y, delta, 0f));
                                        }
                                    } else {
                                        // Animate new views along with the others. The
                                        // catch is that they did not exist in the start
                                        // state,
                                        // so we must calculate their starting position
                                        // based on neighboring views.
                                        int childHeight =
                                                child.getHeight() + mListView.getDividerHeight();
                                        if (i <= 0) {
                                            // Slide item in from above
                                            childHeight = -childHeight;
                                        }
                                        startTop = top + childHeight;
                                        int delta = startTop - top;
                                        animations.add(ObjectAnimator.ofFloat(
                                                child, View.TRANSLATION_Y, delta, 0f));
                                    }
                                }

                                AnimatorSet set = new AnimatorSet();
                                // The closing shift uses the short animation time, while the exit
                                // uses the medium time.
                                set.setDuration(getResources()
                                        .getInteger(android.R.integer.config_shortAnimTime));
                                set.playTogether(animations);
                                set.addListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        // After the shift, the empty prompt appears if the last
                                        // exercise was removed, and the add button returns once
                                        // the user is under the limit.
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
            removeExerciseAt(position);
            notifyContentChanged(false);
        }
    }

    /**
     * A new exercise has never been saved, so only stored objects are queued for deletion on the
     * server.
     */
    private void removeExerciseAt(int position) {
        MyExercise exercise = mExercises.remove(position);
        if (!Util.isParseObjectNew(exercise)) {
            exercise.deleteEventually();
        }
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is handled; the edit dialog always reports that code when the user
        // confirms.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_ADD_EXERCISE:
                    if (data != null) {
                        // A new exercise is grouped by name through position -1 and added with
                        // animation.
                        addExercise(
                                -1,
                                createExercise(
                                        data.getStringExtra(Extra.EXERCISE_NAME),
                                        data.getIntExtra(Extra.EXERCISE_TYPE, 0),
                                        data.getIntExtra(Extra.EXERCISE_EQUIPMENT, 0)),
                                true);
                    }
                    break;

                case REQUEST_CODE_EDIT_EXERCISE:
                    if (data != null) {
                        // The position extra is the list position the edit dialog was opened with.
                        // It falls back to 0 if the extra is absent.
                        MyExercise exercise = mExercises.get(data.getIntExtra(Extra.POSITION, 0));
                        String name = data.getStringExtra(Extra.EXERCISE_NAME);
                        int type = data.getIntExtra(Extra.EXERCISE_TYPE, 0);
                        int equipment = data.getIntExtra(Extra.EXERCISE_EQUIPMENT, 0);
                        // A field is set only when its value differs, so unchanged fields are not
                        // written again before saveData checks isDirty.
                        if (!exercise.getName().equals(name)) {
                            exercise.setName(name);
                        }
                        if (exercise.getType() != type) {
                            exercise.setType(type);
                        }
                        if (exercise.getEquipment() != equipment) {
                            exercise.setEquipment(equipment);
                        }
                        mAdapter.notifyDataSetChanged();
                    }
                    break;

                case REQUEST_CODE_PREMIUM_UPGRADE:
                    // Marks the app as premium, so the next tap on add opens the dialog instead of
                    // the upgrade screen.
                    LiftPlusApp.getInstance().setPremium(true);
                    LiftPlusApp.getInstance().setPremiumNeedsRefresh(true);
                    break;
            }
        }
    }

    /**
     * Entry point for the add button and the empty-state prompt; non-premium users are sent to
     * UpgradeActivity and come back with request code 3.
     */
    private void addExercise() {
        if (!LiftPlusApp.getInstance().isPremium()) {
            Intent i = new Intent(getActivity(), UpgradeActivity.class);
            startActivityForResult(i, REQUEST_CODE_PREMIUM_UPGRADE);
        } else {
            DialogFragment frag = EditExerciseFragment.newInstance();
            // The add dialog gets this fragment's arguments, including the type filter, but no
            // exercise name, so it opens in add mode.
            frag.setArguments(getArguments());
            frag.setTargetFragment(this, REQUEST_CODE_ADD_EXERCISE);
            frag.show(getFragmentManager(), EditExerciseFragment.TAG);
        }
    }

    /**
     * Fills the dialog with the exercise's current values and its list position; the dialog sends
     * the position back, and onActivityResult uses it to find the entry to update.
     */
    private void editExercise(int position, MyExercise exercise) {
        DialogFragment frag = EditExerciseFragment.newInstance();
        Bundle b = new Bundle();
        b.putInt(Extra.POSITION, position);
        b.putString(Extra.EXERCISE_NAME, exercise.getName());
        b.putInt(Extra.EXERCISE_TYPE, exercise.getType());
        b.putInt(Extra.EXERCISE_EQUIPMENT, exercise.getEquipment());
        // The edit dialog applies the same type filter.
        b.putBoolean(Extra.FILTER_EXERCISES_TYPE_WEIGHT,
                getArguments().getBoolean(Extra.FILTER_EXERCISES_TYPE_WEIGHT));
        frag.setArguments(b);
        frag.setTargetFragment(this, REQUEST_CODE_EDIT_EXERCISE);
        frag.show(getFragmentManager(), EditExerciseFragment.TAG);
    }

    @Override
    public void onResume() {
        // Rebinds the rows before the base class resumes, so they show any changes made while the
        // fragment was paused.
        mAdapter.notifyDataSetChanged();
        super.onResume();
    }

    /**
     * Unsaved new exercises and saved ones with changes are queued with saveEventually, while
     * unchanged stored ones are skipped.
     */
    public void saveData() {
        for (MyExercise exercise : mExercises) {
            if (Util.isParseObjectNew(exercise)) {
                exercise.saveEventually();
            } else if (exercise.isDirty()) {
                exercise.saveEventually();
            }
        }
    }

    @Override
    public void onStop() {
        // Saving on stop means edits made in memory are queued before the fragment leaves the
        // screen.
        saveData();
        super.onStop();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Saves when the fragment stops being visible to the user, for example when a pager moves
        // to another page.
        if (!isVisibleToUser) {
            saveData();
        }
    }

    /**
     * Static, so the framework can re-create it with its no-arg constructor. It takes its input
     * from its arguments and returns its result through the target fragment rather than the
     * activity.
     */
    @SuppressLint("ValidFragment")
    public static class EditExerciseFragment extends DialogFragment {

        private static final String TAG = EditExerciseFragment.class.getSimpleName();

        public static DialogFragment newInstance() {
            DialogFragment frag = new EditExerciseFragment();
            return frag;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Drops the dialog title bar; a theme of 0 keeps the default theme for that style.
            setStyle(STYLE_NO_TITLE, 0);
        }

        @Override
        public void onStart() {
            super.onStart();

            Dialog dialog = getDialog();
            if (dialog != null) {
                // Done after super.onStart, once the dialog window exists, to make the dialog span
                // the full screen width; getDialog is null when the fragment is not shown as a
                // dialog.
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            return inflater.inflate(R.layout.frag_edit_exercise, container, false);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            AnalyticsHelper.getInstance().trackScreen(getString(R.string.ga_screen_edit_exercise));

            final EditText name = (EditText) view.findViewById(R.id.inputName);
            final Spinner typeSpinner = (Spinner) view.findViewById(R.id.spnType);
            final Spinner equipmentSpinner = (Spinner) view.findViewById(R.id.spnEquipment);

            String nameStr = getArguments().getString(Extra.EXERCISE_NAME);
            // Edit mode is inferred from a non-empty name argument; add mode gets the host's
            // arguments, which carry no name.
            boolean isInEditMode = !TextUtils.isEmpty(nameStr);
            if (isInEditMode) {
                name.setText(nameStr);
            }

            String[] types = getResources().getStringArray(R.array.exerciseTypes);
            // With the type filter set, the type choices shrink to the entries equal to the weight
            // label.
            if (getArguments().getBoolean(Extra.FILTER_EXERCISES_TYPE_WEIGHT)) {
                List<String> temp = new ArrayList<String>();
                for (String s : types) {
                    if (getString(R.string.weight).equals(s)) {
                        temp.add(s);
                    }
                }
                types = temp.toArray(new String[temp.size()]);
            }

            ArrayAdapter<String> typeAdapter = new ArrayAdapter<String>(
                    getActivity(), android.R.layout.simple_spinner_item, types);
            typeAdapter.setDropDownViewResource(
                    android.R.layout.simple_spinner_dropdown_item);
            typeSpinner.setAdapter(typeAdapter);
            if (isInEditMode) {
                // Turns the stored type number into its label and selects the matching spinner
                // entry; if no entry matches, the first one stays selected.
                String t = getType(getArguments().getInt(Extra.EXERCISE_TYPE));
                for (int i = 0; i < types.length; i++) {
                    if (types[i].equals(t)) {
                        typeSpinner.setSelection(i);
                        break;
                    }
                }
            }

            String[] equipment = getResources().getStringArray(R.array.exerciseEquipment);
            ArrayAdapter<String> equipmentAdapter = new ArrayAdapter<String>(
                    getActivity(), android.R.layout.simple_spinner_item, equipment);
            equipmentAdapter.setDropDownViewResource(
                    android.R.layout.simple_spinner_dropdown_item);
            equipmentSpinner.setAdapter(equipmentAdapter);
            if (isInEditMode) {
                // Same lookup for equipment: the stored number becomes a label, and the spinner
                // selects the entry equal to it.
                String e = getEquipment(getArguments().getInt(Extra.EXERCISE_EQUIPMENT));
                for (int i = 0; i < equipment.length; i++) {
                    if (equipment[i].equals(e)) {
                        equipmentSpinner.setSelection(i);
                        break;
                    }
                }
            }

            view.findViewById(R.id.txtDone).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The name is trimmed, so a name of only spaces counts as empty and the dialog
                    // stays open with a toast.
                    String nameStr = name.getText().toString().trim();
                    if (TextUtils.isEmpty(nameStr)) {
                        showMessage(getString(R.string.msg_complete_all_fields));
                    } else {
                        Intent data = new Intent();
                        // In add mode no position argument exists, so 0 is sent, and the add
                        // handler does not read it.
                        data.putExtra(Extra.POSITION, getArguments().getInt(Extra.POSITION));
                        data.putExtra(Extra.EXERCISE_NAME, nameStr);
                        data.putExtra(Extra.EXERCISE_TYPE,
                                getType(((String) typeSpinner.getSelectedItem())));
                        data.putExtra(Extra.EXERCISE_EQUIPMENT,
                                getEquipment(((String) equipmentSpinner.getSelectedItem())));
                        // The host fragment's onActivityResult is called directly with the target
                        // request code, then the dialog closes.
                        getTargetFragment().onActivityResult(
                                getTargetRequestCode(),
                                Activity.RESULT_OK,
                                data);
                        dismiss();
                    }
                }
            });
        }

        private void showMessage(String msg) {
            if (isAdded()) {
                Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Number to label: 1 gives the bodyweight label and any other value gives the weight
         * label.
         */
        private String getType(int type) {
            int resId;
            switch (type) {
                case 1:
                    resId = R.string.bodyweight;
                    break;

                default:
                    resId = R.string.weight;
                    break;
            }
            return getString(resId);
        }

        /**
         * Label to number: only the bodyweight label, ignoring case, gives 1, and anything else
         * gives 0. So type 5 becomes the weight label, which maps back to 0.
         */
        private int getType(String type) {
            int val = 0;
            if (getString(R.string.bodyweight).equalsIgnoreCase(type)) {
                val = 1;
            }
            return val;
        }

        /**
         * Number to label: 1 dumbbell, 2 machine, 3 kettlebell, 4 other, and any other value
         * barbell.
         */
        private String getEquipment(int equipment) {
            int resId;
            switch (equipment) {
                case 1:
                    resId = R.string.dumbbell;
                    break;

                case 2:
                    resId = R.string.machine;
                    break;

                case 3:
                    resId = R.string.kettlebell;
                    break;

                case 4:
                    resId = R.string.other;
                    break;

                default:
                    resId = R.string.barbell;
                    break;
            }
            return getString(resId);
        }

        /**
         * The reverse of getEquipment(int): unknown labels and the barbell label both map to 0.
         */
        private int getEquipment(String equipment) {
            int val = 0;
            if (getString(R.string.dumbbell).equalsIgnoreCase(equipment)) {
                val = 1;
            } else if (getString(R.string.machine).equalsIgnoreCase(equipment)) {
                val = 2;
            } else if (getString(R.string.kettlebell).equalsIgnoreCase(equipment)) {
                val = 3;
            } else if (getString(R.string.other).equalsIgnoreCase(equipment)) {
                val = 4;
            }
            return val;
        }
    }

    /**
     * An inner class, so it can read the host fragment's arguments and call editExercise and
     * removeExercise.
     */
    class ExercisesAdapter extends CustomArrayAdapter<MyExercise> {

        /**
         * Maps each inserted exercise object to a random int id, which lets the animations
         * recognise the same row before and after a change.
         */
        private HashMap<MyExercise, Integer> mIdMap = new HashMap<MyExercise, Integer>();

        public ExercisesAdapter(Context context, int resourceId, List<MyExercise> objects) {
            super(context, resourceId, objects);
        }

        @Override
        public ViewHolder<MyExercise> getViewHolder() {
            return new ExerciseViewHolder();
        }

        @Override
        public long getItemId(int position) {
            MyExercise item = getItem(position);
            // Items that never got an id through addStableIdForItem report -1.
            return mIdMap.containsKey(item) ? mIdMap.get(item) : -1;
        }

        public void addStableIdForItem(int position) {
            mIdMap.put(getItem(position), UUID.randomUUID().hashCode());
        }

        @Override
        public boolean hasStableIds() {
            // Declaring stable ids makes getItemIdAtPosition return the mIdMap values, which the
            // before and after top maps in the add and remove animations key on.
            return true;
        }

        @Override
        public boolean isEnabled(int position) {
            MyExercise item = getItem(position);
            // With the type filter set, rows of any type other than 0 are disabled, so tapping them
            // does not fire the list's item click and returns nothing.
            return getArguments().getBoolean(Extra.FILTER_EXERCISES_TYPE_WEIGHT) && item.getType() != 0
                    ? false : super.isEnabled(position);
        }

        class ExerciseViewHolder implements ViewHolder<MyExercise> {
            private CustomTypefaceTextView mName;
            private View mOptionsImage;

            @Override
            public void initViews(View convertView) {
                mName = (CustomTypefaceTextView) convertView.findViewById(R.id.txtName);
                mOptionsImage = convertView.findViewById(R.id.imgOptions);
                // The section header in the shared row layout is hidden, because this list has no
                // sections.
                convertView.findViewById(R.id.sectionContainer).setVisibility(View.GONE);
            }

            @Override
            public void populateViews(final int position, final MyExercise item, View convertView) {
                mName.setText(item.getName());

                // Type 1 gets the bodyweight icon; every other type, including 0, gets the weight
                // icon.
                switch (item.getType()) {
                    case 1:
                        mName.setCompoundDrawablesWithIntrinsicBounds(
                                R.drawable.ic_bodyweight_dark, 0, 0, 0);
                        break;

                    default:
                        mName.setCompoundDrawablesWithIntrinsicBounds(
                                R.drawable.ic_weight_dark, 0, 0, 0);
                        break;
                }

                // The listener is set again on every bind, so it captures this row's current
                // position and item rather than those of a recycled view.
                mOptionsImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PopupMenu  popupMenu = new PopupMenu(
                                getContext(), mOptionsImage);
                        popupMenu.inflate(R.menu.popup_my_exercise);
                        // With the type filter set, exercises of any type other than 0 lose the
                        // Edit action.
                        if (getArguments().getBoolean(Extra.FILTER_EXERCISES_TYPE_WEIGHT)
                                && item.getType() != 0) {
                            // Removing the Edit entry under the filter leaves Remove as the only
                            // action for those rows.
                            popupMenu.getMenu().removeItem(R.id.actionEdit);
                        }
                        popupMenu.setOnMenuItemClickListener(
                                new PopupMenu.OnMenuItemClickListener() {
                                    @Override
                                    public boolean onMenuItemClick(MenuItem menuItem) {
                                        switch (menuItem.getItemId()) {
                                            case R.id.actionEdit:
                                                editExercise(position, item);
                                                break;

                                            case R.id.actionRemove:
                                                // The remove is animated; the position captured at
                                                // bind time picks the list entry to delete.
                                                removeExercise(position, true);
                                                break;
                                        }
                                        return false;
                                    }
                                });
                        popupMenu.show();
                    }
                });
            }
        }
    }

}
