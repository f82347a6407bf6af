package fi.brinotra.bbark.main;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import fi.brinotra.bbark.R;
import fi.brinotra.bbark.util.NumberFormatter;
import fi.brinotra.bbark.widget.TopBar;
import fi.brinotra.mapview.GeoCoordinate;
import fi.brinotra.mapview.GeoCoordinateCollection;
import fi.brinotra.mapview.ObservableArrayList;

/**
 * Top bar for measuring a new line or area on the map. It shows the live length, and for an area
 * also the enclosed area, of the points being placed, and has buttons to add a point at the map
 * centre, remove the last one and save the result as a target.
 */
public class LineAreaBar extends TopBar {

    public interface Listener {
        void onLineAreaAddPoint();
        void onLineAreaRemovePoint();
        void onLineAreaSave();
    }

    private Listener listener;
    private GeoCoordinateCollection points;
    private boolean area;
    private TextView length, areaView;

    private final ObservableArrayList.ChangeListener<GeoCoordinate> observer =
            new ObservableArrayList.ChangeListener<GeoCoordinate>() {
        @Override
        public void added(ObservableArrayList<GeoCoordinate> list, int pos, GeoCoordinate newValue) {
            update();
        }

        @Override
        public void addedRange(ObservableArrayList<GeoCoordinate> list, int pos, int count) {
            update();
        }

        @Override
        public void removed(ObservableArrayList<GeoCoordinate> list, int pos, GeoCoordinate oldValue) {
            update();
        }

        @Override
        public void removedRange(ObservableArrayList<GeoCoordinate> list, int pos, int count) {
            update();
        }

        @Override
        public void replaced(ObservableArrayList<GeoCoordinate> list, int pos, GeoCoordinate oldValue,
                             GeoCoordinate newValue) {
            update();
        }

        @Override
        public void reset(ObservableArrayList<GeoCoordinate> list) {
            update();
        }
    };

    public LineAreaBar(Context context) {
        super(context);
    }

    public LineAreaBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        length = findViewById(R.id.line_area_length);
        areaView = findViewById(R.id.line_area_area);
        findViewById(R.id.line_area_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onLineAreaAddPoint();
            }
        });
        findViewById(R.id.line_area_remove).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onLineAreaRemovePoint();
            }
        });
        findViewById(R.id.line_area_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onLineAreaSave();
            }
        });
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void startLine(GeoCoordinateCollection points) {
        start(points, false);
    }

    public void startArea(GeoCoordinateCollection points) {
        start(points, true);
    }

    private void start(GeoCoordinateCollection points, boolean area) {
        stop();
        this.points = points;
        this.area = area;
        points.observe(observer);
        areaView.setVisibility(area ? VISIBLE : GONE);
        update();
    }

    public void stop() {
        if (points != null)
            points.unobserve(observer);
        points = null;
    }

    /**
     * Whether the last start was for an area rather than a line.
     */
    public boolean forArea() {
        return area;
    }

    private void update() {
        if (points == null)
            return;
        double len = points.getLength(area);
        length.setText(NumberFormatter.formatDistance(len));
        if (area)
            areaView.setText(NumberFormatter.formatArea(points.getArea()));
    }
}
