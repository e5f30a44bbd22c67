/*
 * Reports whether the display has a cutout and computes the screen area left after reserving a
 * strip for it, allowing for rotation. Each method except IsManuFacturer reads the static activity
 * set through SetMainActivity, so that call must come first. The strip height comes from
 * manufacturer-specific probes chosen by the upper-cased Build.MANUFACTURER: reflective calls, a
 * system property, a system feature flag, framework dimension resources, or a fixed pixel count.
 * Each RectSize_* method returns two values, and GetRectArea subtracts only the second one, the
 * strip height. Reflective probe failures are caught and count as no cutout or a zero strip.
 */
package com.quavotor.re0;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.Surface;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;

import java.lang.reflect.Method;

public class AndroidCutoutRect {
    private static final String TAG = "--------screenRectArea";

    private static final String KEY_VERSION_EMUI = "ro.build.version.emui";
    private static final String KEY_VERSION_MIUI = "ro.miui.ui.version.name";
    private static final String KEY_VERSION_OPPO = "ro.build.version.opporom";
    private static final String KEY_VERSION_SMARTISAN = "ro.smartisan.version";
    private static final String KEY_VERSION_VIVO = "ro.vivo.os.version";

    public static final String ROM_HUAWEI = "HUAWEI";
    public static final String ROM_MIUI = "MIUI";
    public static final String ROM_MIUI2 = "XIAOMI";
    public static final String ROM_VIVO = "VIVO";
    public static final String ROM_OPPO = "OPPO";
    public static final String ROM_QIKU = "QIKU";
    public static final String ROM_SMARTISAN = "SMARTISAN";
    public static final String ROM_EMUI = "EMUI";
    public static final String ROM_FLYME = "FLYME";

    public static final int ROUNDED_IN_SCREEN_VOIO_MARK = 0x00000008;
    public static final int NOTCH_IN_SCREEN_VOIO_MARK = 0x00000020;
    private static Activity mMainActivity = null;
    public static final boolean []NoTouchPos = {true, false, false, false};

    /**
     * Must be called before any other method except IsManuFacturer, since they all dereference
     * this activity and throw NullPointerException while it is null.
     */
    public static void SetMainActivity(Activity activity){
        mMainActivity = activity;
    }

    //以下为开放接口
    public static boolean _IsNotchScreen(){
        // On API 28 and above the platform cutout answers first. The manufacturer probes run only
        // when it returns null, as on older releases.
        if(GetCutoutIfAndroidPOrAbove() != null)return true;

        // Upper-casing lets the name match the ROM_* constants. Manufacturers outside these
        // branches report no cutout.
        String manufacturer = Build.MANUFACTURER.toUpperCase();
        if (manufacturer.equals(ROM_HUAWEI)) {
            return isCutout_HuaWei();
        }
        else if (manufacturer.equals(ROM_VIVO)) {
            return isCutout_VIVO();
        }
        else if (manufacturer.equals(ROM_MIUI) || manufacturer.equals(ROM_MIUI2)) {
            return isCutout_MIUI();
        }
        else if (manufacturer.equals(ROM_OPPO)) {//<com.oppo.feature.screen.heteromorphism>
            return isCutout_OPPO();
        }
        return false;
    }

    public static int[] GetRectArea(){//返回格式为{可用区域x, y, w, h, 屏幕宽, 屏幕高}
        String manufacturer = Build.MANUFACTURER.toUpperCase();
        // Only the manufacturer probes feed the strip, and the platform cutout is not consulted
        // here. The default {0, 0} means no strip, so other devices get the full screen.
        int[] rect = {0, 0};
        //华为 hasNotchInScreen() getNotchSize()
        if (manufacturer.equals(ROM_HUAWEI)) {
            // No cutout check is made here because RectSize_HuaWei makes its own. With no notch it
            // returns the full-screen rect, whose element 1 is 0, so nothing is subtracted.
            rect = RectSize_HuaWei();
        }
        //VIVO android.util.FtFeature.isFeatureSupport
        else if (manufacturer.equals(ROM_VIVO)) {
            if(isCutout_VIVO()){
                rect = RectSize_VIVO();
            }
        }
        //小米
        else if (manufacturer.equals(ROM_MIUI) || manufacturer.equals(ROM_MIUI2)) {
            if(isCutout_MIUI()){
                rect = RectSize_MIUI();
            }
        }
        //OPPO
        else if (manufacturer.equals(ROM_OPPO)) {//<com.oppo.feature.screen.heteromorphism>
            if(isCutout_OPPO()){
                rect = RectSize_OPPO();
            }
        }

        int[] fullScreenRect = GetFullScreenRect();
        // Rotation picks the edge that loses the strip. With an 80 px strip, ROTATION_0 on
        // 1080x2340 gives {0, 0, 1080, 2260, 1080, 2340}, while ROTATION_90 on 2340x1080 gives
        // {80, 0, 2260, 1080, 2340, 1080}. ROTATION_180 moves y down to 80, and the last branch
        // trims the width from the right.
        int rotation = GetScreenRotation();
        if(rotation == Surface.ROTATION_0){//正常竖屏
            return new int[]{0, 0, fullScreenRect[2], fullScreenRect[3]-rect[1], fullScreenRect[2], fullScreenRect[3]};
        }
        else if(rotation == Surface.ROTATION_90){//左旋竖屏
            return new int[]{rect[1], 0, fullScreenRect[2]-rect[1], fullScreenRect[3], fullScreenRect[2], fullScreenRect[3]};
        }
        else if(rotation == Surface.ROTATION_180){//反向竖屏
            return new int[]{0, rect[1], fullScreenRect[2], fullScreenRect[3]-rect[1], fullScreenRect[2], fullScreenRect[3]};
        }
        else{//右旋竖屏
            return new int[]{0, 0, fullScreenRect[2]-rect[1], fullScreenRect[3], fullScreenRect[2], fullScreenRect[3]};
        }
    }

