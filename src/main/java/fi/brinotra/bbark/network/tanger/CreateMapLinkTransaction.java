package fi.brinotra.bbark.network.tanger;

import fi.brinotra.bbark.map.MapManager;
import fi.brinotra.bbark.map.MapSource;
import fi.brinotra.bbark.network.JsonResultTransaction;
import fi.brinotra.bbark.network.ResultWithUrl;
import fi.brinotra.mapview.GeoCoordinate;

public class CreateMapLinkTransaction extends JsonResultTransaction<ResultWithUrl> {
  public CreateMapLinkTransaction(GeoCoordinate position, String token, MapSource mapSource) {
    // The link URL for position, token and map source comes entirely from MapManager.
    super(MapManager.getInstance().getMapLinkUrl(position, token, mapSource), ResultWithUrl.class);
  }
}
