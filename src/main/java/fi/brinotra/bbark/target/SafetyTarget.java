/*
 * Keeps another hunter's place for drawing in the ghost style and for GPX export as a bare wpt
 * element. Position updates notify at level 1, which neither stamps the modified time nor marks
 * the target dirty.
 */
package fi.brinotra.bbark.target;

import fi.brinotra.mapview.GeoCoordinate;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.UUID;

/**
 * Another hunter's position from the safety service. Lives only in memory and is never stored.
 */
public class SafetyTarget extends TargetBase {
	public static final String TYPE = "SAFETY";

	private GeoCoordinate position;

	SafetyTarget(UUID uuid, String source, GeoCoordinate position) {
		super(TYPE, uuid, source);
		this.position = position;
	}

	@Override
	public GeoCoordinate getPosition() {
		return position;
	}

	void setPosition(GeoCoordinate position) {
		this.position = position;
		changed(1, 8);
	}

	@Override
	public TargetStyle getStyle() {
		return TargetStyle.GHOST;
	}

	@Override
	protected void writeGpxContent(OutputStreamWriter writer) throws IOException {
		// Writes a self-closing wpt with coordinates only, no name or description.
		writeGpxCoordinates(writer, "  <wpt", position, " />\n");
	}
}
