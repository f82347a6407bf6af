/*
 * Moves a view around its parent by setting translation, for views that implement Draggable. A
 * touch that stays on the view for DRAG_THRESHOLD starts a drag, unless the listener vetoes it;
 * MainLayout can also start one at once through onDragHandover. While dragging, each MOVE clamps
 * the position to dragBounds, pulls it to the nearest snap point and checks the trashcan. On
 * release or cancel the listener is told, and it can make the view return to where the drag began.
 * The drawn Y is positionY plus movedY, an offset set by moveY that is folded into positionY when
 * a drag starts.
 */
package fi.brinotra.bbark.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import androidx.core.view.MotionEventCompat;
import androidx.core.view.ViewCompat;

import fi.brinotra.bbark.util.Util;

import java.util.ArrayList;

public class DragHelper implements MainLayout.DragHandoverReceiver {

    /**
     * Compared with MotionEvent event times, which are in milliseconds.
     */
    private static final long DRAG_THRESHOLD = 800; // ms
    /**
     * Scale factor for the view while it is being dragged; it is reset to 1 on release or cancel.
     */
    private static final float SCALE_DRAG = 1.75f;

    public static final float DRAG_MARGIN = Util.dpToPx(5);
    /**
     * A snap point must be strictly closer than this to the dragged position to replace it.
     */
    public static final float SNAP_DISTANCE = Util.dpToPx(20);

    public interface Draggable extends MainLayout.DragHandoverReceiver {
        DragHelper getDragHelper();
    }

    /**
     * Squared touch slop, so it can be compared with squared distances without a square root.
     */
    private final int slopsq;
    private View view;
    private boolean oval = false;

    private boolean dragEnabled;
    private float positionX, positionY;
    private float movedY;
    /**
     * Holds view-local coordinates from ACTION_DOWN until a drag starts, then raw screen
     * coordinates of the finger at drag start.
     */
    private float downX, downY;
    /**
     * Base position when the drag started, with movedY already folded in; cancel returns here.
     */
    private float downPX, downPY;
    /**
     * movedY at drag start, used to rebuild the original position and offset when the listener
     * rejects the drop.
     */
    private float downMY;
    private long downTime;
    /**
     * bypassing is set once the gesture has been handed to the parent; the rest of that gesture
     * returns false until the next UP.
     */
    private boolean dragging, draggingToTrash, bypassing;

    private View trashcan;

    /**
     * Both are built only by setupSnaps when a drag starts, and dragging MOVE events read them.
     */
    private RectF dragBounds;
    private PointF[] snap;
    private PointF defaultPosition = null;
    private OnDragListener onDragListener = null;
    /**
     * Infinite defaults leave the drag bounds and the release snapping unlimited until setMargins
     * is called.
     */
    private float marginTop = Float.NEGATIVE_INFINITY, marginBottom = Float.POSITIVE_INFINITY;

    public DragHelper(View view) {
        if (!(view instanceof Draggable)) {
            // Throws unless the view implements Draggable.
            throw new RuntimeException("Classes using DragHelper must implement Draggable!");
        }
        this.view = view;
        int touchslop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
        slopsq = touchslop * touchslop;
    }

    /**
     * The id arguments are indices into the attributes array. Without attrs, and for missing
     * attributes, the position falls back to DRAG_MARGIN on both axes and dragging is enabled. The
     * TypedArray is recycled in finally, so it is released even if reading fails.
     */
    public static DragHelper setupFor(View v, Context context, AttributeSet attrs, final int attributes[], int xId, int yId, int enabledId) {
        DragHelper placing = new DragHelper(v);

        float initialX, initialY;
        boolean draggingEnabled;
        if (attrs != null) {
            TypedArray a = context.getTheme().obtainStyledAttributes(attrs, attributes, 0, 0);
            try {
                initialX = a.getDimension(xId, DRAG_MARGIN);
                initialY = a.getDimension(yId, DRAG_MARGIN);
                draggingEnabled = a.getBoolean(enabledId, true);
            } finally {
                a.recycle();
            }
        } else {
            initialX = initialY = DRAG_MARGIN;
            draggingEnabled = true;
        }

        placing.setPosition(initialX, initialY);
        placing.setDragEnabled(draggingEnabled);

        return placing;
    }

