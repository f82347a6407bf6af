/*
 * Provides a map button for one target, showing the target's style drawable tinted, with a title
 * that fills the func_center_to pattern with the target name. The group comes from the target's
 * type, and the key comes from its source and device id or its UUID. While attached, the button
 * listens to the target and keeps its enabled state and icon in step with target updates.
 */
package fi.brinotra.bbark.main;

import android.content.Context;

import fi.brinotra.bbark.App;
import fi.brinotra.bbark.R;
import fi.brinotra.bbark.target.ClientTarget;
import fi.brinotra.bbark.target.CollarTarget;
import fi.brinotra.bbark.target.ControlledCollarTarget;
import fi.brinotra.bbark.target.MarkerTarget;
import fi.brinotra.bbark.target.MobileTarget;
import fi.brinotra.bbark.target.TargetBase;
import fi.brinotra.bbark.target.TargetManager;
import fi.brinotra.bbark.target.TargetUpdateListener;
import fi.brinotra.bbark.target.UserTarget;
import fi.brinotra.bbark.util.Util;

import java.util.UUID;

class MapViewTargetFunction extends MapViewFunction implements TargetUpdateListener {
    private final TargetBase target;

    MapViewTargetFunction(Context context, TargetBase target) {
        super(target.getUiId(), 0, 0, context, true, target.getStyle().getDrawable(), 0, 0);
        this.target = target;
        // A changeReason of -1 has every bit set, so both branches of onTargetUpdated run and the
        // initial state is applied.
        onTargetUpdated(target, 0, -1);
    }

    @Override
    public String getTitle() {
        return String.format(App.getInstance().getString(R.string.func_center_to), target.getName());
    }

    @Override
    public int getGroupId() {
        // The checks run in order and the first match wins, so a ControlledCollarTarget lands in
        // the owned section before the MobileTarget test is reached.
        if (target instanceof UserTarget || target instanceof ControlledCollarTarget) {
            return R.string.target_list_section_owned;
        } else if (target instanceof MobileTarget) {
            return R.string.target_list_section_tracked;
        } else if (target instanceof MarkerTarget) {
            MarkerTarget markerTarget = (MarkerTarget) target;
            if (markerTarget.getFolderUuid() == null) {
                return R.string.target_folder_general;
            } else {
                return R.string.func_group_markers;
            }
        } else {
            return R.string.target_folder_general;
        }
    }

    @Override
    public String getGroup() {
        // Owned and tracked groups use their plain string. Every other target gets the
        // func_group_markers pattern filled with a folder name, including a marker with no folder,
        // whose group id is the general folder.
        int groupId = getGroupId();
        if (groupId == R.string.target_list_section_owned || groupId == R.string.target_list_section_tracked) {
            return App.getInstance().getString(groupId);
        }

        UUID folderUuid = null;
        if (target instanceof MarkerTarget) {
            MarkerTarget markerTarget = (MarkerTarget) target;
            folderUuid = markerTarget.getFolderUuid();
        }

        String str = null;
        if (folderUuid != null) {
            TargetBase folder = TargetManager.getInstance().getTarget(folderUuid);
            if (folder != null) {
                str = folder.getName();
            }
        }

        // Falls back to the general folder string when the target has no folder UUID or the folder
        // is not found.
        if (str == null) {
            str = App.getInstance().getString(R.string.target_folder_general);
        }

        return String.format(App.getInstance().getString(R.string.func_group_markers), str);
    }

    @Override
    public String getKeyName() {
        // Cloud mobile targets are keyed by device id, and any that is not a ClientTarget is cast
        // to CollarTarget. Every other target is keyed by its UUID.
        if (target instanceof MobileTarget && target.getSource().equals("CLOUD")) {
            if (target instanceof ClientTarget) {
                return "target-client-" + ((ClientTarget) target).getDeviceId();
            } else {
                return "target-collar-" + ((CollarTarget) target).getDeviceId();
            }
        } else {
            return "target-" + target.getUUID();
        }
    }


    @Override
    void onAttach() {
        // Needs layout params already set on the button, so the button must have been added to a
        // parent first.
        int sizePx = (int) Util.dpToPx(40);
        getButton().getLayoutParams().width = sizePx;
        getButton().getLayoutParams().height = sizePx;
        target.addListener(this);
    }

    @Override
    void onDetach() {
        target.removeListener(this);
    }

    @Override
    public void onTargetUpdated(TargetBase target, int updateKind, int changeReason) {
        if ((changeReason & 0xc) != 0) {
            // Enabled only when the target is shown on the map and, for a mobile target, has a
            // latest track point.
            setEnabled(target.isShownOnMap() && ((!(target instanceof MobileTarget) || ((MobileTarget)target).getLatest() != null)));
        }
        if ((changeReason & 2) != 0) {
            getButton().setImageResource(target.getStyle().getDrawable(), target.getColor().getFilter());
        }
    }

}
