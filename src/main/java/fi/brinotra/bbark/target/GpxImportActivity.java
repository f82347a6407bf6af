package fi.brinotra.bbark.target;

import fi.brinotra.bbark.util.BBarkActivity;

/**
 * Imports the waypoints, routes and tracks of a GPX file (extra "path") as POIs and lines.
 */
public class GpxImportActivity extends BBarkActivity {
}
