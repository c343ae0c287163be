/*
 * Chooses which list data, bands or members, an option call applies to.
 */
package com.peldatia.android.bandsdk.option;

public enum Domain {
    BAND, MEMBER
}
