package com.torrotix.commons.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class CollectionUtil {
    
    private CollectionUtil() {}
    
    /**
     * Copy the contents of the given map into a new map.
     * @param oldMap The map to copy/
     * @param mapToFill The map to fill.
     * 
     * @deprecated use the {@link #reconstructMap(Map)} method
     */
    @Deprecated
    public static <T1, T2, T3 extends T1, T4 extends T2> Map<T1, T2> reconstructMap(Map<T3, T4> oldMap, Map<T1, T2> mapToFill) {
        mapToFill.putAll(oldMap);
        return mapToFill;
    }
    
    /**
     * Some implementations of maps do not normalize itself when the keys have a signature change. 
     * This allow to normalize the map again by clearing it and putting all of its entries back.
     * 
     * @param mapToConstruct the map to rearrange
     * @throws IllegalStateException if the map is not emptied by its clear() method
     */
    public static <K, V> void reconstructMap(Map<K, V> mapToConstruct) {
        // first copy the key and value so we retain the contract of the previous Map in the case that
        // K and V have broken equals, hashCode or compareTo implementations
        List<Map.Entry<K, V>> reconstructEntries = new ArrayList<Map.Entry<K,V>>(mapToConstruct.size());
        
        // Snapshot every entry before clear(). A map's entry objects may be views that lose their
        // key and value once the map is cleared.
        for (Map.Entry<K, V> entry : mapToConstruct.entrySet()) {
            reconstructEntries.add(new MapEntryClone<K, V>(entry));
        }
        
        mapToConstruct.clear();

        // Without this check, the puts below would land in a map still holding the old, misplaced
        // entries.
        if (mapToConstruct.size() != 0) {
            throw new IllegalStateException("Map does not appear to implement clear() method");
        }

        // put hashes and orders each key again, so keys whose hashCode or compareTo changed end up
        // where lookups will find them.
        for (Map.Entry<K, V> entry : reconstructEntries) {
            mapToConstruct.put(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Read-only snapshot of a map entry's key and value.
     */
    @SuppressWarnings("unchecked")
    private static class MapEntryClone<K, V> implements Map.Entry<K, V> {
        
        private final K key;
        private final V value;
        
        /**
         * Key and value references are taken once here, so later changes to the source map do not
         * reach this snapshot.
         */
        public MapEntryClone(Map.Entry<K, V> entry) {
            this.key = entry.getKey();
            this.value = entry.getValue();
        }
        
        public K getKey() {
            return key;
        }

        public V getValue() {
            return value;
        }

        public V setValue(V value) {
            throw new UnsupportedOperationException();
        }
        
    }
    
    /**
     * This is a work around to implementations of Set that don't properly adapt to hashCode changes
     * 
     * @param collToConstruct the collection to reconstruct 
     *      
     * @throws NullPointerException if collToConstruct is null
     * @throws IllegalStateException if the collToConstruct is not properly emptied
     */
    public static <T> void reconstructSet(Set<T> collToConstruct) {
        if (collToConstruct == null) {
            throw new NullPointerException("Set to reconstruct can not be null");
        }
            
        // The copy is held in a List, not a Set, so making it does not depend on the elements'
        // hashCode or equals.
        List<T> tempColl = new ArrayList<T>(collToConstruct.size());
        tempColl.addAll(collToConstruct);
        collToConstruct.clear();
        
        if (collToConstruct.size() != 0) {
            throw new IllegalStateException("Set does not appear to implement clear() method");
        }
        
        // addAll rehashes every element. Elements that have become equal since they were added
        // collapse into one, so the set may shrink.
        collToConstruct.addAll(tempColl);
    }
    
    
    /**
     * Add all objects in the given array to the given collection and return
     * the changed collection.
     * 
     * @param collection The collection to be changed.
     * @param objects The objects to be added to the collection.
     * @return The modified collection.
     * 
     * @deprecated use the java.util.Collections.addAll
     */
    @Deprecated
    public static <T> Collection<? super T> addAll(Collection<? super T> collection, T[] objects) {
        // A null collection throws, but a null objects array is simply a no-op.
        if (collection == null) {
            throw new IllegalArgumentException("Collection for addAll() can not be null");
        }
        
        if (objects != null) {
            Collections.addAll(collection, objects);
        }
        
        return collection;
    }
    
    /**
     * Returns true if the second collection contains any elements (i.e. "needles") in the first (haystack) collection.
     */
    public static boolean containsAny(Collection<?> haystack, Collection<?> needles) {
        // Null on either side counts as no overlap. This calls needles.contains once per haystack
        // item, so a Set makes a cheaper needles argument.
        if (haystack == null || needles == null) {
            return false;
        }
        for (Iterator<?> it = haystack.iterator(); it.hasNext();) {
            Object item = it.next();
            if (needles.contains(item)) {
                return true;
            }
        }
        
        return false;
    }

    /**
     * Removes every element t with t <= value. For example, {1, 2, 3} with value 2 keeps {3}. The
     * collection's iterator must support remove().
     */
    public static <T> void retainAllGreater(Collection<T> collection, Comparator<? super T> comp, T value) {
        Iterator<T> itr = collection.iterator();
        while (itr.hasNext()) {
            T t = itr.next();
            if (comp.compare(value, t) >= 0) {
                itr.remove();
            }
        }
    }

    /**
     * Removes every element t with t < value. For example, {1, 2, 3} with value 2 keeps {2, 3}.
     */
    public static <T> void retainAllGreaterOrEqual(Collection<T> collection, Comparator<? super T> comp, T value) {
        Iterator<T> itr = collection.iterator();
        while (itr.hasNext()) {
            T t = itr.next();
            if (comp.compare(value, t) > 0) {
                itr.remove();
            }
        }
    }

    public static <T> void retainAllLess(Collection<T> collection, Comparator<? super T> comp, T value) {
        // Reversing the comparator turns "greater" into "less". For example, {1, 2, 3} with value
        // 2 keeps {1}.
        retainAllGreater(collection, Collections.reverseOrder(comp), value);
    }

    public static <T> void retainAllLessOrEqual(Collection<T> collection, Comparator<? super T> comp, T value) {
        retainAllGreaterOrEqual(collection, Collections.reverseOrder(comp), value);
    }

    public static <T extends Comparable<T>> void retainAllGreater(Collection<T> collection, T value) {
        retainAllGreater(collection, new NaturalComparator<T>(), value);
    }

    public static <T extends Comparable<T>> void retainAllGreaterOrEqual(Collection<T> collection, T value) {
        retainAllGreaterOrEqual(collection, new NaturalComparator<T>(), value);
    }

    public static <T extends Comparable<T>> void retainAllLess(Collection<T> collection, T value) {
        retainAllLess(collection, new NaturalComparator<T>(), value);
    }

    public static <T extends Comparable<T>> void retainAllLessOrEqual(Collection<T> collection, T value) {
        retainAllLessOrEqual(collection, new NaturalComparator<T>(), value);
    }
    
    /**
     * The result is a copy, so later changes to coll are not seen. Null or empty input gives
     * Collections.emptySet(). A HashSet does not keep the source order; immutableOrderedSet does.
     */
    public static <T> Set<T> immutableSet(Set<? extends T> coll) {
        Set<T> result = Collections.emptySet();
        if (coll != null && !coll.isEmpty()) {
            Set<T> newSet = new HashSet<T>(coll);
            result =  Collections.unmodifiableSet(newSet);
        }
        return result;
    }

    public static <T> Set<T> immutableOrderedSet(Set<? extends T> coll) {
        Set<T> result = Collections.emptySet();
        if (coll != null && !coll.isEmpty()) {
            Set<T> newSet = new LinkedHashSet<T>(coll);
            result =  Collections.unmodifiableSet(newSet);
        }
        return result;
    }
    
    public static <T> List<T> immutableList(List<? extends T> list) {
        List<T> result = Collections.emptyList();
        if (list != null && !list.isEmpty()) {
            List<T> newList = new ArrayList<T>(list);
            result =  Collections.unmodifiableList(newList);
        }
        return result;
    }
    
    /**
     * LinkedHashMap keeps the source map's iteration order in the copy.
     */
    public static <K, V> Map<K, V> immutableMap(Map<? extends K,? extends V> map) {
        Map<K, V> result = Collections.emptyMap();
        if (map != null && !map.isEmpty()) {
            Map<K,V> newMap = new LinkedHashMap<K, V>(map);
            result = Collections.unmodifiableMap(newMap);
        }
        return result;
    }
    
    public static <T> Collection<T> immutableCollection(Collection<? extends T> coll) {
        Collection<T> result = Collections.emptyList();
        if ((coll != null) && !coll.isEmpty()) {
            Collection<T> newColl = new ArrayList<T>(coll);
            result =  Collections.unmodifiableCollection(newColl);
        }
        return result;
    }
}
