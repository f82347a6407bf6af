/*
 * Keeps the app's preferences as typed setting objects over one private SharedPreferences file,
 * reached through a lazily built singleton. Each Setting pairs a key with a default and returns
 * that default while the key is absent. It writes through an editor that is applied at once, and
 * it notifies its own listeners after its own writes and when the file reports a change to its
 * key. Section builds such settings on demand from a key template, one per distinct name. When the
 * singleton is first created, it imports values from two older preference files before it is
 * published, and it records that the import is done so it runs only once.
 */
package fi.brinotra.bbark.util;

import android.content.Context;
import android.content.SharedPreferences;

import fi.brinotra.bbark.App;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.joda.time.Months;

public class Settings {
    /**
     * Volatile, so a thread that sees a non-null instance in getInstance also sees all of its
     * fields, built and upgraded, without taking the lock.
     */
    private static volatile Settings instance;
    public final static String PREFS_NAME = "Preferences";

    /**
     * Shared by every setting of this instance. The constructor assigns it first, before any
     * setting object is created or the upgrade uses it.
     */
    private SharedPreferences prefs;

    public interface Listener {
        /**
         * Passes only the setting that changed and no value, so a listener reads the new value
         * with get().
         */
        void settingChanged(Settings.Setting<?> setting);
    }

    public static Settings getInstance() {
        // Fast path with no lock: only calls made while instance is still null go on to the
        // synchronized method.
        if (instance == null) {
            getInstanceSync();
        }
        return instance;
    }

    synchronized private static void getInstanceSync() {
        // Checked again under the class lock, so two threads that both pass the fast path build
        // and upgrade only one object.
        if (instance == null) {
            Settings settings = new Settings();
            // The import runs before instance is assigned, so no caller sees settings that are
            // half imported. The done flag is written after the import, so if the import throws,
            // instance stays null and the next getInstance tries again.
            if (!settings.upgradeDoneSettings.get()) {
                settings.upgradeSettings();
                settings.upgradeDoneSettings.set(true);
            }
            instance = settings;
        }
    }

    /**
     * Private marker written after the import; upgradeSettings runs only while it reads false.
     */
    private final BooleanSetting upgradeDoneSettings;
    /**
     * Records whether the old settings file held any entry when the import ran.
     */
    public final BooleanSetting upgradeWasDone;
    public final BooleanSetting upgradeDoneTargets;
    public final BooleanSetting upgradeDonePrivateMaps;
    public final StringSetting upgradeTrabbentMarkerTag;

    public final StringSetting uid;
    public final StringSetting sessionPassword;
    public final StringSetting firebaseToken;
    public final StringSetting licenseId;
    public final BooleanSetting noMoreLicenseQuestions;
    public final BooleanSetting noMoreSmsVerifyPrompts;
    public final BooleanSetting bbarkSafety;
    public final StringSetting language;

    public final BooleanSetting easyUi;
    public final BooleanSetting keepLightsOn;
    public final StringSetting coordinateFormat;
    public final StringSetting angleFormat;
    public final BooleanSetting confirmDeleteTarget;

    public final BooleanSetting selfGpsOn;
    public final IntSetting selfGpsFreq;
    public final BooleanSetting useFusedPositioning;

    public final DoubleSetting mapLatitude;
    public final DoubleSetting mapLongitude;
    public final IntSetting mapZoom;
    public final DoubleSetting mapFracZoom;
    public final DoubleSetting mapHeading;
    public final BooleanSetting mapHeadingFollowsCompass;
    public final StringSetting mapSelectedTarget;
    public final BooleanSetting mapFollowsSelected;
    public final DoubleSetting mapForceLatitude;
    public final DoubleSetting mapForceLongitude;
    public final StringSetting mapBaseLayer;
    public final StringSetSetting mapAdditionalLayers;
    public final BooleanSetting downloadMapData;

    public final StringSetSetting draggablesVisible;
    /**
     * Integer settings per name, with keys view.draggable.<name>.x and .y. They have a null
     * default, so get() returns null until a value is stored.
     */
    public final Section<IntSetting, Integer> draggableX;
    public final Section<IntSetting, Integer> draggableY;
    public final IntSetting targetVisualSize;
    public final BooleanSetting adjustTargetSize;
    public final IntSetting crosshairTimeout;
    public final BooleanSetting showMeasurementLines;
    public final BooleanSetting showMeasurementAngles;
    public final BooleanSetting noMoreRecommendations;
    public final IntSetting measurementColor;
    public final IntSetting measurementTextSize;
    public final BooleanSetting useDeclination;
    public final BooleanSetting areaFillWorkaround;

