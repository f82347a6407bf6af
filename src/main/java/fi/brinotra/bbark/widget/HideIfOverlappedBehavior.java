/*
 * Hides the child while it intersects any visible, non-transparent TopBar or DraggableImageButton,
 * and shows it again once none does. The behavior tag holds the set of dependencies currently
 * overlapping the child. The child fades out only when that set goes from empty to non-empty, and
 * fades back in only when it empties again, so several overlaps produce one hide. The two
 * rectangles are scratch space that each callback fills again.
 */
package fi.brinotra.bbark.widget;

import android.content.Context;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.snackbar.Snackbar;

import fi.brinotra.bbark.util.Util;

import java.util.HashSet;

/**
 * Hides the view where this behavior is attached if it overlaps any of the TopBar views or
 * DraggableImageButtons.
 *
 */

public class HideIfOverlappedBehavior extends CoordinatorLayout.Behavior<View> {
    /**
     * Scratch rectangles. me is changed in place by intersect, so it is recomputed on every call.
     */
    private RectF me = new RectF();
    private RectF her = new RectF();

    public HideIfOverlappedBehavior() {
    }

    public HideIfOverlappedBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        return dependency instanceof TopBar || dependency instanceof DraggableImageButton;
    }

    /**
     * Dependencies currently overlapping the child, stored as the behavior tag.
     */
    private static class OverlapInfo extends HashSet<View> {
    }

    private void setOverlap(View me, View her) {
        Object tag = getTag(me);
        if (tag == null) {
            tag = new OverlapInfo();
            setTag(me, tag);
        }
        if (tag instanceof OverlapInfo) {
            OverlapInfo overlaps = (OverlapInfo) tag;
            overlaps.add(her);
        }
    }

    private boolean isOverlap(View me, View her) {
        Object tag = getTag(me);
        if (tag instanceof OverlapInfo) {
            OverlapInfo overlaps = (OverlapInfo) tag;
            return overlaps.contains(her);
        }
        return false;
    }

    /**
     * Clears the tag when the last overlap goes, so a null tag means nothing overlaps.
     */
    private void removeOverlap(View me, View her) {
        Object tag = getTag(me);
        if (tag instanceof OverlapInfo) {
            OverlapInfo overlaps = (OverlapInfo) tag;
            overlaps.remove(her);
            if (overlaps.isEmpty()) {
                setTag(me, null);
            }
        }
    }

    /**
     * Includes translation, so a view that is moving or animating is tested where it appears.
     */
    private static void getRect(View widget, RectF result) {
        float left = widget.getLeft() + widget.getTranslationX();
        float top = widget.getTop() + widget.getTranslationY();
        result.set(left, top, left + widget.getWidth(), top + widget.getHeight());
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        getRect(child, me);
        getRect(dependency, her);

        // An invisible or fully transparent dependency counts as not overlapping. RectF.intersect
        // also fails when edges only touch.
        if (dependency.getVisibility() != View.VISIBLE ||
                dependency.getAlpha() <= 0 || !me.intersect(her)) {
            if (isOverlap(child, dependency)) {
                removeOverlap(child, dependency);
                // Shows the child only once no overlap remains.
                if (getTag(child) == null)
                    Util.animateViewVisibility(child, View.VISIBLE);
            }
        } else {
            if (!isOverlap(child, dependency)) {
                // A null tag before the add means this is the first overlap, so the child is
                // hidden just once.
                if (getTag(child) == null)
                    Util.animateViewVisibility(child, View.INVISIBLE);
                setOverlap(child, dependency);
            }
        }
        return true;
    }

    @Override
    public void onDependentViewRemoved(CoordinatorLayout parent, View child, View dependency) {
        // Ignores removed views this behavior never tracked.
        if (layoutDependsOn(parent, child, dependency) && isOverlap(child, dependency)) {
            removeOverlap(child, dependency);
            if (getTag(child) == null)
                Util.animateViewVisibility(child, View.VISIBLE);
        }
    }

}
