/*
 * Shows a coordinate as text in a view the user can drag to a new spot, styled from the
 * measurement settings. Dragging is handled by a DragHelper built from the layout attributes.
 * Settings listeners are added when the view attaches to a window and removed when it detaches. On
 * attach the current colour, shadow and size are applied at once.
 */
package fi.brinotra.bbark.widget;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatTextView;

import fi.brinotra.bbark.R;
import fi.brinotra.bbark.settings.MeasureStylePreference;
import fi.brinotra.bbark.util.CoordinateFormatter;
import fi.brinotra.bbark.util.Settings;
import fi.brinotra.mapview.GeoCoordinate;

public class CurrentCoordinateView extends AppCompatTextView implements DragHelper.Draggable, Settings.Listener {
    final DragHelper helper;

    public CurrentCoordinateView(Context context) {
        super(context);
        helper = setup(context, null);
    }

    public CurrentCoordinateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        helper = setup(context, attrs);
    }

    public CurrentCoordinateView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        helper = setup(context, attrs);
    }

    private DragHelper setup(Context context, AttributeSet attrs) {
        // Styleable indices: x position, y position, drag enabled
        return DragHelper.setupFor(this, context, attrs, R.styleable.CurrentCoordinateView, 1, 2, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Passing true means this view never shows a pressed state and never performs a click. A
        // finger that moves past touch slop before the long-press threshold is handed to the
        // parent as a fresh DOWN.
        return helper.onTouchEvent(event, true);
    }

    @Override
    public DragHelper getDragHelper() {
        return helper;
    }

    /**
     * A null or unknown coordinate clears the text instead of printing anything.
     */
    public void setText(GeoCoordinate coordinate) {
        if (coordinate != null && !coordinate.isUnknown()) {
            setText(CoordinateFormatter.print(coordinate));
        } else {
            setText("");
        }
    }

    @Override
    public void onDragHandover(PointF initialTouch) {
        helper.onDragHandover(initialTouch);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        Settings.getInstance().measurementColor.addListener(this);
        Settings.getInstance().measurementTextSize.addListener(this);
        // Called with null so the view is styled as soon as it attaches, without waiting for a
        // setting to change.
        settingChanged(null);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Must mirror the two addListener calls so the settings singleton stops calling a view
        // that is off screen.
        Settings.getInstance().measurementColor.removeListener(this);
        Settings.getInstance().measurementTextSize.removeListener(this);
    }

    @Override
    public void settingChanged(Settings.Setting<?> setting) {
        // The argument is ignored: colour, shadow colour and text size are all reapplied whatever
        // changed. The shadow keeps its current radius and offsets; only its colour is replaced.
        setTextColor(Settings.getInstance().measurementColor.get());
        setShadowLayer(getShadowRadius(), getShadowDx(), getShadowDy(), MeasureStylePreference.getMeasureShadowColor(true));
        setTextSize(Settings.getInstance().measurementTextSize.get());
    }
}
