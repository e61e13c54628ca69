package com.obnenex.liftplus.model;

import com.parse.ParseClassName;
import com.obnenex.liftplus.constant.ParseKey;

/**
 * Parse object implementation of a personal record: an exercise lifted on a date, with its weight
 * in kilograms or, for bodyweight exercises, its reps.
 */
@ParseClassName("Record")
public class Record extends Exercise {

    public long getTime() {
        return getLong(ParseKey.TIME);
    }

    public void setTime(long time) {
        put(ParseKey.TIME, time);
    }

    public int getWeight() {
        return getInt(ParseKey.WEIGHT);
    }

    public void setWeight(int weight) {
        put(ParseKey.WEIGHT, weight);
    }

    public int getReps() {
        return getInt(ParseKey.REPS);
    }

    public void setReps(int reps) {
        put(ParseKey.REPS, reps);
    }
}
