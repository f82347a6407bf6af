/*
 * Builds two TargetGroups, one for area targets and one for collar targets, and offers every
 * target to both, as TargetManager does. TargetListAdapter is then expected to give each group one
 * section in the order the groups were added. Each group is expected to hold only targets of its
 * own class, sorted by name.
 */
package fi.brinotra.bbark.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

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
    /**
     * Being generic, the helper returns the target with its concrete type, so it can be stored as
     * AreaTarget or MptpTarget and compared with assertSame.
     */
    private static <T extends TargetBase> T named(T target, String name) {
        target.setName(name);
        return target;
    }

    @Test
    public void targetsSitInTheirGroupInNameOrder() {
        TargetGroup<AreaTarget> areas = new TargetGroup.Builder<>(AreaTarget.class, "areas").setTitle("Areas").build();
        TargetGroup<MptpTarget> collars = new TargetGroup.Builder<>(MptpTarget.class, "collars").setTitle("Collars").build();
        // "bog" is added before "Alder", so finding Alder first shows the group sorts its targets
        // rather than keeping the order they were added.
        AreaTarget bog = named(new AreaTarget(UUID.randomUUID(), "LOCAL"), "bog");
        AreaTarget alder = named(new AreaTarget(UUID.randomUUID(), "LOCAL"), "Alder");
        MptpTarget rex = named(new MptpTarget(UUID.randomUUID(), "+358401234567"), "Rex");
        // TargetManager hands each new target to every group it has registered.
        for (TargetBase t : new TargetBase[] {bog, alder, rex}) {
            // The counts of 2 and 1 checked below need each group to take only targets of its own
            // class and ignore the rest.
            areas.onTrackingTargetAdded(t);
            collars.onTrackingTargetAdded(t);
        }
        TargetListAdapter adapter = new TargetListAdapter(R.layout.group_target_list, R.layout.item_target_list);
        adapter.addGroup(areas);
        adapter.addGroup(collars);

        // One section a group, in the order added; each holds its own targets in name order.
        assertEquals(1, adapter.getSectionForGroup(collars));
        assertSame(areas, adapter.getGroupBySection(0));
        assertSame(collars, adapter.getGroupBySection(1));
        assertEquals(2, adapter.getNumberOfItemsInSection(0));
        assertSame(alder, areas.getItem(0));
        assertSame(bog, areas.getItem(1));
        assertEquals(1, adapter.getNumberOfItemsInSection(1));
        assertSame(rex, collars.getItem(0));
    }
}
