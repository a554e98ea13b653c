/*
 * Stand-in for GCM's GoogleCloudMessaging (play-services-gcm is not served on the registry):
 * only the member that the app calls.
 */
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {
    public static final String INSTANCE_ID_SCOPE = "GCM";
}
