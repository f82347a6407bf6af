/*
 * Keeps the app's list of teams in memory and mirrors each one as a JSON file named by its UUID in
 * the teams data directory, loaded once when the singleton is created. Joining, creating,
 * resigning and license-gated periodic refreshes run network transactions whose completion
 * callbacks update the list, the files, TargetManager's team targets and registered listeners.
 * Incoming push data either hands a chat message to its team or starts a single-team fetch when
 * the announced version is newer. Team-supplied map tags and login values are copied into
 * Settings, and a single microphone recording at a time is managed for sending to a team.
 */
package fi.brinotra.bbark.team;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.MediaRecorder;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonParseException;

import fi.brinotra.bbark.App;
import fi.brinotra.bbark.R;
import fi.brinotra.bbark.license.LicenseManager;
import fi.brinotra.bbark.main.MainActivity;
import fi.brinotra.bbark.map.MapManager;
import fi.brinotra.bbark.network.SimpleResult;
import fi.brinotra.bbark.network.wahi.CreateTeamTransaction;
import fi.brinotra.bbark.network.wahi.FetchTeamTransaction;
import fi.brinotra.bbark.network.wahi.JoinTeamTransaction;
import fi.brinotra.bbark.network.wahi.QueryLicenseTeamsTransaction;
import fi.brinotra.bbark.network.wahi.RemoveTeamMemberTransaction;
import fi.brinotra.bbark.target.TargetManager;
import fi.brinotra.bbark.util.FileStorage;
import fi.brinotra.bbark.util.ListenerList;
import fi.brinotra.bbark.util.Settings;
import fi.brinotra.bbark.util.Util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Singleton that registers itself as a LicenseManager listener, so license changes drive team
 * refreshes or clear the whole team list.
 */
public class TeamsManager implements LicenseManager.Listener {

    /**
     * onTeamsChanged fires after the team list or a team's data is replaced;
     * onVoiceRecordingCompleted gets true only from voiceRecordingSend, and false on a failed
     * start or a cancel.
     */
    public interface Listener {
        void onTeamsChanged();

        void onVoiceRecordingCompleted(boolean saved);
    }

    /**
     * Receives the new team, or null when the transaction returned nothing or a team whose status
     * is non-null.
     */
    public interface NewTeamListener {
        void onComplete(Team team);
    }

    /**
     * A refreshTeams call within 10 s of the last query sends nothing and only makes sure a
     * deferred refresh is scheduled.
     */
    private static final long MIN_REFRESH_TIME = 10000L;
    /**
     * Delay in milliseconds (10 minutes) for the periodic refresh scheduled after each query, and
     * for the deferred refresh set up by a throttled call.
     */
    private static final long MAX_REFRESH_TIME = 600000L;

    private static final String TAG = "TeamMgr";

    /**
     * Values of the "type" entry in push message data, matched in messageReceived.
     */
    private static final String MESSAGE_UPDATE = "UPDATE";
    private static final String MESSAGE_CHAT = "CHAT";
    /**
     * One fixed ID, so each chat notification replaces the previous one and
     * setChatNotifications(false) can cancel it.
     */
    private static final int CHAT_NOTIFICATION_ID = 11;

    /**
     * In milliseconds; caps both the recorder's duration and the value getVoiceRecordingProgress
     * reports.
     */
    public static final int MAX_VOICE_LENGTH = 10000;

    private static TeamsManager instance;
    private static final Object ilock = new Object();

    /**
     * Time the last full query was sent; null until the first, which marks that query as initial.
     */
    private Date lastRefresh = null;
    /**
     * At most one pending scheduled refresh; the scheduled task clears this itself before calling
     * refreshTeams, so the call is not blocked by its own entry.
     */
    ScheduledFuture fetchSchedule = null;
    private ArrayList<Team> teams = new ArrayList<>();
    /**
     * True while a full query is in flight; refreshTeams and refreshTeam return early while it is
     * set.
     */
    boolean refreshing = false;
    private ListenerList<Listener> listeners = new ListenerList<>();