    /**
     * Reads the targetSdkVersion of this app's own package and returns 0 if the lookup throws
     * NameNotFoundException.
     */
    public static int GetTargetSdkVer(){
        Context context = mMainActivity.getApplicationContext();
        int targetSdkVersion = 0;
        try {
            final PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            targetSdkVersion = info.applicationInfo.targetSdkVersion;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return targetSdkVersion;
    }

    /**
     * Pixel width and height from the default display's metrics. They follow the current rotation,
     * so they swap between portrait and landscape.
     */
    public static int[] GetScreenWH(){
        WindowManager windowManager = (WindowManager) mMainActivity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(outMetrics);
        return new int[] {outMetrics.widthPixels, outMetrics.heightPixels};
    }

    /**
     * Uses the same metrics as GetScreenWH with a 0, 0 origin in front. GetRectArea reads indices
     * 2 and 3 as width and height.
     */
    public static int[] GetFullScreenRect(){//xywh全屏rect
        WindowManager windowManager = (WindowManager) mMainActivity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(outMetrics);
        return new int[] {0, 0, outMetrics.widthPixels, outMetrics.heightPixels};
    }

    /**
     * Matches only upper-case names such as the ROM_* constants, because the manufacturer is
     * upper-cased before the exact comparison.
     */
    public static boolean IsManuFacturer(String name){
        return Build.MANUFACTURER.toUpperCase().equals(name);
    }

    public static int GetScreenRotation(){
        WindowManager windowManager = (WindowManager) mMainActivity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        return windowManager.getDefaultDisplay().getRotation();
    }

    /**
     * Calls a static method by reflection, and the class object passed to invoke is ignored for a
     * static call. A missing class or method, or any other exception, is logged and yields false.
     */
    private static boolean isCutout_HuaWei(){
        Context con = mMainActivity.getApplicationContext();
        boolean ret = false;
        try {
            ClassLoader cl = con.getClassLoader();
            Class HwNotchSizeUtil = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method get = HwNotchSizeUtil.getMethod("hasNotchInScreen");
            ret = (boolean) get.invoke(HwNotchSizeUtil);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "hasNotchInScreen ClassNotFoundException");
        } catch (NoSuchMethodException e) {
            Log.e(TAG, "hasNotchInScreen NoSuchMethodException");
        } catch (Exception e) {
            Log.e(TAG, "hasNotchInScreen Exception");
        } finally {
            return ret;
        }
    }

    /**
     * Returns {screen height, strip height}, taking the strip from element 1 of getNotchSize. With
     * no notch it returns the four-element full-screen rect, and a failed getNotchSize gives {0,
     * 0}. Both have 0 at element 1, so GetRectArea subtracts nothing.
     */
    static int[] RectSize_HuaWei(){
        Context con = mMainActivity.getApplicationContext();
        boolean ret = false;
        try {
            ClassLoader cl = con.getClassLoader();
            Class HwNotchSizeUtil = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method get = HwNotchSizeUtil.getMethod("hasNotchInScreen");
            ret = (boolean) get.invoke(HwNotchSizeUtil);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "hasNotchInScreen ClassNotFoundException");
        } catch (NoSuchMethodException e) {
            Log.e(TAG, "hasNotchInScreen NoSuchMethodException");
        } catch (Exception e) {
            Log.e(TAG, "hasNotchInScreen Exception");
        }

        int[] ret2 = {0, 0};
        if(!ret){
            return GetFullScreenRect();
        }

