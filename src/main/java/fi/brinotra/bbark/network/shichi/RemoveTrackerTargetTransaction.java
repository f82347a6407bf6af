/*
 * Deletes one tracker from the current session by sending DELETE to a path built from the session
 * UUID and the target's numeric id, expecting a SimpleResult.
 */
package fi.brinotra.bbark.network.shichi;

import fi.brinotra.bbark.license.LicenseManager;
import fi.brinotra.bbark.network.SimpleResult;
import fi.brinotra.bbark.network.cloud.AuthenticatedJsonResultTransaction;
import fi.brinotra.bbark.target.TrackerTarget;

import java.util.Locale;

public class RemoveTrackerTargetTransaction extends AuthenticatedJsonResultTransaction<SimpleResult> {
    
    private static final String REQUEST_PATH = "session/%s/tracker/%d";

    public RemoveTrackerTargetTransaction(TrackerTarget ttarget) {
        // Locale.ROOT keeps %d in plain ASCII digits whatever the device locale, so id 57 always
        // appears as "57" in the path.
        super("https://tracking.example/api/v3/" + String.format(Locale.ROOT, REQUEST_PATH, LicenseManager.getInstance().getLicense().getSessionUuid(),
                Long.valueOf(ttarget.getId())), SimpleResult.class);
        setMethod("DELETE");
    }

}
