/*
 * A settings-screen entry that uses a custom layout and shows the app's version name in that
 * layout's title view. Every constructor calls setup(), so the layout is set however the
 * preference is inflated or created. The version is looked up again each time the view is bound.
 */
package fi.brinotra.bbark.settings;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import fi.brinotra.bbark.App;
import fi.brinotra.bbark.R;

public class BBarkLogoPreference extends Preference {

    public BBarkLogoPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setup();
    }

    public BBarkLogoPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup();
    }

    public BBarkLogoPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public BBarkLogoPreference(Context context) {
        super(context);
        setup();
    }

    /**
     * Needs to run before the view is created, which is why every constructor calls it.
     */
    private void setup() {
        setLayoutResource(R.layout.preference_bbark_logo);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        // Stays empty if the package lookup fails, so the format call below still gets a string.
        String version = "";
        PackageManager manager = App.getInstance().getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(App.getInstance().getPackageName(), 0);
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Should not happen, but accept it in any case.
        }

        TextView text = view.findViewById(R.id.title);
        // R.string.version is used as a format string with the version name as its argument.
        text.setText(String.format(App.getInstance().getString(R.string.version), version));
    }
}
