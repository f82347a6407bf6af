/*
 * Tracks the device's own position as a target: fixes come either from the Play Services fused
 * provider or from the platform LocationManager. An accuracy threshold that loosens over time
 * filters the fixes, and accepted ones are throttled into track points carrying GSM signal,
 * battery and satellite counts. onStart, onBackground and onStop connect or disconnect positioning
 * from the stored GPS desire and the permission, which must be known (non-null) before any
 * connection is made. On the fused path, connectGps builds a client, and onConnected takes the
 * last location and calls requestLocation, which checks location settings. A settings resolution
 * it needs may be deferred until setHelperActivity supplies an activity, and gpsActivityCompleted
 * then either requests updates or falls back to the platform manager. Weather reports are fetched
 * only while callers hold a need registered through needWeather, at an interval that depends on
 * how far the user has moved.
 */
package fi.brinotra.bbark.target;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.location.GnssStatus;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import fi.brinotra.bbark.App;
import fi.brinotra.bbark.R;
import fi.brinotra.bbark.network.cloud.SyncTrackingTargetsResponse;
import fi.brinotra.bbark.network.cloud.TargetSettingsForSync;
import fi.brinotra.bbark.network.weather.WeatherReport;
import fi.brinotra.bbark.network.weather.WeatherReportTransaction;
import fi.brinotra.bbark.util.PublicLog;
import fi.brinotra.bbark.util.Settings;
import fi.brinotra.bbark.util.Snacker;
import fi.brinotra.bbark.util.Util;
import fi.brinotra.mapview.GeoCoordinate;

import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.Hours;
import org.joda.time.Minutes;
import org.joda.time.base.BaseSingleFieldPeriod;

