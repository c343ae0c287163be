/*
 * Orders BandCacheUnits by ascending member count; BandCacheThread sorts single bands with it
 * before merging.
 */
package com.peldatia.android.bandsdk;

import java.util.Comparator;

final class MemberCountComparator implements Comparator
{
    MemberCountComparator(BandCacheThread owner) {}

    @Override
    public final int compare(Object sourceObject, Object insertObject)
    {
        BandCacheUnit source = (BandCacheUnit)sourceObject;
        BandCacheUnit insert = (BandCacheUnit)insertObject;
        // Plain subtraction: 30 against 80 gives -50.
        return source.memberCount - insert.memberCount;
    }
}
