/*
 * Runs the main screen, which shows the saved phone number and the last notification, starts token
 * registration while no token has been sent, and drives the in-app update flow. Menu items and the
 * resume step start background services, and their results come back as local broadcasts that
 * ResponseReceiver dispatches by status code to update the progress bar, the status text and
 * toasts. The receiver is registered in onCreate and onResume and unregistered in onPause, with a
 * flag so it is never added twice. The static context set in onCreate is what sendNotification and
 * the download dialog build on, so both need the activity to have been created first.
 */
package tw.garrivan.note;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.File;
import java.math.BigInteger;

public class MainActivity extends AppCompatActivity {

    private static final String TAG = "MainActivity";
    private ProgressBar mRegistrationProgressBar;
    private TextView mInformationTextView;
    /**
     * Tracks whether the local receiver is registered so that registerReceiver adds it at most
     * once; onPause clears it.
     */
    private boolean isReceiverRegistered;
    private IntentFilter statusIntentFilter;
    private ResponseReceiver mResponseReceiver = null;

    /**
     * Set in onCreate and used by the static sendNotification and by the download dialog's Yes
     * button, so both rely on onCreate having run.
     */
    private static Context mContext;

    /**
     * Bound in onCreate; because they are static, they point at the views of the most recently
     * created instance.
     */
    public static TextView  m_MOB_NO;
    public static TextView text_last_message  ;

    private boolean had_send =false;

