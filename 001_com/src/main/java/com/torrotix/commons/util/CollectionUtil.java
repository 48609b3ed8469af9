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

/**
 * Provision for array and collection specific common operations, 
 * e.g. safe element access, conversion, etc.
 *  
 */
public final class CollectionUtil {
    
    /**
     * Moves all elements from one map to another.
     * @deprecated Use {@link #reconstructMap(Map)}
     */
    @Deprecated
    public static <K2, V2, K1 extends K2, V1 extends V2> Map<K2, V2> reconstructMap(
            Map<K1, V1> map, Map<K2, V2> newMap) {
        // newMap is not cleared first: its other entries stay, and a key present in both takes
        // map's value.
        newMap.putAll(map);
        return newMap;
    }
    
    /**
     * Performs {@link Map#clear()} and {@link Map#putAll(Map)} 
     * in case if {@link Map#entrySet()} does not support removal.
     * 
     * @throws IllegalStateException in case if {@link Map#clear()} was not applied.
     */
    public static <K, V> void reconstructMap(Map<K, V> map) {
        // Removing and re-adding every entry places each one by its current hashCode and equals.
        List<Map.Entry<K, V>> entries = new ArrayList<Map.Entry<K,V>>(map.size());
        
        // build clone entries -- iteration of entrySet() is well defined,
        // moreover MapEntryClone does not keep any links on original map
        // so calling clear() or removing element from entrySet is safe
        
        for (Map.Entry<K, V> entry : map.entrySet()) {
            entries.add(new MapEntryClone<K, V>(entry));
        }
        
        map.clear();
        // Reports a map whose clear() left entries instead of refilling on top of them; a clear()
        // that throws propagates unchanged.
        if(map.size() != 0) {
            throw new IllegalStateException("Map does not appear to implement clear() method");
        }
        
        // restore original map
        // from clone entries built from original map entrySet()
        for (Map.Entry<K, V> entry : entries) {
            // Entries go back in the original iteration order; if two keys are now equal, the
            // later value wins and the map shrinks.
            map.put(entry.getKey(), entry.getValue());
        }
    }
    
    // no setValue
    private static class MapEntryClone<K, V> implements Map.Entry<K, V> {
        private final K key;
        private final V value;
        
        public MapEntryClone(Map.Entry<K, V> entry) {
            this.key = entry.getKey();
            this.value = entry.getValue();
        }
        
        @Override
        public K getKey() {
            return key;
        }
        @Override
        public V getValue() {
            return value;
        }
        @Override
        public V setValue(V value) {
            throw new UnsupportedOperationException();
        }
    }
    
    public static <T> void reconstructSet(Set<T> set) {
        Check.nonNull(set, "set");
        List<T> elements = new ArrayList<T>(set.size());
        elements.addAll(set);
        
        set.clear();
        if(set.size() != 0) {
            throw new IllegalStateException("Set does not appear to implement clear() method");
        }
        
        // Elements that now count as equal collapse into one.
        set.addAll(elements);
    }
    
    /**
     * Converts an X type object into the T type object that is compared
     * (for example, a unique id in the object).
     */
    public interface Adapter<T, X> {
        /**
         * The implementation of this method will return the T type object
         * from a X type object.
         */
        public T adapt(X x);
    }
    
    /**
     * Adds all elements of the passed array to the collection.
     * @return collection
     * @throws IllegalArgumentException if collection is null.
     * @deprecated use Collections.addAll
     */
    @Deprecated
    public static <T> Collection<? super T> addAll(Collection<? super T> collection, T[] array) {
        // A null array adds nothing and the same collection is returned.
        if (collection == null) {
            throw new IllegalArgumentException("Collection for addAll() can not be null");
        }
        if (array != null) {
            Collections.addAll(collection, array);
        }
        return collection;
    }
    
    /**
     * Method is used to determine if one of the Objects in the haystack 
     * contains any Object in the needles collection. 
     * @return true is there is an Object in the haystack that is also in the needles collection.
     */
    public static boolean containsAny(Collection<?> haystack, Collection<?> needles) {
        // Null on either side gives false, and so does an empty side. needles.contains runs for
        // every item, so a Set as needles avoids a linear scan per item.
        if ((haystack == null) || (needles == null)) {
            return false;
        }
        
        for (Iterator<?> it = haystack.iterator(); it.hasNext(); ) {
            Object item = it.next();
            if (needles.contains(item)) {
                return true;
            }
        }

        return false;
    }
    
