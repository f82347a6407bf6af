/*
 * Hosts the main map screen. It builds the map, its draggable function buttons, the drawer menus,
 * the top bars and the help cards, and keeps them in step with the app-wide managers for maps,
 * targets, licences, teams and settings. Lifecycle callbacks register and unregister this activity
 * as a listener of those managers; onResume drains queued UI work and starts periodic map-state
 * saving, and onPause stops it. Every on-screen function is a MapViewFunction kept in the
 * draggables array by view id, and its position and visibility come from settings for either the
 * easy or the complete UI. Target visuals, measurement lines, team drawings and a counted hint
 * guard, which holds back help cards while dialogs are open, all share the activity's fields.
 */
package fi.brinotra.bbark.main;
import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.collection.LongSparseArray;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import fi.brinotra.bbark.App;
import fi.brinotra.bbark.R;
import fi.brinotra.bbark.barkvision.BarkVisionActivity;
import fi.brinotra.bbark.license.LicenseManager;
import fi.brinotra.bbark.license.LicenseWizardActivity;
import fi.brinotra.bbark.map.DeclinationManager;
import fi.brinotra.bbark.map.MapLayerChooserDialog;
import fi.brinotra.bbark.map.MapManager;
import fi.brinotra.bbark.map.MapMeasureLine;
import fi.brinotra.bbark.map.MapSource;
import fi.brinotra.bbark.map.MapSourceGroup;
import fi.brinotra.bbark.map.MobileTargetTail;
import fi.brinotra.bbark.map.TargetSymbol;
import fi.brinotra.bbark.network.GetLatestAppVersionTransaction;
import fi.brinotra.bbark.network.HttpTransaction;
import fi.brinotra.bbark.network.ResultWithUrl;
import fi.brinotra.bbark.network.cloud.License;
import fi.brinotra.bbark.network.cloud.MarkerData;
import fi.brinotra.bbark.network.tanger.CreateMapLinkTransaction;
import fi.brinotra.bbark.network.tanger.MapInfoRequest;
import fi.brinotra.bbark.network.tanger.MapSearchTransaction;
import fi.brinotra.bbark.network.tanger.RecommendMapTransaction;
import fi.brinotra.bbark.network.wahi.MigrateMarkersTransaction;
import fi.brinotra.bbark.sensor.Compass;
import fi.brinotra.bbark.settings.AboutBBarkFragment;
import fi.brinotra.bbark.settings.LicensePreferencesFragment;
import fi.brinotra.bbark.settings.MapPreferencesFragment;
import fi.brinotra.bbark.settings.SettingsActivity;
import fi.brinotra.bbark.settings.TeamPreferencesFragment;
import fi.brinotra.bbark.target.AreaTarget;
import fi.brinotra.bbark.target.CollarTarget;
import fi.brinotra.bbark.target.MarkerTarget;
import fi.brinotra.bbark.target.MobileTarget;
import fi.brinotra.bbark.target.PathTarget;
import fi.brinotra.bbark.target.TargetBase;
import fi.brinotra.bbark.target.TargetFolder;
import fi.brinotra.bbark.target.TargetGroup;
import fi.brinotra.bbark.target.TargetManager;
import fi.brinotra.bbark.target.TargetStyle;
import fi.brinotra.bbark.target.TargetUpdateListener;
import fi.brinotra.bbark.target.TimeCursor;
import fi.brinotra.bbark.target.TrackDataPoint;
import fi.brinotra.bbark.target.TrackerCollarTarget;
import fi.brinotra.bbark.target.UserTarget;
import fi.brinotra.bbark.targetui.EditTargetActivity;
import fi.brinotra.bbark.targetui.TargetDetailsActivity;
import fi.brinotra.bbark.targetui.TargetListActivity;
import fi.brinotra.bbark.team.Team;
import fi.brinotra.bbark.team.TeamsManager;
import fi.brinotra.bbark.util.BBarkActivity;
import fi.brinotra.bbark.util.NumberFormatter;
import fi.brinotra.bbark.util.Settings;
import fi.brinotra.bbark.util.Snacker;
import fi.brinotra.bbark.util.Util;
import fi.brinotra.bbark.util.WakeUpActivity;
import fi.brinotra.bbark.widget.CurrentCoordinateView;
import fi.brinotra.bbark.widget.DragHelper;
import fi.brinotra.bbark.widget.DraggableDodgeBehavior;
import fi.brinotra.bbark.widget.MainLayout;
import fi.brinotra.bbark.widget.MapScaleView;
import fi.brinotra.bbark.widget.TargetListAdapter;
import fi.brinotra.bbark.widget.TopBar;
import fi.brinotra.mapview.GeoCoordinate;
import fi.brinotra.mapview.GeoCoordinateCollection;
import fi.brinotra.mapview.GeoCoordinateCollectionCollection;
import fi.brinotra.mapview.LocationRectangle;
import fi.brinotra.mapview.Map;
import fi.brinotra.mapview.MapElement;
import fi.brinotra.mapview.MapOverlay;
import fi.brinotra.mapview.Point;
import fi.brinotra.mapview.TileSource;
import fi.brinotra.tilecache.LocalTileCache;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.joda.time.DateTime;
import org.joda.time.Days;
import org.zakariya.stickyheaders.PatchedStickyHeaderLayoutManager;

/**
 * Implements many listener interfaces so that one object receives map, compass, setting, licence,
 * target, tile-cache, map-chooser, team and chat callbacks. Most of the registrations made in
 * onCreate and onResume are undone in onDestroy and onPause.
 */
