/*
 * Markers made of an ordered list of coordinates, shared by area and line markers. Sync creates
 * them with their points and later updates the points in place, reporting a path change before the
 * superclass handles the common fields. The same points feed GPX export, a one-element collection
 * for map drawing, and a centre-plus-offsets form for a wearable.
 */
package fi.brinotra.bbark.target;

import com.google.android.gms.wearable.DataMap;

import fi.brinotra.bbark.network.cloud.LatitudeLongitude;
import fi.brinotra.bbark.network.cloud.MarkerData;
import fi.brinotra.bbark.util.GsonPostProcessor;
import fi.brinotra.mapview.GeoCoordinate;
import fi.brinotra.mapview.GeoCoordinateCollection;
import fi.brinotra.mapview.GeoCoordinateCollectionCollection;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public abstract class PathTarget extends MarkerTarget implements GsonPostProcessor.PostProcessable {
	/**
	 * This instance is kept for the object's whole life: setPoints and sync refill it rather than
	 * replacing it. gsonPostProcess restores it if deserialization left it null.
	 */
	protected GeoCoordinateCollection points = new GeoCoordinateCollection();

	protected PathTarget() {}
	public PathTarget(String type, UUID uuid, String source) {
		super(type, uuid, source);
	}

	@SuppressWarnings("UnusedReturnValue")
	public static PathTarget createFromSync(MarkerData data, UUID uuid, String source) {
		PathTarget result;

		switch (data.type) {
			case "AREA":
				result = new AreaTarget(data, uuid, source);
				break;
			case "LINE":
				result = new LineTarget(data, uuid, source);
				break;
			default:
				return null;
		}

		// Missing points in the data leave the path empty.
		if (data.points != null) {
			for (LatitudeLongitude p : data.points) {
				result.points.add(new GeoCoordinate(p.latitude, p.longitude));
			}
		}

		return result;
	}

	@Override
	boolean updateFromSync(MarkerData data) {
		if (data.points != null) {
			// A different count rebuilds the list. The same count updates only the coordinates
			// that differ, keeping the existing GeoCoordinate objects, and unchanged data raises
			// no path change. Null points in the data leave the path as it is.
			if (data.points.size() != points.size()) {
				points.clear();
				for (LatitudeLongitude point : data.points) {
					points.add(new GeoCoordinate(point.latitude, point.longitude));
				}
				onPathChanged();
				changed(2, 8);
			} else {
				boolean changed = false;
				for (int i = 0, count = data.points.size(); i < count; ++i) {
					LatitudeLongitude networkPoint = data.points.get(i);
					GeoCoordinate cloudPoint = points.get(i);
					if (cloudPoint.getLatitude() != networkPoint.latitude ||
							cloudPoint.getLongitude() != networkPoint.longitude) {
						changed = true;
						cloudPoint.set(networkPoint.latitude, networkPoint.longitude);
					}
				}
				if (changed) {
					onPathChanged();
					changed(2, 8);
				}
			}
		}

		return super.updateFromSync(data);
	}

	@Override
	public void gsonPostProcess() {
		if (points != null) {
			for (GeoCoordinate point : points) {
				point.postDeserialize();
			}
		} else {
			//noinspection ConstantConditions
			points = new GeoCoordinateCollection();
		}
	}

	public GeoCoordinateCollectionCollection getPointLists() {
		GeoCoordinateCollectionCollection result = new GeoCoordinateCollectionCollection();
		result.add(points);
		return result;
	}

	/**
	 * The returned view reflects later edits, because setPoints refills the same collection.
	 */
	public List<GeoCoordinate> getPoints() { return Collections.unmodifiableList(points); }
	public void setPoints(List<GeoCoordinate> points) {
		this.points.clear();
		this.points.addAll(points);
	}

	public double getLength() {
		return points.getLength(false);
	}

	protected void onPathChanged() { }

	@Override
	protected void writeGpxContent(OutputStreamWriter writer) throws IOException {
		writer.write("  <trk>\n");
		writer.write("    <name>");
		writer.write(escapeXml(getName()));
		writer.write("</name>\n");
		if (getDescription() != null && !getDescription().isEmpty()) {
			writer.write("    <desc>");
			writer.write(escapeXml(getDescription()));
			writer.write("</desc>\n");
		}
		writer.write("    <trkseg>\n");
		for (GeoCoordinate c : getPoints()) {
			writeGpxCoordinates(writer, "      <trkpt", c, " />\n");
		}
		// Areas repeat the first point at the end to close the ring, so three corners write four
		// trkpt lines. Lines write only their own points.
		if (this instanceof AreaTarget && !getPoints().isEmpty()) {
			writeGpxCoordinates(writer, "      <trkpt", getPoints().get(0), " />\n");
		}
		writer.write("    </trkseg>\n");
		writer.write("  </trk>\n");
	}

	@Override
	public void serializeForWearable(DataMap map) {
		super.serializeForWearable(map);
		// With no points, only the superclass fields are written. Otherwise the centre is the
		// plain average, and each point is stored as float offsets from it, latitude then
		// longitude. Small offsets lose less precision when narrowed to float than absolute
		// coordinates would. Example: (60.0, 25.0) and (60.2, 25.4) give centre (60.1, 25.2) and
		// points [-0.1, -0.2, 0.1, 0.2].
		if(!points.isEmpty()) {
			double averageLatitude = 0;
			double averageLongitude = 0;
			for(GeoCoordinate c : points) {
				averageLatitude += c.getLatitude();
				averageLongitude += c.getLongitude();
			}
			averageLatitude /= points.size();
			averageLongitude /= points.size();
			map.putDouble("centerLatitude", averageLatitude);
			map.putDouble("centerLongitude", averageLongitude);

			float[] serialPoints = new float[2 * points.size()];
			for(int i = 0; i < points.size(); ++i) {
				serialPoints[2 * i] = (float) (points.get(i).getLatitude() - averageLatitude);
				serialPoints[2 * i + 1] = (float) (points.get(i).getLongitude() - averageLongitude);
			}
			map.putFloatArray("points", serialPoints);
		}
	}
}
