/*
 * Two-tab screen for logging in or signing up, built from a plain PagerAdapter of inflated views
 * rather than child fragments. Position 1 is the sign-up form; every other position is the log-in
 * form, which also offers password reset and Facebook and Twitter log-in. Each form checks its
 * fields, shows a loading state and calls Parse in the background; on success the activity returns
 * RESULT_OK and finishes, and on error the exception message is shown. The social log-ins also
 * copy the provider's name into the user's display-name field. After a tab swipe settles, the
 * keyboard is hidden.
 */
package com.obnenex.liftplus.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseTwitterUtils;
import com.parse.ParseUser;
import com.parse.SignUpCallback;
import com.obnenex.liftplus.R;
import com.obnenex.liftplus.activity.ForgotPasswordActivity;
import com.obnenex.liftplus.constant.ParseKey;
import com.obnenex.liftplus.custom.SlidingTabLayout;
import com.obnenex.liftplus.util.AnalyticsHelper;
import com.obnenex.liftplus.util.Util;

public class LogInFragment extends BaseFragment {
    private static final String TAG = "LogInFragment";

    class LogInAdapter extends PagerAdapter {
        /**
         * Read when the adapter is constructed, which needs the fragment attached; the array
         * length sets the number of tabs.
         */
        private final String[] mTabTitles = getResources().getStringArray(R.array.logInTabTitles);

        public LogInAdapter() {
        }

