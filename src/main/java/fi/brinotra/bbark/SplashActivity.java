package fi.brinotra.bbark;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import fi.brinotra.bbark.main.MainActivity;

/**
 * The launcher. It opens MainActivity, handing on its own action and extras (a "licensekey", or
 * a chat notification's "team" and "message"), then finishes itself.
 */
public class SplashActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent main = new Intent(this, MainActivity.class);
        main.setAction(getIntent().getAction());
        if (getIntent().getExtras() != null)
            main.putExtras(getIntent().getExtras());
        startActivity(main);
        finish();
    }
}
