/*
 * Robolectric tests of MainActivity in a German locale, plus static helpers reused by the picker,
 * message service and example classes. unityMessages reads what the game received from the
 * "UnityPlayer" log tag as "gameObject.method(message)" strings. install makes a package visible
 * to the package manager. launch builds the activity from the launcher intent and runs it through
 * its full startup, so every test starts from a resumed, visible MainActivity.
 */
package com.alnolia.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/**
 * The de-rDE qualifiers make the country code "DE" and the grouping "1.234.567" expected below.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de-rDE")
public class MainActivityTest {

    /** What the UnityPlayer stand-in received, as "gameObject.method(message)". */
    static List<String> unityMessages() {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
            messages.add(item.msg);
        }
        // Rebuilt from the log on each call; tests index it from 0 because the log is cleared
        // between tests.
        return messages;
    }

    static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // Only the package name is set, enough for a getPackageInfo lookup by that name to
        // succeed.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** The manifest's launcher intent, as the Unity player is started. */
    static Intent launcherIntent() {
        Context context = RuntimeEnvironment.getApplication();
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    static ActivityController<MainActivity> launch(Intent intent) {
        // setup runs create, start, postCreate, resume and visible in that order.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    @Test
    public void launchKeepsTheScreenOn() {
        MainActivity activity = launch(launcherIntent()).get();
        int flags = activity.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void deepLinkTakesStringExtrasAndSurvivesIntentsWithoutData() {
        Intent intent = launcherIntent().setData(Uri.parse("game://open?x=1"))
                .putExtra("room", "7").putExtra("count", 3);
        ActivityController<MainActivity> controller = launch(intent);
        MainActivity activity = controller.get();
        assertEquals("game://open?x=1&room=7", activity.geturl());

        // An intent without data keeps the stored link even though it carries a string extra.
        controller.newIntent(new Intent().putExtra("room", "8"));
        assertEquals("game://open?x=1&room=7", activity.geturl());

        // removeurl clears the link and returns null, after which geturl is null too.
        assertNull(activity.removeurl());
        assertNull(activity.geturl());

        // A later VIEW intent with data replaces the link, here with no extras to add.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("game://join")));
        assertEquals("game://join", activity.geturl());
    }

    @Test
    public void networkStateGoesToTheListenerOnceItIsKnown() {
        MainActivity activity = launch(launcherIntent()).get();
        ConnectivityManager connectivity =
                (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Runs the queued broadcast; without it the receiver would not have run and the empty
        // check would prove nothing.
        shadowOf(Looper.getMainLooper()).idle();
        // Before isNetworkAvailable names a listener, a connectivity change sends nothing.
        assertTrue(unityMessages().isEmpty());

        activity.isNetworkAvailable("Listener");
        // The current state is sent at once on registration; Robolectric's default active network
        // counts as connected.
        assertEquals("Listener.NetworkAvailableListner(true)", unityMessages().get(0));

        shadowOf(connectivity).setActiveNetworkInfo(null);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // Clearing the active network and broadcasting again sends false to the same listener.
        assertEquals("Listener.NetworkAvailableListner(false)", unityMessages().get(1));
    }

    @Test
    public void localCountryGoesToTheGameController() {
        launch(launcherIntent()).get().getLocalContry();
        assertEquals("GameController(Clone).setLocalContry(DE)", unityMessages().get(0));
    }

    @Test
    public void googleServiceAvailabilityFollowsThePlayServicesPackage() {
        MainActivity activity = launch(launcherIntent()).get();
        activity.isGoogleServiceAvailable();
        install("com.google.android.gms");
        activity.isGoogleServiceAvailable();
        List<String> messages = unityMessages();
        // The answer follows the Play services package, so installing it between two calls flips
        // false to true.
        assertEquals("GameController(Clone).setGoogleServiceAvailable(false)", messages.get(0));
        assertEquals("GameController(Clone).setGoogleServiceAvailable(true)", messages.get(1));
    }

    @Test
    public void numbersAreGroupedForTheDeviceLocale() {
        MainActivity activity = launch(launcherIntent()).get();
        activity.setLocale();
        assertEquals("1.234.567", activity.formatNumber(1234567));
    }

    @Test
    public void shareOffersATextToSend() {
        MainActivity activity = launch(launcherIntent()).get();
        activity.share();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("Play "));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Download from"));
    }

    @Test
    public void vibrateRunsTheVibratorForTheGivenTime() {
        MainActivity activity = launch(launcherIntent()).get();
        activity.Vibrate(300);
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        // The shadow vibrator records the duration of the last vibration, here 300 ms.
        assertEquals(300, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void facebookIsPresentOnlyWhenInstalled() {
        MainActivity activity = launch(launcherIntent()).get();
        assertFalse(activity.isFacebookPresent());
        install("com.facebook.katana");
        assertTrue(activity.isFacebookPresent());
    }

    @Test
    public void focusHidesTheSystemBarsAfterAMoment() {
        ActivityController<MainActivity> controller = launch(launcherIntent());
        controller.windowFocusChanged(true);
        View decor = controller.get().getWindow().getDecorView();
        int immersive = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        // The system bars are not hidden during the focus call itself.
        assertEquals(0, decor.getSystemUiVisibility() & immersive);
        // The hide is queued on the main looper and has run once 100 ms of looper time have
        // passed.
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(immersive, decor.getSystemUiVisibility() & immersive);
    }

    @Test
    public void activityResultsReachTheirListenerOnce() throws Exception {
        MainActivity activity = launch(launcherIntent()).get();
        final List<String> results = new ArrayList<String>();
        OnActivityResultListener listener = new OnActivityResultListener() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                // RESULT_OK is -1, so the first delivery is recorded as "-1 picked".
                results.add(resultCode + " " + data.getAction());
            }
        };
        Intent pick = new Intent(Intent.ACTION_PICK);
        activity.startActivityForResult(pick, listener);
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        shadow.receiveResult(started.intent, Activity.RESULT_OK, new Intent("picked"));
        // Neither a repeat of the same request code nor the next code reaches the listener, so a
        // listener is dropped after its first result and unknown codes are ignored.
        activity.onActivityResult(started.requestCode, Activity.RESULT_OK, new Intent("again"));
        activity.onActivityResult(started.requestCode + 1, Activity.RESULT_OK, new Intent("other"));
        assertEquals(List.of(Activity.RESULT_OK + " picked"), results);

        PendingIntent sender = PendingIntent.getActivity(activity, 0, pick, 0);
        activity.startIntentSenderForResult(sender.getIntentSender(), null, 0, 0, 0, listener);
        // The request code is read from the shadow, since startIntentSenderForResult does not
        // return it.
        int requestCode = shadow.getLastIntentSenderRequest().requestCode;
        activity.onActivityResult(requestCode, Activity.RESULT_CANCELED, new Intent("sent"));
        // RESULT_CANCELED is 0, so the second entry reads "0 sent".
        assertEquals(Activity.RESULT_CANCELED + " sent", results.get(1));
    }

    @Test
    public void pushTokenReachesTheGameWhenPlayServicesArePresent() {
        install("com.google.android.gms");
        launch(launcherIntent());
        String message = unityMessages().get(0);
        // Any non-empty token is accepted; the message must be the first one sent after launch.
        assertTrue(message, message.matches("GameController\\(Clone\\)\\.SetPushTokenUnity\\(.+\\)"));
    }

    @Test
    public void missingPlayServicesShowTheErrorDialogAndSendNoToken() {
        launch(launcherIntent());
        // Without the Play services package the error dialog is shown and no token message is
        // sent.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(unityMessages().isEmpty());
    }
}
