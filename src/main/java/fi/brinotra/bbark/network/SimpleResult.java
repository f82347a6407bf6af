/*
 * Holds a response status string; success means it equals "SUCCESS".
 */
package fi.brinotra.bbark.network;

import fi.brinotra.bbark.util.Util;

public class SimpleResult {
    private String status;

    public String getStatus() {
        return status;
    }

    public boolean isSuccessful() {
        return Util.equal(status, "SUCCESS");
    }
}
