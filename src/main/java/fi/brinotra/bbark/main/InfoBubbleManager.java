package fi.brinotra.bbark.main;

import fi.brinotra.mapview.GeoCoordinate;

import java.util.ArrayList;

/**
 * Keeps the map's info bubbles for the life of the process, so a re-created MainActivity can put
 * them back on its map.
 */
public class InfoBubbleManager {

    public static class InfoBubble {
        private final GeoCoordinate location;
        private final String text;

        private InfoBubble(GeoCoordinate location, String text) {
            this.location = location;
            this.text = text;
        }

        public GeoCoordinate getLocation() {
            return location;
        }

        public String getText() {
            return text;
        }
    }

    private static InfoBubbleManager instance;
    private final ArrayList<InfoBubble> bubbles = new ArrayList<>();

    public static InfoBubbleManager getInstance() {
        if (instance == null)
            instance = new InfoBubbleManager();
        return instance;
    }

    public Iterable<InfoBubble> getBubbles() {
        return new ArrayList<>(bubbles);
    }

    public InfoBubble addBubble(GeoCoordinate location, String text) {
        InfoBubble b = new InfoBubble(location, text);
        bubbles.add(b);
        return b;
    }

    public void removeBubble(InfoBubble bubble) {
        bubbles.remove(bubble);
    }
}
