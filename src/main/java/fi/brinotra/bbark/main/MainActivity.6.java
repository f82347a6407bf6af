package fi.brinotra.bbark.main;

import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;
import fi.brinotra.bbark.R;
import fi.brinotra.bbark.barkvision.BarkVisionActivity;
import fi.brinotra.bbark.license.LicenseManager;
import fi.brinotra.bbark.map.DeclinationManager;
import fi.brinotra.bbark.map.MapLayerChooserDialog;
import fi.brinotra.bbark.map.MapManager;
import fi.brinotra.bbark.map.MapSource;
import fi.brinotra.bbark.sensor.Compass;
import fi.brinotra.bbark.settings.LicensePreferencesFragment;
import fi.brinotra.bbark.target.TargetManager;
import fi.brinotra.bbark.target.TrackDataPoint;
import fi.brinotra.bbark.team.TeamsManager;
import fi.brinotra.bbark.util.BBarkActivity;
import fi.brinotra.bbark.util.Settings;
import fi.brinotra.bbark.util.Util;
import fi.brinotra.bbark.widget.DragHelper;
import fi.brinotra.bbark.widget.MainLayout;
import fi.brinotra.mapview.Map;
import fi.brinotra.tilecache.LocalTileCache;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class MainActivity extends BBarkActivity
        implements MapManager.Listener, Settings.Listener, LicenseManager.Listener,
        Map.Listener, Compass.Listener,
        TargetManager.OnInitializationDoneListener, TargetManager.TargetsListener,
        LineAreaBar.Listener, LocalTileCache.TileCacheEventListener,
        MapLayerChooserDialog.Listener, TeamsManager.Listener, TeamChatDialog.Listener {

    MainMenuGroup chatGroup;
    private int colorDisabled;
    private int colorForeground;
    private MapViewFunction dbCompass;
    private View infoCards;
    MainMenuGroup infoGroup;
    private MainLayout mainLayout;
    MainMenu mainMenu;
    private Map map;
    private final Settings settings = Settings.getInstance();
    private SparseArray<MapViewFunction> draggables = new SparseArray<>();
    private boolean cardsListenerSet = false;
    private HelpCard[] cardsContent = null;
    HashMap<String, Integer> mapToId = new HashMap<>();

    @Override
    public void onMapChooserDialogStart(MapLayerChooserDialog dialog) {
        // The drawer cannot be opened while the layer chooser is showing; unlocked again on stop.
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

    @Override
    public void onMapSourceClick(MapSource mapSource) {
        MapLayerChooserDialog dialog = (MapLayerChooserDialog)getSupportFragmentManager().findFragmentByTag("mapSelectDialog");
        if (dialog == null)
            return;

        String mapId = mapSource.getId();
        // Type 1 picks a single base map and closes the dialog. Type 2 toggles an additional layer
        // and leaves the dialog open for more toggles.
        if (dialog.getType() == 1) {
            settings.mapBaseLayer.set(mapId);
            getSupportFragmentManager().popBackStack("mapSelectDialog", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } else if (dialog.getType() == 2) {
            Set<String> layers = settings.mapAdditionalLayers.get();
            // Works on a copy, so the stored set is replaced through set() rather than modified in
            // place.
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

    @Override
    public boolean onMapSourceLongClick(MapSource mapSource) {
        boolean easyUi = Settings.getInstance().easyUi.get();
        // In easy UI the long press is not consumed and no draggable is dropped.
        if (easyUi) {
            return false;
        }

        Integer id = mapToId.get(mapSource.getId());
        dropDraggable(id);
        getSupportFragmentManager().popBackStack("mapSelectDialog", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        return true;
    }

    @Override
    public void onCompassChanged(float heading) {
        // Skips readings that would corrupt the button rotation and map heading.
        if (Float.isNaN(heading) || Float.isInfinite(heading))
            return;

        // The button turns against the heading so it keeps pointing north on screen.
        dbCompass.getButton().setRotation(-heading);

        if (dbCompass.isChecked()) {
            if (Settings.getInstance().useDeclination.get()) {
                TrackDataPoint localUserTrack = TargetManager.getInstance().getLocalUser().getLatest();

                // Compensate for magnetic declination
                // If we don't know the user position, we simply don't
                if (localUserTrack != null && !localUserTrack.isUnknown()) {
                    double declination = DeclinationManager.get().getCorrectionAt(localUserTrack);
                    // Declination is applied only to the map heading, not to the compass button.
                    heading = (float) (heading + declination);
                }
            }

            // The map follows the compass only while the compass function is checked.
            map.setHeading(-heading);
        }
    }

    private void updateVisibleDraggables() {
        boolean easyUi = settings.easyUi.get();
        if (easyUi) {
            setupFunctionsForEasyUi();
        } else {
            setupFunctionsForCompleteUi();
        }
    }

    private void setupFunctionsForEasyUi() {
        int numFunctions = draggables.size();

        for (int i = 0; i < numFunctions; i++) {
            MapViewFunction function = draggables.valueAt(i);
            setupFunctionForEasyUi(function);
        }

        // Runs after every function has been reset to its default spot, so checked non-default
        // functions are placed around the final layout.
        for (int i = 0; i < numFunctions; i++) {
            MapViewFunction function = draggables.valueAt(i);
            if (!function.defEasy && function.visibleWhenChecked && function.isChecked()) {
                android.graphics.Point p = placeFloatingDraggable(function.getView());
                function.getPlacing().setPosition(p.x, p.y);
            }
        }
    }

    /**
     * Easy UI never allows dragging and always uses default positions. Non-default functions
     * appear only while checked.
     */
    private void setupFunctionForEasyUi(MapViewFunction function) {
        boolean visible = (function.defEasy || (function.visibleWhenChecked && function.isChecked()));

        function.setViewVisible(visible);
        function.getPlacing().setDragEnabled(false);
        function.getPlacing().setPosition(function.defX, function.defY);
    }

    private void setupFunctionsForCompleteUi() {
        // Set up map functions for the complete UI
        int numFunctions = draggables.size();
        int orientation = getWindowManager().getDefaultDisplay().getRotation();
        Set<String> visibleFunctions = settings.draggablesVisible.get();
        // A null set means visibility has never been stored. Defaults are collected during setup
        // and saved once at the end.
        boolean firstLaunch = (visibleFunctions == null);

        if (firstLaunch) {
            visibleFunctions = new HashSet<>();
        }

        ArrayList<MapViewFunction> floaters = null;

        // First pass places every function that has a saved or default position. Functions without
        // one are collected and dropped afterwards, so the free-spot search sees all the fixed
        // buttons and does not give a floater a cell another button is about to take.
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
                // firstLaunch is passed as false here because the first pass has already filled
                // visibleFunctions with the defaults, so contains() gives the same answer.
                setupFunctionForCompleteUi(function, visibleFunctions, false, orientation, true);
            }
        }

        if (firstLaunch) {
            settings.draggablesVisible.set(visibleFunctions);
        }
    }

    /**
     * Places one function from its saved position for the current orientation, falling back to its
     * default. Returns false only when no position is known and forceDrop is false, so the caller
     * can defer it until every positioned function has been placed.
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
            // Non-removable functions are always visible.
            visible = true;
        }

        // Restore function position
        function.setViewVisible(visible);
        function.getPlacing().setDragEnabled(true);

        // Positions are keyed per display rotation, so portrait and landscape layouts are kept
        // apart.
        String functionNameOr = function.getKeyName(orientation);
        Integer x = settings.draggableX.of(functionNameOr).get();
        Integer y = settings.draggableY.of(functionNameOr).get();

        if (x != null) {
            // Saved coordinates are dropped if they would put the 40 dp button off screen, e.g.
            // after a rotation or a smaller display.
            if (x < 0 || x > Util.getScreenWidth() - Util.dpToPx(40)) {
                x = null;
            }
        }

        if (y != null) {
            if (y < 0 || y > Util.getScreenHeight() - Util.dpToPx(40)) {
                y = null;
            }
        }

        // A default of (0, 0) counts as "no default", so such functions go to the free-spot
        // search. x and y fall back separately, so a valid saved x can pair with a default y.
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

        int left = Math.round(borderPadding);
        int right = screenWidth - Math.round(borderPadding) - buttonWidth;
        int top = topPadding + Math.round(borderPadding);
        // The bottom row leaves room for two margins and two button widths above the screen edge.
        int bottom = screenHeight - Math.round(borderPadding) - buttonWidth - Math.round(borderPadding) - buttonWidth;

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

                DragHelper.Draggable could = (DragHelper.Draggable)child;
                int cLeft = (int)could.getDragHelper().getPositionX() - Math.round(borderPadding);
                int cTop = (int)could.getDragHelper().getPositionY() - Math.round(borderPadding);
                // Each existing draggable blocks a square of its button plus one margin on every
                // side. With a 120 px button and a 10 px margin, xStep is 130 and the blocked
                // square is 140 px wide.
                int cSize = Math.round(borderPadding) * 2 + buttonWidth;

                // Strict comparisons: cells that only touch an occupied square still count as
                // free.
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
                // Checked before opening so the button reflects the request at once; the idle
                // callback corrects it later.
                more.setChecked(true);
                mainLayout.openDrawer(Gravity.START);
            }
        });
    }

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
        // The first group is kept as chatGroup for later additions.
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
        // The header is added before setAdapter, because older platform versions reject
        // addHeaderView after an adapter is set.
        list.addHeaderView(header);

        list.setAdapter(mainMenu);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                // The drawer closes even when no menu item matches the id.
                MainMenuItem item = mainMenu.getItemById(id);
                if (item != null) {
                    // The second icon of a row runs the function's secondary action.
                    if (view.getId() == R.id.item_icon_2) {
                        item.getFunction().triggerSecondaryFunction();
                    } else {
                        item.getFunction().triggerPrimaryFunction();
                    }
                }
                mainLayout.closeDrawer(Gravity.START);
            }
        });

        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long id) {
                MainMenuItem item = mainMenu.getItemById(id);
                if (item != null) {
                    boolean easyUi = Settings.getInstance().easyUi.get();
                    // Long press drops the function onto the map only in the complete UI.
                    // Returning false in easy UI leaves the press unconsumed.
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

    private void showHelpCard(String message) {
        // A single card with flags 0 has no settings button.
        cardsContent = new HelpCard[] {new HelpCard(message, 0)};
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
     * A negative index means a fresh display: page 0 with an animated fade-in. A non-negative
     * index restores a page and shows it at once. cardsContent must be non-empty, and the index
     * must be below its length.
     */
    private void showHelpCards(int index) {
        final ViewPager cardPager = (ViewPager)findViewById(R.id.card_pager);
        final LinearLayout circles = (LinearLayout)findViewById(R.id.card_circles);
        final View next = findViewById(R.id.card_next);
        final View close = findViewById(R.id.card_close);
        final Button action = (Button)findViewById(R.id.card_extra);

        circles.removeAllViews();

        // Page dots are shown only for two or more cards.
        if (cardsContent != null && cardsContent.length > 1) {
            // We need to add as many circles as we have cards
            int guest = (int)(Util.dpToPx(5) + 0.5);
            for (int i = 0; i < cardsContent.length; i++) {
                ImageView image = new ImageView(this);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                image.setLayoutParams(params);
                image.setPadding(guest, guest, guest, guest);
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
        // Flag bit 2 marks a card that offers the settings button.
        boolean showCta = ((card.flags & 2) != 0);

        if (showCta) {
            action.setText(R.string.action_settings);
            action.setVisibility(View.VISIBLE);
        } else {
            action.setVisibility(View.GONE);
        }

        // Listeners are attached only once per activity. They read the cardsContent field when a
        // page changes, so later card sets are picked up without re-registering.
        if (!cardsListenerSet) {
            cardsListenerSet = true;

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
                    boolean showCta = card != null && ((card.flags & 2) != 0);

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

        // The drawer stays locked while cards are shown; hideHelpCards unlocks it.
        mainLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        // Keeps the cards above the draggable buttons in the same layout.
        infoCards.bringToFront();

        if (index < 0) {
            Util.animateViewVisibility(infoCards, View.VISIBLE);
        } else {
            infoCards.setVisibility(View.VISIBLE);
        }

        // Paired with releaseHintGuard in hideHelpCards.
        reserveHintGuard();
    }

    private void hideHelpCards() {
        cardsContent = null;
        Util.animateViewVisibility(infoCards, View.GONE);
        mainLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        releaseHintGuard();
    }

    private void saveHelpCardState(Bundle state) {
        // Saves only cards that are on screen, together with the page the user is on.
        if (infoCards.getVisibility() == View.VISIBLE) {
            HelpCard[] cards = cardsContent;
            if (cards != null) {
                state.putParcelableArray("helpCards", cards);
                state.putInt("helpCardIndex", ((ViewPager)findViewById(R.id.card_pager)).getCurrentItem());
            }
        }
    }

    private void restoreHelpCardState(Bundle state) {
        Parcelable[] parcelables = state.getParcelableArray("helpCards");
        // Defaults to 0 when no index was saved.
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
}
