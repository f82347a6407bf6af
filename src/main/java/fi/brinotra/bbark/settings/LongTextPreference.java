/*
 * A preference row that shows long text using the preference_long_text layout. Text passed to
 * setText before the row's view is bound is kept and applied in onBindView; once the view is
 * bound, new text goes straight to the TextView.
 */
package fi.brinotra.bbark.settings;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import fi.brinotra.bbark.R;

public class LongTextPreference extends Preference
{
    public LongTextPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
        setup();
    }

    public LongTextPreference(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        setup();
    }

    public LongTextPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setup();
    }

    public LongTextPreference(Context context)
    {
        super(context);
        setup();
    }

    /**
     * Called by every constructor, so each way of creating the row uses the long-text layout.
     */
    private void setup()
    {
        setLayoutResource(R.layout.preference_long_text);
    }

    private TextView text;
    private CharSequence string;

    @Override
    protected void onBindView(View view)
    {
        super.onBindView(view);

        // The layout's root view must itself be a TextView, or this cast fails.
        text = (TextView) view;
        if (string != null)
        {
            text.setText(string);
        }
    }

    void setText(CharSequence string)
    {
        this.string = string;
        if (text != null)
        {
            text.setText(this.string);
        }
    }
}
