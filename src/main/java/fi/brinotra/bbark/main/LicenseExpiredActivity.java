package fi.brinotra.bbark.main;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import fi.brinotra.bbark.R;
import fi.brinotra.bbark.license.LicenseManager;
import fi.brinotra.bbark.network.RenewLicenseTransaction;
import fi.brinotra.bbark.network.SimpleResult;
import fi.brinotra.bbark.util.BBarkActivity;
import fi.brinotra.bbark.util.Settings;
import fi.brinotra.bbark.util.Util;

/**
 * Shown when the stored license has expired, or when a new key arrives while a license is stored
 * (extra "newKey"). The entered key first renews the stored license; if the server refuses the
 * renewal, the key replaces the stored one and is checked as a license of its own. The shop
 * button opens the extension page for the stored key.
 */
public class LicenseExpiredActivity extends BBarkActivity {

    private EditText keyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_license_expired);

        final String licenseId = Settings.getInstance().licenseId.get();
        TextView text = findViewById(R.id.license_expired_text);
        text.setText(getString(R.string.license_expired_text, licenseId));

        keyView = findViewById(R.id.license_key);
        String newKey = getIntent().getStringExtra("newKey");
        if (newKey != null)
            keyView.setText(newKey);

        findViewById(R.id.renew_license_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                renew();
            }
        });
        findViewById(R.id.purchase_license_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                        String.format(getString(R.string.shop_license_extension_url), licenseId))));
            }
        });
        findViewById(R.id.no_thanks_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void renew() {
        final String key = keyView.getText().toString().trim();
        if (!LicenseManager.isValidLicenseKey(key)) {
            keyView.setError(getString(R.string.invalid_license_key));
            return;
        }
        keyView.setError(null);
        new RenewLicenseTransaction(key) {
            @Override
            protected void onPostExecute(SimpleResult result) {
                if (result != null && Util.equal(result.getStatus(), "OK")) {
                    LicenseManager.getInstance().checkLicense();
                    new AlertDialog.Builder(LicenseExpiredActivity.this)
                            .setMessage(R.string.license_extend_success)
                            .setPositiveButton(android.R.string.ok, null)
                            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    finish();
                                }
                            })
                            .create().show();
                } else {
                    Settings.getInstance().licenseId.set(key);
                    LicenseManager.getInstance().checkLicense();
                    finish();
                }
            }
        }.execute();
    }
}
