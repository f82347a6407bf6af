/*
 * Horizontal time ruler that draws the TimeCursor position at its centre and lets the user drag or
 * fling it to move the cursor. onDraw either reads the cursor or, during a fling, computes an
 * eased position between a start and an end value and writes it back. It keeps posting redraws
 * until the fling ends or reaches the range limits. Scroll gestures write the cursor directly,
 * while a fling only sets up state for onDraw; the externally set brakes flag stops both from
 * writing.
 */
package fi.brinotra.bbark.main;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.SystemClock;
import androidx.core.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import fi.brinotra.bbark.target.TimeCursor;
import fi.brinotra.bbark.util.NumberFormatter;

import org.joda.time.DateTime;

public class TimelineView extends View implements
    GestureDetector.OnGestureListener,
    TimeCursor.Listener {

  private static final float GRID_LINE_WIDTH = 1.5f;
  /**
   * Horizontal scale: one minute of time spans 80 dp, so the 15-second gap between ticks is 20 dp.
   */
  private static final float DIP_PER_MINUTE = 80;

  /**
   * Tick heights as fractions of the view height, indexed by a tick's position in a 2-minute cycle
   * of eight 15-second ticks; index 0 is tallest and carries a time label.
   */
  private static final float SUB_HT[] = { 0.4f, 0.2f, 0.3f, 0.2f, 0.4f, 0.2f, 0.3f, 0.2f };

  private static final double FLING_DECELERATION = 50.0; // minutes/s^2

  private double current = Double.NaN;
  private Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private Paint triPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private Paint curPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private GestureDetectorCompat gdetect;
  private float density;
  private boolean brakes;

  private boolean flinging = false;
  private long flingStartTime;
  private double flingStartValue;
  private double flingEndValue;
  private long flingDuration;
  private DecelerateInterpolator flingInterpolator = new DecelerateInterpolator();

  private final Path tri = new Path();

  public TimelineView(Context context) {
    super(context);
    setup(context);
  }

  public TimelineView(Context context, AttributeSet attrs) {
    super(context, attrs);
    setup(context);
  }

  public TimelineView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    setup(context);
  }


  private void setup(Context context) {
    Resources res = getResources();
    density = res.getDisplayMetrics().density;

    gridPaint.setColor(0xffdddddd);
    gridPaint.setStrokeWidth(GRID_LINE_WIDTH * density);
    gridPaint.setTextAlign(Paint.Align.CENTER);
    triPaint.setColor(0xffffffff);
    triPaint.setStyle(Paint.Style.FILL);
    curPaint.setColor(0xffffffff);
    curPaint.setTextAlign(Paint.Align.CENTER);
    gdetect = new GestureDetectorCompat(context, this);
    gdetect.setIsLongpressEnabled(false);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    TimeCursor timecursor = TimeCursor.getInstance();
    long earliestMillis = timecursor.getEarliestMillis();
    long latestMillis = timecursor.getLatestMillis();
    // When both bounds are zero there is no range, and nothing is drawn.
    if (earliestMillis == 0 && latestMillis == 0) {
      return;
    }

    if (flinging) {
      long elapsed = SystemClock.elapsedRealtime() - flingStartTime;
      if (elapsed > flingDuration) {
        elapsed = flingDuration;
        flinging = false;
      }

      // A zero duration jumps straight to the end value instead of dividing by zero.
      double delta = flingDuration == 0 ? 1.0 : flingInterpolator.getInterpolation(
          ((int) elapsed) / ((float) (int) flingDuration));

      current = flingStartValue * (1.0 - delta) + flingEndValue * delta;

      // Clamping also ends the fling, so it never runs past the range.
      if (current < earliestMillis) {
        current = earliestMillis;
        flinging = false;
      }
      if (current > latestMillis) {
        current = latestMillis;
        flinging = false;
      }

      if (!brakes) {
        timecursor.setCursor((long) current);
      }
    } else {
      current = timecursor.getCurrentTimeMillis();
    }

    int w = canvas.getWidth();
    int h = canvas.getHeight();
    // Minutes shown on each side of the centre; e.g. 800 px at density 2 is 400 dp, half of it is
    // 200 dp, giving 2.5 minutes.
    double minutesGone = w / density * 0.5f / DIP_PER_MINUTE;
    double startsAt = current - minutesGone * 60000;
    double endsAt = current + minutesGone * 60000;
    // Where the view extends beyond the range, the baseline starts or ends at the pixel of the
    // range bound instead of at the view edge.
    float startpx = startsAt < earliestMillis ? (float)((earliestMillis - startsAt)/60000D * DIP_PER_MINUTE * density) : 0;
    float endpx = endsAt > latestMillis ? (float)(w - (endsAt - latestMillis)/60000D * DIP_PER_MINUTE * density) : w;
    canvas.drawLine(startpx, GRID_LINE_WIDTH * density, endpx, GRID_LINE_WIDTH * density, gridPaint);

    // Tick index starting two minutes before the left edge, so that labels centred just off-screen
    // are still partly drawn. micro is that index modulo 8, so labels fall on multiples of two
    // minutes since the epoch.
    long next = ((long) startsAt - 120000L) / 15000L;
    int micro = (int) (next % 8);
    next *= 15000L;
    gridPaint.setTextSize(0.4f * h);
    for (double x = next; x <= endsAt + 120000; x += 15000, micro++, micro %= 8) {
      if (next >= earliestMillis && next <= latestMillis) {
        float xpx = (float) ((x - startsAt) / 60000 * DIP_PER_MINUTE * density);
        canvas.drawLine(xpx, GRID_LINE_WIDTH * density, xpx, h * SUB_HT[micro], gridPaint);
        if (micro == 0) {
          canvas.drawText(NumberFormatter.formatTimeWithSeconds(next), xpx, h * 0.9f, gridPaint);
        }
      }
      next += 15000L;
    }

    float side = h * 0.2f;
    tri.reset();
    tri.moveTo(0.5f * (w - side), 0);
    tri.lineTo(0.5f * (w + side), 0);
    tri.lineTo(0.5f * w, side * 0.866f);
    tri.close();
    canvas.drawPath(tri, triPaint);

    curPaint.setTextSize(0.8f * h);
    canvas.drawText(NumberFormatter.formatTimeWithSeconds((long) current), 0.5f * w, h * 0.9f, curPaint);

    if (flinging) {
      postInvalidate();
    }
  }

  @Override
  public boolean onDown(MotionEvent e) {
    // Touching down cancels a fling; returning true lets the detector receive the rest of the
    // gesture.
    flinging = false;
    return true;
  }

  @Override
  public void onShowPress(MotionEvent e) {
  }

  @Override
  public boolean onSingleTapUp(MotionEvent e) {
    return true;
  }

  @Override
  public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
    // Converts px/s to timeline minutes per second. With a constant deceleration of 50 min/s² the
    // fling lasts speed/50 s and travels speed²/100 minutes; e.g. 8000 px/s at density 2 is 50
    // min/s, lasting 1 s and covering 25 minutes.
    double speed_m_s = Math.abs(velocityX / density / DIP_PER_MINUTE);
    double duration_s = speed_m_s / FLING_DECELERATION;
    double time_s = speed_m_s * duration_s;
    current = TimeCursor.getInstance().getCurrentTimeMillis();
    flinging = true;
    flingStartTime = SystemClock.elapsedRealtime();
    flingDuration = Math.round(duration_s * 1000);
    flingStartValue = current;
    // Positive velocityX, a rightward swipe, moves the cursor back in time, in the same direction
    // as dragging.
    flingEndValue = current - (time_s - FLING_DECELERATION * duration_s * duration_s / 2) * 60000
        * Math.signum(velocityX);
    invalidate();
    return true;
  }

  @Override
  public void onLongPress(MotionEvent e) {
  }

  @Override
  public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
    TimeCursor timecursor = TimeCursor.getInstance();
    long currentTimeMillis = timecursor.getCurrentTimeMillis();
    // Zero is taken as no cursor yet, so the drag is ignored.
    if (currentTimeMillis == 0) {
      return true;
    }
    long earliestMillis = timecursor.getEarliestMillis();
    long latestMillis = timecursor.getLatestMillis();
    // distanceX is the previous minus the current finger x, so dragging left gives a positive
    // distance and moves time forward; 80 dp of drag is one minute.
    long newTime = (long) (currentTimeMillis + 60000.0 * (distanceX / density / DIP_PER_MINUTE));
    if (newTime < earliestMillis) {
      newTime = earliestMillis;
    }
    if (newTime > latestMillis) {
      newTime = latestMillis;
    }
    if (!brakes) {
      timecursor.setCursor(newTime);
    }
    return true;
  }

  @Override
  public boolean onTouchEvent(MotionEvent me) {
    return gdetect.onTouchEvent(me);
  }


  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    TimeCursor.getInstance().addListener(this);
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    TimeCursor.getInstance().removeListener(this);
  }

  @Override
  public void onTimeCursorChanged(DateTime now, int kind) {
    // Any cursor or range change triggers a redraw, which rereads the cursor when no fling is
    // running.
    invalidate();
  }

  @Override
  public void onTimeRangeChanged(DateTime earliest, DateTime latest) {
    invalidate();
  }

  public void setBrakes(boolean flag) {
    brakes = flag;
    if (brakes) {
      // stop any fling in progress
      flinging = false;
    }
  }
  
}
