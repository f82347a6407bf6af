/*
 * Checks the licence page of settings against a local stub server. A key the server refuses must
 * bring up the unknown-licence dialog, leave the licence invalid, clear the stored key and change
 * the page's status summary to no licence. A PIN handed to the settings activity must end in a
 * licence POST to the cloud host. setUp rebuilds the Settings and LicenseManager singletons and
 * opens the licence page, so each test starts from an empty key store.
 */
package fi.brinotra.bbark.settings;

import static fi.brinotra.bbark.license.LicenseWizardActivityTest.resetSingleton;
import static fi.brinotra.bbark.license.LicenseWizardActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import fi.brinotra.bbark.App;
import fi.brinotra.bbark.R;
import fi.brinotra.bbark.license.LicenseManager;
import fi.brinotra.bbark.util.FileStorage;
import fi.brinotra.bbark.util.Settings;
import stubs.server.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class LicensePreferencesFragmentTest {
    private LocalServer server;
    private SettingsActivity activity;
    private LicensePreferencesFragment page;

    @Before
    public void setUp() throws Exception {
        server = LocalServer.start();
        // Both singletons are reset so that a key or licence state left by another test in the
        // same process cannot carry over.
        resetSingleton(Settings.class);
        resetSingleton(LicenseManager.class);
        LicenseManager.setup(FileStorage.getLicenseDirectory(App.getInstance()));
        // What MainActivity's first onResume does.
        LicenseManager.getInstance().onStart();
        // The started-up flag stands in for the main screen having run, since settings expect it.
        App.getInstance().checkUiFlag(R.id.ui_started_up);
        activity = SettingsActivityTest.openSettings();
        page = SettingsActivityTest.openPage(activity, LicensePreferencesFragment.class);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void theServersRefusalOfAKeyIsShownAndTheKeyForgotten() throws Exception {
        // The key as the wizard or the key dialog hands it on after their format check.
        Settings.getInstance().licenseId.set("AB CDEF GHIJ");
        // The check goes to the stub server and answers later, so the dialog is polled for rather
        // than read at once.
        LicenseManager.getInstance().checkLicense();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The dialog, the invalid licence, the cleared key and the page summary are all checked,
        // because a refusal has to reach each of them.
        assertEquals(activity.getString(R.string.license_dialog_unknown), shadowOf(dialog).getMessage());
        assertFalse(LicenseManager.getInstance().isLicenseValid());
        assertEquals(null, Settings.getInstance().licenseId.get());
        assertEquals(activity.getString(R.string.prefs_license_no_license),
                page.findPreference("dummy.license.status").getSummary());
    }

    @Test
    public void pinChangeReachesItsServer() throws Exception {
        // Behind the license check: a PIN from PinEntryDialog goes through the activity to the page.
        activity.onPinEntered("4321");
        // The test checks only that this request reaches the server log; waitFor polls the log
        // until then.
        waitFor(() -> server.log.contains("POST cloud.tracker.example/api/v2/license"));
    }
}
