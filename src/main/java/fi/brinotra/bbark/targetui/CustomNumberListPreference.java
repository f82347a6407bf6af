/*
 * A list preference in which one entry, CUSTOM_VALUE, opens a number input instead of being
 * stored. The wrapper installed by setOnPreferenceChangeListener passes ordinary values straight
 * to the caller's listener. For the custom entry it returns false, so the list does not save it,
 * and later hands the typed number to the listener only if it lies within minValue and maxValue.
 * Storing that number is left to the caller's listener, because its return value is not used.
 */
package fi.brinotra.bbark.targetui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.preference.Preference;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class CustomNumberListPreference extends ListPreference {
    /**
     * Compared with equals against the chosen entry value, so the entry values must be strings
     * that match exactly.
     */
    public static final String CUSTOM_VALUE = "-1000";

    public CustomNumberListPreference(Context context) {
        super(context);
    }

    public CustomNumberListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomNumberListPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CustomNumberListPreference(Context context, AttributeSet attrs, int defStyleAttr,
                                      int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Both bounds are inclusive; a null maxValue means there is no upper bound.
     */
    private int minValue = 0;
    private Integer maxValue = null;

    void setMinValue(int minValue) {
        // Zero is allowed; only negative minimums are rejected. setMaxValue does not check against
        // minValue.
        if (minValue < 0) throw new IllegalArgumentException("Only positive values allowed for CustomNumberListPreference");
        this.minValue = minValue;
    }

    void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
    }

    /**
     * Opens the list dialog from code, with no saved dialog state.
     */
    public void click() {
        showDialog(null);
    }

    /**
     * A text title takes priority over a resource title; each setter clears the other, and with
     * neither set the normal dialog title is used.
     */
    private int customDialogTitleRes = 0;
    private CharSequence customDialogTitle = null;

    void setCustomDialogTitle(int res) {
        customDialogTitleRes = res;
        customDialogTitle = null;
    }

    void setCustomDialogTitle(CharSequence title) {
        customDialogTitle = title;
        customDialogTitleRes = 0;
    }

    CharSequence getCustomDialogTitle() {
        if (customDialogTitle != null) return customDialogTitle;
        if (customDialogTitleRes != 0) return getContext().getString(customDialogTitleRes);
        return getDialogTitle();
    }

    /**
     * Only a listener passed through this method gets the custom-number handling.
     */
    @Override
    public void setOnPreferenceChangeListener(final OnPreferenceChangeListener onPreferenceChangeListener) {
        super.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(final Preference preference, Object value) {
                if (CUSTOM_VALUE.equals(value)) {
                    final EditText edit = new EditText(getContext());
                    edit.setLayoutParams(new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    edit.setInputType(InputType.TYPE_CLASS_NUMBER);
                    edit.setText(getValue());
                    edit.setMaxLines(1);
                    // Input that is not a number, that does not fit in an int, or that falls
                    // outside the bounds is dropped without notice. With min 1 and max 60, "0" is
                    // ignored and "030" is passed on as "30".
                    final DialogInterface.OnClickListener okay = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            try {
                                int val = Integer.parseInt(edit.getText().toString());
                                if (val >= minValue && (maxValue == null || val <= maxValue))
                                    onPreferenceChangeListener.onPreferenceChange(preference, String.valueOf(val));
                            } catch (NumberFormatException e) {
                            }
                        }
                    };
                    final AlertDialog dlg = new AlertDialog.Builder(getContext())
                            .setTitle(getCustomDialogTitle())
                            .setView(edit)
                            .setPositiveButton(android.R.string.ok, okay)
                            .setNegativeButton(android.R.string.cancel, null)
                            .create();
                    // Enter runs the OK handler directly and then dismisses, so the value is
                    // handled the same way as when OK is tapped.
                    edit.setOnKeyListener(new View.OnKeyListener() {
                        @Override
                        public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                            if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                                okay.onClick(dlg, 0);
                                dlg.dismiss();
                                return true;
                            } else {
                                return false;
                            }
                        }
                    });
                    dlg.show();
                    // Showing the keyboard is posted to the view's queue so that it runs after the
                    // focus change has been handled.
                    edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View view, boolean focus) {
                            edit.post(new Runnable() {
                                public void run() {
                                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.showSoftInput(edit, InputMethodManager.SHOW_IMPLICIT);
                                }
                            });
                        }
                    });
                    edit.requestFocus();
                    // Returning false keeps the custom marker from being saved as the preference
                    // value.
                    return false;
                } else {
                    return onPreferenceChangeListener.onPreferenceChange(preference, value);
                }
            }
        });
    }
}
