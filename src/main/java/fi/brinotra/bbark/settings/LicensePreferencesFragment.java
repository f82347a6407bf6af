/*
 * Shows the license section of the settings and rebuilds it whenever the license state changes.
 * onCreate inflates the rows from XML, keeps a reference to each and wires the fixed actions, then
 * updateScreen clears the screen and re-adds only the rows that fit the current state: no license,
 * details still loading, active, expired, reserved elsewhere, or any other status. Between onStart
 * and onStop the fragment is registered with LicenseManager, so onLicenseChanged rebuilds the rows
 * while the screen is visible. Key entry goes through showLicenseKeyDialog, which either stores a
 * new key or sends a renewal request, and a new PIN comes back through onPinEntered.
 */
package fi.brinotra.bbark.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.preference.TwoStatePreference;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.core.app.ActivityCompat;

import fi.brinotra.bbark.App;
import fi.brinotra.bbark.R;
import fi.brinotra.bbark.license.LicenseManager;
import fi.brinotra.bbark.map.MapManager;
import fi.brinotra.bbark.network.RenewLicenseTransaction;
import fi.brinotra.bbark.network.SimpleResult;
import fi.brinotra.bbark.network.cloud.ChangeLicensePinCodeTransaction;
import fi.brinotra.bbark.network.cloud.License;
import fi.brinotra.bbark.network.wahi.SetSafetyTransaction;
import fi.brinotra.bbark.targetui.PinEntryDialog;
import fi.brinotra.bbark.util.BBarkActivity;
import fi.brinotra.bbark.util.NumberFormatter;
import fi.brinotra.bbark.util.Settings;
import fi.brinotra.bbark.util.Util;

import java.util.List;
import java.util.Locale;

/**
 * Receives license state changes through LicenseManager.Listener and the result of the license PIN
 * dialog through PinEntryDialog.PinListener.
 */
public class LicensePreferencesFragment extends BBarkPreferenceFragment implements LicenseManager.Listener, ActivityCompat.OnRequestPermissionsResultCallback, PinEntryDialog.PinListener
{
    /**
     * Rows looked up once in onCreate and held here, so updateScreen can detach them all with
     * removeAll and re-attach any of them without inflating them again.
     */
    Preference status;
    Preference drop;
    Preference enter;
    Preference maps;
    Preference verify;
    Preference phone;
    Preference pin;
    TwoStatePreference safety;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The keys below must match those in preferences_license; findPreference returns null for
        // a missing key, and the listener setup that follows would then fail.
        addPreferencesFromResource(R.xml.preferences_license);

        PreferenceScreen root = getPreferenceScreen();
        status = root.findPreference("dummy.license.status");
        enter = root.findPreference("dummy.license.enter");
        drop = root.findPreference("dummy.license.drop");
        maps = root.findPreference("dummy.license.maps");
        phone = root.findPreference("dummy.license.phone");
        verify = root.findPreference("dummy.license.verifyPhone");
        pin = root.findPreference("dummy.license.pin");
        safety = (TwoStatePreference) root.findPreference("license.safety");

