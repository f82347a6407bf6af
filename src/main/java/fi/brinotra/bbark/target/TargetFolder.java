package fi.brinotra.bbark.target;

import fi.brinotra.bbark.network.cloud.MarkerData;
import fi.brinotra.mapview.GeoCoordinate;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.UUID;

/**
 * A folder of markers. Markers point at it through their folder UUID; it has no place itself.
 */
public class TargetFolder extends MarkerTarget {
	public static final String TYPE = "FOLDER";

	protected TargetFolder() {}

	public TargetFolder(UUID uuid, String source) {
		super(TYPE, uuid, source);
	}

	public TargetFolder(UUID uuid, String source, String name, boolean readonly) {
		super(TYPE, uuid, source);
		this.name = name;
		this.readonly = readonly;
	}

	TargetFolder(MarkerData data, UUID uuid, String source) {
		super(TYPE, uuid, source);
	}

	@Override
	boolean updateFromSync(MarkerData data) {
		if (!TYPE.equals(data.type))
			return false;
		return super.updateFromSync(data);
	}

	@Override
	public GeoCoordinate getPosition() {
		return null;
	}

	/** The GPX of a folder holds the markers in it. */
	@Override
	protected void writeGpxContent(OutputStreamWriter writer) throws IOException {
		for (MarkerTarget marker : TargetManager.getInstance().filterByFolder(getUUID()))
			marker.writeGpxContent(writer);
	}
}