    /**
     * Nesting counter: chat notifications show only at zero, e.g. off, off, on leaves it at 1 and
     * still blocked.
     */
    private int chatNotificationsBlock = 0;

    private File configDir;

    /**
     * Recording state: target team, recorder, output file and start time; voiceRecFor is set only
     * once recording has actually started.
     */
    Team voiceRecFor = null;
    MediaRecorder voiceRec = null;
    File voiceFile = null;
    long voiceStart;

    /**
     * Lazily creates the single instance under ilock, so concurrent first calls cannot create two.
     */
    public static TeamsManager getInstance() {
        synchronized (ilock) {
            if (instance == null) instance = new TeamsManager();
            return instance;
        }
    }

    /**
     * Loads every regular file in the teams directory as a Team; subdirectories are skipped, and a
     * file that fails to parse or lacks a UUID or name is deleted.
     */
    private TeamsManager() {
        configDir = FileStorage.getTeamsDataDirectory(App.getInstance());
        File[] tfiles = configDir.listFiles();
        for (File f: tfiles) {
            if (f.isFile()) {
                Team t = null;
                try {
                    FileReader fr = null;
                    try {
                        fr = new FileReader(f);
                        t = Util.getGson().fromJson(new BufferedReader(fr), Team.class);
                    } catch (JsonParseException e) {
                        Log.w(TAG, "Failed to read " + f.getAbsolutePath() + ": " + e);
                    } finally {
                        if (fr != null) {
                            try {
                                fr.close();
                            } catch (IOException e) {
                                // unlikely
                            }
                        }
                    }
                } catch (FileNotFoundException e) {
                    // does not occur
                }
                // A parse failure leaves t null, so unreadable files end up in the delete branch
                // too.
                if (t != null && t.getUUID() != null && t.getName() != null) {
                    Log.i(TAG, "Read team " + t.getName());
                    teams.add(t);
                } else {
                    f.delete();
                }
            }
        }
        // Registered only after loading, so license callbacks work on the teams already read from
        // disk.
        LicenseManager.getInstance().addListener(this);
    }

    /**
     * Writes the team info file.
     */
    void writeTeamFile(Team team) {
        // Overwrites the file named after the team's UUID, the same name deleteTeamFile and the
        // constructor use; a failed write is only logged, so memory and disk can differ until the
        // next write.
        BufferedWriter bw = null;
        try {
            try {
                bw = new BufferedWriter(new FileWriter(new File(configDir, team.getUUID().toString() + ".json")));
                Util.getGson().toJson(team, bw);
                Log.v(TAG, "writeTarget: written team " + team.getName());
            } catch (IOException e) {
                Log.w(TAG, "writeTarget: unable to create file for team " + team.getName());
            }
        } finally {
            if (bw != null) {
                try {
                    bw.close();
                } catch (IOException e) {
                    // not much to do
                }
            }
        }
    }

    /**
     * Deletes the team info file.
     */
    private void deleteTeamFile(Team team) {
        File f = new File(configDir, team.getUUID().toString() + ".json");
        f.delete();
    }

    public void addListener(Listener l) {
        listeners.add(l);
    }

    public void removeListener(Listener l) {
        listeners.remove(l);
    }

    /**
     * Read-only view backed by the live list, so callers see later additions and removals.
     */
    public List<Team> getTeams() {
        return Collections.unmodifiableList(teams);
    }

    /**
     * Linear search by UUID; null when no loaded team matches.
     */
    public Team getTeam(UUID uuid) {
        for (Team t: teams) {
            if (t.getUUID().equals(uuid)) return t;
        }
        return null;
    }

