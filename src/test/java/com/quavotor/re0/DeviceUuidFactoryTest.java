/*
 * Checks how DeviceUuidFactory derives and keeps a device UUID: a name-based (MD5, version 3) UUID
 * over the UTF-8 bytes of an identifier. The tests cover three sources: the Android ID, the
 * telephony device ID when the Android ID is the fixed value below, and the factory's own built
 * device ID when neither can be read. The first test also shows that the UUID is persisted and
 * reused by later instances.
 */
package com.quavotor.re0;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class DeviceUuidFactoryTest {
    private Application app;

    @Before
    public void launch() {
        Robolectric.buildActivity(Re0GameActivity.class).setup();
        app = RuntimeEnvironment.getApplication();
    }

    private void setAndroidId(String id) {
        // Writes into the simulated secure settings, where the factory reads ANDROID_ID.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, id);
    }

    @Test
    public void storedUuidIsTheNameBasedUuidOfAndroidIdAndWinsAfterItChanges() throws Exception {
        setAndroidId("android-id-1");
        UUID first = new DeviceUuidFactory(app).getDeviceUuid();
        // UUID.nameUUIDFromBytes builds the MD5-based version 3 UUID, so the expected value needs
        // no hard-coded string.
        assertEquals(UUID.nameUUIDFromBytes("android-id-1".getBytes("utf8")), first);

        setAndroidId("android-id-2");
        // A new instance still returns the first UUID, so the stored value beats the changed
        // Android ID.
        assertEquals(first, new DeviceUuidFactory(app).getDeviceUuid());
    }

    @Test
    public void fixedAndroidIdIsTakenAsMissing() throws Exception {
        // This exact Android ID must count as absent, so the UUID falls to the IMEI, which the
        // granted permission makes readable.
        setAndroidId("9774d56d682e549c");
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        assertEquals(UUID.nameUUIDFromBytes("356938035643809".getBytes("utf8")),
                new DeviceUuidFactory(app).getDeviceUuid());
    }

    @Test
    public void withoutPhoneStateTheUuidComesFromTheBuiltDeviceId() throws Exception {
        setAndroidId(null);
        // The telephony service now refuses reads, so neither the Android ID nor the IMEI is
        // available.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
        DeviceUuidFactory factory = new DeviceUuidFactory(app);
        // The expected value is derived from getDeviceId on the same instance rather than fixed,
        // so it follows whatever that method builds.
        assertEquals(UUID.nameUUIDFromBytes(factory.getDeviceId(app).getBytes("utf8")), factory.getDeviceUuid());
    }
}
