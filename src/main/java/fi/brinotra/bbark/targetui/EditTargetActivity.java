package fi.brinotra.bbark.targetui;

import fi.brinotra.bbark.util.BBarkActivity;

/**
 * Edits a target (extra "target") or creates a new marker (extra "newTarget").
 */
public class EditTargetActivity extends BBarkActivity {
}
