/*
 * Holds paging, per-domain sorting and per-domain equality filters for list queries, which
 * ListOptionUtils later turns into LIMIT, ORDER BY and WHERE clauses. Band and member settings
 * live in separate fields. Each setter uses the band set only for Domain.BAND, and every other
 * domain, null included, goes to the member set. Setters return this for chaining and check
 * nothing. Only validate confirms that the sort column is whitelisted and that filter keys and
 * value types are known.
 */
package com.peldatia.android.bandsdk.option;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * List 형식의 API를 사용할 때 사용하는 Option Object. <br/>
 * 사용법 및 주의사항<br />
 * <pre>
 * 1. Band Domain과 User(Member) Domain의 객체이다.
 * 2. addFilter, setSorting 등의 메소드는 Band, User(Member) 중에 Domain 정보를 명시적으로 사용해서 로직이 동작한다. 
 * 3. attachWhereClause, attachOrderByClause 메소드에서는 domain 정보를 파라미터에서 명시적으로 받을 수도 있다.
 * </pre>
 * <br/>
 * <br/>
 * 정렬 및 조회 필터 조건 설정 가능<br/>
 * <br/>
 * <p/>
 * 페이지 정보 설정은 LIMIT 에 사용된다.<br/>
 * <pre>
 * 기본 Page Size : 100
 * 최대 Page Size : 100
 * 0 이하 페이지 사이즈는 모두 0으로 처리
 * 
 * Page index는 1부터 시작한다. 
 * </pre>
 * <br/>
 * <b>정렬 필드(SortField)</b><br/>
 * <ul>
 * <li>BAND: band_name, band_key, member_count</li>
 * <li>MEMBER: user_name, user_key</li>
 * </ul>
 * <b>필터 필드(FilterField)</b><br />
 * <ul>
 * <li>BAND: band_name(String), band_key(String), is_guild_band(Boolean), is_school_band(Boolean)</li> 
 * <li>MEMBER: user_key(String), user_name(String), is_app_member(Boolean), message_allowed(Boolean)</li> 
 * </ul>
 */
public class ListOption implements Cloneable {
    
    /**
     * Upper bound on rows per page. The int constructor clamps larger sizes down to it, and it is
     * also the default size.
     */
    public static final int MAX_PAGE_SIZE = 100;
    
    /**
     * Whitelists of sort columns that validate accepts for each domain; any other order-by value
     * fails validation.
     */
    private static final List bandSortFields = Arrays.asList("band_key", "band_name", "member_count");
    private static final List memberSortFields = Arrays.asList("user_key", "user_name");
    
    /**
     * Maps each filter column to its expected value type, per domain, filled once in the static
     * block below; validate rejects filter keys absent from these maps.
     */
    private static final Map bandFilterTypes = new HashMap();
    private static final Map memberFilterTypes = new HashMap();
    
    static {
        bandFilterTypes.put("band_key", String.class);
        bandFilterTypes.put("band_name", String.class);
        bandFilterTypes.put("is_guild_band", Boolean.class);
        bandFilterTypes.put("is_school_band", Boolean.class);
        
        memberFilterTypes.put("user_key", String.class);
        memberFilterTypes.put("user_name", String.class);
        memberFilterTypes.put("is_app_member", Boolean.class);
        memberFilterTypes.put("message_allowed", Boolean.class);
    }
    
    /**
     * One-based page index, combined with pageSize into the LIMIT offset. setPage accepts any
     * value, and any page at or below 1 yields offset 0 in attachLimitClause.
     */
    protected int page = 1;
    
    /**
     * Maps the generic column "name" to the domain's own name column, e.g. (MEMBER, "name") gives
     * "user_name". Every other column, and "name" with a null domain, comes back unchanged.
     */
    private static String normalizeColumn(Domain domain, String columnName) {
        if ("name".equals(columnName)) {
            if (Domain.BAND.equals(domain)) {
                columnName = "band_name";
            } else if (Domain.MEMBER.equals(domain)) {
                columnName = "user_name";
            }
        }
        return columnName;
    }
    
