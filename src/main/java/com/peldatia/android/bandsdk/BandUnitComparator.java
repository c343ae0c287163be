/*
 * Orders BandCacheUnits with more band keys first, then fewer members; BandCacheThread uses it for
 * the final fetch order.
 */
package com.peldatia.android.bandsdk;

import java.util.Comparator;

final class BandUnitComparator implements Comparator
{
    BandUnitComparator(BandCacheThread owner) {}

    @Override
    public final int compare(Object sourceObject, Object insertObject)
    {
        BandCacheUnit source = (BandCacheUnit)sourceObject;
        BandCacheUnit insert = (BandCacheUnit)insertObject;
        if (source.bandKeys.size() != insert.bandKeys.size())
        {
            // Negated difference: a unit with 3 keys sorts before one with 1 key.
            return -(source.bandKeys.size() - insert.bandKeys.size());
        }
        else
        {
            // Equal key counts: 80 members sorts before 190.
            return source.memberCount - insert.memberCount;
        }
    }
}
