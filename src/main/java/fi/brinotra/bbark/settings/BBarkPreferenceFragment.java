package fi.brinotra.bbark.settings;

import android.os.Bundle;
import android.preference.PreferenceFragment;

/**
 * Extend the basic PreferenceFragment so we can handle the storage location.
 */
public class BBarkPreferenceFragment extends PreferenceFragment {

    /**
     * Stores these settings in the file named "Preferences". Code that reads the same values must
     * open that same name.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If we don't set the name the default preferences are used.
        getPreferenceManager().setSharedPreferencesName("Preferences");
    }

}
