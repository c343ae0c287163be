/*
 * Sort direction; its constant name is appended after the ORDER BY column.
 */
package com.peldatia.android.bandsdk.option;

public enum SortingOrder {
    ASC, DESC
}