        status.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                if (LicenseManager.getInstance().isLicenseValid() == false)
                {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://vendor.example/")));
                }
                return true;
            }
        });
        // The enter row opens the key dialog with allowReplace true, so a valid key is stored
        // directly when no license id is saved yet.
        enter.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                showLicenseKeyDialog(true);
                return true;
            }
        });
        // The drop row asks for confirmation first; only the positive button calls forgetLicense,
        // and cancel leaves everything as it was.
        drop.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                new AlertDialog.Builder(getActivity())
                        .setMessage(R.string.confirm_drop_license)
                        .setPositiveButton(R.string.action_remove, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                LicenseManager.getInstance().forgetLicense();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .create().show();
                return true;
            }
        });

        // Builds the first row set; the listeners set above on enter and drop survive, because
        // updateScreen only detaches and re-adds those rows.
        updateScreen();
    }

    /**
     * Asks for a license key and acts on it only once LicenseManager.isValidLicenseKey accepts it.
     * With allowReplace true and no stored license id, the key is saved and checkLicense runs;
     * otherwise the key is sent as a RenewLicenseTransaction. A failed renewal still saves the key
     * as the new license when allowReplace is true. With false, used to extend an active license,
     * the stored id is never overwritten and the failure reason is shown instead.
     */
    private void showLicenseKeyDialog(final boolean allowReplace)
    {
        final EditText edit = new EditText(getActivity());
        edit.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        edit.setHint(R.string.hint_license_key);
        // Upper-case letters with no suggestions, so keys are typed in capitals and autocorrect
        // cannot alter them.
        edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        edit.setMaxLines(1);

        // OK gets a null listener here and the real one only after show(), because the dialog's
        // default button handling dismisses it; replacing the handler lets an invalid key keep the
        // dialog open with an error.
        final AlertDialog dlg = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.enter_license_key)
                .setView(edit)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null)
                .create();

        final View.OnClickListener okay = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                final String key = edit.getText().toString();
                if (LicenseManager.isValidLicenseKey(key))
                {
                    edit.setError(null);

                    // No license is stored yet and replacing is allowed, so the key is taken as
                    // the license and checked without a renewal request.
                    if (Settings.getInstance().licenseId.get() == null && allowReplace)
                    {
                        Settings.getInstance().licenseId.set(key);
                        LicenseManager.getInstance().checkLicense();
                    } else
                    {
                        // Otherwise the key is sent as a renewal; a null result means no parsed
                        // response, and status OK means the key extended the current license,
                        // which is then checked again.
                        new RenewLicenseTransaction(key)
                        {
                            @Override
                            protected void onPostExecute(SimpleResult result)
                            {
                                if (result != null && Util.equal(result.getStatus(), "OK"))
                                {
                                    LicenseManager.getInstance().checkLicense();

                                    new AlertDialog.Builder(getActivity())
                                            .setMessage(R.string.license_extend_success)
                                            .setPositiveButton(android.R.string.ok, null)
                                            .create().show();
                                } else if (allowReplace)
                                {
                                    // The renewal failed but replacing is allowed, so the key
                                    // becomes the new license instead of reporting an error.
                                    Settings.getInstance().licenseId.set(key);
                                    LicenseManager.getInstance().checkLicense();
                                } else
                                {
                                    // With no parsed result, the error response body is read as a
                                    // SimpleResult so its status can still pick a message; if
                                    // reading fails, result stays null and the generic message is
                                    // used.
                                    if (result == null)
                                    {
                                        try { result = getJsonErrorBody(SimpleResult.class); }
                                        catch (Exception e) { }
                                    }

                                    // The generic failure text applies unless the status is
                                    // ALREADY_ACTIVE, NO_LICENSE or FEATURE_MISMATCH, each of
                                    // which has its own message.
                                    int resource = R.string.renew_license_failed;
                                    if (result != null)
                                    {
                                        if (Util.equal(result.getStatus(), "ALREADY_ACTIVE"))
                                        {
                                            resource = R.string.renew_license_already_active;
                                        } else if (Util.equal(result.getStatus(), "NO_LICENSE"))
                                        {
                                            resource = R.string.renew_license_no_such_license;
                                        } else if (Util.equal(result.getStatus(), "FEATURE_MISMATCH"))
                                        {
                                            resource = R.string.renew_license_feature_mismatch;
                                        }
                                    }
                                    new AlertDialog.Builder(getActivity())
                                            .setMessage(resource)
                                            .setPositiveButton(android.R.string.ok, null)
                                            .create().show();
                                }
                            }
                        }.execute();
                    }

                    // Dismissed right after the request starts, so the outcome dialog later
                    // appears on its own rather than over this one.
                    dlg.dismiss();
                } else
                {
                    // An invalid key keeps the dialog open and shows the error inline on the
                    // field.
                    edit.setError(App.getInstance().getString(R.string.invalid_license_key));
                }
            }
        };
        // The Enter key runs the same check as the OK button; acting only on ACTION_DOWN keeps one
        // key press from submitting twice.
        edit.setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER)
                {
                    okay.onClick(dlg.getButton(DialogInterface.BUTTON_POSITIVE));
                    return true;
                }
                return false;
            }
        });
        dlg.show();
        // Must follow show(), since the dialog creates its buttons only then and getButton would
        // return null before.
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(okay);
        // The keyboard request is posted so that it runs after the current focus change has been
        // handled.
        edit.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                edit.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(edit, InputMethodManager.SHOW_IMPLICIT);
                    }
                });
            }
        });
        // Taking focus fires the listener above, which opens the soft keyboard for the field.
        edit.requestFocus();
    }

    /**
     * Registers for license changes and refreshes the rows, then, when the "tapRow" argument is 0
     * or more, acts as if the row at that index were tapped, so a caller can open an action such
     * as key entry directly. The index counts the rows present after updateScreen, so which row it
     * hits depends on the current license state. The fragment must be created with arguments,
     * since getArguments is used without a null check.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        LicenseManager.getInstance().addListener(this);
        updateScreen();
        final int tapRow = getArguments().getInt("tapRow", -1);
        if (tapRow >= 0)
        {
            final Preference preference = getPreferenceScreen().getPreference(tapRow);
            if (preference != null)
            {
                // The row at that index must have a click listener, or this call fails.
                preference.getOnPreferenceClickListener().onPreferenceClick(preference);
            }
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Unregistering here stops onLicenseChanged from rebuilding the rows of a stopped
        // fragment.
        LicenseManager.getInstance().removeListener(this);
    }

    /**
     * Rebuilds the screen from scratch: it removes every row, re-adds status with its action
     * cleared, then sets the status text and action and adds rows according to the state. A
     * present license whose details have not loaded yet shows only status with a please-wait text.
     * A reserved license, an unrecognised status and having no license at all stop after status
     * plus enter or drop. Active and expired licenses go on to the maps, phone, verify, PIN and
     * safety rows.
     */
    private void updateScreen()
    {
        final LicenseManager mgr = LicenseManager.getInstance();
        final PreferenceScreen root = getPreferenceScreen();

        root.removeAll();
        root.addPreference(status);
        // Cleared so that each branch sets its own status action and the waiting state has none at
        // all.
        status.setOnPreferenceClickListener(null);

        if (mgr.isLicensePresent())
        {
            final License license = mgr.getLicense();
            if (license == null)
            {
                status.setSummary(R.string.please_wait);
                return;
            }

            if (license.isActive())
            {
                // The summary fills the license id, the end date and the license type into the
                // resource text; the type is full when ownership is allowed and follow otherwise.
                status.setSummary(String.format(Locale.getDefault(), getString(R.string.prefs_license_valid_until),
                        Settings.getInstance().licenseId.get(),
                        NumberFormatter.formatDate(license.getValidUntil()),
                        getString(license.isOwnershipAllowed() ? R.string.prefs_license_type_full : R.string.prefs_license_type_follow)));
                // Tapping status offers either an unused key, with allowReplace false so the
                // stored id is kept, or the shop extension page built from the stored license id.
                status.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
                {
                    @Override
                    public boolean onPreferenceClick(Preference preference)
                    {
                        new AlertDialog.Builder(getActivity())
                                .setMessage(R.string.license_extend_prompt)
                                .setNegativeButton(R.string.license_extend_unused_key, new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        showLicenseKeyDialog(false);
                                    }
                                })
                                .setPositiveButton(R.string.license_extend_shop, new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(getString(R.string.shop_license_extension_url), Settings.getInstance().licenseId.get()))));
                                    }
                                })
                                .create().show();
                        return true;
                    }
                });
                root.addPreference(drop);
            } else if (license.isExpired())
            {
                // Expired: status shows the id and end date, a tap opens the extension page, and
                // both the enter and drop rows are offered.
                status.setSummary(
                        String.format(Locale.getDefault(), getString(R.string.prefs_license_expired_already),
                        Settings.getInstance().licenseId.get(),
                        NumberFormatter.formatDate(license.getValidUntil())));

                status.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
                {
                    @Override
                    public boolean onPreferenceClick(Preference preference)
                    {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(getString(R.string.shop_license_extension_url), Settings.getInstance().licenseId.get()))));
                        return true;
                    }
                });
                root.addPreference(enter);
                root.addPreference(drop);
            } else if (Util.equal(license.getStatus(), "ALREADY_ACTIVATED"))
            {
                // The license is reserved by another activation: tapping status records the UI
                // flag and calls activateLicense again for the same key, and only the drop row is
                // shown.
                status.setSummary(
                        String.format(Locale.getDefault(), getString(R.string.prefs_license_reserved),
                        Settings.getInstance().licenseId.get()));

                status.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
                {
                    @Override
                    public boolean onPreferenceClick(Preference preference)
                    {
                        App.getInstance().checkUiFlag(R.id.ui_license_steal_queried);
                        mgr.activateLicense(mgr.getLicense().licenseKey, true);
                        return true;
                    }
                });
                root.addPreference(drop);
                return;
            } else
            {
                // Any other status is handled like having no license: a tap opens the new-license
                // shop page and only the enter row is added.
                status.setSummary(R.string.prefs_license_no_license);
                status.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
                {
                    @Override
                    public boolean onPreferenceClick(Preference preference)
                    {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.shop_new_license_url))));
                        return true;
                    }
                });
                root.addPreference(enter);
                return;
            }

            // Reached only for active and expired licenses. The restricted maps for "b-bark" are
            // joined one per line, e.g. [A, B] gives "A\nB"; a null list leaves the row out, while
            // an empty list shows it with an empty summary.
            final List<String> restrictions = MapManager.getInstance().getRestrictedMaps("b-bark");
            if (restrictions != null)
            {
                StringBuilder builder = new StringBuilder();
                boolean first = true;
                for (String map : restrictions)
                {
                    if (!first)
                    {
                        builder.append("\n");
                    }
                    first = false;
                    builder.append(map);
                }
                maps.setSummary(builder.toString());
                root.addPreference(maps);
            }

            // A non-empty number is shown as bound; both null and empty count as not bound.
            if (license.getPhoneNumber() != null && !license.getPhoneNumber().isEmpty())
            {
                phone.setSummary(String.format(Locale.getDefault(), App.getInstance().getString(R.string.prefs_license_phone_bound), license.getPhoneNumber()));
            } else
            {
                phone.setSummary(R.string.prefs_license_phone_not_bound);
            }
            root.addPreference(phone);

            // The first matching case sets the summary: verification pending, then an inactive
            // license with no summary, then no bound number, which adds the SMS instructions when
            // message and phone number are both present, then a bound number that can be verified
            // again.
            if (mgr.isPhoneVerificationPending())
            {
                verify.setSummary(R.string.prefs_license_number_verify_pending);
            } else if(!license.isActive())
            {
                verify.setSummary(null);
            } else if (license.getPhoneNumber() == null || license.getPhoneNumber().isEmpty())
            {
                License.SmsVerificationData vd = license.getSmsVerificationData();
                String message = getString(R.string.prefs_license_number_verify_not_done);
                if (vd != null && vd.message != null && vd.phoneNumber != null)
                {
                    message += " " + String.format(getString(R.string.verify_sms_other_device_message), vd.message, vd.phoneNumber);
                }
                verify.setSummary(message);
            } else
            {
                verify.setSummary(R.string.prefs_license_number_verify_redo);
            }
            // Verification needs an active license; for an expired one the row is still shown but
            // disabled.
            verify.setEnabled(license.isActive());
            root.addPreference(verify);
            verify.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
            {
                @Override
                public boolean onPreferenceClick(Preference preference)
                {
                    // The cast requires the hosting activity to be a BBarkActivity.
                    LicenseManager.getInstance().verifyPhoneNumber((BBarkActivity) getActivity());
                    return true;
                }
            });

            // A PIN can be changed only for an active license with a bound phone number.
            pin.setEnabled(license.isActive() && license.getPhoneNumber() != null && !license.getPhoneNumber().isEmpty());
            root.addPreference(pin);
            pin.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
            {
                @Override
                public boolean onPreferenceClick(Preference preference)
                {
                    PinEntryDialog.newInstance(R.string.pin_for_license, false).show(getFragmentManager(), "pinEntry");
                    return true;
                }
            });

            root.addPreference(safety);
            safety.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
            {
                @Override
                public boolean onPreferenceClick(Preference preference)
                {
                    // A click sends the value currently held in Settings.bbarkSafety in a
                    // SetSafetyTransaction.
                    new SetSafetyTransaction(Settings.getInstance().bbarkSafety.get()).execute();
                    return true;
                }
            });
        } else
        {
            // No license at all: status opens the new-license shop page and only the enter row is
            // offered.
            status.setSummary(R.string.prefs_license_no_license);
            status.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
            {
                @Override
                public boolean onPreferenceClick(Preference preference)
                {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.shop_new_license_url))));
                    return true;
                }
            });
            root.addPreference(enter);
        }
    }

    /**
     * Called by LicenseManager while this fragment is registered. The rows are rebuilt first; then
     * a license with status UNKNOWN_LICENSE is forgotten and, while an activity is attached, the
     * user is offered the key entry dialog.
     */
    @Override
    public void onLicenseChanged(boolean licensePresent, boolean licenseValid)
    {
        updateScreen();

        LicenseManager mgr = LicenseManager.getInstance();
        License license = mgr.getLicense();
        if (license != null && "UNKNOWN_LICENSE".equals(license.getStatus()))
        {
            mgr.forgetLicense();

            // getActivity is null once the fragment is detached, and no dialog can be built then.
            if (getActivity() != null)
            {
                new AlertDialog.Builder(getActivity())
                        .setMessage(R.string.license_dialog_unknown)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Reuses the enter row's action, which opens showLicenseKeyDialog
                                // with allowReplace true.
                                enter.getOnPreferenceClickListener().onPreferenceClick(enter);
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .create().show();
            }
        }
    }

    @Override
    public void onPinEntered(String pin)
    {
        // The entered PIN is sent in a ChangeLicensePinCodeTransaction; its result is not checked
        // here.
        new ChangeLicensePinCodeTransaction(pin).execute();
    }

    /**
     * Cancelling the PIN dialog needs no action.
     */
    @Override
    public void onPinNotEntered()
    {
    }
}
