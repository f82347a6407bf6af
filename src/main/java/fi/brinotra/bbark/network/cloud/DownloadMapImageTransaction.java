/*
 * Downloads a map image from the given URL straight into the target file, bypassing the throttle
 * and reporting progress to the listener; the result is always null.
 */
package fi.brinotra.bbark.network.cloud;

import fi.brinotra.bbark.network.HttpTransaction;

import java.io.File;

public class DownloadMapImageTransaction extends HttpTransaction<Object> {

    public DownloadMapImageTransaction(String url, File targetFile, ProgressListener listener) {
        super(url);

        bypassThrottle();
        setDownloadFile(targetFile, listener);
    }

    @Override
    protected Object processResponse(byte[] response) {
        return null;
    }

}
