/*
 * Shows a fixed preference row titled with the please-wait string, with the please-wait widget
 * layout beside it. Every constructor hands its arguments to Preference and then calls setup, so
 * the title and widget are set however the row is built or inflated.
 */
package fi.brinotra.bbark.targetui;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

import fi.brinotra.bbark.R;

public class PleaseWaitPreference extends Preference {
    public PleaseWaitPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setup();
    }

    public PleaseWaitPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup();
    }

    public PleaseWaitPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public PleaseWaitPreference(Context context) {
        super(context);
        setup();
    }

    /**
     * Runs after the superclass constructor, so these values replace any title or widget given in
     * attributes.
     */
    private void setup()
    {
        setWidgetLayoutResource(R.layout.widget_please_wait);
        setTitle(R.string.please_wait);
    }
}
