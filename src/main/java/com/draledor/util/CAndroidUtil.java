/*
 * Static helpers for an Android app that read device and package details, copy text to the
 * clipboard and hash strings to lowercase MD5 hex. Every method that needs a Context gets it from
 * GetContext, which finds the Application object once by reflection on ActivityThread and caches
 * it in CONTEXT_INSTANCE, so callers never pass a Context. GetDeviceSingleID joins the Android ID
 * and the build serial and hashes the result with md5.
 */
package com.draledor.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 描述：提供一些基础工具方法
 */
final public class CAndroidUtil
{
    /**
     * 获取开机到现在的时间长度
     *
     * @return 时间长度, 秒
     */
    public static int GetTimeSincePhoneLaunch()
    {
        // elapsedRealtime counts milliseconds since boot, including deep sleep; integer division
        // drops the fraction, e.g. 125999 ms gives 125.
        return (int) (SystemClock.elapsedRealtime() / 1000);
    }

    /**
     * 获取当前Device的单一ID
     *
     * @return 设备号, MD5后的结果
     */
    public static String GetDeviceSingleID()
    {
        String androidId = "";
        String deviceSerialNumber = "";
        // If either lookup throws, both values keep what was read so far. The serial is read
        // first, so a failure in the Android ID lookup still keeps the serial.
        try
        {
            deviceSerialNumber = GetSerialNumber();
            androidId = GetAndroidId();
        }
        catch (Exception ignored)
        {
        }
        // The two parts are joined with no separator. When both are empty, md5 returns "" rather
        // than a hash.
        return md5(androidId + deviceSerialNumber);
    }

    public static String GetAndroidId()
    {
        return Settings.Secure.getString(GetContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String GetSerialNumber()
    {
        return Build.SERIAL;
    }

    public static void copyTextToClipboard(String strText) throws Exception
    {
        ClipboardManager cm = (ClipboardManager) GetContext().getSystemService(Context.CLIPBOARD_SERVICE);
        // The label "data" is the clip's description, and the text becomes the new primary clip.
        cm.setPrimaryClip(ClipData.newPlainText("data", strText));
    }

    public static String md5(String sourceToBeMD5)
    {
        // Null or empty input returns "" without hashing.
        if (TextUtils.isEmpty(sourceToBeMD5))
        {
            return "";
        }
        try
        {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset.
            byte[] array = messageDigest.digest(sourceToBeMD5.getBytes());

            StringBuilder sb = new StringBuilder();

            for (byte digestByte : array)
            {
                // Masking with 0xff maps the signed byte to 0–255, e.g. byte -1 gives "ff" rather
                // than "ffffffff". One-digit results are zero-padded, so each of the 16 digest
                // bytes adds exactly two characters, 32 in all.
                String temp = Integer.toHexString(digestByte & 0xff);
                if (temp.length() == 1)
                {
                    temp = "0" + temp;
                }
                sb.append(temp);
            }

            return sb.toString();
        }
        catch (NoSuchAlgorithmException nsa)
        {
            nsa.printStackTrace();
            // The failure path returns "", the same as the empty-input case.
            return "";
        }
    }

    /**
     * VersionName.
     *
     * @return VersionName
     */
    public static String GetVersionName()
    {
        PackageInfo packageInfo = getPackageInfo();
        return packageInfo.versionName;
    }

    /**
     * VersionCode
     *
     * @return int VersionCode
     */
    public static int GetVersionCode()
    {
        PackageInfo packageInfo = getPackageInfo();
        return packageInfo.versionCode;
    }

    private static PackageInfo getPackageInfo()
    {
        Context context = GetContext();
        try
        {
            PackageManager packageManager = context.getPackageManager();
            String packageName = context.getPackageName();
            return packageManager.getPackageInfo(packageName, PackageManager.GET_CONFIGURATIONS);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // Reached only when the lookup threw, after the stack trace is printed.
        return null;
    }

    /**
     * 单例Context.
     */
    private static Context CONTEXT_INSTANCE;

    private static Context GetContext()
    {
        // Double-checked: the outer test skips the lock once a context is cached. The inner test
        // stops a thread that was waiting on the lock from resolving it a second time.
        if (null == CONTEXT_INSTANCE)
        {
            synchronized (CAndroidUtil.class)
            {
                if (null == CONTEXT_INSTANCE)
                {
                    try
                    {
                        Class<?> activityThread = Class.forName("android.app.ActivityThread");
                        // currentActivityThread is static, so the receiver given to invoke is
                        // ignored. It yields this process's ActivityThread, and getApplication on
                        // that gives the Application used as the context.
                        Object currentActivityThread = activityThread.getMethod("currentActivityThread").invoke(activityThread);
                        CONTEXT_INSTANCE = (Context) currentActivityThread.getClass().getMethod("getApplication").invoke(currentActivityThread);
                    }
                    catch (Exception e)
                    {
                        // On failure the field stays null, so the next call tries the reflection
                        // again.
                        e.printStackTrace();
                    }
                }
            }
        }
        return CONTEXT_INSTANCE;
    }
}
