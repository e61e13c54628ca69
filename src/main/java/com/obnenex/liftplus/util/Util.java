package com.obnenex.liftplus.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;

import com.parse.ParseObject;
import com.parse.ParseUser;
import com.obnenex.liftplus.R;
import com.obnenex.liftplus.constant.ParseKey;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Class for static utility methods and constants.
 */
public class Util {
    /**
     * "#.##" keeps at most two decimals, e.g. 20.0 gives "20", 2.5 gives "2.5" and 1.25 gives
     * "1.25". The decimal separator follows the default locale.
     */
    private static final DecimalFormat WEIGHT_DECIMAL_FORMAT = new DecimalFormat("#.##");
    private static final float KILOGRAMS_PER_POUND = 2.20462f;
    public static final String LINE_BREAK = System.getProperty("line.separator");
    private static String TAG = "Util";

    /**
     * Rounds the current number to the nearest number divisible by the provided multiple. For example,
     * roundToMultiple(12, 5) returns 10.
     *
     * @param value    Value to be rounded
     * @param multiple Multiple value must be divisible by
     * @return Rounded value
     */
    public static int roundToMultiple(float value, int multiple) {
        // Halves round up, e.g. (12.5, 5) gives 15. A multiple of 0 returns 0.
        return Math.round(value / multiple) * multiple;
    }

    /**
     * Converts pounds into kilograms.
     *
     * @param pounds Weight in pounds
     * @return Weight in kilograms
     */
    public static int poundsToKilograms(int pounds) {
        // Rounds to whole kilograms, e.g. 100 lb gives 45 kg. Round trips can drift: 45 kg gives
        // 99 lb.
        return Math.round(pounds / KILOGRAMS_PER_POUND);
    }

    /**
     * Converts kilograms into pounds.
     *
     * @param kilograms Weight in kilograms
     * @return Weight in pounds
     */
    public static int kilogramsToPounds(float kilograms) {
        // For example, 20 kg gives 44 lb.
        return Math.round(kilograms * KILOGRAMS_PER_POUND);
    }

    /**
     * Calculates percentage of an arbitrary value to another.
     *
     * @param value      Calculates percentage of this value
     * @param compareval To this value
     * @return Percentage of (value / compareval)
     */
    public static int getPercentageOfValueToValue(int value, int compareval) {
        int percentage = 0;
        // A compareval of zero or below returns 0 instead of dividing. Otherwise, e.g., (50, 200)
        // gives 25.
        if (compareval > 0) {
            percentage = Math.round((value / (float) compareval) * 100f);
        }
        return percentage;
    }

    /**
     * @param weight Weight in provided unit of measurement.
     * @return Formatted weight which removes insignificant decimal places.
     */
    public static String formatWeight(float weight) {
        return WEIGHT_DECIMAL_FORMAT.format(weight);
    }

    /**
     * @return True if the object is new, not yet saved to the server.
     */
    public static boolean isParseObjectNew(ParseObject object) {
        // Covers both a null and an empty objectId.
        return TextUtils.isEmpty(object.getObjectId());
    }

