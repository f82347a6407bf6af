package fi.brinotra.bbark.main;
import android.animation.ValueAnimator;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PointF;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import androidx.collection.LongSparseArray;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.RecyclerView;

import fi.brinotra.bbark.App;
import fi.brinotra.bbark.R;
import fi.brinotra.bbark.license.LicenseManager;
import fi.brinotra.bbark.map.MapLayerChooserDialog;
import fi.brinotra.bbark.map.MapManager;
import fi.brinotra.bbark.map.MapMeasureLine;
import fi.brinotra.bbark.map.MapSource;
import fi.brinotra.bbark.sensor.Compass;
import fi.brinotra.bbark.target.MobileTarget;
import fi.brinotra.bbark.target.TargetBase;
import fi.brinotra.bbark.target.TargetManager;
import fi.brinotra.bbark.team.Team;
import fi.brinotra.bbark.team.TeamsManager;
import fi.brinotra.bbark.util.BBarkActivity;
import fi.brinotra.bbark.util.Settings;
import fi.brinotra.bbark.util.Util;
import fi.brinotra.bbark.widget.CurrentCoordinateView;
import fi.brinotra.bbark.widget.MainLayout;
import fi.brinotra.bbark.widget.MapScaleView;
import fi.brinotra.mapview.GeoCoordinate;
import fi.brinotra.mapview.Map;
import fi.brinotra.mapview.MapElement;
import fi.brinotra.mapview.TileSource;
import fi.brinotra.tilecache.LocalTileCache;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.UUID;
import java.util.concurrent.ScheduledFuture;
import java.util.regex.Pattern;

