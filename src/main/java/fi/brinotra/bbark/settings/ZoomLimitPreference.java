/*
 * A seek-bar preference whose widget area shows a map sample drawn at the chosen zoom. The map
 * source, centre and zoom level can be set before the view exists. They are stored and applied
 * whenever the view is bound, and they are also passed straight to the sample if one is already
 * bound.
 */
package fi.brinotra.bbark.settings;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import fi.brinotra.bbark.R;
import fi.brinotra.bbark.map.MapSampleView;
import fi.brinotra.bbark.map.MapSource;
import fi.brinotra.bbark.targetui.SeekBarPreference;
import fi.brinotra.mapview.GeoCoordinate;

public class ZoomLimitPreference extends SeekBarPreference {
    public ZoomLimitPreference(Context context) {
        super(context);
        setup();
    }

    public ZoomLimitPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public ZoomLimitPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ZoomLimitPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setup();
    }

    private void setup() {
        // The widget layout must contain a MapSampleView with id map_sample, which onBindView
        // looks up.
        setWidgetLayoutResource(R.layout.widget_preference_preload_sample);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        sample = (MapSampleView) view.findViewById(R.id.map_sample);
        // Map and zoom values stored before binding are applied here; the map is set only when
        // both source and centre are non-null, and a zoom of -1 means none has been set yet.
        if (source != null && center != null)
            sample.setMap(source, center);
        if (zoom >= 0)
            sample.setZ(zoom);
    }

    /**
     * The sample from the last bind is updated at once, and the values are stored so that later
     * binds show the same map.
     */
    public void setMapSource(MapSource source, GeoCoordinate center) {
        if (sample != null)
            sample.setMap(source, center);
        this.source = source;
        this.center = center;
    }

    public void setZ(int z) {
        if (sample != null)
            sample.setZ(z);
        zoom = z;
    }

    private MapSampleView sample = null;
    private MapSource source = null;
    private GeoCoordinate center = null;
    private int zoom = -1;
}