    /**
     * On success the team is added, saved, starts its first message refresh, feeds the targets,
     * notifies listeners and syncs shared maps before the caller's listener gets it; a non-null
     * status counts as failure.
     */
    public void joinTeam(final String name, final String password, final NewTeamListener listener) {
        new JoinTeamTransaction(name, password) {
            @Override
            protected void onPostExecute(final Team t) {
                if (t != null && t.getStatus() == null) {
                    teams.add(t);
                    writeTeamFile(t);
                    t.initialMessageRefresh();
                    TargetManager.getInstance().updateTeamTargets(teams);
                    listeners.call(new ListenerList.Notify<TeamsManager.Listener>() {
                        @Override
                        public void fn(TeamsManager.Listener l) {
                            l.onTeamsChanged();
                        }
                    });
                    if (syncSharedMaps(t)) {
                        MapManager.getInstance().refreshMaps(null);
                    }
                    if (listener != null) listener.onComplete(t);
                } else {
                    if (listener != null) listener.onComplete(null);
                }
            }
        }.execute();
    }

    /**
     * Unlike joinTeam, success only adds, saves and notifies; no message refresh, target update or
     * map sync is done here.
     */
    public void createTeam(String name, String password, final NewTeamListener listener) {
        new CreateTeamTransaction(name, password) {
            @Override
            protected void onPostExecute(final Team t) {
                if (t != null && t.getStatus() == null) {
                    teams.add(t);
                    writeTeamFile(t);
                    listeners.call(new ListenerList.Notify<TeamsManager.Listener>() {
                        @Override
                        public void fn(TeamsManager.Listener l) {
                            l.onTeamsChanged();
                        }
                    });
                    if (listener != null) listener.onComplete(t);
                } else {
                    if (listener != null) listener.onComplete(null);
                }
            }
        }.execute();
    }

    /**
     * Only a successful result removes the team, its file and its targets; on failure nothing
     * changes and no listener is told.
     */
    public void resignFrom(final Team t) {
        new RemoveTeamMemberTransaction(t, null) {
            @Override
            protected void onPostExecute(SimpleResult result) {
                if (result != null && result.isSuccessful()) {
                    teams.remove(t);
                    deleteTeamFile(t);
                    TargetManager.getInstance().updateTeamTargets(teams);
                    listeners.call(new ListenerList.Notify<TeamsManager.Listener>() {
                        @Override
                        public void fn(TeamsManager.Listener l) {
                            l.onTeamsChanged();
                        }
                    });
                }
            }
        }.execute();
    }

    /**
     * Valid license: refresh. Absent license: an empty update removes every team and its file.
     * Present but invalid: nothing happens.
     */
    @Override
    public void onLicenseChanged(boolean present, boolean valid) {
        if (valid) {
            refreshTeams();
        } else if (!present) {
            teamsUpdated(new ArrayList<Team>(), true);
        }
    }

    /**
     * Re-applies the current license state, so it refreshes only when the license is valid.
     */
    public void refresh() {
        LicenseManager lm = LicenseManager.getInstance();
        onLicenseChanged(lm.isLicensePresent(), lm.isLicenseValid());
    }

