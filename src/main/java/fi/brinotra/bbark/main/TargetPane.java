/*
 * Lists tracking targets in groups built from the user's own devices, tracked devices and folders,
 * each added with the ADD_GROUPS_ONLY_ONLINE option. getNextMobile walks the same groups in
 * display order to step from one mobile target to the next one that has a usable position,
 * wrapping around to the top.
 */
package fi.brinotra.bbark.main;

import fi.brinotra.bbark.R;
import fi.brinotra.bbark.target.MobileTarget;
import fi.brinotra.bbark.target.TargetBase;
import fi.brinotra.bbark.target.TargetGroup;
import fi.brinotra.bbark.widget.TargetListAdapter;
import fi.brinotra.mapview.GeoCoordinate;

/**
 * Pane showing a list of tracking targets.
 */
class TargetPane extends TargetListAdapter {

    TargetPane() {
        super(R.layout.group_target_pane, R.layout.item_target_pane);
        addMyDeviceGroups(ADD_GROUPS_ONLY_ONLINE);
        addTrackedDevicesGroups(ADD_GROUPS_ONLY_ONLINE);
        addFoldersAsGroups(ADD_GROUPS_ONLY_ONLINE);
    }

    /**
     * Finds the first mobile target after currentTarget whose position is known, searching every
     * group in order. A null currentTarget starts the search at the top. If nothing after it
     * qualifies, the second pass starts again from the top. Example: mobiles A (known), B
     * (current), C (unknown): the first pass reaches B, rejects C, then the second pass returns A.
     */
    MobileTarget getNextMobile(MobileTarget currentTarget) {
        boolean itemFound = currentTarget == null;
        for (TargetGroup group : getGroups()) {
            int count = group.getCount();
            for (int i = 0; i < count; ++i) {
                TargetBase target = group.getItem(i);
                if (target instanceof MobileTarget) {
                    MobileTarget t = (MobileTarget)target;
                    if (!itemFound) {
                        if (t == currentTarget)
                            itemFound = true;
                    } else {
                        GeoCoordinate coordinate = t.getPosition();
                        if (coordinate != null && !coordinate.isUnknown())
                            return t;
                    }
                }
            }
        }
        // A target that is not in any group is dropped, so the second pass only looks for the
        // first positioned mobile.
        if (!itemFound)
            currentTarget = null;
        for (TargetGroup group : getGroups()) {
            int count = group.getCount();
            for (int i = 0; i < count; ++i) {
                TargetBase target = group.getItem(i);
                if (target instanceof MobileTarget) {
                    MobileTarget t = (MobileTarget)target;
                    // Reaching the current target again means no other mobile has a position, so
                    // the current one is returned even if its own position is unknown.
                    if (t == currentTarget)
                        return currentTarget;
                    GeoCoordinate coordinate = t.getPosition();
                    if (coordinate != null && !coordinate.isUnknown())
                        return t;
                }
            }
        }
        return null;
    }
}
