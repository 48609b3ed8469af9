/*
 * Orders map entries by key alone, ignoring their values, for example when sorting an entry set.
 */
package com.torrotix.commons.util;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Map;

/**
 * A Comparator that sorts Map.Entry objects based on their keys.
 */
public class MapEntryComparator<K extends Comparable<K>> implements Comparator<Map.Entry<K,?>>, Serializable {
    //**********************************************************************************************
    // CLASS
    //**********************************************************************************************
    
    private static final long serialVersionUID = 1L;
    
    //**********************************************************************************************
    // INSTANCE
    //**********************************************************************************************
    
    /**
     * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
     */
    public int compare(Map.Entry<K,?> entry1, Map.Entry<K,?> entry2) {
        // ObjectUtil.compare returns 0 for the same reference and puts a null key before any
        // non-null key, so keys null and "a" give -1; otherwise the key's compareTo decides.
        return ObjectUtil.compare(entry1.getKey(), entry2.getKey());
    }
}