    /**
     * Throttled full refresh: e.g. a call 4 s after the last query sends nothing and only
     * schedules a deferred refresh if none is pending; otherwise the pending one is cancelled and
     * a new query sent.
     */
    final void refreshTeams() {
        if (refreshing) return;
        Date now = new Date();
        if (lastRefresh != null && now.getTime() - lastRefresh.getTime() < MIN_REFRESH_TIME) {
            if (fetchSchedule == null) {
                fetchSchedule = App.getInstance().getThreadPoolExecutor().schedule(new Callable() {
                    @Override
                    public Object call() throws Exception {
                        // The scheduled task posts the work through App.runOnUiThread, so
                        // fetchSchedule and refreshTeams are handled there rather than on the
                        // executor thread.
                        App.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                fetchSchedule = null;
                                refreshTeams();
                            }
                        });
                        return null;
                    }
                }, MAX_REFRESH_TIME, TimeUnit.MILLISECONDS);
            }
            return;
        }
        // Read before lastRefresh is overwritten; only the first query of the instance's life is
        // initial.
        final boolean initial = lastRefresh == null;
        lastRefresh = now;
        if (fetchSchedule != null) {
            // cancel(false) does not interrupt a task already running; such a task still clears
            // fetchSchedule and calls refreshTeams, which the throttle then handles.
            fetchSchedule.cancel(false);
            fetchSchedule = null;
        }
        refreshing = true;
        // The initial query passes null instead of the current list.
        new QueryLicenseTeamsTransaction(initial ? null : teams) {
            @Override
            protected void onPostExecute(ArrayList<Team> x) {
                refreshing = false;
                // If the license stopped being valid while the query ran, the result is dropped
                // and no further refresh is scheduled.
                if (!LicenseManager.getInstance().isLicenseValid()) return;
                
                // A null result leaves the list unchanged, but each team still gets refreshAtEnd
                // and the next periodic refresh is still scheduled.
                if (x != null) teamsUpdated(x, initial);
                for (Team t: getTeams()) {
                    t.refreshAtEnd();
                }
                fetchSchedule = App.getInstance().getThreadPoolExecutor().schedule(new Callable() {
                    @Override
                    public Object call() throws Exception {
                        App.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                fetchSchedule = null;
                                refreshTeams();
                            }
                        });
                        return null;
                    }
                }, MAX_REFRESH_TIME, TimeUnit.MILLISECONDS);
            }
        }.execute();
    }

    /**
     * Single-team fetch, skipped while a full query runs; the result is applied only if the team
     * is still in the list, so a team resigned meanwhile stays gone.
     */
    private void refreshTeam(final Team team) {
        if (refreshing) return;
        new FetchTeamTransaction(team.getUUID()) {
            @Override
            protected void onPostExecute(Team newTeam) {
                if (newTeam != null && teams.contains(team)) {
                    team.update(newTeam);
                    writeTeamFile(team);
                    // Targets are updated with the fetched copy, after its data has been merged
                    // into the stored team.
                    TargetManager.getInstance().updateTeamTargets(newTeam);
                    if (syncSharedMaps(team)) {
                        MapManager.getInstance().refreshMaps(null);
                    }
                }
            }
        }.execute();
    }

    /**
     * Merges a server list by UUID. Example: local A v3 and B, incoming A v4 and C: A is updated
     * and saved, B and its file are removed, C is added. The parameter teams shadows the field.
     */
    final void teamsUpdated(ArrayList<Team> teams, boolean initial) {
        boolean refreshMaps = false;
        for (Iterator<Team> it = this.teams.iterator(); it.hasNext(); ) {
            Team t = it.next();
            boolean found = false;
            for (Team t2: teams) {
                if (t2.getUUID().equals(t.getUUID())) {
                    found = true;
                    // An initial update overwrites even at equal version, so data from disk is
                    // replaced by the server's on first load.
                    if (initial || t2.getVersion() > t.getVersion()) {
                        t.update(t2);
                        writeTeamFile(t);
                        t.initialMessageRefresh();
                        if (syncSharedMaps(t)) refreshMaps = true;
                    } else {
                        // setNoChanges is called on the incoming copy, not on the stored team.
                        t2.setNoChanges();
                    }
                    break;
                }
            }
            if (!found) {
                deleteTeamFile(t);
                // Removed through the iterator, since the list is being iterated.
                it.remove();
            }
        }
        for (Team t: teams) {
            boolean found = false;
            for (Team t2: this.teams) {
                if (t2.getUUID().equals(t.getUUID())) {
                    found = true;
                    break;
                }
            }
            // A team new to the local list is taken as the incoming object itself.
            if (!found) {
                this.teams.add(t);
                writeTeamFile(t);
                t.initialMessageRefresh();
                if (syncSharedMaps(t)) refreshMaps = true;
            }
        }
        // Targets get the incoming list, not this.teams.
        TargetManager.getInstance().updateTeamTargets(teams);
        listeners.call(new ListenerList.Notify<TeamsManager.Listener>() {
            @Override
            public void fn(TeamsManager.Listener l) {
                l.onTeamsChanged();
            }
        });
        // Maps are refreshed at most once, after all teams are merged.
        if (refreshMaps) MapManager.getInstance().refreshMaps(null);
    }

    /**
     * Process the FCM message.
     * @param team The team the message is for.
     * @param data The data parts of the message
     * @param msg The notification part of the message
     */
    public void messageReceived(Team team, Map<String, String> data, RemoteMessage.Notification msg) {
        // Chat data goes to the team with a flag telling whether notifications are unblocked; an
        // update message triggers a fetch only when its version is newer than the stored one.
        String whatmsg = data.get("type");
        switch (whatmsg) {
        case MESSAGE_CHAT:
            team.notifyChatMessage(data, chatNotificationsBlock == 0);
            break;
        case MESSAGE_UPDATE:
            String versionString = data.get("version");
            try {
                // A missing version becomes -1, so a fetch follows only if the stored version is
                // below that.
                int version = versionString == null ? -1 : Integer.parseInt(versionString);
                Log.d(TAG, "Update notification for team " + team.getName() + ": new version " + version +
                        ", old " + team.getVersion());
                if (team.getVersion() < version) {
                    refreshTeam(team);
                }
            } catch (NumberFormatException e) {
                // shouldn't occur
                break;
            }
        }
    }

    /**
     * Create and show the notification for the chat message.
     */
    private void showMessageNotification(Team team, String title, String msg, Team.Message message) {
        // The intent carries the team UUID and message ID; its action follows the message type,
        // and an unknown type leaves no action.
        Intent i = new Intent(App.getInstance(), MainActivity.class);
        i.putExtra("team", team.getUUID().toString());
        i.putExtra("message", message.getId());
        if (message.getType().equals("text")) i.setAction("CHAT_MESSAGE");
        else if (message.getType().equals("drawing")) i.setAction("CHAT_DRAWING");
        else if (message.getType().equals("voice")) i.setAction("CHAT_VOICE");

        Notification.Builder builder;
        // On O and later the builder is made for one channel, then setChannelId below switches it
        // to the silent channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(App.getInstance(), "bbark_notification");
        } else {
            builder = new Notification.Builder(App.getInstance());
        }
        // Request code 0 with FLAG_UPDATE_CURRENT means the one pending intent is reused with the
        // latest message's extras.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) flags |= PendingIntent.FLAG_IMMUTABLE;
        builder.setContentTitle(title)
                .setContentText(msg)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentIntent(PendingIntent.getActivity(App.getInstance(), 0, i, flags));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setCategory(Notification.CATEGORY_MESSAGE);
            builder.setColor(ContextCompat.getColor(App.getInstance(), R.color.colorAccent));
            // No sound here; playMessageNotificationSound plays it separately.
            builder.setSound(null);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId("bbark_silent_notification");
        }
        ((NotificationManager) App.getInstance().getSystemService(Context.NOTIFICATION_SERVICE))
                .notify(CHAT_NOTIFICATION_ID, builder.build());
    }

    /**
     * Nothing is shown while blocked or when the app is not in the foreground, or for an unknown
     * type; text is cut, e.g. 150 characters become the first 100 plus an ellipsis.
     */
    public void showMessageNotification(Team team, Team.Message message) {
        if (chatNotificationsBlock != 0) return;
        if (!App.getInstance().isOnForeground()) return;
        if ("drawing".equals(message.getType())) {
            showMessageNotification(team, team.getName(),
                    App.getInstance().getString(R.string.firebase_body_drawing, message.getFrom()),
                    message);
        } else if ("voice".equals(message.getType())) {
            showMessageNotification(team, team.getName(),
                    App.getInstance().getString(R.string.firebase_body_voice, message.getFrom()),
                    message);
        } else if ("text".equals(message.getType())) {
            String m = message.getText();
            if (m.length() > 100) m = m.substring(0, 100) + "\u2026";
            showMessageNotification(team, team.getName(),
                    "[" + message.getFrom() + "] " + m, message);
        }
    }

    /**
     * Plays sound for the message notification if possible.
     */
    public void playMessageNotificationSound() {
        // Either the default notification URI or its ringtone may be null, and then nothing plays.
        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        if (notification != null) {
            Ringtone r = RingtoneManager.getRingtone(App.getInstance(), notification);
            if (r != null)
                r.play();
        }
    }

    /**
     * App is visible.
     */
    public void onStart() {
        // Refreshes on becoming visible only when the license is valid.
        if (LicenseManager.getInstance().isLicenseValid()) {
            refreshTeams();
        }
    }

    /**
     * App is now hidden or being quit.
     */
    public void onStop() {
        // Stops periodic refreshes; an in-flight query still reschedules one when it completes.
        if (fetchSchedule != null) {
            fetchSchedule.cancel(false);
            fetchSchedule = null;
        }
    }

    /**
     * Calls must pair: each false increments the block and cancels the shown notification, each
     * true decrements it.
     */
    public void setChatNotifications(boolean on) {
        if (on) {
            --chatNotificationsBlock;
        } else {
            ++chatNotificationsBlock;
            ((NotificationManager)App.getInstance().getSystemService(Context.NOTIFICATION_SERVICE))
                    .cancel(CHAT_NOTIFICATION_ID);
        }
    }

    /**
     * Adds the team's map tags missing from omaRiistaTags, and copies the team's login pair only
     * when the local login or password is empty, recording the team's UUID in reviiriFromTeam.
     * Returns true when any setting changed, so callers refresh maps. Existing local credentials
     * are never overwritten.
     */
    private boolean syncSharedMaps(Team team) {
        boolean ret = false;
        List<String> oraMaps = team.getOmaRiistaMaps();
        if (oraMaps != null && !oraMaps.isEmpty()) {
            Set<String> tagset = Settings.getInstance().omaRiistaTags.get();
            if (tagset == null) tagset = new HashSet<>();
            boolean changed = false;
            for (String tag: oraMaps) {
                if (!tagset.contains(tag)) {
                    tagset.add(tag);
                    changed = true;
                }
            }
            if (changed) {
                Settings.getInstance().omaRiistaTags.set(tagset);
                ret = true;
            }
        }
        String reviiriUserid = team.getReviiriUserid();
        String reviiriPassword = team.getReviiriPassword();
        if (reviiriUserid != null && !reviiriUserid.isEmpty()
                && reviiriPassword != null && !reviiriPassword.isEmpty()) {
            String currentReviiriUserid = Settings.getInstance().reviiriLogin.get();
            String currentReviiriPassword = Settings.getInstance().reviiriPassword.get();
            if (currentReviiriUserid == null || currentReviiriUserid.isEmpty()
                    || currentReviiriPassword == null || currentReviiriPassword.isEmpty()) {
                Settings.getInstance().reviiriLogin.set(reviiriUserid);
                Settings.getInstance().reviiriPassword.set(reviiriPassword);
                Settings.getInstance().reviiriFromTeam.set(team.getUUID().toString());
                ret = true;
            }
        }
        return ret;
    }

    /**
     * True if at least one loaded team has speech on.
     */
    public boolean anySpeechTeams() {
        for (Team t: teams) if (t.isSpeechOn()) return true;
        return false;
    }

    /**
     * Sets up a mono AMR narrowband recorder writing to a temp file in the cache directory, capped
     * at MAX_VOICE_LENGTH.
     */
    public void voiceRecordingStart(Team t) {
        voiceRec = new MediaRecorder();
        voiceRec.setAudioSource(MediaRecorder.AudioSource.MIC);
        voiceRec.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
        voiceRec.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        voiceRec.setAudioChannels(1);
        voiceRec.setAudioSamplingRate(16000);
        voiceRec.setMaxDuration(MAX_VOICE_LENGTH);
        try {
            voiceFile = File.createTempFile("voice", "amr", App.getInstance().getCacheDir());
            voiceRec.setOutputFile(voiceFile.getPath());
            voiceRec.prepare();
        } catch (IOException e) {
            // A failed prepare releases the recorder, clears state and reports false, so
            // isVoiceRecordingOn stays false.
            voiceRec.release();
            voiceRec = null;
            voiceFile = null;
            listeners.call(new ListenerList.Notify<Listener>() {
                @Override
                public void fn(Listener listener) {
                    listener.onVoiceRecordingCompleted(false);
                }
            });
            return;
        }
        try {
            voiceRec.start();
        } catch (RuntimeException e) {
            // start throws RuntimeException on failure, handled like a failed prepare.
            voiceRec.release();
            voiceRec = null;
            voiceFile = null;
            listeners.call(new ListenerList.Notify<Listener>() {
                @Override
                public void fn(Listener listener) {
                    listener.onVoiceRecordingCompleted(false);
                }
            });
            return;
        }
        // Start time for getVoiceRecordingProgress; voiceRecFor is set last, marking the recording
        // as running.
        voiceStart = SystemClock.elapsedRealtime();
        voiceRecFor = t;
    }

    /**
     * No-op when nothing is recording; otherwise stops, releases and hands the file to the target
     * team, then clears state and reports true.
     */
    public void voiceRecordingSend() {
        if (voiceRec == null) return;
        voiceRec.stop();
        voiceRec.release();
        voiceRec = null;
        Log.i(TAG, "Recorded " + voiceFile.length() + " bytes of audio");
        voiceRecFor.sendVoice(voiceFile);
        voiceFile = null;
        voiceRecFor = null;
        listeners.call(new ListenerList.Notify<Listener>() {
            @Override
            public void fn(Listener listener) {
                listener.onVoiceRecordingCompleted(true);
            }
        });
    }

    /**
     * Copies the stream to a temp file in 4096-byte chunks, then sends it to the team named by the
     * teamForWatchVoice setting; on a write error the file is deleted.
     */
    public void voiceRecordingSendDefault(InputStream is) {
        File f = null;
        byte[] tbuf = new byte[4096];
        FileOutputStream fos = null;
        try {
            f = File.createTempFile("voice", "amr", App.getInstance().getCacheDir());
            fos = new FileOutputStream(f);
            try {
                for(;;) {
                    int n = is.read(tbuf);
                    // read returns -1 at end of stream; 0 is treated as the end too, and
                    // EOFException exits the loop.
                    if (n <= 0) throw new EOFException();
                    fos.write(tbuf, 0, n);
                }
            } catch (EOFException e) {
                // end of input
            }
        } catch (IOException e) {
            Log.w(TAG, "Error writing voice file: " + e);
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e2) { }
            }
            if (f != null) f.delete();
            return;
        }
        try {
            fos.close();
        } catch (IOException e) { }
        Team t = null;
        String teamId = Settings.getInstance().teamForWatchVoice.get();
        // Null, empty or "NONE" means no team, and a UUID with no loaded team makes getTeam return
        // null; either way the file is deleted.
        if (teamId != null && !teamId.isEmpty() && !teamId.equals("NONE"))
            t = getTeam(UUID.fromString(teamId));
        if (t != null) t.sendVoice(f); else f.delete();
    }

    /**
     * Stops and discards the recording and its file, reporting false to listeners.
     */
    public void voiceRecordingCancel() {
        if (voiceRec == null) return;
        voiceRec.stop();
        voiceRec.release();
        voiceRec = null;
        voiceFile.delete();
        voiceFile = null;
        voiceRecFor = null;
        listeners.call(new ListenerList.Notify<Listener>() {
            @Override
            public void fn(Listener listener) {
                listener.onVoiceRecordingCompleted(false);
            }
        });
    }

    public boolean isVoiceRecordingOn() {
        return voiceRecFor != null;
    }

    /**
     * Elapsed milliseconds since start, clamped: 12,000 ms gives 10,000; only meaningful while
     * recording, as voiceStart keeps its last value.
     */
    public int getVoiceRecordingProgress() {
        long t = SystemClock.elapsedRealtime() - voiceStart;
        if (t > MAX_VOICE_LENGTH) return MAX_VOICE_LENGTH;
        return (int) t;
    }

    /**
     * Returns 0 when no recorder exists.
     */
    public int getVoiceRecordingAmplitude() {
        return voiceRec != null ? voiceRec.getMaxAmplitude() : 0;
    }
}
