/*
 * Drives the account screens through their views: each test fills fields with type, presses
 * buttons with click, and uses waitUntil to idle the main looper until the server's answer
 * finishes the activity or shows a toast. Accounts come from signUpUser with a fresh address, so
 * no two tests share a user. The checks look at the screen's result code, its toasts and Parse's
 * current user.
 */
package com.obnenex.liftplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.obnenex.liftplus.activity.ForgotPasswordActivity;
import com.obnenex.liftplus.activity.LogInActivity;
import com.obnenex.liftplus.activity.MainActivity;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Sign up, log in, log out and password reset, through the screens against the server.
 */
public class AccountTest extends AppTest {

    /** The page of the log-in pager that holds the given button. */
    private static View page(Activity activity, int buttonId) {
        // Both pages hold fields with the same ids, so lookups are scoped to the page that holds
        // the button.
        return (View) activity.findViewById(buttonId).getParent();
    }

    @Test
    public void signUpFromTheSignUpTab() throws Exception {
        LogInActivity activity = start(LogInActivity.class);
        View signUp = page(activity, R.id.txtSignUp);

        // Empty fields are refused on the device with a toast, before any request is sent.
        click(signUp, R.id.txtSignUp);
        assertEquals("Please complete all fields", latestToast());

        String email = newEmail();
        // Typed in upper case while the checks expect the lowercase address back, so sign-up has
        // to lowercase it.
        type(signUp, R.id.inputEmail, email.toUpperCase());
        type(signUp, R.id.inputPassword, "secret");
        click(signUp, R.id.txtSignUp);
        waitUntil(activity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(email, ParseUser.getCurrentUser().getEmail());
        // The display name defaults to the part of the address before the '@'.
        assertEquals(email.substring(0, email.indexOf('@')), ParseUser.getCurrentUser().getString("displayName"));
    }

    @Test
    public void logInFromTheLogInTabShowsTheServersErrorOnFailure() throws Exception {
        String email = signUpUser().getEmail();
        // Logged out, so the screen starts with no current user.
        ParseUser.logOut();
        LogInActivity activity = start(LogInActivity.class);
        View logIn = page(activity, R.id.txtLogIn);

        type(logIn, R.id.inputEmail, email);
        type(logIn, R.id.inputPassword, "wrong");
        click(logIn, R.id.txtLogIn);
        // The toast carries the server's error text, so the test waits for it before comparing.
        waitUntil(() -> latestToast() != null);
        assertEquals("Invalid username/password.", latestToast());
        // A failed log-in keeps the screen open for another try.
        assertFalse(activity.isFinishing());

        type(logIn, R.id.inputPassword, "secret");
        click(logIn, R.id.txtLogIn);
        waitUntil(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(email, ParseUser.getCurrentUser().getUsername());
    }

    @Test
    public void logOutFromTheDrawerOfARecreatedScreen() throws Exception {
        signUpUser();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Moves to the drawer's third entry before recreating, so the checks cover state restored
        // by recreate.
        openFromDrawer(controller.get(), 2);
        MainActivity activity = controller.recreate().get();
        TextView txtLogIn = activity.findViewById(R.id.txtLogIn);
        assertEquals("Log out", txtLogIn.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.userContainer).getVisibility());

        DrawerLayout drawer = activity.findViewById(R.id.drawerLayout);
        drawer.openDrawer(Gravity.START);
        // Frames let the drawer's opening animation finish before the tap.
        drawFrames(activity);
        txtLogIn.performClick();
        drawFrames(activity);

        assertFalse(drawer.isDrawerOpen(Gravity.START));
        // Logging out closes the drawer and goes back to the Records screen.
        assertEquals("Records", activity.getActionBar().getTitle().toString());
        assertNull(ParseUser.getCurrentUser());
        assertEquals(View.GONE, activity.findViewById(R.id.userContainer).getVisibility());
        assertEquals("Log in", txtLogIn.getText().toString());
    }

    @Test
    public void forgotPasswordMailsAResetLink() throws Exception {
        String email = signUpUser().getEmail();
        ParseUser.logOut();
        ForgotPasswordActivity activity = start(ForgotPasswordActivity.class);
        View view = activity.findViewById(R.id.contentFrame);

        // A malformed address is refused on the device with a toast.
        type(view, R.id.inputEmail, "not an address");
        click(view, R.id.txtSubmit);
        assertEquals("Please enter a valid email address", latestToast());

        type(view, R.id.inputEmail, email);
        click(view, R.id.txtSubmit);
        waitUntil(activity::isFinishing);
        assertEquals("Check your email for instructions to reset your password", latestToast());

        // The backend's mail log; the LIFTPLUS_RUN variable picks its directory.
        Path mail = Paths.get(System.getenv().getOrDefault("LIFTPLUS_RUN", "/tmp/liftplus-backend"), "mail.jsonl");
        // The mail is written outside the app, so the test waits until a line holds this user's
        // address.
        waitUntil(() -> Files.exists(mail) && new String(Files.readAllBytes(mail), StandardCharsets.UTF_8).contains(email));
        String sent = Files.readAllLines(mail).stream().filter(line -> line.contains(email)).findFirst().get();
        // The matching line is also the assertion message, so a failure shows what was sent.
        assertTrue(sent, sent.contains("request_password_reset"));
    }
}
