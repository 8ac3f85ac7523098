package com.google.android.gms.common;

import android.content.Context;

/**
 * Stand-in for Google Play services' older availability check.
 */
public class GooglePlayServicesUtil {
    public static int isGooglePlayServicesAvailable(Context context) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
    }
}
