/*
 * Reads the mobile number from the default preferences, gets an Instance ID token for the default
 * sender ID and sends both to the registration endpoint with an HTTP GET, all on the IntentService
 * worker thread. The result is stored as SENT_TOKEN_TO_SERVER and broadcast through
 * BroadcastNotifier as GETIDOK or GETIDFAIL with a message. An empty number fails at once, without
 * a token or a request.
 */
package tw.garrivan.note;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * 取得 GCM 的 Instance ID token，連同手機號碼送到伺服器註冊。
 */
public class RegistrationIntentService extends IntentService {
    private static final String TAG = "RegIntentService";

    private BroadcastNotifier mBroadcaster;

    public RegistrationIntentService() {
        super("RegistrationIntentService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Built in onCreate rather than in the constructor, because the service's Context is
        // attached only after construction.
        mBroadcaster = new BroadcastNotifier(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        String mob_no = sharedPref.getString(SettingsActivity.KEY_MOB_NO, "");
        if (mob_no.equals("")) {
            mBroadcaster.broadcastIntentWithMSG(Constants.STATE_ACTION_GETIDFAIL,
                    getString(R.string.empty_meb_no_message));
            return;
        }
        // Stays false when getToken or the request throws, so every IOException ends as a stored
        // false and a failure broadcast.
        boolean ret_l = false;
        try {
            String token = InstanceID.getInstance(this).getToken(getString(R.string.gcm_defaultSenderId),
                    GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
            ret_l = sendRegistrationToServer(mob_no, token);
        } catch (IOException e) {
            Log.e(TAG, "Failed to complete token refresh: " + e.getMessage(), e);
        }
        sharedPref.edit().putBoolean(Constants.SENT_TOKEN_TO_SERVER, ret_l).apply();
        // 廣播結果：
        if (ret_l) {
            mBroadcaster.broadcastIntentWithMSG(Constants.STATE_ACTION_GETIDOK, "註冊完成!");
        } else {
            mBroadcaster.broadcastIntentWithMSG(Constants.STATE_ACTION_GETIDFAIL, getString(R.string.token_error_message));
        }
    }

    /**
     * Sends the token with the mobile number; true when the server answers OK.
     */
    private boolean sendRegistrationToServer(String mob_no, String token) throws IOException {
        if (!MyChkVerIntentService.isNetworkAvailableAndConnected(this)) {
            return false;
        }

        // Both values are URL-encoded, so a number such as "0912 345 678" is sent as 0912+345+678
        // and decodes back unchanged on the server.
        String all_url = "http://update-host.example/GCM/setRegID.aspx?APP_ID=002&MOB_NO="
                + URLEncoder.encode(mob_no, "UTF-8") + "&REG_ID=" + URLEncoder.encode(token, "UTF-8");
        HttpURLConnection urlConnection = (HttpURLConnection) new URL(all_url).openConnection();
        urlConnection.setUseCaches(false);
        urlConnection.setRequestMethod("GET");
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            String ret_str = reader.readLine();
            // Only the first line of the body counts: "OK", or "OK" followed by more text, is
            // success; an empty body gives null and so false.
            return ret_str != null && ret_str.startsWith("OK");
        } finally {
            urlConnection.disconnect();
        }
    }
}
