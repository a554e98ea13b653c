/*
 * Stand-in for GCM's InstanceID (play-services-gcm is not served on the registry):
 * makes a token once, keeps it in the app's own preferences, and returns that one after.
 */
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {
    private final SharedPreferences mStore;

    private InstanceID(Context context) {
        mStore = context.getSharedPreferences("com.google.android.gms.iid", Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        String token = mStore.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            mStore.edit().putString("token", token).apply();
        }
        return token;
    }
}
