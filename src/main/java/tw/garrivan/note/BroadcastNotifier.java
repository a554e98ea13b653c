/*
 * Sends an app-local broadcast carrying a status code and a message, which the background services
 * use to report their results to receivers registered inside this app.
 */
package tw.garrivan.note;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

public class BroadcastNotifier {
    private LocalBroadcastManager mBroadcaster;

    public BroadcastNotifier(Context context) {
        this.mBroadcaster = LocalBroadcastManager.getInstance(context);
    }

    // Uses LocalBroadcastManager.sendBroadcast to send Intents to any BroadcastReceiver
    // components that are in this app.
    public void broadcastIntentWithMSG (int status, String err_msg) {
        // Every call uses the one shared action, so a single receiver filter catches all results
        // and tells them apart by the status extra.
        Intent localIntent = new Intent(Constants.BROADCAST_ACTION)
                .putExtra(Constants.EXTENDED_DATA_STATUS, status)
                .putExtra(Constants.EXTENDED_DATA_MSG, err_msg);
        mBroadcaster.sendBroadcast(localIntent);
    }

}