@SuppressWarnings("ConstantConditions")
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

    /**
     * Request codes for startActivityForResult, which onActivityResult routes on. The licence
     * wizard is started with the literal 1, which equals ACTIVITY_LICENSE, and its result is
     * matched by the case 1 branch.
     */
    private static final int ACTIVITY_LICENSE = 1;
    private static final int ACTIVITY_GPS_CONFIG = 2;
    private static final int ACTIVITY_TARGET_LIST = 3;
    private static final int ACTIVITY_TARGET_DETAILS = 4;
    private static final int ACTIVITY_NEW_TARGET = 5;

    /**
     * Request codes passed to ActivityCompat.requestPermissions and matched again in
     * onRequestPermissionsResult.
     */
    private static final int PERMISSION_QUERY_LOCATION = 2;
    private static final int PERMISSION_QUERY_RECORDING = 4;

    /**
     * Bit flags in HelpCard.flags. CARD_FLAG_HTML makes HelpCardAdapter render the text as HTML,
     * and CARD_FLAG_SETTINGS shows the settings button on that card.
     */
    private static final int CARD_FLAG_HTML = 1;
    private static final int CARD_FLAG_SETTINGS = 2;

    // Crosshair fade states.
    private static final int CH_OUT = 0;
    /**
     * chState moves from CH_OUT through CH_FADING_IN to CH_IN when refreshCrosshair runs. When the
     * crosshair timeout fires, it moves from CH_IN or CH_FADING_IN through CH_FADING_OUT to
     * CH_OUT.
     */
    private static final int CH_FADING_IN = 1;
    private static final int CH_IN = 2;
    private static final int CH_FADING_OUT = 3;

    /**
     * Age in hours. drawingSetup removes a visible drawing whose auto-added time is older than
     * this.
     */
    private static final int DRAWING_EXPIRY_TIME = 60;

    /**
     * Id of the ongoing GPS notification used below Android 8. updateGpsStatus posts and cancels
     * it with the literal 1, which equals this value, and onDestroy cancels it by this name.
     */
    static final int GPS_NOTIFICATION_ID = 1;

    /**
     * Milliseconds between periodic saveMapPosition runs while resumed, which is 15000 ms.
     */
    private static final int MAP_STATE_SAVE_FREQUENCY = 1000 * 15;

    /**
     * Delay in milliseconds between the hint guard reaching zero and the next help cards
     * appearing.
     */
    private static final int HINT_DELAY = 1000 * 2;

    /**
     * Stroke width in pixels, converted from dp once when the class loads.
     */
    private static final float MEASUREMENT_LINE_WIDTH = Util.dpToPx(1.0f);

    private static final float LINE_MARKER_WIDTH = Util.dpToPx(2.5f);

    /**
     * Zoom levels used when centring on a selected target. Below CENTER_TARGET_MIN_Z the map jumps
     * to CENTER_TARGET_PREFERRED_Z; otherwise the current zoom is kept.
     */
    private static final int CENTER_TARGET_MIN_Z = 10;
    private static final int CENTER_TARGET_PREFERRED_Z = 15;

    /**
     * Zoom level at which target symbols are drawn at their configured size when size adjustment
     * is on.
     */
    private static final int TARGET_SIZE_NEUTRAL_Z = 16;

    /**
     * Scale step per zoom level: the fourth root of two, so four zoom levels double or halve a
     * symbol. At zoom 18 with the neutral zoom of 16, the factor is 2^(2/4), about 1.41.
     */
    private static final double TARGET_SIZE_ADJUST_FACTOR = Math.pow(2.0, 1.0/4);

    /**
     * Matches a version name that starts with three dot-separated numbers. onResume compares
     * groups 1 to 3 in order, and anything after the third number is ignored.
     */
    private static final Pattern versionPattern = Pattern.compile("^(\\d+)\\.(\\d+)\\.(\\d+).*$");

    /**
     * Help card sets that showNextHints shows once each. This set and the next are alternatives
     * for the first start, chosen by whether an upgrade was done.
     */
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

    /**
     * The only card set with CARD_FLAG_SETTINGS, so it is the only one that shows the settings
     * button.
     */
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
    /**
     * Set by a long click in the target pane so that the pane's RecyclerView intercepts the rest
     * of that gesture. It is reset on the next ACTION_DOWN.
     */
    private boolean targetPaneHandover;
    private Map map;
    private Compass compass;
    private int colorForeground, colorDisabled;
    /**
     * userExit is set only when the user confirms exit from onBackPressed, and onDestroy then also
     * stops the managers and cancels the GPS notification. isDestroyed lets delayed callbacks skip
     * their work after onDestroy.
     */
    private boolean userExit = false, isDestroyed = false;
    MainMenu mainMenu;
    MainMenuGroup chatGroup;
    MainMenuGroup infoGroup;
    /**
     * cycle is the next-target button. cycleNext is the mobile target it selects, recomputed by
     * updateTargetCycle.
     */
    MapViewFunction cycle;
    MobileTarget cycleNext;
    /**
     * Null when no compass is available, because func_compass is then never registered.
     */
    private MapViewFunction dbCompass;
    private MapViewFunction dbMapNorth;
    private DrawingSensor drawingSensor;
    /**
     * Fixed-rate save task created in onResume and cancelled in onPause.
     */
    private ScheduledFuture saveStateSchedule;
    /**
     * Tracks whether the voice recording fragment is on the back stack, so that
     * onVoiceRecordingCompleted pops it only once.
     */
    private boolean voiceDialogShowing;
    /**
     * Team waiting for the record-audio permission result; voicePermissions takes it and clears
     * the field.
     */
    private Team voicePendingTeam;
    /**
     * UI work queued by runWhenActive while the activity is not resumed. onResume runs it in
     * order.
     */
    private LinkedList<Runnable> pendingUIOperations = new LinkedList<>();
    private BroadcastReceiver screenReceiver = null;
    /**
     * autoCenterToMe is set when no saved map position exists and is cleared after the first
     * centring on the user's position. autoMapPending asks mapsUpdated to retry a map
     * recommendation that could not start.
     */
    private boolean autoCenterToMe = false, autoMapPending = false;
    /**
     * Message ids from a notification intent, to be shown or played once the team's initial
     * messages are ready. -1 means none.
     */
    private long centerToMessage = -1, playVoiceMessage = -1;
    /**
     * Team UUID string from a CHAT_MESSAGE intent. onResume opens that chat and clears the field.
     */
    private String openChat = null;
    /**
     * notification is the ongoing GPS notification below Android 8; fgService is the foreground
     * service intent on Android 8 and later. updateGpsStatus creates them when GPS turns on and
     * clears them when it turns off.
     */
    private Notification notification = null;
    private Intent fgService = null;
    /**
     * True while the share-position dialog is open, so that onSaveInstanceState can store it and
     * it can be reopened with positionShareTitle after recreation.
     */
    private boolean positionShareOn = false;
    private String positionShareTitle = null;
    /**
     * hintGuard counts the open reasons to hold back help cards. It starts at 1 because the
     * activity is not yet resumed, and onResume releases that. hintTicket changes on every
     * reserve, so a hint scheduled before the reserve is discarded.
     */
    private int hintGuard = 1, hintTicket = 1;
    /**
     * Base map in use, together with the generation seen when it was applied. A higher generation
     * from MapManager marks the layers dirty in mapsUpdated.
     */
    private ActiveSource currentBaseSource = null;
    /**
     * Overlay layers now on the map, keyed by map id. Each entry holds its active-source record
     * and the tile source that was added, which is needed to remove that source again.
     */
    private HashMap<String, Pair<ActiveSource, TileSource>> currentAddedSources = new HashMap<>();
    /**
     * Line or area being built with the line/area bar. Its last point follows the map centre.
     * newLineAreaTeam is the team the result is saved for, if any.
     */
    MapMeasureLine newLineArea;
    Team newLineAreaTeam;
    /**
     * Temporary line drawn between the two fingers of a two-finger tap; it fades out on the next
     * touch.
     */
    private MapMeasureLine twoFingerMeasure = null;
    /**
     * True between onResume and onPause; runWhenActive queues work while it is false.
     */
    private boolean currentlyRunning;
    /**
     * Whether info bubbles are shown now. Zoom toggles it, with a gap between levels 12 and 13.
     */
    private boolean bubblesVisible = false;
    /**
     * Reused buffer for the scale bar's two end points in updateMapInfoViews.
     */
    final PointF[] scalePoints = {new PointF(), new PointF()};
    /**
     * recommendRequested is true while a recommendation request runs. pendingRecommend and
     * pendingRecListener hold only the latest request that arrived in the meantime.
     */
    private boolean recommendRequested = false;
    private GeoCoordinate pendingRecommend = null;
    private OnSwitchedMapListener pendingRecListener = null;
    /**
     * Map visuals for every non-folder target. They are created on initialization or when a target
     * is added, and removed when the target is removed or the activity is destroyed.
     */
    private HashMap<TargetBase, TargetVisual> targets = new HashMap<>();
    private TargetBase selectedTarget = null;
    /**
     * Whether the map keeps centring on the selected target as its position changes. It is cleared
     * when the user moves the map.
     */
    private boolean followSelected = false;
    /**
     * Set when the saved selected target was not known yet at initialization;
     * onInitialTargetCloudSyncDone then retries the selection.
     */
    private boolean focusWaitsCloudSync = false;
    /**
     * Stays false until the start-up delay in onInitializationDone ends, so updateGpsStatus does
     * nothing before then.
     */
    private boolean okToUpdateGpsStatus = false;
    /**
     * All registered map functions keyed by view id: built-in buttons, target buttons, map layer
     * and info buttons, and team buttons.
     */
    private SparseArray<MapViewFunction> draggables = new SparseArray<>();
    /**
     * The help cards' page listener and button handlers are installed only once, on the first
     * showHelpCards call.
     */
    private boolean cardsListenerSet = false;
    /**
     * True while the shown help cards hold one hint-guard reservation.
     */
    private boolean helpCardsGuard = false;
    /**
     * Cards now bound to the pager; null while the cards are hidden.
     */
    private HelpCard[] cardsContent = null;
    /**
     * Generated view ids of map layer and info functions. Map functions are keyed by map id, info
     * functions by "info-" plus the source id.
     */
    HashMap<String, Integer> mapToId = new HashMap<>();
    private int chState = CH_IN;
    /**
     * Scheduled crosshair hide. chHideTicket is bumped on each schedule, so a hide that fires
     * after a newer refresh does nothing.
     */
    private ScheduledFuture<Void> chHide = null;
    private int chHideTicket = 0;
    /**
     * Line from the user's position to the map centre and on to the selected target, shown when
     * measurement lines are on. measureAnim fades it together with the crosshair.
     */
    private MapMeasureLine measureLine = null;
    private ValueAnimator measureAnim = null;
    /**
     * Generated function ids per team for the chat, drawing and voice buttons. The chat map alone
     * decides which teams count as known.
     */
    HashMap<UUID, Integer> teamChatDraggables = new HashMap<>();
    HashMap<UUID, Integer> teamDrawDraggables = new HashMap<>();
    HashMap<UUID, Integer> teamVoiceDraggables = new HashMap<>();
    /**
     * Any change in the checked state of a team chat function re-runs the placement, because a
     * checked function can be visible without having been placed.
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
    /** Added to each team in updateTeamDraggables, and removed from the teams in onDestroy. */
    private final Team.Listener teamDrawingListener = new Team.Listener() {
        @Override
        public void onTeamDrawingReceived(Team team, Team.Message msg) {
            drawingVisualize(team, msg,false, false);
        }

        @Override public void onTeamChanged(Team team) {}
        @Override public void onTeamMessagesReceived(Team team, int fromIdx, int n) {}
        @Override public void onSendCompleted(Team team, Team.Message msg, boolean success, int responseCode) {}
    };
    /**
     * UUID string of the team a drawing is being made for. It is set by drawingStart and cleared
     * by drawingStop, so it is non-null only while drawing mode is on.
     */
    private String drawingTarget = null;
    /**
     * Last touch point, in view pixels, that was added to the current stroke; used to thin out
     * move events.
     */
    private PointF drawingPrevious = new PointF();
    /**
     * Team drawings on the map keyed by message id, so a drawing is added only once however often
     * it is visualized.
     */
    private LongSparseArray<TeamDrawingVisual> drawingVisuals = new LongSparseArray<>();
    /**
     * Prevents a second marker migration from starting while one is running.
     */
    private boolean migrating = false;

    /**
     * Builds the views and the map, restores the saved map position and info bubbles, and
     * registers the standard functions. It then subscribes to the managers and settings before the
     * first mapsUpdated. Chat, drawing and voice notification extras are only stored here;
     * onResume acts on them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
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

        View logo = findViewById(R.id.bbark_logo);
        ViewGroup.LayoutParams lp = logo.getLayoutParams();
        // The logo grows by the status bar height and is padded by the same amount, so its content
        // sits below the translucent status bar.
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
        // Applied before the first draw; settingChanged updates it when the setting changes.
        map.setAreaFillWorkaround(settings.areaFillWorkaround.get());
        // Must run after map is assigned. If no complete saved position exists, it only sets
        // autoCenterToMe.
        restoreMapPosition();

        // Recreates the bubbles that InfoBubbleManager kept. Trashing one also removes it from the
        // manager, so it does not come back next time.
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
        currentlyRunning = false;

        createPlayground();

        // Null on devices without a compass; the compass button is then not registered.
        compass = Compass.isAvailable()? Compass.getInstance(): null;

        // The standard functions must exist before onMapRotate reads dbMapNorth and before the
        // drawer and menu look functions up by id.
        registerStandardViewFunctions();
        // Brings the north button's rotation and checked state in line with the heading restored
        // above.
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
        settings.adjustTargetSize.addListener(this);
        settings.targetVisualSize.addListener(this);
        // Applies the current base and overlay settings to the map now that everything above is
        // registered.
        mapsUpdated();

        // Screen-off sends target polling to the background and screen-on restarts it; this
        // receiver stays registered until onDestroy, even while the activity is not visible.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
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

        // A launch that carries a licence key starts checking that key at once.
        String licenseKey = getIntent().getStringExtra("licensekey");
        if (licenseKey != null) {
            newLicenseKey(licenseKey);
        }

        if ("CHAT_MESSAGE".equals(getIntent().getAction())) {
            openChat = getIntent().getStringExtra("team");
        }

        // The message id may come as a long extra or as a decimal string. A missing, empty or
        // unparsable string leaves -1; for example "42" gives 42 and "4x" gives -1.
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

        // Parsed the same way as the drawing id. onResume plays the message once the team that
        // holds it has loaded its messages.
        if ("CHAT_VOICE".equals(getIntent().getAction())) {
            Log.d(TAG,"*********************** IS CHAT_VOICE");
            playVoiceMessage = getIntent().getLongExtra("message", -1L);
            Log.d(TAG,"*********************** MSG FROM LONG: "+playVoiceMessage);
            if (playVoiceMessage < 0) {
                String mstr = getIntent().getStringExtra("message");
                Log.d(TAG,"*********************** MSG FROM STRING: "+mstr);

                if (mstr != null && !mstr.isEmpty()) {
                    try {
                        playVoiceMessage = Long.parseLong(mstr, 10);
                        Log.d(TAG,"*********************** MSG FROM STRING TO LONG: "+playVoiceMessage);

                    } catch (NumberFormatException e) {
                        playVoiceMessage = -1L;
                    }
                }
            }
        }

        App.getInstance().setRunning(true);
    }

    /**
     * Handles a launch while the activity already exists. A licence key is checked, and a team
     * notification opens the chat, shows a drawing or plays a voice message. Unlike onCreate,
     * these actions run at once instead of waiting for onResume.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.i(TAG, "On New Intent");

        String licenseKey = intent.getStringExtra("licensekey");
        if (licenseKey != null) {
            newLicenseKey(licenseKey);
        }
        String teamStr = intent.getStringExtra("team");
        if (teamStr != null) {
            UUID teamUUID = null;
            // An invalid UUID string is ignored and leaves teamUUID null, so the rest is skipped.
            try {
                teamUUID = UUID.fromString(teamStr);
            } catch (Exception ignored) { }
            if (teamUUID != null) {
                Team team = TeamsManager.getInstance().getTeam(teamUUID);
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
                        // Only positive message ids are used; -1 and 0 are skipped.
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

    /**
     * Listener removal runs on every destroy, including recreation after a configuration change.
     * Stopping the managers and cancelling the GPS notification happen only after the user chose
     * to exit.
     */
    @Override
    protected void onDestroy() {
        // Set first so that callbacks posted earlier, such as the delayed GPS status update and
        // the target pane setup, see it and skip their work.
        isDestroyed = true;
        super.onDestroy();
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
        LocalTileCache.getInstance().removeEventListener(this);
        LicenseManager.getInstance().removeListener(this);
        MapManager.getInstance().removeUpdateListener(this);
        TargetManager.getInstance().removeTargetsListener(this);
        TargetManager.getInstance().onStop();
        // Each team got this listener in updateTeamDraggables.
        for (Team team : TeamsManager.getInstance().getTeams())
            team.removeListener(teamDrawingListener);

        clearTargets();
        infoBar.unbindTarget();

        settings.mapBaseLayer.removeListener(this);
        settings.mapAdditionalLayers.removeListener(this);
        settings.easyUi.removeListener(this);
        settings.draggablesVisible.removeListener(this);
        settings.language.removeListener(this);
        settings.areaFillWorkaround.removeListener(this);
        settings.adjustTargetSize.removeListener(this);
        settings.targetVisualSize.removeListener(this);

        unregisterReceiver(screenReceiver); screenReceiver = null;

        detachDraggables();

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

    /**
     * Called after the user accepts a recommended map, once mapBaseLayer has been changed.
     */
    private interface OnSwitchedMapListener {
        void onMapSwitched();
    }

    /**
     * Pairs a map source with the generation it had when it was applied. mapsUpdated compares this
     * with the source's current generation to detect changed tiles.
     */
    private static class ActiveSource {
        MapSource source;
        int gen;
        ActiveSource(MapSource source) {
            this.source = source;
            gen = source.getGeneration();
        }
    }

    /**
     * Runs the start-up prompts, starts periodic saving, drains queued UI work and subscribes
     * again to the compass and teams, then acts on notification targets that are still pending.
     * The start-up branch runs when checkUiFlag(R.id.ui_started_up) returns false; otherwise only
     * the GPS permission prompt may run.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (!App.getInstance().checkUiFlag(R.id.ui_started_up)) {
            LicenseManager.getInstance().onStart();
            // With a licence present, the || short-circuit skips actOnLicenseState. Without one,
            // actOnLicenseState returns false only when it launched the licence wizard, and then
            // the GPS prompt, the version check and the safety counter are skipped.
            if (LicenseManager.getInstance().isLicensePresent() || actOnLicenseState()) {
                if (!App.getInstance().checkUiFlag(R.id.ui_gps_query_shown) &&
                        TargetManager.getInstance().getLocalUser().isGpsDesired())
                    requestGpsPermission();
                  // Asks the server for the newest version name and compares it with the installed
                  // one, number by number.
                  new GetLatestAppVersionTransaction() {
                    @Override
                    protected void onPostExecute(String serverVersionName) {
                        // Any exception, such as a null server answer reaching the matcher or
                        // missing package info, just skips the prompt.
                        try {
                            final String pkg = MainActivity.this.getPackageName();
                            Matcher matcher = versionPattern.matcher(serverVersionName);
                            boolean have_update = false;
                            PackageManager pm = MainActivity.this.getPackageManager();
                            String currentVersionName = pm.getPackageInfo(pkg, 0).versionName;
                            Matcher current = versionPattern.matcher(currentVersionName);
                            if (matcher.matches() && matcher.groupCount() == 3) {
                                if (current.matches() && current.groupCount() == 3) {
                                    // Compares major, minor and patch in order and stops at the
                                    // first difference. Server 3.2.0 against installed 3.1.9: 3
                                    // equals 3, then 2 > 1 sets have_update. Server 3.1.0 against
                                    // installed 3.2.0 stops at 1 < 2 with no update.
                                    for (int i = 1; i <= 3; i++) {
                                        int server_num = Integer.parseInt(matcher.group(i));
                                        int current_num = Integer.parseInt(current.group(i));
                                        if (server_num > current_num) {
                                            have_update = true;
                                            break;
                                        } else if (server_num < current_num)
                                            break;
                                    }

                                    if (have_update)
                                        new AlertDialog.Builder(MainActivity.this).setTitle(R.string.new_version_title)
                                                .setMessage(R.string.new_version_text)
                                                .setPositiveButton(R.string.action_upgrade,
                                                        new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                // Opens the store app; if no app handles market:
                                                                // links, the same listing opens as a web page.
                                                                try {
                                                                    MainActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg)));
                                                                } catch (ActivityNotFoundException anfe) {
                                                                    MainActivity.this.startActivity(new Intent(Intent.ACTION_VIEW,
                                                                            Uri.parse("https://play.google.com/store/apps/details?id=" + pkg)));
                                                                }
                                                            }
                                                        })
                                                .setNegativeButton(R.string.action_no_thanks, null).create().show();
                                }
                            }
                        } catch (Exception ignored) {

                        }
                    }
                }.execute();

                // With the safety setting on, the safety hint counts as done. Otherwise each
                // start-up adds one to the counter, and showNextHints shows the safety card once
                // the counter reaches 10.
                if (settings.bbarkSafety.get()) {
                    settings.hintsSafety.set(true);
                } else if (!settings.hintsSafety.get()) {
                    settings.hintsSafetyCounter.set(settings.hintsSafetyCounter.get() + 1);
                }
            }

            // Shown on every pass through this start-up branch, whatever the licence state. Its
            // button opens a fixed store listing, or the web page of that listing when no store
            // app handles the intent.
            new AlertDialog.Builder(this).setTitle(R.string.new_version_title)
                    .setMessage(R.string.new_version_t7)
                    .setPositiveButton(R.string.action_upgrade,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        MainActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=fi.tracker.trabbent")));
                                    } catch (ActivityNotFoundException anfe) {
                                        MainActivity.this.startActivity(new Intent(Intent.ACTION_VIEW,
                                                Uri.parse("https://play.google.com/store/apps/details?id=fi.tracker.trabbent")));
                                    }
                                }
                            })
                    .setNegativeButton(R.string.action_no_thanks, null).create().show();

        } else if (!App.getInstance().checkUiFlag(R.id.ui_gps_query_shown) &&
                TargetManager.getInstance().getLocalUser().isGpsDesired())
            requestGpsPermission();

        // The timer thread only posts to the UI thread, where the map view is read. The first save
        // comes after 15 s, then one every 15 s.
        saveStateSchedule = App.getInstance().getThreadPoolExecutor().scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                App.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        saveMapPosition();
                    }
                });
            }
        }, MAP_STATE_SAVE_FREQUENCY, MAP_STATE_SAVE_FREQUENCY, TimeUnit.MILLISECONDS);
        // The loop also checks currentlyRunning, so if it turns false the remaining operations
        // stay queued.
        currentlyRunning = true;
        while (!pendingUIOperations.isEmpty() && currentlyRunning)
            pendingUIOperations.removeFirst().run();

        if (compass != null)
            compass.addListener(this);

        // onPause cleared the poll focus; it is restored here for a selected mobile target.
        if (selectedTarget instanceof MobileTarget)
            TargetManager.getInstance().setPollFocus((MobileTarget) selectedTarget);

        requestMapInfoUpdate();
        updateTargetCycle();
        refreshCrosshair(false);
        // An archived session always opens the timeline bar.
        if (TargetManager.getInstance().isArchivedSession())
            draggables.get(R.id.func_timeline).setChecked(true);

        // A one-shot position requested through settings. It is cleared, the selection is dropped,
        // and the map jumps there, zooming to 15 if the zoom is below 10.
        Double forceLat = settings.mapForceLatitude.get(), forceLon = settings.mapForceLongitude.get();
        if (forceLat != null && forceLon != null) {
            settings.mapForceLatitude.set(null);
            settings.mapForceLongitude.set(null);
            selectTarget(null, false, false);
            GeoCoordinate forcePos = new GeoCoordinate(forceLat, forceLon);
            if (map.getZoomLevel() < 10)
                map.setView(forcePos, 15);
            else
                map.setCenter(forcePos);
        }

        // Added here and removed in onPause. The updateTeamDraggables call right after catches up
        // with team changes made while paused.
        TeamsManager.getInstance().addListener(this);
        updateTeamDraggables();
        // Shows the drawings still marked visible and drops expired auto-added ones.
        drawingSetup();
        // Balances the initial hintGuard of 1, or the reserve taken in onPause, so hints can show
        // after HINT_DELAY.
        releaseHintGuard();
        // GPS settings resolutions start from this activity, and their results come back under
        // ACTIVITY_GPS_CONFIG.
        TargetManager.getInstance().getLocalUser().setHelperActivity(this, ACTIVITY_GPS_CONFIG);

        // Each team checks the pending ids once its initial messages are ready. The first team
        // that holds the message handles it and resets the id to -1, so the later teams skip it.
        if (centerToMessage > 0 || playVoiceMessage > 0) {
            for (final Team team : TeamsManager.getInstance().getTeams()) {
                team.whenInitialMessagesReady(new Runnable() {
                    @Override
                    public void run() {
                        if (centerToMessage > 0L) {
                            Team.Message m_found = team.getMessage(centerToMessage);
                            if (m_found != null) {
                                drawingVisualize(team, m_found, false, false);
                                centerToMessage = -1L;
                            }
                        }
                        if (playVoiceMessage > 0L) {
                            Team.Message m_found = team.getMessage(playVoiceMessage);
                            if (m_found != null) {
                                App.getInstance().playAudioUrl(m_found.getData());
                                playVoiceMessage = -1L;
                            }
                        }
                    }
                });
            }
        }

        if (openChat != null) {
            Team t = TeamsManager.getInstance().getTeam(UUID.fromString(openChat));
            if (t != null)
                openTeamChat(t);
            openChat = null;
        }

        WearableManager.getInstance().start();
        Log.i("bbark/Main", "Resumed");
    }

    /**
     * Undoes onResume: listeners are removed, a hint-guard reservation is taken, periodic saving
     * is cancelled and the map state is saved once more.
     */
    @Override
    protected void onPause() {
        super.onPause();
        TargetManager.getInstance().getLocalUser().setHelperActivity(null, 0);
        TeamsManager.getInstance().removeListener(this);
        reserveHintGuard();

        if (compass != null)
            compass.removeListener(this);
        currentlyRunning = false;
        // cancel(false) lets a save that is already running finish.
        if (saveStateSchedule != null) {
            saveStateSchedule.cancel(false);
            saveStateSchedule = null;
        }
        saveMapPosition();
        TargetManager.getInstance().setPollFocus(null);
        WearableManager.getInstance().stop();
        Log.i("bbark/Main", "Paused");
    }

    /**
     * Saves the state that must survive recreation: help cards, timeline visibility, an unfinished
     * line or area, the open share-position dialog and an unfinished drawing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        saveHelpCardState(outState);
        outState.putBoolean("timelineVisible", draggables.get(R.id.func_timeline).isChecked());

        if (newLineArea != null) {
            // Points are stored flat as latitude/longitude pairs, [lat0, lon0, lat1, lon1, ...],
            // so two points give a 4-element array. The key records whether they belong to an area
            // or a line.
            double[] toSave = new double[newLineArea.getPoints().size() * 2];
            for (int ct = 0; ct < newLineArea.getPoints().size(); ++ct) {
                GeoCoordinate gc = newLineArea.getPoints().get(ct);
                toSave[ct * 2] = gc.getLatitude();
                toSave[ct * 2 + 1] = gc.getLongitude();
            }
            outState.putDoubleArray(draggables.get(R.id.func_new_area).isChecked() ? "areaPoints" : "linePoints", toSave);
        }

        if (positionShareOn) {
            outState.putBoolean("positionShare", true);
            if (positionShareTitle != null)
                outState.putString("positionShareTitle", positionShareTitle);
        }

        if (drawingTarget != null) {
            outState.putString("drawingTarget", drawingTarget);
            // The drawing's strokes are stored as a parcelable collection; on restore,
            // drawingStart recreates the map elements and the strokes are set back on them.
            outState.putParcelable("drawingCoordinates", drawing.getPointLists());
        }
    }

    /**
     * Recreates the saved state. The line or area part waits for the first global layout, after
     * which checking the function runs startLineArea, which creates newLineArea to receive the
     * points.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        restoreHelpCardState(savedInstanceState);

        // The timeline also stays open when the time cursor is not at real time.
        final boolean showTimeline = savedInstanceState.getBoolean("timelineVisible") ||
                !TimeCursor.getInstance().isRealtime();
        final double[] linePoints = savedInstanceState.getDoubleArray("linePoints"),
                areaPoints = savedInstanceState.getDoubleArray("areaPoints");
        coordLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                draggables.get(R.id.func_timeline).setChecked(showTimeline);
                if (linePoints != null) {
                    draggables.get(R.id.func_new_line).setChecked(true);
                    for (int ct = 0; ct < linePoints.length / 2; ++ct)
                        newLineArea.getPoints().add(new GeoCoordinate(
                                linePoints[ct * 2], linePoints[ct * 2 + 1]));
                } else if (areaPoints != null) {
                    draggables.get(R.id.func_new_area).setChecked(true);
                    for (int ct = 0; ct < areaPoints.length / 2; ++ct)
                        newLineArea.getPoints().add(new GeoCoordinate(
                                areaPoints[ct * 2], areaPoints[ct * 2 + 1]));
                }
                // One-shot listener: it removes itself after the first call.
                coordLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        if (savedInstanceState.getBoolean("positionShare")) {
            positionShareTitle = savedInstanceState.getString("positionShareTitle");
            // Reopens the share dialog with the saved title by calling the function's click
            // handler directly.
            draggables.get(R.id.func_share_position).onClick(null);
        }

        // A recording that TeamsManager still reports as running gets its dialog back.
        if (TeamsManager.getInstance().isVoiceRecordingOn())
            showVoiceRecordingDialog();
        String drawingTarget = savedInstanceState.getString("drawingTarget");
        GeoCoordinateCollectionCollection drawingCoordinates = savedInstanceState.getParcelable("drawingCoordinates");
        // Both the team id and its strokes are needed. The strokes are set on both the line and
        // its shadow.
        if (drawingTarget != null && drawingCoordinates != null) {
            drawingStart(drawingTarget);
            drawing.setPointLists(drawingCoordinates);
            drawingShadow.setPointLists(drawingCoordinates);
        }
    }

    /**
     * Routes results by request code. The target list, target details and new target screens share
     * the same result handling.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Target selection, map search, new area and report activities
            case ACTIVITY_TARGET_LIST:
            case ACTIVITY_TARGET_DETAILS:
            case ACTIVITY_NEW_TARGET:
                switch (resultCode) {
                    // A target was selected
                    case TargetListActivity.RESULT_FOCUS_TARGET:
                        // RESULT_FOCUS_TARGET carries the target's UUID. If the target still
                        // exists, it is selected, followed and zoomed to.
                        String targetId = data.getStringExtra("target");
                        if (targetId != null) {
                            TargetBase newTarget = TargetManager.getInstance().getTarget(UUID.fromString(targetId));
                            if (newTarget != null)
                                selectTarget(newTarget, true, true);
                        }
                        break;

                    // A line was selected
                    case TargetListActivity.RESULT_NEW_LINE:
                        // The team is assigned after the function is checked, because
                        // startLineArea, run by its check listener, sets newLineAreaTeam to null.
                        draggables.get(R.id.func_new_line).setChecked(true);
                        String teamId = data.getStringExtra("team");
                        if (teamId != null)
                            newLineAreaTeam = TeamsManager.getInstance().getTeam(UUID.fromString(teamId));
                        break;

                    // An area was selected
                    case TargetListActivity.RESULT_NEW_AREA:
                        draggables.get(R.id.func_new_area).setChecked(true);
                        teamId = data.getStringExtra("team");
                        if (teamId != null)
                            newLineAreaTeam = TeamsManager.getInstance().getTeam(UUID.fromString(teamId));
                        break;
                }
                break;

            // License activity
            case 1:
                // Result of the licence wizard, started with request code 1 from actOnLicenseState
                // and licenseRetryQuery.
                licenseActivityDone(resultCode);
                break;

            // GPS settings activity
            case ACTIVITY_GPS_CONFIG:
                // Result of a GPS settings resolution started through setHelperActivity with
                // ACTIVITY_GPS_CONFIG.
                TargetManager.getInstance().getLocalUser().gpsActivityCompleted(resultCode, data);
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Runs r now while resumed, otherwise queues it for onResume, and returns whether it ran now.
     * Queued items run in insertion order and are not merged, so two licence changes while paused
     * run actOnLicenseState twice.
     */
    private boolean runWhenActive(Runnable r) {
        if (currentlyRunning) {
            r.run();
            return true;
        } else {
            pendingUIOperations.add(r);
            return false;
        }
    }

    /**
     * Back closes one layer at a time in this order: start drawer, end drawer, top fragment, help
     * cards, drawing, timeline, line/area bar. Only when nothing is open does it offer to exit.
     */
    @Override
    public void onBackPressed() {
        if (mainLayout.isDrawerOpen(Gravity.START))
            mainLayout.closeDrawer(Gravity.START);
        else if (mainLayout.isDrawerOpen(Gravity.END))
            mainLayout.closeDrawer(Gravity.END);
        else {
            FragmentManager fm = getSupportFragmentManager();
            if (fm.getBackStackEntryCount() > 0) {
                FragmentManager.BackStackEntry entry = fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1);
                // Popping the voice dialog this way also cancels the recording in progress.
                if (entry.getName().equals("teamVoiceDialog")) {
                    voiceDialogShowing = false;
                    TeamsManager.getInstance().voiceRecordingCancel();
                }
                fm.popBackStack();
            } else if (infoCards.getVisibility() == View.VISIBLE)
                hideHelpCards();
            else if (chatDrawingBar.getVisibility() == View.VISIBLE)
                drawingStop();
            else if (draggables.get(R.id.func_timeline).isChecked())
                draggables.get(R.id.func_timeline).setChecked(false);
            else if (lineAreaBar.getVisibility() == View.VISIBLE)
                lineAreaBar.setVisibility(View.INVISIBLE);
            else {
                //Closing the app from the back button is quite easy, confirm the closing with the user
                Snacker.longSnack(R.string.confirm_exit, R.string.action_exit, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Marks a user exit so that onDestroy also shuts down the managers and
                        // cancels the GPS notification.
                        userExit = true;
                        finish();
                    }
                });
            }
        }
    }

    /**
     * Routes permission results by the request code given to requestPermissions.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Location permission request
            case PERMISSION_QUERY_LOCATION:
                permissionsForLocation(grantResults);
                break;

            // Voice recording permission request
            case PERMISSION_QUERY_RECORDING:
                voicePermissions(grantResults);
                break;
        }
    }

    /**
     * Reconciles the map with the base and overlay settings. The base source is replaced when none
     * is set yet or the configured id differs, falling back to the default map; with no map at
     * all, the base is cleared and the method returns early. Overlays are removed when deselected,
     * missing, or when the base has a transformation, and are added only over an untransformed
     * base. A generation increase on an active source triggers layersUpdated.
     */
    @Override
    public void mapsUpdated() {
        MapManager manager = MapManager.getInstance();

        draggables.get(R.id.func_map_search).setEnabled(MapSearchTransaction.doable());
        // Retries the recommendation that updateTargetCycle could not start, now that the map list
        // has changed.
        if (autoMapPending) {
            autoMapPending = false;
            GeoCoordinate pos = TargetManager.getInstance().getLocalUser().getPosition();
            if (pos != null && !pos.isUnknown())
                switchToRecommendedMap(pos, null);
        }

        boolean dirty = false;

        Map.Transformation baseTransformation = null;
        String baseId = settings.mapBaseLayer.get();
        // Starts from the current base's transformation; it is replaced below if the base changes.
        if (currentBaseSource != null)
            baseTransformation = currentBaseSource.source.getTransformation();
        // A null configured id keeps the current base once one is set.
        if (currentBaseSource == null || (baseId != null && !Util.equal(currentBaseSource.source.getId(), baseId))) {
            MapSource newBaseSource = settings.mapBaseLayer.get() != null ?
                    manager.getMapById(baseId) : null;
            if (newBaseSource == null)
                newBaseSource = manager.getDefaultMap();
            if (newBaseSource == null) {
                map.setBaseSource(null, null);
                return;
            } else {
                // The old view is captured before the switch so that a change of transformation
                // can restore the same area.
                LocationRectangle oldView = map.getView();
                map.setBaseSource(newBaseSource.getTileSource(), manager.getDefaultMap().getTileSource());

                currentBaseSource = new ActiveSource(newBaseSource);
                baseTransformation = newBaseSource.getTransformation();
                boolean transformationChanged = baseTransformation != map.getTransformation();
                map.setTransformation(baseTransformation);
                GeoCoordinate oldCenter = map.getCenter();
                LocationRectangle newBounds = newBaseSource.getWorldBounds();
                // If the old centre lies outside the new map's world bounds, the map shows those
                // bounds. Otherwise, when the transformation changed, the old view is applied
                // again so the same area stays visible.
                if (newBounds != null && oldCenter != null && !oldCenter.isUnknown() && !newBounds.inBounds(oldCenter))
                    map.setView(newBounds);
                else if (transformationChanged && oldView != null)
                    map.setView(oldView);

                // Each map's disclaimer is shown once as a help card, appended to any cards
                // already on screen.
                if (!newBaseSource.getDisclaimerShown()) {
                    showHelpCard(newBaseSource.getDisclaimer());
                    newBaseSource.setDisclaimerShown();
                }
            }
        } else {
            MapSource activeBase = manager.getMapById(baseId);
            // The base is the same but its generation grew, so the tiles are redrawn at the end
            // through layersUpdated.
            if (activeBase != null && currentBaseSource.gen < activeBase.getGeneration()) {
                currentBaseSource.gen = activeBase.getGeneration();
                dirty = true;
            }
        }

        Set<String> desiredLayers = settings.mapAdditionalLayers.get();
        // Uses the iterator's remove so entries can be dropped while looping.
        for (Iterator<java.util.Map.Entry<String, Pair<ActiveSource, TileSource>>> it = currentAddedSources.entrySet().iterator();
             it.hasNext(); ) {
            java.util.Map.Entry<String, Pair<ActiveSource, TileSource>> cas = it.next();
            MapSource active = manager.getMapById(cas.getKey());
            // Overlays are kept only over an untransformed base; any base transformation removes
            // all of them.
            if (desiredLayers == null || !desiredLayers.contains(cas.getKey()) || active == null ||
                    baseTransformation != null) {
                map.removeOverlaySource(cas.getValue().second);
                it.remove();
            } else if (cas.getValue().first.gen < active.getGeneration()) {
                cas.getValue().first.gen = active.getGeneration();
                dirty = true;
            }
        }

        if (desiredLayers != null && baseTransformation == null) for (String layerId : desiredLayers)
            if (!currentAddedSources.containsKey(layerId)) {
                MapSource newSource = manager.getMapById(layerId);
                if (newSource != null) {
                    TileSource addedSource = newSource.getTileSource();
                    map.addOverlaySource(addedSource);
                    currentAddedSources.put(layerId, Pair.create(new ActiveSource(newSource), addedSource));

                    if (!newSource.getDisclaimerShown()) {
                        showHelpCard(newSource.getDisclaimer());
                        newSource.setDisclaimerShown();
                    }
                }
            }

        if (dirty)
            map.layersUpdated();
        // Brings the map layer, overlay and info buttons in line with the new sources.
        updateMapButtons();
    }

    /**
     * Stores the centre, fractional zoom, heading and follow flag in settings. Nothing is saved
     * while the centre is unknown, so an empty map cannot overwrite a good position.
     */
    private void saveMapPosition() {
        GeoCoordinate center = map.getCenter();

        if (center != null && !center.isUnknown()) {
            settings.mapLatitude.set(center.getLatitude());
            settings.mapLongitude.set(center.getLongitude());

            settings.mapFracZoom.set(map.getZoomLevel());
            settings.mapHeading.set(map.getHeading());
            settings.mapFollowsSelected.set(selectedTarget != null && followSelected);
        }
    }

    /**
     * Restores the map from settings. An older integer zoom setting is used when no fractional
     * zoom was saved, so 14 becomes 14.0. If latitude, longitude, zoom or heading is missing,
     * autoCenterToMe is set instead. The heading is applied only in the complete UI and only when
     * it is finite.
     */
    private void restoreMapPosition() {
        Settings s = settings;

        Double lat = s.mapLatitude.get();
        Double lon = s.mapLongitude.get();
        Integer intZoom = s.mapZoom.get();
        Double fracZoom = s.mapFracZoom.get();
        if (fracZoom == null && intZoom != null)
            fracZoom = intZoom.doubleValue();

        Double heading = s.mapHeading.get();

        if (lat != null && lon != null && fracZoom != null && heading != null) {
            GeoCoordinate pos = new GeoCoordinate(lat, lon);

            if (!pos.isUnknown()) {
                map.setView(pos, fracZoom);
                if (!settings.easyUi.get() && !heading.isNaN() && !heading.isInfinite())
                    map.setHeading(heading);
            }
        }
        else
            autoCenterToMe = true;
    }

    /**
     * A move by the user stops following. refreshCrosshair gets !byUser, so moves made by code
     * update the measurement line without restarting the crosshair fade.
     */
    @Override
    public void onMapMove(boolean byUser) {
        updateMapInfoViews();
        updateLineArea();
        if (byUser)
            followSelected = false;
        refreshCrosshair(!byUser);
        WearableManager.getInstance().setCurrentPosition(map.getCenter(), map.getZoomLevel());
    }

    @Override
    public void onMapZoom() {
        updateMapInfoViews();
        refreshCrosshair(false);

        // Symbol scale depends on zoom only when size adjustment is on.
        if (settings.adjustTargetSize.get()) {
            for (TargetVisual ta : targets.values())
                ta.updateScale();
        }
    }

    /**
     * The north button turns with the map. It shows as checked whenever the map is rotated or
     * follows the compass.
     */
    @Override
    public void onMapRotate() {
        float heading = (float)map.getHeading();
        dbMapNorth.getButton().setRotation(heading);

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

    /**
     * Replaces any earlier measurement with a line that has end caps between the two touched
     * points. Nothing is drawn if either point falls off the map.
     */
    @Override
    public void onMapTwoFingerTap(Point pt1, Point pt2) {
        loseTwoFingerMeasure();

        GeoCoordinate p1 = map.viewportToGeoCoordinate(pt1);
        GeoCoordinate p2 = map.viewportToGeoCoordinate(pt2);
        if (p1 == null || p2 == null || p1.isUnknown() || p2.isUnknown())
            return;

        int color = ContextCompat.getColor(this, R.color.colorMeasureLines);
        twoFingerMeasure = new MapMeasureLine(this, 1, map);
        twoFingerMeasure.setStrokeWidth(MEASUREMENT_LINE_WIDTH);
        twoFingerMeasure.setEndCaps(true);
        twoFingerMeasure.getPoints().add(p1);
        twoFingerMeasure.getPoints().add(p2);
    }

    /**
     * Detaches the line at once so a new one can start, then fades it over 500 ms and removes it.
     * An animated value of 0.5 gives alpha 127.
     */
    private void loseTwoFingerMeasure() {
        if (twoFingerMeasure != null) {
            final MapMeasureLine losing = twoFingerMeasure;
            twoFingerMeasure = null;

            final ValueAnimator fade = ValueAnimator.ofFloat(1.0f, 0.0f);
            fade.setDuration(500);
            fade.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator anim) {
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

    /**
     * Turns back to north the short way by first bringing the heading into -180..180. 350° becomes
     * -10° and animates up to 0; 190° becomes -170°; -270° becomes 90°.
     */
    private void animateMapRotationToZero() {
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

    /**
     * Updates the scale text, the coordinate readout and the info bubble visibility. The scale
     * shows the ground distance between the scale bar's two end points; if the bar has no end
     * points yet, another update is requested for the next draw.
     */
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

        // Bubbles hide below zoom 12 and show again at 13 or more. Between the two nothing
        // changes, so small zoom changes do not make them flicker.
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

    /**
     * Runs updateMapInfoViews once, just before the next draw, when layout has given the scale bar
     * its size.
     */
    private void requestMapInfoUpdate() {
        coordLayout.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                coordLayout.getViewTreeObserver().removeOnPreDrawListener(this);
                updateMapInfoViews();
                return true;
            }
        });
    }

    /**
     * Posts to the UI thread and then waits through runWhenActive until the activity is resumed
     * before showing the snack.
     */
    @Override
    public void onTileLoadingBlocked() {
        App.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                runWhenActive(new Runnable() {
                    @Override
                    public void run() {
                        // The snack appears only when checkUiFlag(R.id.ui_tiles_blocked_shown)
                        // returns false.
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

    /**
     * Asks the server for a recommended map at a position and offers to switch to it. Returns
     * false when recommendations are turned off or unavailable, and true when a request started or
     * was queued. The dialog appears only when the recommended map exists locally and is not
     * already in the current base's group; listener runs after the user accepts.
     */
    private boolean switchToRecommendedMap(GeoCoordinate recommendedPos, OnSwitchedMapListener listener) {
        if (Settings.getInstance().noMoreRecommendations.get())
            return false;

        // Only the latest pending request is kept, and earlier ones are overwritten. It is started
        // once the running request has finished and any dialog it showed is closed.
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
                    recommendRequested = false;

                    // A finishing activity, a null result or a null id skips the dialog and moves
                    // on to any pending request.
                    if (result != null && result.id != null && !isFinishing()) {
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
                            // When the user declines with this box checked, future recommendations
                            // are turned off.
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

                                            // A recommendation request that became pending while
                                            // this dialog was showing runs now.
                                            runPendingRecommend();
                                        }
                                    })
                                    .create();

                            // The dialog holds the hint guard until it is dismissed.
                            reserveHintGuard();
                            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    releaseHintGuard();
                                    runPendingRecommend();
                                }
                            });
                            dialog.show();
                            return;
                        }
                    }
                    // No dialog was shown, so the queued request, if any, starts now.
                    runPendingRecommend();
                }
            };

            // Set before execute so that a call made during the request is queued.
            recommendRequested = true;
            t.execute();

            return true;
        }
        catch (RecommendMapTransaction.RecommendationsUnavailableException e) {
            return false;
        }
    }

    /**
     * Starts the queued request once none is running. The fields are cleared first so that the
     * call can queue a new request.
     */
    private void runPendingRecommend() {
        if (!recommendRequested && pendingRecommend != null) {
            GeoCoordinate pos = pendingRecommend;
            OnSwitchedMapListener listener = pendingRecListener;
            pendingRecommend = null;
            pendingRecListener = null;
            switchToRecommendedMap(pos, listener);
        }
    }

    private boolean canReadContacts() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
    }

    /**********************************************************************************************
    * Implementation of TargetManager.OnInitializationDoneListener;
     */

    @Override
    public void onInitializationDone() {
        // Targets are loaded. Visuals are created, the saved selection is restored or left for the
        // cloud sync, the target list button is enabled, and GPS status updates are allowed, after
        // a 2.5 s delay on Android 8 and later.
        TargetManager tm = TargetManager.getInstance();
        tm.addTargetsListener(this);

        for (TargetBase t : tm.getTargets()) {
            if (!(t instanceof TargetFolder))
                targets.put(t, new TargetVisual(t));
        }

        String selectedStr = settings.mapSelectedTarget.get();
        if (selectedStr != null) {
            TargetBase target = TargetManager.getInstance().getTarget(UUID.fromString(selectedStr));
            // A target not found yet, or one without a position, waits for
            // onInitialTargetCloudSyncDone.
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
                    // 25 sleeps of 100 ms, 2.5 s in all, on a minimum-priority thread; an
                    // interrupt only shortens one step.
                    for (int i = 0; i < 25; i++) {
                        try { Thread.sleep(100); } catch (InterruptedException e) {}
                    }
                    App.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Skipped if the activity was destroyed in the meantime.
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
    /**
     * Mirrors the local user's GPS state in the GPS and Bark Vision buttons and keeps background
     * location running: a foreground service on Android 8 and later, and before that an ongoing
     * notification that opens WakeUpActivity when tapped.
     */
    private void updateGpsStatus() {
        if (!okToUpdateGpsStatus)
            return;

        boolean gpsOn = TargetManager.getInstance().getLocalUser().isGpsOn();
        draggables.get(R.id.func_gps).setChecked(gpsOn);
        draggables.get(R.id.func_bark_vision).setEnabled(BarkVisionActivity.isSupported() && gpsOn);

        if (Build.VERSION.SDK_INT >= 26) {
            if (gpsOn && fgService == null) {
                fgService = new Intent(this, OreoBackgroundLocationService.class);
                startForegroundService(fgService);
            }
            else if (!gpsOn && fgService != null) {
                // If GPS went off before the service reported that it had started, GPS is turned
                // back on and the service is kept. The service is stopped only after it has
                // started.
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
                nm.notify(1, notification);
            }
            else if (!gpsOn && notification != null) {
                NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
                nm.cancel(1);
                notification = null;
            }
        }
    }

    /**
     * Second try for a selection deferred in onInitializationDone. A malformed saved id is
     * ignored; a target still missing or without a position clears the saved selection.
     */
    @Override
    public void onInitialTargetCloudSyncDone() {
        if (focusWaitsCloudSync) {
            String selectedStr = settings.mapSelectedTarget.get();
            if (selectedStr != null) {
                UUID id = null;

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
        // Folders get no visual and no button. Each other new target gets a hidden button that
        // selects it, and the layout pass for the current UI mode then places that button.
        if (!(target instanceof TargetFolder)) {
            targets.put(target, new TargetVisual(target));
            updateTargetCycle();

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

    /**
     * Deselects first so that the info bar and poll focus let go of the target, then removes its
     * visual and its function.
     */
    @Override
    public void onTrackingTargetRemoved(TargetBase target) {
        if (target == selectedTarget)
            selectTarget(null, false, false);

        TargetVisual r = targets.get(target);
        if (r != null) {
            r.remove();
            targets.remove(target);
        }
        updateTargetCycle();

        MapViewFunction partner = draggables.get(target.getUiId());
        // The id is unregistered only when it maps to a MapViewTargetFunction.
        if (partner != null && partner instanceof MapViewTargetFunction) {
            unregisterViewFunction(target.getUiId(), true);
        }
    }

    /**
     * Removes every visual from the map and forgets them all; onDestroy calls it.
     */
    private void clearTargets() {
        for (TargetVisual r : targets.values())
            r.remove();
        targets.clear();
    }

    /**
     * Changes the selected target (null deselects) and updates everything that depends on it:
     * symbol highlight, function check state, poll focus, wearable, info bar, crosshair line,
     * target cycle and saved settings. A target without a visual or known position becomes a
     * deselect by a call with null. With zoomIn and the map at zoom 8, the view jumps to zoom 15
     * on the target; at zoom 12 the zoom stays and, when following, only the centre moves.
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
                // Leaving a mobile target resets its fixed tail start to 0, ending a measurement
                // started from the info bar.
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
            if(visual == null || pos == null || pos.isUnknown())
            {
                selectTarget(null, false, false);
            }
            else
            {
                visual.setSelected(true);
                // The parameter followSelected hides the field of the same name, so the field is
                // written through this.
                this.followSelected = followSelected;
                // When the current base has limited bounds, a map recommendation is made for the
                // target's position; accepting it centres on the target at zoom 15 on the new map.
                if(currentBaseSource != null && currentBaseSource.source.getBounds() != null)
                {
                    switchToRecommendedMap(pos, new OnSwitchedMapListener() {
                        @Override
                        public void onMapSwitched()
                        {
                            map.setView(pos, CENTER_TARGET_PREFERRED_Z);
                        }
                    });
                }
                if(zoomIn && map.getZoomLevel() < CENTER_TARGET_MIN_Z)
                    map.setView(pos, CENTER_TARGET_PREFERRED_Z);
                else if(followSelected)
                    map.setCenter(pos);
            }
        }

        if(selectedTarget instanceof MobileTarget)
            TargetManager.getInstance().setPollFocus((MobileTarget)selectedTarget);
        else
            TargetManager.getInstance().setPollFocus(null);

        // The wearable follows the selected target, but gets null when that target is the user.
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
        settings.mapFollowsSelected.set(selectedTarget != null && this.followSelected ? true : false);
        // A new selection may make the info bar hint due.
        triggerHints();
    }

    private boolean checkGpsPermission()
    {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Explains background location use before the system prompt. With the permission already
     * granted, the local user is only told so.
     */
    private void requestGpsPermission()
    {
        if(!checkGpsPermission())
        {
            // Reserves the hint guard while the dialog is up; permissionsForLocation releases it,
            // or the deny and cancel handlers do.
            reserveHintGuard();
            new AlertDialog.Builder(this)
                .setTitle(R.string.background_location_title)
                .setMessage(R.string.background_location_text)
                .setPositiveButton(R.string.action_allow, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // On Android 10 (Q) and later, background location is requested together
                        // with fine location.
                        String perms[] = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ?
                                new String[] {
                                        android.Manifest.permission.ACCESS_FINE_LOCATION,
                                        android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
                                } : new String[]{ android.Manifest.permission.ACCESS_FINE_LOCATION };
                        ActivityCompat.requestPermissions(MainActivity.this, perms, PERMISSION_QUERY_LOCATION);
                    }
                })
                .setNegativeButton(R.string.action_deny, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        releaseHintGuard();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        releaseHintGuard();
                    }
                })
                .create().show();
        }
        else
        {
            TargetManager.getInstance().getLocalUser().setGpsPermission(true);
        }
    }

    /**
     * Releases the guard taken by requestGpsPermission. Only the first result, fine location,
     * decides the outcome; the background location result is not checked.
     */
    private void permissionsForLocation(final int[] grantResults)
    {
        App.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                releaseHintGuard();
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
     * Asks what to do with a licence the server reports as already activated. Transfer calls
     * activateLicense with the stored key and true; cancel forgets the licence. The dialog holds
     * the hint guard until dismissed.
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

    /**
     * Shown only for status UNKNOWN_LICENSE; for any other status, nothing happens. Retry reopens
     * the licence wizard with request code 1, and cancel forgets the licence.
     */
    private void licenseRetryQuery()
    {
        final LicenseManager lm = LicenseManager.getInstance();
        License license = lm.getLicense();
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
                    // Declining shows a snack whose action stops future SMS prompts.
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
     * Reacts to the licence state and returns false only when it started the licence wizard. No
     * licence: maps are refreshed, and the wizard opens unless it was already shown or the user
     * opted out. Valid licence: a validity or expiry snack, the key saved, and an optional SMS
     * check. Other states act on the server status; prompts go through runWhenActive, so they wait
     * for a resumed activity.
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
            // Whole days until expiry. 31 or more gives a short confirmation; 30 or fewer gives a
            // long snack offering to extend. With 12 days left, the expiring message shows 12.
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
                            // Checked again when the task runs, because the licence state may have
                            // changed while it was queued.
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

    /**
     * Evaluates the licence state again, waiting until the activity is resumed.
     */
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

    /**
     * A cancelled wizard gets a snack whose action stops further licence questions.
     */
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

    /**
     * With a licence present, the same key (case ignored) is checked again, and a different key
     * goes to LicenseExpiredActivity as newKey. Without a licence, the given key is checked
     * directly.
     */
    private void newLicenseKey(String key)
    {
        final LicenseManager lm = LicenseManager.getInstance();
        if(lm.isLicensePresent())
        {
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

    /**
     * One listener serves all subscribed settings, and several branches can apply to one call. A
     * language change recreates the activity.
     */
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
            recreate();
        }
        if(setting == settings.areaFillWorkaround)
        {
            map.setAreaFillWorkaround(settings.areaFillWorkaround.get());
        }
    }

    /**
     * Opens settings with the four visible map corners as eight doubles, latitude then longitude,
     * in the order top-left, top-right, bottom-left, bottom-right. A page opens that fragment
     * directly with noBack set; a tapRow of 0 or more is passed on.
     */
    private void startSettings(Class<? extends Fragment> page, int tapRow)
    {
        Intent intent = new Intent(this, SettingsActivity.class);
        // the four corners of the visible map area
        GeoCoordinate topLeft = map.viewportToGeoCoordinate(0.0, 0.0);
        GeoCoordinate topRight = map.viewportToGeoCoordinate(map.getWidth(), 0.0);
        GeoCoordinate bottomLeft = map.viewportToGeoCoordinate(0.0, map.getHeight());
        GeoCoordinate bottomRight = map.viewportToGeoCoordinate(map.getWidth(), map.getHeight());
        intent.putExtra("mapCorners", new double[] {
                topLeft.getLatitude(), topLeft.getLongitude(),
                topRight.getLatitude(), topRight.getLongitude(),
                bottomLeft.getLatitude(), bottomLeft.getLongitude(),
                bottomRight.getLatitude(), bottomRight.getLongitude()
        });
        if(page != null)
        {
            intent.putExtra("page", page.getName());
            intent.putExtra("noBack", true);
        }
        if(tapRow >= 0)
            intent.putExtra("tapRow", tapRow);
        startActivity(intent);
    }

    /**
     * Adds a function to draggables, wires its dragging to the trash can and the position
     * settings, optionally adds its view to the layout, and registers it in the global registry.
     * Dropping it on the trash hides it and removes it from draggablesVisible, with an undo snack.
     * Any other drop stores the position under a key that includes the display rotation, so each
     * orientation keeps its own layout.
     */
    private void registerViewFunction(boolean addToLayout, final MapViewFunction func)
    {
        DragHelper placing = func.getPlacing();
        draggables.put(func.id, func);
        placing.setTrashcan(trash);
        placing.setOnDragListener(new DragHelper.OnDragListener() {
            @Override
            public boolean onDrag(View view, DragHelper.DragEvent event)
            {
                // drag started
                if(event.getAction() == 1)
                {
                    // The trash can appears only for removable functions in the complete UI, and
                    // the crosshair hides during the drag.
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
                    // The scale text is recomputed while the scale bar itself is being dragged.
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
                        return false;
                    }
                    else
                    {
                        // Positions are rounded to whole pixels and stored per function and
                        // rotation.
                        String fid = func.getKeyName(getWindowManager().getDefaultDisplay().getRotation());
                        settings.draggableX.of(fid).set(Math.round(event.getPlacing().getPositionX()));
                        settings.draggableY.of(fid).set(Math.round(event.getPlacing().getPositionY()));
                    }
                }
                return true;
            }
        });
        // Views are inserted just before the placeholder, so later children of the layout are
        // drawn on top of them.
        CoordinatorLayout.LayoutParams params = null;
        if(addToLayout)
        {
            params = new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setBehavior(new DraggableDodgeBehavior());
            func.getView().setLayoutParams(params);
            coordLayout.addView(func.getView(), coordLayout.indexOfChild(
                    coordLayout.findViewById(R.id.insertion_placeholder)));
        }
        final String fid = func.getKeyName();
        // The default trigger listener only logs; callers set their own listener afterwards.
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

    /**
     * Removes a function from draggables and from the registry. A visible view fades out first and
     * is then removed, or, when remove is false, hidden with its alpha reset to 1. An invisible
     * view is removed at once, and only when remove is true.
     */
    private void unregisterViewFunction(int id, boolean remove)
    {
        MapViewFunction func = draggables.get(id);
        if(func == null)
            return;
        ViewFunctionRegistry.getInstance().unregisterFunction(func);
        func.onDetach();
        draggables.remove(id);
        final View view = func.getView();
        if(view.getVisibility() == View.VISIBLE)
        {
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
     * Detaches every function on destroy without removing their views.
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
     * Puts a function on the map in the complete UI: it becomes visible, is saved in
     * draggablesVisible, and its view goes to mainLayout.setDragHandover. In the easy UI nothing
     * happens.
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

    /**
     * Opens the map chooser. Type 1 picks the base map and type 2 toggles overlay layers, as
     * onMapSourceClick reads them.
     */
    private class MapListTriggerListener implements MapViewFunction.SimpleListener
    {
        final int type;

        MapListTriggerListener(int type)
        {
            this.type = type;
        }

        @Override
        public void onTrigger(MapViewFunction mapViewFunction)
        {
            MapLayerChooserDialog fragment = MapLayerChooserDialog.newInstance(type);

            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.layout_main, fragment, "mapSelectDialog")
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .addToBackStack("mapSelectDialog")
                    .commit();
        }
    }

    /**
     * Creates the built-in functions with default positions computed from the screen size, applies
     * the UI mode, and wires triggers and state listeners. It resets the registry first, so it
     * must run before any target, map or team function is registered.
     */
    private void registerStandardViewFunctions() {
        int screenHeight = Util.getScreenHeight();
        int screenWidth = Util.getScreenWidth();
        int headerHeight = Util.getStatusBarHeight();

        // m is the drag margin, d the gap between buttons and bs the button size in pixels. row is
        // the top edge of the bottom row; mapLeft and compassLeft are the right column, and right
        // is one button and one gap to the left of it.
        int m = Math.round(DragHelper.DRAG_MARGIN);
        int d = 3 * m;
        int bs = Math.round(Util.dpToPx(40));

        int row = screenHeight - m - bs;
        int mapLeft = screenWidth - m - bs;
        int right = screenWidth - m - 2 * bs - d;
        int compassLeft = screenWidth - m - bs;

        // Vertical position for the zoom-in button, centred between the status bar and the screen
        // bottom. With screen height 1920, header 72 and bs 120, it is 72 + 864 = 936; the cycle
        // button sits bs + d above it and zoom-out bs + d below it.
        int zt = headerHeight + (screenHeight - headerHeight - bs) / 2;

        ViewFunctionRegistry r = ViewFunctionRegistry.getInstance();
        r.reset();

        registerViewFunction(true, new MapViewFunction(
                R.id.func_cycle_targets, R.string.func_group_main,
                R.string.func_cycle_targets, this, false, 0,
                mapLeft, zt - bs - d).setDefault(true));

        // standard map functions

        registerViewFunction(true, new MapViewFunction(
                R.id.func_zoom_in, R.string.func_group_main,
                R.string.func_zoom_in, this, false, R.drawable.ic_zoom_in_black_24dp,
                mapLeft, zt).setDefault(true));
        registerViewFunction(true, new MapViewFunction(
                R.id.func_zoom_out, R.string.func_group_main,
                R.string.func_zoom_out, this, false,
                R.drawable.ic_zoom_out_black_24dp, mapLeft, zt + bs+d)
                .setDefault(true));

        if (compass != null)
            registerViewFunction(true, new MapViewFunction(
                R.id.func_compass, R.string.func_group_main,
                R.string.func_compass, this, true, R.drawable.ic_compass_c,
                compassLeft, headerHeight + m).setDefault(true));

        registerViewFunction(true, new MapViewFunction(
                R.id.func_map_north, R.string.func_group_main,
                R.string.func_map_north, this, false, R.drawable.ic_map_north,
                right, headerHeight + m).setDefault(false, true));
        registerViewFunction(true, new MapViewFunction(
                R.id.func_gps, R.string.func_group_main,
                R.string.func_gps_toggle, this, false,
                R.drawable.ic_gps_on, screenWidth - m - 2 * d - 3 * bs, row)
                .setDefault(true));
        registerViewFunction(true, new MapViewFunction(
                R.id.func_targets, R.string.func_group_main,
                R.string.func_target_list, this, false,
                R.drawable.ic_target_list, right, row).setDefault(true));
        registerViewFunction(true, new MapViewFunction(
                R.id.func_more, R.string.func_group_main,
                R.string.func_show_menu, this, false,
                R.drawable.ic_more_vert_black_24dp, compassLeft, row).setDefault(true));

        // The scale and coordinate readouts wrap views that already exist in the layout, so they
        // are registered without adding a view.
        registerViewFunction(false, new MapViewFunction(
                R.id.info_scale, R.string.func_group_main,
                R.string.func_map_scale, scale, m, screenHeight - m -
                bs + bs / 2 - (int)Util.dpToPx(16)).setDefault(true));
        registerViewFunction(false, new MapViewFunction(
                R.id.info_coordinates, R.string.func_group_main,
                R.string.func_map_coordinates, coordinateView, m,
                row - m - (int)Util.spToPx(12)));

        // Menu-only functions as id, icon and title. Their default position of 0,0 means no
        // default, so the complete UI floats them to a free spot when they are shown.
        int mi[][] = {
                { R.id.func_feedback, R.drawable.ic_feedback_black_24dp, R.string.menu_item_feedback
                },
                { R.id.func_timeline, R.drawable.ic_timelapse_black_24dp, R.string.menu_item_timeline },
                { R.id.func_bark_vision, R.drawable.ic_camera_alt_black_24dp,
                    R.string.menu_item_bark_vision
                },

                { R.id.func_new_poi, R.drawable.ic_place_black_24dp, R.string.menu_item_new_poi },
                { R.id.func_new_line, R.drawable.ic_timeline_black_24dp, R.string.menu_item_measure_line },
                { R.id.func_new_area, R.drawable.ic_panorama_horizontal_black_24dp,
                    R.string.menu_item_new_area
                }, { R.id.func_map_search, R.drawable.ic_magnify, R.string.menu_item_search_map
                }, { R.id.func_share_position, R.drawable.ic_share_black_24dp,
                    R.string.menu_item_share_position
                },

                { R.id.func_base_map, R.drawable.ic_earth, R.string.menu_item_base_map },
                { R.id.func_map_layers, R.drawable.ic_layers_black_24dp, R.string.menu_item_map_layers
                },

                { R.id.func_teams, R.drawable.ic_group_black_24dp, R.string.title_preferences_teams
                }, { R.id.func_settings, R.drawable.ic_settings_black_24dp,
                    R.string.menu_item_settings
                },

                { R.id.func_marker_migration, R.drawable.ic_transform_black_24dp,
                        R.string.menu_item_migrate_markers }
        };

        for (int[] aMi : mi) {
            registerViewFunction(true,
                    new MapViewFunction(aMi[0], R.string.func_group_main_menu,
                            aMi[2], this, false, aMi[1], 0, 0));
        }

        // The UI mode is applied now so that the checks below see each function's final
        // visibility.
        if (settings.easyUi.get())
            setupFunctionsForEasyUi();
        else
            setupFunctionsForCompleteUi();

        dbCompass = draggables.get(R.id.func_compass);
        dbMapNorth = draggables.get(R.id.func_map_north);

        // standard zoom functions

        draggables.get(R.id.func_zoom_in).setTriggerListener(
                new MapViewFunction.SimpleListener() {
                    public void onTrigger(MapViewFunction f) {
                        // Zoom buttons step to the next whole level: from 12.4, zoom in goes to 13
                        // and zoom out to 11.
                        map.setZoomLevel(Math.round(map.getZoomLevel() + 1.0));
                    }
                });

        draggables.get(R.id.func_zoom_out).setTriggerListener(
                new MapViewFunction.SimpleListener() {
                    public void onTrigger(MapViewFunction f) {
                        map.setZoomLevel(Math.round(map.getZoomLevel() - 1.0));
                    }
                });

        // Rotation gestures are allowed only while the north button is visible; without it the map
        // is held at north.
        if (dbMapNorth.isViewVisible())
            map.setRotationEnabled(true);
        else {
            map.setRotationEnabled(false);
            map.setHeading(0.0);
        }

        dbMapNorth.addStateListener(new MapViewFunction.StateListener() {
            public void onViewVisibleChanged(MapViewFunction f, boolean v) {
                map.setRotationEnabled(v);
                if (!v)
                    animateMapRotationToZero();
            }

            public void onCheckedChanged(MapViewFunction f, boolean v) {
            }

            public void onEnabledChanged(MapViewFunction f, boolean v) {
            }
        });
        // Tapping north stops compass following and animates back to north.
        dbMapNorth.setTriggerListener(new MapViewFunction.SimpleListener() {
            public void onTrigger(MapViewFunction f) {
                if (f.isChecked())
                    f.setChecked(false);
                if (dbCompass != null)
                    dbCompass.setChecked(false);
                animateMapRotationToZero();
            }
        });

        if (dbCompass != null) {
            dbCompass.setTriggerListener(new MapViewFunction.SimpleListener() {
                public void onTrigger(MapViewFunction v) {
                    v.toggle();
                }
            });
            dbCompass.addStateListener(new MapViewFunction.StateListener() {
                public void onCheckedChanged(MapViewFunction v, boolean c) {
                    // Following starts at once with the current compass angle. Turning it off
                    // returns to north only when the north button is hidden.
                    if (c) {
                        float a = compass.getAngle();
                        if (!Float.isNaN(a) && !Float.isInfinite(a))
                            map.setHeading(-a);
                    } else {
                        if (!dbMapNorth.isViewVisible())
                            animateMapRotationToZero();
                    }
                    // The choice is saved and restored below when the compass button is visible.
                    settings.mapHeadingFollowsCompass.set(c);
                }

                public void onViewVisibleChanged(MapViewFunction v, boolean b) {
                    if (!b)
                        v.setChecked(false);
                }

                public void onEnabledChanged(MapViewFunction v, boolean b) {
                }
            });
            if (settings.mapHeadingFollowsCompass.get()
                    && dbCompass.isViewVisible())
                dbCompass.setChecked(true);
        }

        final MapViewFunction timeline = draggables.get(R.id.func_timeline);
        timeline
                .setTriggerListener(new MapViewFunction.SimpleListener() {
                    public void onTrigger(MapViewFunction f) {
                        f.toggle();
                    }
                });
        timeline.addStateListener(new MapViewFunction.StateListener() {
            // Closing the timeline ends an archived session and deselects, or else returns the
            // time cursor to real time.
            public void onCheckedChanged(MapViewFunction v, boolean c) {
                MainMenuItem mi = mainMenu.getItemByFunction(R.id.func_timeline);
                if (c) {
                    timelineBar.setVisibility(View.VISIBLE);
                    if (mi != null) {
                        if (TargetManager.getInstance().isArchivedSession())
                            mi.setTitle(R.string.menu_item_close_archives);
                        else
                            mi.setTitle(R.string.menu_item_close_timeline);
                    }
                } else {
                    timelineBar.setVisibility(View.INVISIBLE);
                    if (mi != null)
                        mi.setTitle(R.string.menu_item_timeline);
                    if (TargetManager.getInstance().isArchivedSession()) {
                        TargetManager.getInstance().stopArchived();
                        selectTarget(null, false, false);
                    } else
                        TimeCursor.getInstance().setRealtime();
                }
            }

            public void onViewVisibleChanged(MapViewFunction v, boolean b) {
            }

            public void onEnabledChanged(MapViewFunction v, boolean b) {
            }
        });

        final UserTarget user = TargetManager.getInstance().getLocalUser();

        final MapViewFunction barkV = draggables.get(R.id.func_bark_vision);
        barkV.setEnabled(BarkVisionActivity.isSupported() && user.isGpsOn());
        barkV.setTriggerListener(new MapViewFunction.SimpleListener() {
            public void onTrigger(MapViewFunction f) {
                Intent i = new Intent(MainActivity.this, BarkVisionActivity.class);
                startActivity(i);
            }
        });

        final MapViewFunction gps = draggables.get(R.id.func_gps);
        gps.setChecked(user.isGpsOn());
        gps.getButton().setImageResource(
                user.isGpsOn() ? R.drawable.ic_gps_on : R.drawable.ic_gps_off);

        // Disabling always shows the off icon; the checked state picks the icon and the menu
        // title.
        gps.addStateListener(new MapViewFunction.StateListener() {
            public void onEnabledChanged(MapViewFunction v, boolean e) {
                v.getButton().setImageResource(R.drawable.ic_gps_off,
                        false);
            }

            public void onCheckedChanged(MapViewFunction v, boolean c) {
                v.getButton().setImageResource(
                        c ? R.drawable.ic_gps_on
                                : R.drawable.ic_gps_off, false);
                MainMenuItem mi = mainMenu.getItemByFunction(R.id.func_gps);
                if (mi != null)
                    mi.setTitle(c ? R.string.menu_item_turn_gps_off
                            : R.string.menu_item_turn_gps_on);
            }

            public void onViewVisibleChanged(MapViewFunction v, boolean b) {
            }
        });

        gps.setTriggerListener(new MapViewFunction.SimpleListener() {
            // When turning on, a denied permission that has since been granted is recorded first.
            // If the permission state is still unknown after GPS is switched on, the permission
            // request opens.
            public void onTrigger(MapViewFunction g) {
                if (g.isChecked())
                    user.setGpsOn(false);
                else {
                    if (Util.equal(user.isGpsPermission(), Boolean.FALSE)
                            && checkGpsPermission())
                        user.setGpsPermission(true);
                    user.setGpsOn(true);
                    if (user.isGpsPermission() == null)
                        requestGpsPermission();
                }
            }
        });

        draggables.get(R.id.func_teams).setTriggerListener(
                new MapViewFunction.SimpleListener() {
                    public void onTrigger(MapViewFunction f) {
                        startSettings(TeamPreferencesFragment.class, -1);
                    }
                });

        draggables.get(R.id.func_settings).setTriggerListener(
                new MapViewFunction.SimpleListener() {
                    public void onTrigger(MapViewFunction f) {
                        startSettings(null, -1);
                    }
                });

        draggables.get(R.id.func_marker_migration).setTriggerListener(
                new MapViewFunction.SimpleListener() {
                    public void onTrigger(MapViewFunction g) {
                       migrateMarkers();
                    }
                });

        draggables.get(R.id.func_base_map).setTriggerListener(new MapListTriggerListener(1));
        draggables.get(R.id.func_map_layers).setTriggerListener(new MapListTriggerListener(2));

        // The cycle button is forced to 40 dp square.
        cycle = draggables.get(R.id.func_cycle_targets);
        int bs2 = (int) Util.dpToPx(40);
        cycle.getButton().getLayoutParams().width = bs2;
        cycle.getButton().getLayoutParams().height = bs2;

        cycle.setTriggerListener(new MapViewFunction.SimpleListener() {
            public void onTrigger(MapViewFunction v) {
                if (cycleNext != null)
                    selectTarget(cycleNext, true, true);
            }
        });

        // Disabled until the targets are loaded; onInitializationDone enables it.
        draggables.get(R.id.func_targets).setEnabled(false);
        draggables.get(R.id.func_targets).setTriggerListener(
                new MapViewFunction.SimpleListener() {
                    public void onTrigger(MapViewFunction g) {
                        Intent i = new Intent(MainActivity.this, TargetListActivity.class);
                        // The selected target's UUID and the known map centre are passed as
                        // extras. The result comes back under ACTIVITY_TARGET_LIST.
                        if (selectedTarget != null)
                            i.putExtra("selectedTarget", selectedTarget.getUUID().toString());
                        GeoCoordinate c = map.getCenter();
                        if (c != null && !c.isUnknown()) {
                            i.putExtra("latitude", c.getLatitude());
                            i.putExtra("longitude", c.getLongitude());
                        }
                        startActivityForResult(i, ACTIVITY_TARGET_LIST);
                    }
                });

        draggables.get(R.id.func_new_poi).setTriggerListener(
                new MapViewFunction.SimpleListener() {
                    public void onTrigger(MapViewFunction f) {
                        Intent i = new Intent(MainActivity.this, EditTargetActivity.class);
                        i.putExtra("newTarget", "POI");
                        GeoCoordinate c = map.getCenter();
                        if (c != null && !c.isUnknown()) {
                            i.putExtra("latitude", c.getLatitude());
                            i.putExtra("longitude", c.getLongitude());
                        }
                        // The new POI opens at the map centre when that is known. The result comes
                        // back under ACTIVITY_NEW_TARGET.
                        startActivityForResult(i, ACTIVITY_NEW_TARGET);
                    }
                });

        final MapViewFunction funcLineMarker = draggables.get(R.id.func_new_line);
        final MapViewFunction funcAreaMarker = draggables.get(R.id.func_new_area);
        funcLineMarker
                .setTriggerListener(new MapViewFunction.SimpleListener() {
                    public void onTrigger(MapViewFunction f) {
                        f.toggle();
                    }
                });
        funcAreaMarker
                .setTriggerListener(new MapViewFunction.SimpleListener() {
                    public void onTrigger(MapViewFunction f) {
                        f.toggle();
                    }
                });
        // Line and area modes exclude each other: checking one disables the other and first closes
        // drawing mode.
        funcLineMarker.addStateListener(new MapViewFunction.StateListener() {
            public void onCheckedChanged(MapViewFunction v, boolean c) {
                MainMenuItem mi = mainMenu.getItemByFunction(R.id.func_new_line);
                if (c) {
                    if (chatDrawingBar.getVisibility() == View.VISIBLE)
                        drawingStop();
                    lineAreaBar.setVisibility(View.VISIBLE);
                    if (mi != null)
                        mi.setTitle(R.string.menu_item_close_line_marker);
                    funcAreaMarker.setEnabled(false);
                    startLineArea(false);
                } else {
                    lineAreaBar.setVisibility(View.INVISIBLE);
                    if (mi != null)
                        mi.setTitle(R.string.menu_item_measure_line);
                    funcAreaMarker.setEnabled(true);
                    stopLineArea();
                }
            }

            public void onEnabledChanged(MapViewFunction v, boolean b) {
            }

            public void onViewVisibleChanged(MapViewFunction v, boolean b) {
            }
        });

        funcAreaMarker.addStateListener(new MapViewFunction.StateListener() {
            public void onCheckedChanged(MapViewFunction v, boolean c) {
                MainMenuItem mi = mainMenu.getItemByFunction(R.id.func_new_area);
                if (c) {
                    if (chatDrawingBar.getVisibility() == View.VISIBLE)
                        drawingStop();
                    lineAreaBar.setVisibility(View.VISIBLE);
                    if (mi != null)
                        mi.setTitle(R.string.menu_item_close_area_marker);
                    funcLineMarker.setEnabled(false);
                    startLineArea(true);
                } else {
                    lineAreaBar.setVisibility(View.INVISIBLE);
                    if (mi != null)
                        mi.setTitle(R.string.menu_item_new_area);
                    funcLineMarker.setEnabled(true);
                    stopLineArea();
                }
            }

            public void onEnabledChanged(MapViewFunction v, boolean b) {
            }

            public void onViewVisibleChanged(MapViewFunction v, boolean b) {
            }
        });

        draggables.get(R.id.func_map_search).setEnabled(MapSearchTransaction.doable());
        draggables.get(R.id.func_map_search).setTriggerListener(
                new MapViewFunction.SimpleListener() {
                    public void onTrigger(MapViewFunction f) {
                        onSearchRequested();
                    }
                });

        draggables.get(R.id.func_share_position).setTriggerListener(
                new MapViewFunction.SimpleListener() {
                    public void onTrigger(MapViewFunction f) {
                        // Builds a one-line name field and shows the keyboard, posted, when it
                        // gets focus. On OK, a map link for the centre and the name is created and
                        // sent through the share chooser as "name – url".
                        LinearLayout v = new LinearLayout(MainActivity.this);
                        v.setOrientation(LinearLayout.HORIZONTAL);
                        v.setPadding((int) Util.dpToPx(10), 0, (int) Util.dpToPx(10), 0);
                        final EditText edit = new EditText(MainActivity.this);
                        edit.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT));
                        edit.setMaxLines(1);
                        edit.setInputType(InputType.TYPE_CLASS_TEXT);
                        edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                            public void onFocusChange(View v, boolean hasFocus) {
                                edit.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        InputMethodManager imm = (InputMethodManager) MainActivity.this
                                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                                        imm.showSoftInput(edit, InputMethodManager.SHOW_IMPLICIT);
                                    }
                                });
                            }
                        });
                        edit.addTextChangedListener(new TextWatcher() {
                            public void afterTextChanged(Editable s) {
                                positionShareTitle = s.toString();
                            }

                            public void beforeTextChanged(CharSequence s, int start, int count,
                                    int after) {
                            }

                            public void onTextChanged(CharSequence s, int start, int before,
                                    int count) {
                            }
                        });
                        if (positionShareTitle != null)
                            edit.setText(positionShareTitle);
                        v.addView(edit);
                        AlertDialog dialog = new AlertDialog.Builder(MainActivity.this)
                                .setMessage(R.string.name_for_position).setView(v)
                                .setPositiveButton(android.R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int w) {
                                                final String name = edit.getText().toString();
                                                new CreateMapLinkTransaction(map.getCenter(), name,
                                                        null) {
                                                    protected void onPostExecute(
                                                            ResultWithUrl result) {
                                                        if (result != null && result.url != null) {
                                                            Intent send = new Intent();
                                                            send.setAction(Intent.ACTION_SEND);
                                                            send.putExtra(Intent.EXTRA_TEXT, name
                                                                    + " – " + result.url);
                                                            send.setType("text/plain");
                                                            startActivity(Intent.createChooser(send,
                                                                    getString(R.string.share_to)));
                                                        }
                                                    }
                                                }.execute();
                                            }
                                        })
                                .setNegativeButton(android.R.string.cancel, null)
                                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    // Dismissing always clears the share state and releases the
                                    // guard taken just before show.
                                    public void onDismiss(DialogInterface arg0) {
                                        releaseHintGuard();
                                        positionShareTitle = null;
                                        positionShareOn = false;
                                    }
                                }).create();
                        edit.requestFocus();
                        reserveHintGuard();
                        dialog.show();
                        positionShareOn = true;
                    }
                });

        draggables.get(R.id.func_feedback).setTriggerListener(
                new MapViewFunction.SimpleListener() {
                    public void onTrigger(MapViewFunction f) {
                        AboutBBarkFragment.sendFeedback(MainActivity.this);
                    }
                });
    }

    /**
     * The drawers stay locked closed while the chooser is open.
     */
    @Override
    public void onMapChooserDialogStart(MapLayerChooserDialog dialog) {
        mainLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    @Override
    public void onMapChooserDialogStop(MapLayerChooserDialog dialog) {
        mainLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    @Override
    public void onMapChooserDialogCloseRequest(MapLayerChooserDialog dialog) {
        getSupportFragmentManager().popBackStack("mapSelectDialog", FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /**
     * Type 1 sets the base and closes the chooser. Type 2 toggles the overlay in a copy of the
     * saved set, stores the copy and keeps the chooser open for more changes.
     */
    @Override
    public void onMapSourceClick(MapSource mapSource) {
        MapLayerChooserDialog dialog = (MapLayerChooserDialog)getSupportFragmentManager().findFragmentByTag("mapSelectDialog");
        if (dialog == null)
            return;

        String mapId = mapSource.getId();
        if (dialog.getType() == 1) {
            settings.mapBaseLayer.set(mapId);
            getSupportFragmentManager().popBackStack("mapSelectDialog", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } else if (dialog.getType() == 2) {
            Set<String> layers = settings.mapAdditionalLayers.get();
            Set<String> newLayers = new HashSet<>();
            if (layers != null) {
                newLayers.addAll(layers);
            }
            if (newLayers.contains(mapId)) {
                newLayers.remove(mapId);
            } else {
                newLayers.add(mapId);
            }
            settings.mapAdditionalLayers.set(newLayers);
        }
    }

    /**
     * In the complete UI, a long click drops the map's button onto the map and closes the chooser;
     * the return value tells whether it was handled.
     */
    @Override
    public boolean onMapSourceLongClick(MapSource mapSource) {
        boolean easyUi = Settings.getInstance().easyUi.get();
        if (easyUi) {
            return false;
        }

        Integer id = mapToId.get(mapSource.getId());
        dropDraggable(id);
        getSupportFragmentManager().popBackStack("mapSelectDialog", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        return true;
    }

    /**
     * The compass button always turns with the compass reading. While following, the map heading
     * is the negated compass heading, corrected by the local declination when that is enabled and
     * the user's position is known. A heading of 30° with a declination of 8° turns the map to
     * -38°.
     */
    @Override
    public void onCompassChanged(float heading) {
        if (Float.isNaN(heading) || Float.isInfinite(heading))
            return;

        dbCompass.getButton().setRotation(-heading);

        if (dbCompass.isChecked()) {
            if (Settings.getInstance().useDeclination.get()) {
                TrackDataPoint localUserTrack = TargetManager.getInstance().getLocalUser().getLatest();

                // Compensate for magnetic declination
                // If we don't know the user position, we simply don't
                if (localUserTrack != null && !localUserTrack.isUnknown()) {
                    double declination = DeclinationManager.get().getCorrectionAt(localUserTrack);
                    heading = (float) (heading + declination);
                }
            }

            map.setHeading(-heading);
        }
    }

    /**
     * Reapplies the placement for the current UI mode.
     */
    private void updateVisibleDraggables() {
        boolean easyUi = settings.easyUi.get();
        if (easyUi) {
            setupFunctionsForEasyUi();
        } else {
            setupFunctionsForCompleteUi();
        }
    }

    /**
     * Two passes. First every function goes to its fixed default position with dragging off; then
     * checked functions that are outside the easy layout but shown while checked get a free
     * floating spot.
     */
    private void setupFunctionsForEasyUi() {
        int numFunctions = draggables.size();

        for (int i = 0; i < numFunctions; i++) {
            MapViewFunction function = draggables.valueAt(i);
            setupFunctionForEasyUi(function);
        }

        for (int i = 0; i < numFunctions; i++) {
            MapViewFunction function = draggables.valueAt(i);
            if (!function.defEasy && function.visibleWhenChecked && function.isChecked()) {
                android.graphics.Point p = placeFloatingDraggable(function.getView());
                function.getPlacing().setPosition(p.x, p.y);
            }
        }
    }

    private void setupFunctionForEasyUi(MapViewFunction function) {
        // Visible when part of the easy layout, or when shown because it is checked.
        boolean visible = (function.defEasy || (function.visibleWhenChecked && function.isChecked()));

        function.setViewVisible(visible);
        function.getPlacing().setDragEnabled(false);
        function.getPlacing().setPosition(function.defX, function.defY);
    }

    /**
     * Places every function in two passes: first those with a saved or default position, then the
     * rest on free spots, so the free-spot search sees the buttons already placed. On first launch
     * there is no saved set, so defaults decide visibility and the resulting set is saved.
     */
    private void setupFunctionsForCompleteUi() {
        // Set up map functions for the complete UI
        int numFunctions = draggables.size();
        int orientation = getWindowManager().getDefaultDisplay().getRotation();
        Set<String> visibleFunctions = settings.draggablesVisible.get();
        boolean firstLaunch = (visibleFunctions == null);

        if (firstLaunch) {
            visibleFunctions = new HashSet<>();
        }

        ArrayList<MapViewFunction> floaters = null;

        for (int i = 0; i < numFunctions; i++) {
            MapViewFunction function = draggables.valueAt(i);
            if (!setupFunctionForCompleteUi(function, visibleFunctions, firstLaunch, orientation, false)) {
                if (floaters == null) {
                    floaters = new ArrayList<>();
                }
                floaters.add(function);
            }
        }

        if (floaters != null) {
            for (MapViewFunction function : floaters) {
                setupFunctionForCompleteUi(function, visibleFunctions, false, orientation, true);
            }
        }

        if (firstLaunch) {
            settings.draggablesVisible.set(visibleFunctions);
        }
    }

    /**
     * Returns false without placing when no position is known and forceDrop is off. Non-removable
     * functions are always visible; removable ones follow the saved set, or are visible while
     * checked if they show when checked.
     */
    private boolean setupFunctionForCompleteUi(MapViewFunction function, Set<String> visibleFunctions, boolean firstLaunch, int orientation, boolean forceDrop) {
        boolean visible;

        if (function.removable) {
            String functionName = function.getKeyName();

            if (firstLaunch) {
                visible = function.defComplete;
                if (visible) {
                    visibleFunctions.add(functionName);
                }
            } else {
                visible = visibleFunctions.contains(functionName) || (function.visibleWhenChecked && function.isChecked());
            }
        } else {
            visible = true;
        }

        // Restore function position
        function.setViewVisible(visible);
        function.getPlacing().setDragEnabled(true);

        String functionNameOr = function.getKeyName(orientation);
        Integer x = settings.draggableX.of(functionNameOr).get();
        Integer y = settings.draggableY.of(functionNameOr).get();

        // A saved position off screen is dropped. With a 1080 px wide screen and 40 dp = 120 px,
        // an x above 960 is rejected.
        if (x != null) {
            if (x < 0 || x > Util.getScreenWidth() - Util.dpToPx(40)) {
                x = null;
            }
        }

        if (y != null) {
            if (y < 0 || y > Util.getScreenHeight() - Util.dpToPx(40)) {
                y = null;
            }
        }

        // A default of 0,0 means no default position.
        if (x == null && (function.defX != 0 || function.defY != 0)) {
            x = function.defX;
        }

        if (y == null && (function.defX != 0 || function.defY != 0)) {
            y = function.defY;
        }

        // Check if we need to find a free place
        if (x == null || y == null) {
            if (!forceDrop) {
                return false;
            }

            android.graphics.Point p = placeFloatingDraggable(function.getView());
            x = p.x;
            y = p.y;
        }

        function.getPlacing().setPosition(x, y);
        return true;
    }

    /**
     * Finds a suitable place for a draggable that hasn't been dropped yet.
     */
    android.graphics.Point placeFloatingDraggable(View target) {
        float borderPadding = DragHelper.DRAG_MARGIN;
        int topPadding = Util.getStatusBarHeight();

        int buttonWidth = Math.round(Util.dpToPx(40));
        int halfButtonWidth = buttonWidth / 2;

        int screenWidth = Util.getScreenWidth();
        int screenHeight = Util.getScreenHeight();

        // Scans a grid of button-sized cells from the bottom left, left to right, then one row up;
        // the lowest row of the screen is left out. A cell is free when it overlaps no visible
        // draggable's area grown by the margin on every side.
        int left = Math.round(borderPadding);
        int right = screenWidth - Math.round(borderPadding) - buttonWidth;
        int top = topPadding + Math.round(borderPadding);
        int bottom = screenHeight - Math.round(borderPadding) - buttonWidth - Math.round(borderPadding) - buttonWidth;

        // The same step is used for columns and rows. If no cell is free, the result is half a
        // button right of the left edge and half a button above the lowest scanned row.
        int xStep = buttonWidth + Math.round(borderPadding);

        ViewGroup container = (ViewGroup)target.getParent();
        int numChildren = container.getChildCount();

        int x = left;
        int y = bottom;

        while (y >= top) {
            boolean filled = false;

            // Check cell availability
            for (int i = 0; i < numChildren; i++) {
                View child = container.getChildAt(i);

                // Ignore the view itself and views not taking drags
                if (child == target || !(child instanceof DragHelper.Draggable) || child.getVisibility() != View.VISIBLE)
                    continue;

                DragHelper.Draggable placed = (DragHelper.Draggable)child;
                int cLeft = (int)placed.getDragHelper().getPositionX() - Math.round(borderPadding);
                int cTop = (int)placed.getDragHelper().getPositionY() - Math.round(borderPadding);
                int cSize = Math.round(borderPadding) * 2 + buttonWidth;

                if (x + buttonWidth > cLeft && x < cLeft + cSize &&
                    y + buttonWidth > cTop && y < cTop + cSize) {
                    filled = true;
                    break;
                }
            }

            if (!filled) {
                return new android.graphics.Point(x, y);
            }

            x += xStep;
            if (x > right) {
                x = left;
                y -= xStep;
            }
        }

        // We didn't find a free spot. Just put it at the middle
        return new android.graphics.Point(left + halfButtonWidth, bottom - halfButtonWidth);
    }

    /**
     * The more button shows as checked while the start drawer is open. After the drawer settles,
     * its state is read 200 ms later.
     */
    private void setupDrawer() {
        final MapViewFunction more = draggables.get(R.id.func_more);

        DrawerLayout.DrawerListener listener = new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(View drawerView) {

            }

            @Override
            public void onDrawerClosed(View drawerView) {

            }

            @Override
            public void onDrawerStateChanged(int newState) {
                if (newState == DrawerLayout.STATE_IDLE) {
                    // A little bit awkward but it'll work.
                    // It will help us get the right state for the button
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            more.setChecked(mainLayout.isDrawerOpen(Gravity.START));
                        }
                    }, 200);
                }
            }
        };

        mainLayout.addDrawerListener(listener);

        more.setTriggerListener(new MapViewFunction.SimpleListener() {
            @Override
            public void onTrigger(MapViewFunction function) {
                more.setChecked(true);
                mainLayout.openDrawer(Gravity.START);
            }
        });
    }

    /**
     * Builds the drawer menu from functions that already exist, so the standard functions must be
     * registered first. chatGroup is the first group, where team chat items are added later;
     * infoGroup receives map info items from updateMapButtons.
     */
    private void setupMenu() {
        mainMenu = new MainMenu(this);

        MainMenuGroup menuGroup = new MainMenuGroup();
        menuGroup.add(new MainMenuItem(R.string.menu_item_migrate_markers, draggables.get(R.id.func_marker_migration)));
        menuGroup.add(new MainMenuItem(TargetManager.getInstance().getLocalUser().isGpsOn()
                ? R.string.menu_item_turn_gps_off : R.string.menu_item_turn_gps_on, draggables.get(R.id.func_gps)));
        menuGroup.add(new MainMenuItem(R.string.menu_item_target_list, draggables.get(R.id.func_targets)));
        menuGroup.add(new MainMenuItem(R.string.menu_item_timeline, draggables.get(R.id.func_timeline)));
        if (BarkVisionActivity.isSupported()) {
            menuGroup.add(new MainMenuItem(R.string.menu_item_bark_vision, draggables.get(R.id.func_bark_vision)));
        }
        mainMenu.add(menuGroup);
        chatGroup = menuGroup;

        MainMenuGroup createGroup = new MainMenuGroup(R.string.menu_group_markers);
        createGroup.add(new MainMenuItem(R.string.menu_item_new_poi, draggables.get(R.id.func_new_poi)));
        createGroup.add(new MainMenuItem(R.string.menu_item_measure_line, draggables.get(R.id.func_new_line)));
        createGroup.add(new MainMenuItem(R.string.menu_item_new_area, draggables.get(R.id.func_new_area)));
        mainMenu.add(createGroup);

        MainMenuGroup infoGroup = new MainMenuGroup(R.string.menu_group_info);
        infoGroup.add(new MainMenuItem(R.string.menu_item_search_map, draggables.get(R.id.func_map_search)));
        infoGroup.add(new MainMenuItem(R.string.menu_item_share_position, draggables.get(R.id.func_share_position)));
        mainMenu.add(infoGroup);
        this.infoGroup = infoGroup;

        MainMenuGroup configGroup = new MainMenuGroup(R.string.menu_group_prefs);
        configGroup.add(new MainMenuItem(R.string.menu_item_base_map, draggables.get(R.id.func_base_map)));
        configGroup.add(new MainMenuItem(R.string.menu_item_map_layers, draggables.get(R.id.func_map_layers)));
        configGroup.add(new MainMenuItem(R.string.title_preferences_teams, draggables.get(R.id.func_teams)));
        configGroup.add(new MainMenuItem(R.string.menu_item_settings, draggables.get(R.id.func_settings)));
        mainMenu.add(configGroup);

        ListView list = (ListView)findViewById(R.id.menu_list);
        View header = getLayoutInflater().inflate(R.layout.header_main_menu, list, false);
        list.addHeaderView(header);

        list.setAdapter(mainMenu);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                MainMenuItem item = mainMenu.getItemById(id);
                if (item != null) {
                    // A tap on the second icon runs the item's secondary action.
                    if (view.getId() == R.id.item_icon_2) {
                        item.getFunction().triggerSecondaryFunction();
                    } else {
                        item.getFunction().triggerPrimaryFunction();
                    }
                }
                mainLayout.closeDrawer(Gravity.START);
            }
        });

        // In the complete UI, a long click drops the item's button onto the map.
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long id) {
                MainMenuItem item = mainMenu.getItemById(id);
                if (item != null) {
                    boolean easyUi = Settings.getInstance().easyUi.get();
                    if (!easyUi) {
                        mainLayout.closeDrawer(Gravity.START);
                        dropDraggable(item.getFunction());
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /**
     * Appends a text card to the cards on screen, or starts a new set, and shows from the first
     * page.
     */
    private void showHelpCard(String message) {
        HelpCard card = new HelpCard(message, 0);
        if (cardsContent != null) {
            HelpCard[] cards = Arrays.copyOf(cardsContent, cardsContent.length + 1);
            cards[cardsContent.length] = card;
            cardsContent = cards;
        } else {
            cardsContent = new HelpCard[] {card};
        }
        showHelpCards(-1);
    }

    private void showHelpCards(HelpCard[] cards) {
        cardsContent = cards;
        showHelpCards(-1);
    }

    private void showHelpCards(HelpCard[] cards, int index) {
        cardsContent = cards;
        showHelpCards(index);
    }

    /**
     * Binds cardsContent to the pager. A negative index shows a fresh set from page 0 with a
     * fade-in; a non-negative index restores that page at once. Dots appear only for two or more
     * cards; next shows before the last page and close on it. Drawers stay locked while the cards
     * show.
     */
    private void showHelpCards(int index) {
        final ViewPager cardPager = (ViewPager)findViewById(R.id.card_pager);
        final LinearLayout circles = (LinearLayout)findViewById(R.id.card_circles);
        final View next = findViewById(R.id.card_next);
        final View close = findViewById(R.id.card_close);
        final Button action = (Button)findViewById(R.id.card_extra);

        circles.removeAllViews();

        if (cardsContent != null && cardsContent.length > 1) {
            // We need to add as many circles as we have cards
            int dotPadding = (int)(Util.dpToPx(5) + 0.5);
            for (int i = 0; i < cardsContent.length; i++) {
                ImageView image = new ImageView(this);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                image.setLayoutParams(params);
                image.setPadding(dotPadding, dotPadding, dotPadding, dotPadding);
                image.setImageResource(R.drawable.card_circle);
                image.setColorFilter(i == 0 ? colorForeground : colorDisabled);

                circles.addView(image);

                final int cardIndex = i;
                image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        cardPager.setCurrentItem(cardIndex);
                    }
                });
            }
        }

        int page = index;
        if (page < 0) {
            page = 0;
        }

        cardPager.setAdapter(new HelpCardAdapter(cardsContent));
        cardPager.setCurrentItem(page);

        if (page < cardsContent.length - 1) {
            next.setVisibility(View.VISIBLE);
            close.setVisibility(View.GONE);
        } else {
            next.setVisibility(View.GONE);
            close.setVisibility(View.VISIBLE);
        }

        HelpCard card = cardsContent[page];
        // CARD_FLAG_SETTINGS marks a card that offers the settings button.
        boolean showCta = ((card.flags & CARD_FLAG_SETTINGS) != 0);

        if (showCta) {
            action.setText(R.string.action_settings);
            action.setVisibility(View.VISIBLE);
        } else {
            action.setVisibility(View.GONE);
        }

        if (!cardsListenerSet) {
            cardsListenerSet = true;

            // The listeners read cardsContent when they run, so they serve every later set of
            // cards.
            cardPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    if (cardsContent != null) {
                        for (int i = 0; i < cardsContent.length; i++) {
                            ImageView image = (ImageView)circles.getChildAt(i);
                            if (image != null) {
                                image.setColorFilter(i == position ? colorForeground : colorDisabled);
                            }
                        }
                    }

                    if (cardsContent != null && position < cardsContent.length - 1) {
                        next.setVisibility(View.VISIBLE);
                        close.setVisibility(View.GONE);
                    } else {
                        next.setVisibility(View.GONE);
                        close.setVisibility(View.VISIBLE);
                    }

                    HelpCard card = cardsContent != null ? cardsContent[position] : null;
                    boolean showCta = card != null && ((card.flags & CARD_FLAG_SETTINGS) != 0);

                    if (showCta) {
                        action.setText(R.string.action_settings);
                        action.setVisibility(View.VISIBLE);
                    } else {
                        action.setVisibility(View.GONE);
                    }
                }
            });

            next.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    cardPager.setCurrentItem(cardPager.getCurrentItem() + 1);
                }
            });

            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    hideHelpCards();
                }
            });

            action.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The only action opens the license settings
                    startSettings(LicensePreferencesFragment.class, -1);
                }
            });
        }

        mainLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        infoCards.bringToFront();

        if (index < 0) {
            Util.animateViewVisibility(infoCards, View.VISIBLE);
        } else {
            infoCards.setVisibility(View.VISIBLE);
        }

        // Paired with releaseHintGuard in hideHelpCards; held once while cards are shown.
        if (!helpCardsGuard) {
            helpCardsGuard = true;
            reserveHintGuard();
        }
    }

    /**
     * Clears the cards, fades them out, unlocks the drawers and releases the guard held by
     * showHelpCards.
     */
    private void hideHelpCards() {
        cardsContent = null;
        Util.animateViewVisibility(infoCards, View.GONE);
        mainLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        if (helpCardsGuard) {
            helpCardsGuard = false;
            releaseHintGuard();
        }
    }

    /**
     * Saves the cards and the current page only while the cards are visible.
     */
    private void saveHelpCardState(Bundle state) {
        if (infoCards.getVisibility() == View.VISIBLE) {
            HelpCard[] cards = cardsContent;
            if (cards != null) {
                state.putParcelableArray("helpCards", cards);
                state.putInt("helpCardIndex", ((ViewPager)findViewById(R.id.card_pager)).getCurrentItem());
            }
        }
    }

    /**
     * Keeps only the entries that are HelpCard objects, in their order, so [card, other, card]
     * becomes two cards. Nothing is shown when none remain.
     */
    private void restoreHelpCardState(Bundle state) {
        Parcelable[] parcelables = state.getParcelableArray("helpCards");
        int index = state.getInt("helpCardIndex");

        // Count the entries that really are help cards
        int numCards = 0;
        if (parcelables != null) {
            for (Parcelable parcelable : parcelables) {
                if (parcelable instanceof HelpCard) {
                    numCards++;
                }
            }
        }

        if (numCards > 0) {
            HelpCard[] cards = new HelpCard[numCards];
            int cardIndex = 0;
            for (Parcelable parcelable : parcelables) {
                if (parcelable instanceof HelpCard) {
                    cards[cardIndex] = (HelpCard) parcelable;
                    cardIndex++;
                }
            }
            showHelpCards(cards, index);
        }
    }
    /**
     * Swiping the info bar away deselects, tapping it centres and zooms again, and its measure
     * button toggles a fixed tail start on a mobile target.
     */
    void setupTopBars() {
        infoBar.setClosableBySwipe(true);
        infoBar.addVisibilityListener(new TopBar.VisibilityListener() {
            @Override
            public void onShown(TopBar topBar) {}

            @Override
            public void onHidden(TopBar topBar) {
                selectTarget(null, false, false);
            }
        });
        infoBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTarget(selectedTarget, true, true);
            }
        });
        infoBar.findViewById(R.id.target_info).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedTarget != null) {
                    Intent i = new Intent(MainActivity.this,
                                          TargetDetailsActivity.class);
                    i.putExtra("target", selectedTarget.getUUID().toString());
                    startActivityForResult(i, ACTIVITY_TARGET_DETAILS);
                }
            }
        });

        infoBar.findViewById(R.id.target_measure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedTarget != null && selectedTarget instanceof MobileTarget) {
                    MobileTarget mobile = (MobileTarget)selectedTarget;
                    TrackDataPoint newest = mobile.getLatest();
                    // Starts measuring from the newest track point's time, or clears back to 0
                    // when a start is already set.
                    if (mobile.getFixedTailStart() == 0 && newest != null) {
                        mobile.setFixedTailStart(newest.getTime());
                    } else {
                        mobile.setFixedTailStart(0);
                    }
                }
            }
        });

        lineAreaBar.setClosableBySwipe(true);
        lineAreaBar.addVisibilityListener(new TopBar.VisibilityListener() {
            // While the line/area bar shows, tapping the crosshair adds a point. The crosshair
            // then does not auto-hide, because refreshCrosshair schedules no hide for a crosshair
            // with a click listener.
            @Override
            public void onShown(TopBar topBar) {
                crosshair.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onLineAreaAddPoint();
                    }
                });
                crosshair.setClickable(true);
                refreshCrosshair(false);
            }

            @Override
            public void onHidden(TopBar topBar) {
                draggables.get(R.id.func_new_line).setChecked(false);
                draggables.get(R.id.func_new_area).setChecked(false);
                crosshair.setOnClickListener(null);
                crosshair.setClickable(false);
                refreshCrosshair(false);
            }
        });
        lineAreaBar.setListener(this);

        chatDrawingBar.setClosableBySwipe(true);
        chatDrawingBar.addVisibilityListener(new TopBar.VisibilityListener() {
            @Override
            public void onShown(TopBar topBar) {
                // Drawing and line/area modes exclude each other.
                if (lineAreaBar.getVisibility() == View.VISIBLE) {
                    lineAreaBar.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onHidden(TopBar topBar) {
                drawingStop();
            }
        });
        chatDrawingBar.setListener(new ChatDrawingBar.Listener() {
            @Override
            public void onDrawingCompleted() {
                drawingDone();
            }
        });

        // While drawing, the sensor passes raw touches to drawingEvent.
        drawingSensor = findViewById(R.id.drawing_sensor);
        drawingSensor.setListener(new DrawingSensor.Listener() {
            @Override
            public void onTouchEvent(MotionEvent event) {
                drawingEvent(event);
            }
        });
    }

    /**
     * Waits until the targets are loaded, then builds the end drawer's target list and creates a
     * button for each non-folder target. A long click in the list drops that target's button and
     * sets targetPaneHandover, so the list stops handling the gesture.
     */
    void setupTargetPane() {
        final TargetManager mgr = TargetManager.getInstance();

        mgr.addOnInitializationDoneListener(new TargetManager.OnInitializationDoneListener() {
            @Override
            public void onInitializationDone() {
                if (isDestroyed) {
                    return;
                }
                targetPane = new TargetPane();
                RecyclerView l = findViewById(R.id.target_list);
                //noinspection ConstantConditions
                l.setLayoutManager(new PatchedStickyHeaderLayoutManager());
                l.setAdapter(targetPane);
                l.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
                    @Override
                    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                        // Intercepts from a long click until the next finger-down.
                        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
                            targetPaneHandover = false;
                        }
                        return targetPaneHandover;
                    }
                    @Override
                    public void onTouchEvent(RecyclerView rv, MotionEvent e) {}

                    @Override
                    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {}
                });
                ViewGroup parent = (ViewGroup)l.getParent();
                parent.setPadding(0, Util.getStatusBarHeight(), 0, 0);
                targetPane.setPaddingBottom(Util.getBottomNavBarHeight());
                targetPane.setInterestingViews(null, new int[]{R.id.target_layout,
                                                               R.id.target_info});
                targetPane.addListener(new TargetListAdapter.Listener() {
                    @Override
                    public void onTargetViewClick(TargetBase target, int id) {
                        if (id == R.id.target_info && target != null) {
                            mainLayout.closeDrawer(GravityCompat.END);
                            Intent i = new Intent(MainActivity.this,
                                                  TargetDetailsActivity.class);
                            i.putExtra("target", target.getUUID().toString());
                            startActivityForResult(i, ACTIVITY_TARGET_DETAILS);
                        } else {
                            mainLayout.closeDrawer(GravityCompat.END);
                            selectTarget(target, true, true);
                        }
                    }
                    @Override
                    public boolean onTargetLongClick(TargetBase target) {
                        if (Settings.getInstance().easyUi.get()) {
                            return false;
                        }
                        targetPaneHandover = true;
                        mainLayout.closeDrawer(GravityCompat.END);
                        dropDraggable(target.getUiId());
                        return true;
                    }
                    @Override
                    public void onGroupViewClick(TargetGroup group, int id) {

                    }
                    @Override
                    public boolean onGroupLongClick(TargetGroup group) {
                        return false;
                    }
                });
                boolean needsCompleteUi = false;
                final boolean easyUi = settings.easyUi.get();
                for (final TargetBase target: mgr.getTargets()) {
                    if (target instanceof TargetFolder) {
                        continue;
                    }
                    MapViewTargetFunction fun = new MapViewTargetFunction(MainActivity.this, target);
                    registerViewFunction(true, fun);
                    if (easyUi) {
                        setupFunctionForEasyUi(fun);
                    } else {
                        needsCompleteUi = true;
                    }
                    fun.setTriggerListener(new MapViewFunction.SimpleListener() {
                        @Override
                        public void onTrigger(MapViewFunction mpf) {
                            selectTarget(target, true, true);
                        }
                    });
                }
                if (!easyUi && needsCompleteUi) {
                    setupFunctionsForCompleteUi();
                }
                updateTargetCycle();
            }
            @Override
            public void onInitialTargetCloudSyncDone() {}
        });
    }

    void setupMapButtons() {
        updateMapButtons();
    }

    /**
     * Keeps one hidden function for each base map, overlay and info source, creating missing ones
     * with generated ids and dropping those whose source is gone. Overlay buttons and the layers
     * menu are enabled only over an untransformed base. used collects every id still needed; any
     * id in mapToId not in it is removed.
     */
    void updateMapButtons() {
        HashSet<Integer> used = new HashSet<>();
        boolean needsCompleteUi = false;
        final boolean easyUi = settings.easyUi.get();
        for (MapSourceGroup mapGroup: MapManager.getInstance().getGroups()) {
            for (final MapSource map: mapGroup.getMaps()) {
                Integer uiId = mapToId.get(map.getId());
                if (uiId != null) {
                    used.add(uiId);
                    continue;
                }
                uiId = Util.generateId();
                mapToId.put(map.getId(), uiId);
                used.add(uiId);

                MapViewMapLayerFunction mlf = new MapViewMapLayerFunction(this, map, uiId, true);
                registerViewFunction(true, mlf);
                mlf.setViewVisible(false);
                if (easyUi) {
                    setupFunctionForEasyUi(mlf);
                } else {
                    needsCompleteUi = true;
                }
                mlf.setTriggerListener(new MapViewFunction.SimpleListener() {
                    @Override
                    public void onTrigger(MapViewFunction mapViewFunction) {
                        settings.mapBaseLayer.set(map.getId());
                    }
                });
            }
        }
        // Overlays come from one group, and each one toggles its id in mapAdditionalLayers.
        for (final MapSource map : MapManager.getInstance().getOverlays().getMaps()) {
            Integer uiId = mapToId.get(map.getId());
            if (uiId != null) {
                used.add(uiId);
                MapViewFunction mlf = draggables.get(uiId);
                mlf.setEnabled(currentBaseSource != null &&
                               currentBaseSource.source.getTransformation() == null);
                continue;
            }
            uiId = Util.generateId();
            mapToId.put(map.getId(), uiId);
            used.add(uiId);

            MapViewMapLayerFunction mlf = new MapViewMapLayerFunction(this, map, uiId, false);
            registerViewFunction(true, mlf);
            mlf.setViewVisible(false);
            mlf.setEnabled(currentBaseSource != null &&
                           currentBaseSource.source.getTransformation() == null);
            if (easyUi) {
                setupFunctionForEasyUi(mlf);
            } else {
                needsCompleteUi = true;
            }
            mlf.setTriggerListener(new MapViewFunction.SimpleListener() {
                @Override
                public void onTrigger(MapViewFunction mapViewFunction) {
                    Set<String> layers = settings.mapAdditionalLayers.get();
                    Set<String> newLayers = new HashSet<>();
                    if (layers != null) {
                        newLayers.addAll(layers);
                    }
                    if (newLayers.contains(map.getId())) {
                        newLayers.remove(map.getId());
                    } else {
                        newLayers.add(map.getId());
                    }
                    settings.mapAdditionalLayers.set(newLayers);
                }
            });
        }
        MapViewFunction mlf = draggables.get(R.id.func_map_layers);
        mlf.setEnabled(currentBaseSource != null &&
                       currentBaseSource.source.getTransformation() == null);
        // Info sources are the base map, its group and each active overlay, each as [id, title,
        // url].
        ArrayList<String[]> infoSources = new ArrayList<>();
        if (currentBaseSource != null && currentBaseSource.source.hasInfo()) {
            infoSources.add(new String[] { currentBaseSource.source.getId(),
                    currentBaseSource.source.getInfoTitle(),
                    currentBaseSource.source.getInfoUrl()
            });
        }
        if (currentBaseSource != null && currentBaseSource.source.getGroup() != null &&
            currentBaseSource.source.getGroup().hasInfo()) {
            infoSources.add(new String[] { currentBaseSource.source.getGroup().getId(),
                        currentBaseSource.source.getGroup().getInfoTitle(),
                        currentBaseSource.source.getGroup().getInfoUrl()
            });
        }
        for (Pair<ActiveSource, TileSource> active: currentAddedSources.values()) {
            if (active.first.source.hasInfo()) {
                infoSources.add(new String[] { active.first.source.getId(),
                                               active.first.source.getInfoTitle(),
                                               active.first.source.getInfoUrl() });
            }
        }
        for (final String[] info: infoSources) {
            // Info functions are keyed in mapToId as "info-" plus the source id; an existing one
            // only gets its title updated.
            Integer uiId = mapToId.get("info-" + info[0]);
            if (uiId != null) {
                used.add(uiId);
                MapViewFunction mif = draggables.get(uiId);
                if (mif != null && mif instanceof MapViewMapInfoFunction) {
                    ((MapViewMapInfoFunction)mif).setTitle(info[1]);
                }
                continue;
            }
            uiId = Util.generateId();
            mapToId.put("info-" + info[0], uiId);
            used.add(uiId);

            MapViewMapInfoFunction mif = new MapViewMapInfoFunction(this, info[1],
                                                                    info[0], uiId);
            registerViewFunction(true, mif);
            mif.setViewVisible(false);
            if (easyUi) {
                setupFunctionForEasyUi(mif);
            } else {
                needsCompleteUi = true;
            }
            infoGroup.add(new MainMenuItem(info[1], mif));
            final String url = info[2];
            // Tapping shows a waiting bubble at the centre, then requests info for that point from
            // the source's url.
            mif.setTriggerListener(new MapViewFunction.SimpleListener() {
                @Override
                public void onTrigger(MapViewFunction function) {
                    final GeoCoordinate location = map.getCenter();
                    final MapInfoBubble bubble = new MapInfoBubble(MainActivity.this, location, true);
                    bubble.setText(R.string.please_wait);
                    bubble.addToMap(map);
                    bubble.inflate();
                    new MapInfoRequest(url, map.getCenter()){
                        @Override
                        protected void onPostExecute(ArrayList<Info> infoList) {
                            if (infoList == null || infoList.isEmpty()) {
                                Snacker.shortSnack(R.string.no_info_available);
                                map.removeOverlay(bubble);
                                return;
                            }
                            // Separate bubbles are shown only when every result has coordinates
                            boolean missingCoord = false;
                            for (Info info: infoList) {
                                if (info.lat == null || info.lon == null) {
                                    missingCoord = true;
                                    break;
                                }
                            }
                            // All results then go into the waiting bubble as type, name and
                            // optional note, separated by blank lines, and the bubble is stored in
                            // InfoBubbleManager.
                            if (missingCoord) {
                                StringBuilder sb = new StringBuilder();
                                for (Info info: infoList) {
                                    if (info != infoList.get(0)) {
                                        sb.append("\n\n");
                                    }
                                    sb.append(info.type);
                                    sb.append("\n");
                                    sb.append(info.name);
                                    if (info.note != null && !info.note.isEmpty()) {
                                        sb.append("\n");
                                        sb.append(info.note);
                                    }
                                }
                                String resultStr = sb.toString();
                                bubble.setText(resultStr);
                                final InfoBubbleManager.InfoBubble ib =
                                    InfoBubbleManager.getInstance().addBubble(location, resultStr);
                                bubble.setBubbleTrashedListener(new MapInfoBubble.OnBubbleTrashedListener() {
                                    @Override
                                    public void onBubbleTrashed(MapInfoBubble b) {
                                        InfoBubbleManager.getInstance().removeBubble(ib);
                                    }
                                });
                                return;
                            }
                            // The waiting bubble is replaced by one stored bubble per result at
                            // its own coordinates, and the map centres on the first result.
                            bubble.remove();
                            for (Info info: infoList) {
                                StringBuilder sb = new StringBuilder();
                                sb.append(info.type);
                                sb.append("\n");
                                sb.append(info.name);
                                if (info.note != null && !info.note.isEmpty()) {
                                    sb.append("\n");
                                    sb.append(info.note);
                                }
                                String resultStr = sb.toString();
                                GeoCoordinate itemLoc = new GeoCoordinate(info.lat, info.lon);
                                MapInfoBubble bubble =
                                    new MapInfoBubble(MainActivity.this, itemLoc, true);
                                bubble.setText(resultStr);
                                bubble.addToMap(MainActivity.this.map);
                                bubble.inflate();
                                final InfoBubbleManager.InfoBubble ib =
                                    InfoBubbleManager.getInstance().addBubble(itemLoc, resultStr);
                                bubble.setBubbleTrashedListener(new MapInfoBubble.OnBubbleTrashedListener() {
                                    @Override
                                    public void onBubbleTrashed(MapInfoBubble b) {
                                        InfoBubbleManager.getInstance().removeBubble(ib);
                                    }
                                });
                                if (info == infoList.get(0)) {
                                    MainActivity.this.map.setCenter(itemLoc);
                                }
                            }
                        }
                    }.execute();
                }
            });
        }
        // Drop functions whose map or info source is no longer present
        for (Iterator<java.util.Map.Entry<String, Integer>> itr = mapToId.entrySet().iterator(); itr.hasNext(); ) {
            java.util.Map.Entry<String, Integer> entry = itr.next();
            if (!used.contains(entry.getValue())) {
                MapViewFunction old = draggables.get(entry.getValue());
                // A removed info function's menu item is taken out of infoGroup too.
                for (int i = 0; i < infoGroup.getItemCount(); ++i) {
                    MainMenuItem mi = infoGroup.getItem(i);
                    if (mi.getFunction() == old) {
                        infoGroup.remove(mi);
                        break;
                    }
                }
                if (old != null &&
                   (old instanceof MapViewMapLayerFunction ||
                    old instanceof MapViewMapInfoFunction)) {
                    unregisterViewFunction(entry.getValue(), true);
                }
                itr.remove();
            }
        }
        if (!easyUi && needsCompleteUi) {
            setupFunctionsForCompleteUi();
        }
    }

    /**
     * Updates the measurement line and restarts the crosshair fade-in and hide timer.
     * calledByItself is true for moves made by code; the line still updates, but the fade state
     * and timer are left alone.
     */
    void refreshCrosshair(final boolean calledByItself) {
        // While drawing, the crosshair is hidden at once and marked CH_OUT, so the next normal refresh
        // fades it back in.
        if (drawingTarget != null) {
            crosshair.setAlpha(0f);
            chState = CH_OUT;
            return;
        }
        // The measurement line is off while a line or area is being drawn.
        if (settings.showMeasurementLines.get() && newLineArea == null) {
            if (measureLine == null) {
                measureLine = new MapMeasureLine(this, 1, map);
                measureLine.setStrokeWidth(MEASUREMENT_LINE_WIDTH);
            }
            GeoCoordinateCollection measurePoints = measureLine.getPoints();
            GeoCoordinate mapCenter = map.getCenter();
            if (mapCenter == null || mapCenter.isUnknown()) {
                measurePoints.clear();
            } else {
                // Points are [user, centre, selected]. Without a known, shown user position they
                // are [selected, centre], and with neither, none. The selected target is left out
                // when it is the user. Points are updated in place where possible.
                MobileTarget me = TargetManager.getInstance().getLocalUser();
                GeoCoordinate myPos = me.getPosition();
                GeoCoordinate selectedPos =
                        selectedTarget == null ? null : selectedTarget.getPosition();
                if (myPos == null || myPos.isUnknown() || !me.isShownOnMap()) {
                    if (selectedPos == null || selectedPos.isUnknown()) {
                        measurePoints.clear();
                    } else {
                        int c = measurePoints.size();
                        if (c == 0) {
                            measurePoints.add(selectedPos);
                            measurePoints.add(mapCenter);
                        } else if (c == 1) {
                            measurePoints.set(0, selectedPos);
                            measurePoints.add(mapCenter);
                        } else {
                            measurePoints.set(0, selectedPos);
                            measurePoints.set(1, mapCenter);
                        }
                        if (measurePoints.size() > 2) {
                            measurePoints.remove(2);
                        }
                    }
                } else {
                    int c = measurePoints.size();
                    if (c == 0) {
                        measurePoints.add(myPos);
                        measurePoints.add(mapCenter);
                    } else if (c == 1) {
                        measurePoints.set(0, myPos);
                        measurePoints.add(mapCenter);
                    } else {
                        measurePoints.set(0, myPos);
                        measurePoints.set(1, mapCenter);
                    }
                    if (selectedPos == null || selectedPos.isUnknown() || selectedTarget == me) {
                        if (measurePoints.size() > 2) {
                            measurePoints.remove(2);
                        }
                    } else {
                        if (measurePoints.size() == 2) {
                            measurePoints.add(selectedPos);
                        } else {
                            measurePoints.set(2, selectedPos);
                        }
                    }
                }
            }
        } else if (measureLine != null) {
            measureLine.remove();
            measureLine = null;
        }

        if (calledByItself) return;

        // From CH_OUT the alpha is first set to 0, and a running fade-out is cancelled; in both
        // cases a fade-in then starts.
        if (chState == CH_OUT) {
            crosshair.setAlpha(0f);
        } else if (chState == CH_FADING_OUT) {
            crosshair.animate().cancel();
        }
        if (chState == CH_OUT || chState == CH_FADING_OUT) {
            crosshair.animate()
                    .setListener(new AnimatorListenerAdapter() {
                        @Override public void onAnimationEnd(Animator animation) {
                            chState = CH_IN;
                        }})
                    .alpha(1f)
                    .start();
            if (measureAnim != null) {
                measureAnim.cancel();
                measureAnim = null;
            }
            measureAnim = ValueAnimator.ofFloat(0f, 1f);
            measureAnim.setDuration(500);
            measureAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    if (measureAnim == null || measureLine == null) return;
                    int alpha = (int)(255 * (float)measureAnim.getAnimatedValue());
                    measureLine.setAlpha(alpha);
                }
            });
            measureAnim.addListener(new AnimatorListenerAdapter() {
                @Override public void onAnimationEnd(Animator animation) {
                    measureAnim = null;
                }});
            measureAnim.start();
            chState = CH_FADING_IN;
        }
        if (chHide != null) {
            chHide.cancel(false);
            chHide = null;
        }
        // A hide is scheduled only when the timeout is positive and the crosshair has no click
        // listener.
        if (settings.crosshairTimeout.get() > 0 && !crosshair.hasOnClickListeners()) {
            // myTicket ties the callback to this schedule.
            final int myTicket = ++chHideTicket;
            chHide = App.getInstance().getThreadPoolExecutor().schedule(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    App.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (myTicket == chHideTicket &&
                                    settings.crosshairTimeout.get() > 0) {
                                chHide = null;
                                if (chState == CH_FADING_IN) {
                                    crosshair.animate().cancel();
                                }
                                // A fade-out starts only from CH_FADING_IN or CH_IN. A crosshair that is
                                // already hidden or fading out is left as it is.
                                if (chState == CH_FADING_IN || chState == CH_IN) {
                                    crosshair.animate()
                                            .setListener(new AnimatorListenerAdapter() {
                                                @Override public void onAnimationEnd(Animator animation) {
                                                    chState = CH_OUT;
                                                }})
                                            .alpha(0f)
                                            .start();
                                    if (measureAnim != null) {
                                        measureAnim.cancel();
                                        measureAnim = null;
                                    }
                                    measureAnim = ValueAnimator.ofFloat(1f, 0f);
                                    measureAnim.setDuration(500);
                                    measureAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                        @Override
                                        public void onAnimationUpdate(ValueAnimator animation) {
                                            if (measureAnim == null || measureLine == null) return;
                                            int alpha = (int)(255 * (float)measureAnim.getAnimatedValue());
                                            measureLine.setAlpha(alpha);
                                        }
                                    });
                                    measureAnim.addListener(new AnimatorListenerAdapter() {
                                        @Override public void onAnimationEnd(Animator animation) {
                                            measureAnim = null;
                                        }});
                                    measureAnim.start();
                                    chState = CH_FADING_OUT;
                                }
                            }
                        }
                    });
                    return null;
                }
            }, settings.crosshairTimeout.get(), TimeUnit.MILLISECONDS);
        }
    }

    /**
     * First centres on the user once at zoom 15 if no saved position existed. Then it asks the
     * target pane for the mobile target after the selected one and shows its icon on the cycle
     * button, or disables the button when there is none.
     */
    void updateTargetCycle() {
        if (autoCenterToMe) {
            GeoCoordinate myPos =
                    TargetManager.getInstance().getLocalUser().getPosition();
            if (myPos != null && !myPos.isUnknown()) {
                map.setView(myPos, 15.0);
                autoCenterToMe = false;
                // A recommendation that cannot start now is retried by mapsUpdated.
                if (!switchToRecommendedMap(myPos, null)) {
                    autoMapPending = true;
                }
            }
        }
        MobileTarget next =
                targetPane == null ? null :
                        targetPane.getNextMobile(
                                selectedTarget instanceof MobileTarget ? ((MobileTarget)selectedTarget) : null);

        if (next == null) {
            cycle.getButton().setImageResource(0);
            cycle.setEnabled(false);
        } else if (next == TargetManager.getInstance().getLocalUser()) {
            cycle.getButton().setImageResource(R.drawable.ic_my_location_black_24dp, false);
            cycle.setEnabled(true);
        } else {
            cycle.getButton().setImageResource(next.getStyle().getDrawable(),
                    next.getColor().getFilter());
            cycle.setEnabled(true);
        }

        cycleNext = next;
    }

    /**
     * Creates the element for a new area (style 4) or line (style 1) and hands its point list to
     * the bar.
     */
    void startLineArea(boolean isArea) {
        newLineArea = new MapMeasureLine(this,
                isArea ? 4 : 1,
                map);
        newLineArea.setStrokeWidth(MEASUREMENT_LINE_WIDTH);
        newLineArea.setFillColor(0x60ffffff);
        newLineAreaTeam = null;
        if (isArea) {
            lineAreaBar.startArea(newLineArea.getPoints());
        } else {
            lineAreaBar.startLine(newLineArea.getPoints());
        }
    }

    void stopLineArea() {
        if (newLineArea != null) {
            lineAreaBar.stop();
            newLineArea.remove();
            newLineArea = null;
            newLineAreaTeam = null;
        }
    }

    /**
     * The last point is a live point that follows the centre. The first tap adds it and then fixes
     * a copy: [] → [c] → [c, c]. Each later tap inserts the centre before the live point: [a,
     * live] → [a, c, live].
     */
    @Override
    public void onLineAreaAddPoint() {
        GeoCoordinate mapCenter = map.getCenter();
        if (mapCenter == null || mapCenter.isUnknown()) return;
        if (newLineArea == null) return;
        GeoCoordinateCollection pts = newLineArea.getPoints();
        if (pts.isEmpty()) {
            pts.add(mapCenter);
        }
        pts.add(pts.size() - 1, mapCenter);
    }

    /**
     * Removes the last fixed point and keeps the live one: [a, b, live] → [a, live]. With one
     * fixed point left, size 2, everything is cleared so the next add starts over.
     */
    @Override
    public void onLineAreaRemovePoint() {
        if (newLineArea == null) return;
        GeoCoordinateCollection pts = newLineArea.getPoints();
        switch (pts.size()) {
            case 0:
                return;
            case 1:
            case 2:
                pts.clear();
                return;
            default:
                pts.remove(pts.size() - 2);
                return;
        }
    }

    /**
     * Moves the live last point to the new centre.
     */
    private void updateLineArea() {
        if (newLineArea != null) {
            GeoCoordinateCollection pts = newLineArea.getPoints();
            if (!pts.isEmpty()) {
                GeoCoordinate mapCenter = map.getCenter();
                if (mapCenter != null && !mapCenter.isUnknown()) {
                    pts.set(pts.size() - 1, mapCenter);
                }
            }
        }
    }

    /**
     * Opens the editor with all points, the live one included, as flat lat/lon pairs, plus the
     * kind and an optional team. The bar is hidden in any case.
     */
    @Override
    public void onLineAreaSave() {
        if (newLineArea != null && !newLineArea.getPoints().isEmpty()) {
            Intent intent = new Intent(this, EditTargetActivity.class);
            intent.putExtra("newTarget",
                    lineAreaBar.forArea() ? "AREA" : "LINE");
            if (newLineAreaTeam != null) {
                intent.putExtra("targetTeam",
                        newLineAreaTeam.getUUID().toString());
            }
            double[] pts = new double[2 * newLineArea.getPoints().size()];
            int i = 0;
            for (GeoCoordinate pt : newLineArea.getPoints()) {
                pts[i++] = pt.getLatitude();
                pts[i++] = pt.getLongitude();
            }
            intent.putExtra("points", pts);
            startActivityForResult(intent, ACTIVITY_NEW_TARGET);
        }
        lineAreaBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Each reservation also invalidates any hint already scheduled.
     */
    private void reserveHintGuard() {
        ++ hintGuard;
        ++ hintTicket;
    }

    /**
     * Hints are tried again whenever a reservation ends; triggerHints schedules one only when the
     * count reaches zero.
     */
    private void releaseHintGuard() {
        --hintGuard;
        triggerHints();
    }

    /**
     * With no reservation open, schedules showNextHints after HINT_DELAY. A reserve in between
     * changes hintTicket, and the hint is dropped.
     */
    private void triggerHints() {
        if (hintGuard == 0) {
            final int myTicket = hintTicket;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (myTicket != hintTicket) return;
                    showNextHints();
                }
            }, HINT_DELAY);
        }
    }

    /**
     * Shows at most one set per call, in priority order. Each set is marked done before it shows,
     * so it appears only once.
     */
    private void showNextHints() {
        if (!settings.hintsInitial.get()) {
            settings.hintsInitial.set(true);
            if (settings.upgradeWasDone.get()) { // upgrade from old version
                showHelpCards(cardsInitialUpgraded);
            } else {
                showHelpCards(cardsInitialFresh);
            }
        } else if (!settings.easyUi.get() && !settings.hintsFullMode.get()) {
            settings.hintsFullMode.set(true);
            showHelpCards(cardsFullMode);
        } else if (selectedTarget != null && !settings.hintsInfobar.get()) {
            settings.hintsInfobar.set(true);
            showHelpCards(cardsTargetInfoBar);
        } else if (!settings.hintsSafety.get() && settings.hintsSafetyCounter.get() >= 10) {
            settings.hintsSafety.set(true);
            showHelpCards(cardsSafety);
        }
    }

    /**
     * Adds a show button that stops the alarm and selects the alarm's target.
     */
    @Override
    protected void setupAlarmDialog(AlertDialog.Builder builder) {
        super.setupAlarmDialog(builder);
        builder.setPositiveButton(R.string.action_show, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MobileTarget alarmTarget = App.getInstance().getAlarmTarget();
                App.getInstance().stopAlarm();
                if (alarmTarget != null) {
                    selectTarget(alarmTarget, true, true);
                }
            }
        });
    }

    @Override
    public void onTeamsChanged() {
        updateTeamDraggables();
    }

    /**
     * Adds the chat fragment to the back stack as "teamChatDialog", so back or
     * onTeamChatRequestDismiss pops it.
     */
    private void openTeamChat(Team team) {
        TeamChatDialog dialog = TeamChatDialog.newInstance(team);
        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.layout_main, dialog, "teamChatDialog")
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .addToBackStack("teamChatDialog")
                .commit();
    }

    /**
     * Adds chat, draw and voice functions for each team not yet known, and removes the chat, draw
     * and voice functions of teams that are no longer listed. Only chat ids go into found, so a team is recognised by
     * its chat id.
     */
    private void updateTeamDraggables() {
        HashSet<Integer> found = new HashSet<>();
        boolean newFunctionForCompleteUi = false;
        boolean easyUi = settings.easyUi.get();

        for (final Team team: TeamsManager.getInstance().getTeams()) {
            // A team already known keeps its three functions.
            Integer id = teamChatDraggables.get(team.getUUID());
            if (id != null) {
                found.add(id);
            } else {
                id = Util.generateId();
                teamChatDraggables.put(team.getUUID(), id);
                found.add(id);
                TeamChatFunction fn = new TeamChatFunction(this, team, id);
                registerViewFunction(true, fn);
                if (easyUi) {
                    setupFunctionForEasyUi(fn);
                } else {
                    newFunctionForCompleteUi = true;
                }
                chatGroup.add(new MainMenuItem(fn.getTitle(), fn));
                fn.setTriggerListener(new MapViewFunction.SimpleListener() {
                    @Override
                    public void onTrigger(MapViewFunction fn) {
                        openTeamChat(team);
                    }
                });
                fn.addStateListener(teamChatListener);
                // Drawings received for this team are shown on the map.
                team.addListener(teamDrawingListener);

                id = Util.generateId();
                teamDrawDraggables.put(team.getUUID(), id);
                TeamDrawFunction drawFunction = new TeamDrawFunction(this, team, id);
                registerViewFunction(true, drawFunction);
                if (easyUi) {
                    setupFunctionForEasyUi(drawFunction);
                } else {
                    newFunctionForCompleteUi = true;
                }
                drawFunction.setTriggerListener(new MapViewFunction.SimpleListener() {
                    @Override
                    public void onTrigger(MapViewFunction fn) {
                        drawingStart(team.getUUID().toString());
                    }
                });

                id = Util.generateId();
                teamVoiceDraggables.put(team.getUUID(), id);
                // The voice function is an anonymous MapViewFunction whose key and title include
                // the team.
                MapViewFunction voiceFunction = new MapViewFunction(id, R.string.func_group_teams, 0,
                        MainActivity.this, false, R.drawable.ic_radio_handheld_black_24dp, 0, 0) {
                            @Override
                            public String getKeyName() {
                                return "teamvoice-" + team.getUUID();
                            }

                            @Override
                            public String getTitle() {
                                return String.format(getString(R.string.menu_item_team_voice),
                                        team.getName());
                            }
                        };
                registerViewFunction(true, voiceFunction);
                if (easyUi) {
                    setupFunctionForEasyUi(voiceFunction);
                } else {
                    newFunctionForCompleteUi = true;
                }
                voiceFunction.setTriggerListener(new MapViewFunction.SimpleListener() {
                    @Override
                    public void onTrigger(MapViewFunction fn) {
                        voiceStart(team);
                    }
                });
            }
        }

        // A chat id not seen above means the team is gone: its menu item and its chat, draw and
        // voice functions are removed.
        for (Iterator<java.util.Map.Entry<UUID, Integer>> i = teamChatDraggables.entrySet().iterator(); i.hasNext(); ) {
            java.util.Map.Entry<UUID, Integer> entry = i.next();
            if (!found.contains(entry.getValue())) {
                MapViewFunction fn = draggables.get(entry.getValue());
                for (int j = 0; j < chatGroup.getItemCount(); ++j) {
                    MainMenuItem item = chatGroup.getItem(j);
                    if (item.getFunction() == fn) {
                        chatGroup.remove(item);
                        break;
                    }
                }
                if (fn != null && fn instanceof TeamChatFunction) {
                    unregisterViewFunction(entry.getValue(), true);
                    fn.removeStateListener(teamChatListener);
                }
                Integer drawId = teamDrawDraggables.remove(entry.getKey());
                if (drawId != null)
                    unregisterViewFunction(drawId, true);
                Integer voiceId = teamVoiceDraggables.remove(entry.getKey());
                if (voiceId != null)
                    unregisterViewFunction(voiceId, true);
                i.remove();
            }
        }

        if (!easyUi && newFunctionForCompleteUi) {
            setupFunctionsForCompleteUi();
        }
    }

    @Override
    public void onTeamChatStart() {
        // 1 is DrawerLayout.LOCK_MODE_LOCKED_CLOSED and 0 is LOCK_MODE_UNLOCKED, so the drawers
        // stay shut while the chat is open.
        mainLayout.setDrawerLockMode(1);
    }

    @Override
    public void onTeamChatStop() {
        mainLayout.setDrawerLockMode(0);
    }

    /**
     * 1 is FragmentManager.POP_BACK_STACK_INCLUSIVE, so the chat fragment itself is popped.
     */
    @Override
    public void onTeamChatRequestDismiss() {
        getSupportFragmentManager().popBackStack("teamChatDialog", 1);
    }

    @Override
    public void onTeamChatShowDrawing(Team team, Team.Message message) {
        drawingVisualize(team, message, false, true);
        onTeamChatRequestDismiss();
    }

    @Override
    public void onTeamChatStartDrawing(Team team) {
        onTeamChatRequestDismiss();
        drawingStart(team.getUUID().toString());
    }

    @Override
    public void onTeamChatDropDrawButton(Team team) {
        dropDraggable(teamDrawDraggables.get(team.getUUID()));
        onTeamChatRequestDismiss();
    }

    @Override
    public void onTeamChatVoiceRecordingStart(Team team) {
        voiceStart(team);
    }

    @Override
    public void onTeamChatDropVoiceButton(Team team) {
        dropDraggable(teamVoiceDraggables.get(team.getUUID()));
        onTeamChatRequestDismiss();
    }

    /**
     * Enters drawing mode for a team. The drawing bar and touch sensor appear, the crosshair is
     * hidden, and a coloured line with a wider, translucent white shadow is added to the map,
     * shadow first.
     */
    private void drawingStart(String uuidString)
    {
        if (uuidString == null)
        {
            return;
        }

        drawingTarget = uuidString;
        chatDrawingBar.setInstructions(R.string.drawing_instructions_start);
        chatDrawingBar.setVisibility(View.VISIBLE);
        drawingSensor.setVisibility(View.VISIBLE);
        refreshCrosshair(false);

        drawing = new MapElement(1);
        drawing.setStrokeColor(0xFF802000);
        drawing.setStrokeWidth(TeamDrawingVisual.LINE_WIDTH);

        // draw shadow line to make the colour line more visible
        drawingShadow = new MapElement(1);
        drawingShadow.setStrokeColor(0xCCFFFFFF);
        drawingShadow.setStrokeWidth(TeamDrawingVisual.LINE_WIDTH * 1.5f);
        drawingShadow.setPointLists(drawing.getPointLists());

        map.addElement(drawingShadow);
        map.addElement(drawing);
    }

    private void drawingStop()
    {
        if (drawingTarget == null)
        {
            return;
        }

        drawingTarget = null;
        map.removeElement(drawingShadow);
        map.removeElement(drawing);
        drawingShadow = null;
        drawing = null;

        chatDrawingBar.setVisibility(View.INVISIBLE);
        drawingSensor.setVisibility(View.INVISIBLE);
        refreshCrosshair(false);
    }

    /**
     * Reads the strokes before drawingStop releases the elements. They are sent only when the team
     * exists and the first stroke has points, and then that team's chat opens.
     */
    private void drawingDone()
    {
        if (drawingTarget == null)
        {
            return;
        }

        final GeoCoordinateCollectionCollection pointLists = drawing.getPointLists();

        final Team team = TeamsManager.getInstance().getTeam(UUID.fromString(drawingTarget));

        drawingStop();

        if (team == null || pointLists == null)
        {
            return;
        }

        if (pointLists.isEmpty() ||
                pointLists.get(0).isEmpty())
        {
            return;
        }

        team.sendDrawing(pointLists);

        openTeamChat(team);
    }

    /**
     * Turns touches into strokes in map coordinates. Finger-down starts a stroke; a move adds a
     * point only when its squared pixel distance from the last added point exceeds LINE_WIDTH;
     * lift adds the final point. On lift, a stroke with one point or fewer is removed.
     */
    private void drawingEvent(MotionEvent ev)
    {
        float x = ev.getX();
        float y = ev.getY();
        GeoCoordinate pt = map.viewportToGeoCoordinate(x, y);
        GeoCoordinateCollectionCollection pointLists = drawing.getPointLists();

        if (ev.getAction() == MotionEvent.ACTION_DOWN)
        {
            pointLists.add(new GeoCoordinateCollection());
        }

        if (ev.getAction() == MotionEvent.ACTION_DOWN ||
                ev.getAction() == MotionEvent.ACTION_MOVE ||
                ev.getAction() == MotionEvent.ACTION_UP)
        {
            boolean add = true;

            if (ev.getAction() == MotionEvent.ACTION_MOVE)
            {
                float dx = x - drawingPrevious.x;
                float dy = y - drawingPrevious.y;

                add = (dx*dx + dy*dy > TeamDrawingVisual.LINE_WIDTH);
            }

            if (add)
            {
                pointLists.get(pointLists.size() - 1).add(pt);

                drawingPrevious.set(x, y);
            }
        }

        if (ev.getAction() == MotionEvent.ACTION_UP &&
                pointLists.get(pointLists.size() - 1).size() <= 1)
        {
            pointLists.remove(pointLists.size() - 1);
        }
    }

    /**
     * Shows a team drawing once per message id and ignores an invalid one. Trashing its bubble
     * removes it from the map and from the team's visible drawings. Unless quiet, the message is
     * marked visible and read, with autoAdded set when the user did not add it, and the map zooms
     * to the drawing and stops following.
     */
    private void drawingVisualize(Team team, Team.Message msg, boolean quietly, final boolean userAdded)
    {
        final long key = msg.getId();
        TeamDrawingVisual visual = drawingVisuals.get(key);

        if (visual == null)
        {
            visual = new TeamDrawingVisual(this, msg, map);

            if (!visual.isValid())
            {
                return;
            }

            visual.add();
            drawingVisuals.append(key, visual);

            final UUID teamUuid = team.getUUID();

            visual.setBubbleTrashedListener(
                    new MapInfoBubble.OnBubbleTrashedListener()
                    {
                        @Override
                        public void onBubbleTrashed(MapInfoBubble bubble)
                        {
                            TeamDrawingVisual visual = drawingVisuals.get(key);

                            if (visual != null)
                            {
                                visual.remove();

                                drawingVisuals.delete(key);

                                Team team = TeamsManager.getInstance().getTeam(teamUuid);

                                if (team != null)
                                {
                                    team.removeVisibleDrawing(key);
                                }
                            }
                        }
                    });

            if (!quietly)
            {
                msg.setAutoAdded(!userAdded);
                team.addVisibleDrawing(msg);
                team.flushUnreadMessages(msg);
            }
        }

        if (!quietly)
        {
            map.setView(visual.getBounds());
            followSelected = false;
        }
    }

    /**
     * Shows each team's visible drawings quietly and removes those auto-added more than
     * DRAWING_EXPIRY_TIME hours ago. Removals are collected first and applied after the loop over
     * that team.
     */
    private void drawingSetup()
    {
        ArrayList<Long> removals = new ArrayList<>();
        Util.utcNow();

        for (Team team : TeamsManager.getInstance().getTeams())
        {
            for (Team.Message msg : team.getVisibleDrawings())
            {
                if (msg.getAutoAdded() != null && msg.getAutoAdded().plusHours(DRAWING_EXPIRY_TIME).isBefore(Util.utcNow()))
                {
                    removals.add(msg.getId());
                }
                else
                {
                    drawingVisualize(team, msg, true, false);
                }
            }

            for (Long id : removals)
            {
                team.removeVisibleDrawing(id);
            }

            removals.clear();
        }
    }

    private void createPlayground()
    {
    }

    @Override
    public void onMapClickOverlay(MapOverlay overlay)
    {
    }

    /**
     * Without record permission, it holds the hint guard, remembers the team and asks;
     * voicePermissions tries again on grant. With permission, it starts recording and shows the
     * dialog.
     */
    private void voiceStart(Team team)
    {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
        {
            reserveHintGuard();
            voicePendingTeam = team;

            // PERMISSION_QUERY_RECORDING identifies this request when the permission result comes back.
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.RECORD_AUDIO},
                    PERMISSION_QUERY_RECORDING);

            return;
        }

        TeamsManager.getInstance().voiceRecordingStart(team);

        showVoiceRecordingDialog();
    }

    private void showVoiceRecordingDialog()
    {
        TeamVoiceRecordingDialog dialogFragment = TeamVoiceRecordingDialog.newInstance();

        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.layout_main, dialogFragment, "teamVoiceDialog")
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .addToBackStack("teamVoiceDialog")
                .commit();

        voiceDialogShowing = true;
    }

    /**
     * Pops the recording dialog only while it is still shown; back has already cleared the flag
     * when it closed the dialog.
     */
    @Override
    public void onVoiceRecordingCompleted(boolean canceled)
    {
        if (voiceDialogShowing)
        {
            getSupportFragmentManager().popBackStack("teamVoiceDialog", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            voiceDialogShowing = false;
        }
    }

    /**
     * Releases the guard taken in voiceStart; only the first grant result counts.
     */
    private void voicePermissions(final int[] grantResults)
    {
        App.runOnUiThread(
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        releaseHintGuard();

                        Team team = voicePendingTeam;

                        voicePendingTeam = null;

                        if (grantResults.length > 0 &&
                                grantResults[0] == PackageManager.PERMISSION_GRANTED)
                        {
                            voiceStart(team);
                        }
                    }
                });
    }

    /**
     * Once a migration tag is stored, only a dialog with the tag is shown. Otherwise every marker
     * target is sent, one run at a time. On success the tag is stored and this method runs again
     * to show it; on failure a snack appears and a later tap tries again.
     */
    private void migrateMarkers()
    {
        String tag = Settings.getInstance().upgradeTrabbentMarkerTag.get();

        if (tag != null)
        {
            AlertDialog.Builder b = new AlertDialog.Builder(this);

            AlertDialog dialog = b
                    .setMessage(String.format(getString(R.string.main_markers_migrated), tag))
                    .setPositiveButton(android.R.string.ok, null)
                    .create();

            reserveHintGuard();

            dialog.setOnDismissListener(
                    new DialogInterface.OnDismissListener()
                    {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface)
                        {
                            releaseHintGuard();
                        }
                    });

            dialog.show();
            return;
        }

        Snacker.longSnack(R.string.please_wait);

        if (!migrating)
        {
            migrating = true;

            ArrayList<MarkerData> markers = new ArrayList<>();

            for (TargetBase target : TargetManager.getInstance().getTargets())
            {
                if (target instanceof MarkerTarget)
                {
                    markers.add(new MarkerData((MarkerTarget)target));
                }
            }

            MigrateMarkersTransaction transaction = new MigrateMarkersTransaction(markers)
            {
                @Override
                protected void onPostExecute(Result result)
                {
                    migrating = false;

                    if (result == null || result.getTag() == null)
                    {
                        Snacker.longSnack(R.string.main_markers_failed);

                        return;
                    }

                    Settings.getInstance().upgradeTrabbentMarkerTag.set(result.getTag());

                    migrateMarkers();
                }
            };

            transaction.execute();
        }
    }

    /**
     * Parcelable help card with an optional image name, a text resource or literal text, and
     * flags. Fields are written and read in the same order, and a null literal text selects the
     * resource constructor on read.
     */
    private static class HelpCard implements Parcelable
    {
        public final static Creator<HelpCard> CREATOR = new Creator<HelpCard>()
        {
            @Override
            public HelpCard createFromParcel(Parcel parcel)
            {
                String imageName = parcel.readString();
                int textResource = parcel.readInt();
                String text = parcel.readString();
                int flags = parcel.readInt();

                return (text == null ? new HelpCard(imageName, textResource, flags) : new HelpCard(imageName, text, flags));
            }
            @Override
            public HelpCard[] newArray(int i)
            {
                return new HelpCard[i];
            }
        };

        String imageName = null;
        int textResource;
        String text;
        int flags;

        HelpCard(int textResource, int flags)
        {
            this.textResource = textResource;
            this.text = null;
            this.flags = flags;
        }

        HelpCard(String text, int flags)
        {
            this.textResource = 0;
            this.text = text;
            this.flags = flags;
        }

        HelpCard(String imageName, int textResource, int flags)
        {
            this.imageName = imageName;
            this.textResource = textResource;
            this.text = null;
            this.flags = flags;
        }

        HelpCard(String imageName, String text, int flags)
        {
            this.imageName = imageName;
            this.textResource = 0;
            this.text = text;
            this.flags = flags;
        }

        @Override
        public int describeContents()
        {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i)
        {
            parcel.writeString(imageName);
            parcel.writeInt(textResource);
            parcel.writeString(text);
            parcel.writeInt(flags);
        }

        /**
         * Literal text takes precedence; otherwise the resource string is used.
         */
        String getText()
        {
            return (text == null ? App.getInstance().getString(textResource) : text);
        }
    }

    /**
     * Pager adapter for help cards. A named image loads on a new thread per page, and the info
     * icon takes the image's place when no image is named or loading fails.
     */
    private class HelpCardAdapter extends PagerAdapter
    {
        private String stringData;
        private HelpCard[] data;

        HelpCardAdapter(HelpCard[] data)
        {
            this.data = data;
            this.stringData = null;
        }

        HelpCardAdapter(String data)
        {
            this.data = null;
            this.stringData = data;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            View view = getLayoutInflater().inflate(R.layout.help_card, container, false);
            ImageView image = view.findViewById(R.id.card_image);
            ImageView info = view.findViewById(R.id.card_info);
            TextView tv = view.findViewById(R.id.card_text);

            if (data[position].imageName != null)
            {
                // The image stays invisible until the bitmap arrives and then fades in.
                image.setVisibility(View.INVISIBLE);
                info.setVisibility(View.GONE);

                try
                {
                    URL url = new URL(HttpTransaction.localUrl("http://help.example/android/" + data[position].imageName));

                    Thread thread = new Thread(
                            new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    InputStream is = null;

                                    try
                                    {
                                        is = url.openStream();

                                        // decodeStream returns null for data it cannot decode, and
                                        // the image then shows nothing.
                                        final Bitmap bmp = BitmapFactory.decodeStream(is);

                                        App.runOnUiThread(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                image.setImageBitmap(bmp);
                                                Util.animateViewVisibility(image, View.VISIBLE);
                                            }
                                        });
                                    }
                                    catch (IOException e)
                                    {
                                        App.runOnUiThread(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                image.setVisibility(View.GONE);
                                                info.setVisibility(View.VISIBLE);
                                            }
                                        });
                                    }
                                    finally
                                    {
                                        if (is != null)
                                        {
                                            try
                                            {
                                                is.close();
                                            }
                                            catch (IOException e)
                                            {
                                                // ignore
                                            }
                                        }
                                    }
                                }
                            });

                    thread.start();
                }
                catch (MalformedURLException e)
                {
                    image.setVisibility(View.GONE);
                    info.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                image.setVisibility(View.GONE);
                info.setVisibility(View.VISIBLE);
            }

            // CARD_FLAG_HTML marks the card's text as HTML.
            if ((data[position].flags & CARD_FLAG_HTML) != 0)
            {
                // html
                tv.setText(Util.stringToHtml(data[position].getText()));
            }
            else
            {
                // literal text
                tv.setText(data[position].getText());
            }

            // Makes links in the card text clickable.
            tv.setMovementMethod(LinkMovementMethod.getInstance());

            container.addView(view);

            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            container.removeView((View)object);
        }

        @Override
        public int getCount()
        {
            return data.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            return view.equals(object);
        }
    }

    @Override
    public void onTrackingTargetIdentityChanged(TargetBase target, UUID oldUuid)
    {
    }

    /**
     * Everything one target draws on the map: symbol, track tail, a second tail for collar
     * targets, path or area outline, description bubble and message bubbles. It listens to its
     * target and updates those parts according to the aspects bits of each update.
     */
    private class TargetVisual implements TargetUpdateListener,
            View.OnClickListener, MobileTargetTail.MessageUpdateListener {
        private final TargetBase target;
        private final TargetSymbol symbol;
        private final MobileTargetTail tail;
        private final MobileTargetTail barkTail;
        private final MapElement path;
        private MapInfoBubble description;
        private boolean shown;
        private ArrayList<TrackDataPoint> msgBuf;
        private HashMap<TrackDataPoint, MapInfoBubble> msgBubbles, msgBubbleSwap;
        private TrackDataPoint msgDesc;

        TargetVisual(TargetBase target) {
            this.target = target;
            target.addListener(this);

            symbol = new TargetSymbol(MainActivity.this, target, map);
            symbol.setOnClickListener(this);
            if (target instanceof MobileTarget) {

                tail = new MobileTargetTail((MobileTarget) target, map, false);
                msgBuf = new ArrayList<TrackDataPoint>();
                msgBubbles = new HashMap<TrackDataPoint, MapInfoBubble>();
                msgBubbleSwap = new HashMap<TrackDataPoint, MapInfoBubble>();
                tail.setMessageUpdateListener(this);

                if (target instanceof CollarTarget || target instanceof TrackerCollarTarget) {
                    barkTail = new MobileTargetTail((MobileTarget) target, map, true);
                }
                else {
                    barkTail = null;
                }
            }
            else {
                tail = null;
                barkTail = null;
            }

            if (target instanceof PathTarget) {
                int lineStyle = 1;

                if (target instanceof AreaTarget) {
                    lineStyle = (target.getStyle().equals(TargetStyle.FILLED)) ? 4 : 2;
                }
                path = new MapElement(lineStyle);

                path.setStrokeColor(target.getColor().getColor());
                path.setStrokeWidth(LINE_MARKER_WIDTH);
                path.setFillColor(target.getColor().getHollowColor());

                path.setPointLists(((PathTarget) target).getPointLists());
            }
            else {
                path = null;
            }

            if (target instanceof MarkerTarget) {
                String descr = ((MarkerTarget) target).getDescription();
                if (descr != null && !descr.isEmpty()) {
                    description = new MapInfoBubble(MainActivity.this, target.getPosition(), false);
                    description.setVisible(bubblesVisible);
                    description.setText(descr);
                }
            }

            shown = false;
            // Parts are added to the map only when the target is shown; updateScale runs in any
            // case.
            if (target.isShownOnMap()) {
                show();
            }

            updateScale();
        }

        /**
         * Stops listening and takes everything off the map; the visual is not used again.
         */
        void remove() {
            target.removeListener(this);
            hide();
        }

        void show() {
            shown = true;
            symbol.add();

            if (tail != null) {
                tail.add();
            }

            if (barkTail != null) {
                barkTail.add();
            }

            if (path != null) {
                map.addElement(path);
            }

            if (description != null) {
                description.addToMap(map);
            }

            // Message bubbles are rebuilt from the main tail on show.
            messagesUpdated(tail);
        }

        void hide() {
            shown = false;
            symbol.remove();

            if (tail != null) {
                tail.remove();
            }

            if (barkTail != null) {
                barkTail.remove();
            }

            if (path != null) {
                map.removeElement(path);
            }

            if (description != null) {
                description.remove();
            }

            if (msgBubbles != null) {
                for (MapInfoBubble msgBubble : msgBubbles.values()) {
                    msgBubble.remove();
                }
                msgBubbles.clear();
            }

            msgDesc = null;
        }

        /**
         * scale = targetVisualSize / 100, multiplied by 2^((zoom − 16) / 4) when adjusting. Size
         * 150 at zoom 12 gives 1.5 × 0.5 = 0.75.
         */
        void updateScale() {
            float scale = settings.targetVisualSize.get() / 100.0f;
            if (settings.adjustTargetSize.get()) {
                scale *= Math.pow(TARGET_SIZE_ADJUST_FACTOR, map.getZoomLevel() - TARGET_SIZE_NEUTRAL_Z);
            }
            symbol.setScale(scale);
        }

        /**
         * Updates only the parts named by the aspects bits; one call can carry several bits.
         */
        public void onTargetUpdated(TargetBase target, int resetCycle, int aspects) {
            // Bit 8: position changed
            if (target == selectedTarget) {
                if (followSelected && ((aspects & 8) != 0)) {
                    GeoCoordinate target_pos = target.getPosition();
                    if (target_pos != null && !target_pos.isUnknown()) {
                        map.setCenter(target_pos);
                    }
                }
            }

            // A position change also changes the next cycle target and moves the path and the
            // description.
            if ((aspects & 8) != 0) {
                updateTargetCycle();
                if (target instanceof PathTarget) {
                    path.setPointLists(((PathTarget) target).getPointLists());
                }
                if (description != null) {
                    if (target.getPosition() != null) {
                        description.setPosition(target.getPosition());
                    }
                }
            }

            // Bit 2: colors and style changed
            if ((aspects & 2) != 0) {
                if (target instanceof PathTarget) {
                    path.setStrokeColor(target.getColor().getColor());
                    path.setStrokeWidth(LINE_MARKER_WIDTH);
                    path.setFillColor(target.getColor().getHollowColor());

                    path.setPointLists(((PathTarget) target).getPointLists());

                    if (target instanceof AreaTarget) {
                        path.setStyle((target.getStyle().equals(TargetStyle.FILLED)) ? 4 : 2);
                    }
                }
            }

            // Bit 4: visibility on map changed
            if ((aspects & 4) != 0) {
                if (target.isShownOnMap()) {
                    show();
                }
                else {
                    hide();

                    // Hiding the selected target also deselects it.
                    if (target == selectedTarget) {
                        selectTarget(null, false, false);
                    }
                }
            }

            if (target instanceof UserTarget && (aspects & 0x1000000) != 0) {
                updateGpsStatus();
            }

            // Bit 0x10000 on a marker: description changed
            if (target instanceof MarkerTarget && (aspects & 0x10000) != 0) {
                String descr = ((MarkerTarget) target).getDescription();
                if (descr != null && !descr.isEmpty()) {
                    if (description == null) {
                        description = new MapInfoBubble(MainActivity.this, target.getPosition(), false);
                        description.setText(descr);
                        description.setVisible(bubblesVisible);
                        if (shown) {
                            description.addToMap(map);
                        }
                    }
                    else {
                        description.setText(descr);
                    }
                }
                else {
                    if (description != null) {
                        description.remove();
                        description = null;
                    }
                }
            }

            if (target instanceof MobileTarget) {
                // The symbol shows loading while the target's history is pending.
                symbol.setLoading(((MobileTarget) target).isHistoryPending());
            }
        }

        public void onClick(View v) {
            selectTarget(target, true, false);
        }

        void setSelected(boolean enable) {
            symbol.setSelected(enable);
        }

        /**
         * Builds a bubble's text: the time; then the sender, either own or the number with a
         * contact name when contacts may be read; then the message.
         */
        private String bubbleContent(TrackDataPoint desc) {
            StringBuilder bubbleText = new StringBuilder(
                    NumberFormatter.formatDateTime(new DateTime(desc.getTime())));
            bubbleText.append("\n");
            // CHAT_MINE marks an own message
            if ((TargetManager.getInstance().getChatStatus(desc.getId()) & TargetManager.CHAT_MINE) != 0) {
                bubbleText.append(getString(R.string.message_mine));
            } else if (desc.getMessageFrom() != null && !desc.getMessageFrom().isEmpty()) {
                bubbleText.append(desc.getMessageFrom());
                String contact = null;
                if (canReadContacts()) {
                    contact = Util.phoneNumberToName(MainActivity.this,
                                                     desc.getMessageFrom());
                }
                if (contact != null) {
                    bubbleText.append(" (");
                    bubbleText.append(contact);
                    bubbleText.append(")");
                }
            }
            bubbleText.append("\n").append(desc.getMessage());
            return bubbleText.toString();
        }

        /**
         * Rebuilds message bubbles with two maps. Each visible message reuses its bubble from
         * msgBubbles or gets a new one, collected in msgBubbleSwap; bubbles left in msgBubbles are
         * removed, and the two maps swap roles. The description bubble follows the point the tail
         * returns, or is removed when there is none or the target has no position.
         */
        public void messagesUpdated(MobileTargetTail sender) {
            if (shown && sender != null) {
                TrackDataPoint descp = sender.getVisibleMessages(msgBuf);
                final TargetManager tm = TargetManager.getInstance();
                for (final TrackDataPoint point : msgBuf) {
                    // CHAT_TRASHED marks a trashed message
                    if ((tm.getChatStatus(point.getId()) & TargetManager.CHAT_TRASHED) != 0) {
                        continue;
                    }
                    MapInfoBubble bubble = msgBubbles.get(point);
                    if (bubble != null) {
                        msgBubbles.remove(point);
                    }
                    else {
                        bubble = new MapInfoBubble(MainActivity.this, point, true);
                        bubble.setText(bubbleContent(point));
                        bubble.setVisible(bubblesVisible);
                        bubble.addToMap(map);
                        // Trashing only sets CHAT_TRASHED. The bubble goes away on the next
                        // messagesUpdated call, which skips trashed points.
                        bubble.setBubbleTrashedListener(new MapInfoBubble.OnBubbleTrashedListener() {
                            public void onBubbleTrashed(MapInfoBubble bubble) {
                                tm.setChatStatus(point.getId(), tm.getChatStatus(point.getId()) | TargetManager.CHAT_TRASHED);
                            }
                        });
                    }
                    msgBubbleSwap.put(point, bubble);
                }
                for (MapInfoBubble old : msgBubbles.values()) {
                    old.remove();
                }
                msgBubbles.clear();
                HashMap<TrackDataPoint, MapInfoBubble> swap = msgBubbles;
                msgBubbles = msgBubbleSwap;
                msgBubbleSwap = swap;
                msgBuf.clear();

                if (descp == null || target.getPosition() == null) {
                    msgDesc = null;
                    if (description != null) {
                        description.remove();
                        description = null;
                    }
                }
                else if (msgDesc != descp) {
                    msgDesc = descp;
                    if (description == null) {
                        description = new MapInfoBubble(MainActivity.this, target.getPosition(), false);
                        description.setText(bubbleContent(descp));
                        description.setVisible(bubblesVisible);
                        description.addToMap(map);
                    }
                    else {
                        description.setText(bubbleContent(descp));
                        description.setPosition(target.getPosition());
                    }
                }
            }
        }
    }
}
