/*
 * Drives Re0GameActivity through launch, the APK install flow, SIM lookup and its lifecycle
 * callbacks. Launch asks for INTERNET with request code 100 and initializes INTLSDK. InstallApk
 * first makes sure the app may install packages, routing through the unknown-sources settings
 * screen when it may not, then offers the file to an installer through a FileProvider content URI
 * and reports outcomes on the listener passed in. Results arrive through onActivityResult, which
 * the tests feed with receiveResult, so listener callbacks appear only after a result.
 */
package com.quavotor.re0;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class Re0GameActivityTest {
    private static final String APK_TYPE = "application/vnd.android.package-archive";
    private Re0GameActivity activity;
    /**
     * Callbacks append their names here, so one string shows both which ran and in what order.
     */
    private final StringBuilder callbacks = new StringBuilder();
    private final InstallAPKCallbackListener listener = new InstallAPKCallbackListener() {
        @Override public void NotHavePermission() { callbacks.append("NotHavePermission;"); }
        @Override public void InstallRefused() { callbacks.append("InstallRefused;"); }
    };

    /**
     * Searches the captured log for a message with the given prefix under one tag.
     */
    static boolean logged(String tag, String start) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.startsWith(start)) return true;
        }
        return false;
    }

    @Before
    public void launch() throws Exception {
        // FileProvider caches its roots per process; each test's app has its own data folder.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        activity = Robolectric.buildActivity(Re0GameActivity.class).setup().get();
        // Clearing lets the started-activity queries see only what each test triggers.
        shadowOf(activity).clearNextStartedActivities();
    }

    @Test
    public void launchHandsOnTheActivityAsksForInternetAndInitializesTheSdk() {
        assertEquals(34, AndroidCutoutRect.GetTargetSdkVer());
        // This package name appears in the settings URI and the provider authority checked below.
        assertEquals("com.norvevan.re0.jp", Util.getApplicationInfo().packageName);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(100, request.requestCode);
        assertEquals(Manifest.permission.INTERNET, request.requestedPermissions[0]);
        assertTrue(logged("INTLSDK", "initialize"));
    }

    private String writeApk() throws Exception {
        // The files directory is the root behind the "files" segment of the provider URI.
        File apk = new File(activity.getFilesDir(), "update.apk");
        try (FileOutputStream out = new FileOutputStream(apk)) {
            out.write("apk bytes".getBytes(StandardCharsets.UTF_8));
        }
        return apk.getPath();
    }

    /**
     * Registers an installer that handles VIEW of content URIs with the APK MIME type; without it
     * no activity resolves and InstallApk starts nothing, as the last install test shows.
     */
    private void addInstaller() throws Exception {
        ComponentName installer = new ComponentName("com.android.packageinstaller", "Installer");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme("content");
        filter.addDataType(APK_TYPE);
        ShadowPackageManager pm = shadowOf(activity.getPackageManager());
        pm.addActivityIfNotPresent(installer);
        pm.addIntentFilterForActivity(installer, filter);
    }

    @Test
    public void installApkAsksForTheUnknownSourcesRightFirst() throws Exception {
        // The app may not install packages yet, so InstallApk must send the user to settings
        // first.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        addInstaller();
        activity.InstallApk(writeApk(), listener);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.getAction());
        // The package: URI points the settings screen at this app.
        assertEquals("package:com.norvevan.re0.jp", settings.intent.getDataString());

        // A cancel while the right is still missing produces NotHavePermission.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertEquals("NotHavePermission;", callbacks.toString());

        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // Once installs are allowed, a result from settings goes on to the installer.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());

        // Back from settings gives a cancelled result even when the right was granted there.
        shadowOf(activity).clearNextStartedActivities();
        // The activity asks the package manager again instead of trusting the result code, so this
        // cancel still starts the installer and adds no callback.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals("NotHavePermission;", callbacks.toString());
    }

    @Test
    public void installApkOffersTheFileThroughTheProviderAndReportsARefusal() throws Exception {
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        addInstaller();
        activity.InstallApk(writeApk(), listener);
        ShadowActivity.IntentForResult install = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_VIEW, install.intent.getAction());
        // The authority is the package name plus ".fileProvider", and "files" maps to
        // getFilesDir().
        assertEquals("content://com.norvevan.re0.jp.fileProvider/files/update.apk", install.intent.getDataString());
        assertEquals(APK_TYPE, install.intent.getType());
        // The read grant is what lets the installer open a URI it does not own.
        assertTrue((install.intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // A new task would hand back a cancelled result at once.
        assertEquals(0, install.intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        // Reading through the resolver proves the URI leads back to the file written by writeApk.
        try (InputStream in = activity.getContentResolver().openInputStream(install.intent.getData())) {
            assertEquals("apk bytes", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }

        // A cancelled install result becomes InstallRefused.
        shadowOf(activity).receiveResult(install.intent, Activity.RESULT_CANCELED, null);
        assertEquals("InstallRefused;", callbacks.toString());
    }

    @Test
    public void installApkWithoutAnInstallerStartsNothing() throws Exception {
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // With installs allowed but no installer registered, nothing starts and no callback fires.
        activity.InstallApk(writeApk(), listener);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("", callbacks.toString());
    }

    @Test
    public void getSimNeedsReadPhoneState() {
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setSubscriberId("460001234567890");
        // Without READ_PHONE_STATE, GetSIM returns "unknow" instead of the subscriber ID.
        assertEquals("unknow", activity.GetSIM());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        assertEquals("460001234567890", activity.GetSIM());
    }

    @Test
    public void callbacksReachTheSdkAndExitLogs() {
        // Each call should be passed on to INTLSDK, which logs its arguments; the expected
        // messages follow Intent.toString, Arrays.toString, and RESULT_OK being -1.
        activity.onNewIntent(new Intent("test.NEW"));
        activity.onRequestPermissionsResult(100, new String[]{Manifest.permission.INTERNET}, new int[]{0});
        activity.onActivityResult(1, Activity.RESULT_OK, null);
        activity.onBackPressed();
        activity.Exit();
        assertTrue(logged("INTLSDK", "onNewIntent Intent { act=test.NEW }"));
        assertTrue(logged("INTLSDK", "onRequestPermissionsResult 100 [android.permission.INTERNET] [0]"));
        assertTrue(logged("INTLSDK", "onActivityResult 1 -1"));
        // onBackPressed and Exit log under the "android" tag, not the SDK's.
        assertTrue(logged("android", "onBackPressed"));
        assertTrue(logged("android", "Exit"));
    }
}
