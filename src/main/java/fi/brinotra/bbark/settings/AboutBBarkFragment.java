package fi.brinotra.bbark.settings;

import android.app.Activity;

/**
 * About the app: its version, and feedback with the public log.
 */
public class AboutBBarkFragment extends BBarkPreferenceFragment {

    public static void sendFeedback(Activity activity) {
    }
}