    /** 
     * Retains all elements in the Collection that are greater than the T type value based on the supplied
     * Comparator.
     */
    public static <T> void retainAllGreater(Collection<T> collection, Comparator<? super T> comp, T value) {
        Iterator<T> itr = collection.iterator();
        while (itr.hasNext()) {
            T t = itr.next();
            
            // Removes t when value >= t, keeping only elements strictly greater; the iterator must
            // support remove.
            if (comp.compare(value, t) >= 0) {
                itr.remove();
            }
        }
    }
    
    /**
     * Retain all of the elements in the Collection that are greather or equal than the value.
     */
    public static <T> void retainAllGreaterOrEqual(Collection<T> collection, Comparator<? super T> comp, T value) {
        Iterator<T> itr = collection.iterator();
        while (itr.hasNext()) {
            T t = itr.next();
            
            // Removes t only when value > t, so elements equal to value stay.
            if (comp.compare(value, t) > 0) {
                itr.remove();
            }
        }
    }
    
    /**
     * Retains all elements in the Collection that are less than the T type value based on
     * the supplied Comparator.
     */
    public static <T> void retainAllLess(Collection<T> collection, Comparator<? super T> comp, T value) {
        // Reversed, compare(value, t) becomes comp(t, value), so t >= value is removed: with value
        // 5, {3, 5, 7} becomes {3}.
        CollectionUtil.retainAllGreater(collection, Collections.reverseOrder(comp), value);
    }

    /**
     * Retain all of the elements in the Collection that are less than or equal to the value.
     */
    public static <T>void retainAllLessOrEqual(Collection<T> collection, Comparator<? super T> comp, T value) {
        // Removes t > value: with value 5, {3, 5, 7} becomes {3, 5}.
        CollectionUtil.retainAllGreaterOrEqual(collection, Collections.reverseOrder(comp), value);
    }

    /**
     * Retain all the elements in the Collection the implement {@link Comparable} for
     * this type.
     */
    public static <T extends Comparable<T>> void retainAllGreater(Collection<T> collection, T value) {
        CollectionUtil.retainAllGreater(collection, new NaturalComparator<T>(), value);
    }
    
    /**
     * Retain all the elements in the Collection the implement {@link Comparable} for
     * this type where, T is greater than or equal to the value of the element in the
     * Collection.
     */
    public static <T extends Comparable<T>> void retainAllGreaterOrEqual(Collection<T> collection, T value) {
        CollectionUtil.retainAllGreaterOrEqual(collection, new NaturalComparator<T>(), value);
    }

    /**
     * Retains all elements in the Collection that are less than the T type value.
     */
    public static <T extends Comparable<T>> void retainAllLess(Collection<T> collection, T value) {
        CollectionUtil.retainAllLess(collection, new NaturalComparator<T>(), value);
    }

    /**
     * Retain all the elements in the Collection that is less than or equal to the T type value.
     */
    public static <T extends Comparable<T>> void retainAllLessOrEqual(Collection<T> collection, T value) {
        CollectionUtil.retainAllLessOrEqual(collection, new NaturalComparator<T>(), value);
    }

	/**
     * Copies a Set, ensuring that null is never returned.
     */
    public static <T> Set<T> copySet(Set<? extends T> set) {
        Set<T> result;
        if (set == null) {
        	// HashSet does not keep the source's iteration order; copyOrderedSet does.
        	result = new HashSet<T>();
        }
        else {
        	result = new HashSet<T>(set);
        }
        
        return result;
    }
    
    /**
     * Copies a Set, and if the argument is null, returns null rather
     * than constructing a new set.
     */
    public static <T> Set<T> nullableCopySet(Set<? extends T> set) {
        Set<T> result = null;
        if(set != null) {
            result = new HashSet<T>(set);
        }
        return result;
    }

    /**
     * Creates a copy of a Set, and returns a non-modifiable set.
     */
    public static <T> Set<T> immutableSet(Set<? extends T> set) {
        // Null or empty input gets the shared empty set; otherwise a copy is wrapped, so later
        // changes to the input do not show through.
        Set<T> result = Collections.emptySet();
        if (set != null && !set.isEmpty()) {
        	result = Collections.unmodifiableSet(copySet(set));
        }
        
        return result;
    }
    
    /**
     * Creates a non-modifiable copy of a Set, and if the argument is null, returns null.
     */
    public static <T> Set<T> nullableImmutableSet(Set<? extends T> set) {
        // Null only for null input; an empty input gives an empty set.
        Set<T> result = null;
        if(set != null) {
            result = immutableSet(set);
        }
        return result;
    }
    
    /**
     * Copies a Set, ensuring that null is never returned.
     */
    public static <T> Set<T> copyOrderedSet(Set<? extends T> set) {
        Set<T> result;
        if (set == null) {
            result = new LinkedHashSet<T>();
        }
        else {
            // LinkedHashSet keeps the source's iteration order.
            result = new LinkedHashSet<T>(set);
        }
        
        return result;
    }

