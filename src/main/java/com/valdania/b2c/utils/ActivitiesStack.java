/*
 * Lazily created process-wide holder of a map from Long keys to Activity objects; getActivities
 * returns the live map, so callers add and remove entries on it directly.
 */
package com.valdania.b2c.utils;

import android.app.Activity;

import java.util.HashMap;

public class ActivitiesStack {
    private HashMap<Long, Activity> mActivities;
    private static ActivitiesStack instance;
    private ActivitiesStack() {
        mActivities = new HashMap<>();
    }
    public static ActivitiesStack getInstance() {
        if (instance == null) {
            instance = new ActivitiesStack();
        }
        return instance;
    }

    public HashMap<Long, Activity> getActivities() {
        return mActivities;
    }
}
