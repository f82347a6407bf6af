/*
 * Holds the single place of a point-of-interest marker and keeps it in step with cloud sync, the
 * wearable, Gson storage and GPX export. Sync changes notify at level 2. User edits through
 * setPosition notify at level 3, which also stamps the modified time and marks the target dirty.
 */
package fi.brinotra.bbark.target;

import com.google.android.gms.wearable.DataMap;

import fi.brinotra.bbark.network.cloud.LatitudeLongitude;
import fi.brinotra.bbark.network.cloud.MarkerData;
import fi.brinotra.bbark.util.GsonPostProcessor;
import fi.brinotra.mapview.GeoCoordinate;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.UUID;

/**
 * A point of interest: a marker at one place.
 */
public class PoiTarget extends MarkerTarget implements GsonPostProcessor.PostProcessable {
	public static final String TYPE = "POI";

	private GeoCoordinate position;

	protected PoiTarget() {}

	public PoiTarget(UUID uuid, String source) {
		super(TYPE, uuid, source);
	}

	/** Sync data keeps the place as the first of its points. */
	PoiTarget(MarkerData data, UUID uuid, String source) {
		super(TYPE, uuid, source);
		// Null or empty points leave position null.
		if (data.points != null && !data.points.isEmpty())
			position = new GeoCoordinate(data.points.get(0).latitude, data.points.get(0).longitude);
	}

	@Override
	boolean updateFromSync(MarkerData data) {
		if (!TYPE.equals(data.type))
			return false;
		if (data.points != null && !data.points.isEmpty()) {
			LatitudeLongitude p = data.points.get(0);
			// Only a real change replaces the place and notifies, so an unchanged sync sends no
			// update, and level 2 leaves the dirty flag as it was.
			if (position == null || position.getLatitude() != p.latitude || position.getLongitude() != p.longitude) {
				position = new GeoCoordinate(p.latitude, p.longitude);
				changed(2, 8);
			}
		}
		return super.updateFromSync(data);
	}

	@Override
	public GeoCoordinate getPosition() {
		return position;
	}

	public void setPosition(GeoCoordinate position) {
		// Stores a new GeoCoordinate built from the argument, not the argument itself.
		this.position = new GeoCoordinate(position);
		changed(3, 8);
	}

	/** The watch places the marker with the same keys as a mobile target's latest point. */
	@Override
	public void serializeForWearable(DataMap map) {
		super.serializeForWearable(map);
		// Without a place, no latitude or longitude keys are put.
		if (position != null) {
			map.putDouble("latitude", position.getLatitude());
			map.putDouble("longitude", position.getLongitude());
		}
	}

	@Override
	public void gsonPostProcess() {
		if (position != null)
			position.postDeserialize();
	}

	@Override
	protected void writeGpxContent(OutputStreamWriter writer) throws IOException {
		// A POI without a place writes nothing, leaving an empty gpx element.
		if (position == null)
			return;
		writeGpxCoordinates(writer, "  <wpt", position, ">\n");
		writer.write("    <name>");
		// The name element is always written; escapeXml turns a null name into an empty one.
		writer.write(escapeXml(getName()));
		writer.write("</name>\n");
		if (getDescription() != null && !getDescription().isEmpty()) {
			writer.write("    <desc>");
			writer.write(escapeXml(getDescription()));
			writer.write("</desc>\n");
		}
		writer.write("  </wpt>\n");
	}
}
