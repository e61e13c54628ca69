package com.obnenex.liftplus.model;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.obnenex.liftplus.constant.ParseKey;

/**
 * Parse object implementation of a workout session. Its entries refer to it by its session id.
 */
@ParseClassName("WorkoutSession")
public class WorkoutSession extends ParseObject {

    public String getName() {
        return getString(ParseKey.NAME);
    }

    public long getTime() {
        return getLong(ParseKey.TIME);
    }

    public void setTime(long time) {
        put(ParseKey.TIME, time);
    }

    public void setUser(ParseUser user) {
        put(ParseKey.USER, user);
    }

    public String getSessionId() {
        return getString(ParseKey.SESSION_ID);
    }

    public void setSessionId(String sessionId) {
        put(ParseKey.SESSION_ID, sessionId);
    }
}
