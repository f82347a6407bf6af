package fi.brinotra.bbark.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import fi.brinotra.bbark.SplashActivity;

/**
 * Starts the SplashActivity if this is the task root, then finishes
 * itself.
 *
 */

public class WakeUpActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// If other activities of the app are already in this task, finishing just returns to them.
		if (isTaskRoot())
		{
			Intent splashIntent = new Intent(this, SplashActivity.class);
			startActivity(splashIntent);
		}
		finish();
	}
}