    /**
     * Request code passed to the Play Services error dialog.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mContext =this;
        // With readAgain false, the defaults from pref_general are written only if they have not
        // been applied before, so user changes are kept.
        PreferenceManager.setDefaultValues(this, R.xml.pref_general, false);


        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        String mob_no = sharedPref.getString(SettingsActivity.KEY_MOB_NO, "");
        String m_message= sharedPref.getString(Constants.NOTY_MESSAGE, "");
        String m_title= sharedPref.getString(Constants.NOTY_TITLE, "");

        m_MOB_NO = findViewById(R.id.mob_no_id);
        m_MOB_NO.setText(mob_no);

        text_last_message = findViewById(R.id.cnt_last_msg);
        // An empty stored message shows a placeholder; otherwise title and message are joined with
        // a full-width colon, for example title "A" and message "B" give "A：B".
        if (m_message.equals("")) {
            text_last_message.setText("(無)");
        }else{
            text_last_message.setText(m_title+"："+m_message);
        }


        statusIntentFilter = new IntentFilter(
                Constants.BROADCAST_ACTION);

        statusIntentFilter.addDataScheme("");

        mResponseReceiver = new ResponseReceiver();

        mRegistrationProgressBar = findViewById(R.id.registrationProgressBar);
        // onResume also calls registerReceiver right after this, and the flag turns that second
        // call into a no-op.
        registerReceiver();

        mInformationTextView = findViewById(R.id.informationTextView);

        // Without a phone number the prompt text is shown; with one, the stored sent-token flag
        // picks the done message and hides the bar, and if the flag is false the layout's first
        // text stays until onResume starts registration.
        if (mob_no.equals("")) {
            mInformationTextView.setText(getString(R.string.empty_meb_no_message));
        }else {// 已經有手機號碼了。
            boolean sentToken = sharedPref.getBoolean(Constants.SENT_TOKEN_TO_SERVER, false);
            if (sentToken) {
                mInformationTextView.setText(getString(R.string.gcm_send_message));
                mRegistrationProgressBar.setVisibility(ProgressBar.GONE);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        boolean ret_l =true;
        int id = item.getItemId();

        switch (id) {
            case R.id.action_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                break;
            case R.id.action_last_msg:
                // Replays the stored last notification, with empty strings for absent fields; an
                // empty URL makes its tap reopen this activity.
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
                String  message = sharedPref.getString(Constants.NOTY_MESSAGE, "");
                String  title = sharedPref.getString(Constants.NOTY_TITLE, "");
                String  url = sharedPref.getString(Constants.NOTY_URL, "");
                sendNotification(message,title,url);
                break;
            case R.id.action_chk_new:
                //  show process bar
                mRegistrationProgressBar.setVisibility(ProgressBar.VISIBLE);
                MyChkVerIntentService.startActionChkVer(this);

                break;
            // Unhandled items go to the superclass, whose answer is returned.
            default: ret_l = super.onOptionsItemSelected(item);

        }

        return ret_l;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // 掛上監聽器
        registerReceiver();

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

        boolean send_ok = sharedPref.getBoolean(Constants.SENT_TOKEN_TO_SERVER, false);

        // This runs on every resume, so each return to the screen starts registration again until
        // the sent-token flag is true; it starts only if Play Services is available.
        if (!send_ok) {
            if (checkPlayServices()) {
                // Start IntentService to register this application with GCM.
                mInformationTextView.setText(getString(R.string.registering_message));
                mRegistrationProgressBar.setVisibility(ProgressBar.VISIBLE);
                Intent intent = new Intent(this, RegistrationIntentService.class);
                startService(intent);
            }
        }
    }


    @Override
    protected void onPause() {
        // Unregistered before super.onPause and the flag cleared so that the next onResume
        // registers again; broadcasts sent while paused do not reach this activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mResponseReceiver);
        isReceiverRegistered = false;
        super.onPause();
    }


    private void registerReceiver() {
        if (!isReceiverRegistered) {
            LocalBroadcastManager.getInstance(this).registerReceiver(mResponseReceiver,
                    statusIntentFilter);
            isReceiverRegistered = true;
        }
    }

    /**
     * Broadcast receiver that receives result from IntentService
     */
    private class ResponseReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String b_msg = intent.getStringExtra(Constants.EXTENDED_DATA_MSG);
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
            // A missing status extra reads as -1, which falls through to the default toast.
            switch (intent.getIntExtra(Constants.EXTENDED_DATA_STATUS,
                    -1)) {
                // The text follows the stored sent-token flag rather than the broadcast alone.
                case Constants.STATE_ACTION_GETIDOK:
                    mRegistrationProgressBar.setVisibility(ProgressBar.GONE);
                    boolean sentToken = sharedPref.getBoolean(Constants.SENT_TOKEN_TO_SERVER, false);
                    if (sentToken) {
                        mInformationTextView.setText(getString(R.string.gcm_send_message));
                    } else {
                        mInformationTextView.setText(getString(R.string.token_error_message));
                    }
                    Toast.makeText(MainActivity.this, b_msg, Toast.LENGTH_SHORT).show();

                    break;
                case Constants.STATE_ACTION_GETIDFAIL:
                    mRegistrationProgressBar.setVisibility(ProgressBar.GONE);
                    sentToken = sharedPref.getBoolean(Constants.SENT_TOKEN_TO_SERVER, false);
                    // A non-empty message replaces the status text directly; with an empty one the
                    // stored flag picks the text.
                    if (b_msg.equals("")) {
                        if (sentToken) {
                            mInformationTextView.setText(getString(R.string.gcm_send_message));
                        } else {
                            mInformationTextView.setText(getString(R.string.token_error_message));
                        }
                        Toast.makeText(MainActivity.this, b_msg, Toast.LENGTH_LONG).show();
                    }else{
                        mInformationTextView.setText(b_msg);
                    }
                    break;
                case Constants.STATE_ACTION_CHKNEWFAIL:
                    mRegistrationProgressBar.setVisibility(ProgressBar.GONE);
                    Toast.makeText(MainActivity.this, b_msg, Toast.LENGTH_LONG).show();
                    break;
                case Constants.STATE_ACTION_CHKNEWOK:
                    mRegistrationProgressBar.setVisibility(ProgressBar.GONE);
                    // The service saves this value before it broadcasts, and
                    // SharedPreferences.apply updates the in-memory copy at once, so the new
                    // version is visible here.
                    String new_ver= sharedPref.getString(Constants.NOTY_LAST_VER, "");

                    PackageManager pm = getPackageManager();
                    PackageInfo pInfo = null ;
                    String app_ver_name_str ;
                    try {
                        // If the lookup fails the installed version becomes empty, and
                        // compareVersion then ranks a server version such as "1.2" as newer, since
                        // "1" against "" compares as text and gives a positive result.
                        pInfo = pm.getPackageInfo("tw.garrivan.note",0);
                        app_ver_name_str = pInfo.versionName;
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                        app_ver_name_str="";
                    }

                    // Only a strictly newer server version prompts; an empty saved version
                    // compares below any non-empty installed one, for example "" against "1" gives
                    // a negative result.
                    if (compareVersion(new_ver, app_ver_name_str)>0) {
                        showDownloadDialog(mContext, "是否下載並安裝新版本？");
                    }
                    break;
                case Constants.STATE_ACTION_GETNEWOK:
                    mRegistrationProgressBar.setVisibility(ProgressBar.GONE);
                    Toast.makeText(MainActivity.this, b_msg, Toast.LENGTH_LONG).show();
                    // b_msg holds the file name; the path is rebuilt from the same external
                    // download folder the service writes to, and the package-archive MIME type
                    // hands the file to the installer.
                    Intent it = new Intent(Intent.ACTION_VIEW);
                    String    ext = Environment.getExternalStorageDirectory()
                            + "/download/" + b_msg;
                    File file=new File(ext);
                    it.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                    it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(it);
                    finish();
                    System.exit(0);
                    break;
                case Constants.STATE_ACTION_GETNEWFAIL:
                    mRegistrationProgressBar.setVisibility(ProgressBar.GONE);
                    Toast.makeText(MainActivity.this, b_msg, Toast.LENGTH_LONG).show();
                    break;
                default:
                    Toast.makeText(MainActivity.this, "UnKnow STATUS CODE", Toast.LENGTH_LONG).show();
                    break;

            }
        }
    }
    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    private boolean checkPlayServices() {
        // Returns true only on SUCCESS; a user-resolvable problem shows the Play Services fix
        // dialog and returns false, so onResume skips registration this time, and any other code
        // finishes the activity.
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        boolean ret_l ;
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST)
                        .show();
                ret_l =false;
            } else {
                Log.i(TAG, "This device is not supported.");
                finish();
                ret_l= false;
            }

        }else{
            ret_l = true;
        }
        return ret_l;
    }

    // 產生通知
    public static void sendNotification( String message,String title,String url) {
        // 這是點擊開啟後的 Intent
        Intent intent;
        // A non-empty URL opens in a browsable app; otherwise the tap returns to MainActivity,
        // where CLEAR_TOP with SINGLE_TOP reuses an instance already on top instead of stacking a
        // new one.
        if (url !=null && !url.equals("")) {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
        }else{
            intent = new Intent(mContext, MainActivity.class);
        }

        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with no flags, so a matching PendingIntent the system already holds is
        // reused as it is.
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent,
                0);
        // 传这个PendingIntent对象

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // The vibration pattern starts with a 500 ms wait and then alternates 500 ms on and off;
        // the light blinks blue 100 ms on and 3000 ms off; auto-cancel removes the notification
        // when tapped.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mContext)
                .setSmallIcon(R.drawable.ic_stat_ic_notification)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setVibrate(new long[] { 500, 500, 500, 500, 500, 500, 500, 500, 500 })
                .setLights(Color.BLUE, 100, 3000)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        // Fixed id 0, so each new notification replaces the previous one rather than adding
        // another.
        notificationManager.notify(0, notificationBuilder.build());
    }

        /**
         * The dialog is not cancelable, so the user must choose; Yes shows the bar and queues the
         * download, whose result returns as GETNEWOK or GETNEWFAIL, while No only closes it.
         */
        public void showDownloadDialog(Context context, String yn_msg) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(yn_msg)
                    .setCancelable(false)
                    .setPositiveButton("是",
                            new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog,
                                                    final int id) {
                                    mRegistrationProgressBar.setVisibility(ProgressBar.VISIBLE);
                                    MyChkVerIntentService.startActionGET(mContext);
                                }
                            })
                    .setNegativeButton("否",
                            new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog,
                                                    final int id) {
                                }
                            });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
    }

    // 版本號逐段比較：兩段都是數字時比數值（1.10 比 1.9 新），否則比文字
    private static int compareVersion(String new_ver, String old_ver) {
        // Missing trailing segments become empty strings, which never match digits, so they
        // compare as text; "1.0" against "1" compares "0" with "" and gives a positive result.
        String[] new_parts = new_ver.split("\\.");
        String[] old_parts = old_ver.split("\\.");
        for (int i = 0; i < Math.max(new_parts.length, old_parts.length); i++) {
            String new_part = i < new_parts.length ? new_parts[i] : "";
            String old_part = i < old_parts.length ? old_parts[i] : "";
            // BigInteger keeps long digit runs from overflowing, for example "2.0.3" against
            // "2.0.12" gives 3 < 12, a negative result. Mixed segments compare by character, so
            // "2a" against "10" is positive because '2' > '1'.
            int ret_l = new_part.matches("\\d+") && old_part.matches("\\d+")
                    ? new BigInteger(new_part).compareTo(new BigInteger(old_part))
                    : new_part.compareTo(old_part);
            if (ret_l != 0) {
                return ret_l;
            }
        }
        // Reached only when every segment compared equal.
        return 0;
    }

}
