/*
 * Stand-in for Google Play services' ConnectionResult (not served on the registry):
 * only the member that the app calls.
 */
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
