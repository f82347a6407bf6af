/*
 * Base activity that applies a forced app language before the context is attached, sets the title
 * from the manifest label, and keeps the screen-on window flag in step with the keepLightsOn
 * setting while resumed. On each resume it registers with App as the current activity and shows
 * any pending alarm as a dialog; pause, stop and destroy unregister it. Subclasses get helpers to
 * hand text to an SMS app, draw under a transparent status bar, and adjust the alarm dialog
 * through an overridable hook.
 */
package fi.brinotra.bbark.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import fi.brinotra.bbark.App;
import fi.brinotra.bbark.R;
import fi.brinotra.bbark.target.MobileTarget;

import java.util.Locale;

public class BBarkActivity extends AppCompatActivity {
    /**
     * Setting whose changes the listener below maps to FLAG_KEEP_SCREEN_ON; the listener ignores
     * any other setting passed to it.
     */
    private final Settings.BooleanSetting lights = Settings.getInstance().keepLightsOn;
    private final Settings.Listener lightsListener = new Settings.Listener() {
        @Override
        public void settingChanged(Settings.Setting<?> setting) {
            if (setting == lights) {
                if (lights.get()) {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        }
    };
    /**
     * True while an alarm dialog built by alarmTriggered is on screen, so repeated resumes or
     * calls don't stack a second dialog; the dismiss listener clears it.
     */
    private boolean alarmShowing = false;

    /**
     * Pair of callbacks carrying an SMS's number and text for the sent and failed outcomes.
     */
    public interface OnSmsSent {
        void onSmsSent(String number, String text);
        void onSmsFailed(String number, String text);
    }

    /**
     * A non-empty language code from settings overrides the locale; null or empty leaves the
     * system locale on API 17 and up, and on older versions re-applies Locale.getDefault().
     */
    protected void attachBaseContext(Context base) {
        String force = Settings.getInstance().language.get();
        if (Build.VERSION.SDK_INT >= 17) {
            if (force != null && ! force.isEmpty()) {
                Locale locale = new Locale(force);
                setupLocale17(base, locale);
            } else {
                super.attachBaseContext(base);
            }
        } else {
            Locale locale = force != null && !force.isEmpty() ? new Locale(force) : Locale.getDefault();
            setupLocale16(base, locale);
        }
    }

    @TargetApi(17)
    private void setupLocale17(Context ctx, Locale locale) {
        // A fresh Configuration carrying only the locale; createConfigurationContext overlays it
        // on the base context's configuration without changing the base itself.
        Configuration conf = new android.content.res.Configuration();
        conf.setLocale(locale);
        super.attachBaseContext(ctx.createConfigurationContext(conf));
    }

    private void setupLocale16(Context ctx, Locale locale) {
        // Before API 17 there is no configuration context, so the base resources' own
        // configuration is modified in place and then updated.
        Configuration conf = ctx.getResources().getConfiguration();
        conf.locale = locale;
        ctx.getResources().updateConfiguration(conf, ctx.getResources().getDisplayMetrics());
        super.attachBaseContext(ctx);
    }

    @TargetApi(21)
    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);
        updateTitle();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        updateTitle();
    }

    /**
     * Reads the activity's label resource from the manifest; a zero labelRes means no label, and a
     * missing component is ignored, in both cases keeping the current title.
     */
    private void updateTitle() {
        try {
            int labelRes = getPackageManager().getActivityInfo(getComponentName(), 0).labelRes;
            if (labelRes > 0) {
                setTitle(getString(labelRes));
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
        App.getInstance().setCurrentActivity(this);
        // Applies the current value once before subscribing, so the window flag matches the
        // setting even if it changed while this activity was paused.
        lightsListener.settingChanged(lights);
        lights.addListener(lightsListener);
        // Shows any alarm App currently holds, now that this activity is in front.
        alarmTriggered();
    }

    @Override
    protected void onPause() {
        super.onPause();
        App.getInstance().removeCurrentActivity(this);
        lights.removeListener(lightsListener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        App.getInstance().removeCurrentActivity(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        App.getInstance().removeCurrentActivity(this);
        lights.removeListener(lightsListener);
    }

    /**
     * Opens an SMS app addressed to number with text as the body; the user sends it there. If no
     * app handles smsto: URIs nothing happens.
     */
    public void sendSms(String number, String text) {
        Intent sms = new Intent(Intent.ACTION_SENDTO);
        sms.setData(Uri.parse("smsto:" + number));
        sms.putExtra("sms_body", text);
        if (sms.resolveActivity(getPackageManager()) != null) {
            startActivity(sms);
        }
    }

    @TargetApi(21)
    protected void setupTranslucentBars() {
        if (Build.VERSION.SDK_INT >= 21) {
            // Lets content lay out behind the status bar, then drops the translucent flag so the
            // bar draws its own background in a fully transparent colour.
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            );
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(0x00000000);
        }
    }

    public void alarmTriggered() {
        if (alarmShowing) return;

        // Alarm target and message both come from App; with neither set there is nothing to show.
        MobileTarget tgt = App.getInstance().getAlarmTarget();
        String msg =  App.getInstance().getAlarmMessage();

        if (tgt == null && msg == null) return;

        // Body is the target's full name, a newline and the message; with only one of them set,
        // that one is used alone.
        if (tgt != null && msg != null) {
            msg = tgt.getFullName() + '\n' + msg;
        } else if (tgt != null) {
            msg = tgt.getFullName();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.target_alarm_title)
                .setMessage(msg)
                .setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the OK button stops the alarm; dismissing the dialog any other way
                        // just clears alarmShowing.
                        App.getInstance().stopAlarm();
                    }
                }).setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        alarmShowing = false;
                    }
                });
        // Runs before create() so changes a subclass makes to the builder reach the dialog.
        setupAlarmDialog(builder);
        builder.create().show();
        alarmShowing = true;
    }

    protected void setupAlarmDialog(AlertDialog.Builder builder) {
        // hook for subclasses to customize the alarm dialog
    }
}
