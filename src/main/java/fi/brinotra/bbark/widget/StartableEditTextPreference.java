/*
 * An EditTextPreference whose show method opens its edit dialog from code by calling showDialog
 * with a null state, so nothing saved is restored. The four constructors pass their arguments to
 * the matching superclass constructors.
 */
package fi.brinotra.bbark.widget;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

/**
* Edit text preference whose dialog can be started from code
*/

public class StartableEditTextPreference extends EditTextPreference {
    public StartableEditTextPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public StartableEditTextPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public StartableEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StartableEditTextPreference(Context context) {
        super(context);
    }

    public void show(){
        showDialog(null);
    }
}
