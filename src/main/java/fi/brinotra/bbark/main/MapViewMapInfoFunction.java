/*
 * Provides an info-group button with a fixed info icon whose title and key are plain strings held
 * here instead of resource ids. The key gets an "info-" prefix, e.g. key scale becomes info-scale,
 * and setTitle replaces the shown title.
 */
package fi.brinotra.bbark.main;

import android.content.Context;

import fi.brinotra.bbark.R;

public class MapViewMapInfoFunction extends MapViewFunction {
    private String key;
    private String title;

    MapViewMapInfoFunction(Context context, String title, String key, int id) {
        super(id, R.string.func_group_info, 0, context, false, R.drawable.ic_info_black_24dp, 0, 0);
        this.key = "info-" + key;
        this.title = title;
    }

    @Override
    public String getKeyName() {
        return key;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
