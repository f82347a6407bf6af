/*
 * Checks that LicenseManager.isValidLicenseKey turns down null, empty and malformed keys with no
 * server running at all.
 */
package fi.brinotra.bbark.license;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class LicenseKeyFormatTest {

    @Test
    public void malformedKeysAreRefusedOffline() {
        assertFalse(LicenseManager.isValidLicenseKey(null));
        assertFalse(LicenseManager.isValidLicenseKey(""));
        // wrong length, digits where letters belong, characters outside both alphabets
        assertFalse(LicenseManager.isValidLicenseKey("ABCDEFGHIJK"));
        assertFalse(LicenseManager.isValidLicenseKey("12BAKEBAKEBA"));
        assertFalse(LicenseManager.isValidLicenseKey("AB!@#$%^&*()"));
        assertFalse(LicenseManager.isValidLicenseKey("AABABABABABABABABA"));
    }
}
