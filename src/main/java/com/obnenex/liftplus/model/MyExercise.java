package com.obnenex.liftplus.model;

import com.parse.ParseClassName;
import com.parse.ParseUser;
import com.obnenex.liftplus.constant.ParseKey;

/**
 * Parse object implementation of a custom exercise.
 */
@ParseClassName("MyExercise")
public class MyExercise extends Exercise {
    /**
     * Sets the user that owns this exercise.
     *
     * @param user User
     */
    public void setUser(ParseUser user) {
        // The owner is kept under the user key and saved as a pointer to that Parse user.
        put(ParseKey.USER, user);
    }
}
