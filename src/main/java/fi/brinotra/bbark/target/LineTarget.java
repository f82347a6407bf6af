package fi.brinotra.bbark.target;

import fi.brinotra.bbark.network.cloud.MarkerData;
import fi.brinotra.mapview.GeoCoordinate;

import java.util.UUID;

/**
 * An open path marker.
 */
public class LineTarget extends PathTarget {
	public static final String TYPE = "LINE";

	protected LineTarget() {}

	public LineTarget(UUID uuid, String source) {
		super(TYPE, uuid, source);
	}

	LineTarget(MarkerData data, UUID uuid, String source) {
		super(TYPE, uuid, source);
	}

	@Override
	boolean updateFromSync(MarkerData data) {
		if (!TYPE.equals(data.type))
			return false;
		return super.updateFromSync(data);
	}

	/** The middle point of the line, or null for an empty one. */
	@Override
	public GeoCoordinate getPosition() {
		return points.isEmpty() ? null : points.get(points.size() / 2);
	}
}
