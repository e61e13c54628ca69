/*
 * Short keys under which values are put into Intent extras and fragment argument Bundles, such as
 * the exercise returned from the exercise list.
 */
package com.obnenex.liftplus.constant;

public class Extra {
    // Bundle extras
    public static final String POSITION = "p";
    public static final String EXERCISE_NAME = "en";
    public static final String EXERCISE_TYPE = "et";
    public static final String EXERCISE_EQUIPMENT = "ee";
    public static final String FILTER_EXERCISES_TYPE_WEIGHT = "fetw";
    public static final String SESSION_ID = "sid";
    public static final String TIME = "t";
}
