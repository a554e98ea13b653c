/*
 * Robolectric tests that drive MainActivity through its menu, its settings screen and the services
 * it starts, with an UpdateHostServer answering the app's HTTP requests through the proxy settings
 * that RunApp.serve sets. Each test seeds the default preferences, builds the activity, then uses
 * RunApp.runStartedServices to run queued services and main-looper work before checking views,
 * preferences, notifications, dialogs and toasts. The After method stops any server and clears
 * LocalBroadcastManager's singleton.
 */
package tw.garrivan.note;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;

import updatehost.UpdateHostServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit creates a new test instance per test, so these fields are read again from each test's
     * application.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Set only by tests that start a server, so the After method can stop it; null otherwise.
     */
    private UpdateHostServer server;

    @After
    public void stopServerAndApp() {
        if (server != null) {
            server.stop();
        }
        // 每個測試都像新的 process：LocalBroadcastManager 不留前一個測試的 receiver
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    private String information(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.informationTextView)).getText().toString();
    }

    private Intent nextStartedService() {
        // Each call takes one intent off the queue of started services and returns null once the
        // queue is empty.
        return shadowOf(app).getNextStartedService();
    }

    /** 已有手機號碼、也註冊過了的主畫面 */
    private ActivityController<MainActivity> startRegistered() {
        // With the flag already true, the main screen is expected not to start registration again.
        prefs.edit().putString(SettingsActivity.KEY_MOB_NO, "0912345678")
                .putBoolean(Constants.SENT_TOKEN_TO_SERVER, true).apply();
        // setup takes the activity through create, start, postCreate, resume and visible.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** 主畫面按「檢查新版」，伺服器上是 version 版 */
    private MainActivity checkNewVersion(String version, File apk) throws Exception {
        // The server answers the version check with version; a null apk makes the download
        // endpoint answer an error line instead of a file.
        server = RunApp.serve(version, apk);
        MainActivity activity = startRegistered().get();
        shadowOf(activity).clickMenuItem(R.id.action_chk_new);
        // Runs the version check that the menu click started, plus anything it queues.
        RunApp.runStartedServices();
        return activity;
    }

    private Notification notification() {
        // Reads the notification posted with id 0, so every notification check here relies on
        // MainActivity.sendNotification using that id.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(0);
    }

    @Test
    public void freshInstallShowsNoMessageAndAsksForTheNumber() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("", MainActivity.m_MOB_NO.getText().toString());
        assertEquals("(無)", MainActivity.text_last_message.getText().toString());

        // Registration runs with an empty number and fails before any request, so no server is
        // needed and the flag stays false.
        RunApp.runStartedServices();
        assertEquals(app.getString(R.string.empty_meb_no_message), information(activity));
        assertFalse(prefs.getBoolean(Constants.SENT_TOKEN_TO_SERVER, false));
    }

    @Test
    public void storedNumberAndMessageAreShown() {
        prefs.edit().putString(Constants.NOTY_TITLE, "公告").putString(Constants.NOTY_MESSAGE, "明天放假").apply();
        MainActivity activity = startRegistered().get();
        assertEquals("0912345678", MainActivity.m_MOB_NO.getText().toString());
        assertEquals("公告：明天放假", MainActivity.text_last_message.getText().toString());
        assertEquals(app.getString(R.string.gcm_send_message), information(activity));
        assertNull(nextStartedService());
    }

    @Test
    public void numberEnteredInSettingsReachesMainScreenAndRegistersAgain() {
        ActivityController<MainActivity> controller = startRegistered();
        shadowOf(controller.get()).clickMenuItem(R.id.action_settings);
        Intent settings = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());

        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
        // 像輸入框按下確定時一樣
        EditTextPreference preference = (EditTextPreference) activity.findPreference(SettingsActivity.KEY_MOB_NO);
        // Saving only when the listener returns true follows the preference's own order: listener
        // first, then setText.
        if (preference.getOnPreferenceChangeListener().onPreferenceChange(preference, "0987654321")) {
            preference.setText("0987654321");
        }
        assertEquals("0987654321", prefs.getString(SettingsActivity.KEY_MOB_NO, ""));
        assertEquals("0987654321", MainActivity.m_MOB_NO.getText().toString());
        assertFalse(prefs.getBoolean(Constants.SENT_TOKEN_TO_SERVER, true));

        // Pause and resume alone must start registration, because the settings change cleared the
        // flag.
        controller.pause().resume();
        assertEquals(RegistrationIntentService.class.getName(), nextStartedService().getComponent().getClassName());
    }

    @Test
    public void registrationSendsTokenWithNumberToServer() throws Exception {
        server = RunApp.serve("1.0", null);
        // Spaces in the number test the encoding round trip: the server must store exactly this
        // string.
        prefs.edit().putString(SettingsActivity.KEY_MOB_NO, "0912 345 678").apply();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Before any service runs, the screen already shows the registering message.
        assertEquals(app.getString(R.string.registering_message), information(activity));

        RunApp.runStartedServices();
        assertEquals(app.getString(R.string.gcm_send_message), information(activity));
        assertTrue(prefs.getBoolean(Constants.SENT_TOKEN_TO_SERVER, false));
        assertTrue(server.mRegIds.get("0912 345 678").length() > 0);
    }

    @Test
    public void registrationFailsWhenServerCannotBeReached() throws Exception {
        // A started then stopped server leaves the proxy on a closed port, so the request throws
        // an IOException and registration fails.
        RunApp.serve("1.0", null).stop();
        prefs.edit().putString(SettingsActivity.KEY_MOB_NO, "0912345678").apply();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        RunApp.runStartedServices();
        assertEquals("註冊失敗，請稍候再試!", information(activity));
        assertFalse(prefs.getBoolean(Constants.SENT_TOKEN_TO_SERVER, true));
    }

    @Test
    public void tokenRefreshClearsFlagAndRegistersAgain() {
        prefs.edit().putBoolean(Constants.SENT_TOKEN_TO_SERVER, true).apply();
        // The expected effects come from MyInstanceIDListenerService.onTokenRefresh: flag cleared
        // and registration queued.
        Robolectric.buildService(MyInstanceIDListenerService.class).create().startCommand(0, 1);
        assertFalse(prefs.getBoolean(Constants.SENT_TOKEN_TO_SERVER, true));
        assertEquals(RegistrationIntentService.class.getName(), nextStartedService().getComponent().getClassName());
    }

    @Test
    public void pushMessageIsStoredShownAndNotified() {
        startRegistered();
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "000000000000")
                .putExtra("title", "公告").putExtra("message", "明天放假").putExtra("url", "http://example.com/a");
        Robolectric.buildService(MyGcmListenerService.class, push).create().startCommand(0, 1);
        // Runs the posted setText on the last-message view before it is checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("明天放假", prefs.getString(Constants.NOTY_MESSAGE, ""));
        assertEquals("公告", prefs.getString(Constants.NOTY_TITLE, ""));
        assertEquals("http://example.com/a", prefs.getString(Constants.NOTY_URL, ""));
        assertEquals("公告：明天放假", MainActivity.text_last_message.getText().toString());
        assertEquals("公告", shadowOf(notification()).getContentTitle().toString());
        assertEquals("明天放假", shadowOf(notification()).getContentText().toString());
    }

    @Test
    public void lastMessageMenuPostsStoredMessageThatOpensItsUrlOrTheApp() {
        prefs.edit().putString(Constants.NOTY_TITLE, "公告").putString(Constants.NOTY_MESSAGE, "明天放假")
                .putString(Constants.NOTY_URL, "http://example.com/a").apply();
        MainActivity activity = startRegistered().get();
        shadowOf(activity).clickMenuItem(R.id.action_last_msg);
        assertEquals("明天放假", shadowOf(notification()).getContentText().toString());
        Intent open = shadowOf(notification().contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("http://example.com/a", open.getDataString());

        // Without a stored url, the notification is expected to open MainActivity instead.
        prefs.edit().remove(Constants.NOTY_URL).apply();
        shadowOf(activity).clickMenuItem(R.id.action_last_msg);
        open = shadowOf(notification().contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
    }

    @Test
    public void installedVersionOnServerAsksNothing() throws Exception {
        checkNewVersion("1.0", null);
        // The answered version is stored as NOTY_LAST_VER even when nothing newer is offered.
        assertEquals("1.0", prefs.getString(Constants.NOTY_LAST_VER, ""));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void versionsCompareByNumberNotByText() throws Exception {
        // Installed 1.9 against 1.10: as text "1.10" sorts before "1.9", but by number 10 is
        // greater than 9, so the dialog must appear.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.9";
        checkNewVersion("1.10", null);
        assertEquals("是否下載並安裝新版本？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void emptyVersionAnswerToastsCheckFailure() throws Exception {
        // A null version makes the server send an empty body, which must end in the check-failure
        // toast.
        checkNewVersion(null, null);
        assertEquals("新版檢查失敗，請稍候再試!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedCheckToastsAndOffersNoEarlierVersion() throws Exception {
        prefs.edit().putString(Constants.NOTY_LAST_VER, "1.1").apply();
        // With no active network the check must fail and show the toast, and no dialog may appear.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        checkNewVersion("1.1", null);
        assertEquals("新版檢查失敗，請稍候再試!", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void newerVersionIsDownloadedAndInstalledOnYes() throws Exception {
        File apk = new File(Files.createTempDirectory("server").toFile(), "note-1.1.apk");
        Files.write(apk.toPath(), new byte[] {'P', 'K', 3, 4, 0, 1, 2});
        // Created first so the app has a download folder in Robolectric's external storage to save
        // note-1.1.apk into.
        File download = new File(Environment.getExternalStorageDirectory(), "download");
        download.mkdirs();
        MainActivity activity = checkNewVersion("1.1", apk);
        assertEquals("1.1", prefs.getString(Constants.NOTY_LAST_VER, ""));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("是否下載並安裝新版本？", shadowOf(dialog).getMessage().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // MainActivity 啟動安裝程式後 System.exit(0)：擋下來，讓測試的 JVM 繼續
        System.setSecurityManager(new SecurityManager() {
            // An empty checkPermission lets every other check pass, including setting the manager
            // back to null below.
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("System.exit(" + status + ")");
            }
        });
        try {
            RunApp.runStartedServices();
            // Reaching here means the services finished without calling System.exit, which fails
            // the test.
            fail("no System.exit");
        } catch (SecurityException exit) {
            assertEquals("System.exit(0)", exit.getMessage());
        } finally {
            // Removing the manager lets System.exit work again for the rest of the JVM.
            System.setSecurityManager(null);
        }
        File downloaded = new File(download, "note-1.1.apk");
        // The saved file must match the served one byte for byte.
        assertArrayEquals(Files.readAllBytes(apk.toPath()), Files.readAllBytes(downloaded.toPath()));
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(Uri.fromFile(downloaded), install.getData());
    }

    @Test
    public void serverWithoutApkEndsInDownloadFailure() throws Exception {
        checkNewVersion("1.1", null);
        // Accepting queues the download, which gets the server's error line instead of a file.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        RunApp.runStartedServices();
        assertEquals("下載新版失敗，請稍候再試!", ShadowToast.getTextOfLatestToast());
    }
}