    public void setPosition(float x, float y) {
        setPositionX(x);
        setPositionY(y);
    }

    public void setPositionX(float x) {
        positionX = x;
        ViewCompat.setTranslationX(view, x);
    }

    /**
     * Sets the translation to y alone, so any movedY offset stops showing until moveY is called
     * with a new value.
     */
    public void setPositionY(float y) {
        positionY = y;
        ViewCompat.setTranslationY(view, y);
    }

    public void setOval(boolean oval) {
        this.oval = oval;
    }

    public boolean isOval() {
        return oval;
    }

    public View getView() {
        return view;
    }

    public float getPositionX() {
        return positionX;
    }

    public float getPositionY() {
        return positionY;
    }

    /**
     * absolute is the whole offset, not a delta. An unchanged value returns early, and any running
     * animation is cancelled first so two translations don't fight. Example: positionY 100 and
     * moveY(40, true) animates translationY to 140.
     */
    public void moveY(float absolute, boolean animate) {
        if (movedY == absolute) return;
        movedY = absolute;
        ViewCompat.animate(view).cancel();
        if (animate) {
            ViewCompat.animate(view).translationY(positionY + absolute).start();
        } else {
            ViewCompat.setTranslationY(view, positionY + movedY);
        }
    }

    void setMargins(float top, float bottom) {
        marginTop = top;
        marginBottom = bottom;
    }

    public float getMovedY() {
        return movedY;
    }

    public boolean isDragEnabled() {
        return dragEnabled;
    }

    public void setDragEnabled(boolean dragEnabled) {
        this.dragEnabled = dragEnabled;
    }

    public boolean onTouchEvent(MotionEvent event) {
        return onTouchEvent(event, false);
    }