public class UserTarget extends ClientTarget
	implements
		com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks,
		com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener,
		LocationListener,
		android.location.LocationListener,
		Settings.Listener
{
	/**
	 * Kind string handed to the superclass constructor for this target.
	 */
	public static final String TYPE = "USER";
	/**
	 * Passed as the second argument of changed() when positioning is switched on or off, and when
	 * a weather fetch completes.
	 */
	public static final int CHANGE_FLAG_GPS_ON    = 0x01000000;
	public static final int CHANGE_FLAG_WEATHER   = 0x02000000;

	private static final String TAG = "bbark/User";

	private static final int STATE_STOPPED = 0;
	private static final int STATE_BACKGROUND = 1;
	private static final int STATE_FOREGROUND = 2;

	/**
	 * After a fix is accepted the threshold becomes its accuracy times 2, then grows by a factor
	 * of 1.1 per second. Example: a 10 m fix sets 20 m, and 5 s later the threshold is 20*1.1^5,
	 * about 32.2 m, so a 30 m fix passes.
	 */
	private static final float ACCURACY_INITIAL_DECAY = 2.0f;
	private static final float ACCURACY_DECAY_RATE = 1.1f;

	transient private int state;

	transient private com.google.android.gms.common.api.GoogleApiClient googleApi;
	/**
	 * Set after a fused connection failure so that connectGps uses the platform manager; cleared
	 * again when the fused-positioning setting changes while positioning runs.
	 */
	transient private boolean googleApiTooOld;

	transient private LocationManager gpsManager;
	transient private GpsStatus.Listener gpsListener;
	/**
	 * Holds a GnssStatus.Callback on API 24 and up, cast back when registering and unregistering.
	 */
	transient private Object gnssCallback;
	transient private LocationRequest locationRequest;

	/**
	 * Null means the permission is not yet known; setGpsOn then records the desire without
	 * connecting.
	 */
	transient private Boolean gpsPermission;
	transient private boolean gpsOn;
	transient private boolean playServicesUpdatePending;

	/**
	 * Filter state reset by initLocationReports: lastGood is one reused Location, lastFix and
	 * lastReport are uptime milliseconds, and changedSinceReport marks an accepted fix not yet
	 * emitted.
	 */
	transient private Location lastGood;
	transient private float accuracyThreshold;
	transient private long lastFix;
	transient private long lastReport;
	transient private boolean changedSinceReport;

	/**
	 * Activity used to start settings resolutions and Play Services updates; pendingResolution
	 * keeps a resolution that arrived while no helper was set.
	 */
	transient private Activity helper;
	transient private int helperId;
	transient private com.google.android.gms.common.api.Status pendingResolution;


	/**
	 * Not transient, unlike the other instance fields here, so serialization keeps the last report
	 * and its fetch time.
	 */
	private WeatherReport latestWeather;
	private DateTime latestWeatherTime;
	/**
	 * Count of outstanding needWeather calls; fetches run only while it is nonzero.
	 */
	transient private int weatherNeeded;

	/**
	 * Guards the three satellite counts, which status callbacks write and the UI-thread point
	 * builder reads.
	 */
	transient private final Object satLock = new Object();
	transient private int latestGps;
	transient private int latestGlonass;
	transient private int latestGalileo;

	transient private UUID serverUuid;

	// GSM signal level
	transient private TelephonyManager telephonyManager = null;
	transient private PhoneStateListener phoneStateListener = null;
	/**
	 * Signal quality in the range 0..1, written by the phone state listener.
	 */
	transient private float gsmSignalStrength = 0.0f;


	/**
	 * Both constructors call setup() to initialise the runtime state that the transient fields do
	 * not carry.
	 */
	public UserTarget() {
		setup();
	}

	public UserTarget(UUID uuid) {
		super(TYPE, uuid, "LOCAL", null);
		setup();
	}

	@Override
	public String getName() {
		// An empty name, or one equal to the phone number, shows the localized "my position" label
		// instead.
		String name = super.getName();
		if (name == null || name.isEmpty()
		 || Util.equal(name, super.getPhoneNumber()))
			return App.getInstance().getString(R.string.my_position);
		return name;
	}

	@Override
	public void setName(String name) {
		// Storing the localized label as an empty name keeps it following the current language.
		if (Util.equal(name, App.getInstance().getString(R.string.my_position)))
			name = "";
		super.setName(name);
	}

	@Override
	boolean updateFromSync(SyncTrackingTargetsResponse.Tracked state) {
		// On the initial sync, local points newer than the server's latest point are re-based.
		// zeroKm comes from the first such point: its distance in km to the server point plus that
		// point's odometer, then it is passed to every newer point. Example: server odometer 12.0
		// km and a first newer point 500 m away give zeroKm 12.5.
		if (state.uuid != null) serverUuid = state.uuid;
		if (isInitialSync() && state.latest != null && !getTrack().isEmpty()) {
			double zeroKm = Double.NaN; TrackDataPoint last = new TrackDataPoint(state.latest);
			for (GeoCoordinate c : getTrack()) {
				if (c.getTime() > state.latest.time.getMillis()) {
					if (Double.isNaN(zeroKm))
						zeroKm = c.getDistanceTo(last) / 1e3 + last.getOdometer();
					((TrackDataPoint)c).updateOdometer(zeroKm);
				}
			}
		}
		return super.updateFromSync(state);
	}

	public UUID getServerUUID() {
		// Prefers the UUID the server supplied during sync, else the local one.
		return (serverUuid == null ? getUUID() : serverUuid);
	}

	private void setup() {
		state = STATE_STOPPED;
		googleApi = null;
		gpsPermission = null;
		gpsOn = false;
		playServicesUpdatePending = false;

		PublicLog.d(TAG, "setup done");

		// New PhoneStateListener must be created in UI thread
		App.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// telephonyManager stays null until this runnable runs, so onStart and onStop skip
				// listening until then.
				telephonyManager = (TelephonyManager)App.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
				phoneStateListener = new PhoneStateListener() {
					@Override
					public void onSignalStrengthsChanged(SignalStrength signalStrength) {
						super.onSignalStrengthsChanged(signalStrength);
						int gsmPercent = signalStrength.getGsmSignalStrength();
						// getGsmSignalStrength gives 0..31, or 99 when unknown. Example: 8 maps to
						// 0.5, 20 clamps to 1.0, 99 maps to 0.
						if (gsmPercent < 0 || gsmPercent > 31) {
							// Unknown condition
							gsmSignalStrength = 0.0f;
						}
						else {
							// Convert gsmPercent to [0..1], where >= 16 -> 1.0
							gsmSignalStrength = (gsmPercent >= 16) ? 1.0f : (gsmPercent / 16.0f);
						}
					}
				};
			}
		});

		// Both settings are handled in settingChanged.
		Settings.getInstance().language.addListener(this);
		Settings.getInstance().useFusedPositioning.addListener(this);
	}

	public void setGpsPermission(boolean allowed) {
		gpsPermission = allowed;
		PublicLog.d(TAG, "setGpsPermission: "+allowed);

		// Denial also clears the stored desire, so positioning is not retried on the next start.
		if (!allowed) {
			Settings.getInstance().selfGpsOn.set(false);
			complainAboutPermissions();
		} else if (isGpsDesired()) {
			PublicLog.d(TAG, "setGpsPermission: desired -> turn on");
			setGpsOn(true);
		}
	}

	public Boolean isGpsPermission() {
		return gpsPermission;
	}

	public void setGpsOn(boolean state) {
		PublicLog.d(TAG, "setGpsOn: set "+state+" (was "+gpsOn+")");
		// Only an explicit denial refuses; with permission still unknown the desire is stored, and
		// a later setGpsPermission(true) connects.
		if (state && gpsPermission != null && !gpsPermission) {
			PublicLog.d(TAG, "setGpsOn: no premission");
			complainAboutPermissions();
			return;
		}

		Settings.getInstance().selfGpsOn.set(state);

		if (gpsPermission == null) {
			PublicLog.d(TAG, "setGpsOn: permission not known");
			return;
		}

		// A fused client that is still connecting has gpsOn false, so disconnecting checks
		// googleApi as well.
		if (state && !gpsOn)
			connectGps();
		else if (!state && (gpsOn || googleApi != null))
			disconnectGps();
	}

	public void setHelperActivity(Activity helper, int reqId) {
		this.helper = helper;
		this.helperId = reqId;
		// Replays a resolution or Play Services update that was requested while no helper activity
		// was set; each is cleared before it is started so it runs once.
		if (helper != null && (pendingResolution != null)) {
			com.google.android.gms.common.api.Status resolution = pendingResolution;
			pendingResolution = null;
			try {
				PublicLog.d(TAG, "setHelperActivity: starting pending resolution");
				resolution.startResolutionForResult(this.helper, this.helperId);
			} catch (IntentSender.SendIntentException e) {
				PublicLog.d(TAG, "setHelperActivity: SendIntentException");
				gpsBroken();
			}
		}
		if (helper != null && playServicesUpdatePending) {
			playServicesUpdatePending = false;
			GoogleApiAvailability.getInstance().makeGooglePlayServicesAvailable(helper);
		}
	}

	private void connectGps() {
		if (gpsOn) {
			if (googleApi != null) {
				PublicLog.d(TAG, "connectGps: already connected, already have api");
				Snacker.shortSnack(R.string.gps_no_connection);
			}
			return;
		}

		// A fused client that is still connecting is left to finish.
		if (googleApi != null) return;

		// The platform path sets gpsOn at once, while the fused path waits for onConnected.
		if (Settings.getInstance().useFusedPositioning.get() && !googleApiTooOld) {
			googleApi = new com.google.android.gms.common.api.GoogleApiClient.Builder(App.getInstance())
					.addConnectionCallbacks(this)
					.addOnConnectionFailedListener(this)
					.addApi(LocationServices.API)
					.build();
			PublicLog.d(TAG, "connectGps: connecting to Google API");
			googleApi.connect();
		} else {
			gpsManager = (LocationManager)App.getInstance().getSystemService(Context.LOCATION_SERVICE);
			try {
				Location loc = gpsManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				// Filter state must be reset before the last known location is fed in as a first
				// fix.
				initLocationReports();
				if (loc != null) onLocationChanged(loc, true);
				gpsOn = true;
				changed(1, CHANGE_FLAG_GPS_ON);
				requestLocation();
			} catch (SecurityException e) {
				complainAboutPermissions();
			}
		}
	}

	private void disconnectGps() {
		// Releases platform status listeners and updates, fused updates and the client, then
		// always reports gpsOn false.
		if (!gpsOn && googleApi == null) return;

		if (gpsManager != null) {
			// Cleanup legacy Android GPS manager
			PublicLog.d(TAG, "disconnectGps: removing legacy updates");
			if (Build.VERSION.SDK_INT >= 24) {
				if (gnssCallback != null) {
					gpsManager.unregisterGnssStatusCallback((GnssStatus.Callback)gnssCallback);
					gnssCallback = null;
				}
			}
			else {
				if (gpsListener != null) {
					gpsManager.removeGpsStatusListener(gpsListener);
					gpsListener = null;
				}
			}
			gpsManager.removeUpdates((android.location.LocationListener)this); // name collision with the Play Services listener
			gpsManager = null;
		}

		if (locationRequest != null) { // we have an API client and have issued a location request
			PublicLog.d(TAG, "disconnectGps: removing updates");
			if (googleApi != null)
				try {
					LocationServices.FusedLocationApi.removeLocationUpdates(googleApi, this);
				} catch (IllegalStateException e) {
				}
			locationRequest = null;
		}

		// we have an API client?
		if (googleApi != null) {
			PublicLog.d(TAG, "disconnectGps: disconnecting from API");
			googleApi.disconnect();
			googleApi = null;
		}

		gpsOn = false;
		changed(1, CHANGE_FLAG_GPS_ON);
	}

	private void complainAboutPermissions() {
		Snacker.longSnack(R.string.gps_no_permission, R.string.action_settings, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				App.getInstance().startAppSettings();
			}
		});
	}

	public boolean isGpsOn() {
		return gpsOn;
	}
	public boolean isGpsDesired() {
		return Settings.getInstance().selfGpsOn.get();
	}

	/**
	 * Calls must pair with noNeedForWeather; the count has no lower bound.
	 */
	public void needWeather() {
		weatherNeeded++;
		maybeGetWeather();
	}
	public void noNeedForWeather() {
		weatherNeeded--;
	}
	public WeatherReport getLatestWeather() {
		return latestWeather;
	}


	@Override
	void onStart() {
		super.onStart();

		state = STATE_FOREGROUND;
		// onStart and onBackground connect under the same conditions; only onStart begins signal
		// strength listening, and onStop ends it.
		if (isGpsDesired() && gpsPermission != null && gpsPermission && !gpsOn) {
			PublicLog.d(TAG, "onStart: gps needed");
			connectGps();
		}
		if (telephonyManager != null)
			telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
	}
	@Override
	void onBackground() {
		super.onBackground();

		state = STATE_BACKGROUND;
		if (isGpsDesired() && gpsPermission != null && gpsPermission && !gpsOn) {
			PublicLog.d(TAG, "onBackground: gps needed");
			connectGps();
		}
	}

	@Override
	void onStop() {
		super.onStop();

		state = STATE_STOPPED;
		if (gpsOn || googleApi != null) {
			PublicLog.d(TAG, "onStop: dismissing gps");
			disconnectGps();
		}
		if (telephonyManager != null)
			telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
	}



	// Google Play Services callbacks.
	// Location updates go straight to onLocationChanged().
	@Override
	public void onConnected(Bundle connectionHint) {
		// Work is moved to the UI thread; googleApi may have been nulled by a disconnect before
		// the runnable runs.
		App.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					PublicLog.v(TAG, "onConnected: API connected");
					if (googleApi == null) {
						PublicLog.d(TAG, "onConnected: ...but already nulled");
						return;
					}
					Location loc = LocationServices.FusedLocationApi.getLastLocation(googleApi);
					initLocationReports();
					if (loc != null) onLocationChanged(loc, true);
					gpsOn = true;
					changed(1, CHANGE_FLAG_GPS_ON);
					requestLocation();
				} catch (SecurityException e) {
					PublicLog.d(TAG, "onConnected: SecurityException");
					gpsBroken();
				}
			}
		});
	}
	@Override
	public void onConnectionSuspended(int cause) {
		App.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				PublicLog.d(TAG, "onConnectionSuspended");
			}
		});
	}
	@Override
	public void onConnectionFailed(final com.google.android.gms.common.ConnectionResult connectionResult) {
		App.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				PublicLog.d(TAG, "onConnectionFailed");
				// googleApi is nulled first, so connectGps does not stop at its pending-client
				// check and goes straight to the platform manager.
				googleApi = null;
				googleApiTooOld = true;
				connectGps();
				if (connectionResult.getErrorCode() == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
					Snacker.longSnack(R.string.google_play_update_text);
					// Without a helper activity the update prompt waits in
					// playServicesUpdatePending for setHelperActivity.
					if (helper != null)
						GoogleApiAvailability.getInstance().makeGooglePlayServicesAvailable(helper);
					else
						playServicesUpdatePending = true;
				}
			}
		});
	}

	private void gpsBroken() {
		PublicLog.d(TAG, "gpsBroken");
		disconnectGps();
		Snacker.shortSnack(R.string.gps_no_connection);
	}

	/**
	 * The platform path registers a satellite status listener and 1 s GPS updates. The fused path
	 * builds a high-accuracy request (1000 ms interval, 10 ms fastest) and checks location
	 * settings before asking for updates.
	 */
	private void requestLocation() {
		if (gpsManager != null) {

			// Listen for satellite configuration changes
			try {
				if (Build.VERSION.SDK_INT >= 24) { // SDK version where new vs. old GNSS functionality differs
					gnssCallback = new GnssStatus.Callback() {
						@Override public void onStopped() { }
						@Override public void onStarted() { }
						@Override public void onFirstFix(int ttffMillis) { }
						@Override
						public void onSatelliteStatusChanged(GnssStatus status) {
							synchronized (satLock) {
								// Cumulative count, need to reset each between each callback
								if (Build.VERSION.SDK_INT < 24) return; // for compilation, no functional effect

								int n = status.getSatelliteCount();
								// Each status is a full snapshot of the satellites, so the counts
								// restart from zero.
								latestGps = 0;
								latestGlonass = 0;
								latestGalileo = 0;

								for (int ix=0; ix<n; ix++) {
									if (status.usedInFix(ix)) {
										switch (status.getConstellationType(ix)) {
											case GnssStatus.CONSTELLATION_GPS: latestGps++; break;
											case GnssStatus.CONSTELLATION_GLONASS: latestGlonass++; break;
											case GnssStatus.CONSTELLATION_GALILEO: latestGalileo++; break;
										}
									}
								}
								Log.d(TAG, String.format("GnssStatus: %d+%d+%d = %d", latestGps,latestGlonass,latestGalileo,n));
							}
						}
					};
					gpsManager.registerGnssStatusCallback((GnssStatus.Callback)gnssCallback);
				} else {
					gpsListener = new GpsStatus.Listener() {
						@Override
						public void onGpsStatusChanged(int event) {
							synchronized (satLock) {
								latestGps = 0;
								latestGlonass = 0;
								latestGalileo = 0;
								if (gpsManager != null) { // ..it's possible, because this callback can be queued
									try {
										GpsStatus status = gpsManager.getGpsStatus(null);
										for (GpsSatellite sat : status.getSatellites()) {
											if (sat.usedInFix()) {
												// The legacy API has no constellation type, so
												// satellites are counted by PRN: 1..32 as GPS,
												// 66..85 as GLONASS; Galileo stays zero here.
												int prn = sat.getPrn();
												if (1 <= prn && prn <= 32)
													latestGps++;
												else if (66 <= prn && prn <= 85)
													latestGlonass++;
											}
										}
										Log.d(TAG, String.format("GpsStatus: %d+%d+%d", latestGps, latestGlonass, latestGalileo));
									} catch (SecurityException e) {
									}
								}
							}
						}
					};
					gpsManager.addGpsStatusListener(gpsListener);
				}

				try {
					// Minimum time 1000 ms, minimum distance 0, so updates arrive roughly each
					// second regardless of movement.
					gpsManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, (android.location.LocationListener)this);
				} catch (RuntimeException e) {
					Log.d(TAG, "Unable to request GPS location updates: "+e);
					gpsBroken();
				}
			} catch (SecurityException e) {
				gpsBroken();
			}

		} else {
			LocationRequest lr = new LocationRequest();
			lr.setInterval(1000);
			lr.setFastestInterval(10);
			lr.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
			locationRequest = lr;

			// Ensure "high accuracy" mode is enabled
			LocationSettingsRequest.Builder settingsRequestBuilder = new LocationSettingsRequest.Builder()
					.addLocationRequest(lr)
					.setAlwaysShow(true);
			PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(googleApi, settingsRequestBuilder.build());
			result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
				@Override
				public void onResult(LocationSettingsResult result) {
					final com.google.android.gms.common.api.Status status = result.getStatus();
					LocationSettingsStates state = result.getLocationSettingsStates();
					App.runOnUiThread(new Runnable() {
						@Override
						public void run() {
						// Status codes other than these three are not acted on.
						switch (status.getStatusCode()) {
							case LocationSettingsStatusCodes.SUCCESS:
								PublicLog.d(TAG, "requestLocation: success");
								requestLocationUpdates();
								break;
							case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
								if (helper == null) {
									PublicLog.d(TAG, "requestLocation: resolution required, pending");
									pendingResolution = status;
								} else {
									try {
										PublicLog.d(TAG, "requestLocation: resolution required, starting");
										status.startResolutionForResult(helper, helperId);
									} catch (IntentSender.SendIntentException e) {
										PublicLog.d(TAG, "requestLocation: SendItentException");
										gpsBroken();
									}
								}
								break;
							case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
								PublicLog.d(TAG, "requestLocation: settings change unavailable");
								gpsBroken();
								break;
						}
						}
					});
				}
			});
		}
	}

	/**
	 * Takes the result of a settings resolution started with helperId; on refusal, positioning is
	 * rebuilt on the platform manager and the fused setting is turned off.
	 */
	public void gpsActivityCompleted(int resultCode, Intent data) {
		PublicLog.d(TAG, "requestLocation: gps activity completed with "+resultCode);
		if (resultCode == Activity.RESULT_OK) {
			if (googleApi != null)
				requestLocationUpdates();
		}
		else {
			// Fall back to the platform location manager
			disconnectGps();
			Settings.getInstance().useFusedPositioning.set(false);
			connectGps();
		}
	}

	/**
	 * Uses the locationRequest stored by requestLocation.
	 */
	private void requestLocationUpdates() {
		try {
			PublicLog.d(TAG, "requestLocation: requesting updates from API");
			if (googleApi != null)
				LocationServices.FusedLocationApi.requestLocationUpdates(googleApi, locationRequest, this);
		} catch (SecurityException e) {
			PublicLog.d(TAG, "requestLocation: SecurityException");
			gpsBroken();
		} catch (IllegalStateException e) {
		}
	}


	private void initLocationReports() {
		lastGood = null;
		// An infinite threshold lets the first fix through whatever its accuracy.
		accuracyThreshold = Float.POSITIVE_INFINITY;
		lastFix = 0;
		lastReport = 0;
		changedSinceReport = false;
	}

	// Location update callback
	@Override
	public void onLocationChanged(Location loc) {
		onLocationChanged(loc, false);
	}

	public void onLocationChanged(Location loc, boolean firstFix) {
		// A cached first fix older than one hour (3600*1000 ms) is discarded.
		if (firstFix && loc.getTime() < Util.utcNow().getMillis() - 3600 * 1000) {
			Log.v(TAG, "Last known location too old");
			return;
		}

		long time = SystemClock.uptimeMillis();
		if (lastFix > 0) // don't decay the first fix, it is permitted to be crap
			accuracyThreshold *= (float)Math.pow(ACCURACY_DECAY_RATE, (time - lastFix) * 0.001);
		lastFix = time;
		// Setting in seconds; 250 ms of slack keeps roughly one-second callbacks from missing a
		// slot. Example: a frequency of 5 s emits once at least 4750 ms have passed.
		int updateSet = Settings.getInstance().selfGpsFreq.get();

		if (loc.getAccuracy() <= accuracyThreshold) {
			if (lastGood == null)
				lastGood = new Location(loc);
			else
				lastGood.set(loc);
			changedSinceReport = true;
			accuracyThreshold = loc.getAccuracy() * ACCURACY_INITIAL_DECAY;
		}
		if (changedSinceReport && time - lastReport >= updateSet * 1000 - 250) {
			lastReport = time;
			changedSinceReport = false;
			// The emitted point gets the current UTC time rather than the fix time.
			lastGood.setTime(Util.utcNow().getMillis());

			// No new track points while an archived session is shown
			if (TargetManager.getInstance().isArchivedSession()) return;

			// Extra processing in UI thread
			final TrackDataPoint pt = new TrackDataPoint(lastGood);
			App.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					TrackDataPoint lastPoint = getLatest();
					if (lastPoint != null)
						pt.updateOdometer(lastPoint);
					else
						pt.updateOdometer(getOdometerZero());

					// Set GSM signal strength
					pt.setGsmQuality((int)(gsmSignalStrength * 100));

					Intent battery;
					try {
						battery = App.getInstance().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
						if (battery != null) {
							int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
							int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
							// Battery level is scaled to 0..127. Example: level 50 of scale 100
							// gives 63; 64 is the fallback when the query throws.
							pt.setBattery((127 * level) / scale);
						}
					} catch (IllegalArgumentException e) { // "receiver cannot be null"
						pt.setBattery(64);
					}

					// Satellite counts exist only on the platform path, since only it registers
					// status listeners.
					if (gpsManager != null) // not if using Google API for position updates
						synchronized (satLock) {
							pt.setSatellites(latestGps, latestGlonass, latestGalileo);
						}

					// The point is recorded locally first, then queued for upload, and then
					// weather may refresh near it.
					TimeCursor.getInstance().dataTick(pt.getTime());
					addTrackData(pt);

					TargetManager.getInstance().queueUserPosition(pt);
					maybeGetWeather();
				}
			});
		}
	}


	private void maybeGetWeather() {
		if (weatherNeeded == 0) return;
		TrackDataPoint loc = getLatest();
		if (loc == null) return;

		// Refresh intervals: 10 minutes with no located report, 2 hours within 10 km of the
		// report, 1 hour within 30 km, 30 minutes beyond.
		GeoCoordinate latestWeatherLocation = (latestWeather == null ? null : latestWeather.getCoordinates());
		BaseSingleFieldPeriod interval;
		if (latestWeatherLocation == null) {
			interval = Minutes.ONE.multipliedBy(10);
		} else {
			double dist = latestWeatherLocation.getDistanceTo(loc);
			if (dist < 10e3)
				interval = Hours.TWO;
			else if (dist < 30e3)
				interval = Hours.ONE;
			else
				interval = Minutes.ONE.multipliedBy(30);
		}

		// Example: a report 20 km away fetched 50 minutes ago gives a one-hour interval that has
		// not passed yet, so no fetch.
		if (latestWeatherTime != null && !latestWeatherTime.withPeriodAdded(interval, 1).isBefore(Util.utcNow()))
			return;

		// The time is stamped before the fetch, so a failed fetch is not retried until the
		// interval passes again.
		latestWeatherTime = Util.utcNow();

		new WeatherReportTransaction(loc) {
			@Override
			protected void onPostExecute(WeatherReport report) {
				// A failed fetch keeps the old report but still notifies listeners.
				if (report != null) latestWeather = report;
				changed(2, CHANGE_FLAG_WEATHER);
			}
		}.execute();
	}


	@Override
	public void onProviderDisabled(String provider) {}

	@Override
	public void onProviderEnabled(String provider) {}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {}

	@Override
	public void settingChanged(Settings.Setting<?> which) {
		// An unnamed target shows a localized label, so a language change alters its visible name.
		if (which == Settings.getInstance().language) {
			String s = super.getName();
			if (s == null || s.isEmpty())
				changed(1, 1);
		} else if (which == Settings.getInstance().useFusedPositioning) {
			boolean want = Settings.getInstance().useFusedPositioning.get();
			// Positioning is rebuilt only while running and only when the active source disagrees
			// with the new setting; googleApiTooOld is cleared so the fused client gets another
			// try.
			if (gpsOn && ((want && gpsManager != null) || (!want && locationRequest != null))) {
				disconnectGps();
				googleApiTooOld = false;
				connectGps();
			}
		}
	}

	public TargetSettingsForSync getSettingsForSync() {
		return null;
	}
}