    /**
     * Copies a Set, and if the argument is null, returns null rather
     * than constructing a new set.
     */
    public static <T> Set<T> nullableCopyOrderedSet(Set<? extends T> set) {
        Set<T> result = null;
        if(set != null) {
            result = new LinkedHashSet<T>(set);
        }
        return result;
    }

    /**
     * Copies a Set, and returns a non-modifiable set.
     */
    public static <T> Set<T> immutableOrderedSet(Set<? extends T> set) {
        Set<T> result = Collections.emptySet();
        if (set != null && !set.isEmpty()) {
            result = Collections.unmodifiableSet(copyOrderedSet(set));
        }
        
        return result;
    }
    
    /**
     * Creates a non-modifiable ordered copy of a Set, and if the argument is null, returns null.
     */
    public static <T> Set<T> nullableImmutableOrderedSet(Set<? extends T> set) {
        Set<T> result = null;
        if(set != null) {
            result = immutableOrderedSet(set);
        }
        return result;
    }
    
    /**
     * Copies a List, ensuring that null is never returned.
     */
    public static <T> List<T> copyList(List<? extends T> list) {
        List<T> result;
        if (list == null) {
        	result = new ArrayList<T>();
        }
        else {
        	// A shallow copy: the elements themselves are shared with the source.
        	result = new ArrayList<T>(list);
        }
        
        return result;
    }
    
    /**
     * Copies a List, and if the argument is null, returns null rather
     * than constructing a new list.
     */
    public static <T> List<T> nullableCopyList(List<? extends T> list) {
        List<T> result = null;
        if(list != null) {
            result = new ArrayList<T>(list);
        }
        return result;
    }

    /**
     * Creates a copy of a List, and returns a non-modifiable list.
     */
    public static <T> List<T> immutableList(List<? extends T> list) {
        List<T> result = Collections.emptyList();
        if (list != null && !list.isEmpty()) {
        	result = Collections.unmodifiableList(copyList(list));
        }
        
        return result;
    }
    
    /**
     * Copies a List, and if the argument is null, returns null rather
     * than constructing a new list.
     */
    public static <T> List<T> nullableImmutableList(List<? extends T> list) {
        List<T> result = null;
        if(list != null) {
            result = immutableList(list);
        }
        return result;
    }

    /**
     * Copies a Map, ensuring that null is never returned.
     */
    public static <K, V> Map<K, V> copyMap(Map<? extends K, ? extends V> map) {
        Map<K, V> result;
        if (map == null) {
        	// LinkedHashMap keeps the source's iteration order; null gives a new empty map.
        	result = new LinkedHashMap<K, V>();
        }
        else {
        	result = new LinkedHashMap<K, V>(map);
        }
        
        return result;
    }
    
    /**
     * Copies a Map, ensuring that null is returned if the argument is null.
     */
    public static <K, V> Map<K, V> nullableCopyMap(Map<? extends K, ? extends V> map) {
        Map<K, V> result = null;
        if(map != null) {
            result = new LinkedHashMap<K, V>(map);
        }
        return result;
    }
    

    /**
     * Creates a copy of a Map, and returns a non-modifiable map.
     */
    public static <K, V> Map<K, V> immutableMap(Map<? extends K, ? extends V> map) {
        Map<K, V> result = Collections.emptyMap();
        if (map != null && !map.isEmpty()) {
        	// The wrapped map is a private copy, unlike safeUnmodifiableMap, which wraps the
        	// argument itself.
        	result = Collections.unmodifiableMap(copyMap(map));
        }
        
        return result;
    }
    
    /**
     * Copies a Map, ensuring that null is returned if the argument is null.
     */
    public static <K, V> Map<K, V> nullableImmutableMap(Map<? extends K, ? extends V> map) {
        Map<K, V> result = null;
        if(map != null) {
            result = immutableMap(map);
        }
        return result;
    }
    /**
     * Copies a Collection, ensuring that null is never returned.
     */
    public static <T> Collection<T> copyCollection(Collection<? extends T> collection) {
        Collection<T> result;
        if (collection == null) {
        	result = new ArrayList<T>();
        }
        else {
        	result = new ArrayList<T>(collection);
        }
        
        return result;
    }
    
    /**
     * Copies a Collection, and if the argument is null, returns null rather
     * than constructing a new collection.
     */
    public static <T> Collection<T> nullableCopyCollection(Collection<? extends T> collection) {
        Collection<T> result = null;
        if(collection != null) {
            result = new ArrayList<T>(collection);
        }
        return result;
    }

