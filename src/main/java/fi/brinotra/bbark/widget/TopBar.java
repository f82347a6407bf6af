/*
 * Shows and hides a bar by sliding it horizontally, and stacks it vertically under the status bar
 * below any visible sibling TopBars that come earlier in the parent. Visibility requests go
 * through setVisibility, which starts show or hide; a request made while an animation runs is only
 * recorded in visibilityPending and replayed when that animation ends. When swipe closing is
 * enabled, touch events drive a gesture detector: scrolling drags the bar, a fast fling hides it,
 * and on release the bar either hides or snaps back depending on how far it was dragged.
 */
package fi.brinotra.bbark.widget;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

import androidx.core.view.GestureDetectorCompat;

import fi.brinotra.bbark.util.ListenerList;
import fi.brinotra.bbark.util.Util;

/**
 * Bar that slides in from the right below the status bar, stacking with the other
 * visible top bars in the same parent.
 */
public class TopBar extends FrameLayout  implements GestureDetector.OnGestureListener {

  /**
   * Notified only after a show or hide animation finishes with no opposite request pending.
   */
  public static interface VisibilityListener {
    public void onShown(TopBar bar);
    public void onHidden(TopBar bar);
  }

  /**
   * True while a show or hide animation runs; show and hide return early while it is set, so only
   * one animation runs at a time.
   */
  private boolean visibilityAnimating = false;
  // View.VISIBLE means no pending visibility change
  private int visibilityPending = View.VISIBLE;
  private boolean canCloseBySwipe = false;
  private static final int SHOW_DURATION = 500;
  private static final int REMAIN_DURATION = 1000;
  private static final int HIDE_DURATION = 500;
  private GestureDetectorCompat gdetect;
  private LinearInterpolator linearInt = new LinearInterpolator();
  private AccelerateInterpolator accelInt = new AccelerateInterpolator();
  private DecelerateInterpolator decelInt = new DecelerateInterpolator();
  private BounceInterpolator bounceInt = new BounceInterpolator();
  private AccelerateDecelerateInterpolator accDecInt = new AccelerateDecelerateInterpolator();
  private ListenerList<VisibilityListener> listeners =
      new ListenerList<VisibilityListener>();


  /**
   * Set by onFling so the release in onTouchEvent does not also start a hide or snap-back.
   */
  private boolean flinging = false;
  private long prevScrollTime = 0;
  private float prevRawX = 0;
  /**
   * Horizontal speed in pixels per second, measured from the last two scroll events; it is reset
   * on each onDown.
   */
  private float realFlingVel = 0;
  private static final float TOPBAR_MARGIN = (int)(Util.dpToPx(3)+0.5f);
  private static final float FLING_OUT_THRESHOLD = Util.dpToPx(1500);

  public TopBar(Context context) {
    super(context);
    gdetect = new GestureDetectorCompat(context, this);
    updatePadding();
  }

  public TopBar(Context context, AttributeSet attrs) {
    super(context, attrs);
    gdetect = new GestureDetectorCompat(context, this);
    updatePadding();
  }

  public TopBar(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    updatePadding();
    gdetect = new GestureDetectorCompat(context, this);
  }

  public TopBar(Context context, AttributeSet attrs, int defStyleAttr,
                int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    gdetect = new GestureDetectorCompat(context, this);
    updatePadding();
  }

  /**
   * Adds the right navigation bar width to the right padding so content stays clear of it.
   */
  private void updatePadding() {
    setPadding(getPaddingLeft(), getPaddingTop(),
        getPaddingRight() + Util.getRightNavBarWidth(), getPaddingBottom());
  }

  /**
   * Auto-cancel lets a newer move of the same child replace a running one.
   */
  private void moveToY(View child, float y) {
    ObjectAnimator anim = ObjectAnimator.ofFloat(child, View.TRANSLATION_Y, y);
    anim.setAutoCancel(true);
    anim.setInterpolator(accDecInt);
    anim.start();
  }

