/*
 * Lets the user pick the color and text size of measurement labels from a dialog grid. The
 * preference row shows a live sample: an inner view draws a diagonal line with a shadow, and the
 * label is rotated to follow it. In the dialog, each color pair gets a row and each size a column.
 * Clicking a cell writes both settings, fires the change listener, refreshes the sample and closes
 * the dialog. getMeasureShadowColor derives the shadow for the stored color from the COLORS table
 * and is public for use elsewhere.
 */
package fi.brinotra.bbark.settings;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import fi.brinotra.bbark.R;
import fi.brinotra.bbark.util.NumberFormatter;
import fi.brinotra.bbark.util.Settings;
import fi.brinotra.bbark.util.Util;

public class MeasureStylePreference extends DialogPreference {
  /**
   * Bound lazily in onBindView; the dialog and updateView read them, so the row must be bound
   * before the dialog opens.
   */
  private Settings.IntSetting setColor;
  private Settings.IntSetting setSize;
  private TextView text;
  /**
   * Formatted once, using the distance unit chosen for the value 42.
   */
  private final String sampleText = String.format("42 %s",
                                                  NumberFormatter.getDistanceUnit(42d));
  private Sample sample;

  /**
   * Text sizes in sp, as TextView.setTextSize(float) expects; the last entry must be the largest
   * because it sets the row height.
   */
  private static final int SIZES[] = { 10, 12, 14, 17, 20 };
  /**
   * The shadow colors have half alpha; callers add full alpha where they need an opaque shadow.
   */
  private static final int COLORS[] = {
    // Main color, shadow color
    0xffffffff, 0x80000000,
    0xff1f65ba, 0x80ffffff,
    0xffebeb03, 0x80000000,
    0xff1dcc20, 0x80ffffff,
    0xffb206c2, 0x80ffffff,
    0xffdb6009, 0x80ffffff,
    0xffb30707, 0x80ffffff,
    0xff000000, 0x80ffffff
  };

  private class Sample extends View {

    Paint shadow = null;
    Paint fg = null;

    public Sample(Context context) { super(context); }
    public Sample(Context context, AttributeSet attrs) { super(context, attrs); }
    public Sample(Context context, AttributeSet attrs, int defStyleAttr) { super(context, attrs,
                                                                                 defStyleAttr); }

    public Sample(Context context, AttributeSet attrs, int defStyleAttr, int
        defStyleRes) { super(context, attrs, defStyleAttr, defStyleRes); }

    /**
     * The Paints are created on the first draw. The line runs from 80% of the height on the left
     * to 20% on the right; the thicker 2.5 dp shadow is drawn first so the 1 dp line sits on top.
     * The label rotation is minus the slope angle, so height 100 and width 300 give atan(60/300) ≈
     * 11.3°, rotating by -11.3°. The optional angle is atan2(width, rise), about 78.7° for the
     * same sizes. The plain variant still ends with a newline, leaving an empty second line.
     */
    @Override protected void onDraw(final Canvas canvas) {
      if(shadow == null) {
        shadow = new Paint();
        shadow.setAntiAlias(true);
        shadow.setStrokeWidth(Util.dpToPx(2.5f));
        fg = new Paint();
        fg.setAntiAlias(true);
        fg.setStrokeWidth(Util.dpToPx(1));
      }
      shadow.setColor(getMeasureShadowColor(false));
      fg.setColor(Settings.getInstance().measurementColor.get());
      canvas.drawLine(0, 0 + 0.8f * canvas.getHeight(),
                      canvas.getWidth(), 0 + 0.2f * canvas.getHeight(),
                      shadow);
      canvas.drawLine(0, 0 + 0.8f * canvas.getHeight(),
                      canvas.getWidth(), 0 + 0.2f * canvas.getHeight(),
                      fg);
      float angleDeg = (float) -Math.toDegrees(Math.atan(canvas.getHeight() * 0.6 /
                                                         canvas.getWidth()));
      text.setRotation(angleDeg);
      if(Settings.getInstance().showMeasurementAngles.get()) {
        text.setText(sampleText + "\n" +
                     NumberFormatter.formatAngle(Math.toDegrees(Math.atan2(canvas.getWidth(),
                                                                           0.6*canvas.getHeight()))));
      } else {
        text.setText(sampleText + "\n");
      }
    }
  }

  public MeasureStylePreference(final Context context) {
    super(context);
    setup();
  }

  public MeasureStylePreference(final Context context, final AttributeSet attrs) {
    super(context, attrs);
    setup();
  }

  public MeasureStylePreference(final Context context, final AttributeSet attrs,
                                final int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    setup();
  }

  public MeasureStylePreference(final Context context, final AttributeSet attrs,
                                final int defStyleAttr, final int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    setup();
  }

