/*
 * Downloads archived tracking data from the given URL and parses it as one protobuf
 * ArchiverTrackingTarget, copying its data entries into a list. A parse error is logged and gives
 * a null result.
 */
package fi.brinotra.bbark.network.cloud;

import android.util.Log;

import fi.brinotra.bbark.network.HttpTransaction;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;

public class FetchArchiveDataTransaction extends HttpTransaction<ArrayList<Archive.ArchivedTrackingData>> {
    public FetchArchiveDataTransaction(String url) {
        super(url);
    }

    @Override
    protected ArrayList<Archive.ArchivedTrackingData> processResponse(byte[] response) {
        ByteArrayInputStream stream = new ByteArrayInputStream(response);
        try {
            // parseFrom reads the whole stream as a single message with no length prefix, unlike
            // the delimited parse in the bulk fetch.
            Archive.ArchiverTrackingTarget parsedData = Archive.ArchiverTrackingTarget.parseFrom(stream);
            final int dataCount = parsedData.getDataCount();
            ArrayList<Archive.ArchivedTrackingData> data = new ArrayList<>();
            for (int i = 0; i < dataCount; ++i) {
                data.add(parsedData.getData(i));
            }
            return data;
        }
        catch (IOException ex) {
            Log.w("bbark/Http", "Error parsing protobuf data: " + ex);
            return null;
        }
    }
}
