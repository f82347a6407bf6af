/*
 * A map overlay that shows a small icon bubble at a geographic position and, when tapped, animates
 * open to show text and an optional trash button, then closes again. The state field runs an
 * eight-phase loop: each phase plays a 200 ms ValueAnimator, and its end listener (nextState)
 * picks the following phase. inflate and deflate either start the loop from a resting phase or set
 * a pending flag that is honoured at the next phase boundary. A separate opacityAnim fades the
 * whole bubble when it is added, removed or shown and hidden. Both animators feed the single
 * animate method, which combines their values into colours, alpha and size.
 */
package fi.brinotra.bbark.main;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import fi.brinotra.bbark.R;
import fi.brinotra.bbark.util.Size;
import fi.brinotra.bbark.util.Util;
import fi.brinotra.mapview.GeoCoordinate;
import fi.brinotra.mapview.Map;
import fi.brinotra.mapview.MapOverlay;
import fi.brinotra.mapview.Point;

public class MapInfoBubble extends MapOverlay {

	/**
	 * The phases loop INFO (icon, resting), INFO_OUT (icon fades out), INFLATING (bubble grows),
	 * TEXT_IN (text fades in), TEXT (resting), TEXT_OUT, DEFLATING, INFO_IN, then back to INFO;
	 * only INFO and TEXT leave stateAnim null.
	 */
	private static final int STATE_INFO = 1;
	private static final int STATE_INFO_OUT = 2;
	private static final int STATE_INFLATING = 3;
	private static final int STATE_TEXT_IN = 4;
	private static final int STATE_TEXT = 5;
	private static final int STATE_TEXT_OUT = 6;
	private static final int STATE_DEFLATING = 7;
	private static final int STATE_INFO_IN = 8;

	private BubbleLayout bubble;
	private TextView text;
	private AppCompatImageView info;
	private View trash;
	private OnBubbleTrashedListener trashListener;
	private boolean trashable;

	private int foregroundColor;
	private Size textSize;
	private Size infoSize;
	private ValueAnimator opacityAnim;
	private ValueAnimator stateAnim;
	private int state;
	/**
	 * Requests made mid-transition, applied when the running phase ends; inflate and deflate clear
	 * both first, so at most one is set at a time.
	 */
	private boolean inflationPending;
	private boolean deflationPending;

	public MapInfoBubble(Context context, GeoCoordinate position, boolean trashable) {
		this.trashable = trashable;
		foregroundColor = ContextCompat.getColor(context, R.color.colorForeground);
		state = STATE_INFO;

		// Inflate the map item layout and resolve elements
		LayoutInflater inflater = LayoutInflater.from(context);
		LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.bubble_map_info, null, false);
		bubble = layout.findViewById(R.id.bubble);
		text = layout.findViewById(R.id.text);
		info = layout.findViewById(R.id.info);
		trash = layout.findViewById(R.id.trash);

		BubbleLayout.setPaddings(text);
		int iconSize = (int) (BubbleLayout.POINT_HEIGHT + (BubbleLayout.CORNER_ROUNDNESS - BubbleLayout.BORDER_MARGIN) * 2);
		infoSize = BubbleLayout.setSizeAndPaddings(info, iconSize, iconSize);

		setPosition(position);
		setContent(layout);
		// Pins the bubble view's horizontal centre and bottom edge to the geographic position.
		setAnchor(bubble, new Point(0.5, 1));

		opacityAnim = null;
		stateAnim = null;

