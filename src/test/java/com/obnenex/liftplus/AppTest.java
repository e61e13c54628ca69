package com.obnenex.liftplus;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.obnenex.liftplus.activity.ExercisesActivity;
import com.obnenex.liftplus.activity.MainActivity;
import com.obnenex.liftplus.model.Exercise;

import com.obnenex.liftplus.util.billing.IabHelper;
import com.parse.ParseException;
import com.parse.ParseReset;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * Base of the app's tests: Robolectric hosts the app, and the backend of scripts/backend runs on
 * this machine. Parse and Volley answer on the main looper, which the waits below idle.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final String[] PERMISSIONS = {Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.GET_ACCOUNTS};

    /** A device grants the normal permissions of the manifest at install; Robolectric doesn't. */
    @Before
    public void grantPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        ParseReset.dropEventuallyQueue();
    }

    @After
    public void resetStaticState() {
        ParseUser.logOut();
        ParseReset.reset();
        IabHelper.resetForTest();
    }

    /** Idles the main looper until the condition holds, for at most 20 seconds. */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    /** Idles the main looper for a while, for answers that are expected not to come. */
    public static void settle() throws Exception {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    /**
     * Robolectric draws no frames by itself: this draws the window for a second of frames, so
     * animations that run while drawing, as the drawer's, go to their end.
     */
    public static void drawFrames(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            decor.draw(canvas);
        }
    }

    public static String newEmail() {
        return "lifter-" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
    }

    /** Signs a new user up on the server, as the sign-up tab does, and leaves them signed in. */
    public static ParseUser signUpUser() throws ParseException {
        String email = newEmail();
        ParseUser user = new ParseUser();
        user.setUsername(email);
        user.setEmail(email);
        user.setPassword("secret");
        user.put("displayName", email.substring(0, email.indexOf('@')));
        user.signUp();
        return user;
    }

    public static <T extends Activity> T start(Class<T> activityClass) {
        return Robolectric.buildActivity(activityClass).setup().get();
    }

    /**
     * Answers the exercise picker that the caller has just started: opens it with the caller's
     * intent, picks the named exercise from the catalog tab and hands the result back.
     *
     * @return The picker's intent
     */
    public static Intent pickExercise(Activity caller, String name) throws Exception {
        Intent request = shadowOf(caller).peekNextStartedActivityForResult().intent;
        ExercisesActivity picker = openPicker(caller);
        ListView list = picker.findViewById(android.R.id.list);
        waitUntil(() -> list.getAdapter() != null && list.getCount() > 0);
        int position = 0;
        while (!name.equals(((Exercise) list.getItemAtPosition(position)).getName())) {
            position++;
        }
        list.performItemClick(null, position, position);
        assertTrue(picker.isFinishing());
        shadowOf(caller).receiveResult(request, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        return request;
    }

    /** The row view of the list at the position. */
    public static View row(ListView list, int position) {
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Picks the item from the row's options menu, and lets the list animate the change. */
    public static void chooseFromMenu(View row, int itemId) throws Exception {
        row.findViewById(R.id.imgOptions).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(itemId));
        drawFrames((Activity) row.getContext());
    }

    /** Picks the drawer's entry at the position, as a tap does, and returns the screen it shows. */
    public static View openFromDrawer(MainActivity activity, int position) throws Exception {
        ListView drawer = activity.findViewById(R.id.drawer).findViewById(android.R.id.list);
        drawer.performItemClick(null, position, position);
        settle();
        return activity.getContent().getView();
    }

    /**
     * Taps the floating add button of a list screen where a finger would: the button on screen in
     * the screen's own frame, over its list, not the list's invisible footer copy.
     */
    public static void tapAddButton(View screen) {
        ViewGroup frame = (ViewGroup) screen.findViewById(android.R.id.list).getParent();
        View button = null;
        for (int i = 0; i < frame.getChildCount(); i++) {
            if (frame.getChildAt(i).getId() == R.id.btnAdd) {
                button = frame.getChildAt(i);
            }
        }
        assertTrue(button.isShown());
        tap(button);
    }

    /** Taps the view as a finger does: its parent is touched at the view's centre. */
    public static void tap(View view) {
        Rect bounds = new Rect();
        view.getHitRect(bounds);
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            ((View) view.getParent()).dispatchTouchEvent(
                    MotionEvent.obtain(now, now, action, bounds.exactCenterX(), bounds.exactCenterY(), 0));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Opens the exercise picker that the caller has just started. */
    public static ExercisesActivity openPicker(Activity caller) {
        Intent request = shadowOf(caller).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(ExercisesActivity.class, request).setup().get();
    }

    /** The pages of the given class on the activity's shown screen, in the order they were added. */
    public static <T> List<T> pages(Activity activity, Class<T> fragmentClass) {
        List<T> found = new ArrayList<>();
        Fragment screen = activity.getFragmentManager().findFragmentById(R.id.contentFrame);
        for (Fragment fragment : screen.getChildFragmentManager().getFragments()) {
            if (fragmentClass.isInstance(fragment) && fragment.isAdded()) {
                found.add(fragmentClass.cast(fragment));
            }
        }
        return found;
    }

    public static String latestToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    public static void click(View root, int id) {
        root.findViewById(id).performClick();
    }

    public static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }
}
