package fi.brinotra.bbark.main;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import fi.brinotra.bbark.App;
import fi.brinotra.bbark.R;
import fi.brinotra.bbark.license.LicenseManager;
import fi.brinotra.bbark.license.LicenseWizardActivity;
import fi.brinotra.bbark.map.MapLayerChooserDialog;
import fi.brinotra.bbark.map.MapManager;
import fi.brinotra.bbark.map.MapSource;
import fi.brinotra.bbark.network.cloud.License;
import fi.brinotra.bbark.sensor.Compass;
import fi.brinotra.bbark.settings.LicensePreferencesFragment;
import fi.brinotra.bbark.settings.SettingsActivity;
import fi.brinotra.bbark.target.MobileTarget;
import fi.brinotra.bbark.target.TargetBase;
import fi.brinotra.bbark.target.TargetManager;
import fi.brinotra.bbark.team.TeamsManager;
import fi.brinotra.bbark.util.BBarkActivity;
import fi.brinotra.bbark.util.Settings;
import fi.brinotra.bbark.util.Snacker;
import fi.brinotra.bbark.util.Util;
import fi.brinotra.bbark.widget.DragHelper;
import fi.brinotra.bbark.widget.DraggableDodgeBehavior;
import fi.brinotra.bbark.widget.MainLayout;
import fi.brinotra.bbark.widget.MapScaleView;
import fi.brinotra.mapview.GeoCoordinate;
import fi.brinotra.mapview.Map;
import fi.brinotra.tilecache.LocalTileCache;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.Days;

