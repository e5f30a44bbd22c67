/*
 * Static holder of the main activity, set by Re0GameActivity.onCreate, plus helpers that use it:
 * the app's meta-data, two device identifiers and media scanning. Each helper depends on
 * SetMainActivity having been called first.
 */
package com.quavotor.re0;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;

public class Util {
    private static Activity mMainActivity;

    public static void SetMainActivity(Activity activity) {
        Util.mMainActivity = activity;
    }

    /**
     * Returns null when the package is not found or a RuntimeException occurs, including when no
     * activity has been set.
     */
    public static ApplicationInfo getApplicationInfo() {
        try {
            final PackageManager pm = mMainActivity.getPackageManager();
            final String packageName = mMainActivity.getPackageName();
            if (pm == null || packageName == null) return null;
            return pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);

        } catch (PackageManager.NameNotFoundException e) {
        } catch (RuntimeException e) {
        }

        return null;
    }

    /**
     * Builds a new factory on each call; its constructor reads or stores the saved UUID, but the
     * returned string comes from getDeviceId's own chain.
     */
    public static String GetDeviceId()
    {
        return new DeviceUuidFactory(mMainActivity).getDeviceId(mMainActivity);
    }

    public static String GetDeviceIdQiyi()
    {
        return new DeviceUuidFactory(mMainActivity).getDeviceIdQiyi();
    }

    public static void scanFile(String path)
    {
        // Scans one path with a null MIME type, which lets the scanner infer the type, and with no
        // completion callback.
        MediaScannerConnection.scanFile(mMainActivity, new String[]{path}, null, null);
    }

}
