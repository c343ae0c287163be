/*
 * Holds one batch of band keys fetched together, their summed member count, and a flag for single
 * bands above 200 members.
 */
package com.peldatia.android.bandsdk;

import java.util.ArrayList;
import java.util.List;

final class BandCacheUnit
{
    List bandKeys = new ArrayList();
    int memberCount = 0;
    boolean isFull = false;

    BandCacheUnit(BandCacheThread owner)
    {
    }

    @Override
    public final String toString()
    {
        return "BandCacheUnit [bandKeyList=" + bandKeys + ", memberCount=" + memberCount + ", isFull=" + isFull + "]";
    }

}