        try {
            ClassLoader cl = con.getClassLoader();
            Class HwNotchSizeUtil = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method get = HwNotchSizeUtil.getMethod("getNotchSize");
            int[] size = (int[])get.invoke(HwNotchSizeUtil);
            //第一个值取屏幕长度
            ret2 = new int[]{GetScreenWH()[1], size[1]};
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "getNotchSize ClassNotFoundException");
        } catch (NoSuchMethodException e) {
            Log.e(TAG, "getNotchSize NoSuchMethodException");
        } catch (Exception e) {
            Log.e(TAG, "getNotchSize Exception");
        }
        return ret2;
    }

    /**
     * Asks the feature class whether the NOTCH_IN_SCREEN_VOIO_MARK feature is supported. Any
     * failure gives false, and every result is logged at error level.
     */
    static boolean isCutout_VIVO(){
        Context con = mMainActivity.getApplicationContext();
        boolean ret = false;
        try {
            ClassLoader cl = con.getClassLoader();
            Class FtFeature = cl.loadClass("android.util.FtFeature");
            Method get = FtFeature.getMethod("isFeatureSupport", int.class);
            ret = (boolean) get.invoke(FtFeature, NOTCH_IN_SCREEN_VOIO_MARK);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "hasNotchInScreen ClassNotFoundException");
        } catch (NoSuchMethodException e) {
            Log.e(TAG, "hasNotchInScreen NoSuchMethodException");
        } catch (Exception e) {
            Log.e(TAG, "hasNotchInScreen Exception");
        } finally {
            Log.e(TAG, "RectSize_VIVO: boolean:" + ret);
            return ret;
        }
    }
    /**
     * Uses the framework status_bar_height dimension as the strip height. GetRectArea calls this
     * only after isCutout_VIVO is true, so the screen-size fallback is never read as a strip
     * there. All four rotations return the same pair, because GetRectArea handles rotation itself.
     */
    static int[] RectSize_VIVO(){
        if(!isCutout_VIVO()){
            return GetScreenWH();
        }

        Resources res = mMainActivity.getResources();
        int resourceId = res.getIdentifier("status_bar_height", "dimen", "android");
        //屏幕宽度，状态栏高度
        int height = res.getDimensionPixelSize(resourceId);
        int[] fullScreenRect = GetFullScreenRect();
        int rotation = GetScreenRotation();

        if(rotation == Surface.ROTATION_0){//正常竖屏
            //                    宽，高，
            return new int[]{fullScreenRect[2], height};
        }
        else if(rotation == Surface.ROTATION_90){//左旋竖屏
            return new int[]{fullScreenRect[2], height};
        }
        else if(rotation == Surface.ROTATION_180){//反向竖屏
            return new int[]{fullScreenRect[2], height};
        }
        else{//右旋竖屏
            return new int[]{fullScreenRect[2], height};
        }
    }

    /**
     * True only when the package manager reports the feature string below.
     */
    static boolean isCutout_OPPO(){
        Context con = mMainActivity.getApplicationContext();
        return con.getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism");
    }
    /**
     * Returns {screen height, 80}, a fixed 80 px strip, since no size is queried.
     */
    static int[] RectSize_OPPO(){
        if(!isCutout_OPPO()){
            return GetScreenWH();
        }

        return new int[]{GetScreenWH()[1], 80};
    }

    /**
     * Reads the system property ro.miui.notch through the hidden SystemProperties.getInt, with a
     * default of 0. A value of 1 means a notch. Otherwise the framework notch_height dimension
     * must exist and be positive. Any exception gives false.
     */
    static boolean isCutout_MIUI(){
        Context con = mMainActivity.getApplicationContext();
        try {
            try {
                Class SystemProperties = Class.forName("android.os.SystemProperties");
                //参数类型
                Class[] paramTypes = new Class[2];
                paramTypes[0] = String.class;
                paramTypes[1] = int.class;
                Method getInt = SystemProperties.getMethod("getInt", paramTypes);
                //参数
                Object[] params = new Object[2];
                params[0] = "ro.miui.notch";
                params[1] = 0;
                Integer hasNotch = (Integer)getInt.invoke(SystemProperties, params);
                if (!hasNotch.equals(1)) {
                    Resources resources = con.getResources();
                    int resourceId = resources.getIdentifier("notch_height", "dimen", "android");
                    if (resourceId <= 0 || resources.getDimensionPixelSize(resourceId) <= 0) {
                        return false;
                    }
                }
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        } catch (Throwable e) {
        }
        return false;
    }

    /**
     * Unlike the other RectSize_* methods, this one does not recheck for a notch, because
     * GetRectArea calls isCutout_MIUI first.
     */
    static int[] RectSize_MIUI(){
        Context con = mMainActivity.getApplicationContext();
        Resources resources = con.getResources();
        int resourceId = resources.getIdentifier("notch_height", "dimen", "android");
        int[] fullScreenRect = GetFullScreenRect();
        try {
            if (resourceId > 0) {
                // fullScreenRect[1] is always 0. Only the strip height matters, taken from
                // notch_height or else a fixed 90 px.
                return new int[]{fullScreenRect[1], resources.getDimensionPixelSize(resourceId)};
            }else{
                return new int[]{fullScreenRect[1], 90};
            }
        } catch (Exception e) {
            // If reading the dimension throws, {0, 0} leaves the full screen.
            e.printStackTrace();
            return new int[]{0, 0};
        }
    }

    /**
     * Returns null below API 28, or while the decor view has no root insets because it is not yet
     * attached. Otherwise it returns the insets' cutout, which is itself null when the display has
     * none.
     */
    public static DisplayCutout GetCutoutIfAndroidPOrAbove() {
        View view = mMainActivity.getWindow().getDecorView();
        if(view != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowInsets windowInsets = view.getRootWindowInsets();
            if(windowInsets != null) {
                return windowInsets.getDisplayCutout();
            }
        }
        return null;
    }
}
