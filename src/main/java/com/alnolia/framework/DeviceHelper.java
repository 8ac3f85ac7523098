/*
 * Static helpers that read device, app and connectivity facts from Android system services, taking
 * a Context where one is needed. The device identity comes from the telephony service, with the
 * Android ID as a fallback. App version data comes from the package manager's record for the
 * calling package, and connection state comes from the connectivity manager. The class keeps no
 * fields, so its methods can be called in any order. The four network methods throw
 * NullPointerException on a null context, while the two version methods return null or -1 instead.
 */
package com.alnolia.framework;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.List;

/**
 * A device helper class to provide basic device and app information
 * 
 */
public class DeviceHelper {

    /**
     * @param c
     * @return IMEI of the device, or the Android ID if the IMEI is unavailable
     */
    public static String getDeviceId(Context c) {
        // Starts as null so that a missing telephony service, or a SecurityException from the
        // telephony call, falls through to the Android ID lookup below.
        String deviceId = null;
        try {
            TelephonyManager tm = (TelephonyManager)c.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                deviceId = tm.getDeviceId();
            }
        }
        catch (SecurityException e) {
        }
        // An ID made only of whitespace also counts as missing: trim() turns "  " into "", so the
        // Android ID is used. The result can still be null if that settings lookup finds nothing.
        if (deviceId == null || deviceId.trim().equals("")) {
            deviceId = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return deviceId;
    }

    /**
     * To get the version name of the app
     * 
     * @param context
     * @return the version name of the app
     */
    public static String getAppVersionName(Context context) {
        String versionName = null;
        if (context != null) {
            try {
                // Flag 0 asks only for the basic package record. A NameNotFoundException is
                // printed and leaves versionName at its null default.
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                        context.getPackageName(), 0);
                versionName = packageInfo.versionName;
            }
            catch (NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        return versionName;

    }

    /**
     * Any exception while reading the build field yields an empty string instead of propagating to
     * the caller.
     */
    public static String getDeviceModel() {
        try {
            return Build.MODEL;
        }
        catch (Exception e) {
            return "";
        }
    }

    public static String getDeviceOEM() {
        try {
            return Build.MANUFACTURER;
        }
        catch (Exception e) {
            return "";
        }
    }

    /**
     * Returns false unconditionally; it takes no input and checks nothing.
     */
    public static boolean isADMSupported() {
        return false;
    }

    public static boolean hasCamera(Context context) {
        // Short-circuits, so the front-camera feature is only queried when the rear-camera feature
        // is absent.
        return hasRearCamera(context) || hasFrontCamera(context);
    }

    public static boolean hasRearCamera(Context context) {
        PackageManager pm = context.getPackageManager();
        return (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA));
    }

    public static boolean hasFrontCamera(Context context) {
        PackageManager pm = context.getPackageManager();
        return (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT));
    }

    public static boolean isAmazonDevice(Context context) {
        // The result is true when at least one installed activity accepts a default view intent
        // for this URI scheme, so it depends on which apps are installed rather than on the
        // hardware.
        Uri uri = Uri.parse("amzn://apps/android?s=dummy");
        Intent destinationStoreIntent = new Intent(Intent.ACTION_VIEW, uri);
        List<ResolveInfo> list = context.getPackageManager()
                .queryIntentActivities(destinationStoreIntent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    public static boolean isNetworkAvailable(Context context) {
        if (context == null) {
            throw new NullPointerException("Context is Null");
        }
        ConnectivityManager connectivityManager = (ConnectivityManager)context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        // getActiveNetworkInfo returns null when there is no default network, which maps to false.
        // Otherwise the network must also report itself as connected, not just present.
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        if (activeNetwork == null) {
            return false;
        }
        else {
            return activeNetwork != null && activeNetwork.isConnected();
        }

    }

    public static boolean isSlowNetwork(Context context) {
        if (context == null) {
            throw new NullPointerException("Context is Null");
        }
        TelephonyManager tel = (TelephonyManager)context
                .getSystemService(Context.TELEPHONY_SERVICE);
        boolean slowNetwork = false;

        // Only CDMA, EDGE and GPRS count as slow; every other network type, including an unknown
        // one, leaves the false default.
        switch (tel.getNetworkType()) {
        case TelephonyManager.NETWORK_TYPE_CDMA:
            slowNetwork = true;
            break;
        case TelephonyManager.NETWORK_TYPE_EDGE:
            slowNetwork = true;
            break;
        case TelephonyManager.NETWORK_TYPE_GPRS:
            slowNetwork = true;
            break;
        }

        return slowNetwork;

    }

    public static boolean hasWifiNetworkConnection(Context context) {
        if (context == null) {
            throw new NullPointerException("Context is Null");
        }
        ConnectivityManager connectivityManager = (ConnectivityManager)context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] allNetworkInfo = connectivityManager.getAllNetworkInfo();
        // Matches on the type name string case-insensitively and returns at the first connected
        // Wi-Fi entry. An empty array falls through to false.
        for (NetworkInfo networkInfo : allNetworkInfo) {
            if (networkInfo.getTypeName().equalsIgnoreCase("WIFI")
                    && networkInfo.isConnected()) {
                return true;
            }
        }
        return false;

    }

    public static boolean hasMobileNetworkConnection(Context context) {
        if (context == null) {
            throw new NullPointerException("Context is Null");
        }
        ConnectivityManager connectivityManager = (ConnectivityManager)context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] allNetworkInfo = connectivityManager.getAllNetworkInfo();
        for (NetworkInfo networkInfo : allNetworkInfo) {
            // Same scan as the Wi-Fi check, but it looks for an entry whose type name is "MOBILE".
            if (networkInfo.getTypeName().equalsIgnoreCase("MOBILE")
                    && networkInfo.isConnected()) {
                return true;
            }
        }
        return false;

    }

    /**
     * To get the version code of the app
     * 
     * @param context
     * @return the version code of the app
     */
    public static int getAppVersionCode(Context context) {
        // -1 is returned when the context is null or the package lookup throws
        // NameNotFoundException.
        int versionCode = -1;
        if (context != null) {
            try {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                        context.getPackageName(), 0);
                versionCode = packageInfo.versionCode;
            }
            catch (NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        return versionCode;

    }

    public static int getDeviceSupportedApiVersion() {
        // Reports the API level of the platform the app is running on, not the level the app
        // targets.
        return Build.VERSION.SDK_INT;
    }

}
