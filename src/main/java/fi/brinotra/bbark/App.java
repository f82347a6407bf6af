/*
 * Holds process-wide state for the app: a Resources object that follows the language setting,
 * notification channels, the foreground BBarkActivity with work queued until one attaches, an
 * alarm with sound and an ongoing notification, and a text-to-speech engine. onCreate must run
 * first, because it sets the static instance that getInstance, runOnUiThread and getResources
 * depend on. Speech always goes through isSpeechAvailable, which lazily creates one TextToSpeech
 * engine and holds listeners until its init callback reports. speak adds at most one retry on a
 * fresh engine. A language change drops the cached Resources; the speech locale is read from the
 * same setting each time setupTTS runs.
 */
package fi.brinotra.bbark;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.ViewConfiguration;

import androidx.core.content.ContextCompat;
import androidx.multidex.MultiDexApplication;

import fi.brinotra.bbark.license.LicenseManager;
import fi.brinotra.bbark.map.DeclinationManager;
import fi.brinotra.bbark.network.HttpTransaction;
import fi.brinotra.bbark.target.MobileTarget;
import fi.brinotra.bbark.target.TargetManager;
import fi.brinotra.bbark.target.TimeCursor;
import fi.brinotra.bbark.team.TeamsManager;
import fi.brinotra.bbark.util.BBarkActivity;
import fi.brinotra.bbark.util.FileStorage;
import fi.brinotra.bbark.util.Settings;
import fi.brinotra.bbark.util.Util;
import fi.brinotra.bbark.util.WakeUpActivity;
import fi.brinotra.tilecache.LocalTileCache;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ScheduledThreadPoolExecutor;

/**
 * Registered as a listener on the language setting only, so settingChanged fires just for language
 * changes.
 */
public class App extends MultiDexApplication implements Settings.Listener {

    /**
     * Callback for isSpeechAvailable and speak; in speak the flag is the engine availability, and
     * the speak call's return code only decides whether to retry.
     */
    public interface SpeechListener {
        void speechDone(boolean success);
    }

    /**
     * On API 26+ these IDs are passed to createNotificationChannels and to the alarm builder; the
     * system keeps a channel's sound and importance once created, so changing those here needs a
     * new ID.
     */
    public final static  String CHANNEL_GROUP_ID = "bbark_channels";
    public final static  String NOTIFICATION_CHANNEL_ID = "bbark_notification";
    public final static  String SILENT_NOTIFICATION_CHANNEL_ID = "bbark_silent_notification";
    public final static  String BBARK_ON_CHANNEL_ID = "bbark_positioning";
    public final static  String ALARM_CHANNEL_ID = "bbark_alarm";

    /**
     * Milliseconds of silence queued before an utterance when no activity is in the foreground.
     */
    private final long BACKGROUND_SPEECH_DELAY = 1000; // 1 second
    private final static int THREAD_POOL_SIZE = 4;
    /**
     * Shared executor with four core threads, handed out through getThreadPoolExecutor.
     */
    private ScheduledThreadPoolExecutor threadPoolExecutor = new ScheduledThreadPoolExecutor(THREAD_POOL_SIZE);

    private final static String TILE_CACHE_FILE_NAME = "tiles.cache";
    private final static String TILE_CACHE_INDEX_NAME = "tiles.index";

    /**
     * Assigned at the start of onCreate; null before that, which getResources checks for.
     */
    private static App instance;

    /**
     * Null while no activity is attached; pendingActivityRunnable holds work from
     * withCurrentActivity until setCurrentActivity drains it.
     */
    private BBarkActivity currentActivity = null;
    private LinkedList<Runnable> pendingActivityRunnable = new LinkedList<>();

    /**
     * One-shot UI flags; emptied by flushUiState, including once at startup.
     */
    private HashSet<Integer> uiFlags = new HashSet<>();

    /**
     * Cached result of getResources; null means rebuild on the next call.
     */
    private Resources currentResources = null;

    private Ringtone alarm = null;
    /**
     * Kept between playAlarm and stopAlarm so activities can read what raised the alarm.
     */
    private MobileTarget alarmTarget = null;
    private String alarmMessage = null;

    /**
     * Same ID in playAlarm and stopAlarm, so a new alarm replaces the old notification and cancel
     * removes it.
     */
    private final static int ALARM_NOTIFICATION_ID = 2;

