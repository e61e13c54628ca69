/*
 * Shared helpers for fragments: a spinner-style loading dialog built in onCreate, and a
 * ViewFlipper that switches between a message page and the fragment's own content.
 * createContentView must run first, because showContent, showContentMessage and the no-argument
 * showContentLoading do nothing while the flipper is null. Calls that reach the hosting activity
 * first check isAdded and the activity's type, and skip the work when either check fails.
 */
package com.obnenex.liftplus.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.obnenex.liftplus.R;
import com.obnenex.liftplus.activity.BaseActivity;
import com.obnenex.liftplus.activity.MainActivity;
import com.obnenex.liftplus.custom.CustomTypefaceTextView;

public class BaseFragment extends Fragment {
    private static final String TAG = "BaseFragment";

    /**
     * Child positions passed to setDisplayedChild; createContentView appends the fragment's view
     * after whatever the inflated layout already holds.
     */
    private static int CONTENT_FLIPPER_MESSAGE = 0;
    private static int CONTENT_FLIPPER_CONTENT = 1;

    private ViewFlipper mContentFlipper;
    private ProgressDialog mProgressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The dialog needs the activity as its context, and it must exist before showLoading or
        // hideLoading is called.
        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setMessage(getString(R.string.loading));
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    }

    public ViewFlipper createContentView(View view) {
        // Only the first call inflates and wraps; later calls return the same flipper and ignore
        // the view passed in.
        if (mContentFlipper == null) {
            mContentFlipper = (ViewFlipper) getActivity().getLayoutInflater().inflate(R.layout.content_flipper, null);
            mContentFlipper.addView(view);
        }

        return mContentFlipper;
    }

    public void showLoading() {
        if (isAdded()) {
            // Avoids calling show on a dialog that is already visible; the message is reset to the
            // loading text each time.
            if (!mProgressDialog.isShowing()) {
                mProgressDialog.setMessage(getString(R.string.loading));
                mProgressDialog.show();
            }
        }
    }

    public void hideLoading() {
        mProgressDialog.dismiss();
    }

    public void showContentMessage(String message, int imgResId) {
        showContentMessage(message, imgResId, null);
    }

    public void showContentMessage(String message, int imgResId, View.OnClickListener listener) {
        if (mContentFlipper != null) {
            mContentFlipper.setDisplayedChild(CONTENT_FLIPPER_MESSAGE);

            View view = mContentFlipper.findViewById(R.id.messageContainer);
            CustomTypefaceTextView txtMessage = (CustomTypefaceTextView) view.findViewById(R.id.txtMessage);
            txtMessage.setText(message);

            // An id of 0 or less leaves whatever image the message page already shows.
            if (imgResId > 0) {
                ImageView imgMessage = (ImageView) view.findViewById(R.id.imgMessage);
                imgMessage.setImageResource(imgResId);
            }

            // A null listener keeps any click listener set by an earlier call.
            if (listener != null) {
                view.setOnClickListener(listener);
            }

            // Turns off the activity's loading indicator before the message fades in.
            showContentLoading(false);
            mContentFlipper.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
            mContentFlipper.setVisibility(View.VISIBLE);
        }
    }

    public void showContent() {
        showContent(false);
    }

    public void showContent(boolean animate) {
        if (mContentFlipper != null) {
            mContentFlipper.setDisplayedChild(CONTENT_FLIPPER_CONTENT);

            showContentLoading(false);
            if (animate) {
                mContentFlipper.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
            } else {
                // Stops any fade still running from an earlier animated call, so the content
                // appears at once.
                mContentFlipper.clearAnimation();
            }
            mContentFlipper.setVisibility(View.VISIBLE);
        }
    }

    public void showContentLoading(boolean show) {
        if (isAdded()) {
            Activity act = getActivity();
            // Only a BaseActivity host has a loading indicator; under other hosts the call has no
            // effect.
            if (act != null && act instanceof BaseActivity) {
                ((BaseActivity) act).showContentLoading(show);
            }
        }
    }

    public void showContentLoading() {
        if (mContentFlipper != null) {
            showContentLoading(true);

            // INVISIBLE rather than GONE keeps the flipper's layout space while the activity shows
            // its indicator.
            mContentFlipper.setVisibility(View.INVISIBLE);
        }
    }

    public void showMessage(String msg) {
        if (isAdded()) {
            Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
        }
    }

    public void hideSoftInput(EditText input) {
        if (isAdded()) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
        }
    }

    /**
     * Returns false when the fragment is detached or the host is not a MainActivity.
     */
    public boolean isDrawerOpened() {
        if (isAdded()) {
            Activity act = getActivity();
            if (act != null && act instanceof MainActivity) {
                return ((MainActivity)act).isDrawerOpened();
            }
        }

        return false;
    }

    public void switchToPremium() {
        if (isAdded()) {
            Activity act = getActivity();
            if (act != null && act instanceof MainActivity) {
                ((MainActivity)act).switchToPremium();
            }
        }
    }
}
