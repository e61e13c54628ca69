package com.obnenex.liftplus.model;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.obnenex.liftplus.constant.ParseKey;

/**
 * Parse object implementation of an exercise of the catalog. Type 0 is weight and 1 bodyweight;
 * equipment 0 is barbell, 1 dumbbell, 2 machine, 3 kettlebell and 4 other.
 */
@ParseClassName("Exercise")
public class Exercise extends ParseObject {

    public String getName() {
        return getString(ParseKey.NAME);
    }

    public void setName(String name) {
        put(ParseKey.NAME, name);
    }

    public int getType() {
        return getInt(ParseKey.TYPE);
    }

    public void setType(int type) {
        put(ParseKey.TYPE, type);
    }

    public int getEquipment() {
        return getInt(ParseKey.EQUIPMENT);
    }

    public void setEquipment(int equipment) {
        put(ParseKey.EQUIPMENT, equipment);
    }

    /**
     * The name is what the lists' search filters match.
     */
    @Override
    public String toString() {
        return getName();
    }

    /**
     * Sets the user that owns this object.
     *
     * @param user User
     */
    public void setUser(ParseUser user) {
        put(ParseKey.USER, user);
    }
}
