/*
 * Field names on Parse objects, used as keys in queries and getters; for example, NAME sets the
 * exercise list's sort order and TYPE drives its weight-only filter.
 */
package com.obnenex.liftplus.constant;

public class ParseKey {
    public static final String USER = "user";
    public static final String DISPLAY_NAME = "displayName";
    public static final String NAME = "name";
    public static final String TYPE = "type";
    public static final String EQUIPMENT = "equipment";
    public static final String TIME = "time";
    public static final String SESSION_ID = "sessionId";
    public static final String WEIGHT = "weight";
    public static final String REPS = "reps";
    public static final String SETS = "sets";
}