    /**
     * layoutIntercepts is true when the layout may claim moves. Then no pressed state or click is
     * produced, and a move past slop before the drag starts hands the touch to the parent.
     */
    public boolean onTouchEvent(MotionEvent event, boolean layoutIntercepts) {
        switch (MotionEventCompat.getActionMasked(event)) {
        case MotionEvent.ACTION_DOWN:
            // If the synthetic DOWN sent through the parent reaches this view, returning false
            // lets it fall through to the views underneath.
            if (bypassing) {
                bypassing = false;
                return false;
            }

            dragging = false;
            draggingToTrash = false;

            downTime = event.getEventTime();
            downX = event.getX();
            downY = event.getY();

            if (!layoutIntercepts) {
                view.setPressed(true);
            }
            break;

        case MotionEvent.ACTION_UP:
            if (dragging) {
                // A drop at or above marginTop is moved to just below the status bar, and one at
                // or below marginBottom minus the view height is moved to the screen bottom.
                // movedY keeps the difference: with a 60 px status bar and a 10 px margin, a drop
                // at 50 gives positionY 70 and movedY -20.
                if (positionY <= marginTop) {
                    float newY = Util.getStatusBarHeight() + DRAG_MARGIN;
                    movedY = positionY - newY;
                    positionY = newY;
                } else if (positionY >= marginBottom - view.getHeight()) {
                    float newY = Util.getScreenHeight() - DRAG_MARGIN - view.getHeight();
                    movedY = positionY - newY;
                    positionY = newY;
                }

                boolean animate = true;

                if (onDragListener != null) {
                    animate = onDragListener.onDrag(view, new DragEvent(DragEvent.ACTION_DRAG_ENDED, positionX, positionY, draggingToTrash));
                }
                // The drop was rejected. downPY - downMY is the positionY from before the drag.
                // movedY is zeroed first so moveY does not return early unless downMY is itself
                // zero, in which case setPosition has already placed the view.
                if (!animate) {
                    setPosition(downPX, downPY - downMY);
                    movedY = 0;
                    moveY(downMY, false);
                }
                ViewCompat.animate(view).scaleX(1.0f).scaleY(1.0f).start();
            } else {
                // A click needs the finger to still be on the view; moving off it cleared the
                // pressed state.
                if (view.isPressed() && view.isEnabled() && !layoutIntercepts) {
                    view.performClick();
                }
            }
            view.setPressed(false);
            dragging = false;
            bypassing = false;
            break;

        case MotionEvent.ACTION_MOVE:
            if (bypassing) return false;

            if (dragging) {
                // downX and downY are raw here, so the new position is the start position plus how
                // far the finger has moved on screen.
                float newX = downPX + event.getRawX() - downX;
                float newY = downPY + event.getRawY() - downY;

                if (newX < dragBounds.left) newX = dragBounds.left;
                if (newX > dragBounds.right) newX = dragBounds.right;
                if (newY < dragBounds.top) newY = dragBounds.top;
                if (newY > dragBounds.bottom) newY = dragBounds.bottom;

                // Picks the nearest snap point inside SNAP_DISTANCE. The comparison is strict, so
                // on a tie the earlier point in the list wins.
                float distsq = SNAP_DISTANCE * SNAP_DISTANCE;
                PointF bestPoint = null;
                PointF positions[] = snap;
                for (int i = 0, l = positions.length; i < l; i++) {
                    PointF point = positions[i];
                    float d = (point.x - newX) * (point.x - newX) + (point.y - newY) * (point.y - newY);
                    if (d < distsq) {
                        distsq = d;
                        bestPoint = point;
                    }
                }
                if (bestPoint != null) {
                    newX = bestPoint.x;
                    newY = bestPoint.y;
                }

                setPosition(newX, newY);

                draggingToTrash = false;
                if (trashcan != null && trashcan.getVisibility() == View.VISIBLE) {
                    final int tleft = trashcan.getLeft(), ttop = trashcan.getTop(), twid = trashcan.getWidth(), thei = trashcan.getHeight();
                    // Hit-tests the centre of the dragged view against the trashcan's layout
                    // frame, and only while the trashcan is visible.
                    float vcX = newX + view.getWidth() / 2, vcY = newY + view.getHeight() / 2;
                    if (vcX >= tleft && vcX < tleft + twid && vcY >= ttop && vcY < ttop + thei) {
                        draggingToTrash = true;
                    }
                }

                if (onDragListener != null) {
                    onDragListener.onDrag(view, new DragEvent(DragEvent.ACTION_DRAGGING, newX, newY, draggingToTrash));
                }
            } else {
                // Before a drag starts, the local coordinates of pointer 0 decide whether the
                // finger is still on the view.
                float x0 = event.getX(0);
                float y0 = event.getY(0);

                boolean onMarker = x0 >= 0 && x0 < view.getWidth() && y0 >= 0 && y0 < view.getHeight();
                if (!layoutIntercepts && onMarker != view.isPressed()) {
                    if (onMarker) {
                        // Coming back onto the view restarts the long-press timer. A drag can only
                        // start when a MOVE event arrives after the threshold.
                        downTime = event.getEventTime();
                    }
                    view.setPressed(onMarker);
                }
                if (onMarker && dragEnabled && event.getEventTime() - downTime >= DRAG_THRESHOLD) {
                    boolean wantstodrag = true;
                    if (onDragListener != null) {
                        wantstodrag = onDragListener.onDrag(view, new DragEvent(DragEvent.ACTION_DRAG_STARTING, positionX, positionY));
                    }

                    // movedY is folded into the base position so the drag starts where the view is
                    // drawn. For example, positionY 100 and movedY 40 give downPY 140, downMY 40
                    // and movedY 0.
                    if (wantstodrag) {
                        downX = event.getRawX();
                        downY = event.getRawY();
                        downMY = movedY;
                        downPX = positionX;
                        downPY = positionY += movedY;
                        movedY = 0;
                        dragging = true;

                        ViewCompat.animate(view).scaleX(SCALE_DRAG).scaleY(SCALE_DRAG).start();
                        view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);

                        // Passing true adds the start position as a snap point, so the view can be
                        // put back exactly where it was.
                        setupSnaps(view, true);
                    }
                } else if (layoutIntercepts) {
                    // downX and downY are still local here, like x0 and y0. Past slop, a DOWN
                    // timed just before this event is sent through the parent at the raw position,
                    // and this view gives up the gesture.
                    float dx = x0 - downX;
                    float dy = y0 - downY;
                    int distsq = (int) (dx * dx + dy * dy);
                    if (distsq >= slopsq) {
                        bypassing = true;
                        MotionEvent e = MotionEvent.obtain(event.getEventTime()-2, event.getEventTime()-1, MotionEvent.ACTION_DOWN, event.getRawX(), event.getRawY(), 0);
                        View root = (View) view.getParent();
                        root.dispatchTouchEvent(e);
                        e.recycle();
                        return false;
                    }
                }
            }
            break;

        case MotionEvent.ACTION_CANCEL:
            // Cancel restores the drag start position, which includes the folded-in offset, and
            // leaves movedY at 0.
            if (dragging) {
                if (onDragListener != null) {
                    onDragListener.onDrag(view, new DragEvent(DragEvent.ACTION_DRAG_CANCELED, downPX, downPY));
                }
                setPosition(downPX, downPY);
                ViewCompat.animate(view).scaleX(1.0f).scaleY(1.0f).start();
            }
            view.setPressed(false);
            dragging = false;
            break;

        default:
            // Other actions, such as extra pointers, are consumed unless the gesture was handed
            // over.
            if (bypassing) return false;
            break;
        }

