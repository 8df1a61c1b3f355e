package com.brivora.shoto.lib.collage.data;

import com.brivora.shoto.lib.collage.utils.CollageRegion;

import java.util.List;

/**
 * A collage layout: its regions, in the order photos are assigned to them.
 */
public class Collage {
    private final List<CollageRegion> regions;

    public Collage(List<CollageRegion> regions) {
        this.regions = regions;
    }

    public List<CollageRegion> getRegions() {
        return regions;
    }
}
