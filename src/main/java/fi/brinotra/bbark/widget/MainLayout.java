package fi.brinotra.bbark.widget;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

/**
 * A {@link DrawerLayout} subclass that implements drag handover functionality where the view
 * that intercepts a touch event gets the rest of the event stream for a object dragging gesture.
 * Drag handover target must implement interface {@link DragHandoverReceiver}.
 *
 */

public class MainLayout extends DrawerLayout {
    private boolean touchDown = false;
    private PointF currentTouch = new PointF();
    private View dragHandover = null;

    public MainLayout(Context context) {
        super(context);
    }

    public MainLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MainLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Raw screen coordinates are tracked so a handover receiver learns where the drag started.
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchDown = true;
                currentTouch.set(ev.getRawX(), ev.getRawY());
                break;
            case MotionEvent.ACTION_CANCEL:
                touchDown = false;
                break;
            case MotionEvent.ACTION_MOVE:
                currentTouch.set(ev.getRawX(), ev.getRawY());
                break;
            case MotionEvent.ACTION_UP:
                touchDown = false;
                break;
        }
        // While a handover is active, every intercepted event is also sent to that view, shifted
        // into its coordinates: position plus translation.
        if (dragHandover != null) {
            float dx = dragHandover.getLeft() + dragHandover.getTranslationX();
            float dy = dragHandover.getTop() + dragHandover.getTranslationY();
            ev.offsetLocation(-dx, -dy);
            dragHandover.onTouchEvent(ev);
            // The handover ends once up or cancel has been delivered.
            if (!touchDown)
                dragHandover = null;
            // The offset is undone because the same event goes on to super and the children.
            ev.offsetLocation(dx, dy);
        }
        return super.onInterceptTouchEvent(ev);
    }

    /**
     * A {@link View} hierarchy child can call this when handling a drag gesture. SubView can be null
     * to signal the end of drag handover.
     *
     * @param subView the sub view that will get the rest of the touch gesture.
     *                Sub view must implement {@link DragHandoverReceiver}
     */
    public void setDragHandover(View subView) {
        // The receiver gets this layout's own PointF, which later move events overwrite; copy it
        // to keep the start point.
        dragHandover = subView;
        if (subView instanceof DragHandoverReceiver) {
            ((DragHandoverReceiver)subView).onDragHandover(currentTouch);
        }
    }

    /**
     * Interface implemented by views that need to access the raw touch event stream.
     */
    interface DragHandoverReceiver {
        /**
         * Called when a drag handover is initiated to this view.
         * Call {@link MainLayout#setDragHandover(View)} to set this view as drag handover receiver.
         *
         * @param firstPoint Touch point in global coordinates which initiated the drag.
         */
        void onDragHandover(PointF firstPoint);
    }
}
