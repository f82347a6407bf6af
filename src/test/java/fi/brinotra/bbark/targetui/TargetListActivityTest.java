package fi.brinotra.bbark.targetui;

import static fi.brinotra.bbark.targetui.Screens.click;
import static fi.brinotra.bbark.targetui.Screens.idle;
import static fi.brinotra.bbark.targetui.Screens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import androidx.viewpager.widget.ViewPager;

import fi.brinotra.bbark.R;
import fi.brinotra.bbark.target.PoiTarget;
import fi.brinotra.bbark.target.TargetManager;

import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp") // room for every row of a page
public class TargetListActivityTest {
    private TargetListActivity list;

    private List<String> page(int page) {
        ((ViewPager) list.findViewById(R.id.container)).setCurrentItem(page);
        idle();
        return texts(list.getTargetListFragment(page).getView());
    }

    /** Picks a type from the add button's dialog, then fills in and accepts the dialog that follows. */
    private void add(String type, String input) {
        list.findViewById(R.id.fab_add).performClick();
        idle();
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), type);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.getCurrentFocus()).setText(input);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void listShowsTargetsBySectionAndNewFolderAndSmsCollarAppear() throws Exception {
        TargetManager tm = Screens.freshTargets();
        PoiTarget tower = new PoiTarget(UUID.randomUUID(), "LOCAL");
        tower.setName("Tower");
        tm.newMarker(tower);
        list = Robolectric.buildActivity(TargetListActivity.class).setup().get();
        idle();

        List<String> markers = page(2);
        assertEquals(markers.indexOf("General") + 1, markers.indexOf("Tower"));
        add("Folder", "Stands");
        assertTrue(page(2).toString(), page(2).contains("Stands"));

        List<String> followed = page(1);
        assertTrue(followed.toString(), followed.contains("SMS collars"));
        add("SMS collar (MPTP)", "+358401234567");
        followed = page(1);
        assertEquals(followed.toString(), followed.indexOf("SMS collars") + 1, followed.indexOf("+358401234567"));
    }
}
