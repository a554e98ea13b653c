package tw.garrivan.note;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.iid.InstanceIDListenerService;

/**
 * When to Retrieve or Refresh the Token
 * <p>
 * Here's how to retrieve the instance ID token or request a new token:
 * <p>
 * When your application starts. In most cases, you retrieve the token in onCreate of an Activity.
 * When your application receives a new token. This requires you to implement a service that extends
 * InstanceIdListenerService and override onTokenRefresh. For more information, see the
 * Implementing an InstanceIDListenerService section below.
 * When the security of a token may have been compromised.
 * When an application is restored on a new device.
 * When an user uninstalls/reinstall the app.
 * When an user clears application data.
 */
public class MyInstanceIDListenerService extends InstanceIDListenerService {

    private static final String TAG = "MyInstanceIDLS";

    /**
     * Called if InstanceID token is updated. This may occur if the security of
     * the previous token had been compromised. Note that this is called when the InstanceID token
     * is initially generated so this is where you would retrieve the token.
     */
    // [START refresh_token]
    @Override
    public void onTokenRefresh() {
        // Fetch updated Instance ID token and notify our app's server of any changes (if applicable).

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        sharedPref.edit().putBoolean(Constants.SENT_TOKEN_TO_SERVER, false).apply();
        // Start IntentService to register this application with GCM.
        Intent intent = new Intent(this, RegistrationIntentService.class);
        startService(intent);
    }
    // [END refresh_token]
}
