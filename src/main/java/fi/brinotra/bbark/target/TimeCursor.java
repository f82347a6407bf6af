/*
 * Keeps one shared playback clock over a time range that grows as data points arrive, and notifies
 * registered listeners when the range or the cursor moves. dataTick widens the range and pulls a
 * cursor that sits at the latest point forward. setCursor, play, pause and fastForward move or
 * drive the cursor, and a Handler timer advances it one second of data per tick. Speed is a
 * multiplier where 0 means paused, and the tick interval is 1000 / speed ms. A value of 0 in
 * earliest or latest marks an empty range.
 */
package fi.brinotra.bbark.target;

import android.os.Handler;
import android.os.SystemClock;

import fi.brinotra.bbark.network.cloud.ArchivedTrack;
import fi.brinotra.bbark.util.ListenerList;

import org.joda.time.DateTime;

public class TimeCursor {
    public interface Listener {
        void onTimeRangeChanged(DateTime earliest, DateTime latest);
        void onTimeCursorChanged(DateTime cursor, int speed);
    }

    /**
     * Created lazily on the first getInstance call, so its no-argument Handler posts to the looper
     * of that calling thread.
     */
    private static TimeCursor instance;
    /**
     * Fast-forward speeds in order; fastForward steps to the next entry, so 10 becomes 20.
     */
    private static final int[] SPEED_MULTIPLIERS = {
            1, 2, 5, 10, 20, 50, 100
    };

    private int speed = 1; // 0 = paused
    private long earliest = 0, latest = 0, current = 0;
    private ListenerList<Listener> listeners = new ListenerList<Listener>();

    private Handler timerHandler = new Handler();
    private Runnable timerRunnable = null;
    /**
     * Uptime in ms at which the pending tick is due; stopTimer subtracts the clock from it to get
     * the time left.
     */
    private long timerTarget = 0;

    public static TimeCursor getInstance() {
        if (instance == null)
            instance = new TimeCursor();
        return instance;
    }