public class MainActivity extends BBarkActivity
    implements MapManager.Listener, Settings.Listener, LicenseManager.Listener,
    Map.Listener, Compass.Listener,
    TargetManager.OnInitializationDoneListener, TargetManager.TargetsListener,
    LineAreaBar.Listener,
    LocalTileCache.TileCacheEventListener,
    MapLayerChooserDialog.Listener,
    TeamsManager.Listener, TeamChatDialog.Listener
{
    private static final String TAG = "bbark/Main";

    private static final int ACTIVITY_LICENSE = 1;
    private static final int ACTIVITY_GPS_CONFIG = 2;
    private static final int ACTIVITY_TARGET_LIST = 3;
    private static final int ACTIVITY_TARGET_DETAILS = 4;
    private static final int ACTIVITY_NEW_TARGET = 5;

    private static final int PERMISSION_QUERY_LOCATION = 2;
    private static final int PERMISSION_QUERY_RECORDING = 4;

    /**
     * The flags are distinct bits (1 and 2), so one card can carry both.
     */
    private static final int CARD_FLAG_HTML = 1;
    private static final int CARD_FLAG_SETTINGS = 2;

    // Crosshair fade states.
    private static final int CH_OUT = 0;
    private static final int CH_FADING_IN = 1;
    private static final int CH_IN = 2;
    private static final int CH_FADING_OUT = 3;

    private static final int DRAWING_EXPIRY_TIME = 60;

    static final int GPS_NOTIFICATION_ID = 1;

    /**
     * Interval in milliseconds: 15 000 ms, or 15 s.
     */
    private static final int MAP_STATE_SAVE_FREQUENCY = 1000 * 15;

    /**
     * Delay in milliseconds: 2 000 ms, or 2 s.
     */
    private static final int HINT_DELAY = 1000 * 2;

    private static final float MEASUREMENT_LINE_WIDTH = Util.dpToPx(1.0f);

    private static final float LINE_MARKER_WIDTH = Util.dpToPx(2.5f);

    private static final int CENTER_TARGET_MIN_Z = 10;
    private static final int CENTER_TARGET_PREFERRED_Z = 15;

    private static final int TARGET_SIZE_NETURAL_Z = 16;

    /**
     * Each size step scales by the fourth root of two (about 1.189), so four steps exactly double
     * or halve a target's size.
     */
    private static final double TARGET_SIZE_ADJUST_FACTOR = Math.pow(2.0, 1.0/4);

    /**
     * Accepts "major.minor.patch" with any suffix; for example "2.10.3-beta" gives groups 2, 10
     * and 3.
     */
    private static final Pattern versionPattern = Pattern.compile("^(\\d+)\\.(\\d+)\\.(\\d+).*$");

    private static HelpCard[] cardsInitialUpgraded = {
        new HelpCard("b-bark.png", R.string.card_upgrade_welcome, 0),
        new HelpCard("dev-list-arrows.jpg", R.string.card_initial_drawers, 0),
        new HelpCard(R.string.card_initial_easy_mode, 0),
    };

    private static HelpCard[] cardsInitialFresh = {
        new HelpCard("b-bark.png", R.string.card_fresh_welcome, 0),
        new HelpCard("dev-list-arrows.jpg", R.string.card_initial_drawers, 0),
        new HelpCard(R.string.card_initial_easy_mode, 0),
    };

    private static HelpCard[] cardsFullMode = {
        new HelpCard("dragging-bark-vision.jpg", R.string.card_full_mode_customize, 0),
        new HelpCard("gesture-rotate.jpg", R.string.card_full_mode_gestures, 0),
        new HelpCard("isoniemi.jpg", R.string.card_full_mode_private_maps, 0),
    };

    private static HelpCard[] cardsTargetInfoBar = {
        new HelpCard("swipe-infobar.jpg", R.string.card_infobar_swipe, 0),
    };

    private static HelpCard[] cardsSafety = {
        new HelpCard("bbark-safety.jpg", R.string.card_safety,
                CARD_FLAG_SETTINGS),
    };

    private final Settings settings = Settings.getInstance();

    private CoordinatorLayout coordLayout;
    private MainLayout mainLayout;
    private View crosshair, trash;
    private MapElement drawing, drawingShadow;
    private MapScaleView scale;
    private CurrentCoordinateView coordinateView;
    private View infoCards;
    private TargetInfoBar infoBar;
    private TimelineBar timelineBar;
    private LineAreaBar lineAreaBar;
    private ChatDrawingBar chatDrawingBar;
    private TargetPane targetPane;
    private boolean targetPaneHandover;
    private Map map;
    private Compass compass;
    private int colorForeground, colorDisabled;
    private boolean userExit = false, isDestroyed = false;
    MainMenu mainMenu;
    MainMenuGroup chatGroup;
    MainMenuGroup infoGroup;
    MapViewFunction cycle;
    MobileTarget cycleNext;
    private MapViewFunction dbCompass;
    private MapViewFunction dbMapNorth;
    private DrawingSensor drawingSensor;
    private ScheduledFuture saveStateSchedule;
    private boolean voiceDialogShowing;
    private Team voicePendingTeam;
    private LinkedList<Runnable> pendingUIOperations = new LinkedList<>();
    private BroadcastReceiver screenReceiver = null;
    private boolean autoCenterToMe = false, autoMapPending = false;
    private long centerToMessage = -1, playVoiceMessage = -1;
    private String openChat = null;
    private Notification notification = null;
    private Intent fgService = null;
    private boolean positionShareOn = false;
    private String positionShareTitle = null;
    private int hintGuard = 1, hintTicket = 1;
    private ActiveSource currentBaseSource = null;
    private HashMap<String, Pair<ActiveSource, TileSource>> currentAddedSources = new HashMap<>();
    MapMeasureLine newLineArea;
    Team newLineAreaTeam;
    private MapMeasureLine twoFingerMeasure = null;
    private boolean currentlyRunning;
    private boolean bubblesVisible = false;
    final PointF[] scalePoints = {new PointF(), new PointF()};
    private boolean recommendRequested = false;
    private GeoCoordinate pendingRecommend = null;
    private OnSwitchedMapListener pendingRecListener = null;
    private HashMap<TargetBase, TargetVisual> targets = new HashMap<>();
    private TargetBase selectedTarget = null;
    private boolean followSelected = false;
    private boolean focusWaitsCloudSync = false;
    private boolean okToUpdateGpsStatus = false;
    private SparseArray<MapViewFunction> draggables = new SparseArray<>();
    private boolean cardsListenerSet = false;
    private HelpCard[] cardsContent = null;
    HashMap<String, Integer> mapToId = new HashMap<>();
    /**
     * The crosshair starts fully shown, not faded out.
     */
    private int chState = CH_IN;
    private ScheduledFuture<Void> chHide = null;
    private int chHideTicket = 0;
    private MapMeasureLine measureLine = null;
    private ValueAnimator measureAnim = null;
    HashMap<UUID, Integer> teamChatDraggables = new HashMap<>();
    HashMap<UUID, Integer> teamDrawDraggables = new HashMap<>();
    HashMap<UUID, Integer> teamVoiceDraggables = new HashMap<>();
    /**
     * Only check changes matter here: they refresh which draggables are shown. Enabled and
     * visibility changes are deliberately ignored.
     */
    MapViewFunction.StateListener teamChatListener = new MapViewFunction.StateListener() {
        @Override
        public void onCheckedChanged(MapViewFunction function, boolean checked) {
            updateVisibleDraggables();
        }

        @Override
        public void onEnabledChanged(MapViewFunction function, boolean enabled) { }

        @Override
        public void onViewVisibleChanged(MapViewFunction function, boolean visible) { }
    };
    private String drawingTarget = null;
    private PointF drawingPrevious = new PointF();
    private LongSparseArray<TeamDrawingVisual> drawingVisuals = new LongSparseArray<>();
    private boolean migrating = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The launch extras are logged before super.onCreate, so they are recorded even if later
        // setup fails. A null value is logged as "(null)" and does not throw.
        Log.i(TAG, "MainActivity.onCreate - extras:");
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            Log.i(TAG, "(null)");
        } else {
            for(String key: extras.keySet()) {
                Object obj = extras.get(key);
                String description = "(null)";
                if(obj != null) description = obj.toString();
                Log.i(TAG, "" + key + " = " + description);
            }
        }
        Log.i(TAG, "those were the extras, my friend, we thought they'd never end");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setupTranslucentBars();

        colorForeground = ContextCompat.getColor(this, R.color.colorForeground);
        colorDisabled = ContextCompat.getColor(this, R.color.colorDisabled);

        // The logo grows by the status bar height and is padded down by the same amount. Under the
        // translucent bars its visible part keeps its size and sits below the status bar.
        View logo = findViewById(R.id.bbark_logo);
        ViewGroup.LayoutParams lp = logo.getLayoutParams();
        lp.height += Util.getStatusBarHeight();
        logo.setPadding(0, Util.getStatusBarHeight(), 0, 0);
        logo.requestLayout();

        coordLayout = (CoordinatorLayout) findViewById(R.id.layout_main);
        mainLayout = (MainLayout) findViewById(R.id.drawer_layout);
        crosshair = findViewById(R.id.crosshair);
        trash = findViewById(R.id.trash);
        scale = (MapScaleView) findViewById(R.id.map_scale_view);
        coordinateView = (CurrentCoordinateView) findViewById(R.id.current_coordinate_view);
        infoCards = findViewById(R.id.info_card);
        infoBar = (TargetInfoBar) findViewById(R.id.topbar_target_info);
        timelineBar = (TimelineBar) findViewById(R.id.topbar_timeline);
        lineAreaBar = (LineAreaBar) findViewById(R.id.topbar_line_area);
        chatDrawingBar = (ChatDrawingBar) findViewById(R.id.topbar_chat_drawing);
        map = (Map) findViewById(R.id.map_view);
        map.setAreaFillWorkaround(settings.areaFillWorkaround.get());
        // This needs the map view, so it cannot run before the findViewById calls above.
        restoreMapPosition();

        // Bubbles kept by InfoBubbleManager are redrawn on the new map. Each trash listener
        // captures its own bubble b, so trashing one removes only that entry from the manager.
        for (final InfoBubbleManager.InfoBubble b : InfoBubbleManager.getInstance().getBubbles()) {
            MapInfoBubble bubble = new MapInfoBubble(this, b.getLocation(), true);
            bubble.setText(b.getText());
            bubble.addToMap(map);
            bubble.setBubbleTrashedListener(new MapInfoBubble.OnBubbleTrashedListener() {
                @Override
                public void onBubbleTrashed(MapInfoBubble marker) {
                    InfoBubbleManager.getInstance().removeBubble(b);
                }
            });
        }
        map.addListener(this);
        // Set false here, whatever state an earlier instance left behind.
        currentlyRunning = false;

        createPlayground();

        // When the device has no compass this stays null, so every use must check for null.
        compass = Compass.isAvailable()? Compass.getInstance(): null;

        registerStandardViewFunctions();
        // Called once by hand to bring the rotation-dependent views in line with the restored map
        // state.
        onMapRotate();
        setupDrawer();
        setupMenu();
        setupTargetPane();
        setupMapButtons();
        setupTopBars();

        LocalTileCache.getInstance().addEventListener(this);
        MapManager.getInstance().onStart();
        MapManager.getInstance().addUpdateListener(this);
        LicenseManager.getInstance().addListener(this);
        TargetManager.getInstance().onStart();
        TargetManager.getInstance().addOnInitializationDoneListener(this);
        TeamsManager.getInstance().onStart();

        settings.mapBaseLayer.addListener(this);
        settings.mapAdditionalLayers.addListener(this);
        settings.easyUi.addListener(this);
        settings.draggablesVisible.addListener(this);
        settings.language.addListener(this);
        settings.areaFillWorkaround.addListener(this);
        // Runs after the layer listeners are registered, so a change made during this first pass
        // still reaches them.
        mapsUpdated();

        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        // Screen-off pushes TargetManager to the background and screen-on restarts it. This holds
        // while the activity exists: the receiver is registered here and unregistered in
        // onDestroy.
        screenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                    TargetManager.getInstance().onBackground();
                } else if(intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                    TargetManager.getInstance().onStart();
                }
            }
        };
        registerReceiver(screenReceiver, filter);

        Log.i(TAG, "Created");

        String licenseKey = getIntent().getStringExtra("licensekey");
        if (licenseKey != null) {
            newLicenseKey(licenseKey);
        }

        if ("CHAT_MESSAGE".equals(getIntent().getAction())) {
            openChat = getIntent().getStringExtra("team");
        }

        // The message id may come as a long extra or as a decimal string. -1 means "none", and a
        // string that does not parse also leaves -1.
        if ("CHAT_DRAWING".equals(getIntent().getAction())) {
            centerToMessage = getIntent().getLongExtra("message", -1L);
            if (centerToMessage < 0) {
                String mstr = getIntent().getStringExtra("message");
                if (mstr != null && !mstr.isEmpty()) {
                    try {
                        centerToMessage = Long.parseLong(mstr, 10);
                    } catch (NumberFormatException e) {
                        centerToMessage = -1L;
                    }
                }
            }
        }

        if ("CHAT_VOICE".equals(getIntent().getAction())) {
            Log.d("foo","*********************** IS CHAT_VOICE");
            playVoiceMessage = getIntent().getLongExtra("message", -1L);
            Log.d("foo","*********************** MSG FROM LONG: "+playVoiceMessage);
            if (playVoiceMessage < 0) {
                String mstr = getIntent().getStringExtra("message");
                Log.d("foo","*********************** MSG FROM STRING: "+mstr);

                if (mstr != null && !mstr.isEmpty()) {
                    try {
                        playVoiceMessage = Long.parseLong(mstr, 10);
                        Log.d("foo","*********************** MSG FROM STRING TO LONG: "+playVoiceMessage);

                    } catch (NumberFormatException e) {
                        playVoiceMessage = -1L;
                    }
                }
            }
        }

        // Cleared in onDestroy only when the user exits. A system-initiated destroy leaves the app
        // marked as running.
        App.getInstance().setRunning(true);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.i(TAG, "On New Intent");

        String licenseKey = intent.getStringExtra("licensekey");
        if (licenseKey != null) {
            newLicenseKey(licenseKey);
        }
        // An intent with no "team" extra, or with one that is not a valid UUID, does nothing
        // beyond the license key handling. The same happens for a team that is not known.
        String teamStr = intent.getStringExtra("team");
        if (teamStr != null) {
            UUID teamUUID = null;
            try {
                teamUUID = UUID.fromString(teamStr);
            } catch (Exception ignored) { }
            if (teamUUID != null) {
                Team team = TeamsManager.getInstance().getTeam(teamUUID);
                // As in onCreate, the id is read as a long first and then as a decimal string.
                // Here only ids greater than zero trigger an action.
                long msgId = intent.getLongExtra("message", -1);
                if (msgId < 0) {
                    String mstr = intent.getStringExtra("message");
                    if (mstr != null && !mstr.isEmpty()) {
                        try {
                            msgId = Long.parseLong(mstr, 10);
                        } catch (NumberFormatException e) {
                            msgId = -1;
                        }
                    }
                }
                if (team != null) {
                    if ("CHAT_MESSAGE".equals(intent.getAction())) {
                        openTeamChat(team);
                    }
                    if ("CHAT_DRAWING".equals(intent.getAction())) {
                        if (msgId > 0) {
                            Team.Message m = team.getMessage(msgId);
                            if (m != null)
                                drawingVisualize(team, m, false, false);
                        }
                    }
                    if ("CHAT_VOICE".equals(intent.getAction())) {
                        if (msgId > 0) {
                            Team.Message m = team.getMessage(msgId);
                            if (m != null) {
                                App.getInstance().playAudioUrl(m.getData());
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Set before super.onDestroy, so callbacks that arrive during teardown can already see
        // that the activity is going away.
        isDestroyed = true;
        super.onDestroy();
        // The managers, the GPS notification and the running flag are shut down only when the user
        // exits. On a system destroy they keep running for the next instance.
        if (userExit) {
            App.getInstance().flushUiState();
            MapManager.getInstance().onStop();
            LicenseManager.getInstance().onStop();
            TeamsManager.getInstance().onStop();

            NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
            nm.cancel(GPS_NOTIFICATION_ID);
            notification = null;

            App.getInstance().setRunning(false);

        }
        // The listeners and TargetManager are detached on every destroy, user exit or not. This
        // keeps the singletons from holding onto this activity.
        LocalTileCache.getInstance().removeEventListener(this);
        LicenseManager.getInstance().removeListener(this);
        MapManager.getInstance().removeUpdateListener(this);
        TargetManager.getInstance().removeTargetsListener(this);
        TargetManager.getInstance().onStop();


        clearTargets();
        infoBar.unbindTarget();

        settings.mapBaseLayer.removeListener(this);
        settings.mapAdditionalLayers.removeListener(this);
        settings.easyUi.removeListener(this);
        settings.draggablesVisible.removeListener(this);
        settings.language.removeListener(this);
        settings.areaFillWorkaround.removeListener(this);

        // Must pair with registerReceiver in onCreate. Unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        unregisterReceiver(screenReceiver); screenReceiver = null;

        detachDraggables();

        // Clearing the adapter detaches the drawer list's adapter from this view hierarchy.
        RecyclerView drawerList = (RecyclerView) findViewById(R.id.target_list);
        if (drawerList != null) {
            drawerList.setAdapter(null);
        }

        if (measureLine != null) {
            measureLine.remove();
        }

        Log.i(TAG, "Destroyed " + (userExit? "(user exit)": "(auto)"));
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.i(TAG, "Started");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.i(TAG, "Stopped");
    }

    private interface OnSwitchedMapListener {
        void onMapSwitched();
    }

    /**
     * The generation is read once, when the source is wrapped. gen keeps that value even if the
     * source's generation changes later.
     */
    private static class ActiveSource {
        MapSource source;
        int gen;
        ActiveSource(MapSource source) {
            this.source = source;
            gen = source.getGeneration();
        }
    }

}
