/*
 * Callback for a target update, carrying a position and change-flag bits.
 */
package fi.brinotra.bbark.target;

public interface TargetUpdateListener {
	void onTargetUpdated(TargetBase target, int pos, int changeFlags);
}
