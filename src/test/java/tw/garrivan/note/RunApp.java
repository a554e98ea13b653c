/*
 * Runs the app on Robolectric against a local UpdateHostServer and holds helpers the tests share:
 * serve starts the server and routes the JVM's plain HTTP through it, and runStartedServices plays
 * out every started service. The start test stores an optional mob_no system property, opens the
 * main screen, lets registration finish and prints the number, last message, information text and
 * latest toast.
 */
package tw.garrivan.note;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;

import updatehost.UpdateHostServer;

/**
 * 啟動 App：Robolectric 當作手機，stubs/ 的伺服器代替 update-host.example。
 * mvn -q test -Dtest=RunApp [-Dmob_no=手機號碼]
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    /** Starts the server stand-in and points the JVM's proxy settings at it. */
    static UpdateHostServer serve(String version, File apk) throws IOException {
        // Port 0 lets the system pick a free port, which getPort reads back.
        UpdateHostServer server = new UpdateHostServer(0, version, apk);
        // These properties send later http requests through the server, so the app's fixed host
        // name needs no change; they stay set after the server stops.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        return server;
    }

    /** Runs each service that the app starts, as the device would, and delivers their broadcasts. */
    static void runStartedServices() throws ClassNotFoundException {
        // Idle first so posted work that may start services runs before the queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // Loops until the queue is empty, so services started by other services also run.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<?> service = Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(service)) {
                Robolectric.buildIntentService(service.asSubclass(IntentService.class), intent)
                        .create().handleIntent().destroy();
            } else {
                Robolectric.buildService(service.asSubclass(Service.class), intent)
                        .create().startCommand(0, 1).destroy();
            }
            // Idle after each service so its broadcasts and posts reach the activity before the
            // next one runs.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void start() throws Exception {
        UpdateHostServer server = serve("1.0", null);
        String mob_no = System.getProperty("mob_no");
        if (mob_no != null) {
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putString(SettingsActivity.KEY_MOB_NO, mob_no).apply();
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        runStartedServices();
        System.out.println("手機號碼：" + MainActivity.m_MOB_NO.getText());
        System.out.println("最後訊息：" + MainActivity.text_last_message.getText());
        System.out.println("訊息：" + ((TextView) activity.findViewById(R.id.informationTextView)).getText());
        System.out.println("Toast：" + ShadowToast.getTextOfLatestToast());
        server.stop();
    }
}
