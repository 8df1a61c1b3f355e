package com.brivora.shoto.lib.collage.utils.collagegenerators;

import com.brivora.shoto.lib.collage.data.Collage;

/**
 * Supplies collages by position; valid positions run from 0 to getCollageCount() minus one.
 */
public interface CollageFactory {

    /** Returns the number of collages that can be generated */
    int getCollageCount();

    /**
     * Returns the Collage which should be used for @position
     * @param position is the position in the range of [0..collageCount[
     * */
    Collage getCollage(int position);
}
