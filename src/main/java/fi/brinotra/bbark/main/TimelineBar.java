/*
 * Top bar that drives the shared TimeCursor singleton with fast-forward, play and pause buttons,
 * and reflects the cursor's state by showing only the controls that fit it. Child views are looked
 * up once after inflation. The bar subscribes to cursor changes only while attached to a window.
 * Hiding the bar puts brakes on the embedded timeline so it stops moving the cursor.
 */
package fi.brinotra.bbark.main;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import fi.brinotra.bbark.R;
import fi.brinotra.bbark.target.TimeCursor;
import fi.brinotra.bbark.widget.TopBar;

import org.joda.time.DateTime;

public class TimelineBar extends TopBar implements TimeCursor.Listener {

  TimelineView timeline;
  View ffwd, play, pause;
  TextView accel;

  public TimelineBar(Context context) {
    super(context);
  }

  public TimelineBar(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public TimelineBar(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  public TimelineBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
    // These lookups assume the inflated layout contains all five ids; the click handlers and
    // onTimeCursorChanged use the fields without null checks.
    timeline = findViewById(R.id.timeline);
    ffwd = findViewById(R.id.timeline_ffwd);
    accel = findViewById(R.id.timeline_speed);
    play = findViewById(R.id.timeline_play);
    pause = findViewById(R.id.timeline_pause);

    ffwd.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        TimeCursor.getInstance().fastForward();
      }
    });

    play.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        TimeCursor.getInstance().play();
      }
    });

    pause.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        TimeCursor.getInstance().pause();
      }
    });
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Paired with the removal in onDetachedFromWindow, so the bar only receives cursor callbacks
    // while it is on screen.
    TimeCursor.getInstance().addListener(this);
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    TimeCursor.getInstance().removeListener(this);
  }

  @Override
  public void onTimeCursorChanged(DateTime time, int targetSpeed) {
    // Zero speed means paused, so only play is offered.
    if (targetSpeed == 0) {
      ffwd.setVisibility(View.GONE);
      accel.setVisibility(View.GONE);
      play.setVisibility(View.VISIBLE);
      pause.setVisibility(View.GONE);
    } else {
      // Real-time playback shows pause alone; any other nonzero speed also shows fast-forward and
      // the speed label.
      if (TimeCursor.getInstance().isRealtime()) {
        ffwd.setVisibility(View.GONE);
        accel.setVisibility(View.GONE);
        play.setVisibility(View.GONE);
        pause.setVisibility(View.VISIBLE);
      } else {
        ffwd.setVisibility(View.VISIBLE);
        // Renders the speed followed by a multiplication sign, e.g. targetSpeed 4 gives "4×".
        accel.setText(String.format("%1$s\u00d7", String.valueOf(targetSpeed)));
        accel.setVisibility(View.VISIBLE);
        play.setVisibility(View.GONE);
        pause.setVisibility(View.VISIBLE);
      }
    }
  }

  @Override
  public void onTimeRangeChanged(DateTime earliest, DateTime latest) {
  }

  @Override
  public void setVisibility(int visibility) {
    // Brakes are set for both INVISIBLE and GONE, so flings and drags on the timeline cannot move
    // the cursor while the bar is hidden.
    timeline.setBrakes(visibility != View.VISIBLE);
    super.setVisibility(visibility);
  }
}
