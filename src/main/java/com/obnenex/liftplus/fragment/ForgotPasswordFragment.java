/*
 * Collects an email address and asks Parse to send a password-reset message to it. The input field
 * offers the device's email accounts as suggestions once it gains focus. Submitting checks that
 * the address is non-empty and well-formed, then sends the request in the background. On success
 * it shows a confirmation and finishes the activity; on failure it shows the Parse error text.
 */
package com.obnenex.liftplus.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.RequestPasswordResetCallback;
import com.obnenex.liftplus.R;
import com.obnenex.liftplus.util.AnalyticsHelper;
import com.obnenex.liftplus.util.Util;

public class ForgotPasswordFragment extends BaseFragment {

    /* ForgotPasswordFragment Methods */

    public static Fragment newInstance() {
        return new ForgotPasswordFragment();
    }

    /* Fragment Overrides */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_forgot_password, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        AnalyticsHelper.getInstance().trackScreen(getString(R.string.ga_screen_forgot_password));

        final AutoCompleteTextView email = (AutoCompleteTextView) view.findViewById(R.id.inputEmail);

        // The account list is read once per view creation and attached to the field only when it
        // first takes focus; later focus events set the same adapter again.
        final ArrayAdapter<String> emailAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_dropdown_item_1line, Util.getEmailAccounts(getActivity()));
        email.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    email.setAdapter(emailAdapter);
                }
            }
        });

        view.findViewById(R.id.txtSubmit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The loading state is shown first, so every branch below must hide it: the two
                // validation errors do so at once, and the request does so in its callback.
                showLoading();
                // Lower-cased before validation and sending, so an address typed with capitals is
                // sent all in lower case.
                final String emailStr = email.getText().toString().toLowerCase();
                if (TextUtils.isEmpty(emailStr)) {
                    hideLoading();
                    showMessage(getString(R.string.msg_complete_all_fields));
                } else if (!Patterns.EMAIL_ADDRESS.matcher(emailStr).matches()) {
                    hideLoading();
                    showMessage(getString(R.string.msg_invalid_email));
                } else {
                    // submit forgot password request to Parse and show message when finished
                    ParseUser.requestPasswordResetInBackground(emailStr,
                            new RequestPasswordResetCallback() {
                                @Override
                                public void done(ParseException e) {
                                    // If the callback arrives after detach, it does nothing at
                                    // all, including not hiding the loading state.
                                    if (isAdded()) {
                                        hideLoading();
                                        if (e == null) {
                                            showMessage(getString(R.string.msg_reset_instructions));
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

        // Asks for the soft keyboard to start hidden when the window gains focus, until the user
        // taps a field.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }
}
