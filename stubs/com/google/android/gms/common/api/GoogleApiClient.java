package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' API client: a type only.
 */
public abstract class GoogleApiClient {
}
