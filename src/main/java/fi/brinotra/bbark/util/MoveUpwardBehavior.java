/*
 * Lifts the view it is attached to above a Snackbar while one is shown, and animates the view back
 * when the Snackbar is removed.
 */
package fi.brinotra.bbark.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

import com.google.android.material.snackbar.Snackbar;

public class MoveUpwardBehavior extends CoordinatorLayout.Behavior<View> {
	public MoveUpwardBehavior() {}
	
	public MoveUpwardBehavior(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean layoutDependsOn(CoordinatorLayout parent,
			View child, View dependency) {
		return dependency instanceof Snackbar.SnackbarLayout;
	}

	@Override
	public boolean onDependentViewChanged(CoordinatorLayout parent,
			View child, View dependency) {

		// Places the child at the Snackbar's top edge relative to its resting position, and never
		// moves it below zero. For example, a 48-pixel Snackbar sliding in with translationY 20
		// gives -28, lifting the child 28 pixels; when fully shown at 0 it gives -48.
		float translationY = Math.min(0,
                ViewCompat.getTranslationY(dependency) - dependency.getHeight());
		
		ViewCompat.setTranslationY(child, translationY);
		return true;
	}
	
	@Override
	public void onDependentViewRemoved(CoordinatorLayout parent, View child, View dependency) {
		ViewCompat.animate(child)
				.translationY(0)
				.start();
	}
}
