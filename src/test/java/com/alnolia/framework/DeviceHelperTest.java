/*
 * Robolectric tests of DeviceHelper's static queries and of NumberFormatter.isValidEmail. Each
 * test sets up the shadowed system service or package manager, calls the helper and checks its
 * answer, including the null-context cases.
 */
package com.alnolia.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DeviceHelperTest {
    /**
     * One application context serves every test; the device state each test needs is set on its
     * shadows.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void deviceIdIsTheTelephonyIdElseTheAndroidId() {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        // The telephony id wins while it is set; after it becomes " " the ANDROID_ID is returned,
        // so a whitespace-only id counts as missing.
        shadowOf(telephony).setDeviceId("356938035643809");
        assertEquals("356938035643809", DeviceHelper.getDeviceId(context));
        shadowOf(telephony).setDeviceId(" ");
        assertEquals("a1b2c3", DeviceHelper.getDeviceId(context));
    }

    @Test
    public void appAndDeviceInfoComeFromTheManifestAndTheDevice() {
        // "1.0" and 1 are the test build's manifest values; a null context yields null and -1
        // instead of throwing.
        assertEquals("1.0", DeviceHelper.getAppVersionName(context));
        assertEquals(1, DeviceHelper.getAppVersionCode(context));
        assertNull(DeviceHelper.getAppVersionName(null));
        assertEquals(-1, DeviceHelper.getAppVersionCode(null));

        ShadowBuild.setModel("Tablet 10");
        ShadowBuild.setManufacturer("Maker");
        assertEquals("Tablet 10", DeviceHelper.getDeviceModel());
        assertEquals("Maker", DeviceHelper.getDeviceOEM());
        // The API version is whatever SDK_INT Robolectric runs with, so it is compared with that
        // rather than a fixed number.
        assertEquals(Build.VERSION.SDK_INT, DeviceHelper.getDeviceSupportedApiVersion());
    }

    @Test
    public void amazonDeviceIsOneWithAnAppForAmazonLinks() {
        assertFalse(DeviceHelper.isAmazonDevice(context));
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "store.app";
        store.activityInfo.name = "store.app.Main";
        // Registering any activity for that exact VIEW intent is enough to flip the answer to
        // true.
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("amzn://apps/android?s=dummy")), store);
        assertTrue(DeviceHelper.isAmazonDevice(context));
    }

    /** The device's Wi-Fi and mobile networks, named as the device names them. */
    private void connect(boolean wifi, boolean mobile) {
        ShadowConnectivityManager connectivity =
                shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
        String[] names = {"MOBILE", "WIFI"};
        boolean[] connected = {mobile, wifi};
        for (int type = ConnectivityManager.TYPE_MOBILE; type <= ConnectivityManager.TYPE_WIFI; type++) {
            NetworkInfo info = ShadowNetworkInfo.newInstance(null, type, 0, true,
                    connected[type] ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
            // Set by reflection so that getTypeName returns MOBILE or WIFI for these entries.
            ReflectionHelpers.setField(info, "mTypeName", names[type]);
            connectivity.setNetworkInfo(type, info);
        }
    }

    @Test
    public void networkKindFollowsTheConnectedNetworks() {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // EDGE counts as slow and LTE does not.
        shadowOf(telephony).setNetworkType(TelephonyManager.NETWORK_TYPE_EDGE);
        assertTrue(DeviceHelper.isSlowNetwork(context));
        shadowOf(telephony).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        assertFalse(DeviceHelper.isSlowNetwork(context));

        connect(false, true);
        assertFalse(DeviceHelper.hasWifiNetworkConnection(context));
        assertTrue(DeviceHelper.hasMobileNetworkConnection(context));
        connect(true, false);
        assertTrue(DeviceHelper.hasWifiNetworkConnection(context));
        assertFalse(DeviceHelper.hasMobileNetworkConnection(context));

        // A null context is refused with this exact message rather than answering false.
        NullPointerException thrown = assertThrows(NullPointerException.class,
                () -> DeviceHelper.hasWifiNetworkConnection(null));
        assertEquals("Context is Null", thrown.getMessage());
    }

    @Test
    public void emailNeedsADomain() {
        // An empty string and a missing domain after "@" are both refused.
        assertTrue(NumberFormatter.isValidEmail("player@example.com"));
        assertFalse(NumberFormatter.isValidEmail(""));
        assertFalse(NumberFormatter.isValidEmail("player@"));
    }
}
