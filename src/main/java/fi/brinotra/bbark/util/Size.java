package fi.brinotra.bbark.util;

/**
 * Width and height in pixels.
 */
public class Size {
    public int width, height;

    public Size(int w, int h) {
        width = w;
        height = h;
    }
}