    private TextToSpeech textToSpeech = null;
    /**
     * ttsInitialized turns true once onInit runs; ttsLock guards it together with ttsAvailable and
     * ttsPending, the listeners waiting for that callback.
     */
    private boolean ttsInitialized = false;
    private boolean ttsAvailable = false;
    private final Object ttsLock = new Object();
    private ArrayList<SpeechListener> ttsPending = null;

    /**
     * Set through setRunning; setCurrentActivity uses it to decide whether to warm up speech.
     */
    private boolean running;

    private MediaPlayer mediaPlayer = null;

    public static App getInstance() {
        return instance;
    }

    public ScheduledThreadPoolExecutor getThreadPoolExecutor() {
        return threadPoolExecutor;
    }

    /**
     * Always posts to the main looper, so even on the main thread the runnable runs later, not
     * inline; requires onCreate to have set instance.
     */
    public static void runOnUiThread(Runnable runnable) {
        new Handler(instance.getMainLooper()).post(runnable);
    }

    /**
     * Until instance is set, returns the base resources without touching Settings. After that it
     * builds once and caches: on API 17+ an empty language keeps the base resources and "fi" gives
     * a configuration context with locale fi; below 17 an empty language writes the default locale
     * into the base configuration.
     */
    @Override
    public Resources getResources() {
        if(instance == null) {
            return super.getResources();
        }
        if(currentResources == null) {
            String language = Settings.getInstance().language.get();
            if(Build.VERSION.SDK_INT >= 17) {
                if(language == null || language.isEmpty()) {
                    currentResources = super.getResources();
                } else {
                    Locale locale = new Locale(language);
                    currentResources = getResources17(locale);
                }
            } else {
                Locale locale = null;
                if(language == null || language.isEmpty()) {
                    locale = Locale.getDefault();
                } else {
                    locale = new Locale(language);
                }
                currentResources = getResources16(locale);
            }
        }
        return currentResources;
    }
    
    /**
     * The new Configuration carries only the locale, so createConfigurationContext overrides just
     * that field and leaves the app's own Resources unchanged.
     */
    @TargetApi(17)
    private Resources getResources17(Locale locale) {
        Configuration config = new Configuration();
        config.setLocale(locale);
        return createConfigurationContext(config).getResources();
    }

    /**
     * Changes the base Resources' configuration in place, so the object returned is the same one
     * super.getResources gives.
     */
    private Resources getResources16(Locale locale) {
        Resources resources = super.getResources();
        Configuration config = resources.getConfiguration();
        config.locale = locale;
        resources.updateConfiguration(config, resources.getDisplayMetrics());
        return resources;
    }

    @Override
    public void settingChanged(Settings.Setting<?> setting) {
        // Forces the next getResources call to rebuild with the new language.
        currentResources = null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set before anything else, because getString in the channel setup already resolves
        // through the overridden getResources.
        instance = this;
        createNotificationChannels();

        // Alarm sound comes from a bundled raw resource; on API 21+ it is tagged with alarm usage
        // so it plays as an alarm.
        Uri alarmTone = Uri.parse("android.resource://" + App.getInstance().getPackageName() + "/" + R.raw.air_raid_siren_2);
        if(alarmTone != null) {
            alarm = RingtoneManager.getRingtone(App.getInstance(), alarmTone);
            if(alarm != null && Build.VERSION.SDK_INT >= 21) {
                alarm.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build());
            }
        }

        flushUiState();

        // A random UUID is generated once and persisted through the setting; later starts reuse
        // it.
        Settings.StringSetting uid = Settings.getInstance().uid;
        if(uid.get() == null) {
            uid.set(UUID.randomUUID().toString());
        }

        LicenseManager.setup(FileStorage.getLicenseDirectory(this));
        // Tile cache data and index files live in the cache directory, alongside a persistent map
        // data directory and the size limit from settings.
        LocalTileCache.setup(
                new File(FileStorage.getMapTileCacheDirectory(this), TILE_CACHE_FILE_NAME),
                new File(FileStorage.getMapTileCacheDirectory(this), TILE_CACHE_INDEX_NAME),
                FileStorage.getPersistentMapDataDirectory(this),
                Settings.getInstance().tileCacheSize.get());
        TimeCursor.getInstance().setup();
        TargetManager.setup(FileStorage.getTargetDataDirectory(this));

