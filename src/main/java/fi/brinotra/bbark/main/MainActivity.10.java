package fi.brinotra.bbark.main;
import android.view.View;
import fi.brinotra.bbark.R;
import fi.brinotra.bbark.license.LicenseManager;
import fi.brinotra.bbark.map.MapLayerChooserDialog;
import fi.brinotra.bbark.map.MapManager;
import fi.brinotra.bbark.map.MapSource;
import fi.brinotra.bbark.map.MobileTargetTail;
import fi.brinotra.bbark.map.TargetSymbol;
import fi.brinotra.bbark.sensor.Compass;
import fi.brinotra.bbark.target.AreaTarget;
import fi.brinotra.bbark.target.CollarTarget;
import fi.brinotra.bbark.target.MarkerTarget;
import fi.brinotra.bbark.target.MobileTarget;
import fi.brinotra.bbark.target.PathTarget;
import fi.brinotra.bbark.target.TargetBase;
import fi.brinotra.bbark.target.TargetManager;
import fi.brinotra.bbark.target.TargetStyle;
import fi.brinotra.bbark.target.TargetUpdateListener;
import fi.brinotra.bbark.target.TrackDataPoint;
import fi.brinotra.bbark.target.TrackerCollarTarget;
import fi.brinotra.bbark.target.UserTarget;
import fi.brinotra.bbark.team.TeamsManager;
import fi.brinotra.bbark.util.BBarkActivity;
import fi.brinotra.bbark.util.NumberFormatter;
import fi.brinotra.bbark.util.Settings;
import fi.brinotra.bbark.util.Util;
import fi.brinotra.mapview.GeoCoordinate;
import fi.brinotra.mapview.Map;
import fi.brinotra.mapview.MapElement;
import fi.brinotra.tilecache.LocalTileCache;
import java.util.ArrayList;
import java.util.HashMap;

import org.joda.time.DateTime;

