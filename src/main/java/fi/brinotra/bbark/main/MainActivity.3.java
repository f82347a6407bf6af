package fi.brinotra.bbark.main;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.os.Build;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;

import fi.brinotra.bbark.App;
import fi.brinotra.bbark.R;
import fi.brinotra.bbark.barkvision.BarkVisionActivity;
import fi.brinotra.bbark.license.LicenseManager;
import fi.brinotra.bbark.map.MapLayerChooserDialog;
import fi.brinotra.bbark.map.MapManager;
import fi.brinotra.bbark.map.MapMeasureLine;
import fi.brinotra.bbark.map.MapSource;
import fi.brinotra.bbark.map.MapSourceGroup;
import fi.brinotra.bbark.network.tanger.RecommendMapTransaction;
import fi.brinotra.bbark.sensor.Compass;
import fi.brinotra.bbark.settings.MapPreferencesFragment;
import fi.brinotra.bbark.target.TargetBase;
import fi.brinotra.bbark.target.TargetFolder;
import fi.brinotra.bbark.target.TargetManager;
import fi.brinotra.bbark.team.TeamsManager;
import fi.brinotra.bbark.util.BBarkActivity;
import fi.brinotra.bbark.util.NumberFormatter;
import fi.brinotra.bbark.util.Settings;
import fi.brinotra.bbark.util.Snacker;
import fi.brinotra.bbark.util.Util;
import fi.brinotra.bbark.util.WakeUpActivity;
import fi.brinotra.bbark.widget.CurrentCoordinateView;
import fi.brinotra.bbark.widget.MapScaleView;
import fi.brinotra.mapview.GeoCoordinate;
import fi.brinotra.mapview.Map;
import fi.brinotra.mapview.MapOverlay;
import fi.brinotra.mapview.Point;
import fi.brinotra.tilecache.LocalTileCache;
import java.util.HashMap;
import java.util.UUID;

