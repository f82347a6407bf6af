/*
 * A draggable map scale widget. It inflates a layout holding a text label and a scale line, and
 * hands all touch and drag work to a DragHelper built during construction. While attached, it
 * restyles the label from the measurement color and text size settings. getScaleEndPoints turns
 * the line's end points into parent coordinates by adding the view's layout offset and the
 * helper's drag position.
 */
package fi.brinotra.bbark.widget;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fi.brinotra.bbark.R;
import fi.brinotra.bbark.settings.MeasureStylePreference;
import fi.brinotra.bbark.util.Settings;

/**
 * Widget for handling the map scale view
 */

public class MapScaleView extends RelativeLayout implements DragHelper.Draggable, Settings.Listener {
    final DragHelper helper;
    TextView text;
    MapScaleLine line;

    public MapScaleView(Context context) {
        super(context);
        helper= setup(context,null);
    }

    public MapScaleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        helper = setup(context,attrs);
    }

    public MapScaleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        helper=setup(context,attrs);
    }

    /**
     * Inflates into this view and looks up both children before building the DragHelper, so text
     * and line are set before any settings or touch code reads them. The styleable array and the
     * three ints are passed to DragHelper.setupFor as they stand.
     */
    private DragHelper setup(Context context, AttributeSet attrs){
        LayoutInflater.from(context).inflate(R.layout.view_map_scale,this);
        text=findViewById(R.id.scale_text);
        line=findViewById(R.id.scale_line);

        return DragHelper.setupFor(this,context,attrs,R.styleable.MapScaleView,
                1,
                2,
                0);
    }

    public DragHelper getPlacing(){
        return helper;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The helper's return value decides whether the event is consumed.
        return helper.onTouchEvent(event,true);
    }

    @Override
    public DragHelper getDragHelper() {
        return helper;
    }

    /**
     * Returns null when the view is hidden, not yet laid out (zero width or height), or when the
     * line gives null. Otherwise both points are shifted in place. Example: left 10 plus positionX
     * 5 moves a line point at x 20 to x 35.
     */
    public PointF[] getScaleEndPoints(PointF[] points){
        if(getVisibility()!=VISIBLE || getWidth()==0 || getHeight()==0) return null;
        PointF [] res=line.getScaleEndPoints(points);
        if(res!=null){
            float dx=getLeft()+helper.getPositionX();
            float dy=getTop()+helper.getPositionY();
            res[0].offset(dx,dy);
            res[1].offset(dx,dy);
        }
        return res;
    }

    public void setText(String txt){
        text.setText(txt);
    }

    @Override
    public void onDragHandover(PointF initialCoordinate) {
        helper.onDragHandover(initialCoordinate);
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        Settings.getInstance().measurementColor.addListener(this);
        Settings.getInstance().measurementTextSize.addListener(this);
        // Applies the current settings at once, because changes made while detached were never
        // delivered. Passing null is fine because settingChanged ignores its argument.
        settingChanged(null);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Settings.getInstance().measurementColor.removeListener(this);
        Settings.getInstance().measurementTextSize.removeListener(this);
    }

    /**
     * Rereads both settings whichever one fired. The label keeps its shadow radius and offsets;
     * only the shadow color is replaced.
     */
    @Override
    public void settingChanged(Settings.Setting<?> setting) {
        text.setTextColor(Settings.getInstance().measurementColor.get().intValue());
        text.setShadowLayer(text.getShadowRadius(), text.getShadowDx(), text.getShadowDy(),
                MeasureStylePreference.getMeasureShadowColor(true));
        text.setTextSize(Settings.getInstance().measurementTextSize.get().intValue());
    }
}
