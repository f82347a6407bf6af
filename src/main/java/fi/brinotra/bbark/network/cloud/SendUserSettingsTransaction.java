/*
 * Builds a JSON request from the user's own target and posts it with authentication, expecting a
 * simple result. The request wraps the target's display settings with a client timestamp and
 * modification times, all taken when the constructor runs.
 */
package fi.brinotra.bbark.network.cloud;

import fi.brinotra.bbark.network.SimpleResult;
import fi.brinotra.bbark.target.TargetColor;
import fi.brinotra.bbark.target.TargetStyle;
import fi.brinotra.bbark.target.UserTarget;
import fi.brinotra.bbark.util.Util;

import org.joda.time.DateTime;

/**
 * Network transaction for posting the user's own target settings to the BBark server:
 * name, icon, color, tail length and map visibility, along with modification times.
 */
public class SendUserSettingsTransaction extends AuthenticatedJsonTransaction<SendUserSettingsTransaction.Request,SimpleResult>
{
    private final static String REQUEST_URI = "mdata2";

    public SendUserSettingsTransaction( UserTarget userTarget )
    {
        super( "https://cloud.vendor.example/api/v2/" + REQUEST_URI, new Request(userTarget), SimpleResult.class );
    }

    static class Request
    {
        DateTime clientTime;
        DateTime userSettingsTime;
        DateTime appSettingsTime;
        int[] locations;
        UserSettings userSettings;

        Request( UserTarget userTarget )
        {
            this.clientTime = Util.utcNow();
            // Both settings times take the target's last modification time, so the two are always
            // equal in this request.
            this.appSettingsTime = this.userSettingsTime = userTarget.getModified();
            // An empty array, so the field is sent as an empty list rather than left out.
            this.locations = new int[0];
            this.userSettings = new UserSettings(userTarget);
        }
    }

    /**
     * Nested under the request's userSettings key; its values are copied from the target once, at
     * construction.
     */
    private static class UserSettings
    {
        String name;
        TargetStyle icon;
        TargetColor color;
        int tailLenMins;
        boolean visible;

        UserSettings( UserTarget userTarget )
        {
            this.name = userTarget.getName();
            this.icon = userTarget.getStyle();
            this.color = userTarget.getColor();
            this.tailLenMins = userTarget.getTailLength();
            this.visible = userTarget.isShownOnMap();
        }
    }
}
