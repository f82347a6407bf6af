/*
 * Named container for MapSources, holding a title, the short title that MapSource.getFullName puts
 * before map names, optional info, and the maps in display order. getMaps returns the live list,
 * so callers add and remove maps through it directly.
 */
package fi.brinotra.bbark.map;

import java.util.ArrayList;
import java.util.List;

public class MapSourceGroup {
    String id;
    String title;
    String shortTitle;
    String infoTitle;
    String infoUrl;
    List<MapSource> maps = new ArrayList<>();

    public MapSourceGroup() {}

    public MapSourceGroup(String id, String title, String shortTitle) {
        this.id = id;
        this.title = title;
        this.shortTitle = shortTitle;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getShortTitle() {
        return shortTitle;
    }

    public void setTitle(String title, String shortTitle) {
        this.title = title;
        this.shortTitle = shortTitle;
    }

    public String getInfoTitle() {
        return infoTitle;
    }

    public String getInfoUrl() {
        return infoUrl;
    }

    /**
     * Info counts only when both title and URL are non-null and non-empty.
     */
    public boolean hasInfo() {
        return infoTitle != null && !infoTitle.isEmpty() &&
                infoUrl != null && !infoUrl.isEmpty();
    }

    public void setInfo(String infoTitle, String infoUrl) {
        this.infoTitle = infoTitle;
        this.infoUrl = infoUrl;
    }

    public List<MapSource> getMaps() {
        return maps;
    }
}
