/*
 * Reads a GPX file off the UI thread and turns its waypoints, routes and tracks into new markers.
 * It then files them under a new folder in TargetManager and hands that folder back to the caller.
 * onCreate starts the parse, readGpx gathers the markers through line, point and describe, and
 * importMarkers runs on the UI thread once the parse ends. A parse or number error gives null and
 * a failure message, and a file without any of these elements gives an empty message; in both
 * cases the screen stays open.
 */
package fi.brinotra.bbark.target;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import fi.brinotra.bbark.R;
import fi.brinotra.bbark.targetui.TargetListActivity;
import fi.brinotra.bbark.util.BBarkActivity;
import fi.brinotra.bbark.util.XmlIter;
import fi.brinotra.mapview.GeoCoordinate;

import java.io.File;
import java.util.ArrayList;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

/**
 * Imports the GPX file in extra "path": its waypoints as POIs, its routes and tracks as lines, in a
 * new folder named after the file. Returns RESULT_FOCUS_TARGET with the folder's uuid in "target".
 */
public class GpxImportActivity extends BBarkActivity {
    private static final String TAG = "bbark/Gpx";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without an initialized TargetManager there is nowhere to put the markers, so the
        // activity closes without setting a result.
        if (!TargetManager.getInstance().isInitialized()) {
            finish();
            return;
        }
        setContentView(R.layout.activity_gpx_import);
        final File file = new File(getIntent().getStringExtra("path"));
        // The file is read in the background; the markers join TargetManager on the UI thread.
        new AsyncTask<Void, Void, ArrayList<MarkerTarget>>() {
            @Override
            protected ArrayList<MarkerTarget> doInBackground(Void... params) {
                try {
                    return readGpx(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                            .parse(file).getDocumentElement());
                } catch (Exception e) {
                    // Any failure ends here, including a malformed file or a missing or
                    // non-numeric lat or lon, and becomes the null that importMarkers reports as
                    // failed.
                    Log.w(TAG, "Cannot import " + file + ": " + e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(ArrayList<MarkerTarget> markers) {
                // A recreated activity starts its own import, so a destroyed one adds nothing.
                if (!isDestroyed()) {
                    // The folder name is the file name with one final .gpx removed in any letter
                    // case, e.g. Moose.GPX gives Moose and a.gpx.gpx gives a.gpx.
                    importMarkers(markers, file.getName().replaceFirst("(?i)\\.gpx$", ""));
                }
            }
        }.execute();
    }

    private void importMarkers(ArrayList<MarkerTarget> markers, String name) {
        if (markers == null || markers.isEmpty()) {
            findViewById(R.id.progress).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.message)).setText(
                    markers == null ? R.string.gpx_import_failed : R.string.gpx_import_empty);
            return;
        }
        TargetManager manager = TargetManager.getInstance();
        TargetFolder folder = manager.newFolder(name, null);
        for (MarkerTarget marker : markers) {
            // Set before newMarker, so each marker reaches the manager already inside the new
            // folder.
            marker.setFolderUuid(folder.getUUID());
            manager.newMarker(marker);
        }
        Intent result = new Intent();
        result.putExtra("target", folder.getUUID().toString());
        setResult(TargetListActivity.RESULT_FOCUS_TARGET, result);
        finish();
    }

    private static ArrayList<MarkerTarget> readGpx(Element gpx) {
        ArrayList<MarkerTarget> markers = new ArrayList<>();
        // getElementsByTagName searches all descendants, so elements are found at any depth and in
        // document order: waypoints first, then routes, then tracks.
        for (Element wpt : XmlIter.elementsOf(gpx.getElementsByTagName("wpt"))) {
            PoiTarget poi = new PoiTarget(UUID.randomUUID(), "LOCAL");
            poi.setPosition(point(wpt));
            markers.add(describe(poi, wpt));
        }
        for (Element rte : XmlIter.elementsOf(gpx.getElementsByTagName("rte"))) {
            markers.add(line(rte, "rtept"));
        }
        for (Element trk : XmlIter.elementsOf(gpx.getElementsByTagName("trk"))) {
            markers.add(line(trk, "trkpt"));
        }
        return markers;
    }

    /** A route or a track, the points of all its segments in one line. */
    private static LineTarget line(Element element, String pointTag) {
        ArrayList<GeoCoordinate> points = new ArrayList<>();
        for (Element pt : XmlIter.elementsOf(element.getElementsByTagName(pointTag))) {
            points.add(point(pt));
        }
        // A route or track with no points still becomes a line; LineTarget then has no position.
        LineTarget line = new LineTarget(UUID.randomUUID(), "LOCAL");
        line.setPoints(points);
        return describe(line, element);
    }

    private static GeoCoordinate point(Element element) {
        // A missing or non-numeric attribute makes parseDouble throw, which aborts the whole
        // import rather than skipping the point.
        return new GeoCoordinate(Double.parseDouble(element.getAttribute("lat")),
                Double.parseDouble(element.getAttribute("lon")));
    }

    /** Name and description come from the element's own children, not from its points'. */
    private static <T extends MarkerTarget> T describe(T marker, Element element) {
        for (Element child : XmlIter.elementsOf(element.getChildNodes())) {
            if (child.getTagName().equals("name")) {
                marker.setName(child.getTextContent().trim());
            } else if (child.getTagName().equals("desc")) {
                marker.setDescription(child.getTextContent().trim());
            }
        }
        return marker;
    }
}
