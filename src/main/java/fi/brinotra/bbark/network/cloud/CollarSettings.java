/*
 * Holds a collar's settings with a modification time and changes them in two ways. sync merges a
 * newer instance into this one in place. The with* methods leave this instance untouched and
 * return a copy stamped with the current UTC time. forUpload makes such a copy with sleep and
 * power LED cleared, and getAllowedCallers exposes a read-only view of the caller list.
 */
package fi.brinotra.bbark.network.cloud;

import fi.brinotra.bbark.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;

public class CollarSettings {
    private boolean smsPositioning;
    private int barkSensitivity;
    private int updateFrequency;
    private ArrayList<String> allowedCallers = new ArrayList<>();
    private DateTime modified;
    private Boolean sleep;
    private Boolean powerLed;

    public boolean sync(CollarSettings collarSettings) {
        boolean possiblyChanged = false;
        // Only a strictly newer modified time is merged; an equal or older one changes nothing and
        // returns false.
        if (collarSettings.modified.isAfter(this.modified)) {
            if (this.smsPositioning != collarSettings.smsPositioning) {
                this.smsPositioning = collarSettings.smsPositioning;
                possiblyChanged = true;
            }
            if (this.barkSensitivity != collarSettings.barkSensitivity) {
                this.barkSensitivity = collarSettings.barkSensitivity;
                possiblyChanged = true;
            }
            if (this.updateFrequency != collarSettings.updateFrequency) {
                this.updateFrequency = collarSettings.updateFrequency;
                possiblyChanged = true;
            }
            if (!this.allowedCallers.equals(collarSettings.allowedCallers)) {
                this.allowedCallers.clear();
                this.allowedCallers.addAll(collarSettings.allowedCallers);
                possiblyChanged = true;
            }
            if (this.sleep != collarSettings.sleep) {
                this.sleep = collarSettings.sleep;
                possiblyChanged = true;
            }
            if (this.powerLed != collarSettings.powerLed) {
                this.powerLed = collarSettings.powerLed;
                possiblyChanged = true;
            }
            // The incoming time is adopted even when no field differed, so a later sync carrying
            // the same time is skipped.
            this.modified = collarSettings.modified;
        }
        return possiblyChanged;
    }

    private CollarSettings copy() {
        CollarSettings cp = new CollarSettings();
        cp.smsPositioning = this.smsPositioning;
        cp.barkSensitivity = this.barkSensitivity;
        cp.updateFrequency = this.updateFrequency;
        cp.allowedCallers.addAll(this.allowedCallers);
        // Each copy is stamped with the current time, so an edited copy is newer than the original
        // and wins when it is passed to the original's sync.
        cp.modified = Util.utcNow();
        cp.sleep = this.sleep;
        cp.powerLed = this.powerLed;
        return cp;
    }

    public CollarSettings withSmsPositioning(boolean on) {
        CollarSettings cp = copy();
        cp.smsPositioning = on;
        return cp;
    }

    public CollarSettings withBarkSensitivity(int sensitivity) {
        CollarSettings cp = copy();
        cp.barkSensitivity = sensitivity;
        return cp;
    }

    public CollarSettings withUpdateFrequency(int frequency) {
        CollarSettings cp = copy();
        cp.updateFrequency = frequency;
        return cp;
    }

    public CollarSettings withAllowedCaller(String callerPhoneNumber) {
        CollarSettings cp = copy();
        // No duplicate check: adding an existing number lists it twice.
        cp.allowedCallers.add(callerPhoneNumber);
        return cp;
    }

    public CollarSettings withoutAllowedCaller(String callerPhoneNumber) {
        CollarSettings cp = copy();
        // List.remove deletes only the first matching entry; an absent number leaves the list
        // unchanged.
        cp.allowedCallers.remove(callerPhoneNumber);
        return cp;
    }

    public boolean isSmsPositioningOn() {
        return this.smsPositioning;
    }

    public int getBarkSensitivity() {
        return this.barkSensitivity;
    }

    public int getUpdateFrequency() {
        return this.updateFrequency;
    }

    public List<String> getAllowedCallers() {
        return Collections.unmodifiableList(this.allowedCallers);
    }

    public boolean isPowerLedOn() {
        // A null powerLed counts as off.
        return Boolean.TRUE.equals(this.powerLed);
    }

    CollarSettings forUpload() {
        CollarSettings upload = copy();
        // The upload copy carries null for sleep and power LED rather than this instance's values.
        upload.sleep = null;
        upload.powerLed = null;
        return upload;
    }
}
