package tw.garrivan.note;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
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

import updatehost.UpdateHostServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private UpdateHostServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    private String information(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.informationTextView)).getText().toString();
    }

    private Intent nextStartedService() {
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void freshInstallShowsNoMessageAndAsksForTheNumber() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("", MainActivity.m_MOB_NO.getText().toString());
        assertEquals("(無)", MainActivity.text_last_message.getText().toString());

        RunApp.runStartedServices();
        assertEquals(app.getString(R.string.empty_meb_no_message), information(activity));
        assertFalse(prefs.getBoolean(Constants.SENT_TOKEN_TO_SERVER, false));
    }

    @Test
    public void storedNumberAndMessageAreShown() {
        prefs.edit().putString(SettingsActivity.KEY_MOB_NO, "0912345678")
                .putString(Constants.NOTY_TITLE, "公告").putString(Constants.NOTY_MESSAGE, "明天放假")
                .putBoolean(Constants.SENT_TOKEN_TO_SERVER, true).apply();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("0912345678", MainActivity.m_MOB_NO.getText().toString());
        assertEquals("公告：明天放假", MainActivity.text_last_message.getText().toString());
        assertEquals(app.getString(R.string.gcm_send_message), information(activity));
        assertNull(nextStartedService());
    }

    @Test
    public void numberEnteredInSettingsReachesMainScreenAndRegistersAgain() {
        prefs.edit().putString(SettingsActivity.KEY_MOB_NO, "0912345678")
                .putBoolean(Constants.SENT_TOKEN_TO_SERVER, true).apply();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(controller.get()).clickMenuItem(R.id.action_settings);
        Intent settings = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());

        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
        // 像輸入框按下確定時一樣
        EditTextPreference preference = (EditTextPreference) activity.findPreference(SettingsActivity.KEY_MOB_NO);
        if (preference.getOnPreferenceChangeListener().onPreferenceChange(preference, "0987654321")) {
            preference.setText("0987654321");
        }
        assertEquals("0987654321", prefs.getString(SettingsActivity.KEY_MOB_NO, ""));
        assertEquals("0987654321", MainActivity.m_MOB_NO.getText().toString());
        assertFalse(prefs.getBoolean(Constants.SENT_TOKEN_TO_SERVER, true));

        controller.pause().resume();
        assertEquals(RegistrationIntentService.class.getName(), nextStartedService().getComponent().getClassName());
    }

    @Test
    public void registrationSendsTokenWithNumberToServer() throws Exception {
        server = RunApp.serve("1.0", null);
        prefs.edit().putString(SettingsActivity.KEY_MOB_NO, "0912 345 678").apply();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(app.getString(R.string.registering_message), information(activity));

        RunApp.runStartedServices();
        assertEquals(app.getString(R.string.gcm_send_message), information(activity));
        assertTrue(prefs.getBoolean(Constants.SENT_TOKEN_TO_SERVER, false));
        assertTrue(server.mRegIds.get("0912 345 678").length() > 0);
    }

    @Test
    public void registrationFailsWhenServerCannotBeReached() throws Exception {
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
        Robolectric.buildService(MyInstanceIDListenerService.class).create().startCommand(0, 1);
        assertFalse(prefs.getBoolean(Constants.SENT_TOKEN_TO_SERVER, true));
        assertEquals(RegistrationIntentService.class.getName(), nextStartedService().getComponent().getClassName());
    }
}