		// Icon and text share one toggle, so tapping during a transition reverses it according to
		// isInflated.
		View.OnClickListener clicked = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isInflated()) {
					deflate();
				} else {
					inflate();
				}
			}
		};

		info.setFocusable(true);
		info.setClickable(true);
		info.setOnClickListener(clicked);
		text.setFocusable(true);
		text.setClickable(true);
		text.setOnClickListener(clicked);

		if (trashable) {
			trash.setFocusable(true);
			trash.setClickable(true);
			trash.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The listener is told at once, while the overlay itself is only detached when
					// remove's fade-out ends.
					remove();
					if (trashListener != null) {
						trashListener.onBubbleTrashed(MapInfoBubble.this);
					}
				}
			});
		}
	}

	public void setBubbleTrashedListener(OnBubbleTrashedListener listener) {
		trashListener = listener;
	}

	private ValueAnimator.AnimatorUpdateListener animOnUpdate = new ValueAnimator.AnimatorUpdateListener() {
		@Override
		public void onAnimationUpdate(ValueAnimator animation) {
			animate();
		}
	};

	/**
	 * The fade value (1 when no fade runs) sets the bubble's own opacity, and fading phases scale
	 * it again for the content: a fade-in at 0.5 during TEXT_IN at 0.4 gives content alpha 0.2.
	 * Size phases interpolate the minimum size between infoSize and textSize; with an info width
	 * of 40 and a text width of 120, a value of 0.5 gives 80, and overshoot values above 1 briefly
	 * push it past the target.
	 */
	private void animate() {
		float opacity = (opacityAnim != null) ? (Float) opacityAnim.getAnimatedValue() : 1f;
		bubble.setOpacity(opacity);
		float interpolated = (stateAnim != null) ? (Float) stateAnim.getAnimatedValue() : 1f;
		switch (state) {
			case STATE_TEXT_IN:
				opacity *= interpolated;
				break;
			case STATE_TEXT_OUT:
				opacity *= (1 - interpolated);
				break;
			case STATE_INFO_OUT:
				opacity *= (1 - interpolated);
				break;
			case STATE_INFO_IN:
				opacity *= interpolated;
				break;
			case STATE_INFLATING:
				// textSize is measured at the end of INFO_OUT, before INFLATING starts, so it is
				// set here.
				bubble.setMinimumWidth((int) (infoSize.width + (textSize.width - infoSize.width) * interpolated));
				bubble.setMinimumHeight((int) (infoSize.height + (textSize.height - infoSize.height) * interpolated));
				break;
			case STATE_DEFLATING:
				bubble.setMinimumWidth((int) (textSize.width + (infoSize.width - textSize.width) * interpolated));
				bubble.setMinimumHeight((int) (textSize.height + (infoSize.height - textSize.height) * interpolated));
				break;
		}
		int color = Util.fadeColor(foregroundColor, opacity);
		text.setTextColor(color);
		info.setAlpha(opacity);
		trash.setAlpha(opacity);
		invalidate();
	}

	/**
	 * Serves both as the end listener of every state animation and as the entry point that inflate
	 * and deflate call with null to leave a resting phase.
	 */
	private AnimatorListenerAdapter nextState = new AnimatorListenerAdapter() {
		private void runNext(boolean interpolate) {
			// Each phase gets a fresh 0 to 1 animator; callers request overshoot only for the two
			// size phases. Calling animate right after start applies the phase's first frame
			// without waiting for an update.
			stateAnim = ValueAnimator.ofFloat(0, 1);
			if (interpolate) {
				stateAnim.setInterpolator(new OvershootInterpolator());
			}
			stateAnim.setDuration(200);
			stateAnim.addUpdateListener(animOnUpdate);
			stateAnim.addListener(this);
			stateAnim.start();
			animate();
		}

		@Override
		public void onAnimationEnd(Animator animation) {
			stateAnim = null;
			switch (state) {
				case STATE_INFO:
					state = STATE_INFO_OUT;
					runNext(false);
					break;
				case STATE_INFO_OUT:
					// A deflate requested while the icon was still fading out just fades it back
					// in and skips the growth.
					if (deflationPending) {
						state = STATE_INFO_IN;
						deflationPending = false;
						runNext(false);
					} else {
						state = STATE_INFLATING;
						// Reset the icon visibility so that we can re-measure
						info.setVisibility(View.GONE);
						// Measuring unconstrained gives the text's natural size as the growth
						// target; it is redone on every inflation, so text changed through setText
						// is picked up.
						text.measure(
								View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
								View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
						textSize = new Size(text.getMeasuredWidth(), text.getMeasuredHeight());
						runNext(true);
					}
					break;
				case STATE_INFLATING:
					if (deflationPending) {
						state = STATE_DEFLATING;
						deflationPending = false;
						runNext(true);
					} else {
						state = STATE_TEXT_IN;
						text.setVisibility(View.VISIBLE);
						if (trashable) {
							trash.setVisibility(View.VISIBLE);
						}
						// Rest minimum width and height now that inflation is finished
						bubble.setMinimumWidth(0);
						bubble.setMinimumHeight(0);
						runNext(false);
					}
					break;
				case STATE_TEXT_IN:
					state = STATE_TEXT;
					if (deflationPending) {
						// The state is already TEXT, so deflate takes its resting-phase path,
						// starts TEXT_OUT and clears the pending flag.
						deflate();
					}
					break;
				case STATE_TEXT:
					state = STATE_TEXT_OUT;
					runNext(false);
					break;
				case STATE_TEXT_OUT:
					if (inflationPending) {
						state = STATE_TEXT_IN;
						inflationPending = false;
						runNext(false);
					} else {
						state = STATE_DEFLATING;
						// Reset the icon visibility so that we can collapse the bubble
						text.setVisibility(View.GONE);
						trash.setVisibility(View.GONE);
						runNext(true);
					}
					break;
				case STATE_DEFLATING:
					if (inflationPending) {
						state = STATE_INFLATING;
						inflationPending = false;
						runNext(true);
					} else {
						state = STATE_INFO_IN;
						info.setVisibility(View.VISIBLE);
						// Rest minimum width and height now that deflation is finished
						bubble.setMinimumWidth(0);
						bubble.setMinimumHeight(0);
						runNext(false);
					}
					break;
				case STATE_INFO_IN:
					state = STATE_INFO;
					if (inflationPending) {
						inflate();
					}
					break;
			}
		}
	};

	/**
	 * Fades in over 500 ms only when the overlay is visible. animate runs before start so the
	 * first drawn frame already uses opacity 0 rather than full opacity.
	 */
	public void addToMap(Map map) {
		map.addOverlay(this);
		if (isVisible()) {
			opacityAnim = ValueAnimator.ofFloat(0, 1);
			animate();
			opacityAnim.setDuration(500);
			opacityAnim.addUpdateListener(animOnUpdate);
			opacityAnim.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					opacityAnim = null;
					animate();
				}
			});
			opacityAnim.start();
		}
	}

	/**
	 * A running fade is continued from its current value, so a fade-in stopped at 0.3 fades 0.3 to
	 * 0 instead of jumping to 1. The overlay is detached at the end only if it is still on a map.
	 */
	public void remove() {
		if (opacityAnim != null) {
			float startFrom = (Float) opacityAnim.getAnimatedValue();
			opacityAnim.cancel();
			opacityAnim = ValueAnimator.ofFloat(startFrom, 0);
		} else {
			opacityAnim = ValueAnimator.ofFloat(1, 0);
		}
		opacityAnim.setDuration(500);
		opacityAnim.addUpdateListener(animOnUpdate);
		opacityAnim.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				opacityAnim = null;
				if (getMap() != null) {
					getMap().removeOverlay(MapInfoBubble.this);
				}
			}
		});
		opacityAnim.start();
	}

	@Override
	public void setVisible(boolean visible) {
		// Returns early only when no fade runs and the visibility already matches; a running fade
		// is always retargeted. Without a map the visibility is set at once, without a fade.
		if (opacityAnim == null && visible == isVisible()) {
			return;
		} else if (getMap() == null) {
			super.setVisible(visible);
			return;
		}
		if (opacityAnim != null) {
			float startFrom = (Float) opacityAnim.getAnimatedValue();
			opacityAnim.cancel();
			opacityAnim = ValueAnimator.ofFloat(startFrom, visible ? 1 : 0);
		} else {
			opacityAnim = ValueAnimator.ofFloat(visible ? 0 : 1, visible ? 1 : 0);
		}
		opacityAnim.setDuration(500);
		opacityAnim.addUpdateListener(animOnUpdate);
		// Showing sets the base visibility before the fade so it can be seen, while hiding clears
		// it only once the fade-out ends.
		if (visible) {
			animate();
			super.setVisible(true);
			opacityAnim.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					opacityAnim = null;
					animate();
				}
			});
		} else {
			opacityAnim.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					MapInfoBubble.super.setVisible(false);
					opacityAnim = null;
					animate();
				}
			});
		}
		opacityAnim.start();
	}

	/**
	 * Phases already heading to or showing text need nothing, so the call only cancels a pending
	 * deflation there.
	 */
	public void inflate() {
		inflationPending = deflationPending = false;
		switch (state) {
			case STATE_INFO:
				nextState.onAnimationEnd(null);
				break;
			case STATE_TEXT_OUT:
			case STATE_DEFLATING:
			case STATE_INFO_IN:
				inflationPending = true;
				break;
		}
	}

	/**
	 * Mirrors inflate: starts only from TEXT, records a request while the bubble is still opening,
	 * and otherwise only cancels a pending inflation.
	 */
	public void deflate() {
		inflationPending = deflationPending = false;
		switch (state) {
			case STATE_INFO_OUT:
			case STATE_INFLATING:
			case STATE_TEXT_IN:
				deflationPending = true;
				break;
			case STATE_TEXT:
				nextState.onAnimationEnd(null);
				break;
		}
	}

	/**
	 * Counts every phase on the way to text as inflated, so a tap in those phases deflates.
	 */
	public boolean isInflated() {
		return state == STATE_INFO_OUT ||
				state == STATE_INFLATING ||
				state == STATE_TEXT_IN ||
				state == STATE_TEXT;
	}

	public void setText(String text) {
		this.text.setText(text);
	}

	public void setText(int resId) {
		this.text.setText(resId);
	}

	public interface OnBubbleTrashedListener {
		void onBubbleTrashed(MapInfoBubble bubble);
	}
}
