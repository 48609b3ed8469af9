package com.torrotix.commons.util;

import java.util.Comparator;

/**
 * Orders values by their own {@link Comparable#compareTo}.
 */
public class NaturalComparator<T extends Comparable<T>> implements Comparator<T> {

    public int compare(T o1, T o2) {
        return o1.compareTo(o2);
    }
}
