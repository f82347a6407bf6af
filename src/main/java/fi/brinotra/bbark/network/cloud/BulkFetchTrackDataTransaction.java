/*
 * Fetches a target's tracking data from the cloud as protobuf, authenticated with the license
 * credentials. The constructor fixes the format and a default max of 500. The chained with*
 * setters add or overwrite the after, before and max query parameters and mirror them in fields.
 * processResponse reads one length-delimited ArchiverTrackingTarget message and copies its data
 * entries into a list.
 */
package fi.brinotra.bbark.network.cloud;

import android.util.Log;

import fi.brinotra.bbark.license.LicenseManager;
import fi.brinotra.bbark.network.HttpTransaction;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

import okhttp3.Request;

public class BulkFetchTrackDataTransaction extends HttpTransaction<ArrayList<Archive.ArchivedTrackingData>> {
    private static final String REQUEST_PATH = "target/%s/data";
    private static final String KEY_FORMAT = "format";
    private static final String KEY_AFTER = "after";
    private static final String KEY_BEFORE = "before";
    private static final String KEY_MAX_DATA = "max";

    private static final int DEFAULT_MAX_DATA = 500;
    private static final int MAXIMUM_MAX_DATA = 3600;

    private int maxData = DEFAULT_MAX_DATA;
    /**
     * Zero until the matching setter runs, and the query parameter exists only after that call, so
     * a getter returning 0 does not show whether 0 was sent.
     */
    private long after = 0;
    private long before = 0;

    public BulkFetchTrackDataTransaction(UUID uuid) {
        super("http://cloud.tracker.example/api/v2/" + String.format(REQUEST_PATH, uuid));
        this.setParameter(KEY_FORMAT, "protobuf");
        this.setParameter(KEY_MAX_DATA, Integer.toString(DEFAULT_MAX_DATA));
    }

    /**
     * Values above 3600 are clamped, so withMaxCount(5000) sends max=3600; smaller values,
     * including zero or negatives, are sent unchanged.
     */
    public BulkFetchTrackDataTransaction withMaxCount(int max) {
        if (max > MAXIMUM_MAX_DATA) {
            max = MAXIMUM_MAX_DATA;
        }
        this.setParameter(KEY_MAX_DATA, Integer.toString(max));
        maxData = max;
        return this;
    }

    private int getMaxCount() {
        return maxData;
    }

    public BulkFetchTrackDataTransaction withAfter(long after) {
        this.setParameter(KEY_AFTER, Long.toString(after));
        this.after = after;
        return this;
    }

    public long getAfter() {
        return after;
    }

    public BulkFetchTrackDataTransaction withBefore(long before) {
        this.setParameter(KEY_BEFORE, Long.toString(before));
        this.before = before;
        return this;
    }

    public long getBefore() {
        return before;
    }

    @Override
    protected void prepareRequest(Request.Builder builder) {
        String cred = LicenseManager.getInstance().getCredentials();
        if (cred != null) {
            builder.header("Authorization", cred);
        }
    }

    @Override
    protected ArrayList<Archive.ArchivedTrackingData> processResponse(byte[] response) {
        ByteArrayInputStream stream = new ByteArrayInputStream(response);
        try {
            // Expects a varint length prefix before the message, unlike the archive fetch, which
            // parses the whole stream as one message.
            Archive.ArchiverTrackingTarget parsedData = Archive.ArchiverTrackingTarget.parseDelimitedFrom(stream);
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
