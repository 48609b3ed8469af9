package com.torrotix.commons.util.weighted;

import com.torrotix.jdkfactory.JavaUtilFactory;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * Support for sorting objects using a weighting for each item.
 */
public class Weighted {
    /**
     * Supplies the lists built while sorting; it can be replaced through setFactory.
     */
    private JavaUtilFactory factory;

    public Weighted() {
        super();

        // initialize this instance state.
        this.factory = new JavaUtilFactory();
    }

    /**
     * Sorts the elements of <code>list</code> in ascending order of weight
     * using the given <code>function</code>.
     *
     * @param list the list to sort; must not be null.
     * @param function the weighting function to use; must not be null; must
     *        be able to weight each element of <code>list</code>.
     *
     * @param <W> The type of weight calculated by the function.
     * @param <T> The type of item in the list.
     *
     * @exception ClassCastException If the list contains elements that are
     *        not mutually comparable or not comparable with the weights
     *        produced by the weighting function.
     * @exception UnsupportedOperationException If the specified list's
     *        list-iterator does not support the set operation.
     */
    public <W extends Comparable<W>, T> void sort(List<T> list,
                WeightFunction<W, T> function) {
        // A null comparator means weights are ordered by their own compareTo.
        sort(list, function, null);
    }

    /**
     * Sorts the elements of <code>list</code> in ascending order of weight
     * using the given <code>function</code> and <code>comparator</code>.
     *
     * @param list the list to sort; must not be null.
     * @param function the weighting function to use; must not be null; must
     *        be able to weight each element of <code>list</code>.
     * @param comparator the comparator to use; may be null, implying natural
     *        ordering of weights.
     *
     * @param <W> The type of weight calculated by the function.
     * @param <T> The type of item in the list.
     *
     * @exception ClassCastException If the list contains elements that are
     *        not mutually comparable or not comparable with the weights
     *        produced by the weighting function.
     * @exception UnsupportedOperationException If the specified list's
     *        list-iterator does not support the set operation.
     */
    public <W extends Comparable<W>, T> void sort(List<T> list,
                WeightFunction<W, T> function, Comparator<? super W> comparator) {
        // weight each object.
        List<WeightedObject<W, T>> weighted = weight(list, function);

        // sort the list in ascending order of weight.
        Comparator<WeightedObject<W, T>> cmp = this.<W, T>newWeightedObjectComparator(comparator);

        // Each weight is computed once, before sorting, not on every comparison. Collections.sort
        // is stable, so elements of equal weight keep their original relative order. With no
        // comparator, cmp is null and the sort falls back to WeightedObject.compareTo.
        Collections.sort(weighted, cmp);

        // then afterwards, replace each element of <code>list</code> with the object
        // from each weighted object in-order.
        replaceElements(list, unweight(weighted));
    }

    /**
     * Replaces each element of <code>destination</code> with each element of
     * <code>source</code>.
     *
     * @param destination the list to alter; must not be null.
     * @param source the list of new elements; must not be null.
     * @param <T> the type of elements contained by the lists.
     *
     * @exception UnsupportedOperationException If the list-iterator of the
     *        destination list does not support the set operation.
     * @exception NullPointerException if one of the lists is null.
     */
    protected <T> void replaceElements(List<? super T> destination, List<? extends T> source) {
        // Works in place through the list iterator's set, so the caller's own list object is
        // reordered. It stops at the shorter of the two lists; in sort both have the same length.
        ListIterator<? super T> i = destination.listIterator();
        Iterator<? extends T> j = source.iterator();

        while(i.hasNext() && j.hasNext()) {
            i.next();
            i.set(j.next());
        }
    }

    protected <W extends Comparable<W>, T> WeightedObject<W, T> weight(T object,
                WeightFunction<W, T> f) {
        return WeightedObject.weight(object, f);
    }

    protected <W extends Comparable<W>, T> List<WeightedObject<W, T>> weight(List<T> list,
                WeightFunction<W, T> f) {
        // weight each object in the list.
        List<WeightedObject<W, T>> result = getFactory().newArrayList();

        // Keeps input order, so the wrapped list lines up position for position with the list
        // before sorting.
        for(T t : list) {
            result.add(weight(t, f));
        }

        return result;
    }

    protected <W extends Comparable<W>, T> List<T> unweight(
                List<WeightedObject<W, T>> list) {
        List<T> result = getFactory().newArrayList();

        for(WeightedObject<W, T> w : list) {
            result.add(w.getObject());
        }

        return result;
    }


    protected <W extends Comparable<W>, T> Comparator<WeightedObject<W, T>>
                newWeightedObjectComparator(Comparator<? super W> comparator) {
        return WeightedObjectComparator.<W, T>create(comparator);
    }

    protected void setFactory(JavaUtilFactory factory) {
        this.factory = factory;
    }

    protected JavaUtilFactory getFactory() {
        return factory;
    }

}