public class MainActivity extends BBarkActivity implements MapManager.Listener, Settings.Listener, LicenseManager.Listener,
    Map.Listener, Compass.Listener, TargetManager.OnInitializationDoneListener, TargetManager.TargetsListener, LineAreaBar.Listener,
    LocalTileCache.TileCacheEventListener, MapLayerChooserDialog.Listener, TeamsManager.Listener, TeamChatDialog.Listener
{
   private static final float MEASUREMENT_LINE_WIDTH = Util.dpToPx(1.0f);

   private CoordinatorLayout coordLayout;
   private CurrentCoordinateView coordinateView;
   private MapScaleView scale;

   private final Settings settings = Settings.getInstance();
   private boolean isDestroyed = false;

   private Map map;
   private boolean autoCenterToMe = false;
   private MapViewFunction dbMapNorth;
   private MapViewFunction dbCompass;

   private Notification notification = null;
   private Intent fgService = null;

   private ActiveSource currentBaseSource = null;
   private MapMeasureLine twoFingerMeasure = null;
   private boolean bubblesVisible = false;
   final PointF[] scalePoints = {new PointF(), new PointF()};

   private SparseArray<MapViewFunction> draggables = new SparseArray<>();


   private void saveMapPosition() {
      GeoCoordinate center = map.getCenter();

      if (center != null && !center.isUnknown()) {
         settings.mapLatitude.set(center.getLatitude());
         settings.mapLongitude.set(center.getLongitude());

         settings.mapFracZoom.set(map.getZoomLevel());
         settings.mapHeading.set(map.getHeading());
         // Following is saved as on only when a target is actually selected.
         settings.mapFollowsSelected.set(selectedTarget != null && followSelected);
      }
   }


   private void restoreMapPosition() {
      Settings s = settings;

      Double lat = s.mapLatitude.get();
      Double lon = s.mapLongitude.get();
      Integer intZoom = s.mapZoom.get();
      Double fracZoom = s.mapFracZoom.get();
      // Falls back to the integer zoom setting when no fractional zoom has been stored.
      if (fracZoom == null && intZoom != null)
         fracZoom = intZoom.doubleValue();

      Double heading = s.mapHeading.get();

      // If any stored value is missing, the view is not restored and the map centers on the user
      // instead. A stored position that is unknown does neither.
      if (lat != null && lon != null && fracZoom != null && heading != null) {
         GeoCoordinate pos = new GeoCoordinate(lat, lon);

         if (!pos.isUnknown()) {
            map.setView(pos, fracZoom);
            // The heading is not restored in easy UI, nor when it is NaN or infinite.
            if (!settings.easyUi.get() && !heading.isNaN() && !heading.isInfinite())
               map.setHeading(heading);
         }
      }
      else
         autoCenterToMe = true;
   }



   @Override
   public void onMapMove(boolean byUser) {
      updateMapInfoViews();
      updateLineArea();
      // Moving the map by hand stops following the selected target.
      if (byUser)
         followSelected = false;
      refreshCrosshair(!byUser);
      WearableManager.getInstance().setCurrentPosition(map.getCenter(), map.getZoomLevel());
   }

   @Override
   public void onMapZoom() {
      updateMapInfoViews();
      refreshCrosshair(false);

      if (settings.adjustTargetSize.get()) {
         for (TargetVisual ta : targets.values())
            ta.updateScale();
      }
   }

   @Override
   public void onMapRotate() {
      float heading = (float)map.getHeading();
      dbMapNorth.getButton().setRotation(heading);

      // The north button is checked while the map is rotated or compass mode is on.
      boolean northUp = (heading != 0.0f || (dbCompass != null && dbCompass.isChecked()));
      if (northUp != dbMapNorth.isChecked())
         dbMapNorth.setChecked(northUp);

      for (TargetVisual tv : targets.values())
         tv.symbol.mapRotated(heading);

      updateMapInfoViews();
      refreshCrosshair(false);
   }

   @Override
   public void onMapReset() {
      updateMapInfoViews();
   }

   @Override
   public void onMapTouchDown() {
      loseTwoFingerMeasure();
   }

   @Override
   public void onMapOneFingerTap(Point pt) {
      refreshCrosshair(false);
   }


   @Override
   public void onMapTwoFingerTap(Point pt1, Point pt2) {
      loseTwoFingerMeasure();

      GeoCoordinate p1 = map.viewportToGeoCoordinate(pt1);
      GeoCoordinate p2 = map.viewportToGeoCoordinate(pt2);
      // A point that cannot be turned into a map position gives no new line. Any earlier line has
      // already started fading.
      if (p1 == null || p2 == null || p1.isUnknown() || p2.isUnknown())
         return;

      int color = ContextCompat.getColor(this, R.color.colorMeasureLines);
      twoFingerMeasure = new MapMeasureLine(this, 1, map);
      twoFingerMeasure.setStrokeWidth(MEASUREMENT_LINE_WIDTH);
      twoFingerMeasure.setEndCaps(true);
      twoFingerMeasure.getPoints().add(p1);
      twoFingerMeasure.getPoints().add(p2);
   }


   private void loseTwoFingerMeasure() {
      if (twoFingerMeasure != null) {
         final MapMeasureLine losing = twoFingerMeasure;
         // The field is cleared before the fade so a new measurement can start right away. Each
         // fade keeps its own reference to the line it removes.
         twoFingerMeasure = null;

         final ValueAnimator fade = ValueAnimator.ofFloat(1.0f, 0.0f);
         fade.setDuration(500);
         fade.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator anim) {
               // The animated value maps to alpha, so 1.0 gives 255 and 0.5 gives 127. The line is
               // removed only after the fade ends.
               int alpha = (int)((float)fade.getAnimatedValue() * 255.0f);
               losing.setAlpha(alpha);
            }
         });
         fade.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
               losing.remove();
            }
         });
         fade.start();
      }
   }


   private void animateMapRotationToZero() {
      // Headings are brought into -180..180 so the animation takes the shorter way round. For
      // example 350 % 360 = 350, which becomes -10, so it turns 10 degrees instead of 350. Java's
      // % keeps the sign, so -350 becomes +10.
      float startAngle = (float)map.getHeading() % 360.0f;
      if (startAngle > 180.0f)
         startAngle -= 360.0f;
      if (startAngle < -180.0f)
         startAngle += 360.0f;
      ValueAnimator animator = ValueAnimator.ofFloat(startAngle, 0.0f);
      animator.setDuration(500);
      animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
         @Override
         public void onAnimationUpdate(ValueAnimator animation) {
            float angle = (float)animator.getAnimatedValue();
            map.setHeading(angle);
         }
      });
      animator.start();
   }


   private void updateMapInfoViews() {
      if (scale.getVisibility() == View.VISIBLE) {
         PointF[] pts = scale.getScaleEndPoints(scalePoints);
         if (pts != null) {
            GeoCoordinate p1 = map.viewportToGeoCoordinate(pts[0].x,pts[0].y);
            GeoCoordinate p2 = map.viewportToGeoCoordinate(pts[1].x,pts[1].y);
            if (p1 == null || p2 == null || p1.isUnknown() || p2.isUnknown())
               scale.setText("--");
            else {
               double dist = p1.getDistanceTo(p2);
               scale.setText(NumberFormatter.formatDistance(dist));
            }
         }
         else {
            scale.setText("--");
            requestMapInfoUpdate();
         }
      }

      if (coordinateView.getVisibility() == View.VISIBLE)
         coordinateView.setText(map.getCenter());


      // Bubbles hide below zoom 12 and show at 13 or above. Between 12 and 13 they keep their
      // current state, so a fractional zoom near one threshold does not make them flicker.
      if (bubblesVisible && map.getZoomLevel() < 12) {
         // Bubbles have been visible and we zoomed too far out, so hide them again
         bubblesVisible = false;
         for (MapOverlay o : map.getOverlays()) {
            if (o instanceof MapInfoBubble)
               o.setVisible(false);
         }
      }
      else if (!bubblesVisible && map.getZoomLevel() >= 13) {
         // Bubbles have been hidden and we zoomed in, so make them visible again
         bubblesVisible = true;
         for (MapOverlay o : map.getOverlays()) {
            if (o instanceof MapInfoBubble)
               o.setVisible(true);
         }
      }
   }


   private void requestMapInfoUpdate() {
      coordLayout.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
         @Override
         public boolean onPreDraw() {
            // The listener removes itself first so it runs only once per request. If the scale
            // still has no end points, updateMapInfoViews asks again, retrying before each draw
            // until layout gives them.
            coordLayout.getViewTreeObserver().removeOnPreDrawListener(this);
            updateMapInfoViews();
            return true;
         }
      });
   }


   @Override
   public void onTileLoadingBlocked() {
      App.runOnUiThread(new Runnable() {
         @Override
         public void run() {
            runWhenActive(new Runnable() {
               @Override
               public void run() {
                  if (!App.getInstance().checkUiFlag(R.id.ui_tiles_blocked_shown)) {
                     Snacker.longSnack(R.string.tile_loading_off, R.string.action_settings, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                           startSettings(MapPreferencesFragment.class, -1);
                        }
                     });
                  }
               }
            });
         }
      });
   }


   private interface OnSwitchedMapListener {
      void onMapSwitched();
   }

   private boolean recommendRequested = false;
   private GeoCoordinate pendingRecommend = null;
   private OnSwitchedMapListener pendingRecListener = null;

   private boolean switchToRecommendedMap(GeoCoordinate recommendedPos, OnSwitchedMapListener listener) {
      if (Settings.getInstance().noMoreRecommendations.get())
         return false;

      // Only the latest pending request is kept, and earlier ones are overwritten. It is started
      // from the positive button handler once the running request has finished.
      if (recommendRequested) {
         // Already executing a request, just save last parameters and execute later
         pendingRecommend = recommendedPos;
         pendingRecListener = listener;
         return true;
      }


      try {
         RecommendMapTransaction t = new RecommendMapTransaction(recommendedPos) {
            @Override
            protected void onPostExecute(final Result result) {
               // The flag is cleared first so the follow-up call from the dialog can start a new
               // request.
               recommendRequested = false;

               // No dialog is built once the activity is finishing.
               if (result != null && result.id != null && !isFinishing()) {
                  // A recommended map that is already in the current base source's group is not
                  // offered again.
                  MapSourceGroup g = currentBaseSource == null ? null : currentBaseSource.source.getGroup();
                  boolean mapAlreadyVisible = false;
                  if (g != null) {
                     for (MapSource m : g.getMaps()) {
                        if (result.id.equals(m.getId())) {
                           mapAlreadyVisible = true;
                           break;
                        }
                     }
                  }


                  final MapSource src = MapManager.getInstance().getMapById(result.id);
                  if (src != null && !mapAlreadyVisible) {
                     final CheckBox noMore = new CheckBox(MainActivity.this);
                     noMore.setText(R.string.action_ask_no_more);
                     LinearLayout ll = new LinearLayout(MainActivity.this);
                     LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                           ViewGroup.LayoutParams.MATCH_PARENT,
                           ViewGroup.LayoutParams.WRAP_CONTENT);
                     p.setMargins((int)Util.dpToPx(20), 0, 0, 0);
                     noMore.setLayoutParams(p);
                     ll.addView(noMore);

                     AlertDialog dialog = new AlertDialog.Builder(MainActivity.this)
                           .setTitle(R.string.main_switch_maps_title)
                           .setMessage(String.format(MainActivity.this.getString(R.string.main_switch_maps), src.getFullName()))
                           .setView(ll)
                           .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                              @Override
                              public void onClick(DialogInterface dialog, int which) {
                                 // Opting out only takes effect when the user also answers no.
                                 if (noMore.isChecked()) {
                                    Settings.getInstance().noMoreRecommendations.set(true);
                                 }
                              }
                           })
                           .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                              @Override
                              public void onClick(DialogInterface dialog, int which) {
                                 Settings.getInstance().mapBaseLayer.set(src.getId());
                                 if (listener != null)
                                    listener.onMapSwitched();

                                 if (!recommendRequested && pendingRecommend != null) {
                                    // A recommendation request became pending while a previous
                                    // map switch dialog was showing; run it now.
                                    GeoCoordinate pos = pendingRecommend;
                                    OnSwitchedMapListener listener2 = pendingRecListener;
                                    pendingRecommend = null;
                                    pendingRecListener = null;
                                    switchToRecommendedMap(pos, listener2);
                                 }
                              }
                           })
                           .create();

                     // The guard is held while the dialog shows and released on any dismissal:
                     // yes, no or back.
                     reserveHintGuard();
                     dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                           releaseHintGuard();
                        }
                     });
                     dialog.show();
                  }
               }
            }
         };

         // The flag is only set once the transaction was built. If
         // RecommendationsUnavailableException is thrown, it stays false and the caller gets
         // false.
         recommendRequested = true;
         t.execute();

         return true;
      }
      catch (RecommendMapTransaction.RecommendationsUnavailableException e) {
         return false;
      }
   }


   private HashMap<TargetBase,TargetVisual> targets = new HashMap<>();
   private TargetBase selectedTarget = null;
   private boolean followSelected = false;
   private boolean focusWaitsCloudSync = false;


   private boolean canReadContacts() {
      return ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
   }


   /**********************************************************************************************
   * Implementation of TargetManager.OnInitializationDoneListener;
    */

   @Override
   public void onInitializationDone() {
      TargetManager tm = TargetManager.getInstance();
      tm.addTargetsListener(this);

      for (TargetBase t : tm.getTargets()) {
         // Folders get no map visual.
         if (!(t instanceof TargetFolder))
            targets.put(t, new TargetVisual(t));
      }

      String selectedStr = settings.mapSelectedTarget.get();
      if (selectedStr != null) {
         TargetBase target = TargetManager.getInstance().getTarget(UUID.fromString(selectedStr));
         // The target may not be known locally yet, so selection waits for the first cloud sync.
         if (target == null || target.getPosition() == null || target.getPosition().isUnknown()) {
            focusWaitsCloudSync = true;
         }
         else {
            boolean follow = settings.mapFollowsSelected.get();
            selectTarget(target, follow, follow);
         }
      }

      MapViewFunction o = draggables.get(R.id.func_targets);
      o.setEnabled(true);


      // Delay enabling/disabling location-dependent UI for two and a half seconds on Android 8
      if (Build.VERSION.SDK_INT >= 26) {
         Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
               // This waits 25 x 100 ms = 2.5 s. Interruptions are ignored, so the full wait
               // always passes.
               for (int i = 0; i < 25; i++) {
                  try { Thread.sleep(100); } catch (InterruptedException e) {}
               }
               App.runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                     // The activity may have been destroyed during the wait. If so, the UI is not
                     // touched.
                     if (!isDestroyed) {
                        okToUpdateGpsStatus = true;
                        updateGpsStatus();
                     }
                  }
               });
            }
         });
         t.setPriority(Thread.MIN_PRIORITY);
         t.start();
      }
      else {
         okToUpdateGpsStatus = true;
         updateGpsStatus();
      }

      updateTargetCycle();
   }


   private boolean okToUpdateGpsStatus = false;
   private void updateGpsStatus() {
      // Until the startup delay has passed, GPS status changes are ignored.
      if (!okToUpdateGpsStatus)
         return;

      boolean gpsOn = TargetManager.getInstance().getLocalUser().isGpsOn();
      draggables.get(R.id.func_gps).setChecked(gpsOn);
      draggables.get(R.id.func_bark_vision).setEnabled(BarkVisionActivity.isSupported() && gpsOn);

      if (Build.VERSION.SDK_INT >= 26) {
         // A non-null fgService means the service was already requested, so it is never started
         // twice.
         if (gpsOn && fgService == null) {
            fgService = new Intent(this, OreoBackgroundLocationService.class);
            startForegroundService(fgService);
         }
         else if (!gpsOn && fgService != null) {
            // The service is only stopped once it reports having started. Until then GPS is
            // switched back on, so the GPS state stays in step with the running service.
            if (!OreoBackgroundLocationService.hasStarted())
               TargetManager.getInstance().getLocalUser().setGpsOn(true);
            else {
               stopService(fgService);
               fgService = null;
            }
         }
      }
      else {
         if (gpsOn && notification == null) {
            Intent i2a = new Intent(this, WakeUpActivity.class);
            Notification.Builder b = new Notification.Builder(this)
                  .setContentTitle(getString(R.string.app_name))
                  .setContentText(getString(R.string.notification_text))
                  .setSmallIcon(R.drawable.ic_notification)
                  .setContentIntent(PendingIntent.getActivity(this, 0, i2a, PendingIntent.FLAG_UPDATE_CURRENT))
                  .setOngoing(true);
            if (Build.VERSION.SDK_INT >= 21)
               b.setColor(ContextCompat.getColor(this, R.color.colorAccent));
            notification = b.build();
            NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
            // Posting and cancelling both use id 1, so cancel removes exactly the notification
            // posted here.
            nm.notify(1, notification);
         }
         else if (!gpsOn && notification != null) {
            NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
            nm.cancel(1);
            notification = null;
         }
      }
   }


   @Override
   public void onInitialTargetCloudSyncDone() {
      if (focusWaitsCloudSync) {
         String selectedStr = settings.mapSelectedTarget.get();
         if (selectedStr != null) {
            UUID id = null;

            // A malformed stored id is ignored, and the saved selection is left as it is.
            try {
               id = UUID.fromString(selectedStr);
            }
            catch (IllegalArgumentException iae) {}

            if (id != null) {
               TargetBase target = TargetManager.getInstance().getTarget(id);
               if (target == null || target.getPosition() == null || target.getPosition().isUnknown()) {
                  // Looks like the selected target still can't be found :(
                  settings.mapSelectedTarget.set(null);
               }
               else {
                  boolean follow = settings.mapFollowsSelected.get();
                  selectTarget(target, follow, follow);
               }
            }
         }
      }
   }



   /**********************************************************************************************
   * Implementation of TargetManager.TargetsListener interface;
    */


   @Override
   public void onTrackingTargetAdded(final TargetBase target) {
      if (!(target instanceof TargetFolder)) {
         targets.put(target, new TargetVisual(target));
         updateTargetCycle();

         // Each new target gets its own hidden function that selects and follows that target when
         // triggered.
         MapViewTargetFunction dbTarget = new MapViewTargetFunction(this, target);
         registerViewFunction(true, dbTarget);
         dbTarget.setViewVisible(false);
         if (settings.easyUi.get())
            setupFunctionForEasyUi(dbTarget);
         else
            setupFunctionsForCompleteUi();

         dbTarget.setTriggerListener(new MapViewFunction.SimpleListener() {
            @Override
            public void onTrigger(MapViewFunction function) {
               selectTarget(target, true, true);
            }
         });
      }
   }

   @Override
   public void onTrackingTargetRemoved(TargetBase target) {
      // Deselect first so the selection never points to a removed target.
      if (target == selectedTarget)
         selectTarget(null, false, false);

      TargetVisual r = targets.get(target);
      if (r != null) {
         r.remove();
         targets.remove(target);
      }
      updateTargetCycle();


      MapViewFunction partner = draggables.get(target.getUiId());
      // Only a function that belongs to this target is unregistered.
      if (partner != null && partner instanceof MapViewTargetFunction) {
         unregisterViewFunction(target.getUiId(), true);
      }
   }

   private void clearTargets() {
      for (TargetVisual r : targets.values())
         r.remove();
      targets.clear();
   }

}
