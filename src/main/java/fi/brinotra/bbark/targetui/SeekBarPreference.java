/*
 * Lets the user pick an integer within a range through a dialog that holds a seek bar and a text
 * view showing the number. The bar's progress runs from 0 to max - min, and the value is progress
 * + min. setValue and setRange clamp the value and update the views once they exist.
 * onBindDialogView finds the views and copies drags into value, and onDialogClosed either reports
 * value to the change listener or rolls it back to previous.
 */
package fi.brinotra.bbark.targetui;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import fi.brinotra.bbark.R;

public class SeekBarPreference extends DialogPreference {

    private SeekBar seekBar;
    private TextView text;
    private int min =   0;
    private int max = 100;
    private int value = 50;

    /**
     * Value to restore on cancel; it is reset on bind, in setValue and after a positive close.
     */
    private int previous = 50;  // used in dialog

    public SeekBarPreference(Context context) {
        super(context);
        setup();
    }

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public SeekBarPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup();
    }

    public SeekBarPreference(Context context, AttributeSet attrs,
                             int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setup();
    }

    private void setup()
    {
        setDialogLayoutResource(R.layout.dialog_seek_bar);
    }


    /**
     * Narrowing the range clamps the current value into it: value 50 with setRange(10, 20) becomes
     * 20, and a bound bar gets max 10 and progress 10. The views stay null until the dialog is
     * first bound.
     */
    public void setRange(int min, int max)
    {
        this.min = min;
        this.max = max;
        if (value < min) {
            value = min;
        }
        if (value > max) {
            value = max;
        }
        if (seekBar != null) {
            seekBar.setMax(max - min);
            seekBar.setProgress(value - min);
        }
        if (text != null) {
            text.setText(String.valueOf(value));
        }
    }


    /**
     * Clamps into [min, max] before storing and also updates previous, so a later cancel does not
     * bring back an older value.
     */
    public void setValue(int value)
    {
        if (value < min) {
            value = min;
        }
        if (value > max) {
            value = max;
        }
        this.value = value;
        previous = value;
        if (seekBar != null) {
            seekBar.setProgress(value - min);
        }
        if (text != null) {
            text.setText(String.valueOf(this.value));
        }
    }

    public int getValue()
    {
        return value;
    }


    @Override
    protected void onBindDialogView(final View view) {
        super.onBindDialogView(view);

        seekBar = (SeekBar)view.findViewById(R.id.seek_bar);
        text = (TextView)view.findViewById(R.id.seek_value);

        seekBar.setMax(max - min);
        seekBar.setProgress(value - min);
        text.setText(String.valueOf(value));
        previous = value;

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress is an offset from min, so with min 10 a progress of 3 gives 13. The
                // value changes live while dragging, before the dialog is confirmed.
                value = progress + min;
                text.setText(String.valueOf(value));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }


    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        // On OK the live value goes to callChangeListener and becomes the new previous. Otherwise
        // value and both views revert to previous.
        if (positiveResult) {
            callChangeListener(value);
            previous = value;
        } else {
            value = previous;
            seekBar.setProgress(value - min);
            text.setText(String.valueOf(value));
        }
    }
}
