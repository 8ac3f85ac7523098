/*
 * A Unity player activity that bridges the game to Android services. Unity code calls its public
 * methods, and answers go back through UnityPlayer.UnitySendMessage to a named game object.
 * onCreate registers a connectivity receiver, keeps the screen on, and replays the launch intent
 * through onNewIntent to capture any deep link. If Play Services are usable, it then fetches a
 * Firebase instance ID token, which is stored and pushed to Unity. Activity results go first to an
 * ActivityStarterImpl that maps request codes to listeners, and the superclass handles the rest.
 * Network state is sent to whichever object name the last isNetworkAvailable call supplied, both
 * on demand and on each connectivity broadcast.
 */
package com.alnolia.framework;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.gson.Gson;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.HashSet;
import java.util.Iterator;

public class MainActivity extends UnityPlayerActivity implements ActivityStarter {

	public static final int REQUEST_RESOLVE_ERROR = 1001;
	/**
	 * RESULT_OK here is 1002, not the platform value; RESULT_ACTIVITY_OK and
	 * RESULT_ACTIVITY_CANCELLED hold the platform's values.
	 */
	public static final int RESULT_OK = 1002;
	public static final int RESULT_ACTIVITY_OK = Activity.RESULT_OK;
	public static final int RESULT_ACTIVITY_CANCELLED = Activity.RESULT_CANCELED;
	public static final Gson gson = new Gson();
	private GoogleApiClient mGoogleApiClient;
	/**
	 * Created during field initialization with this activity. It hands out request codes and holds
	 * each listener until onActivityResult delivers a result for that code.
	 */
	private ActivityStarterImpl mActivityStarterImpl = new ActivityStarterImpl(this);
	private String mListener = null;
	private static final String TAG = "MainActivity";
	private NetworkChangedReceiver networkReceiver_;
	/**
	 * The Unity object name that receives NetworkAvailableListner messages. It is set by
	 * isNetworkAvailable and read on each connectivity change, so changes before the first such
	 * call are only logged.
	 */
	private String networkListner = null;
	private String pushToken = null;
	private final HashSet<String> mReceivedMessageIds = new HashSet<String>();
	private boolean mResolvingError = false;

	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		Log.i("unity", "onCreate");
		mGoogleApiClient = null;
		// Publishes this instance through the static field. Each onCreate overwrites it, so it
		// refers to the most recently created activity.
		mActivity = this;

		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		networkReceiver_ = new NetworkChangedReceiver();
		// The receiver is registered here and unregistered in onDestroy. It calls onNetworkChange
		// for every CONNECTIVITY_ACTION broadcast.
		this.registerReceiver(networkReceiver_, filter);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Runs the deep-link handling on the launch intent, because the platform calls onNewIntent
		// only for intents that arrive after the activity exists.
		onNewIntent(getIntent());

