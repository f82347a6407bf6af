/*
 * Shows Material snackbars from any part of the app. Every public overload sets a short or long
 * duration and resolves string resource ids through the App instance, then forwards to one of the
 * two private doShow methods. The overloads without an activity use the App's current activity. If
 * there is none, they hand a deferred call to App.withCurrentActivity. The activity variant
 * anchors the snackbar on the activity's layout root, or on a CoordinatorLayout directly under it.
 */
package fi.brinotra.bbark.util;

import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.snackbar.Snackbar;

import fi.brinotra.bbark.App;

public class Snacker {
	
	public static void shortSnack(String msg)
	{
		doShow(msg, Snackbar.LENGTH_SHORT, null, null);
	}
	
	/**
	 * Resource ids are turned into text through the App instance's resources, not through any
	 * activity's, before anything else happens.
	 */
	public static void shortSnack(int msgResourceId)
	{
		doShow(App.getInstance().getString(msgResourceId), Snackbar.LENGTH_SHORT, null, null);
	}
	
	public static void shortSnack(String msg, String action, View.OnClickListener listener)
	{
		doShow(msg, Snackbar.LENGTH_SHORT, action, listener);
	}
	
	public static void shortSnack(int msgResourceId, int actionResourceId, View.OnClickListener listener)
	{
		doShow(App.getInstance().getString(msgResourceId), Snackbar.LENGTH_SHORT, App.getInstance().getString(actionResourceId), listener);
	}
	
	/**
	 * Overloads taking an activity skip the current-activity lookup and show on the given activity
	 * directly.
	 */
	public static void shortSnack(BBarkActivity activity, String msg)
	{
		doShow(activity, msg, Snackbar.LENGTH_SHORT, null, null);
	}
	
	public static void shortSnack(BBarkActivity activity, int msgResourceId)
	{
		doShow(activity, App.getInstance().getString(msgResourceId), Snackbar.LENGTH_SHORT, null, null);
	}
	
	public static void shortSnack(BBarkActivity activity, String msg, String action, View.OnClickListener listener)
	{
		doShow(activity, msg, Snackbar.LENGTH_SHORT, action, listener);
	}
	
	public static void shortSnack(BBarkActivity activity, int msgResourceId, int actionResourceId, View.OnClickListener listener)
	{
		doShow(activity, App.getInstance().getString(msgResourceId), Snackbar.LENGTH_SHORT, App.getInstance().getString(actionResourceId), listener);
	}
	
	public static void longSnack(String msg)
	{
		doShow(msg, Snackbar.LENGTH_LONG, null, null);
	}
	
	public static void longSnack(int msgResourceId)
	{
		doShow(App.getInstance().getString(msgResourceId), Snackbar.LENGTH_LONG, null, null);
	}
	
	public static void longSnack(String msg, String action, View.OnClickListener listener)
	{
		doShow(msg, Snackbar.LENGTH_LONG, action, listener);
	}
	
	public static void longSnack(int msgResourceId, int actionResourceId, View.OnClickListener listener)
	{
		doShow(App.getInstance().getString(msgResourceId), Snackbar.LENGTH_LONG, App.getInstance().getString(actionResourceId), listener);
	}
	
	public static void longSnack(BBarkActivity activity, String msg)
	{
		doShow(activity, msg, Snackbar.LENGTH_LONG, null, null);
	}
	
	public static void longSnack(BBarkActivity activity, int msgResourceId)
	{
		doShow(activity, App.getInstance().getString(msgResourceId), Snackbar.LENGTH_LONG, null, null);
	}
	
	public static void longSnack(BBarkActivity activity, String msg, String action, View.OnClickListener listener)
	{
		doShow(activity, msg, Snackbar.LENGTH_LONG, action, listener);
	}
	
	public static void longSnack(BBarkActivity activity, int msgResourceId, int actionResourceId, View.OnClickListener listener)
	{
		doShow(activity, App.getInstance().getString(msgResourceId), Snackbar.LENGTH_LONG, App.getInstance().getString(actionResourceId), listener);
	}

	/**
	 * Used by the overloads without an activity. The parameters are final so the anonymous
	 * Runnable can capture them.
	 */
	private static void doShow(final String text, final int duration, final String action, final View.OnClickListener listener)
	{
		BBarkActivity activity = App.getInstance().getCurrentActivity();
		if (activity != null)
		{
			doShow(activity, text, duration, action, listener);
		}
		else
		{
			// With no current activity, the call is wrapped in a Runnable and passed to
			// withCurrentActivity, with 2000 as its second argument.
			App.getInstance().withCurrentActivity(new Runnable() {
				@Override
				public void run() {
					// The current activity is read again when the Runnable runs, not taken from
					// the moment of the original call.
					doShow(App.getInstance().getCurrentActivity(), text, duration, action, listener);
				}
			}, 2000);
		}
	}
	
	private static void doShow(BBarkActivity activity, String text, int duration, String action, View.OnClickListener listener)
	{
		// If the activity has no android.R.id.content view, nothing is shown.
		ViewGroup rootView = (ViewGroup)activity.findViewById(android.R.id.content);

		if (rootView != null)
		{
			// The content frame holds the view set with setContentView, so its first child is the
			// activity's layout root.
			ViewGroup content = (ViewGroup)rootView.getChildAt(0);

			// Only one level below the root is searched. If no CoordinatorLayout is found, the
			// snackbar is made on the root itself. Snackbar.make walks up from the given view to
			// pick its parent, and a CoordinatorLayout lets it join coordinated behaviours.
			if (!(content instanceof CoordinatorLayout)) // look for a CoordinatorLayout among the direct children
			{
				int  n = content.getChildCount();
				for (int i = 0; i<n; i++)
				{
					View ch = content.getChildAt(i);
					if (ch instanceof CoordinatorLayout)
					{
						content = (ViewGroup)ch;
						break;
					}
				}
			}

			Snackbar snack =
					Snackbar.make(
							content, text,
							duration);
			// A label without a listener, or a listener without a label, is ignored and the
			// snackbar shows only text.
			if (action != null && listener != null)
			{
				snack.setAction(action, listener);
			}
			snack.show();
		}
	}
	
}
