package com.alnolia.framework;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: does the Unity player's part on a device with Google Play services and a network.
 * It launches MainActivity with a deep link, calls what the game's scripts call and prints each
 * answer and each message that the game receives. Run it with
 * mvn -q test -Dtest=UnityPlayerExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityPlayerExample {
    @Test
    public void run() {
        MainActivityTest.install("com.google.android.gms");
        MainActivity activity = MainActivityTest.launch(
                MainActivityTest.launcherIntent().setData(Uri.parse("game://open?room=7"))).get();
        activity.setLocale();
        System.out.println("formatNumber(1234567) = " + activity.formatNumber(1234567));
        activity.getLocalContry();
        activity.isNetworkAvailable("NetworkListener");
        activity.isGoogleServiceAvailable();
        System.out.println("geturl() = " + activity.geturl());
        for (String message : MainActivityTest.unityMessages()) {
            System.out.println("game received " + message);
        }
    }
}
