/*
 * Collar target of type MPTP; getSettingsForSync returns null, so it supplies no settings for
 * sync.
 */
package fi.brinotra.bbark.target;

import fi.brinotra.bbark.network.cloud.TargetSettingsForSync;

import java.util.UUID;

public class MptpTarget extends CollarTarget {
	public static final String TYPE = "MPTP";

	public MptpTarget(UUID uuid, String source) {
		super(TYPE, uuid, "LOCAL", source);
	}

	protected MptpTarget() {}

	public TargetSettingsForSync getSettingsForSync() { return null; }
}
