/*
 * Attaches a touch listener to each view under the window of the app's current unpaused activity
 * and forwards each touch's details to a reporter. a() finds that activity by reading the
 * framework's private activity records through reflection, and a(View) flattens the view tree.
 * a(reporter, context) joins them and swallows every failure, in which case no listener is
 * attached. Each listener reports action, tool type, coordinates, orientation, display size and a
 * millisecond timestamp, then returns false so the touch continues to normal handling.
 */
package com.netease.htprotect;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.util.ArrayMap;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.netease.htprotect.factory.a_2;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class b {
    /**
     * Returns the first record not marked paused, in the map's iteration order. Reflection
     * failures are wrapped in RuntimeException, and finding no unpaused record also throws.
     */
    public static Activity a() {
        try {
            Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
            Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);
            Field activitiesField = activityThreadClass.getDeclaredField("mActivities");
            activitiesField.setAccessible(true);
            ArrayMap activities = (ArrayMap) activitiesField.get(activityThread);

            for (Object record : activities.values()) {
                Class<?> recordClass = record.getClass();
                Field pausedField = recordClass.getDeclaredField("paused");
                pausedField.setAccessible(true);
                if (!pausedField.getBoolean(record)) {
                    Field activityField = recordClass.getDeclaredField("activity");
                    activityField.setAccessible(true);
                    return (Activity) activityField.get(record);
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        throw new RuntimeException("Didn't find the running activity");
    }

    /**
     * Depth-first and pre-order, with the root itself left out: each child is followed by all of
     * its own descendants.
     */
    private static List<View> a(View view) {
        List<View> viewList = new ArrayList<View>();
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View childView = viewGroup.getChildAt(i);
                viewList.add(childView);
                viewList.addAll(a(childView));
            }
        }
        return viewList;
    }

    public static void a(final a_2 reporter, final Context context) {
        try {
            Activity activity = a();
            View rootView = activity.getWindow().getDecorView();
            // This is a snapshot, so views added to the tree later receive no listener.
            List<View> views = a(rootView);
            for (View view : views) {
                // A view holds a single touch listener, so this replaces any that was set on it
                // before.
                view.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        Configuration config = context.getResources().getConfiguration();
                        int orientation = config.orientation;
                        long timestamp = System.currentTimeMillis();
                        DisplayMetrics dm = context.getResources().getDisplayMetrics();
                        reporter.a(context, String.valueOf(timestamp), event.getAction(), orientation, event.getToolType(0), dm.widthPixels, dm.heightPixels, event.getX(), event.getY());
                        return false;
                    }
                });
            }
        } catch (Exception e) {
        }
    }
}
