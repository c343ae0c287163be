package com.peldatia.android.bandsdk;

/**
 * Set from the server's extra.api_mode by exact name; anything else fails valueOf.
 */
public enum BandConstants$ApiMode {
    DEV,
    STG,
    REAL
}
