/*
 * Exercises b, which finds the running activity and attaches a touch reporter to it. The test
 * launches the game activity, checks that b.a() returns that instance, then registers an a_2
 * subclass that records the action, orientation, screen size and coordinates of each touch. Two
 * touch events sent to the content view must each reach the reporter while the view's own click
 * listener still fires, so the hook must observe touches without consuming them.
 */
package com.netease.htprotect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.netease.htprotect.factory.a_2;
import com.quavotor.re0.Re0GameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class bTest {
    @Test
    public void findsTheRunningActivityAndReportsEachTouchItStillHandles() {
        Activity activity = Robolectric.buildActivity(Re0GameActivity.class).setup().get();
        // b.a() with no arguments must return the one activity started above.
        assertSame(activity, b.a());

        final List<Object> reported = new ArrayList<>();
        b.a(new a_2() {
            @Override
            public void a(Context context, String timestamp, int action, int orientation, int toolType,
                          int screenWidth, int screenHeight, float x, float y) {
                // Six values are recorded per event, so the DOWN event fills indices 0 to 5 and
                // the UP event begins at 6.
                reported.addAll(Arrays.asList(action, orientation, screenWidth, screenHeight, x, y));
            }
        }, activity);

        // The first child of the content frame is the view the activity set in onCreate.
        View view = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        final boolean[] clicked = {false};
        view.setOnClickListener(v -> clicked[0] = true);
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 20f, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 1, MotionEvent.ACTION_UP, 10f, 20f, 0));
        // Idling the main looper runs work posted to the main thread, including the click the view
        // posts when it handles ACTION_UP.
        shadowOf(Looper.getMainLooper()).idle();

        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        int orientation = activity.getResources().getConfiguration().orientation;
        // Orientation and size come from the activity's own Resources; 10f and 20f are the
        // coordinates given to MotionEvent.obtain.
        assertEquals(Arrays.asList(MotionEvent.ACTION_DOWN, orientation, dm.widthPixels, dm.heightPixels, 10f, 20f),
                reported.subList(0, 6));
        // For the second event only the action is checked.
        assertEquals(MotionEvent.ACTION_UP, reported.get(6));
        // The click proves the reporter let the touch stream through to the view.
        assertTrue(clicked[0]);
    }
}
