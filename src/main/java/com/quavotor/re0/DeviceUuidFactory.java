/*
 * Builds a per-device identifier, computed once in the constructor and saved as a UUID string in
 * the private preferences file "device_id.xml", so later instances read it back instead of
 * deriving it again. On first use it hashes ANDROID_ID, or else the telephony device id, or else
 * the string from getDeviceId, into a name-based UUID. getDeviceId walks its own chain of Wi-Fi
 * MAC, IMEI, SIM serial and a random UUID kept in a second preferences file by getUUIDX.
 * getDeviceIdQiyi separately returns the raw telephony id or an uppercase MD5 of the MAC, and
 * getDeviceUuid returns what the constructor settled on.
 */
package com.quavotor.re0;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.UUID;

class DeviceUuidFactory {
    protected static final String PREFS_FILE = "device_id.xml";
    protected static final String PREFS_DEVICE_ID = "device_id";
    /**
     * Set only by the constructor and read by getDeviceUuid.
     */
    protected UUID uuid;
    protected Context context;
    public DeviceUuidFactory(Context context) {
        this.context=context;
        synchronized (DeviceUuidFactory.class) {
            if(uuid==null) {
                final SharedPreferences prefs = this.context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
                // Null means nothing was stored yet, for example on first launch or after app data
                // was cleared.
                final String id = prefs.getString(PREFS_DEVICE_ID, null);
                // The stored value was written by uuid.toString(), so it parses back to the same
                // UUID.
                if (id != null) {
                    // 之前从Preferences已经读取到
                    uuid = UUID.fromString(id);
                } else {
                    // Whichever branch below produces the UUID, it is written back to preferences
                    // at the end, so later instances take the stored-id branch above.
                    final String androidId = Settings.Secure.getString(this.context.getContentResolver(), Settings.Secure.ANDROID_ID);
                    // 尝试获取AndroidId作为id
                    try {
                        // A null ANDROID_ID, or this exact value, falls through to the telephony
                        // device id.
                        if (androidId != null && !"9774d56d682e549c".equals(androidId)) {
                            // nameUUIDFromBytes gives an MD5-based version 3 UUID, so the same
                            // input string always maps to the same UUID.
                            uuid = UUID.nameUUIDFromBytes(androidId.getBytes("utf8"));
                        } else {
                            // Without READ_PHONE_STATE this call throws SecurityException, which
                            // the second catch below handles.
                            final String deviceId = ((TelephonyManager) this.context
                                    .getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
                            //deviceId有可能为空
                            if (deviceId != null) {
                                uuid = UUID.nameUUIDFromBytes(deviceId.getBytes("utf8"));
                            } else {
                                // Last resort: the tagged string from getDeviceId, such as "awifi"
                                // plus a MAC, is hashed the same way.
                                uuid = UUID.nameUUIDFromBytes(getDeviceId(this.context).getBytes("utf8"));

                            }
                        }
                    } catch (UnsupportedEncodingException e) {
                        // An unsupported charset name becomes an unchecked exception, and nothing
                        // is stored.
                        throw new RuntimeException(e);
                    } catch (SecurityException e){
                        Log.e("","DeviceUuidFactory exception: "+e.getMessage());
                        // Without the phone-state permission, use the same last resort as a null
                        // device id.
                        uuid = UUID.nameUUIDFromBytes(getDeviceId(this.context).getBytes(StandardCharsets.UTF_8));
                    }
                    //写入
                    prefs.edit().putString(PREFS_DEVICE_ID, uuid.toString()).commit();
                }
            }
        }
    }
    /**
     * Returns "a" plus a tag and the value of the first source that is non-null: "wifi" and the
     * MAC, "imei" and the device id, "sn" and the SIM serial, else "id" and the stored random
     * UUID. For example, MAC "11:22:33:44:55:66" gives "awifi11:22:33:44:55:66".
     */
    public String getDeviceId(Context context) {

        StringBuilder deviceId = new StringBuilder();
        // Every result starts with this prefix, whichever source is used.
        deviceId.append("a");
        try {

            //wifi mac地址
            WifiManager wifi = (WifiManager) context
                    .getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifi.getConnectionInfo();
            String wifiMac = info.getMacAddress();
            if(wifiMac!=null){
                deviceId.append("wifi");
                deviceId.append(wifiMac);
                return deviceId.toString();
            }

            //IMEI（imei）
            TelephonyManager tm = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            String imei = tm.getDeviceId();
            if(imei!=null){
                deviceId.append("imei");
                deviceId.append(imei);
                return deviceId.toString();
            }

            //序列号（sn）
            String sn = tm.getSimSerialNumber();
            if(sn!=null){
                deviceId.append("sn");
                deviceId.append(sn);
                return deviceId.toString();
            }

            //如果上面都没有， 则生成一个id：随机码
            String uuid = getUUIDX(context);
            if(uuid!=null){
                deviceId.append("id");
                deviceId.append(uuid);
                return deviceId.toString();
            }

        } catch (SecurityException e) {
            e.printStackTrace();
            deviceId.append("id").append(getUUIDX(context));
        } catch (Exception e) {
            e.printStackTrace();
            deviceId.append("id").append(getUUIDX(context));
        }
        // Reached after a catch, or when getUUIDX returned null, in which case the result is just
        // "a".
        return deviceId.toString();
    }
    //取唯一标识
    public  String getDeviceIdQiyi() {
        // Returns the telephony device id when it can be read. Otherwise it returns the MD5 of the
        // Wi-Fi MAC, or an empty string when there is no MAC.
        TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        String deviceId = null;
        try {
            deviceId = tm.getDeviceId();
        } catch (SecurityException e) {
            // Without the phone-state permission there is no IMEI; the MAC is used instead.
            e.printStackTrace();
        }
        if(deviceId  != null) {
            return deviceId;
        } else {
            //否则使用mac地址的md5
            WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifi.getConnectionInfo();
            String wifiMac = info.getMacAddress();
            if (wifiMac != null) {
                // Dashes are removed and the letters upper-cased before hashing, so "aa-bb" is
                // hashed as "AABB". Colons are left in place.
                wifiMac = wifiMac.replace("-", "").toUpperCase();
                return md5(wifiMac);
            } else {
                return "";
            }
        }
    }

    /**
     * 将字符串md5后以大写十六进制返回
     */
    private String md5(String str){
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] byteArray = digest.digest(str.getBytes("utf8"));
            String md5Str = "";
            for (byte b : byteArray) {
                // Masking turns the signed byte into 0 to 255. For example, byte -1 becomes 255,
                // which is "ff".
                String value = Integer.toHexString(b&0xFF);
                // Single-digit values are padded, so 10 becomes "0a". This keeps the result at 32
                // characters for the 16-byte digest.
                if(value.length() == 1){
                    value = "0" + value;
                }
                md5Str += value;
            }
            md5Str = md5Str.toUpperCase();
            return md5Str;
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure yields an empty string, the same value getDeviceIdQiyi returns when
            // there is no MAC.
            return "";
        }
    }

    //获取唯一的id
    public String getUUIDX(Context context){
        // A random UUID is kept under "uuid" in "sysCacheMap"; it is generated on the first call
        // and reused afterwards.
        SharedPreferences sharedPreferences =
                context.getSharedPreferences("sysCacheMap", Context.MODE_PRIVATE);
        String uuid = sharedPreferences != null ? sharedPreferences.getString("uuid", "") : null;
        // The empty default means no UUID has been stored yet.
        if(uuid ==null || uuid.isEmpty()){
            uuid = UUID.randomUUID().toString();
            // commit writes synchronously, so the new value is persisted before it is returned.
            sharedPreferences.edit().putString("uuid", uuid).commit();
        }
        return uuid;
    }

    /**
     * Returns the UUID the constructor settled on and logs it each time it is called.
     */
    public UUID getDeviceUuid() {
        Log.e("uuid", "uuid "+uuid.toString());
        return uuid;
    }
}