  @Override
  public void setVisibility(int visibility) {
    // GONE is treated as INVISIBLE, so the bar keeps its height and the stacking arithmetic that
    // reads child heights still works.
    if (visibility == View.GONE)
      visibility = View.INVISIBLE;
    int curr = getVisibility();
    if (curr != View.VISIBLE && visibility == View.VISIBLE)
      show(true);
    else if (curr == View.VISIBLE && visibility != View.VISIBLE)
      hide(HIDE_DURATION, false);
  }

  public void addVisibilityListener(VisibilityListener l) {
    listeners.add(l);
  }

  public void removeVisibilityListener(VisibilityListener l) {
    listeners.remove(l);
  }

  /**
   * With slide true the bar is stacked and then slides in from off-screen; with slide false it is
   * already on screen and only bounces back to x = 0 after a partial swipe, without restacking.
   */
  private void show(boolean slide) {
    visibilityPending = View.VISIBLE;
    if (visibilityAnimating)
      return;
    int stackTop = 0;
    if (slide) {
      ViewGroup vg = (ViewGroup) getParent();
      int count = vg.getChildCount();
      stackTop = Util.getStatusBarHeight();
      int i;
      // Sums the visible TopBars before this one; for example, a 24 px status bar plus one 60 px
      // bar and a 3 px margin puts this bar at y = 87.
      for (i = 0; i < count; i++) {
        View child = vg.getChildAt(i);
        if (child == this)
          break;
        else if (child instanceof TopBar && child.getVisibility() == VISIBLE) {
          stackTop += child.getHeight() + TOPBAR_MARGIN;
        }
      }
      setTranslationY(stackTop);
      stackTop += getHeight() + TOPBAR_MARGIN;
      // Pushes each later visible TopBar down below this one.
      for (i = i + 1; i < count; i++) {
        View child = vg.getChildAt(i);
        if (child instanceof TopBar && child.getVisibility()== VISIBLE) {
          moveToY(child, stackTop);
          stackTop += child.getHeight() + TOPBAR_MARGIN;
        }
      }
      setTranslationX(Util.getScreenWidth());
      super.setVisibility(View.VISIBLE);
    }
    visibilityAnimating = true;
    ViewPropertyAnimator a = animate();
    if (slide)
      a.setDuration(SHOW_DURATION)
          .setInterpolator(decelInt);
    else
      a.setDuration(REMAIN_DURATION)
          .setInterpolator(bounceInt);
    a.translationX(0)
            .setListener(new Animator.AnimatorListener() {
              @Override
              public void onAnimationStart(Animator animation) {}
              @Override
              public void onAnimationEnd(Animator animation) {
                visibilityAnimating = false;
                // A hide was requested during the slide-in, so it is replayed now; the bar is
                // VISIBLE at this point, so setVisibility starts a hide.
                if (visibilityPending != View.VISIBLE)
                  setVisibility(visibilityPending);
                else {
                  listeners.call(new ListenerList.Notify<VisibilityListener>() {
                    @Override
                    public void fn(VisibilityListener listener) {
                      listener.onShown(TopBar.this);
                    }
                  });
                }
              }
              @Override
              public void onAnimationCancel(Animator animation) {}
              @Override
              public void onAnimationRepeat(Animator animation) {}
            }).start();
  }

