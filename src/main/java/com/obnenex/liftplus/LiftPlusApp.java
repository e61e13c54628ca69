/*
 * Sets up the process-wide services when the app starts and holds app-level state. onCreate
 * applies preference defaults, registers the model classes with Parse, initializes Parse, the
 * Twitter and Facebook login helpers, analytics and Crashlytics, then builds the version string.
 * It publishes itself as the static instance only at the very end. The premium flags live only in
 * memory, so other code must set them again after a process restart.
 */
package com.obnenex.liftplus;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.crashlytics.android.Crashlytics;
import com.parse.Parse;
import com.parse.ParseFacebookUtils;
import com.parse.ParseObject;
import com.parse.ParseTwitterUtils;
import com.obnenex.liftplus.model.Exercise;
import com.obnenex.liftplus.model.MyExercise;
import com.obnenex.liftplus.model.Record;
import com.obnenex.liftplus.model.WorkoutEntry;
import com.obnenex.liftplus.model.WorkoutSession;
import com.obnenex.liftplus.util.AnalyticsHelper;

public class LiftPlusApp extends Application {

    private static final String TAG = "LiftPlusApp";

    /**
     * Assigned as the last step of onCreate, so getInstance returns null until onCreate has
     * finished.
     */
    private static LiftPlusApp mInstance;

    private String mVersion;
    /**
     * Defaults to false and is never persisted here; only setPremium changes it, and isPremium
     * ignores it when billing is disabled.
     */
    private boolean mPremium;
    /**
     * Only stored and returned here; other code decides when to set or clear it.
     */
    private boolean mPremiumNeedsRefresh;

    public static LiftPlusApp getInstance() {
        return mInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // set default for all settings
        PreferenceManager.setDefaultValues(this, R.xml.pref_settings, false);

        // parse setup
        ParseObject.registerSubclass(Exercise.class);
        // All model subclasses are registered before Parse.initialize below, the order the Parse
        // SDK expects.
        ParseObject.registerSubclass(Record.class);
        ParseObject.registerSubclass(WorkoutEntry.class);
        ParseObject.registerSubclass(WorkoutSession.class);
        ParseObject.registerSubclass(MyExercise.class);

        // The app id, client key and server URL come from string resources.
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_app_id))
                .clientKey(getString(R.string.parse_client_key))
                .server(getString(R.string.parse_server_url))
                .build());

        ParseTwitterUtils.initialize(getString(R.string.twitter_consumer_key),
                getString(R.string.twitter_consumer_secret));
        ParseFacebookUtils.initialize(getString(R.string.facebook_app_id));

        AnalyticsHelper.init(this);

        // Crashlytics setup
        Crashlytics.start(this);

        // version string is "versionName.versionCode"
        try {
            PackageInfo pkg = getPackageManager().
                    getPackageInfo(getPackageName(), 0);
            // For example, versionName "1.2" and versionCode 5 give "1.2.5".
            mVersion = pkg.versionName + "." + pkg.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // If the lookup fails, mVersion stays null and getVersion returns null.
            e.printStackTrace();
        }


        mInstance = this;
    }

    public String getVersion() {
        return mVersion;
    }

    /**
     * Returns whether to enable premium features. Always true when billing is disabled.
     */
    public boolean isPremium() {
        // With billing switched off in resources, every user counts as premium, whatever mPremium
        // holds.
        if (!getResources().getBoolean(R.bool.enable_billing)) {
            return true;
        }

        return mPremium;
    }

    public void setPremium(boolean premium) {
        this.mPremium = premium;
    }

    public void setPremiumNeedsRefresh(boolean premiumNeedsRefresh) {
        this.mPremiumNeedsRefresh = premiumNeedsRefresh;
    }

    public boolean isPremiumNeedsRefresh() {
        return mPremiumNeedsRefresh;
    }
}