    public final Section<BooleanSetting, Boolean> mapDisclaimerShown;

    public final LongSetting tileCacheSize;
    public final BooleanSetting tileDownload;
    public final StringSetting preloadExpiry;

    /**
     * Collapse flags default to false and visibility flags to true for any name that was never
     * stored.
     */
    public final Section<BooleanSetting, Boolean> targetFolderCollapsed;
    public final Section<BooleanSetting, Boolean> tangerTargetVisible;

    public final BooleanSetting metricUnits;

    public final StringSetting reviiriLogin;
    public final StringSetting reviiriPassword;
    public final StringSetting reviiriFromTeam;

    public final StringSetSetting omaRiistaTags;

    public final BooleanSetting hintsInitial;
    public final BooleanSetting hintsFullMode;
    public final BooleanSetting hintsInfobar;
    public final IntSetting hintsSafetyCounter;
    public final BooleanSetting hintsSafety;

    public final Section<BooleanSetting, Boolean> teamSpeechOn;
    public final Section<BooleanSetting, Boolean> teamAutoVoiceOn;

    public final StringSetting teamForWatchVoice;


    /**
     * Lazily creates one setting of settingClass per name and caches it, using the template
     * formatted with that name as the key. Repeated calls to of() for a name return the same
     * object, together with its listener list.
     */
    public class Section<T, V> {
        Class<T> settingClass;
        Class<V> valueClass;
        String template;
        HashMap<String, T> members;
        V defaultValue;

        private Section(Class<T> settingClass, final String template, Class<V> valueClass, V defaultValue) {
            this.settingClass = settingClass;
            this.template = template;
            this.valueClass = valueClass;
            this.defaultValue = defaultValue;
            members = new HashMap();
        }

        /**
         * Synchronized so that two concurrent first lookups of one name can't create two settings
         * with separate listeners.
         */
        synchronized public T of(String key) {
            T ret = members.get(key);
            if (ret == null) {
                try {
                    // Inner setting classes take the enclosing Settings as a hidden first
                    // constructor argument, hence Settings.class and Settings.this. valueClass
                    // must match the constructor's value parameter exactly: Integer for
                    // IntSetting, Boolean for BooleanSetting. Example: template
                    // view.draggable.%1$s.x with the name compass gives the key
                    // view.draggable.compass.x.
                    ret = settingClass.getDeclaredConstructor(Settings.class, String.class, valueClass)
                        .newInstance(Settings.this, String.format(template, key), defaultValue);
                    members.put(key, ret);
                } catch (Exception e) {
                    // A reflection failure surfaces as an unchecked exception, and nothing is
                    // cached for that name.
                    throw new RuntimeException(e);
                }
            }
            return ret;
        }
    }

    /**
     * Base of every typed setting. Subclasses supply only how to read and write the stored form;
     * the presence check, default, equality test and listener notification live here.
     */
    public abstract class Setting<T>
        implements SharedPreferences.OnSharedPreferenceChangeListener {
        final protected String key;
        protected T defaultValue;
        /**
         * Created on the first addListener; it stays null if no listener was ever added.
         */
        private ListenerList<Listener> listeners;

        protected Setting(String key, T defaultValue) {
            this.key = key;
            this.defaultValue = defaultValue;
        }

        public T get() {
            // Returns the default whenever the key is absent, so doGet runs only for stored keys,
            // and a null default lets callers detect an unset value.
            return prefs.contains(key)? doGet(): defaultValue;
        }

        public abstract T doGet();

        public void set(final T value) {
            // Null removes the key, after which get() returns the default again. Listeners are
            // notified even if the key was already absent.
            if (value == null) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.remove(key);
                editor.apply();
                changed();
            } else if (!value.equals(get())) {
                SharedPreferences.Editor editor = prefs.edit();
                doSet(editor, value);
                // apply() updates the in-memory preferences at once and writes to disk in the
                // background, so the next get() already sees the new value.
                editor.apply();
                changed();
            }
        }

        protected abstract void doSet(SharedPreferences.Editor editor, T value);