  /**
   * Without a positive button, a selection takes effect when its cell is clicked.
   */
  private void setup() {
    setWidgetLayoutResource(R.layout.widget_preference_measure);
    setDialogLayoutResource(R.layout.dialog_measure);
    setPositiveButtonText(null);
  }

  /**
   * Finds the stored color among the even slots and returns its paired shadow, forcing full alpha
   * when colorize is true. For example, 0xff1f65ba gives 0x80ffffff, or 0xffffffff when colorized.
   * An unknown color falls back to COLORS[1] with its half alpha, regardless of colorize.
   */
  public static int getMeasureShadowColor(final boolean colorize) {
    int col = Settings.getInstance().measurementColor.get();
    for(int i = 0; i < COLORS.length; i += 2) {
      if(col == COLORS[i]) return COLORS[i + 1] | (colorize ? 0xff000000 : 0);
    }
    return COLORS[1];
  }

  /**
   * The row may be bound more than once. Removing earlier Sample children stops the samples from
   * stacking, and bringToFront keeps the label above the new one.
   */
  @Override protected void onBindView(final View view) {
    super.onBindView(view);
    if(setColor == null) {
      setColor = Settings.getInstance().measurementColor;
      setSize = Settings.getInstance().measurementTextSize;
    }

    FrameLayout layout = view.findViewById(R.id.layout);
    text = (TextView) view.findViewById(R.id.length);
    for(int i = layout.getChildCount() - 1; i >= 0; i--) {
      if(layout.getChildAt(i) instanceof Sample) layout.removeViewAt(i);
    }
    sample = new Sample(getContext());
    sample.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT));
    layout.addView(sample);
    text.bringToFront();
    text.setText(sampleText);

    updateView();
  }

  /**
   * The label uses the opaque shadow variant; postInvalidate makes the sample redraw, re-reading
   * the settings.
   */
  private void updateView() {
    text.setTextSize(setSize.get());
    text.setTextColor(setColor.get());
    text.setShadowLayer(4, 1, 1, getMeasureShadowColor(true));
    sample.postInvalidate();
  }

  @Override protected void onBindDialogView(final View view) {
    // Draw a few different configurations with different colors,
    // and allow user to click one of them.

    super.onBindDialogView(view);

    TableLayout layout = view.findViewById(R.id.style_table);
    layout.removeAllViews();

    final int accent = ContextCompat.getColor(getContext(), R.color.colorAccent);
    // One-element arrays let the anonymous click listeners share mutable state: the highlighted
    // cell, and whether a dismissal is already scheduled.
    final TextView current[] = new TextView[1];
    final boolean[] dismissed = new boolean[1];

    // Let's calculate a row height from the largest possible text size.
    final int rowHeight = (int) Util.spToPx(SIZES[SIZES.length - 1]) + (int) Util.dpToPx(10);
    Util.dpToPx(3);
    TableLayout.LayoutParams prow = new TableLayout.LayoutParams
        (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    // Zero width with weight 1 splits each row into equal columns; one params object is shared by
    // all cells.
    TableRow.LayoutParams pcell = new TableRow.LayoutParams(0, rowHeight);
    pcell.weight = 1;

    for(int i = 0; i < COLORS.length; i += 2) {
      // Table row begins
      TableRow row = new TableRow(getContext());
      row.setLayoutParams(prow);
      for(int j = 0; j < SIZES.length; j++) {
        // Selectable text style option begins
        final TextView option = new TextView(getContext());
        final int optColor = COLORS[i];
        final int optSize = SIZES[j];
        option.setLayoutParams(pcell);
        option.setGravity(Gravity.CENTER);
        option.setText(sampleText);
        option.setTextColor(optColor);
        option.setTextSize(optSize);
        option.setShadowLayer(4, 1, 1, COLORS[i + 1] | 0xff000000);
        option.setClickable(true);
        option.setFocusable(true);
        // Highlights the cell matching both stored values; if none matches, nothing is highlighted
        // and current stays null.
        if(optColor == setColor.get() && optSize == setSize.get()) {
          option.setBackgroundColor(accent);
          current[0] = option;
        }
        option.setOnClickListener(new View.OnClickListener() {
          @Override public void onClick(final View v) {
            if(current[0] != null) current[0].setBackgroundColor(0);
            option.setBackgroundColor(accent);
            current[0] = option;
            setColor.set(optColor);
            setSize.set(optSize);
            // Listeners get a placeholder value because the new style has already been written to
            // Settings above.
            MeasureStylePreference.this.callChangeListener(new Object());
            updateView();
            if(!dismissed[0]) {
              dismissed[0] = true;
              // Close the dialog shortly after the selection
              new Handler().postDelayed(new Runnable() {
                @Override public void run() {
                  if(getDialog() != null) getDialog().dismiss();
                }
              }, 40);
            }
          }
        });
        row.addView(option);
      }
      // Table row ends
      layout.addView(row);
    }
  }
}
