/*
 * Draws a horizontal bar with end ticks across the view's width, in the measurement colour from
 * Settings with a shadow. It also reports the bar's endpoints in parent coordinates. The path and
 * endpoints are rebuilt after layout, on attach and whenever the colour setting changes. onMeasure
 * sets the endpoints to NaN, so getScaleEndPoints returns null until the next layout. The view
 * listens to the setting only while it is attached.
 */
package fi.brinotra.bbark.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;

import fi.brinotra.bbark.settings.MeasureStylePreference;
import fi.brinotra.bbark.util.Settings;
import fi.brinotra.bbark.util.Util;

/**
 * This class implements a simple map scale line.
 *
 */

public class MapScaleLine extends View implements Settings.Listener {
    /**
     * PAD is raw pixels; HEIGHT is in dp. Default height = dpToPx(4) + 8 px.
     */
    private static final float PAD = 4.0f;
    private static final float HEIGHT = 4.0f;

    Paint   paint;
    Path    scaleLine = new Path();
    float   scaleLeft = Float.NaN;
    float   scaleRight = Float.NaN;
    float   scaleY = Float.NaN;

    public MapScaleLine(Context context) {
        super(context);
        init();
    }

    public MapScaleLine(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MapScaleLine(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public MapScaleLine(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        // Software layer so the paint's shadow layer is drawn for the path.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Util.dpToPx(1));
        resetPath();
    }

    private void    resetPath() {
        int width = getWidth();
        // Rounds the height down to an even number so the middle is a whole pixel. Example: 13
        // gives 12, middle 6.
        int height = (int)(0.5 * getHeight()) * 2;

        scaleLine.reset();
        scaleLine.moveTo(PAD, PAD);
        scaleLine.lineTo(PAD, height - PAD);
        scaleLine.moveTo(width - PAD, PAD);
        scaleLine.lineTo(width - PAD, height - PAD);
        scaleLine.moveTo(PAD, 0.5f * height);
        scaleLine.lineTo(width - PAD, 0.5f * height);

        // Endpoints sit half a pixel inside the ticks and below the bar's path. Example: width 200
        // and height 12 give x 4.5 to 195.5 at y 6.5.
        scaleLeft = PAD + 0.5f;
        scaleRight = width - PAD - 0.5f;
        scaleY = 0.5f * height + 0.5f;

        paint.setColor(Settings.getInstance().measurementColor.get());
        paint.setShadowLayer(2.0f, 0.5f, 0.5f, MeasureStylePreference.getMeasureShadowColor(false));
        // postInvalidate is used because this also runs from the settings listener.
        postInvalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Marks the endpoints stale until onLayout rebuilds them.
        scaleLeft = Float.NaN;
        scaleRight = Float.NaN;
        scaleY = Float.NaN;
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // The width always takes the spec's size. The height follows the spec only when EXACTLY;
        // otherwise it uses the default.
        int height = Math.round(Util.dpToPx(HEIGHT) + 2*PAD);
        int mode = MeasureSpec.getMode(heightMeasureSpec);
        if (mode==MeasureSpec.EXACTLY) {
            height = MeasureSpec.getSize(heightMeasureSpec);
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        resetPath();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(scaleLine, paint);
    }

    /**
     * Get parent coordinates for scale line endpoints.
     *
     * @param points Preallocated array of 2 {@link PointF}s.
     * @return array of two endpoints for scale line segment, or <code>null</code> if the line has not been laid out since measuring.
     */
    PointF[] getScaleEndPoints(PointF[] points) {
        if (Float.isNaN(scaleLeft) || Float.isNaN(scaleRight) || Float.isNaN(scaleY)) return null;
        // Offsets by the view's position in the parent; translation is not included.
        float dx = getLeft();
        float dy = getTop();
        points[0].set(scaleLeft+dx, scaleY+dy);
        points[1].set(scaleRight+dx, scaleY+dy);
        return points;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Refreshes on attach in case the colour changed while the view was detached.
        Settings.getInstance().measurementColor.addListener(this);
        resetPath();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Settings.getInstance().measurementColor.removeListener(this);
    }

    @Override
    public void settingChanged(Settings.Setting<?> setting) {
        // Any change re-reads the colour and rebuilds the path.
        resetPath();
    }
}
