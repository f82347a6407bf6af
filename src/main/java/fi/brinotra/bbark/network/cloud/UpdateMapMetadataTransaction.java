package fi.brinotra.bbark.network.cloud;

import fi.brinotra.bbark.map.PrivateMap;
import fi.brinotra.bbark.network.SimpleResult;

import java.util.List;

/**
 * Network transaction for updating the metadata of an uploaded private map on the BBark server:
 * the map image name and its calibration points.
 */
public class UpdateMapMetadataTransaction extends AuthenticatedJsonTransaction<UpdateMapMetadataTransaction.Request,SimpleResult>
{
    private final static String REQUEST_URI = "license/map/";

    public UpdateMapMetadataTransaction( PrivateMap map )
    {
        // The map tag is appended directly to the path, giving "license/map/<tag>".
        super("https://cloud.vendor.example/api/v2/" + REQUEST_URI + map.getTag(), new Request(map), SimpleResult.class );

        // PUT replaces the stored metadata for that tag.
        setMethod("PUT");
    }

    static class Request
    {
        ImageInfo imageInfo;
        PrivateMap.CalibrationPoint[] calibrationPoints;

        Request( PrivateMap map )
        {
            this.imageInfo = new ImageInfo();
            // Only the name is sent inside imageInfo.
            this.imageInfo.name = map.getName();
            List<PrivateMap.CalibrationPoint> points = map.getCalibrationPoints();
            // Copied into an array of exact size, keeping the list's order. An empty list sends an
            // empty array.
            this.calibrationPoints = points.toArray(new PrivateMap.CalibrationPoint[points.size()]);
        }

        static class ImageInfo
        {
            String name;
        }
    }
}
