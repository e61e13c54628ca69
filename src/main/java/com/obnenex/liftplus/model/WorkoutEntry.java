package com.obnenex.liftplus.model;

import com.parse.ParseClassName;
import com.obnenex.liftplus.constant.ParseKey;

/**
 * Parse object implementation of one exercise of a workout session, with its weight in kilograms,
 * sets and reps.
 */
@ParseClassName("WorkoutEntry")
public class WorkoutEntry extends Exercise {

    public int getWeight() {
        return getInt(ParseKey.WEIGHT);
    }

    public void setWeight(int weight) {
        put(ParseKey.WEIGHT, weight);
    }

    public int getSets() {
        return getInt(ParseKey.SETS);
    }

    public void setSets(int sets) {
        put(ParseKey.SETS, sets);
    }

    public int getReps() {
        return getInt(ParseKey.REPS);
    }

    public void setReps(int reps) {
        put(ParseKey.REPS, reps);
    }

    public String getSessionId() {
        return getString(ParseKey.SESSION_ID);
    }

    public void setSessionId(String sessionId) {
        put(ParseKey.SESSION_ID, sessionId);
    }
}
