/*
 * Uploads a local file with an HTTP PUT, moving the x-amz-* query parameters of the given URL into
 * request headers. The constructor strips those parameters from the URL passed to the superclass
 * and re-reads them from the original URL into headers. It then installs a streaming body that
 * copies the file in 16 KiB chunks and reports progress to an optional listener. The completed
 * flag, set once the whole file has been written to the sink, becomes the result when the response
 * is processed.
 */
package fi.brinotra.bbark.network;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.BufferedSink;

public class S3UploadTransaction extends HttpTransaction<Boolean> {
    /**
     * Captures each x-amz-* key and its value up to the next '&', and consumes that '&' so removal
     * leaves no stray separator; e.g. "a?x-amz-date=1&x-amz-sig=2" becomes "a" plus headers
     * x-amz-date=1 and x-amz-sig=2.
     */
    private static final Pattern AMZ = Pattern.compile("(x-amz-[^=]+)=([^&]*)&?");

    private boolean completed = false;

    public interface Listener {
        void onUploadProgress(long progress, long length);
    }

    public S3UploadTransaction(String url, final String contentType, final File file, final Listener listener) {
        super(removeAmz(url));

        addAmzHeaders(url);
        bypassThrottle();
        setMethod("PUT");

        final long total = file.length();

        setCustomBody(new RequestBody() {

            @Override
            public MediaType contentType() {
                return MediaType.parse(contentType);
            }

            @Override
            public long contentLength() throws IOException {
                return total;
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                InputStream input = new FileInputStream(file);
                byte[] buf = new byte[16384];
                try {
                    long done = 0;
                    while (true) {
                        int len = input.read(buf);
                        if (len <= 0) {
                            break;
                        }
                        sink.write(buf, 0, len);
                        done += len;
                        if (listener != null) {
                            // While streaming, reported progress is capped at total - 1, so it
                            // reaches the full length only in the call after the loop; e.g. total
                            // 16384 after one full read reports 16383.
                            listener.onUploadProgress(done >= total ? total - 1 : done, total);
                        }
                    }
                    // Reached only when the read loop ends normally; an exception from the file or
                    // the sink leaves it false.
                    completed = true;
                    if (listener != null) {
                        // The final report gives the bytes actually written as both progress and
                        // length.
                        listener.onUploadProgress(done, done);
                    }
                }
                finally {
                    input.close();
                }
            }
        });
    }

    private static String removeAmz(String url) {
        String baseUrl = AMZ.matcher(url).replaceAll("");
        // Drops the '?' left dangling when every query parameter was an x-amz one.
        return baseUrl.endsWith("?") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
    }

    private void addAmzHeaders(String url) {
        Matcher matcher = AMZ.matcher(url);
        while (matcher.find()) {
            setHeader(matcher.group(1), matcher.group(2));
        }
    }

    @Override
    protected Boolean processResponse(byte[] response) {
        // The response bytes are ignored; the result only says whether the body was fully
        // streamed.
        return completed;
    }
}