    /**
     * Rows per page, kept within 0..MAX_PAGE_SIZE by the int constructor; 0 makes the LIMIT clause
     * return no rows.
     */
    private int pageSize = MAX_PAGE_SIZE;
    
    /**
     * Pending equality filters, column to value, one map per domain so each can be validated and
     * table-aliased on its own; Boolean values are held as 1 or 0.
     */
    private HashMap bandFilters = new HashMap();
    private HashMap memberFilters = new HashMap();
    
    /**
     * By default both domains sort by name ascending, so a fresh option already passes the
     * sort-field check in validate.
     */
    private String bandOrderBy = "band_name";
    private SortingOrder bandSortingOrder = SortingOrder.ASC;
    
    private String memberOrderBy = "user_name";
    private SortingOrder memberSortingOrder = SortingOrder.ASC;
    
    
    /**
     * pageSize 기본값이 설정된 option 생성
     */
    public ListOption() {
        this.pageSize = MAX_PAGE_SIZE;
    }
    
    /**
     * @param pageSize page size를 설정한다.
     */
    public ListOption(int pageSize) {
        // Clamps the size into 0..MAX_PAGE_SIZE: 150 becomes 100, -5 becomes 0, and 30 stays 30.
        if (pageSize > MAX_PAGE_SIZE) {
            this.pageSize = MAX_PAGE_SIZE;
        } else if (pageSize <= 0) {
            this.pageSize = 0;
        } else {
            this.pageSize = pageSize;
        }
    }
    
    /**
     * 조회시 사용할 검색 필드를 설정한다. domain 값에 따라 Band, Member 검색 필드로 나뉘어 설정되며 중복된 필드를 설정한 경우 overwrite된다.
     */
    public ListOption addFilter(Domain domain, String column, Object filterObject) {
        
    	// Normalizing before the map lookup makes "name" and "band_name" address the same entry,
    	// so either one overwrites the other.
    	column = normalizeColumn(domain, column);
    	
    	Map targetMap;
    	if(Domain.BAND.equals(domain)) {
    		targetMap = bandFilters;
    	} else {
    		targetMap = memberFilters;
    	}
    	
    	// A null value removes the filter rather than storing it, which is how a column's filter
    	// is cleared.
    	if(filterObject == null) {
    		targetMap.remove(column);
    	} else if(filterObject instanceof Boolean) {
    		boolean val = (Boolean)filterObject;
    		
    		if(val) {
    			targetMap.put(column, 1);
    		} else {
    			targetMap.put(column, 0);
    		}
    	} else {
    	    targetMap.put(column, filterObject);	
    	}
        
        return this;
    }
    
    final String getBandOrderBy() {
        return this.bandOrderBy == null ? null : this.bandOrderBy;
    }
    
    /**
     * Returns the enum name, "ASC" or "DESC", ready to append after the column; null when
     * setSorting was given a null order.
     */
    final String getBandSortingOrder() {
        return this.bandSortingOrder == null ? null : this.bandSortingOrder.name();
    }
    
    /**
     * Returns the map's live entry view, not a copy, so later addFilter calls show through it.
     */
    public Collection getBandFilterEntrySet() {
        return this.bandFilters.entrySet();
    }

    @Override
    public Object clone() {
    	// Builds a fresh option and copies each field. The filter maps are cloned, so filters
    	// added to the copy leave this option's maps untouched, while the stored values themselves
    	// are shared.
    	ListOption newOption = new ListOption();
    	newOption.pageSize = this.pageSize;
    	newOption.page = this.page;
    	
    	newOption.bandFilters = (HashMap)this.bandFilters.clone();
    	newOption.memberFilters = (HashMap)this.memberFilters.clone();
    	
    	newOption.bandOrderBy = this.bandOrderBy;
    	newOption.bandSortingOrder = this.bandSortingOrder;
    	
    	newOption.memberOrderBy = this.memberOrderBy;
    	newOption.memberSortingOrder = this.memberSortingOrder;
    	
    	return newOption;
    }
    
    final String getMemberOrderBy() {
        return this.memberOrderBy == null ? null : this.memberOrderBy;
    }
    
    final String getMemberSortingOrder() {
        return this.memberSortingOrder == null ? null : this.memberSortingOrder.name();
    }
    
