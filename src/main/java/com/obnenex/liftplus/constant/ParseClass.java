/*
 * Names of the Parse classes that queries and Parse object subclasses read and write, one string
 * per class.
 */
package com.obnenex.liftplus.constant;

public class ParseClass {
    public static final String EXERCISE = "Exercise";
    public static final String MY_EXERCISE = "MyExercise";
    public static final String RECORD = "Record";
    public static final String WORKOUT_ENTRY = "WorkoutEntry";
    public static final String WORKOUT_SESSION = "WorkoutSession";
}
