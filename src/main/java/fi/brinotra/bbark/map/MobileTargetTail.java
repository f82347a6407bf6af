/*
 * Draws a target's track as a line on the map and keeps the line's visible time window in step
 * with the target and the global time cursor. In plain mode the stroke takes the target's color.
 * In bark mode the collar's bark-tail settings pick the color and width, and a z range starting at
 * the bark limit is set. add() registers the element with the map, the target and the time cursor,
 * and remove() undoes all three, so the two are used in pairs. Each time range recompute notifies
 * the optional message listener.
 */
package fi.brinotra.bbark.map;

import fi.brinotra.bbark.target.CollarTarget;
import fi.brinotra.bbark.target.MobileTarget;
import fi.brinotra.bbark.target.TargetBase;
import fi.brinotra.bbark.target.TargetUpdateListener;
import fi.brinotra.bbark.target.TimeCursor;
import fi.brinotra.bbark.target.TrackDataPoint;
import fi.brinotra.bbark.target.TrackerCollarTarget;
import fi.brinotra.bbark.util.Util;
import fi.brinotra.mapview.GeoCoordinate;
import fi.brinotra.mapview.Map;
import fi.brinotra.mapview.MapElement;

import java.util.List;

import org.joda.time.DateTime;

// Track tail line of a mobile target
public class MobileTargetTail extends MapElement implements TargetUpdateListener, TimeCursor.Listener
{
    private final Map map;
    private final MobileTarget target;
    /**
     * Chosen once for the element's whole life; every styling and update path branches on it.
     */
    private final boolean barkTail;

    private static final float TAIL_WIDTH = Util.dpToPx(2.5f);
    private static final float WIDE_TAIL_WIDTH = Util.dpToPx(6f);

    private MessageUpdateListener listener;

    /**
     * The track points are set once here; the time range, z range and listener registrations wait
     * until add().
     */
    public MobileTargetTail(MobileTarget target, Map map, boolean barkTail) {
        super(1);
        this.map = map;
        this.target = target;
        this.barkTail = barkTail;
        if(barkTail)
            updateBarkTail();
        else {
            setStrokeColor(target.getColor().getColor());
            setStrokeWidth(TAIL_WIDTH);
        }
        setPoints(target.getTrack());
    }

    private void updateBarkTail()
    {
        // Other target types leave the stroke unchanged, so they get no bark-tail color or width
        // from here.
        if(target instanceof CollarTarget){
            CollarTarget ct = (CollarTarget)this.target;
            setStrokeColor(ct.isBarkTailDark()? ct.getBarkTailColor().getDarkColor() : ct.getBarkTailColor().getColor());
            setStrokeWidth(ct.isBarkTailThick()? WIDE_TAIL_WIDTH : TAIL_WIDTH);
        } else if (target instanceof TrackerCollarTarget){
            TrackerCollarTarget ct = (TrackerCollarTarget)this.target;
            setStrokeColor(ct.isBarkTailDark()? ct.getBarkTailColor().getDarkColor() : ct.getBarkTailColor().getColor());
            setStrokeWidth(ct.isBarkTailThick()? WIDE_TAIL_WIDTH : TAIL_WIDTH);
        }
    }

    public void setMessageUpdateListener(MessageUpdateListener listener)
    {
        this.listener = listener;
    }

    public void remove()
    {
        map.removeElement(this);
        target.removeListener(this);
        TimeCursor.getInstance().removeListener(this);
    }

    public void add()
    {
        // The range is computed before the map, target and cursor hookups, so the element is added
        // with its range already set.
        updateTimeRange();
        if(barkTail)
            updateZRange();
        map.addElement(this);
        target.addListener(this);
        TimeCursor.getInstance().addListener(this);
    }

    @Override
    public void onTargetUpdated(TargetBase target, int changedMainField, int changedFlags)
    {
        // Bit 2 restyles only plain tails and bit 0x1000 only bark tails. Bit 0x200 recomputes the
        // time range for both kinds and the z range for bark tails.
        if((changedFlags & 2) != 0 && !barkTail){
            setStrokeColor(target.getColor().getColor());
        }
        if((changedFlags & 0x1000) != 0 && barkTail){
            updateBarkTail();
        }
        if((changedFlags & 0x200) != 0){
            updateTimeRange();
            if(barkTail)
                updateZRange();
        }
    }

    /**
     * The window ends at the latest point's time. A nonzero fixed tail start opens it from that
     * start, clamped so it never passes the end. Otherwise it reaches back the tail length in
     * minutes: a latest time of 10,000,000 ms with tail length 5 gives a start of 10,000,000 −
     * 300,000 = 9,700,000. With no latest point and an empty track, the previous range stays.
     */
    private void updateTimeRange()
    {
        TrackDataPoint latestPoint = this.target.getLatest();
        if(latestPoint != null){
            long end = latestPoint.getTime();
            long fixedTailStart = this.target.getFixedTailStart();
            if(fixedTailStart != 0){
                setTimeRange(Math.min(fixedTailStart, end), end);
            } else {
                // The long literals keep the minutes-to-milliseconds product in long arithmetic.
                long start = latestPoint.getTime() - target.getTailLength() * 1000L * 60L;
                setTimeRange(start, end);
            }
        } else if(!this.target.getTrack().isEmpty()) {
            // no latest point: empty range just before the first point
            long t = this.target.getTrack().get(0).getTime() - 1;
            setTimeRange(t, t);
        }

        // Fired after every call, even when no range was set.
        if(listener != null)
            listener.messagesUpdated(this);
    }

    /**
     * Only collar types get a z range; its lower end is the bark limit and it has no upper end.
     */
    private void updateZRange()
    {
        if(this.target instanceof CollarTarget)
            setZRange(((CollarTarget)this.target).getBarkLimit(), Double.POSITIVE_INFINITY);
        else if(this.target instanceof TrackerCollarTarget)
            setZRange(((TrackerCollarTarget)this.target).getBarkLimit(), Double.POSITIVE_INFINITY);
    }

    /**
     * Appends to messages, without clearing it, the points inside the tail window that carry a
     * non-empty message, skipping the latest point. Returns the last point with a message up to
     * the latest time, which may be the latest point itself or a point before the window. Returns
     * null and leaves the list untouched when there is no latest point.
     */
    public TrackDataPoint getVisibleMessages(List<TrackDataPoint> messages)
    {
        TrackDataPoint latestPoint = this.target.getLatest();
        if(latestPoint == null)
            return null;

        long start = latestPoint.getTime() - target.getTailLength() * 1000L * 60L;
        long end = latestPoint.getTime();
        TrackDataPoint lastMessage = null;
        for(GeoCoordinate c : this.target.getTrack()){
            TrackDataPoint p = (TrackDataPoint)c;
            // The break relies on the track being in time order; points after it are never
            // examined.
            if(p.getTime() > end)
                break;
            if(p.getMessage() != null && !p.getMessage().isEmpty())
                lastMessage = p;
            if(p == latestPoint)
                continue; // skip the latest point

            if(p.getTime() < start)
                continue; // not even in the visible tail
            if(p.getMessage() != null && !p.getMessage().isEmpty())
                messages.add(p);
        }
        return lastMessage;
    }

    @Override
    public void onTimeCursorChanged(DateTime dateTime, int changeType)
    {
        // Any cursor change recomputes the window from the target; the cursor time itself is not
        // used.
        updateTimeRange();
    }

    @Override
    public void onTimeRangeChanged(DateTime start, DateTime end)
    {
    }

    public interface MessageUpdateListener
    {
        public void messagesUpdated(MobileTargetTail tail);
    }
}