public class MainActivity extends BBarkActivity implements MapManager.Listener,
		Settings.Listener, LicenseManager.Listener, Map.Listener, Compass.Listener,
		TargetManager.OnInitializationDoneListener, TargetManager.TargetsListener,
		LineAreaBar.Listener, LocalTileCache.TileCacheEventListener,
		MapLayerChooserDialog.Listener, TeamsManager.Listener, TeamChatDialog.Listener
{
	private final Settings settings = Settings.getInstance();
	private CoordinatorLayout coordLayout;
	private MainLayout mainLayout;
	private Map map;
	private MapScaleView scale;
	private ActiveSource currentBaseSource = null;
	private HashMap<TargetBase, TargetVisual> targets = new HashMap<>();
	private TargetBase selectedTarget = null;
	private boolean followSelected = false;
	private SparseArray<MapViewFunction> draggables = new SparseArray<>();
	private View crosshair;
	private View trash;
	private TargetInfoBar infoBar;

	/**
	 * gen captures the source's generation at the moment it became active.
	 */
	private static class ActiveSource
	{
		MapSource source;
		int gen;
		ActiveSource(MapSource source)
		{
			this.source = source;
			this.gen = source.getGeneration();
		}
	}

	private interface OnSwitchedMapListener
	{
		public void onMapSwitched();
	}

	/**
	 * Makes target the selected one, or clears the selection when target is null. The old
	 * selection loses its highlight and its function check, and a MobileTarget's fixed tail start
	 * goes back to 0. The outcome is then pushed to poll focus, the wearable, the info bar and the
	 * settings.
	 */
	private void selectTarget(TargetBase target, boolean followSelected, boolean zoomIn)
	{
		if(selectedTarget != target)
		{
			if(selectedTarget != null)
			{
				TargetVisual visual = targets.get(selectedTarget);
				if(visual != null)
					visual.setSelected(false);
				MapViewFunction triggeredFunc = draggables.get(selectedTarget.getUiId());
				if(triggeredFunc != null)
					triggeredFunc.setChecked(false);
				if(selectedTarget instanceof MobileTarget)
					((MobileTarget)selectedTarget).setFixedTailStart(0);
			}
			selectedTarget = target;
			if(selectedTarget != null)
			{
				MapViewFunction selectedFunc = draggables.get(selectedTarget.getUiId());
				if(selectedFunc != null)
					selectedFunc.setChecked(true);
			}
		}

		if(selectedTarget != null)
		{
			TargetVisual visual = targets.get(selectedTarget);
			GeoCoordinate pos = selectedTarget.getPosition();
			// A target with no visual or no known position cannot be shown. The recursive call
			// with null clears it, and the steps below then run once more, still with no
			// selection.
			if(visual == null || pos == null || pos.isUnknown())
			{
				selectTarget(null, false, false);
			}
			else
			{
				visual.setSelected(true);
				this.followSelected = followSelected;
				// Only a base source with bounds makes the map switch to the recommended one; the
				// view is set to zoom 15 once that switch is done.
				if(currentBaseSource != null && currentBaseSource.source.getBounds() != null)
				{
					switchToRecommendedMap(pos, new OnSwitchedMapListener() {
						@Override
						public void onMapSwitched()
						{
							map.setView(pos, 15);
						}
					});
				}
				// The view jumps to zoom 15 only when asked and currently below zoom 10; otherwise
				// it is only recentred, and only when following.
				if(zoomIn && map.getZoomLevel() < 10)
					map.setView(pos, 15);
				else if(followSelected)
					map.setCenter(pos);
			}
		}

		if(selectedTarget instanceof MobileTarget)
			TargetManager.getInstance().setPollFocus((MobileTarget)selectedTarget);
		else
			TargetManager.getInstance().setPollFocus(null);

		// The local user is never handed to the wearable as a followed target; null goes there
		// instead.
		WearableManager.getInstance().onFollowingChanged(selectedTarget == TargetManager.getInstance().getLocalUser() ? null : selectedTarget);

		if(selectedTarget != null)
		{
			infoBar.bindTarget(selectedTarget);
			infoBar.setVisibility(View.VISIBLE);
		}
		else
		{
			infoBar.unbindTarget();
			infoBar.setVisibility(View.INVISIBLE);
		}
		updateTargetCycle();
		refreshCrosshair(false);
		settings.mapSelectedTarget.set(selectedTarget != null ? selectedTarget.getUUID().toString() : null);
		// The follow flag is stored as true only while a target is actually selected.
		settings.mapFollowsSelected.set(selectedTarget != null && this.followSelected ? true : false);
		triggerHints();
	}

	private boolean checkGpsPermission()
	{
		return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
				PackageManager.PERMISSION_GRANTED;
	}

	private void requestGpsPermission()
	{
		if(!checkGpsPermission())
		{
			// Reserves the hint guard while the dialog is up; permissionsForLocation releases it.
			reserveHintGuard();
			new AlertDialog.Builder(this)
				.setTitle(R.string.background_location_title)
				.setMessage(R.string.background_location_text)
				.setPositiveButton(R.string.action_allow, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// From Android Q onwards, background location has to be requested
						// alongside fine location.
						String perms[] = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ?
								new String[] {
										android.Manifest.permission.ACCESS_FINE_LOCATION,
										android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
								} : new String[]{ android.Manifest.permission.ACCESS_FINE_LOCATION };
						ActivityCompat.requestPermissions(MainActivity.this, perms, 2);
					}
				})
				.setNegativeButton(R.string.action_deny, null)
				.create().show();
		}
		else
		{
			TargetManager.getInstance().getLocalUser().setGpsPermission(true);
		}
	}

	private void permissionsForLocation(final int[] grantResults)
	{
		App.runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				releaseHintGuard();
				// Only the first result, fine location, decides. An empty result array counts as
				// denied.
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					TargetManager.getInstance().getLocalUser().setGpsPermission(true);
				}
				else
				{
					TargetManager.getInstance().getLocalUser().setGpsPermission(false);
				}
			}
		});
	}

	/**
	 * Offers to move the license here. Transfer re-activates the stored key with true as the
	 * second argument, and Cancel forgets the license. The hint guard is released on any
	 * dismissal.
	 */
	private void licenseStealQuery()
	{
		AlertDialog dlg = new AlertDialog.Builder(this)
				.setMessage(R.string.license_dialog_transfer_reserved)
				.setPositiveButton(R.string.action_transfer, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i)
					{
						LicenseManager lm = LicenseManager.getInstance();
						if(lm.getLicense() != null && lm.getLicense().licenseKey != null)
							lm.activateLicense(lm.getLicense().licenseKey, true);
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i)
					{
						LicenseManager.getInstance().forgetLicense();
					}
				})
				.create();
		reserveHintGuard();
		dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface)
			{
				releaseHintGuard();
			}
		});
		dlg.show();
	}

	private void licenseRetryQuery()
	{
		final LicenseManager lm = LicenseManager.getInstance();
		License license = lm.getLicense();
		// Checked again when the dialog is about to open, because callers defer this through
		// runWhenActive. It shows nothing unless the status is still UNKNOWN_LICENSE.
		if(license != null && "UNKNOWN_LICENSE".equals(license.getStatus()))
		{
			AlertDialog dlg = new AlertDialog.Builder(this)
					.setMessage(R.string.license_dialog_unknown)
					.setPositiveButton(R.string.action_retry, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i)
						{
							MainActivity.this.startActivityForResult(new Intent(MainActivity.this, LicenseWizardActivity.class), 1);
						}
					})
					.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i)
						{
							LicenseManager.getInstance().forgetLicense();
						}
					})
					.create();
			reserveHintGuard();
			dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialogInterface)
				{
					releaseHintGuard();
				}
			});
			dlg.show();
		}
	}

	/**
	 * Asks the user whether to verify the phone number by SMS.
	 */
	private void verifySmsQuery()
	{
		AlertDialog dlg = new AlertDialog.Builder(this)
				.setMessage(R.string.verify_sms_query_message)
				.setPositiveButton(R.string.action_send, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i)
					{
						LicenseManager.getInstance().verifyPhoneNumber(MainActivity.this);
					}
				})
			.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i)
				{
					Snacker.longSnack(R.string.verify_sms_complain, R.string.action_ask_no_more,
							new View.OnClickListener() {
						@Override
						public void onClick(View view)
						{
							Settings.getInstance().noMoreSmsVerifyPrompts.set(true);
						}
					});
				}
			})
			.create();
		reserveHintGuard();
		dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface)
			{
				releaseHintGuard();
			}
		});
		dlg.show();
	}

	/**
	 * Returns false only when the license wizard has just been started. With no license, the
	 * wizard opens only if its UI flag check is false and the user has not opted out of license
	 * questions.
	 */
	private boolean actOnLicenseState()
	{
		final boolean wizardShown = App.getInstance().checkUiFlag(R.id.ui_license_wizard_shown);
		final LicenseManager lm = LicenseManager.getInstance();
		final License lic = lm.getLicense();
		if(!lm.isLicensePresent())
		{
			MapManager.getInstance().refreshMaps(null);
			if(wizardShown)
				return true;
			if(!settings.noMoreLicenseQuestions.get())
			{
				startActivityForResult(new Intent(this, LicenseWizardActivity.class), 1);
				return false;
			}
		}
		else if(lm.isLicenseValid())
		{
			// Whole days until expiry. For example, 45 days left gives a short "valid" snack,
			// while 30 or fewer give a long snack with an Extend action.
			int days = Days.daysBetween(DateTime.now(), lm.getLicense().getValidUntil()).getDays();
			Log.i("bbark/Main", "Valid license, " + days + " days left");
			if(!App.getInstance().checkUiFlag(R.id.ui_license_ok_shown))
			{
				if(days > 30)
				{
					Snacker.shortSnack(R.string.license_valid);
				}
				else
				{
					Snacker.longSnack(String.format(Locale.getDefault(), getString(R.string.license_expiring),
									days, getResources().getQuantityString(R.plurals.unit_days, days)),
							getString(R.string.action_extend),
							new View.OnClickListener() {
								@Override
								public void onClick(View view)
								{
									startSettings(LicensePreferencesFragment.class, 0);
								}
							});
				}
			}
			// Stores the key of the valid license before the maps are refreshed.
			settings.licenseId.set(lic.licenseKey);
			MapManager.getInstance().refreshMaps(null);

			if(lm.isPhoneVerificationNeeded() && !App.getInstance().checkUiFlag(R.id.ui_verify_sms_shown) &&
					!Settings.getInstance().noMoreSmsVerifyPrompts.get())
			{
				runWhenActive(new Runnable() {
					@Override
					public void run()
					{
						verifySmsQuery();
					}
				});
			}
		}
		else if(lic != null)
		{
			String status = lic.getStatus();
			// getStatus() must not be null here, since a switch on a null String throws
			// NullPointerException.
			switch(status)
			{
				case "NOT_ACTIVE":
					Log.i("bbark/Main", "License not active");
					break;
				case "UNKNOWN_LICENSE":
					Log.i("bbark/Main", "License unknown");
					runWhenActive(new Runnable() {
						@Override
						public void run()
						{
							licenseRetryQuery();
						}
					});
					break;
				case "EXPIRED_LICENSE":
					Log.i("bbark/Main", "License expired");
					runWhenActive(new Runnable() {
						@Override
						public void run()
						{
							// The key is stored before LicenseExpiredActivity opens.
							Settings.getInstance().licenseId.set(lic.licenseKey);
							startActivity(new Intent(MainActivity.this, LicenseExpiredActivity.class));
						}
					});
					break;
				case "ALREADY_ACTIVATED":
					Log.i("bbark/Main", "License reserved");
					runWhenActive(new Runnable() {
						@Override
						public void run()
						{
							// Conditions are checked again at run time, because the license may
							// have changed while this was deferred. The steal query is shown at
							// most while the ui_license_steal_queried flag check is false.
							if(!App.getInstance().checkUiFlag(R.id.ui_license_steal_queried) && lm.isLicensePresent() && Util.equal(lm.getLicense().getStatus(), "ALREADY_ACTIVATED"))
							{
								licenseStealQuery();
							}
						}
					});
					break;
				default:
					Log.i("bbark/Main", "License: What does the server say? " + status);
					runWhenActive(new Runnable() {
						@Override
						public void run()
						{
							licenseRetryQuery();
						}
					});
			}
		}
		return true;
	}

	@Override
	public void onLicenseChanged(boolean present, boolean valid)
	{
		runWhenActive(new Runnable() {
			@Override
			public void run()
			{
				actOnLicenseState();
			}
		});
	}

	private void licenseActivityDone(int result)
	{
		if(result == RESULT_CANCELED)
		{
			Snacker.longSnack(this, R.string.starting_without_license, R.string.action_ask_no_more,
					new View.OnClickListener() {
						@Override
						public void onClick(View view)
						{
							settings.noMoreLicenseQuestions.set(true);
						}
					});
		}
	}

	private void newLicenseKey(String key)
	{
		final LicenseManager lm = LicenseManager.getInstance();
		if(lm.isLicensePresent())
		{
			// Keys are compared without regard to case. The same key only triggers a recheck, and
			// a different key opens LicenseExpiredActivity with it as the "newKey" extra.
			if(key.equalsIgnoreCase(Settings.getInstance().licenseId.get()))
			{
				lm.checkLicense();
			}
			else
			{
				Intent intent = new Intent(this, LicenseExpiredActivity.class);
				intent.putExtra("newKey", key);
				startActivity(intent);
			}
		}
		else
		{
			lm.checkLicense(key);
		}
	}

	@Override
	public void settingChanged(Settings.Setting<?> setting)
	{
		if(setting == settings.mapBaseLayer || setting == settings.mapAdditionalLayers)
			mapsUpdated();
		if(setting == settings.easyUi)
		{
			if(settings.easyUi.get())
				setupFunctionsForEasyUi();
			else
				setupFunctionsForCompleteUi();
		}
		if(setting == settings.draggablesVisible)
			updateVisibleDraggables();
		if(setting == settings.adjustTargetSize || setting == settings.targetVisualSize)
		{
			for(TargetVisual target : targets.values())
				target.updateScale();
		}
		if(setting == settings.language)
		{
			// The activity is rebuilt so the new language takes effect.
			recreate();
		}
		if(setting == settings.areaFillWorkaround)
		{
			map.setAreaFillWorkaround(settings.areaFillWorkaround.get());
		}
	}

	private void startSettings(Class<? extends Fragment> page, int tapRow)
	{
		Intent intent = new Intent(this, SettingsActivity.class);
		// the four corners of the visible map area
		GeoCoordinate topLeft = map.viewportToGeoCoordinate(0.0, 0.0);
		GeoCoordinate topRight = map.viewportToGeoCoordinate(map.getWidth(), 0.0);
		GeoCoordinate bottomLeft = map.viewportToGeoCoordinate(0.0, map.getHeight());
		GeoCoordinate bottomRight = map.viewportToGeoCoordinate(map.getWidth(), map.getHeight());
		// Eight doubles, as latitude and longitude pairs in this order: top-left, top-right,
		// bottom-left, bottom-right.
		intent.putExtra("mapCorners", new double[] {
				topLeft.getLatitude(), topLeft.getLongitude(),
				topRight.getLatitude(), topRight.getLongitude(),
				bottomLeft.getLatitude(), bottomLeft.getLongitude(),
				bottomRight.getLatitude(), bottomRight.getLongitude()
		});
		// A specific page is opened with "noBack" set. A negative tapRow leaves out the "tapRow"
		// extra.
		if(page != null)
		{
			intent.putExtra("page", page.getName());
			intent.putExtra("noBack", true);
		}
		if(tapRow >= 0)
			intent.putExtra("tapRow", tapRow);
		startActivity(intent);
	}

	private void registerViewFunction(boolean addToLayout, final MapViewFunction func)
	{
		DragHelper placing = func.getPlacing();
		// Keyed by func.id, the same key selectTarget looks up through getUiId().
		draggables.put(func.id, func);
		placing.setTrashcan(trash);
		placing.setOnDragListener(new DragHelper.OnDragListener() {
			@Override
			public boolean onDrag(View view, DragHelper.DragEvent event)
			{
				// drag started
				if(event.getAction() == 1)
				{
					// The trash can appears only for removable functions, and never in easy UI.
					if(func.removable && !settings.easyUi.get())
					{
						trash.setPressed(false);
						trash.setVisibility(View.VISIBLE);
						crosshair.setVisibility(View.INVISIBLE);
					}
				}
				// dragging
				if(event.getAction() == 2)
				{
					trash.setPressed(event.isGoingToTrash());
					if(view.equals(scale))
						updateMapInfoViews();
				}
				// dropped
				if(event.getAction() == 3)
				{
					crosshair.setVisibility(View.VISIBLE);
					trash.setVisibility(View.INVISIBLE);
					if(event.isGoingToTrash())
					{
						func.setViewVisible(false);

						Set<String> vis = settings.draggablesVisible.get();
						vis.remove(func.getKeyName());
						settings.draggablesVisible.set(vis);
						// The more-menu button has its own removal message; Undo restores both
						// visibility and the stored set.
						Snacker.longSnack((func.id == R.id.func_more) ? R.string.main_menu_button_removed :
								R.string.main_button_removed, R.string.action_undo, new View.OnClickListener() {
									@Override
									public void onClick(View view)
									{
										func.setViewVisible(true);
										Set<String> vis = settings.draggablesVisible.get();
										vis.add(func.getKeyName());
										settings.draggablesVisible.set(vis);
									}
								}
						);
						// False reports a drop into the trash; a normal drop returns true below.
						return false;
					}
					else
					{
						// Positions are stored per display rotation and rounded to whole pixels.
						String fid = func.getKeyName(getWindowManager().getDefaultDisplay().getRotation());
						settings.draggableX.of(fid).set(Math.round(event.getPlacing().getPositionX()));
						settings.draggableY.of(fid).set(Math.round(event.getPlacing().getPositionY()));
					}
				}
				return true;
			}
		});
		CoordinatorLayout.LayoutParams params = null;
		if(addToLayout)
		{
			params = new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			params.setBehavior(new DraggableDodgeBehavior());
			func.getView().setLayoutParams(params);
			// Inserted just before the placeholder so it sits below the placeholder and the views
			// after it. If the placeholder is absent, indexOfChild gives -1 and addView appends at
			// the end.
			coordLayout.addView(func.getView(), coordLayout.indexOfChild(
					coordLayout.findViewById(R.id.insertion_placeholder)));
		}
		final String fid = func.getKeyName();
		func.setTriggerListener(new MapViewFunction.Listener() {
			@Override
			public void onTrigger(MapViewFunction function)
			{
				Log.v("bbark/Main", "CLICKED: " + fid);
			}

			@Override
			public void onTriggerSecondary(MapViewFunction function)
			{
				Log.v("bbark/Main", "SECONDARY: " + fid);
			}
		});
		func.onAttach();
		ViewFunctionRegistry.getInstance().registerFunction(func);
	}

	private void unregisterViewFunction(int id, boolean remove)
	{
		MapViewFunction func = draggables.get(id);
		if(func == null)
			return;
		ViewFunctionRegistry.getInstance().unregisterFunction(func);
		func.onDetach();
		draggables.remove(id);
		final View view = func.getView();
		// A visible view fades out first and is removed or hidden only when the fade ends. A
		// hidden view gets its alpha back to 1 so it can reappear opaque.
		if(view.getVisibility() == View.VISIBLE)
		{
			// Cancels any running animation so its end listener cannot act on the view.
			view.animate().cancel();
			view.animate().setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation)
				{
					if(remove)
						coordLayout.removeView(view);
					else
					{
						view.setVisibility(View.INVISIBLE);
						view.setAlpha(1);
					}
				}
			}).alpha(0).start();
		}
		else
		{
			if(remove)
				coordLayout.removeView(func.getView());
		}
	}

	/**
	 * Only calls onDetach; the functions stay in draggables and in the registry.
	 */
	private void detachDraggables()
	{
		for(int i = 0; i < draggables.size(); i++)
		{
			MapViewFunction func = draggables.valueAt(i);
			func.onDetach();
		}
	}

	private void dropDraggable(Integer id)
	{
		if(id != null)
			dropDraggable(draggables.get(id));
	}

	/**
	 * Puts a function back on the map: it joins the visible set, is shown, and is handed to
	 * mainLayout to continue the drag. Does nothing for null or in easy UI.
	 */
	private void dropDraggable(MapViewFunction draggable)
	{
		if(draggable == null)
			return;
		if(Settings.getInstance().easyUi.get()) // don't drop draggables in easyui mode
			return;
		Set<String> vis = settings.draggablesVisible.get();
		vis.add(draggable.getKeyName());
		settings.draggablesVisible.set(vis);
		draggable.setViewVisible(true);
		mainLayout.setDragHandover(draggable.getView());
	}

}
