package com.alnolia.framework;

import android.content.Intent;

/**
 * Receives the result of an activity started through an ActivityStarter.
 */
public interface OnActivityResultListener {
    void onActivityResult(int resultCode, Intent data);
}