    /**
     * @return Object id and all keys with their values in a readable form.
     */
    public static String parseObjectToString(ParseObject object) {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        // Example output: "[objectId (abc), name (Squat)]".
        sb.append("objectId (" + object.getObjectId() + "), ");
        int i = 0;
        for (String key : object.keySet()) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(key + " (" + object.get(key) + ")");
            i++;
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * Helper method to get all valid email accounts from the Android AccountManager.
     *
     * @param context Context
     * @return Email accounts
     */
    public static List<String> getEmailAccounts(Context context) {
        Account[] accounts = AccountManager.get(context).getAccounts();
        // The set drops names that appear under several account types; the order of the returned
        // list is not fixed.
        Set<String> emailSet = new HashSet<String>();
        for (Account account : accounts) {
            if (Patterns.EMAIL_ADDRESS.matcher(account.name).matches()) {
                emailSet.add(account.name);
            }
        }
        return new ArrayList<String>(emailSet);
    }

    /**
     * @return Current user's display name. If not logged in or no name is stored, returns the
     * unknown user display name.
     */
    public static String getUserDisplayName(Context context) {
        ParseUser user = ParseUser.getCurrentUser();
        StringBuilder sb = new StringBuilder(context.getString(R.string.unknown_user_display_name));
        // Falls back to the unknown-user string when there is no user or the stored name is empty.
        if (null != user) {
            String displayName = user.getString(ParseKey.DISPLAY_NAME);
            if (!TextUtils.isEmpty(displayName)) {
                sb = new StringBuilder(displayName);
            }
        }
        return sb.toString();
    }

    /**
     * Compares the user's version with the version provided to check if it meets the minimum
     * version requirement.
     *
     * @param userVersion      User's current version.
     * @param requiredVersion  Minimum version required to run.
     * @return True if the user's version is supported or either version is empty; false if the
     * user's version is lower or a version part can't be parsed.
     */
    public static boolean isSupportedVersion(String userVersion, String requiredVersion) {
        boolean isSupported = true;
        if (!TextUtils.isEmpty(userVersion) && !TextUtils.isEmpty(requiredVersion)) {
            String[] uv = userVersion.split("\\.");
            String[] rv = requiredVersion.split("\\.");
            // Index of the last version part of the longer version.
            int maxLength = Math.max(uv.length, rv.length) - 1;
            int multiplier = 1;
            int userVersionValue = 0;
            int reqVersionValue = 0;
            // Parts are weighted by powers of 100 from the last part, so each part is taken to lie
            // in 0–99. For example, 1.2 versus 1.2.3 compares 10200 with 10203 and returns false.
            for (int i = maxLength; i >= 0; i--) {
                String userVersionNumberString = "0";
                String requiredVersionNumberString = "0";
                try {
                    userVersionNumberString = uv[i];
                } catch (ArrayIndexOutOfBoundsException e) {
                }
                try {
                    requiredVersionNumberString = rv[i];
                } catch (ArrayIndexOutOfBoundsException e) {
                }

                try {
                    // Add each version part to the totals, two decimal places apart i.e. version 1.2.3
                    // userVersionValue = 3 then 203 then 10203
                    userVersionValue += Integer.parseInt(userVersionNumberString) * multiplier;
                    reqVersionValue += Integer.parseInt(requiredVersionNumberString) * multiplier;

                    // A part that isn't a plain integer, e.g. "2-beta", makes the whole check
                    // return false.
                    multiplier *= 100;
                } catch (Throwable e) {
                    // If there's a parse error, don't check further.
                    return false;
                }
            }

            // Equate by comparing version value.
            isSupported = userVersionValue >= reqVersionValue;
        }

        return isSupported;
    }


    /**
     * Launches a URL outside app instance, most likely in a web browser.
     *
     * @param url URL
     */
    public static void launchUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        // Throws ActivityNotFoundException if nothing handles the URL. No FLAG_ACTIVITY_NEW_TASK
        // is set, so callers pass an Activity context.
        context.startActivity(intent);
    }

    /**
     * Launches this app in the Google Play store.
     *
     * @param context Context
     */
    public static void launchGooglePlayStore(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Opens the store app by its market scheme using this app's package name.
        intent.setData(Uri.parse("market://details?id=" + context.getPackageName()));
        context.startActivity(intent);
    }

    /**
     * Prints the SHA key hash of each signature this app is signed with.
     *
     * @param context Context
     */
    public static void printKeyHash(Context context) {
        try {
            final String packageName = context.getPackageName();
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName,
                    PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                // "SHA" gives a SHA-1 digest. Base64.DEFAULT adds a trailing newline to each
                // logged hash.
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.d("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException e) {

        } catch (NoSuchAlgorithmException e) {

        }
    }
}