        public void addListener(Listener listener) {
            if (listeners == null) listeners = new ListenerList();
            // The setting registers itself with the preferences file only when its first listener
            // arrives, so settings without listeners get no file callbacks.
            if (listeners.isEmpty()) prefs.registerOnSharedPreferenceChangeListener(this);
            listeners.add(listener);
        }

        public void removeListener(Listener listener) {
            if (listeners != null) {
                listeners.remove(listener);
                // Unregisters once the last listener is gone. Calling this when no listener was
                // ever added does nothing.
                if (listeners.isEmpty()) prefs.unregisterOnSharedPreferenceChangeListener(this);
            }
        }

        protected void changed() {
            if (listeners != null) {
                // ListenerList.call hands each registered listener to fn, which passes this
                // setting to it.
                listeners.call(new ListenerList.Notify<Listener>() {
                    @Override
                    public void fn(Listener listener) {
                        listener.settingChanged(Setting.this);
                    }
                });
            }
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            // The file reports a change to any of its keys, so only changes to this setting's own
            // key are passed on.
            if (Util.equal(key, this.key)) {
                changed();
            }
        }
    }

    public class StringSetting extends Setting<String> {
        StringSetting(String key, String defaultValue) {
            super(key, defaultValue);
        }

        @Override
        public String doGet() {
            return prefs.getString(key, defaultValue);
        }

        @Override
        public void doSet(SharedPreferences.Editor editor, String value) {
            editor.putString(key, value);
        }
    }

    public class BooleanSetting extends Setting<Boolean> {
        BooleanSetting(String key, Boolean defaultValue) {
            super(key, defaultValue);
        }

        @Override
        public Boolean doGet() {
            // getBoolean needs a primitive fallback, so a null default becomes false here. get()
            // has already returned the null default when the key is absent.
            return prefs.getBoolean(key, defaultValue!=null? defaultValue: false);
        }

        @Override
        protected void doSet(SharedPreferences.Editor editor, Boolean value) {
            editor.putBoolean(key, value);
        }
    }

    public class IntSetting extends Setting<Integer> {
        IntSetting(String key, Integer defaultValue) {
            super(key, defaultValue);
        }

        @Override
        public Integer doGet() {
            try {
                // A value stored as a real int is read directly. getInt throws ClassCastException
                // for the string form that doSet writes, and the catch then parses that string.
                return prefs.getInt(key, defaultValue!=null? defaultValue: 0);
            } catch (ClassCastException ex) {
                // doSet stores the value as a string
                return Integer.parseInt(prefs.getString(key, String.valueOf(defaultValue!=null? defaultValue: 0)));
            }
        }

        @Override
        public void doSet(SharedPreferences.Editor editor, Integer value) {
            // Example: 2000 is stored as the string "2000". A stored string that isn't a number
            // makes doGet throw NumberFormatException.
            editor.putString(key, String.valueOf(value));
        }
    }

    public class LongSetting extends Setting<Long> {
        LongSetting(String key, Long defaultValue) {
            super(key, defaultValue);
        }

        @Override
        public Long doGet() {
            try {
                // Same two-step read as IntSetting: a real long first, then the string form that
                // doSet writes.
                return prefs.getLong(key, defaultValue!=null? defaultValue: 0);
            } catch (ClassCastException ex) {
                // doSet stores the value as a string
                return Long.parseLong(prefs.getString(key, String.valueOf(defaultValue!=null? defaultValue: 0)));
            }
        }

        @Override
        public void doSet(SharedPreferences.Editor editor, Long value) {
            editor.putString(key, String.valueOf(value));
        }
    }

    public class DoubleSetting extends Setting<Double> {
        DoubleSetting(String key, Double defaultValue) {
            super(key, defaultValue);
        }

        @Override
        public Double doGet() {
            // Doubles are kept as their raw 64-bit pattern in a long, so reading gives back
            // exactly the value written: set(12.5) reads back as 12.5 with no rounding through
            // text.
            return Double.longBitsToDouble(
                prefs.getLong(key,
                    (defaultValue != null) ? Double.doubleToRawLongBits(defaultValue) : 0));
        }

        @Override
        public void doSet(SharedPreferences.Editor editor, Double value) {
            // value is never null here, because set() removes the key for null instead of calling
            // doSet.
            editor.putLong(key, Double.doubleToRawLongBits(value));
        }
    }

    public class StringSetSetting extends Setting<Set<String>> {
        private String defaultValueFb;

        private StringSetSetting(String key, Set<String> defaultValue) {
            super(key, defaultValue);
        }

        @Override
        public Set<String> doGet() {
            // The set returned by getStringSet is copied into a new HashSet. Callers can then
            // change the result without touching the set the preferences object holds, and set()
            // can compare it with equals().
            Set<String> result = prefs.getStringSet(key, defaultValue);
            if (result != null) {
                Set<String> copy = new HashSet<String>();
                copy.addAll(result);
                return copy;
            } else {
                return null;
            }
        }

        @Override
        public void doSet(SharedPreferences.Editor editor, Set<String> value) {
            editor.putStringSet(key, value);
        }
    }


    private Settings() {
        // App.getInstance() must already be available when the first getInstance call runs.
        prefs = App.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        // These strings are the stored key names. Renaming one leaves values saved under the old
        // name unread.
        upgradeDoneSettings = new BooleanSetting("upgrade.done.settings", false);
        upgradeWasDone = new BooleanSetting("upgrade.done.really", false);
        upgradeDoneTargets = new BooleanSetting("upgrade.done.targets", false);
        upgradeDonePrivateMaps = new BooleanSetting("upgrade.done.privateMaps", false);
        upgradeTrabbentMarkerTag = new StringSetting("upgrade.trabbent.markerTag", null);

        uid = new StringSetting("uuid", null);
        sessionPassword = new StringSetting("session.password", null);
        firebaseToken = new StringSetting("session.firebase", null);
        licenseId = new StringSetting("license.id", null);
        noMoreLicenseQuestions = new BooleanSetting("license.noMore", false);
        noMoreSmsVerifyPrompts = new BooleanSetting("license.sms.noMore", false);
        bbarkSafety = new BooleanSetting("license.safety", false);
        language = new StringSetting("ui.language", "");

        easyUi = new BooleanSetting("ui.easy", true);
        keepLightsOn = new BooleanSetting("ui.displayOn", false);
        coordinateFormat = new StringSetting("ui.coordinateFormat", "decimalDegrees");
        angleFormat = new StringSetting("ui.angleFormat", "deg");
        confirmDeleteTarget = new BooleanSetting("ui.confirmDeleteTarget", true);

        selfGpsOn = new BooleanSetting("self.gps.on", true);
        selfGpsFreq = new IntSetting("self.gps.frequency", 1);
        useFusedPositioning = new BooleanSetting("self.gps.fused", true);

        // Null defaults make get() return null until a map position is first stored.
        mapLatitude = new DoubleSetting("view.map.latitude", null);
        mapLongitude = new DoubleSetting("view.map.longitude", null);
        mapZoom = new IntSetting("view.map.zoom", null);
        mapFracZoom = new DoubleSetting("view.map.zoomf", null);
        mapHeading = new DoubleSetting("view.map.heading", 0.0);
        mapHeadingFollowsCompass = new BooleanSetting("view.map.heading.compass", false);
        mapSelectedTarget = new StringSetting("view.map.selected", null);
        mapFollowsSelected = new BooleanSetting("view.map.selected.follow", false);
        mapForceLatitude = new DoubleSetting("view.map.latitude.force", null);
        mapForceLongitude = new DoubleSetting("view.map.longitude.force", null);
        mapBaseLayer = new StringSetting("view.map.base", null);
        mapAdditionalLayers = new StringSetSetting("view.map.layers", null);
        downloadMapData = new BooleanSetting("view.map.download", true);

        draggablesVisible = new StringSetSetting("view.draggablesVisible", null);
        draggableX = new Section<>(IntSetting.class, "view.draggable.%1$s.x", Integer.class, null);
        draggableY = new Section<>(IntSetting.class, "view.draggable.%1$s.y", Integer.class, null);
        targetVisualSize = new IntSetting("view.targets.size", 100);
        adjustTargetSize = new BooleanSetting("view.targets.size.adjust", false);
        crosshairTimeout = new IntSetting("view.crosshair.timeout", 2000);
        showMeasurementLines = new BooleanSetting("view.measurements", true);
        showMeasurementAngles = new BooleanSetting("view.measurementAngles", false);
        noMoreRecommendations = new BooleanSetting("view.noRecommendations", false);
        measurementColor = new IntSetting("view.measure.color", 0xffffffff);
        measurementTextSize = new IntSetting("view.measure.size", 12);
        useDeclination = new BooleanSetting("view.declination", false);
        areaFillWorkaround = new BooleanSetting("view.patch.areafill", false);

        mapDisclaimerShown = new Section<>(BooleanSetting.class, "map.%1$s.disclaimerShown", Boolean.class, false);

        // The default is 50 MiB, 52428800 bytes. upgradeSettings imports an old value only if it
        // differs from this.
        tileCacheSize = new LongSetting("cache.size", 50L * 1024 * 1024);
        tileDownload = new BooleanSetting("cache.download", true);
        // The default is Joda's ISO-8601 text for one month, P1M.
        preloadExpiry = new StringSetting("preload.expiry", Months.ONE.toString());

        targetFolderCollapsed = new Section<>(BooleanSetting.class, "group.collapsed.%1$s", Boolean.class, false);
        tangerTargetVisible = new Section<>(BooleanSetting.class, "target.visible.%1$s", Boolean.class, true);

        // Null default: get() returns null until a unit choice is stored.
        metricUnits = new BooleanSetting("units.metric", null);

        reviiriLogin = new StringSetting("reviiri.login", null);
        reviiriPassword = new StringSetting("reviiri.password", null);
        reviiriFromTeam = new StringSetting("reviiri.fromTeam", null);

        omaRiistaTags = new StringSetSetting("oma.riista.tags", null);

        hintsInitial = new BooleanSetting("hints.initial", false);
        hintsFullMode = new BooleanSetting("hints.fullMode", false);
        hintsInfobar = new BooleanSetting("hints.infobar", false);
        hintsSafetyCounter = new IntSetting("hints.safety.counter", 0);
        hintsSafety = new BooleanSetting("hints.safety", false);

        // Both voice flags default to true for any team name not yet stored.
        teamSpeechOn = new Section<>(BooleanSetting.class, "team.%1$s.speechOn", Boolean.class, true);
        teamAutoVoiceOn = new Section<>(BooleanSetting.class, "team.%1$s.autoVoiceOn", Boolean.class, true);

        teamForWatchVoice = new StringSetting("team.watch.voice", null);
    }


    /**
     * Imports values from "brinotra_app_settings_v1" and "user_settings". Mostly it copies only
     * values that differ from the old defaults, so new defaults still apply. The old files are
     * read, never changed.
     */
    private void upgradeSettings() {
        // The old file is only read here. Its getAll map drives both the emptiness check and the
        // layer scan.
        SharedPreferences old = App.getInstance().getSharedPreferences("brinotra_app_settings_v1", Context.MODE_PRIVATE);
        Map<String, ?> all = old.getAll();

        upgradeWasDone.set(!all.isEmpty());

        String selectedMapProvider = old.getString("selected_map_provider_id", null);
        if (selectedMapProvider != null) mapBaseLayer.set(selectedMapProvider);

        Set<String> visibleAdditionalLayers = new HashSet<>();
        for (Map.Entry<String, ?> entry: all.entrySet()) {
            // A key is the 20-character prefix map_layer_visible_id followed by a layer id, and
            // only entries whose value is Boolean true count.
            if (entry.getKey().startsWith("map_layer_visible_id") &&
                    entry.getValue() instanceof Boolean &&
                    (Boolean)entry.getValue() == true) {
                try {
                    // substring(20) drops that prefix. The rest must parse as a UUID and is stored
                    // in UUID's canonical lowercase text; a malformed id is skipped.
                    visibleAdditionalLayers.add(UUID.fromString(entry.getKey().substring(20)).toString());
                } catch (IllegalArgumentException e) {
                    // just ignore it
                }
            }
        }
        // An empty result leaves the layer setting unset instead of storing an empty set.
        if (!visibleAdditionalLayers.isEmpty()) {
            mapAdditionalLayers.set(visibleAdditionalLayers);
        }

        String latestLocation = old.getString("latest_location2", null);
        if (latestLocation != null) {
            try {
                // The expected form is lat/lon/zoom, and decimal commas are allowed. For example,
                // 61,5/23,75/11.9 gives latitude 61.5, longitude 23.75 and zoom 11.0, with the
                // float zoom truncated toward zero. All three values are parsed before any is
                // stored, so bad input stores nothing. A parse error is an
                // IllegalArgumentException, and too few parts raise
                // ArrayIndexOutOfBoundsException.
                String[] components = latestLocation.split("/");
                double lat = Double.parseDouble(components[0].replace(",", "."));
                double lon = Double.parseDouble(components[1].replace(",", "."));
                int zoom = (int)Float.parseFloat(components[2]);
                mapLatitude.set(lat);
                mapLongitude.set(lon);
                mapFracZoom.set(1. * zoom);
            } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
                // just ignore
            }
        }

        String latestTracked = old.getString("latest_tracked_marker", null);
        // The marker id must parse as a UUID. Following is switched on only together with a stored
        // selection.
        if (latestTracked != null && !latestTracked.isEmpty()) {
            try {
                mapSelectedTarget.set(UUID.fromString(latestTracked).toString());
                mapFollowsSelected.set(true);
            } catch (IllegalArgumentException e) {
                // just ignore
            }
        }

        // Old values are copied only when they differ from the old defaults, so users who never
        // changed them keep the new defaults.
        if (!old.getBoolean("show_distance_lines", true)) showMeasurementLines.set(false);
        // Example: an old hide time of 3000 differs from the default 2000 and is stored as the
        // string "3000"; an old value of 2000 leaves the setting unset.
        int crosshairTimeoutFromOld = old.getInt("distance_lines_hide_time",
                crosshairTimeout.defaultValue);
        if (crosshairTimeoutFromOld != crosshairTimeout.defaultValue)
            crosshairTimeout.set(crosshairTimeoutFromOld);
        if (!old.getBoolean("map_data_download", true)) downloadMapData.set(false);
        long tileCacheSizeFromOld = old.getLong("tile_cache_size", tileCacheSize.defaultValue);
        if (tileCacheSizeFromOld != tileCacheSize.defaultValue) tileCacheSize.set(tileCacheSizeFromOld);
        // -1 marks a missing entry. Codes 1 to 4 map to format names, and any other code keeps the
        // default decimalDegrees.
        int coordinateFormatType = old.getInt("coordinate_format", -1);
        switch (coordinateFormatType) {
            case 2:
                coordinateFormat.set("mgrs"); break;
            case 3:
                coordinateFormat.set("sweref99"); break;
            case 1:
                coordinateFormat.set("decimalMinutes"); break;
            case 4:
                coordinateFormat.set("tm35fin"); break;
        }
        if (old.getBoolean("keep_phone_display_on", false)) keepLightsOn.set(true);
        if (old.getBoolean("do_not_show_login_again", false)) noMoreLicenseQuestions.set(true);

        // A second old file, read only, holds the account values.
        SharedPreferences userSettings = App.getInstance().getSharedPreferences("user_settings", Context.MODE_PRIVATE);
        String licenseNumber = userSettings.getString("licenseNumber", null);
        if (licenseNumber != null) licenseId.set(licenseNumber);
        String clientUid = userSettings.getString("clientUid", null);
        if (clientUid != null) {
            try {
                // The client id is stored only if it parses as a UUID, and then in canonical form.
                uid.set(UUID.fromString(clientUid).toString());
            } catch (IllegalArgumentException e) {
                // just ignore
            }
        }
        String password = userSettings.getString("password", null);
        if (password != null) sessionPassword.set(password);
        String reviiriLoginFromOld = userSettings.getString("reviiriUsername", null);
        String reviiriPasswordFromOld = userSettings.getString("reviiriPassword", null);
        // The login and password are copied only as a pair, and only when both are non-empty.
        if (reviiriLoginFromOld != null && !reviiriLoginFromOld.isEmpty() &&
                reviiriPasswordFromOld != null && !reviiriPasswordFromOld.isEmpty()) {
            reviiriLogin.set(reviiriLoginFromOld);
            reviiriPassword.set(reviiriPasswordFromOld);
        }
        String omaRiistaKeysFromOld = userSettings.getString("omaRiistaKeys", null);
        if (omaRiistaKeysFromOld != null && !omaRiistaKeysFromOld.isEmpty()) {
            Set<String> keys = new HashSet<>();
            // The keys are separated by semicolons: a;b;a gives the set {a, b}. String.split drops
            // trailing empty parts, but an empty part between two separators, as in a;;b, is kept
            // as an empty tag.
            for (String key: omaRiistaKeysFromOld.split(";")) {
                keys.add(key);
            }
            omaRiistaTags.set(keys);
        }
    }
}