    private TimeCursor() {
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    private void changed() {
        if (!listeners.isEmpty()) {
            final DateTime t = new DateTime(current);
            listeners.call(new ListenerList.Notify<Listener>() {
                @Override
                public void fn(Listener listener) {
                    listener.onTimeCursorChanged(t, speed);
                }
            });
        }
    }

    public int getSpeed() {
        return speed;
    }

    public DateTime getCurrentTime() {
        return new DateTime(current);
    }

    public long getCurrentTimeMillis() {
        return current;
    }

    public DateTime getEarliestTime() {
        return earliest == 0 ? null : new DateTime(earliest);
    }

    public long getEarliestMillis() {
        return earliest;
    }

    public DateTime getLatestTime() {
        return latest == 0 ? null : new DateTime(latest);
    }

    public long getLatestMillis() {
        return latest;
    }

    /**
     * Realtime means the cursor sits on the newest point during a live session; an archived
     * session is never realtime.
     */
    public boolean isRealtime() {
        return current == latest && !TargetManager.getInstance().isArchivedSession();
    }

    public void setRealtime() {
        setCursor(latest);
    }

    public void setup() {
    }

    /**
     * Clears the range without notifying listeners; speed returns to 1 so the next data tick is
     * followed again.
     */
    public void reset() {
        stopTimer();
        earliest = latest = current = 0;
        speed = 1;
    }

    public void dataTick(long timeMillis) {
        boolean range = false;
        // Taken before latest moves, so a cursor already at the end keeps following. On the first
        // tick all values are 0, so the cursor follows from the start.
        boolean cursor = (current == latest);

        if (earliest == 0 || timeMillis < earliest) {
            earliest = timeMillis;
            range = true;
        }

        if (latest == 0 || timeMillis > latest) {
            latest = timeMillis;
            range = true;

            // a cursor at the latest point follows new data while playing
            if (speed > 0 && cursor) {
                current = timeMillis;
                changed();
            }
        }

        if (range && !listeners.isEmpty()) {
            final DateTime e = new DateTime(earliest);
            final DateTime l = new DateTime(latest);
            listeners.call(new ListenerList.Notify<Listener>() {
                @Override
                public void fn(Listener listener) {
                    listener.onTimeRangeChanged(e, l);
                }
            });
        }
    }

    public void dataTick(DateTime t) {
        dataTick(t.getMillis());
    }

    public void setCursor(long timeMillis) {
        stopTimer();

        // Checked before earliest, so with an empty range any time clamps to latest. A time past
        // the end returns to live following, or pauses in an archived session.
        if (timeMillis >= latest) {
            current = latest;
            speed = TargetManager.getInstance().isArchivedSession() ? 0 : 1; // realtime
        } else if (timeMillis <= earliest) {
            current = earliest;
            speed = 0; // paused
        } else {
            current = timeMillis;
            speed = 0; // paused
        }

        changed();
    }

    public void play() {
        long wait = 0;

        // While playing, the time already spent in the current tick carries over, so the switch
        // neither skips nor repeats a point. From paused, wait is 0 and the first tick comes a
        // full second later.
        if (speed > 0)
            wait = 1000 / speed - stopTimer();

        speed = 1;
        if (current < latest)
            startTimer(wait);

        changed();
    }

    public void pause() {
        stopTimer();
        speed = 0; // paused
        changed();
    }

    public void fastForward() {
        int index = -1;

        // The last entry is excluded, so 100 and paused (0 is not in the table) find no index and
        // return early, which also keeps 1000 / speed from dividing by zero.
        for (int i = 0; i < SPEED_MULTIPLIERS.length-1; i++) {
            if (speed == SPEED_MULTIPLIERS[i]) {
                index = i + 1;
                break;
            }
        }

        if (index == -1)
            return;

        long wait;
        // Example: at speed 10 (interval 100 ms) with 30 ms left, wait is 70; at the new speed 20
        // the interval is 50, so startTimer runs a tick at once.
        wait = 1000 / speed - stopTimer();

        speed = SPEED_MULTIPLIERS[index];
        changed();
        startTimer(wait);
    }

    public void startArchived(final ArchivedTrack track) {
        // Sets the time range from an archived track.
        earliest = track.getStart().getMillis();
        latest = track.getEnd().getMillis();
        current = earliest;
        speed = 0; // paused
        stopTimer();

        listeners.call(new ListenerList.Notify<TimeCursor.Listener>() {
            @Override
            public void fn(Listener listener) {
                listener.onTimeRangeChanged(track.getStart(), track.getEnd());
                listener.onTimeCursorChanged(track.getStart(), 0);
            }
        });
    }

    // Returns time left from the current tick, in the millisecond range.
    // Use this to speed up/slow down the playback without skipping points.
    private long stopTimer() {
        if (timerRunnable == null)
            return 0;

        // Clearing timerRunnable cancels a posted tick, because the runnable returns unless it is
        // still the current one.
        timerRunnable = null;
        return timerTarget - SystemClock.elapsedRealtime();
    }

    private void startTimer(long firstDelay) {
        if (speed == 0)
            return;

        final long interval = 1000 / speed;

        timerRunnable = new Runnable() {
            @Override
            public void run() {
                if (this != timerRunnable)
                    return;

                current += 1000;

                // catch up on ticks that are already due
                while (current < latest) {
                    // Catch-up: each interval already due adds another second, until the next tick
                    // is at least 10 ms away; at speed 100 (10 ms interval) a late run can advance
                    // several seconds.
                    timerTarget += interval;

                    if (timerTarget - SystemClock.elapsedRealtime() >= 10)
                        break;

                    current += 1000;
                }

                // Reaching the end snaps to latest and ends the timer, leaving the cursor live or
                // paused as in setCursor.
                if (current >= latest) {
                    current = latest;
                    speed = TargetManager.getInstance().isArchivedSession() ? 0 : 1; // realtime
                    timerRunnable = null;
                }

                if (timerRunnable != null)
                    timerHandler.postDelayed(timerRunnable, interval);

                changed();
            }
        };

        timerTarget = SystemClock.elapsedRealtime();

        // firstDelay is time already spent in a tick; if it covers a whole interval the tick runs
        // now, otherwise only the remainder is waited.
        if (firstDelay >= interval)
            timerRunnable.run();
        else {
            timerTarget += interval - firstDelay;
            timerHandler.postDelayed(timerRunnable, interval - firstDelay);
        }
    }
}
