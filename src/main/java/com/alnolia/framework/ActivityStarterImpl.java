package com.alnolia.framework;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.util.Log;
import android.util.SparseArray;

/**
 * An activity helper class capable of starting other activities and invoking the specified
 * callback as soon as the requested activity is completed. Simultaneous requests are supported,
 * with unique request codes that are assigned and managed internally.
 * 
 */
public class ActivityStarterImpl implements ActivityStarter {
    private static final String LOG_TAG = "ActivityStarterImpl";

    private Activity mActivity = null;
    /**
     * Request codes start at 1000 and only grow; after Integer.MAX_VALUE the increment overflows
     * negative and getNextRequestCode restarts the count at 0.
     */
    private int mNextRequestCode = 1000;
    /**
     * Maps each pending request code to its listener; an entry stays until a result with that code
     * arrives.
     */
    private SparseArray<OnActivityResultListener> mRegisteredListeners = new SparseArray<OnActivityResultListener>();

    /**
     * Constructor that needs to know about the activity that is using the class.
     * 
     * @param activity
     *            - An activity to use.
     */
    public ActivityStarterImpl(Activity activity) {
        this.mActivity = activity;
    }

    /**
     * The activity's onActivityResult method should redirect to this one.
     * 
     * @param requestCode
     *            - The request code as it was passed on to startActivityForResult.
     * @param resultCode
     *            - The result code sent.
     * @param data
     *            - An intent object with other data sent back from the called activity.
     * @return true if a listener was registered for the request code and the result was delivered,
     *         otherwise false.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(LOG_TAG, String.format(
                "onActivityResult() - Received activity result: request code = %s, result code = %s, data = %s",
                requestCode, resultCode, data));
        // The listener runs before its entry is removed, so if the listener throws, the entry
        // stays registered and its code stays taken.
        OnActivityResultListener listener = this.mRegisteredListeners.get(requestCode);
        if (listener != null) {
            listener.onActivityResult(resultCode, data);
            this.mRegisteredListeners.remove(requestCode);
            return true;
        }
        // False tells the caller the code was not issued here, so it can pass the result on to its
        // own handling.
        return false;
    }

    /**
     * Starts an activity with specified intent and notifies listener on completion.
     * 
     * @param intent
     *            - The intent to use.
     * @param listener
     *            - A listener to call back on completion of the intent.
     */
    public void startActivityForResult(Intent intent, OnActivityResultListener listener) {
        // The code is taken and the listener stored before the activity starts, so a result that
        // comes back quickly can still find its listener.
        int requestCode = this.registerListener(listener);
        Log.d(LOG_TAG, String.format(
                "startActivityForResult() - Intent = %s, listener = %s, request code = %s",
                intent, listener, requestCode));
        this.mActivity.startActivityForResult(intent, requestCode);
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
    public void startIntentSenderForResult(IntentSender intentSender, Intent fillInIntent,
            int flagsMask, int flagsValues, int extraFlags, OnActivityResultListener listener)
            throws IntentSender.SendIntentException {
        // Registered before sending, as in startActivityForResult, so the result code is already
        // mapped when it returns.
        int requestCode = this.registerListener(listener);
        Log.d(LOG_TAG,
                String.format(
                        "startIntentSenderForResult() - Intent sender = %s, fill-in intent = %s, flags mask = %h, flags values = %h, extra flags = %h, listener = %s, request code = %s",
                        intentSender, fillInIntent, flagsMask, flagsValues, extraFlags,
                        listener, requestCode));
        this.mActivity.startIntentSenderForResult(intentSender, requestCode, fillInIntent,
                flagsMask, flagsValues, extraFlags);
    }

    /**
     * Get request code that is not already present on the list of registered listeners.
     * 
     * @return A valid request code that is not already registered.
     */
    private int getNextRequestCode() {
        // Skips codes still held by pending listeners, e.g. with 1000 pending and the counter at
        // 1000 it returns 1001. Loops forever only if every non-negative code is registered.
        while (true) {
            if (this.mNextRequestCode < 0)
                this.mNextRequestCode = 0;
            // indexOfKey returns a negative value when the key is absent.
            if (this.mRegisteredListeners.indexOfKey(this.mNextRequestCode) < 0)
                return this.mNextRequestCode++;
            this.mNextRequestCode++;
        }
    }

    /**
     * Register a callback listener and associate it with a request code.
     * 
     * @param listener
     *            - The callback to add to the list of registered listeners.
     * @return The request code associated with the newly registered listener.
     */
    private int registerListener(OnActivityResultListener listener) {
        int requestCode = this.getNextRequestCode();
        this.mRegisteredListeners.put(requestCode, listener);
        return requestCode;
    }
}
