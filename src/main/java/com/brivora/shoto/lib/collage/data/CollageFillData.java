package com.brivora.shoto.lib.collage.data;

import com.brivora.shoto.lib.collage.utils.CollageRegion;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A collage layout with the image chosen for each of its regions.
 */
public class CollageFillData {
    private final Collage collage;
    private final Map<CollageRegion, CollageRegionData> regionData = new HashMap<>();

    public CollageFillData(Collage collage) {
        this.collage = collage;
    }

    public List<CollageRegion> getCollageRegions() {
        return collage.getRegions();
    }

    /**
     * Null data empties the region.
     */
    public void setRegionData(CollageRegion region, CollageRegionData data) {
        if (data == null) {
            regionData.remove(region);
        } else {
            regionData.put(region, data);
        }
    }

    public CollageRegionData getRegionData(CollageRegion region) {
        return regionData.get(region);
    }

    public boolean hasAllRegions() {
        for (CollageRegion region : getCollageRegions()) {
            if (!regionData.containsKey(region)) {
                return false;
            }
        }
        return true;
    }
}
