package com.alnolia.framework;

import android.content.Intent;
import android.content.IntentSender;

/**
 * Starts activities and calls the given listener back with their result.
 */
public interface ActivityStarter {
    void startActivityForResult(Intent intent, OnActivityResultListener listener);

    void startIntentSenderForResult(IntentSender intentSender, Intent fillInIntent,
            int flagsMask, int flagsValues, int extraFlags, OnActivityResultListener listener)
            throws IntentSender.SendIntentException;
}
