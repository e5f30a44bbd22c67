/*
 * Unity-hosting activity that loads the INTL native libraries, registers itself with Util and
 * AndroidCutoutRect, and requests runtime permissions. It initialises INTLSDK and forwards new
 * intents, permission results and activity results to it. InstallApk stores a path and a listener,
 * then installApkInternal opens the system installer, first sending the user to the
 * unknown-sources settings on API 26 and up when installs are not allowed. onActivityResult tells
 * the two flows apart by request code and either retries or calls the listener. GetSIM reads the
 * subscriber id.
 */
package com.quavotor.re0;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.intlgame.api.INTLSDK;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Re0GameActivity extends UnityPlayerActivity {
    static {
        // Runs once when the class is initialised, before any instance's onCreate.
        try {
            System.loadLibrary("INTLFoundation");
            System.loadLibrary("INTLCore");
            System.loadLibrary("INTLUnityAdapter");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Used for the permission prompt; onRequestPermissionsResult forwards results for every code
     * to INTLSDK.
     */
    private final int PermissionRequestCode = 100;

    // 动态权限申请
    private void RequestPermission(Activity activity, List<String> permissionList, int requestCode) {
        // Null arguments make the call do nothing.
        if ((activity == null) || (permissionList == null)) return;
        // the list of permissions to get
        List<String> permissionToGet = new ArrayList<String>();
        for (int i = 0; i < permissionList.size(); i++) {
            String permission = permissionList.get(i);
            // Null entries are skipped, and only permissions not yet granted are collected. If
            // none are missing, no prompt is shown.
            if (permission == null) continue;
            int permissionCheckResult =
                    ContextCompat.checkSelfPermission(activity.getApplicationContext(), permission);
            if (permissionCheckResult != PackageManager.PERMISSION_GRANTED) {
                permissionToGet.add(permission);
            }
        }

        // ask the user to get the permission
        if (permissionToGet.size() > 0) {
            //-- request permission
            ActivityCompat.requestPermissions(activity, permissionToGet.
                    toArray(new String[permissionToGet.size()]), requestCode);
        }
    }
    /**
     * Asks only for INTERNET, and the prompt appears only if it is not already granted.
     */
    public void RequestDynamicPermissions() {
        List<String> permissionList = new ArrayList<>();
        permissionList.add(Manifest.permission.INTERNET);
        RequestPermission(this, permissionList, PermissionRequestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Util's static helpers read the activity stored here, so they depend on this having run.
        AndroidCutoutRect.SetMainActivity(this);
        Util.SetMainActivity(this);
        super.onCreate(savedInstanceState);
        // Permissions are requested before INTLSDK.initialize is called.
        RequestDynamicPermissions();
        // 初始化SDK
        INTLSDK.initialize(this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Logs after the default back handling has already run.
        Log.v("android", "onBackPressed");
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        INTLSDK.onNewIntent(intent);
    }

    @Override public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                                     @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        INTLSDK.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Kept in fields so onActivityResult can retry the install, or notify the listener, after the
     * settings screen or the installer returns.
     */
    private InstallAPKCallbackListener installApkListener_;
    private String apkFullPath_;

    /**
     * A second call replaces the stored path and listener of any earlier install.
     */
    public void InstallApk(String apkFullPath, InstallAPKCallbackListener listener) {
        installApkListener_ = listener;
        apkFullPath_ = apkFullPath;
        installApkInternal();
    }

    /**
     * Returns the subscriber id, or "unknow" when READ_PHONE_STATE is not granted, when the id is
     * null, or when an exception occurs.
     */
    public String GetSIM(){
        String simString = null;
        try {
            TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
            // 检测权限
            int permission = ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
            if (permission != PackageManager.PERMISSION_GRANTED) {
                return "unknow";
            }
            simString = telephonyManager.getSubscriberId();
        } catch (Exception e){
            e.printStackTrace();
        }
        if(simString == null) {
            Log.e("SIM: ", "unknow");
            return "unknow";
        }
        Log.e("SIM: ", simString);
        return simString;
    }

    /**
     * Only writes a log line.
     */
    public void Exit() {
        Log.v("android", "Exit");
    }

    /**
     * Uses a content URI on API 24 and up and a file URI below that. Any exception, including a
     * FileProvider authority that is not configured, is only printed.
     */
    private void installApkInternal() {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Log.v("android", apkFullPath_);
            File file = new File(apkFullPath_);
            Uri uriForFile;

            // 兼容Android 7.0
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                String packageName = getApplicationContext().getPackageName();
                // getUriForFile throws IllegalArgumentException unless a provider with this
                // authority is configured to cover the file's path.
                String authority = packageName + ".fileProvider";
                Log.v("android", authority);
                uriForFile = FileProvider.getUriForFile(this,authority, file);
                // Lets the installer read the content URI.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); // 授予目录临时共享权限
                // 先判断是否有安装未知来源应用的权限
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                {
                    // Returning here defers the install until onActivityResult receives
                    // ReqInstallApk.
                    if (!getPackageManager().canRequestPackageInstalls())
                    {
                        startInstallPermissionSettingActivity();
                        return;
                    }
                }
            } else
                uriForFile = Uri.fromFile(file);

            // If no activity can handle this APK intent, nothing starts and the listener is never
            // called.
            intent.setDataAndType(uriForFile, "application/vnd.android.package-archive");
            //判断是否有能够启动该Intent的Activity
            if (getPackageManager().queryIntentActivities(intent, 0).size() > 0)
                startActivityForResult(intent, ReqInstallApkFailed);
        }
        catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * The "package:" URI opens the unknown-sources setting for this app only. Its result comes
     * back with ReqInstallApk.
     */
    private void startInstallPermissionSettingActivity() {
        //注意这个是8.0新API
        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:"+ getPackageName()));
        startActivityForResult(intent, ReqInstallApk);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // INTLSDK sees every result before the install request codes are checked.
        INTLSDK.onActivityResult(requestCode, resultCode, data);
        // RESULT_OK from settings retries the install. Otherwise, on API 26+, the install is retried
        // if the permission is now granted (leaving settings by back gives no RESULT_OK), else
        // NotHavePermission is reported. Any non-OK result from the installer reports
        // InstallRefused.
        if (resultCode == RESULT_OK)
        {
            //权限申请结果
            if (requestCode == ReqInstallApk) installApkInternal();
        } else
        {
            //权限申请结果
            if (requestCode == ReqInstallApk) {
                // Below API 26, a non-OK ReqInstallApk result is ignored.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (!getPackageManager().canRequestPackageInstalls())
                    {
                        Log.e("android", "没有赋予 未知来源安装权限");
                        installApkListener_.NotHavePermission();
                    } else installApkInternal();
                }
            }
            //从安装页面回到欢迎页面
            else if (requestCode == ReqInstallApkFailed )
            {
                Log.e("android", "从安装页面回到欢迎页面--拒绝安装");
                // Any non-OK result from the installer is reported as a refusal.
                installApkListener_.InstallRefused();
            }
        }
    }
    /**
     * These codes separate a return from the settings screen from a return from the installer.
     */
    private final int ReqInstallApk = 7181;
    private final int ReqInstallApkFailed = 7182;
}