    public Collection getMemberFilterEntrySet() {
        return this.memberFilters.entrySet();
    }
    
    public int getPage() {
        return page;
    }
    
    public int getPageSize() {
        return this.pageSize;
    }
    
    public void setInitPage() {
        this.page = 1;
    }
    
    /**
     * Advances one page; with attachLimitClause, page 2 at size 100 gives offset 100.
     */
    public void setNextPage() {
        this.page += 1;
    }
    
    public ListOption setPage(int page) {
        this.page = page;
        return this;
    }
    
    /**
     * 조회시 사용할 정렬 필드를 설정한다. domain 값에 따라 Band, Member 정렬 필드로 나뉘어 설정된다.
     */
    public ListOption setSorting(Domain domain, String column, SortingOrder order) {
        
        // The column is normalized but not checked here; only validate compares it against the
        // whitelist.
        if (Domain.BAND.equals(domain)) {
            this.bandOrderBy = normalizeColumn(domain, column);
            this.bandSortingOrder = order;
        } else {
            this.memberOrderBy = normalizeColumn(domain, column);
            this.memberSortingOrder = order;
        }
        
        return this;
    }
    
    @Override
    public String toString() {
        return "ListOption [pageSize=" + pageSize + ", page=" + page + ", bandFilterMap=" + bandFilters + ", memberFilterMap=" + memberFilters
               + ", bandOrderBy=" + bandOrderBy + ", bandSortingOrder=" + bandSortingOrder + ", memberOrderBy=" + memberOrderBy + ", memberSortingOrder="
               + memberSortingOrder + "]";
    }
    
    /**
     * Checks only the listed domains. The order-by column must be whitelisted, and each filter key
     * must be a known column. Boolean columns must hold Integer 0 or 1, and other columns an
     * instance of their mapped type. The first failure returns false.
     */
    public boolean validate(Domain... domains) {
        // With no domain given, the option counts as invalid.
        if (domains == null || domains.length == 0) return false;
        
        List filteredDomains = Arrays.asList(domains);
        
        if (filteredDomains.contains(Domain.BAND)) {
            if (!bandSortFields.contains(getBandOrderBy())) {
                return false;
            }
            
            Iterator i = bandFilters.entrySet().iterator();
            while (i.hasNext()) {
                Map.Entry entry = (Map.Entry)i.next();
                
                String key = (String)entry.getKey();
                Object value = entry.getValue();
                
                Class clazz;
                if (!bandFilterTypes.containsKey(key)) return false;
                else {
                    clazz = (Class)bandFilterTypes.get(key);
                    
                    // Boolean filters are stored as 0 or 1
                    if (clazz == Boolean.class) {
                        // An Integer such as 2, or any non-Integer value, fails here. A valid 0 or
                        // 1 skips the isInstance check below, which would reject an Integer for a
                        // Boolean column.
                        if (!(value instanceof Integer) || ((Integer)value).intValue() > 1 || ((Integer)value).intValue() < 0) {
                            return false;
                        } else {
                            continue; // OK!
                        }
                    }
                    
                    // String columns need a String value, so a band_key given as a number fails.
                    if (!clazz.isInstance(value)) return false;
                }
            }
        }
        
        if (filteredDomains.contains(Domain.MEMBER)) {
            // The member checks mirror the band checks above, using the member whitelist and type
            // map.
            if (!memberSortFields.contains(getMemberOrderBy())) {
                return false;
            }
            
            Iterator i = memberFilters.entrySet().iterator();
            while (i.hasNext()) {
                Map.Entry entry = (Map.Entry)i.next();
                
                String key = (String)entry.getKey();
                Object value = entry.getValue();
                
                Class clazz;
                if (!memberFilterTypes.containsKey(key)) return false;
                else {
                    clazz = (Class)memberFilterTypes.get(key);
                    
                    if (clazz == Boolean.class) {
                        if (!(value instanceof Integer) || ((Integer)value).intValue() > 1 || ((Integer)value).intValue() < 0) {
                            return false;
                        } else {
                            continue; // OK!
                        }
                    }
                    
                    if (!clazz.isInstance(value)) return false;
                }
            }
        }
        
        return true;
    }
}
