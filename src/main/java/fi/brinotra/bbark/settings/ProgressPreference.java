/*
 * Shows a preference row whose background is a left-to-right, three-stop gradient in the accent
 * color, filled in by progress out of max. The drawable exists only after onBindView, so setMax or
 * setProgress before a bind just store their values until then.
 */
package fi.brinotra.bbark.settings;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import fi.brinotra.bbark.App;
import fi.brinotra.bbark.R;
import fi.brinotra.bbark.util.Util;

public class ProgressPreference extends Preference {
    private GradientDrawable bar;
    private int barColor;
    private int max = 100;
    private int progress = 0;
    private int[] colors = new int[3];

    public ProgressPreference(Context context) {
        super(context);
    }

    public ProgressPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProgressPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ProgressPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        // The color and drawable are rebuilt on every bind, so each newly bound row view gets its
        // own gradient with the current progress.
        barColor = ContextCompat.getColor(App.getInstance(), R.color.colorAccent);

        bar = new GradientDrawable();
        bar.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        bar.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
        updateColors();
        view.setBackground(bar);
    }

    private void updateColors() {
        if (bar != null) {
            // Scales progress to 0..3, one unit per stop. For progress 50 of 100, a is 1.5, giving
            // fade factors 1.0, 0.5 and 0.0, so the left stop is full, the middle is half and the
            // right is empty.
            float a = (float)progress / (float)max * 3.0f;
            colors[0] = Util.fadeColor(barColor, (a < 1.0f) ? a : 1.0f);
            colors[1] = Util.fadeColor(barColor, (a < 1.0f) ? 0.0f : ((a > 2.0f) ? 1.0f : a - 1.0f));
            colors[2] = Util.fadeColor(barColor, (a < 2.0f) ? 0.0f : a - 2.0f);
            bar.setColors(colors);
        }
    }

    public void setMax(int max) {
        this.max = max;
        updateColors();
    }

    public void setProgress(int progress) {
        this.progress = progress;
        updateColors();
    }
}
