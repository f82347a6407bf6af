/*
 * Reply of the height query: a heights list, empty until filled, with untyped elements.
 */
package fi.brinotra.bbark.network.tanger;

import java.util.ArrayList;
import java.util.List;

public class HeightData {
    public List<Object> heights;
    public HeightData() {
        heights = new ArrayList<Object>();
    }
}