public class MainActivity extends BBarkActivity
        implements MapManager.Listener, Settings.Listener, LicenseManager.Listener,
                   Map.Listener, Compass.Listener, TargetManager.OnInitializationDoneListener,
                   TargetManager.TargetsListener, LineAreaBar.Listener, LocalTileCache.TileCacheEventListener,
                   MapLayerChooserDialog.Listener, TeamsManager.Listener, TeamChatDialog.Listener {

    private static final float LINE_MARKER_WIDTH = Util.dpToPx(2.5f);
    /**
     * Fourth root of two, so the symbol size doubles every four zoom levels: the factor is 2 at
     * zoom 20 and 0.5 at zoom 12.
     */
    private static final double TARGET_SIZE_ADJUST_FACTOR = Math.pow(2.0, 0.25);

    private final Settings settings = Settings.getInstance();
    private boolean bubblesVisible = false;

    private Map map;

    private TargetBase selectedTarget = null;
    private boolean followSelected = false;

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
            // Only mobile targets get a tail and message buffers. msgBuf, msgBubbles and
            // msgBubbleSwap stay null for other targets.
            if (target instanceof MobileTarget) {

                tail = new MobileTargetTail((MobileTarget) target, map, false);
                msgBuf = new ArrayList<TrackDataPoint>();
                msgBubbles = new HashMap<TrackDataPoint, MapInfoBubble>();
                msgBubbleSwap = new HashMap<TrackDataPoint, MapInfoBubble>();
                tail.setMessageUpdateListener(this);

                // Collar targets get a second tail created with the bark flag set.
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
                // Plain paths use style 1. Areas use 4 when filled and 2 otherwise, matching the
                // restyle done on aspect bit 2.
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

            // The target's own visibility decides whether elements are added now. The scale is
            // applied either way.
            shown = false;
            if (target.isShownOnMap()) {
                show();
            }

            updateScale();
        }

        /**
         * Unsubscribing first keeps updates from re-showing elements while they are being removed.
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

            // msgBubbles is null for targets that are not mobile.
            if (msgBubbles != null) {
                for (MapInfoBubble msgBubble : msgBubbles.values()) {
                    msgBubble.remove();
                }
                msgBubbles.clear();
            }

            // Clearing msgDesc makes the next show() rebuild the description text even for the
            // same point.
            msgDesc = null;
        }

        void updateScale() {
            // The setting is a percentage, so 150 gives a scale of 1.5.
            float scale = settings.targetVisualSize.get() / 100.0f;
            if (settings.adjustTargetSize.get()) {
                // Zoom 16 is neutral. With a setting of 100 at zoom 18 the scale is 2^0.5, about
                // 1.41.
                scale *= Math.pow(TARGET_SIZE_ADJUST_FACTOR, map.getZoomLevel() - 16.0);
            }
            symbol.setScale(scale);
        }

        public void onTargetUpdated(TargetBase target, int resetCycle, int aspects) {
            // Bit 8: position changed
            if (target == selectedTarget) {
                // Follow mode recenters only on position changes and ignores null or unknown
                // positions.
                if (followSelected && ((aspects & 8) != 0)) {
                    GeoCoordinate target_pos = target.getPosition();
                    if (target_pos != null && !target_pos.isUnknown()) {
                        map.setCenter(target_pos);
                    }
                }
            }

            if ((aspects & 8) != 0) {
                updateTargetCycle();
                // path is non-null exactly for PathTarget instances, as set in the constructor.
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

                    // A target hidden from the map cannot stay selected.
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
                    // A bubble created while hidden is not put on the map here. show() adds it
                    // later.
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

            // The loading indicator follows pending history on every update, whatever the aspects.
            if (target instanceof MobileTarget) {
                symbol.setLoading(((MobileTarget) target).isHistoryPending());
            }
        }

        public void onClick(View v) {
            selectTarget(target, true, false);
        }

        void setSelected(boolean enable) {
            symbol.setSelected(enable);
        }

        private String bubbleContent(TrackDataPoint desc) {
            StringBuilder bubbleText = new StringBuilder(
                    NumberFormatter.formatDateTime(new DateTime(desc.getTime())));
            bubbleText.append("\n");
            // Chat status bit 1 marks an own message
            if ((TargetManager.getInstance().getChatStatus(desc.getId()) & 1) != 0) {
                bubbleText.append(getString(R.string.message_mine));
            } else if (desc.getMessageFrom() != null && !desc.getMessageFrom().isEmpty()) {
                bubbleText.append(desc.getMessageFrom());
                String contact = null;
                // Without contact access only the raw sender string is shown.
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
         * Rebuilds the message bubbles. Bubbles for points still visible are reused, and the rest
         * are removed. Nothing happens while hidden or for a null sender, which is the case for
         * non-mobile targets since their tail is null.
         */
        public void messagesUpdated(MobileTargetTail sender) {
            if (shown && sender != null) {
                TrackDataPoint descp = sender.getVisibleMessages(msgBuf);
                final TargetManager tm = TargetManager.getInstance();
                for (final TrackDataPoint point : msgBuf) {
                    // Chat status bit 2 marks a trashed message
                    if ((tm.getChatStatus(point.getId()) & 2) != 0) {
                        continue;
                    }
                    // Taking a reused bubble out of msgBubbles leaves only bubbles for points that
                    // are no longer visible or were trashed.
                    MapInfoBubble bubble = msgBubbles.get(point);
                    if (bubble != null) {
                        msgBubbles.remove(point);
                    }
                    else {
                        bubble = new MapInfoBubble(MainActivity.this, point, true);
                        bubble.setText(bubbleContent(point));
                        bubble.setVisible(bubblesVisible);
                        bubble.addToMap(map);
                        // Trashing only sets chat status bit 2. The bubble goes away on the next
                        // messagesUpdated call, which skips trashed points.
                        bubble.setBubbleTrashedListener(new MapInfoBubble.OnBubbleTrashedListener() {
                            public void onBubbleTrashed(MapInfoBubble bubble) {
                                tm.setChatStatus(point.getId(), tm.getChatStatus(point.getId()) | 2);
                            }
                        });
                    }
                    msgBubbleSwap.put(point, bubble);
                }
                // Whatever is left here has no matching visible point.
                for (MapInfoBubble old : msgBubbles.values()) {
                    old.remove();
                }
                msgBubbles.clear();
                // The maps are swapped instead of reallocated, and msgBubbleSwap ends up empty for
                // the next call.
                HashMap<TrackDataPoint, MapInfoBubble> swap = msgBubbles;
                msgBubbles = msgBubbleSwap;
                msgBubbleSwap = swap;
                // msgBuf is only scratch space for getVisibleMessages and is emptied after each
                // use.
                msgBuf.clear();

                // With no message to describe, or no known position to put it at, the description
                // bubble is dropped.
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

    private interface OnSwitchedMapListener {
        public void onMapSwitched();
    }

    private static class ActiveSource {
        MapSource source;
        int gen;
        ActiveSource(MapSource source) {
            this.source = source;
            // Records the source's generation at creation time so it can later be compared with
            // the current one.
            this.gen = source.getGeneration();
        }
    }

}
