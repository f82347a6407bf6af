package fi.brinotra.bbark.network;

/**
 * A result that contains a URL.
 */
public class ResultWithUrl {
    public String url;

    private ResultWithUrl() {}
}