        // Mirrors the tileDownload setting into the tile cache now and on every later change.
        final Settings.BooleanSetting tiledl = Settings.getInstance().tileDownload;
        LocalTileCache.getInstance().setLoadingAllowed(tiledl.get());
        tiledl.addListener(new Settings.Listener() {
            @Override
            public void settingChanged(Settings.Setting<?> setting) {
                LocalTileCache.getInstance().setLoadingAllowed(tiledl.get());
            }
        });

        Settings.getInstance().language.addListener(this);

        // Both calls are made only for their side effects at startup; results are discarded.
        DeclinationManager.get();

        TeamsManager.getInstance();

        // Below API 19, reflection sets ViewConfiguration's private sHasPermanentMenuKey to false;
        // any exception is swallowed, leaving the default in place.
        if(Build.VERSION.SDK_INT < 19) {
            try {
                ViewConfiguration config = ViewConfiguration.get(this);
                Field filed = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
                if(filed != null) {
                    filed.setAccessible(true);
                    filed.setBoolean(config, false);
                }
            } catch(Exception ignore) {}
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only Util caches are reset here; currentResources is cleared only by a language change.
        Util.resetCaches();
    }

    /**
     * Does nothing below API 26. The silent channel reuses the message channel's name but has no
     * sound, lights or vibration. The alarm channel has no sound because the ringtone plays
     * separately.
     */
    @TargetApi(26)
    private void createNotificationChannels() {
        if(Build.VERSION.SDK_INT >= 26) {
            NotificationManager manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

            NotificationChannelGroup bbarkGroup =
                    new NotificationChannelGroup(CHANNEL_GROUP_ID,
                        getString(R.string.notification_channel_group));
            manager.createNotificationChannelGroup(bbarkGroup);

            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.channel_messages), NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.enableLights(true);
            notificationChannel.enableVibration(true);
            manager.createNotificationChannel(notificationChannel);

            NotificationChannel silentChannel = new NotificationChannel(SILENT_NOTIFICATION_CHANNEL_ID,
                    getString(R.string.channel_messages), NotificationManager.IMPORTANCE_HIGH);
            silentChannel.setSound(null, null);
            silentChannel.enableLights(false);
            silentChannel.enableVibration(false);
            manager.createNotificationChannel(silentChannel);

            NotificationChannel bbarkOnChannel = new NotificationChannel(BBARK_ON_CHANNEL_ID,
                    getString(R.string.channel_running), NotificationManager.IMPORTANCE_LOW);
            bbarkOnChannel.setSound(null, null);
            bbarkOnChannel.enableLights(false);
            bbarkOnChannel.enableVibration(false);
            manager.createNotificationChannel(bbarkOnChannel);

            NotificationChannel alarmChannel = new NotificationChannel(ALARM_CHANNEL_ID,
                    getString(R.string.channel_alarm), NotificationManager.IMPORTANCE_HIGH);
            alarmChannel.setSound(null, null);
            alarmChannel.enableLights(true);
            alarmChannel.enableVibration(true);
            manager.createNotificationChannel(alarmChannel);
        }
    }

    /**
     * Pending runnables run in FIFO order, each removed before it runs. If one detaches the
     * activity, the loop stops and the rest stay queued. Afterwards, when running and some team
     * uses speech, the engine is warmed up with a listener that ignores the result.
     */
    public void setCurrentActivity(BBarkActivity activity) {
        currentActivity = activity;
        if(currentActivity != null) {
            Iterator<Runnable> iterator = pendingActivityRunnable.iterator();
            while(iterator.hasNext()) {
                final Runnable runnable = iterator.next();
                iterator.remove();
                runnable.run();
                if(currentActivity == null) {
                    break;
                }
            }
        }
        if(currentActivity != null && running && TeamsManager.getInstance().anySpeechTeams()) {
            isSpeechAvailable(new SpeechListener() {
                @Override
                public void speechDone(boolean success) {
                    // check TTS availability
                }
            });
        }
    }

    /**
     * Clears only when the same activity is current, so a late detach from an old activity leaves
     * a newer one in place.
     */
    public void removeCurrentActivity(BBarkActivity activity) {
        if(currentActivity == activity) {
            currentActivity = null;
        }
    }

    public BBarkActivity getCurrentActivity() {
        return currentActivity;
    }

    /**
     * Runs at once if an activity is attached; otherwise queues and drops the runnable after
     * timeout ms. Example: timeout 5000 with an activity arriving after 2000 runs it then;
     * arriving after 6000, it is gone. new Handler() binds to the calling thread's Looper, so the
     * caller needs one.
     */
    public void withCurrentActivity(final Runnable runnable, int timeout) {
        if(currentActivity != null) {
            runnable.run();
        } else {
            pendingActivityRunnable.add(runnable);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    pendingActivityRunnable.remove(runnable);
                }
            }, timeout);
        }
    }

    /**
     * Reports membership without changing the set, as onlyCheckUiFlag does.
     */
    public boolean peekUiFlag(int flag) {
        return uiFlags.contains(flag);
    }

    /**
     * Sets the flag and returns whether it was already set: the first call returns false, later
     * calls return true until flushUiState.
     */
    public boolean checkUiFlag(int flag) {
        return !uiFlags.add(flag);
    }

    public boolean onlyCheckUiFlag(int flag) {
        return uiFlags.contains(flag);
    }

    public void flushUiState() {
        uiFlags.clear();
    }

    public void serverConfigurationStale() {
        TargetManager.getInstance().updateServerConfiguration();
    }

    /**
     * Opens the system details page for this package through the current activity, so an activity
     * must be attached.
     */
    public void startAppSettings() {
        BBarkActivity activity = getCurrentActivity();
        Intent intent = new Intent();
        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setData(Uri.parse("package:" + getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        activity.startActivityForResult(intent, 0);
    }

    /**
     * Stores target and message, tells an attached activity, and posts an ongoing notification
     * that opens WakeUpActivity. With no activity attached, the pending intent is sent at once to
     * launch it. Request code 0 with FLAG_UPDATE_CURRENT makes repeated alarms reuse one
     * PendingIntent; FLAG_IMMUTABLE is added only from API 23.
     */
    public void playAlarm(MobileTarget target, String message) {
        if(alarm != null) {
            alarm.play();
        }
        alarmTarget = target;
        alarmMessage = message;
        if(currentActivity != null) {
            currentActivity.alarmTriggered();
        }

        Intent notificationIntent = new Intent(this, WakeUpActivity.class);
        Notification.Builder builder;
        if(Build.VERSION.SDK_INT >= 26) {
            builder = new Notification.Builder(this, ALARM_CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if(Build.VERSION.SDK_INT >= 23) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, flags);
        builder
                .setContentTitle(getString(R.string.app_name))
                .setContentText(message)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentIntent(contentIntent)
                .setOngoing(true);
        if(Build.VERSION.SDK_INT >= 21) {
            builder.setColor(ContextCompat.getColor(this, R.color.colorAccent));
        }
        if(Build.VERSION.SDK_INT >= 26) {
            builder.setChannelId(ALARM_CHANNEL_ID);
        }
        NotificationManager manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        manager.notify(ALARM_NOTIFICATION_ID, builder.build());

        if(currentActivity == null) {
            try {
                contentIntent.send();
            } catch(PendingIntent.CanceledException e) {}
        }
    }

    /**
     * Undoes playAlarm: stops the sound, clears the stored target and message, and cancels the
     * notification.
     */
    public void stopAlarm() {
        if(alarm != null) {
            alarm.stop();
        }
        alarmTarget = null;
        alarmMessage = null;
        NotificationManager manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        manager.cancel(ALARM_NOTIFICATION_ID);
    }

    public MobileTarget getAlarmTarget() {
        return alarmTarget;
    }

    public String getAlarmMessage() {
        return alarmMessage;
    }

    /**
     * Uses the language setting, or the device default when empty. ttsAvailable is true for any of
     * the three available results; the language is set either way.
     */
    @SuppressWarnings("deprecation")
    private void setupTTS(TextToSpeech speaker) {
        String language = Settings.getInstance().language.get();
        Locale locale;

        if(language == null || language.isEmpty()) {
            locale = Locale.getDefault();
        } else {
            locale = new Locale(language);
        }

        int result = speaker.isLanguageAvailable(locale);
        ttsAvailable = (result == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE ||
                result == TextToSpeech.LANG_COUNTRY_AVAILABLE || result == TextToSpeech.LANG_AVAILABLE);

        textToSpeech.setLanguage(locale);
    }

    /**
     * Three paths. With no engine, one is created and this listener gets the init result. With an
     * initialised engine, the stored result is reported at once. With init still running, the
     * listener joins ttsPending. After a failed init the engine stays, so later calls report false
     * until restartTTS clears it.
     */
    public void isSpeechAvailable(final SpeechListener listener) {
        if(textToSpeech == null) {
            ttsInitialized = false;
            // One-element array, so the anonymous callback can set a flag the enclosing method
            // reads after construction.
            final boolean[] pending = { false };

            textToSpeech = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
                @SuppressWarnings("deprecation")
                @Override
                public void onInit(int status) {
                    synchronized (ttsLock) {
                        ttsInitialized = true;

                        if(status != TextToSpeech.SUCCESS) {
                            ttsAvailable = false;
                            listener.speechDone(false);
                            if(ttsPending != null) {
                                for(SpeechListener pendingListener : ttsPending) {
                                    pendingListener.speechDone(false);
                                }
                            }
                            ttsPending = null;
                        } else if(textToSpeech == null) {
                            // Init finished before the field was assigned; handled after construction
                            pending[0] = true;
                        } else {
                            setupTTS(textToSpeech);

                            listener.speechDone(ttsAvailable);
                            if(ttsPending != null) {
                                for(SpeechListener pendingListener : ttsPending) {
                                    pendingListener.speechDone(ttsAvailable);
                                }
                            }

                            ttsPending = null;
                        }
                    }
                }
            });

            // Completes setup under the lock once the field is assigned, for the case the callback
            // flagged.
            synchronized (ttsLock) {
                if(pending[0]) {
                    setupTTS(textToSpeech);

                    listener.speechDone(ttsAvailable);
                }
            }
        } else {
            synchronized (ttsLock) {
                if (ttsInitialized) {
                    listener.speechDone(ttsAvailable);
                } else {
                    if (ttsPending == null) {
                        ttsPending = new ArrayList<>();
                    }
                    ttsPending.add(listener);
                }
            }
        }
    }

    /**
     * A speaking engine is shut down only after it stops, polled every 200 ms on the calling
     * thread's Handler. The field is cleared at once, so the next isSpeechAvailable builds a new
     * engine.
     */
    private void restartTTS() {
        if (textToSpeech != null) {
            if (textToSpeech.isSpeaking()) {
                final TextToSpeech old = textToSpeech;
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(old.isSpeaking()) {
                            handler.postDelayed(this, 200);
                        } else {
                            old.shutdown();
                        }
                    }
                }, 200);
            } else {
                textToSpeech.shutdown();
            }
            textToSpeech = null;
        }
        ttsInitialized = false;
    }

    /**
     * QUEUE_ADD appends to queued speech; in the background the utterance follows the 1000 ms
     * silence. On a non-SUCCESS result the first time, the engine is restarted and the call
     * repeats once with retried true. The return keeps the listener from being called twice: only
     * the retry reports. A second failure is only logged.
     */
    private void speak(final String what, final SpeechListener listener, final boolean retried) {
        isSpeechAvailable(new SpeechListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void speechDone(boolean success) {
                if(success) {
                    int result;
                    if(Build.VERSION.SDK_INT >= 21) {
                        if (!isOnForeground()) {
                            textToSpeech.playSilentUtterance(BACKGROUND_SPEECH_DELAY, TextToSpeech.QUEUE_ADD, null);
                        }
                        result = textToSpeech.speak(what, TextToSpeech.QUEUE_ADD, null, null);
                    } else {
                        if (!isOnForeground()) {
                            textToSpeech.playSilence(BACKGROUND_SPEECH_DELAY, TextToSpeech.QUEUE_ADD, null);
                        }
                        result = textToSpeech.speak(what, TextToSpeech.QUEUE_ADD, null);
                    }
                    Log.d("App", "************** TTS: " + result + (retried ? " (retry)" : ""));
                    if(result != TextToSpeech.SUCCESS && !retried) {
                        restartTTS();
                        speak(what, listener, true);
                        return;
                    }
                }

                if(listener != null) {
                    listener.speechDone(success);
                }
            }
        });
    }

    public void speak(final String what, final SpeechListener listener) {
        speak(what, listener, false);
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Foreground here means an activity is attached through setCurrentActivity.
     */
    public boolean isOnForeground() {
        return currentActivity != null;
    }

    /**
     * Releases any previous player first, so only one plays. prepare is synchronous and blocks the
     * calling thread. Only IOException is caught; it releases the player and clears the field.
     */
    public void playAudioUrl(String url) {
        if(mediaPlayer != null) {
            mediaPlayer.release();
        }
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(HttpTransaction.localUrl(url));
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch(IOException ignore) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

}
