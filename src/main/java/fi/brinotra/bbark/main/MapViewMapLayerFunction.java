/*
 * Provides one button per map source, checked whenever that source is the selected base layer or
 * is among the added layers in Settings. The constructor syncs the checked state once. onAttach
 * subscribes to both settings and onDetach unsubscribes, so the state follows later changes only
 * while attached. The base flag picks the icon, the group id and the patterns for the title and
 * group text.
 */
package fi.brinotra.bbark.main;

import android.content.Context;

import fi.brinotra.bbark.App;
import fi.brinotra.bbark.R;
import fi.brinotra.bbark.map.MapSource;
import fi.brinotra.bbark.util.Settings;
import fi.brinotra.bbark.util.Util;

public class MapViewMapLayerFunction extends MapViewFunction implements Settings.Listener {
    private final Settings.StringSetting baseLayer;
    private final Settings.StringSetSetting addedLayers;

    private final MapSource map;
    private final boolean base;

    MapViewMapLayerFunction(Context context, MapSource map, int id, boolean base) {
        super(id, 0, 0, context, false, base ? R.drawable.ic_earth : R.drawable.ic_layers_black_24dp, 0, 0);
        baseLayer = Settings.getInstance().mapBaseLayer;
        addedLayers = Settings.getInstance().mapAdditionalLayers;
        this.map = map;
        this.base = base;
        // settingChanged ignores its argument, so passing null just forces the first sync.
        settingChanged(null);
    }

    @Override
    public int getGroupId() {
        return base ? R.string.func_group_base_maps : R.string.menu_item_map_layers;
    }

    @Override
    public String getGroup() {
        if (base) {
            return String.format(App.getInstance().getString(R.string.func_group_base_maps), map.getGroup().getTitle());
        } else {
            return App.getInstance().getString(R.string.menu_item_map_layers);
        }
    }

    @Override
    public String getTitle() {
        return String.format(App.getInstance().getString(base ? R.string.func_map_base : R.string.func_map_layer), map.getName());
    }

    @Override
    public String getKeyName() {
        return "map-" + map.getId();
    }

    @Override
    void onAttach() {
        baseLayer.addListener(this);
        addedLayers.addListener(this);
    }

    @Override
    void onDetach() {
        baseLayer.removeListener(this);
        addedLayers.removeListener(this);
    }

    @Override
    public void settingChanged(Settings.Setting<?> setting) {
        // Both settings are tested whatever the base flag is, and a null added-layers set counts
        // as empty.
        setChecked(Util.equal(baseLayer.get(), map.getId()) || (addedLayers.get() != null && addedLayers.get().contains(map.getId())));
    }
}
