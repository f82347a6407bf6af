package fi.brinotra.bbark.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import fi.brinotra.bbark.R;
import fi.brinotra.bbark.target.AreaTarget;
import fi.brinotra.bbark.target.MptpTarget;
import fi.brinotra.bbark.target.TargetBase;
import fi.brinotra.bbark.target.TargetGroup;

import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TargetListAdapterTest {
    private static <T extends TargetBase> T named(T target, String name) {
        target.setName(name);
        return target;
    }

    @Test
    public void targetsSitUnderTheirHeaderInNameOrderAndCollapsingHidesThem() {
        TargetGroup<AreaTarget> areas = new TargetGroup.Builder<>(AreaTarget.class, "areas").setTitle("Areas").build();
        TargetGroup<MptpTarget> collars = new TargetGroup.Builder<>(MptpTarget.class, "collars").setTitle("Collars").build();
        AreaTarget bog = named(new AreaTarget(UUID.randomUUID(), "LOCAL"), "bog");
        AreaTarget alder = named(new AreaTarget(UUID.randomUUID(), "LOCAL"), "Alder");
        MptpTarget rex = named(new MptpTarget(UUID.randomUUID(), "+358401234567"), "Rex");
        // TargetManager hands each new target to every group it has registered.
        for (TargetBase t : new TargetBase[] {bog, alder, rex}) {
            areas.onTrackingTargetAdded(t);
            collars.onTrackingTargetAdded(t);
        }
        TargetListAdapter adapter = new TargetListAdapter(R.layout.group_target_list, R.layout.item_target_list);
        adapter.addGroup(areas);
        adapter.addGroup(collars);

        int areasHeader = adapter.getAdapterPositionForSectionHeader(adapter.getSectionForGroup(areas));
        int collarsHeader = adapter.getAdapterPositionForSectionHeader(adapter.getSectionForGroup(collars));
        int[] rows = {areasHeader, adapter.getItemPosition(alder), adapter.getItemPosition(bog),
                collarsHeader, adapter.getItemPosition(rex)};
        for (int i = 1; i < rows.length; i++)
            assertTrue("row " + i + " in order", rows[i - 1] < rows[i]);
        int bogSection = adapter.getSectionForAdapterPosition(rows[2]);
        assertSame(areas, adapter.getGroupBySection(bogSection));
        assertSame(bog, adapter.getGroupBySection(bogSection).getItem(adapter.getPositionOfItemInSection(bogSection, rows[2])));

        int count = adapter.getItemCount();
        adapter.setSectionIsCollapsed(adapter.getSectionForGroup(areas), true);
        assertEquals(count - 2, adapter.getItemCount());
        assertEquals(-1, adapter.getPositionOfItemInSection(bogSection, rows[2]));
        assertEquals(areasHeader, adapter.getAdapterPositionForSectionHeader(adapter.getSectionForGroup(areas)));
        assertSame(rex, adapter.getGroupBySection(adapter.getSectionForGroup(collars))
                .getItem(adapter.getPositionOfItemInSection(adapter.getSectionForGroup(collars), adapter.getItemPosition(rex))));
    }
}