		// The token fetch runs only when Play Services report success; otherwise checkPlayServices
		// has already shown a dialog or finished the activity.
		if (checkPlayServices())
			FirebaseLogginEvent();
	}

	protected void onDestroy() {
		// Any exception from unregistering is swallowed, so super.onDestroy still runs.
		if (networkReceiver_ != null)
			try {
				unregisterReceiver(networkReceiver_);
			} catch (Exception e) {
			}

		super.onDestroy();
	}

	@Override
	public void onResume() {

		super.onResume();

	}

	@Override
	public void onPause() {

		super.onPause();

	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The helper returns true only when it held a listener for this request code, which it
		// then removes. Unmatched codes go to UnityPlayerActivity's own handler.
		if (!mActivityStarterImpl.onActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Starts an activity with specified intent and notifies listener on completion.
	 * 
	 * @param intent
	 *            - The intent to use.
	 * @param listener
	 *            - A listener to call back on completion of the intent.
	 */
	@Override
	public void startActivityForResult(Intent intent, OnActivityResultListener listener) {
		mActivityStarterImpl.startActivityForResult(intent, listener);
	}

	/**
	 * Starts an activity using an intent sender and notifies listener on completion.
	 * 
	 * @param intentSender
	 *            - The intent sender to use.
	 * @param fillInIntent
	 *            - A fill-in intent to further specify the intent being sent.
	 * @param flagsMask
	 *            - Bit mask indicating which flags should be replaced here.
	 * @param flagsValues
	 *            - New values for any bits in flagsMask.
	 * @param extraFlags
	 *            - Additional bits to be enabled.
	 * @param listener
	 *            - A listener to call back on completion of the intent.
	 * @throws SendIntentException
	 *             If the activity to start could not be found.
	 */
	@Override
	public void startIntentSenderForResult(IntentSender intentSender, Intent fillInIntent,
			int flagsMask, int flagsValues, int extraFlags, OnActivityResultListener listener)
					throws IntentSender.SendIntentException {
		mActivityStarterImpl.startIntentSenderForResult(intentSender, fillInIntent, flagsMask,
				flagsValues, extraFlags, listener);
	}

	// to set unity listener in the activity
	public void setListener(String listener) {
		mListener = listener;

	}

	/**
	 * Only stores the token; sendPushToken is what forwards it to Unity.
	 */
	public void setPushToken(String token) {
		Log.i("Unity", "1 push token is ");
		pushToken = token;
		Log.i("Unity", "2 push token is ");
	}

	/**
	 * Reads the country code of the configuration's primary locale, for example "IN", and sends it
	 * to setLocalContry on the GameController(Clone) object.
	 */
	public void getLocalContry() {
		String locale;
		locale = getResources().getConfiguration().locale.getCountry();
		Log.i("Unity", "local contry is " + locale);
		if (locale != null)
			UnityPlayer.UnitySendMessage("GameController(Clone)", "setLocalContry", locale);
		else
			UnityPlayer.UnitySendMessage("GameController(Clone)", "setLocalContry", "");
	}

	/**
	 * Sends "true" only when the availability code equals ConnectionResult.SUCCESS; any other
	 * code, including user-resolvable ones, sends "false".
	 */
	public void isGoogleServiceAvailable() {
		int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		Log.e("Unity", "isGoogleServiceAvailable android " + result);
		UnityPlayer.UnitySendMessage("GameController(Clone)", "setGoogleServiceAvailable",
				Boolean.toString(result == ConnectionResult.SUCCESS));
	}

	public static MainActivity mActivity;

	private void sendPushToken() {

		Log.i("Unity", " push token sending to unity " + (pushToken != null));
		// Null and empty tokens are not sent, so SetPushTokenUnity only ever receives a non-empty
		// value.
		if (pushToken != null && pushToken.length() > 0) {
			Log.i("Unity",
					"pushToken Forcefully sending this data to unity GameController(Clone)");
			UnityPlayer.UnitySendMessage("GameController(Clone)", "SetPushTokenUnity", pushToken);
		}

	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// setSystemUiVisibility needs API 11, so older platforms keep the default window
		// decoration.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			return;
		}

		if (hasFocus) {
			// Runs again on every focus gain, 100 ms later, so the bars are hidden again after
			// focus returns. Each flag is added only from the API level that defines it:
			// hide-navigation from 14, fullscreen and layout-hide-navigation from 16, and
			// immersive-sticky from 19.
			getWindow().getDecorView().postDelayed(new Runnable() {

				@SuppressLint("NewApi")
				@Override
				public void run() {

					// Starts from the current flags and ORs new ones in, so flags set elsewhere
					// are kept.
					int uiOptions = getWindow().getDecorView().getSystemUiVisibility();
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						uiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
					}
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						uiOptions |= View.SYSTEM_UI_FLAG_FULLSCREEN
								| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
					}
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
						uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
					}
					getWindow().getDecorView().setSystemUiVisibility(uiOptions);
				}
			}, 100);
		}
	}

	public void setLocale() {
		NumberFormatter.setLocale(this);
	}

	public String formatNumber(long number) {
		return NumberFormatter.formatNumber(number);
	}

	/**
	 * Opens the system chooser for a plain-text ACTION_SEND with a fixed subject and body; the
	 * user picks the target app.
	 */
	public void share() {
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Play Carrom Live! with me.");
		sendIntent
				.putExtra(Intent.EXTRA_TEXT, " Download from - https://game.example/download.html");
		startActivity(Intent.createChooser(sendIntent, "Share via"));
	}

	public void Vibrate(long dur) {
		// dur is in milliseconds, and the platform requires the VIBRATE permission for this call.
		Vibrator v = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
		v.vibrate(dur);
	}

	/**
	 * Remembers the caller's object name for later connectivity broadcasts, then answers
	 * immediately with "true" or "false" through NetworkAvailableListner on that object.
	 */
	public void isNetworkAvailable(String listner) {
		Log.i("netcheck", "is network avaialble " + listner);
		networkListner = listner;
		Boolean isAvailable = DeviceHelper.isNetworkAvailable(this);
		Log.i("netcheck", "is network avaialble 2 " + listner);
		UnityPlayer.UnitySendMessage(listner, "NetworkAvailableListner",
				Boolean.toString(isAvailable));
		Log.i("netcheck", "is network avaialble 3 " + listner);
	}

	private void onNetworkChange() {
		// Sends the same message as isNetworkAvailable, but only once some Unity object has
		// registered its name through that method.
		Boolean isAvailable = DeviceHelper.isNetworkAvailable(this);
		if (networkListner != null) {
			UnityPlayer.UnitySendMessage(networkListner, "NetworkAvailableListner",
					Boolean.toString(isAvailable));
		}
		Log.i("netcheck", "network change is avaialbe " + isAvailable + " and " + networkListner);
	}

	/**
	 * getApplicationInfo throws NameNotFoundException when the named package is not installed, and
	 * that case maps to false.
	 */
	public boolean isFacebookPresent() {
		boolean installed = false;
		try {
			getPackageManager().getApplicationInfo("com.facebook.katana", 0);
			installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			installed = false;
		}
		return installed;
	}

	@Override
	protected void onStop() {
		Log.i("Unity", "ONSTOP");
		super.onStop();
	}

	/**
	 * An inner, non-static class so that onReceive can reach the enclosing activity's
	 * onNetworkChange. The broadcast's context and intent are ignored, and the state is read again
	 * through DeviceHelper.
	 */
	public class NetworkChangedReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			onNetworkChange();
		}
	}

	public void sendUnityNearByPublishError() {

	}

	public void sendUnityNearByDisconnectError() {

	}

	public void sendUnityNearByPublishSuccess() {

	}

	public void sendUnityNearByDisconnectSuccess() {

	}

	/**
	 * Holds the latest deep link as a string, with string extras appended. geturl reads it, and
	 * removeurl clears it so later reads return null until a new intent carries data.
	 */
	public String urllink = null;

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// Append string extras to the deep link as query parameters
		Bundle bundle = intent.getExtras();
		// Only intents that carry a data URI update urllink; an intent without one leaves the
		// previous link in place.
		Uri uri = intent.getData();
		if (uri != null) {
			if (bundle != null) {
				Uri.Builder builder = uri.buildUpon();
				Iterator<String> keys = bundle.keySet().iterator();
				while (keys.hasNext()) {
					String key = keys.next();
					Object value = bundle.get(key);
					if (value instanceof String) {
						builder.appendQueryParameter(key, (String) value);
					}
				}
				uri = builder.build();
			}

			urllink = uri.toString();
			Log.i("Checking", " onNewIntent received URL : " + urllink);
		}

	}

	public String geturl() {
		Log.i("Checking", "SetURL " + urllink);
		return urllink;
	}

	/**
	 * Clears the stored link and returns the now-null value.
	 */
	public String removeurl() {
		urllink = null;
		return urllink;
	}

	/**
	 * Check the device to make sure it has the Google Play Services APK. If it
	 * doesn't, display a dialog that allows users to download the APK from the
	 * Google Play Store or enable it in the device's system settings.
	 */
	private boolean checkPlayServices() {
		// A user-resolvable code shows the platform's fix dialog under request code
		// PLAY_SERVICES_RESOLUTION_REQUEST; any other failure logs and closes the activity. Both
		// paths return false, so the token fetch in onCreate is skipped even if the user fixes
		// Play Services afterwards.
		GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
		int result = googleAPI.isGooglePlayServicesAvailable(this);
		if (result != ConnectionResult.SUCCESS) {
			if (googleAPI.isUserResolvableError(result)) {
				googleAPI.getErrorDialog(this, result, PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				Log.i(TAG, "This device is not supported.");
				finish();
			}
			return false;
		}
		return true;
	}

	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	PowerManager.WakeLock wakeLock;

	/**
	 * Requests the instance ID asynchronously. The listener runs when the task completes, not
	 * within this call.
	 */
	private void FirebaseLogginEvent() {

		FirebaseInstanceId.getInstance().getInstanceId()
				.addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
			@Override
			public void onComplete(@NonNull Task<InstanceIdResult> task) {
				// A failed task is logged with its exception, and no token is stored or sent.
				if (!task.isSuccessful()) {
					Log.w(TAG, "getInstanceId failed", task.getException());
					return;
				}

				// Get new Instance ID token
				String token = task.getResult().getToken();
				Log.d("Main Activity Token ", "token received");
				// Stores the token, then sendPushToken passes it to Unity.
				setPushToken(token);
				sendPushToken();

			}
		});

	}

	private Context getActivity() {
		return this;
	}

}
