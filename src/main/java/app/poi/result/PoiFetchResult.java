/*
 * Pairs an area id with the POI entries fetched for it; each PoiFetchTask call returns exactly
 * one.
 */
package app.poi.result;

import com.norrilor.serendipity.internal.modules.poi.model.ContainerClientPoi;

import java.util.List;

public class PoiFetchResult {
    public final String areaId;
    public final List<ContainerClientPoi> pois;

   public PoiFetchResult(
            String areaId, List<ContainerClientPoi> pois) {
        this.areaId = areaId;
        this.pois = pois;
    }
}
