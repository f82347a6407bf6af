/*
 * Builds the about screen from the preferences_about resource, puts the about text into the
 * long-text preference and makes the feedback entry email the public log through sendFeedback. The
 * preferences must be loaded before findPreference, which otherwise finds nothing.
 */
package fi.brinotra.bbark.settings;

import android.app.Activity;
import android.os.Bundle;
import android.preference.Preference;

import fi.brinotra.bbark.R;
import fi.brinotra.bbark.util.PublicLog;

/**
 * About the app: its version, a word on it, and feedback with the public log attached.
 */
@SuppressWarnings("deprecation")
public class AboutBBarkFragment extends BBarkPreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences_about);

        ((LongTextPreference) findPreference("about.text")).setText(getText(R.string.about_bbark_text));
        findPreference("about.feedback").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                sendFeedback(getActivity());
                // True tells the preference framework that the click is handled.
                return true;
            }
        });
    }

    public static void sendFeedback(Activity activity) {
        PublicLog.emailLogs(activity);
    }
}
