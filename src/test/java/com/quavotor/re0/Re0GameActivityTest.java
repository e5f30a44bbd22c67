package com.quavotor.re0;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Re0GameActivityTest {
    static boolean logged(String tag, String start) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.startsWith(start)) return true;
        }
        return false;
    }

    @Test
    public void launchHandsOnTheActivityAsksForInternetAndInitializesTheSdk() {
        Re0GameActivity activity = Robolectric.buildActivity(Re0GameActivity.class).setup().get();

        assertEquals(34, AndroidCutoutRect.GetTargetSdkVer());
        assertEquals("com.norvevan.re0.jp", Util.getApplicationInfo().packageName);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(100, request.requestCode);
        assertEquals(Manifest.permission.INTERNET, request.requestedPermissions[0]);
        assertTrue(logged("INTLSDK", "initialize"));
    }
}
