/*
 * Holds the app's single license state: it is loaded from license.json at setup, then checked and
 * activated through network transactions, and each change made by checking, activating, rechecking
 * or forgetting goes through notifyUpdate, which tells listeners, pushes the Firebase token and
 * rewrites the file. setup must run before getInstance. onStart enables checks and runs one, and
 * onStop disables them and cancels the retry and phone-number schedules. Scheduled tasks post
 * their work to the UI thread before touching the fields. Keys typed by the user are first
 * screened offline against two checksum formats.
 */
package fi.brinotra.bbark.license;

import android.util.Log;

import com.google.gson.JsonParseException;

import fi.brinotra.bbark.App;
import fi.brinotra.bbark.network.SimpleResult;
import fi.brinotra.bbark.network.cloud.License;
import fi.brinotra.bbark.network.cloud.LicenseActivateTransaction;
import fi.brinotra.bbark.network.cloud.LicenseCheckTransaction;
import fi.brinotra.bbark.network.wahi.SetFirebaseTokenTransaction;
import fi.brinotra.bbark.util.BBarkActivity;
import fi.brinotra.bbark.util.ListenerList;
import fi.brinotra.bbark.util.Settings;
import fi.brinotra.bbark.util.Util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import okhttp3.Credentials;

/**
 * State machine for validation and activation of app license.
 * If user has previously registered with a valid license key,
 * the key is retrieved automatically from Settings by the
 * checkLicense() method. Otherwise user can enter a new license key
 * with the checkLicense(String) method.
 */
public class LicenseManager {

    private static final String TAG = "bbark/LicMgr";

    /**
     * Receives the presence and validity flags computed once per notifyUpdate call.
     */
    public interface Listener {
        void onLicenseChanged(boolean present, boolean valid);
    }

    /**
     * Set by the first setup call; getInstance throws until then.
     */
    private static LicenseManager instance = null;
    private File licenseDir = null;
    private License license = null;
    private ListenerList<Listener> listeners = new ListenerList<Listener>();
    /**
     * Non-null while the 15-second phone number poll is scheduled; isPhoneVerificationPending
     * reports exactly this.
     */
    private ScheduledFuture checkPhoneNumberSchedule = null;
    /**
     * Pending 30-second retry after a failed check; a new check or onStop cancels it.
     */
    private ScheduledFuture retryLicenseCheckSchedule = null;
    /**
     * Set by onStart and cleared by onStop; doCheckLicense returns at once while it is false.
     */
    private boolean started = false;
    /**
     * True from the start of a check transaction until its callback runs; doCheckLicense calls
     * made in between are dropped, so one check is in flight at a time.
     */
    private boolean checking = false;
    /**
     * Hash of the last token the server accepted, 0 until one is accepted.
     */
    private long lastFBT = 0L;
    /**
     * True while a token transaction is outstanding, so sendFirebaseToken starts no second one.
     */
    private boolean updatingFBT = false;

    public static LicenseManager getInstance() {
        if (instance == null)
            throw new RuntimeException("Attempt to retrieve LicenseManager before its setup");
        return instance;
    }

    /**
     * A missing or unparsable license.json leaves license null, which isLicensePresent treats as
     * present and isLicenseValid as not valid.
     */
    private LicenseManager(File licenseDir) {
        this.licenseDir = licenseDir;
        FileReader fis = null;
        try {
            fis = new FileReader(new File(licenseDir, "license.json"));
            BufferedReader br = new BufferedReader(new BufferedReader(fis));
            this.license = Util.getGson().fromJson(br, License.class);
        } catch (FileNotFoundException e) {
            Log.w(TAG, "License file not found");
            this.license = null;
        } catch (JsonParseException e) {
            Log.w(TAG, "Failed to read license from the json: " + e);
            this.license = null;
        } finally {
            try { if (fis != null) fis.close(); } catch (IOException e) {}
        }
    }

    /**
     * Later calls are ignored, so the first licenseDir stays in use.
     */
    public static void setup(File licenseDir) {
        if (instance != null)
            return;
        instance = new LicenseManager(licenseDir);
    }

