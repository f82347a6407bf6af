/*
 * Collects a license key, screens it offline with LicenseManager.isValidLicenseKey and hands a
 * passing key to LicenseManager.checkLicense(String) before closing with RESULT_OK, without
 * waiting for the server's answer. The purchase button opens the shop URL in a viewer app, and "no
 * thanks" closes with RESULT_CANCELED.
 */
package fi.brinotra.bbark.license;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import fi.brinotra.bbark.App;
import fi.brinotra.bbark.R;
import fi.brinotra.bbark.util.BBarkActivity;
import fi.brinotra.bbark.util.Util;

/**
 * A screen for entering a license key.
 */
public class LicenseWizardActivity extends BBarkActivity {

    private EditText keyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_license_wizard);
        setupActionBar();

        TextView instructions = (TextView) findViewById(R.id.license_instructions_view);
        // The layout text is rendered as HTML, and LinkMovementMethod makes its links tappable.
        instructions.setText(Util.stringToHtml(instructions.getText().toString()));
        instructions.setMovementMethod(LinkMovementMethod.getInstance());

        // Set up the activate form.
        keyView = (EditText) findViewById(R.id.license_key);
        keyView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Submits on an action id equal to the activate button id, or on IME_NULL, which a
                // hardware Enter key sends.
                if (id == R.id.activate_license_button || id == EditorInfo.IME_NULL) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });

        findViewById(R.id.activate_license_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });

        findViewById(R.id.purchase_license_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse(getString(R.string.shop_new_license_url))));
            }
        });

        findViewById(R.id.no_thanks_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });
    }

    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setLogo(R.drawable.b_bark_logo);
            actionBar.setDisplayUseLogoEnabled(true);
        }
    }

    /**
     * Validates the entered license key and starts checking it.
     */
    private void attemptLogin() {
        keyView.setError(null);

        // Spaces need not be removed here; both validators skip them.
        String password = keyView.getText().toString();
        if (!LicenseManager.isValidLicenseKey(password)) {
            keyView.setError(App.getInstance().getString(R.string.invalid_license_key));
            return;
        }

        // LicenseManager ignores the key if it is stopped or already checking. RESULT_OK only
        // means the key passed the offline test, and the outcome reaches the app through
        // LicenseManager listeners.
        LicenseManager.getInstance().checkLicense(password);
        setResult(Activity.RESULT_OK);
        finish();
    }
}