        @Override
        public int getCount() {
            return mTabTitles.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // Each page object is the view itself, so the identity test matches the view that
            // instantiateItem added and returned.
            return o == view;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mTabTitles[position];
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            final View view;
            // Position 1 builds the sign-up form; 0 and any other index build the log-in form.
            switch (position) {
                case 1:
                    view = getActivity().getLayoutInflater().inflate(R.layout.view_sign_up, container, false);

                    final AutoCompleteTextView email = (AutoCompleteTextView) view.findViewById(R.id.inputEmail);
                    final EditText password = (EditText) view.findViewById(R.id.inputPassword);

                    // Device email accounts are offered as suggestions, attached to the field when
                    // it takes focus.
                    final ArrayAdapter<String> emailAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_dropdown_item_1line, Util.getEmailAccounts(getActivity()));
                    email.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            if (hasFocus) {
                                email.setAdapter(emailAdapter);
                            }
                        }
                    });

                    view.findViewById(R.id.txtSignUp).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showLoading();
                            // The lower-cased address becomes both username and email, which is
                            // why the log-in form lower-cases its input too, so mixed-case typing
                            // still matches.
                            final String emailStr = email.getText().toString().toLowerCase();
                            // Both fields are required, but the password is only checked for
                            // emptiness here.
                            if (TextUtils.isEmpty(emailStr) || TextUtils.isEmpty(password.getText().toString())) {
                                hideLoading();
                                showMessage(getString(R.string.msg_complete_all_fields));
                            } else if (!Patterns.EMAIL_ADDRESS.matcher(emailStr).matches()) {
                                hideLoading();
                                showMessage(getString(R.string.msg_invalid_email));
                            } else {
                                // sign up a new user with Parse
                                ParseUser parseUser = new ParseUser();
                                parseUser.setUsername(emailStr);
                                parseUser.setPassword(password.getText().toString());
                                parseUser.setEmail(emailStr);
                                // The display name is the text before "@", so an address like
                                // name@host stores name; the pattern check above ensures an "@"
                                // exists, so indexOf never returns -1.
                                parseUser.put(ParseKey.DISPLAY_NAME, emailStr.substring(0, emailStr.indexOf("@")));
                                // The sign-up runs in the background, and the loading state stays
                                // shown until the callback hides it.
                                parseUser.signUpInBackground(new SignUpCallback() {
                                    @Override
                                    public void done(ParseException e) {
                                        // The callback may arrive after detach, and getActivity
                                        // and getString need the fragment attached.
                                        if (isAdded()) {
                                            hideLoading();
                                            if (e == null) {
                                                // RESULT_OK tells whatever started this activity for
                                                // a result that sign-up succeeded before the
                                                // activity closes.
                                                getActivity().setResult(Activity.RESULT_OK);
                                                getActivity().finish();
                                            } else {
                                                showMessage(e.getMessage());
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    });
                    break;
                default:
                    view = getActivity().getLayoutInflater().inflate(R.layout.view_log_in, container, false);

                    final AutoCompleteTextView emailAddress = (AutoCompleteTextView) view.findViewById(R.id.inputEmail);
                    final EditText passwordText = (EditText) view.findViewById(R.id.inputPassword);

                    final ArrayAdapter<String> emailAddressAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_dropdown_item_1line, Util.getEmailAccounts(getActivity()));
                    emailAddress.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            if (hasFocus) {
                                emailAddress.setAdapter(emailAddressAdapter);
                            }
                        }
                    });

                    view.findViewById(R.id.txtLogIn).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showLoading();
                            // Lower-cased the same way as at sign-up, so it matches the stored
                            // username.
                            final String emailStr = emailAddress.getText().toString().toLowerCase();
                            if (TextUtils.isEmpty(emailStr) || TextUtils.isEmpty(passwordText.getText().toString())) {
                                hideLoading();
                                showMessage(getString(R.string.msg_complete_all_fields));
                            } else if (!Patterns.EMAIL_ADDRESS.matcher(emailStr).matches()) {
                                hideLoading();
                                showMessage(getString(R.string.msg_invalid_email));
                            } else {
                                // log in the user with Parse
                                ParseUser.logInInBackground(emailStr,
                                        passwordText.getText().toString(),
                                        new LogInCallback() {
                                            // The same success and error handling as sign-up: hide
                                            // loading, then either return RESULT_OK and finish or
                                            // show the error.
                                            @Override
                                            public void done(ParseUser parseUser, ParseException e) {
                                                if (isAdded()) {
                                                    hideLoading();
                                                    if (e == null) {
                                                        getActivity().setResult(Activity.RESULT_OK);
                                                        getActivity().finish();
                                                    } else {
                                                        showMessage(e.getMessage());
                                                    }
                                                }
                                            }
                                        });
                            }
                        }
                    });

                    view.findViewById(R.id.txtForgotPassword).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Opens the reset screen as a separate activity without finishing this
                            // one, so back returns here.
                            Intent i = new Intent(getActivity(), ForgotPasswordActivity.class);
                            startActivity(i);
                        }
                    });

                    view.findViewById(R.id.txtFacebook).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The Facebook log-in is handled by ParseFacebookUtils with the
                            // hosting activity, and the result comes back in the callback.
                            ParseFacebookUtils.logIn(getActivity(), new LogInCallback() {
                                @Override
                                public void done(final ParseUser parseUser, ParseException e) {
                                    if (isAdded()) {
                                        if (e == null) {
                                            // When the callback gives neither an error nor a user,
                                            // the screen stays as it is and shows no message.
                                            if (parseUser != null) {
                                                // Get Facebook name and store as display name
                                                Session session = ParseFacebookUtils.getSession();
                                                // The name lookup is sent only when Parse's Facebook
                                                // session is also the active Facebook session,
                                                // because newMeRequest runs on that session.
                                                if (session == Session.getActiveSession()) {
                                                    Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {
                                                        @Override
                                                        public void onCompleted(GraphUser graphUser, Response response) {
                                                            if (isAdded() && graphUser != null) {
                                                                String displayName = parseUser.getString(ParseKey.DISPLAY_NAME);
                                                                // The display name is written only when it is empty
                                                                // or differs from the Facebook name, which avoids a
                                                                // save when nothing changed.
                                                                if (TextUtils.isEmpty(displayName) || !displayName.equals(graphUser.getName())) {
                                                                    parseUser.put(ParseKey.DISPLAY_NAME, graphUser.getName());
                                                                    // saveEventually queues the save so it is sent when
                                                                    // the network allows, rather than blocking here.
                                                                    parseUser.saveEventually();
                                                                }
                                                            }
                                                        }
                                                    });
                                                    // The request runs asynchronously, and the activity
                                                    // is finished right after it without waiting for the
                                                    // name lookup.
                                                    request.executeAsync();
                                                }
                                                getActivity().setResult(Activity.RESULT_OK);
                                                getActivity().finish();
                                            }
                                        } else {
                                            showMessage(e.getMessage());
                                        }
                                    }
                                }
                            });
                        }
                    });

                    view.findViewById(R.id.txtTwitter).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ParseTwitterUtils.logIn(getActivity(), new LogInCallback() {
                                @Override
                                public void done(ParseUser parseUser, ParseException e) {
                                    if (isAdded()) {
                                        if (e == null) {
                                            if (parseUser != null) {
                                                String displayName = parseUser.getString(ParseKey.DISPLAY_NAME);
                                                // Same rule as for Facebook: the Twitter screen name
                                                // replaces the display name only when it is empty or
                                                // different.
                                                if (TextUtils.isEmpty(displayName) || !displayName.equals(ParseTwitterUtils.getTwitter().getScreenName())) {
                                                    displayName = ParseTwitterUtils.getTwitter().getScreenName();
                                                    parseUser.put(ParseKey.DISPLAY_NAME, displayName);
                                                    parseUser.saveEventually();
                                                }
                                                getActivity().setResult(Activity.RESULT_OK);
                                                getActivity().finish();
                                            }
                                        } else {
                                            showMessage(e.getMessage());
                                        }
                                    }
                                }
                            });
                        }
                    });
                    break;
            }
            // The pager needs the page added to the container here; destroyItem later removes this
            // same view.
            container.addView(view);

            // This runs each time a page is built, so the keyboard also starts hidden on recreated
            // pages.
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // object is the view that instantiateItem returned, so it can be removed directly.
            container.removeView((View) object);
        }
    }

    /* LogInFragment Methods */

    public static Fragment newInstance() {
        return new LogInFragment();
    }

    /* Fragment Overrides */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_log_in, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        AnalyticsHelper.getInstance().trackScreen(getString(R.string.ga_screen_log_in));

        final ViewPager viewPager = (ViewPager) view.findViewById(R.id.viewPager);
        // The adapter is not kept in a field; the pager creates and destroys its page views as
        // needed.
        viewPager.setAdapter(new LogInAdapter());

        // Give the SlidingTabLayout the ViewPager, this must be done AFTER the ViewPager has had
        // it's PagerAdapter set.
        SlidingTabLayout slidingTabLayout = (SlidingTabLayout) view.findViewById(R.id.slidingTabs);
        slidingTabLayout.setSelectedIndicatorColors(getResources().getColor(R.color.accent));
        slidingTabLayout.setViewPager(viewPager);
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
                // Waiting for the idle state hides the keyboard once per tab change rather than on
                // every scroll step.
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    // hide onscreen keyboard in case it is active
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Uses the pager's window token, which belongs to the same window as both
                    // forms' input fields.
                    imm.hideSoftInputFromWindow(viewPager.getWindowToken(), 0);
                }
            }
        });
    }
}
