/*
 * Appends the LIMIT, ORDER BY and WHERE parts of a SQL query to a caller's StringBuilder, taking
 * them from a ListOption. WHERE values are collected as bind parameters in a caller's list. When
 * both domains are requested, column names get the "b." or "m." table prefix; with one domain they
 * are written bare. Each method returns at once on a null option, and the ORDER BY and WHERE
 * builders also return at once when no domain is given.
 */
package com.peldatia.android.bandsdk.option;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public class ListOptionUtils {

    /**
     * Linear search; a null or empty array contains nothing.
     */
    private static boolean containsDomain(Domain[] domains, Domain domain) {
        if (domains == null || domains.length == 0) 
            return false;
        else {
            for (Domain d : domains) {
                if (d.equals(domain)) return true;
            }
        }
        return false;
    }

    /**
     * Both domains mean the join of bands b, band_members and members m, where band_key and
     * user_key are in two tables each, so columns get the table's alias.
     */
    private static String alias(Domain[] domains, String alias) {
        // Example: {BAND, MEMBER} with "b." gives "b.", while {BAND} alone gives "".
        return containsDomain(domains, Domain.BAND) && containsDomain(domains, Domain.MEMBER) ? alias : "";
    }
    
    public static void attachLimitClause(StringBuilder sbQuery, ListOption option) {
        if (option == null) return;
        
        int pageSize = option.getPageSize();
        int page = option.getPage();
        
        // Size 0 writes LIMIT 0 and so returns no rows.
        if (pageSize == 0) {
            sbQuery.append(" LIMIT 0");
        }
        
        // Uses the LIMIT offset,count form: page 3 at size 20 gives " LIMIT 40,20", and page 1 or
        // below gives offset 0.
        if (pageSize > 0) {
            int offset = 0;
            
            if (page > 1) {
                offset = (page - 1) * pageSize;
            }
            
            sbQuery.append(" LIMIT ").append(offset).append(',').append(pageSize);
        }
    }
    
    public static void attachOrderByClause(StringBuilder sbQuery, ListOption option, Domain... domains) {
        if (option == null || domains == null || domains.length <= 0) return;
        
        // ORDER BY is written before either domain is examined. With both domains the result is
        // e.g. " ORDER BY b.band_name ASC,m.user_name ASC".
        sbQuery.append(" ORDER BY ");
        boolean appendedBandCondition = false;
        
        if (containsDomain(domains, Domain.BAND)) {
            sbQuery.append(alias(domains, "b.")).append(option.getBandOrderBy()).append(' ').append(option.getBandSortingOrder());
            appendedBandCondition = true;
        }
        
        if (containsDomain(domains, Domain.MEMBER)) {
            if (appendedBandCondition) sbQuery.append(',');
            sbQuery.append(alias(domains, "m.")).append(option.getMemberOrderBy()).append(' ').append(option.getMemberSortingOrder());
        }
        
    }
    
    @SuppressWarnings("unchecked")
    public static void attachWhereClause(StringBuilder sbQuery, ListOption option, List params, boolean firstCondition, Domain... domains) {
        if (option == null || domains == null || domains.length <= 0) return;
        
        if (containsDomain(domains, Domain.BAND)) {
            
            // firstCondition is a local copy, so WHERE is written at most once per call and the
            // caller's flag is not updated.
            for (Map.Entry filters : (Collection<Map.Entry>) option.getBandFilterEntrySet()) {
                if (firstCondition) {
                    sbQuery.append(" WHERE ");
                    firstCondition = false;
                }
                
                // AND is chosen by whether params already holds values, so params must hold one
                // entry per condition already in the query.
                if (params.size() > 0) sbQuery.append(" AND ");
                
                sbQuery.append(alias(domains, "b.")).append(filters.getKey()).append(" = ?");
                // Values are bound as strings; Boolean filters, stored as 1 or 0, bind as "1" or
                // "0".
                params.add(filters.getValue().toString());
            }
        }
        
        if (containsDomain(domains, Domain.MEMBER)) {
            
            for (Map.Entry filters : (Collection<Map.Entry>) option.getMemberFilterEntrySet()) {
                if (firstCondition) {
                    sbQuery.append(" WHERE ");
                    firstCondition = false;
                }
                
                if (params.size() > 0) sbQuery.append(" AND ");
                
                sbQuery.append(alias(domains, "m.")).append(filters.getKey()).append(" = ?");
                params.add(filters.getValue().toString());
            }
        }
    }

}
