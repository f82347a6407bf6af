package fi.brinotra.bbark.network;

import fi.brinotra.bbark.util.Util;

public class GetLatestAppVersionTransaction extends HttpTransaction<String> {

    public GetLatestAppVersionTransaction() {
        super(NetworkConfig.LATEST_VERSION_URL);
        bypassThrottle();
    }

    @Override
    protected String processResponse(byte[] data) {
        return new String(data, Util.UTF_8).trim();
    }
}
