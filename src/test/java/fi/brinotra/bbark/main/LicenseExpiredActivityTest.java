/*
 * Checks LicenseExpiredActivity as opened with a stored licence id and a new key in the newKey
 * extra. The screen must show the stored id in its text and prefill the key field with the new
 * key. Pressing renew must set the invalid-key error and leave the activity open, and the
 * replacement server's log must stay empty, so no request went out for the malformed key.
 */
package fi.brinotra.bbark.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import fi.brinotra.bbark.App;
import fi.brinotra.bbark.R;
import fi.brinotra.bbark.target.TestTargets;
import fi.brinotra.bbark.util.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.server.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class LicenseExpiredActivityTest {
    @Test
    public void aNewKeyOfTheWrongFormatIsRefusedWithoutAskingTheServer() throws Exception {
        LocalServer server = LocalServer.start();
        try {
            // As MainActivity opens it for a key given while another is stored.
            TestTargets.drop(Settings.class);
            Settings.getInstance().licenseId.set("AB CDEF GHIJ");
            Intent intent = new Intent(App.getInstance(), LicenseExpiredActivity.class).putExtra("newKey", "ABCDEFGHIJK");
            LicenseExpiredActivity activity = Robolectric.buildActivity(LicenseExpiredActivity.class, intent).setup().get();
            assertEquals(activity.getString(R.string.license_expired_text, "AB CDEF GHIJ"),
                    ((TextView) activity.findViewById(R.id.license_expired_text)).getText().toString());
            EditText key = activity.findViewById(R.id.license_key);
            assertEquals("ABCDEFGHIJK", key.getText().toString());

            activity.findViewById(R.id.renew_license_button).performClick();
            // The pause and idle give any background request time to reach the server before its
            // log is checked.
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(activity.getString(R.string.invalid_license_key), String.valueOf(key.getError()));
            assertFalse(activity.isFinishing());
            // The log's text is the failure message, so a failing run lists the requests that were
            // made.
            assertTrue(server.log.toString(), server.log.isEmpty());
        } finally {
            server.stop();
        }
    }
}
