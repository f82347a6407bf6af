/*
 * Checks that SelectPoiActivity returns the UUID of a tapped point of interest. A fresh
 * TargetManager is set up and waited on until it is initialized. One named POI is then added, the
 * activity is built, and its list is scanned for the row whose name matches. Clicking that row
 * must finish the activity with RESULT_OK and the POI's UUID under the "uuid" extra.
 */
package fi.brinotra.bbark.settings;

import static fi.brinotra.bbark.license.LicenseWizardActivityTest.resetSingleton;
import static fi.brinotra.bbark.license.LicenseWizardActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.UUID;

import fi.brinotra.bbark.App;
import fi.brinotra.bbark.R;
import fi.brinotra.bbark.target.PoiTarget;
import fi.brinotra.bbark.target.TargetColor;
import fi.brinotra.bbark.target.TargetManager;
import fi.brinotra.bbark.target.TargetStyle;
import fi.brinotra.bbark.util.FileStorage;
import fi.brinotra.mapview.GeoCoordinate;

@RunWith(RobolectricTestRunner.class)
public class SelectPoiActivityTest {

    @Test
    public void aTappedPoiIsReturned() throws Exception {
        resetSingleton(TargetManager.class);
        TargetManager.setup(FileStorage.getTargetDataDirectory(App.getInstance()));
        TargetManager tm = TargetManager.getInstance();
        // Markers added before the manager is initialized might not appear, so the test waits for
        // it.
        waitFor(tm::isInitialized);
        // The "LOCAL" source argument is the same one the cloud tests use for POIs made on the
        // phone.
        PoiTarget poi = new PoiTarget(UUID.randomUUID(), "LOCAL");
        poi.setName("Tower");
        poi.setStyle(TargetStyle.TOWER, TargetColor.BLUE);
        poi.setPosition(new GeoCoordinate(61.5, 23.75));
        tm.newMarker(poi);

        SelectPoiActivity activity = Robolectric.buildActivity(SelectPoiActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.list);
        View row = null;
        // Only the rows the RecyclerView has laid out are children here; one POI fits on the first
        // screen. When several rows match, the last one wins.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.target_name);
            if (name != null && "Tower".contentEquals(name.getText()))
                row = list.getChildAt(i);
        }
        row.performClick();

        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // The UUID is compared as a string, since the activity returns it as a string extra.
        assertEquals(poi.getUUID().toString(), shadow.getResultIntent().getStringExtra("uuid"));
    }
}