  /**
   * The duration is clamped to 50–500 ms; values from swipes scale with the remaining distance to
   * the right edge. Later visible TopBars move up to close the gap this bar leaves.
   */
  private void hide(int duration, boolean linear) {
    visibilityPending = View.INVISIBLE;
    if (visibilityAnimating)
      return;
    visibilityAnimating = true;
    ViewGroup vg = (ViewGroup)getParent();
    int count = vg.getChildCount();
    boolean thisDone = false;
    int stackTop = Util.getStatusBarHeight();
    for (int i=0; i < count; i++) {
      View child = vg.getChildAt(i);
      if (child == this)
        thisDone = true;
      else if (child instanceof TopBar && child.getVisibility() == VISIBLE) {
        if (thisDone)
          moveToY(child, stackTop);
        stackTop += child.getHeight() + TOPBAR_MARGIN;
      }
    }
    if (duration < 50)
      duration = 50;
    if (duration > HIDE_DURATION)
      duration = HIDE_DURATION;
    ViewPropertyAnimator a = animate();
    if (linear)
      a.setInterpolator(linearInt);
    else
      a.setInterpolator(accelInt);
    animate().setDuration(duration)
        .translationX(Util.getScreenWidth())
        .setListener(new Animator.AnimatorListener() {
      @Override
      public void onAnimationStart(Animator animation) {}
      @Override
      public void onAnimationEnd(Animator animation) {
        visibilityAnimating = false;
        // A show was requested during the slide-out, so the bar slides back in instead of becoming
        // INVISIBLE.
        if (visibilityPending == View.VISIBLE)
          show(true);
        else {
          TopBar.super.setVisibility(View.INVISIBLE);
          listeners.call(new ListenerList.Notify<VisibilityListener>() {
            @Override
            public void fn(VisibilityListener listener) {
              listener.onHidden(TopBar.this);
            }
          });
        }
      }
      @Override
      public void onAnimationCancel(Animator animation) {}
      @Override
      public void onAnimationRepeat(Animator animation) {}
    }).start();
  }

  /**
   * Enable touch events to control the visibility of this top bar.
   *
   */
  public void setClosableBySwipe(boolean closable) {
    canCloseBySwipe = closable;
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // Without swipe closing, touches get the default FrameLayout handling.
    if (!canCloseBySwipe)
      return super.onTouchEvent(event);
    boolean ret = gdetect.onTouchEvent(event);
    if (event.getActionMasked() == MotionEvent.ACTION_UP ||
        event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
      if (!flinging) {
        // Past half the screen the bar hides, taking time in proportion to the distance left: on a
        // 1080 px screen at x = 810, (1080 − 810) × 500 / 1080 = 125 ms. Otherwise it bounces
        // back.
        if (getTranslationX() >= Util.getScreenWidth()/2)
          hide((int) ((Util.getScreenWidth()-getTranslationX())*HIDE_DURATION / Util.getScreenWidth()), false);
        else
          show(false);
      }
    }
    return ret;
  }

  @Override
  public boolean onDown(MotionEvent e) {
    flinging = false;
    prevScrollTime = 0;
    realFlingVel = 0;
    // Returning true claims the gesture, so the detector receives the following scroll and fling
    // events.
    return true;
  }

  @Override
  public void onShowPress(MotionEvent e) {
  }

  @Override
  public boolean onSingleTapUp(MotionEvent e) {
    performClick();
    return true;
  }

  @Override
  public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
    float raw = e2.getRawX()-e1.getRawX();
    // Dragging follows the finger but is clamped at 0, so the bar can only move right.
    setTranslationX(raw < 0 ? 0f : raw);
    // The first scroll has no previous sample, so no speed is computed; for example, 30 px in 10
    // ms gives 3000 px/s.
    if (prevScrollTime != 0)
      realFlingVel = (e2.getRawX()-prevRawX)*1000f / (e2.getEventTime()-prevScrollTime);
    prevScrollTime = e2.getEventTime();
    prevRawX = e2.getRawX();
    return true;
  }

  @Override
  public void onLongPress(MotionEvent e) {
  }

  @Override
  public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
    // Uses the speed measured during scrolling rather than the detector's velocity. The hide
    // duration is the remaining distance divided by the speed: 540 px at 2700 px/s gives 200 ms.
    if (realFlingVel >= FLING_OUT_THRESHOLD) {
      flinging = true;
      hide((int) ((Util.getScreenWidth()-getTranslationX())*1000f / velocityX), true);
    }
    return true;
  }
}