    /**
     * Creates a copy of a Collection, and returns a non-modifiable collection.
     */
    public static <T> Collection<T> immutableCollection(Collection<? extends T> collection) {
        Collection<T> result = Collections.emptyList();
        if (collection != null && !collection.isEmpty()) {
        	// The copy is a list, so duplicates and source order are kept.
        	result = Collections.unmodifiableCollection(copyCollection(collection));
        }
        
        return result;
    }
    
    /**
     * Find first object which is {@link T#equals} with given start one.
     * (may be used for another type of collections e.g. Set)
     */
    public static <T> T findByValue(Collection<? extends T> destCol, T val) {
        for (T item : destCol) {
            // The stored element is returned, not val; a null element in destCol throws, and a
            // null val never matches.
            if (item.equals(val)) {
                return item;
            }
        }
        return null;
    }
    
    /**
     * Remove objects from given collection on destCol 
     * which satisfy excCol using {@link T#equals}.
     * (may be used for another type of collections e.g. Set)
     */
    public static <T> Collection<? extends T> removeAllByValue(Collection<? extends T> destCol,
                                                               Collection<? extends T> exclCol) {
        // Each element of exclCol removes at most one equal element from destCol, which is changed
        // in place; cost grows with the product of the sizes.
        for (T item : exclCol) {
            T res = CollectionUtil.findByValue(destCol, item);
            if (res != null) {
                destCol.remove(res);
            }
        }
        return destCol;
    }
    
    /**
     * Creates a copy of a Collection, and if the argument is null, returns null rather
     * than constructing a new collection.
     */
    public static <T> Collection<T> nullableImmutableCollection(Collection<? extends T> collection) {
        Collection<T> result = null;
        if(collection != null) {
            result = immutableCollection(collection);
        }
        return result;
    }
    
    /**
     * private constructor to prevent instantiation of class. The class
     * is comprised of all static methods and does not need to be instantiated.
     */
    private CollectionUtil() {
    }
    
    /**
     * Identity adapter, so the one-list findElement compares list elements directly with equals.
     */
    private static final Adapter selfAdapter = new Adapter() {
        @Override public Object adapt(Object x) {return x;}
    };
    
    /** Retrieves the element at the given index without throwing exceptions */
    public static <T> T safeGetElement(List<? extends T> list, int index) {
        // null is returned for a null list, an out-of-range index and a stored null alike, so
        // callers cannot tell them apart.
        if (list == null) {
            return null;
        }

        if (list.size() == 0) {
            return null;
        }

        if (index < 0) {
            return null;
        }

        if (index >= list.size()) {
            return null;
        }

        return list.get(index);
    }
    
    /**
     * Finds index of element within user defined collection.
     * More generic variant, see also
     * {@link #findElement(List, Adapter, Object)}
     * @return index of element in collection if found, 
     * -1 if there is no such element in collection.
     */
    public static <T> int findElement(List<? extends T> list, T element) {
        return findElement(list, (Adapter<T, T>) selfAdapter, element);
    }
    
    /**
     * Finds index of element within user defined collection.
     * To be used in cases when comparison of elements 
     * does not perform well with Collection.indexOf(), e.g. 
     * when you have to override equals and hashCode methods.
     * Note: elements of list and element are instances of 
     * different classes (X and T), so finally they can't be compared as is,
     * an Adapter should be provided to
     * convert element of list (X-object) to a T-object,
     * so {@link T#equals(Object)} would be applied to adaptation result.
     * @return index of element in collection if found, 
     * -1 if there is no such element in collection.
     */
    public static <T, X> int findElement(List<? extends X> list, Adapter<T, X> adapter, T element) {
        if (list == null) {
            return -1;
        }
        int index = 0;
        // A null element matches the first null entry by position.
        if (element == null) {
            for (X listEl : list) {
                if (listEl == null) {
                    break;
                }
                index++;
            }
        }
        else {
            for (X listEl : list) {
                // Null entries are skipped, and adapt must not return null for a non-null entry.
                if (listEl != null && adapter.adapt(listEl).equals(element)) {
                    break;
                }
                index++;
            }
        }
        // The index reaches size only when no entry matched.
        return (index == list.size()) ? -1 : index;
    }

    public static <K, V> Map<K, V> safeUnmodifiableMap(Map<K, V> map) {
    	// This wraps the argument itself, so later changes to map show through the view.
    	return (map != null) ? Collections.unmodifiableMap(map) : null;
    }
    
    public static <T> Set<T> safeUnmodifiableSet(Set<T> set) {
    	return (set != null) ? Collections.unmodifiableSet(set) : null;
    }
    
    /**
     * Returns true if collection is null or empty
     * @param collection Collection to take in
     * @return true if collection is null or empty
     */
    public static boolean isNullOrEmpty(Collection collection) {
        return (collection == null || collection.isEmpty());
    }
}
