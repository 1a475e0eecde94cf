/*
 * Process-wide list of weak references to activities, so recorded activities can still be
 * garbage-collected. Entries are only appended.
 */
package com.milelia.util;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public final class ActivityStack {
    private static final ActivityStack instance = new ActivityStack();
    private final List<WeakReference<Activity>> activities = new ArrayList<>();

    public static ActivityStack getInstance() {
        return instance;
    }

    public void addActivity(Activity activity) {
        activities.add(new WeakReference<>(activity));
    }
}
