/*
 * Builds and caches the region layouts for collages of 0 to 5 items, where a count of n yields n+1
 * regions numbered 0..n. getCollage checks the count, returns a layout from the SparseArray cache
 * if one is there, and otherwise generates it and stores it, so each count is built at most once
 * per generator instance. getCollageCount reports 6, so positions 0..5 are the valid arguments.
 */
package com.brivora.shoto.lib.collage.utils.collagegenerators;

import android.util.SparseArray;

import com.brivora.shoto.lib.collage.data.Collage;
import com.brivora.shoto.lib.collage.utils.CollageRegion;

import java.util.ArrayList;
import java.util.List;

/** the collage generator works for maximum 5 items */
public final class SimpleCollageGenerator implements CollageFactory {

    /**
     * Serves both as the exclusive upper bound in getCollage and as the reported count, so it
     * accepts 0..5.
     */
    private final static int KOLAJ_ITEMS_COUNT = 6;

    /** Map of already created Collages */
    private final SparseArray<Collage> mCollages = new SparseArray<Collage>();

    /** Returns collage that can be used for @itemsCount */
    @Override public Collage getCollage(int itemsCount) {

        // For example, -1 or 6 throws here before the cache is touched.
        if (itemsCount < 0 || itemsCount >= KOLAJ_ITEMS_COUNT) {
            throw new IllegalArgumentException("SimpleCollageGenerator can create collagees from 0 to 5 items only");
        }

        Collage collage;

        // Repeat calls with the same count return the same Collage instance, so callers share it.
        if ((collage = mCollages.get(itemsCount)) == null) {
            collage = generateCollage(itemsCount);
            mCollages.put(itemsCount, collage);
        }

        return collage;
    }

    /**
     * Coordinates run from 0.01 to 0.99, and adjacent values such as 0.495 and 0.505 or 0.325 and
     * 0.335 differ by 0.01. A count outside 0..5 falls through every branch and yields an empty
     * region list, but getCollage never passes one.
     */
    private Collage generateCollage(int itemsCount) {
        List<CollageRegion> regions = new ArrayList<CollageRegion>();

        if (itemsCount == 0) {
            regions.add(new CollageRegion(0, 0.01, 0.01, 0.99, 0.99));
        } else if (1 == itemsCount) {
            regions.add(new CollageRegion(0, 0.01, 0.01, 0.495, 0.99));
            regions.add(new CollageRegion(1, 0.505, 0.01, 0.99, 0.99));
        } else if (2 == itemsCount) {
            regions.add(new CollageRegion(0, 0.01, 0.01, 0.495, 0.99));
            regions.add(new CollageRegion(1, 0.505, 0.01, 0.99, 0.495));
            regions.add(new CollageRegion(2, 0.505, 0.505, 0.99, 0.99));
        } else if (3 == itemsCount) {
            regions.add(new CollageRegion(0, 0.01, 0.01, 0.495, 0.655));
            regions.add(new CollageRegion(1, 0.01, 0.665, 0.495, 0.99));
            regions.add(new CollageRegion(2, 0.505, 0.01, 0.99, 0.325));
            regions.add(new CollageRegion(3, 0.505, 0.335, 0.99, 0.99));
        } else if (4 == itemsCount) {
            regions.add(new CollageRegion(0, 0.01, 0.01, 0.495, 0.655));
            regions.add(new CollageRegion(1, 0.01, 0.665, 0.325, 0.99));
            regions.add(new CollageRegion(2, 0.335, 0.665, 0.655, 0.99));
            regions.add(new CollageRegion(3, 0.665, 0.665, 0.99, 0.99));
            regions.add(new CollageRegion(4, 0.505, 0.01, 0.99, 0.655));
        } else if (5 == itemsCount) {
            regions.add(new CollageRegion(0, 0.01, 0.01, 0.655, 0.655));
            regions.add(new CollageRegion(1, 0.01, 0.665, 0.325, 0.99));
            regions.add(new CollageRegion(2, 0.335, 0.665, 0.655, 0.99));
            regions.add(new CollageRegion(3, 0.665, 0.665, 0.99, 0.99));
            regions.add(new CollageRegion(4, 0.665, 0.335, 0.99, 0.655));
            regions.add(new CollageRegion(5, 0.665, 0.01, 0.99, 0.325));
        }
        return new Collage(regions);
    }

    @Override public int getCollageCount() {
        return KOLAJ_ITEMS_COUNT;
    }

}
