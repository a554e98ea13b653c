/*
 * Stores each push message's message, title and url in the default preferences, shows
 * "title：message" on the main screen's last-message view when that view exists, and then asks
 * MainActivity to post a notification from the same three values.
 */
package tw.garrivan.note;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;

/**
 * 收到推播：存起來，更新主畫面的最後訊息，並產生通知。
 */
public class MyGcmListenerService extends GcmListenerService {

    private static final String TAG = "MyGcmListenerService";

    @Override
    public void onMessageReceived(String from, Bundle data) {
        final String message = data.getString("message");
        final String title = data.getString("title");
        String url = data.getString("url");
        Log.d(TAG, "From: " + from);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // A missing extra reaches here as null, and putString with null removes that key instead
        // of storing it; sendNotification still receives the null.
        sharedPref.edit().putString(Constants.NOTY_MESSAGE, message)
                .putString(Constants.NOTY_TITLE, title)
                .putString(Constants.NOTY_URL, url).apply();

        // 主畫面在的話，在它的 UI thread 上更新。
        if (MainActivity.text_last_message != null) {
            MainActivity.text_last_message.post(new Runnable() {
                @Override
                public void run() {
                    MainActivity.text_last_message.setText(title + "：" + message);
                }
            });
        }
        MainActivity.sendNotification(message, title, url);
    }
}
