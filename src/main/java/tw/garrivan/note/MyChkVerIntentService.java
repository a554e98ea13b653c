/*
 * Runs the update check and the APK download on the IntentService worker thread, one queued
 * request at a time, and reports each outcome through BroadcastNotifier. The check reads one line
 * from the server, stores it as NOTY_LAST_VER and broadcasts CHKNEWOK, or broadcasts CHKNEWFAIL on
 * any failure. The download saves a non-text response into the external download folder and
 * broadcasts GETNEWOK with the file name; every failed download ends in a single GETNEWFAIL sent
 * from onHandleIntent.
 */
package tw.garrivan.note;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class MyChkVerIntentService extends IntentService {
    private static final String TAG = "MyChkVerIntentService";

    private final BroadcastNotifier mBroadcaster = new BroadcastNotifier(this);

    /**
     * These action strings only route requests inside this service: the start helpers set them and
     * onHandleIntent matches them.
     */
    private static final String ACTION_CHK_VER = "tw.garrivan.note.action.FOO";
    private static final String ACTION_GET = "tw.garrivan.note.action.BAZ";

    private static final String EXTRA_OLDVER = "tw.garrivan.note.extra.OLDVER";
    private static final String EXTRA_PARAM2 = "tw.garrivan.note.extra.PARAM2";

    public MyChkVerIntentService() {
        super("MyChkVerIntentService");
    }

    /**
     * Starts this service to download the new APK. If the service is already
     * performing a task this action will be queued.
     *
     * @see IntentService
     */
    public static void startActionGET(Context context ) {
        Intent intent = new Intent(context, MyChkVerIntentService.class);
        intent.setAction(ACTION_GET);
        context.startService(intent);
    }

    /**
     * Queues a version check; MainActivity shows its progress bar before calling this and hides it
     * when the result broadcast arrives.
     */
    public static void startActionChkVer(Context context ) {
        Intent intent = new Intent(context, MyChkVerIntentService.class);
        intent.setAction(ACTION_CHK_VER);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String new_ver="";
        // A null intent is ignored and nothing is broadcast.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CHK_VER.equals(action)) {
                try {
                    new_ver = handleActionChkVer();
                } catch (MalformedURLException e) {
                    Log.e(TAG, "MalformedURLException: " + e.getMessage(), e);
                    new_ver ="ERR";
                } catch (IOException e) {
                    Log.e(TAG, "Error HttpPost: " + e.getMessage(), e);
                    new_ver ="ERR";
                }
                // Thrown errors, a missing network and a server reply starting with ERR all end
                // here, so one fail message covers all of them.
                if (new_ver.startsWith("ERR")){
                    // 廣播結果：
                    mBroadcaster.broadcastIntentWithMSG(Constants.STATE_ACTION_CHKNEWFAIL,"新版檢查失敗，請稍候再試!");
                }else {
                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
                    // Saved before the OK broadcast so that the receiver's read of NOTY_LAST_VER
                    // sees the new value.
                    sharedPref.edit().putString(Constants.NOTY_LAST_VER,new_ver).apply();
                    // 廣播結果：
                    mBroadcaster.broadcastIntentWithMSG(Constants.STATE_ACTION_CHKNEWOK,"OK!");
                }
            } else if (ACTION_GET.equals(action)) {
                boolean ret_l =false;
                try {
                    ret_l = handleActionGET();

                } catch (MalformedURLException e) {
                    Log.e(TAG, "MalformedURLException: " + e.getMessage(), e);
                } catch (IOException e) {
                    Log.e(TAG, "Error HttpPost: " + e.getMessage(), e);
                }
                // A successful download is broadcast inside handleActionGET, so only a false
                // result needs a broadcast here.
                if (!ret_l ){
                    mBroadcaster.broadcastIntentWithMSG(Constants.STATE_ACTION_GETNEWFAIL,"下載新版失敗，請稍候再試!");
                }
            }
        }
    }

    /**
     * Reads the latest version name from the server, or "ERR" on failure.
     */
    private String handleActionChkVer() throws IOException {

        // Without an active connected network it returns the same ERR as a failed request, and no
        // connection is opened.
        if (!isNetworkAvailableAndConnected(this)) {
            return "ERR";
        }

        String new_ver="ERR";
        String all_url = "http://update-host.example/GCM/chkAppVer.aspx?APP_ID=002";
        URL connectURL = new URL(all_url);
        HttpURLConnection urlConnection =(HttpURLConnection) connectURL.openConnection();
        urlConnection.setDoInput(true);
        urlConnection.setDoOutput(true);
        urlConnection.setUseCaches(false);
        urlConnection.setRequestMethod("GET");
        urlConnection.setRequestProperty("Connection", "Keep-Alive");
        try {
            InputStream in = new BufferedInputStream(urlConnection.getInputStream());
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            // Only the first line of the body counts; an empty body (null) or a line starting with
            // ERR both become ERR.
            new_ver = reader.readLine();
            if (new_ver == null || new_ver.startsWith("ERR")){
                new_ver="ERR";
            }
        } finally {
            // Disconnects in finally, so the connection is released even when reading throws.
            urlConnection.disconnect();
        }
        return  new_ver;
    }

    /**
     * Downloads the new APK into the download folder and broadcasts its file name.
     */
    private boolean handleActionGET() throws IOException {
        boolean ret_l= false;
        if (!isNetworkAvailableAndConnected(this)) {
            return false;
        }

        String all_url = "http://update-host.example/a/getAPK.aspx?APP_ID=002";
        URL connectURL = new URL(all_url);
        HttpURLConnection urlConnection =(HttpURLConnection) connectURL.openConnection();
        urlConnection.setDoInput(true);
        urlConnection.setDoOutput(true);
        urlConnection.setUseCaches(false);
        urlConnection.setRequestMethod("GET");
        urlConnection.setRequestProperty("Connection", "Keep-Alive");
        String fileName ="note.apk";
        try {
            String path = Environment.getExternalStorageDirectory()
                    + "/download/";
            // A text content type means the server sent a message instead of the APK; that branch
            // reads and discards one line and reports failure.
            if (!urlConnection.getContentType().startsWith("text")) {
                String raw = urlConnection.getHeaderField("Content-Disposition");
                if (raw != null && raw.indexOf("=") != -1) {
                    // Takes the text between the first and second '=' of Content-Disposition and
                    // keeps only its last path element, so "attachment; filename=dir/note2.apk"
                    // gives note2.apk; an empty name, "." or ".." keeps the default.
                    String name = new File(raw.split("=")[1]).getName();
                    if (!name.isEmpty() && !name.equals(".") && !name.equals("..")) {
                        fileName = name;
                    }
                }
                File file = new File(path, fileName);
                // A file with the same name is overwritten; the stream is closed in finally even
                // if the copy fails.
                FileOutputStream out = new FileOutputStream(file);
                try {
                    InputStream in = urlConnection.getInputStream();

                    byte[] buffer = new byte[1024];
                    int len1;
                    // Copies in 1 KB chunks until read returns -1 at the end of the stream.
                    while ((len1 = in.read(buffer)) > 0) {
                        out.write(buffer, 0, len1);
                    }
                } finally {
                    out.close();
                }

                // get downloading APK
                // 廣播結果：
                mBroadcaster.broadcastIntentWithMSG(Constants.STATE_ACTION_GETNEWOK,fileName);
                ret_l= true;

            } else {
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                reader.readLine();
                ret_l= false;
            }
        } finally {
            urlConnection.disconnect();
        }
        return ret_l;
    }


    private void handleActionBaz(String param1, String param2) {
        // TODO: Handle action Baz
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * True only when an active network exists and reports itself connected; with no active network
     * it returns false.
     */
    static boolean isNetworkAvailableAndConnected(Context context) {

        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        boolean isNetworkAvailable = cm.getActiveNetworkInfo() != null;
        return isNetworkAvailable &&
                cm.getActiveNetworkInfo().isConnected();
    }

}
