/*
 * Checks Util's device-identifier helpers and its media-scan call, with the game activity
 * launched, READ_PHONE_STATE granted and a Wi-Fi MAC configured. GetDeviceId prefers the MAC,
 * prefixed with "awifi", even when an IMEI exists. GetDeviceIdQiyi returns the IMEI when it can be
 * read, and otherwise an MD5 of the MAC as upper-case hex. scanFile hands its path to
 * MediaScannerConnection.
 */
package com.quavotor.re0;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowWifiInfo;

import java.math.BigInteger;
import java.security.MessageDigest;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {
    /**
     * Lower case with dashes, so the MD5 test can show that the MAC is normalized before hashing.
     */
    private static final String MAC = "0a-1b-2c-3d-4e-5f";
    private Application app;

    @Before
    public void launch() {
        Robolectric.buildActivity(Re0GameActivity.class).setup();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setMacAddress(MAC);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    private void setImei(String imei) {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(imei);
    }

    @Test
    public void deviceIdIsBuiltFromTheWifiMacFirst() {
        setImei("356938035643809");
        // The MAC is used exactly as stored, with no normalization, after the "awifi" prefix.
        assertEquals("awifi" + MAC, Util.GetDeviceId());
    }

    @Test
    public void deviceIdQiyiIsTheImeiElseTheMd5OfTheMac() throws Exception {
        setImei("356938035643809");
        assertEquals("356938035643809", Util.GetDeviceIdQiyi());

        setImei(null);
        // The digest input is the MAC with dashes removed and letters upper-cased:
        // 0a-1b-2c-3d-4e-5f becomes 0A1B2C3D4E5F.
        byte[] digest = MessageDigest.getInstance("MD5").digest("0A1B2C3D4E5F".getBytes("utf8"));
        // %032X gives 32 upper-case hex digits and keeps leading zeros that BigInteger would drop.
        assertEquals(String.format("%032X", new BigInteger(1, digest)), Util.GetDeviceIdQiyi());

        setImei("356938035643809");
        // The IMEI is set but can no longer be read, so the result falls back to the MAC digest.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
        assertEquals(String.format("%032X", new BigInteger(1, digest)), Util.GetDeviceIdQiyi());
    }

    @Test
    public void scanFileHandsThePathToTheMediaScanner() {
        String path = app.getFilesDir() + "/shot.png";
        Util.scanFile(path);
        // Robolectric records each path passed to the media scanner, so the check needs no real
        // scan.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(path));
    }
}
