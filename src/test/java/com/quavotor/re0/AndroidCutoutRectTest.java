/*
 * Checks AndroidCutoutRect's screen-geometry helpers on a simulated 2340x1080 display. Setup
 * launches the game activity and then resizes the default display, and each test sets the
 * manufacturer and rotation before it queries. GetRectArea returns six ints: left, top, right and
 * bottom of the usable area, then the full width and height. A notch strip is removed only when
 * the manufacturer matches and its vendor system feature is present.
 */
package com.quavotor.re0;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.Display;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDisplay;

@RunWith(RobolectricTestRunner.class)
public class AndroidCutoutRectTest {
    /**
     * System feature flag that the code queries through PackageManager for one manufacturer.
     */
    private static final String OPPO_FEATURE = "com.oppo.feature.screen.heteromorphism";
    private Activity activity;

    @Before
    public void launchOnA2340x1080Screen() {
        // The display is resized after the activity exists, so the helpers must read the display
        // at call time to report 2340x1080.
        activity = Robolectric.buildActivity(Re0GameActivity.class).setup().get();
        Display display = ShadowDisplay.getDefaultDisplay();
        shadowOf(display).setWidth(2340);
        shadowOf(display).setHeight(1080);
    }

    /**
     * Rotation values 0 to 3 are the Surface.ROTATION_0 to ROTATION_270 constants.
     */
    private void setRotation(int rotation) {
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(rotation);
    }

    @Test
    public void screenFactsComeFromTheDisplay() {
        // Lower case here against "OPPO" below shows that IsManuFacturer ignores case.
        ShadowBuild.setManufacturer("oppo");
        setRotation(1);
        assertArrayEquals(new int[]{2340, 1080}, AndroidCutoutRect.GetScreenWH());
        assertArrayEquals(new int[]{0, 0, 2340, 1080}, AndroidCutoutRect.GetFullScreenRect());
        assertEquals(1, AndroidCutoutRect.GetScreenRotation());
        assertTrue(AndroidCutoutRect.IsManuFacturer("OPPO"));
        // No display cutout is configured, so null is expected.
        assertNull(AndroidCutoutRect.GetCutoutIfAndroidPOrAbove());
    }

    @Test
    public void oppoWithTheFeatureTakesTheStripOffTheSideTheRotationNames() {
        ShadowBuild.setManufacturer("OPPO");
        shadowOf(activity.getPackageManager()).setSystemFeature(OPPO_FEATURE, true);
        assertTrue(AndroidCutoutRect._IsNotchScreen());
        // The strip is 80 px: rotation 0 trims the bottom (1080 - 80 = 1000), 1 the left, 2 both
        // top and bottom, and 3 the right (2340 - 80 = 2260); the last two values always stay the
        // full size.
        int[][] expected = {
                {0, 0, 2340, 1000, 2340, 1080},
                {80, 0, 2260, 1080, 2340, 1080},
                {0, 80, 2340, 1000, 2340, 1080},
                {0, 0, 2260, 1080, 2340, 1080}};
        for (int rotation = 0; rotation < 4; rotation++) {
            setRotation(rotation);
            assertArrayEquals("rotation " + rotation, expected[rotation], AndroidCutoutRect.GetRectArea());
        }
    }

    @Test
    public void withoutVendorSupportNothingIsTakenOff() {
        // Rotation 1 would trim the left edge if a notch were found.
        setRotation(1);
        // No feature flags are set, so each manufacturer string must report no notch.
        for (String maker : new String[]{"OPPO", "VIVO", "HUAWEI", "XIAOMI"}) {
            ShadowBuild.setManufacturer(maker);
            assertFalse(maker, AndroidCutoutRect._IsNotchScreen());
            assertArrayEquals(maker, new int[]{0, 0, 2340, 1080, 2340, 1080}, AndroidCutoutRect.GetRectArea());
        }
    }
}