    private void writeLicenseFile() {
        File file = new File(licenseDir, "license.json");

        // A null license deletes the stored file so the next start loads nothing; delete failures
        // are ignored.
        if (license == null) {
            try {
                file.delete();
            } catch (Exception e) {

            }
            return;
        }

        BufferedWriter fw = null;
        try {
            fw = new BufferedWriter(new FileWriter(file));
            Util.getGson().toJson(license, fw);
            Log.v(TAG, "Written license file");
        } catch (IOException e) {
            Log.w(TAG, "Unable to write license file: " + e);
        } finally {
            try {
                if (fw != null) fw.close();
            } catch (IOException e) {
            }
        }
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * Both flags are computed before any listener runs, so every listener sees the same pair even
     * if one of them changes the license.
     */
    private void notifyUpdate() {
        final boolean present = isLicensePresent();
        final boolean valid = isLicenseValid();

        // Only a valid license passes its server time on to Util.
        if (valid)
            Util.setServerTime(license.getServerTime());

        listeners.call(new ListenerList.Notify<Listener>() {
            @Override
            public void fn(Listener delivery) {
                delivery.onLicenseChanged(present, valid);
            }
        });
        updateFirebaseToken();
        writeLicenseFile();
    }

    /**
     * Keys alternate consonants and vowels, and a letter's index here is its digit value, so
     * letter pairs count in bases 17 and 6.
     */
    private static final String VOWELS = "AEIOUY";
    private static final String CONSONANTS = "BCDFGHJKLMNPRSTVZ"; // no QWX

    /**
     * A legacy key is 12 letters, spaces skipped, alternating consonant and vowel starting with a
     * consonant, in either case.
     */
    private static boolean isValidLegacyLicenseKey(String enteredKey) {
        if (enteredKey == null)
            return false;

        char[] input = enteredKey.toCharArray();
        int len = 0;
        long value = 0, v = 0;

        for (char ch : input) {
            if (ch == ' ')
                continue;

            String alphabet = ((len & 1) == 0) ? CONSONANTS : VOWELS;

            int index = alphabet.indexOf(Character.toUpperCase(ch));
            if (index < 0)
                return false;

            v = v * alphabet.length() + index;

            // Counts letters only, so a key with more than 12 letters reaches the length test with
            // len above 12 and fails there.
            if (++len == 6 || len == 12) {
                // Each 6-letter group is three base-102 pairs, at most 102^3 - 1 = 1,061,207;
                // groups above 1048576 are rejected and the rest are packed 20 bits per group into
                // a 40-bit value.
                if (v > 1048576)
                    return false;
                value = value * 1048576 + v;
                v = 0;
            }
        }

        if (len != 12)
            return false;

        // Lowest four bits hold a checksum of the remaining nibbles
        int accum = 0;
        int checksum = (int) (value & 0xF);
        value >>= 4;
        // After the checksum nibble is shifted out, 36 bits remain, summed as nine nibbles; cs is
        // what lifts that sum to a multiple of 16, e.g. a sum of 0x23 gives accum 3 and cs 0xD.
        for (int i = 0; i < 36; i += 4) {
            accum += (int) (value >> i) & 0xF;
        }
        accum &= 0xF;
        int cs = (0x10 - accum) & 0xF;

        return cs == checksum;
    }

    /**
     * A newer key has 12 characters after spaces are removed: two letters A-Z, then five
     * consonant-vowel pairs, each a base-102 digit c1*6+c2. The letter offsets, the low nibble of
     * the value and the whole quotient value/16 must sum to a multiple of 16; "AABABABABABA" gives
     * offsets 0 and value 0, so it passes.
     */
    private static boolean isValidQuinzeLicenseKey(String enteredKey) {
        if (enteredKey == null)
            return false;

        enteredKey = enteredKey.replaceAll(" ", "");
        if (enteredKey.length() != 12)
            return false;

        enteredKey = enteredKey.toUpperCase();
        if (enteredKey.charAt(0) < 'A' || enteredKey.charAt(0) > 'Z')
            return false;
        if (enteredKey.charAt(1) < 'A' || enteredKey.charAt(1) > 'Z')
            return false;

        long value = 0;
        for (int i = 2; i < 12; i += 2) {
            int c1 = CONSONANTS.indexOf(enteredKey.charAt(i));
            int c2 = VOWELS.indexOf(enteredKey.charAt(i + 1));
            if (c1 < 0 || c2 < 0)
                return false;

            value = value * (CONSONANTS.length() * VOWELS.length()) + (c1 * VOWELS.length() + c2);
        }

        int checksum = 0;
        checksum += enteredKey.charAt(0) - 'A';
        checksum += enteredKey.charAt(1) - 'A';
        checksum += value & 0xF;
        checksum += value / 16;

        return (checksum & 0xF) == 0;
    }

    /**
     * Only a syntax check; the server still decides whether the key is licensed.
     */
    public static boolean isValidLicenseKey(String enteredKey) {
        return isValidQuinzeLicenseKey(enteredKey) || isValidLegacyLicenseKey(enteredKey);
    }

    public License getLicense() {
        return license;
    }

    public boolean isLicensePresent() {
        // Only an explicit "NO LICENSE" status counts as absent; a license that has not loaded
        // counts as present.
        return license == null || !Util.equal(license.getStatus(), "NO LICENSE");
    }

    public boolean isLicenseValid() {
        return license != null && license.isActive();
    }

    /**
     * Use checkLicense to re-connect the server and to re-validate user
     * credentials. The checkLicense method re-validates the license by
     * using the previously provided license key, if there is one.
     */
    public void checkLicense() {
        // With no stored key the license becomes a "NO LICENSE" marker, and listeners are told
        // only when it was not one already.
        if (Settings.getInstance().licenseId.get() == null) {
            // No license key to try, so just defer to the user
            if (license == null || !license.getStatus().equals("NO LICENSE")) {
                license = new License("NO LICENSE");
                notifyUpdate();
            }
        } else
            doCheckLicense(null, true);
    }

    /**
     * Use checkLicense(key) when user has provided a new license
     * key.
     */
    public void checkLicense(String key) {
        doCheckLicense(key, true);
    }

    /**
     * Ignored before onStart and while another check runs. An explicit key takes precedence over
     * the stored one, and any pending retry is cancelled first.
     */
    private void doCheckLicense(String licenseKey, final boolean redoOnError) {
        if (!started || checking)
            return;
        checking = true;

        if (retryLicenseCheckSchedule != null)
            retryLicenseCheckSchedule.cancel(false);

        final String checkKey = licenseKey != null ?
                licenseKey : Settings.getInstance().licenseId.get();

        LicenseCheckTransaction checker = new LicenseCheckTransaction(checkKey) {
            @Override
            public void onPostExecute(License result) {
                checking = false;
                // A null result means the check failed. Callers passing redoOnError false, such as
                // the phone poll, drop that failure, while others retry the same key after 30
                // seconds.
                if (result != null || redoOnError) {
                    if (result == null) {
                        retryLicenseCheckSchedule = App.getInstance().getThreadPoolExecutor().schedule(
                                new Callable() {
                                    @Override
                                    public Object call() throws Exception {
                                        App.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Marks no retry pending; if onStop came during the
                                                // wait, started is false and no check is made.
                                                retryLicenseCheckSchedule = null;
                                                if (started)
                                                    doCheckLicense(checkKey, true);
                                            }
                                        });
                                        return null;
                                    }
                                }, 30, TimeUnit.SECONDS);
                    } else {
                        // Stores the checked key on the license so writeLicenseFile saves it with
                        // the rest.
                        result.licenseKey = checkKey;
                        license = result;
                        // A license without a password gets the session password saved by an
                        // earlier successful activation.
                        if (license.getPassword() == null) {
                            // See if we have a session password stored in settings
                            String sessionPassword = Settings.getInstance().sessionPassword.get();
                            if (sessionPassword != null)
                                license.updatePassword(sessionPassword);
                        }
                        notifyUpdate();
                        // A key the server reports as NOT_ACTIVE goes straight on to activation,
                        // with ignoreRegister false.
                        if (Util.equal(license.getStatus(), "NOT_ACTIVE"))
                            activateLicense(checkKey, false);
                    }
                }
            }
        };
        checker.execute();
    }

    /**
     * A null result becomes an "UNKNOWN_LICENSE" license, so listeners still hear that activation
     * failed. After a valid activation the password is saved as the session password that
     * doCheckLicense falls back to.
     */
    public void activateLicense(final String key, boolean ignoreRegister) {
        LicenseActivateTransaction activator = new LicenseActivateTransaction(key, ignoreRegister) {
            @Override
            public void onPostExecute(License result) {
                if (result == null)
                    result = new License("UNKNOWN_LICENSE");
                result.licenseKey = key;
                license = result;
                if (isLicenseValid())
                    Settings.getInstance().sessionPassword.set(license.getPassword());
                notifyUpdate();
            }
        };

        activator.execute();
    }

    /**
     * Revoke any currently activated license
     * and remove the stored license key from settings
     */
    public void forgetLicense() {
        // Clearing the stored key makes later checkLicense calls stop at the "NO LICENSE" marker
        // instead of contacting the server.
        license = new License("NO LICENSE");
        Settings.getInstance().licenseId.set(null);
        notifyUpdate();
    }

    /**
     * Builds an HTTP Basic credential from the license's username and password, or null unless the
     * license is valid.
     */
    public String getCredentials() {
        if (isLicenseValid())
            return Credentials.basic(license.getUsername(), license.getPassword());
        return null;
    }

    /**
     * A valid license is invalidated locally and listeners are told. Otherwise the server is asked
     * again, unless the status is ALREADY_ACTIVATED.
     */
    public void recheckLicense() {
        if (isLicenseValid()) {
            license.invalidate();   // force validation
            notifyUpdate();
        } else if (license == null ||
                !"ALREADY_ACTIVATED".equals(license.getStatus()))
            checkLicense();
    }

    public boolean isPhoneVerificationNeeded() {
        // Needed when the license is valid but has a null or empty phone number.
        return isLicenseValid() && (license.getPhoneNumber() == null || license.getPhoneNumber().isEmpty());
    }

    public boolean isPhoneVerificationPending() {
        return checkPhoneNumberSchedule != null;
    }

    public void verifyPhoneNumber(final BBarkActivity activity) {
        if (isLicenseValid()) {
            final License.SmsVerificationData smsData = license.getSmsVerificationData();
            // The poll starts before the SMS is sent, so the number the server records is picked
            // up by a later check.
            startNumberVerificationWatch();
            activity.sendSms(smsData.phoneNumber, smsData.message);
        }
    }

    private void startNumberVerificationWatch() {
        // At most one poll runs at a time.
        if (checkPhoneNumberSchedule != null)
            return;

        checkPhoneNumberSchedule = App.getInstance().getThreadPoolExecutor().scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                App.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The poll stops once a valid license carries a non-null phone number.
                        // Until then each tick runs a check that does not retry, which is dropped
                        // if another check is running.
                        if (isLicenseValid() && license.getPhoneNumber() != null) {
                            checkPhoneNumberSchedule.cancel(false);
                            checkPhoneNumberSchedule = null;
                        } else
                            doCheckLicense(null, false);
                    }
                });
            }
        }, 15, 15, TimeUnit.SECONDS);
    }

    public void onStart() {
        started = true;
        checkLicense();
    }

    /**
     * Checks already in flight still deliver their results; only scheduled work is cancelled, and
     * started false stops further checks.
     */
    public void onStop() {
        started = false;
        if (checkPhoneNumberSchedule != null) {
            checkPhoneNumberSchedule.cancel(false);
            checkPhoneNumberSchedule = null;
        }
        if (retryLicenseCheckSchedule != null) {
            retryLicenseCheckSchedule.cancel(false);
            retryLicenseCheckSchedule = null;
        }
    }

    /**
     * Tells the team server the Firebase token that team messages are pushed to, while licensed.
     */
    public void updateFirebaseToken() {
        if (isLicenseValid())
            sendFirebaseToken();
    }

    /**
     * Sends the stored token unless one is on its way (updatingFBT) or the server has taken this
     * one already (lastFBT holds its hash). A token that came meanwhile follows the accepted one.
     */
    void sendFirebaseToken() {
        final String token = Settings.getInstance().firebaseToken.get();
        if (token == null || updatingFBT || token.hashCode() == lastFBT)
            return;
        updatingFBT = true;
        new SetFirebaseTokenTransaction(token) {
            @Override
            protected void onPostExecute(SimpleResult result) {
                updatingFBT = false;
                // A failed send is not retried here; the next notifyUpdate or updateFirebaseToken
                // call tries again.
                if (result != null && result.isSuccessful()) {
                    lastFBT = token.hashCode();
                    // The call repeats until the stored token's hash matches lastFBT.
                    updateFirebaseToken();
                }
            }
        }.execute();
    }
}
