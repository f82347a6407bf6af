package fi.brinotra.bbark.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;
import androidx.transition.TransitionManager;

import com.google.android.material.snackbar.Snackbar;

/**
 * A behavior for a ViewGroup under CoordinatorLayout that shrinks its height
 * while a {@link Snackbar.SnackbarLayout} is shown.
 */
public class ShrinkHeightBehavior extends CoordinatorLayout.Behavior<View> {

    public ShrinkHeightBehavior() {
        super();
    }

    public ShrinkHeightBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child,View dependency) {
        return dependency instanceof Snackbar.SnackbarLayout;
    }

    /**
     * Updates the child's height when the snack bar's position or height changed.
     * The height never exceeds the parent's (CoordinatorLayout) height.
     */
    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        // Capped at zero, so the child only shrinks. For example, a snackbar 120 high with
        // translationY 0 gives -120; at translationY 120 (still hidden) it gives 0.
        int newLen = Math.min(0, Math.round(ViewCompat.getTranslationY(dependency) - dependency.getHeight()));
        ViewGroup.LayoutParams lp = child.getLayoutParams();
        lp.height = parent.getHeight() + newLen;
        ((ViewGroup)child).requestLayout();
        return true;
    }

    @Override
    public void onDependentViewRemoved(CoordinatorLayout parent, View child, View dependency) {
        ViewGroup.LayoutParams lp = child.getLayoutParams();
        // Started before the height changes, so the restore to full height is animated.
        TransitionManager.beginDelayedTransition(parent);
        lp.height = parent.getHeight();
        ((ViewGroup)child).requestLayout();
    }
}
