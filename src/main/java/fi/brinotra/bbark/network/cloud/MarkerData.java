/*
 * Carries a marker in the JSON form used by the cloud, either as deserialized from the server or
 * built from a local MarkerTarget for upload. Points hold the marker's geometry as latitude and
 * longitude pairs.
 */
package fi.brinotra.bbark.network.cloud;

import fi.brinotra.bbark.target.MarkerTarget;
import fi.brinotra.bbark.target.PathTarget;
import fi.brinotra.bbark.target.PoiTarget;
import fi.brinotra.bbark.target.TargetColor;
import fi.brinotra.bbark.target.TargetFolder;
import fi.brinotra.bbark.target.TargetStyle;
import fi.brinotra.mapview.GeoCoordinate;

import java.util.ArrayList;
import java.util.UUID;

import org.joda.time.DateTime;

public class MarkerData {
	public UUID uuid;
	public String type;
	public String name;
	public String description;
	public TargetStyle style;
	public TargetColor color;
	public DateTime expires;
	public Boolean readonly;
	public String shareToken;
	public UUID folderUuid;
	public boolean visible;
	public DateTime modified;
	/**
	 * Defaults to an empty list so a marker without points still has a list.
	 */
	public ArrayList<LatitudeLongitude> points = new ArrayList<LatitudeLongitude>();


	public MarkerData() {
	}

	/**
	 * Folders get null style and color. A POI yields exactly one point, a path yields all of its
	 * points in order, and any other type leaves points empty.
	 */
	public MarkerData(MarkerTarget markerTarget) {
		uuid = markerTarget.getUUID();
		type = markerTarget.getType();
		name = markerTarget.getName();
		description = markerTarget.getDescription();
		style = markerTarget instanceof TargetFolder? null: markerTarget.getStyle();
		color = markerTarget instanceof TargetFolder? null: markerTarget.getColor();
		visible = markerTarget.isShownOnMap();
		points = new ArrayList<LatitudeLongitude>();
		if (markerTarget instanceof PoiTarget) {
			points.add(new LatitudeLongitude(markerTarget.getPosition()));
		} else if (markerTarget instanceof PathTarget) {
			for (GeoCoordinate point: ((PathTarget)markerTarget).getPoints())
				points.add(new LatitudeLongitude(point));
		}
		folderUuid = markerTarget.getFolderUuid();
		modified = markerTarget.getModified();
	}
}
