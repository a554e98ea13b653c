/*
 * Shows the general preferences and watches the mobile-number entry; each accepted change is
 * copied to the main screen's static number view and clears SENT_TOKEN_TO_SERVER, so registration
 * is sent again with the new number.
 */
package tw.garrivan.note;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

public class SettingsActivity extends PreferenceActivity
        implements Preference.OnPreferenceChangeListener {

    public static final String KEY_MOB_NO = "mob_no";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref_general);
        findPreference(KEY_MOB_NO).setOnPreferenceChangeListener(this);
    }

    // 手機號碼改了：主畫面跟著改，回到主畫面時再用新號碼註冊。
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        MainActivity.m_MOB_NO.setText(newValue.toString());
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putBoolean(Constants.SENT_TOKEN_TO_SERVER, false).apply();
        // Returning true lets the preference save the new value itself.
        return true;
    }
}