        return true;
    }

    /**
     * A drag started by the layout needs no long press: the view is centred under initialTouch
     * right away and its scale is set without animation. The start point is not added as a snap
     * point.
     */
    @Override
    public void onDragHandover(PointF initialTouch) {
        if (!dragEnabled) return;

        boolean wantstodrag = true;
        if (onDragListener != null) {
            wantstodrag = onDragListener.onDrag(view, new DragEvent(DragEvent.ACTION_DRAG_STARTING, positionX, positionY));
        }

        if (wantstodrag) {
            setPosition(initialTouch.x - view.getWidth() * 0.5f, initialTouch.y - view.getHeight() * 0.5f);

            downX = initialTouch.x;
            downY = initialTouch.y;
            downPX = positionX;
            downPY = positionY;
            downMY = 0;
            dragging = true;

            view.setScaleX(SCALE_DRAG);
            view.setScaleY(SCALE_DRAG);

            setupSnaps(view, false);
        }
    }

    private boolean dragBoundsContain(float x, float y) {
        return dragBounds.left <= x && x <= dragBounds.right && dragBounds.top <= y && y <= dragBounds.bottom;
    }

    /**
     * Bounds keep the whole view inside the screen, at least DRAG_MARGIN from each edge, below the
     * status bar and marginTop, and above marginBottom. For each other visible Draggable sibling,
     * candidates put this view DRAG_MARGIN beyond each of its sides. Each is aligned with the
     * sibling's top or left edge and, when the sizes differ, also with its bottom or right edge.
     * Only points inside the bounds are kept. Example: a sibling at (100, 200) sized 50x30 and
     * this view sized 40x30 give top and bottom points at x 100 and x 110.
     */
    private void setupSnaps(final View v, boolean self) {
        int width = Util.getScreenWidth();
        int height = Util.getScreenHeight();
        int statusbar = Util.getStatusBarHeight();
        int vwidth = v.getWidth(), vheight = v.getHeight();
        dragBounds = new RectF(
                DRAG_MARGIN,
                Math.max(statusbar + DRAG_MARGIN, marginTop),
                width - DRAG_MARGIN - vwidth,
                Math.min(height - DRAG_MARGIN, marginBottom) - vheight);
        Log.v("bbark/DH", "drag bounds: " + dragBounds + " top " + marginTop + " bot " + marginBottom);

        // The parent must be a ViewGroup, or this cast throws.
        ViewGroup root = (ViewGroup) v.getParent();
        ArrayList<PointF> tmpSnap = new ArrayList<PointF>();

        if (self) {
            tmpSnap.add(new PointF(positionX, positionY));
        }
        if (defaultPosition != null) {
            tmpSnap.add(defaultPosition);
        }

        for (int i = 0, l = root.getChildCount(); i < l; i++) {
            View q = root.getChildAt(i);
            if (!(q instanceof Draggable)) continue;
            if (q.equals(v)) continue; // ignore self
            if (q.getVisibility() != View.VISIBLE) continue;

            DragHelper dh = ((Draggable) q).getDragHelper();
            // Uses the sibling's base position, ignoring any movedY offset it has.
            float qX = dh.getPositionX();
            float qY = dh.getPositionY();
            float qw = q.getWidth();
            float qh = q.getHeight();

            float leftCX = qX - DRAG_MARGIN - vwidth;
            float rightCX = qX + q.getWidth() + DRAG_MARGIN;
            float topCY = qY - DRAG_MARGIN - vheight;
            float bottomCY = qY + q.getHeight() + DRAG_MARGIN;

            if (dragBoundsContain(leftCX, qY))
                tmpSnap.add(new PointF(leftCX, qY));
            if (qh != vheight) {
                float alignedY = qY + qh - vheight;
                if (dragBoundsContain(leftCX, alignedY))
                    tmpSnap.add(new PointF(leftCX, alignedY));
            }
            if (dragBoundsContain(rightCX, qY))
                tmpSnap.add(new PointF(rightCX, qY));
            if (qh != vheight) {
                float alignedY = qY + qh - vheight;
                if (dragBoundsContain(rightCX, alignedY))
                    tmpSnap.add(new PointF(rightCX, alignedY));
            }
            if (dragBoundsContain(qX, topCY))
                tmpSnap.add(new PointF(qX, topCY));
            if (qw != vwidth) {
                float alignedX = qX + qw - vwidth;
                if (dragBoundsContain(alignedX, topCY))
                    tmpSnap.add(new PointF(alignedX, topCY));
            }
            if (dragBoundsContain(qX, bottomCY))
                tmpSnap.add(new PointF(qX, bottomCY));
            if (qw != vwidth) {
                float alignedX = qX + qw - vwidth;
                if (dragBoundsContain(alignedX, bottomCY))
                    tmpSnap.add(new PointF(alignedX, bottomCY));
            }
        }

        snap = tmpSnap.toArray(new PointF[tmpSnap.size()]);
    }

    /**
     * An inner class, so getView and getPlacing reach the helper that raised the event. Only the
     * helper can construct events. Starting and cancel events always carry toTrash false.
     */
    public class DragEvent {
        public static final int ACTION_DRAG_STARTING = 1;
        public static final int ACTION_DRAGGING = 2;
        public static final int ACTION_DRAG_ENDED = 3;
        public static final int ACTION_DRAG_CANCELED = 4;

        int action;
        float x, y;
        boolean toTrash;

        private DragEvent(int action, float x, float y) {
            this.action = action;
            this.x = x;
            this.y = y;
            this.toTrash = false;
        }

        private DragEvent(int action, float x, float y, boolean toTrash) {
            this.action = action;
            this.x = x;
            this.y = y;
            this.toTrash = toTrash;
        }

        public View getView() {
            return view;
        }

        public DragHelper getPlacing() {
            return DragHelper.this;
        }

        public int getAction() {
            return action;
        }

        public float getX() {
            return x;
        }

        public float getY() {
            return y;
        }

        public boolean isGoingToTrash() {
            return toTrash;
        }
    }

    /**
     * The return value is read for two actions: false on DRAG_STARTING stops the drag, and false
     * on DRAG_ENDED puts the view back where it started. For DRAGGING and CANCELED it is ignored.
     */
    public interface OnDragListener {
        boolean onDrag(View v, DragEvent event);
    }

    public void setOnDragListener(OnDragListener l) {
        onDragListener = l;
    }

    public void setTrashcan(View v) {
        this.trashcan = v;
    }

    /**
     * Adds a snap point that takes effect from the next drag, since snaps are built when a drag
     * starts.
     */
    public void setDefaultPosition(float x, float y) {
        defaultPosition = new PointF(x, y);
    }
}
