package com.torrotix.commons.util.weighted;

import java.util.Comparator;

/**
 * A comparator for {@link WeightedObject} instances that compares objects
 * using their weight values.<br>
 * <br>
 * The weight values are compared using the supplied comparator.
 *
 */
public class WeightedObjectComparator<W extends Comparable<W>, T>
            implements Comparator<WeightedObject<W, T>> {
    /**
     * Static factory method that creates and returns a new instance of
     * <code>WeightedObjectComparator</code> using the given comparator to
     * compare the weight of comparable objects (<code>W</code>).
     *
     * @param comparator the comparator to use for weight comparison, if any;
     *        may be null.
     *
     * @return a <code>WeightedObjectComparator</code>, or null if no
     *         comparator was given.
     */
    public static <W extends Comparable<W>, T> WeightedObjectComparator<W, T> create(
                Comparator<? super W> comparator) {
        // Returning null instead of a wrapper lets Collections.sort fall back to
        // WeightedObject.compareTo, the natural ordering of weights.
        if(comparator == null) {
            return null;
        }

        return new WeightedObjectComparator<W, T>(comparator);
    }

    /**
     * Stays null if the public constructor is given null, and compare then throws
     * NullPointerException.
     */
    private Comparator<? super W> weightComparator;

    /**
     * Constructs an instance of <code>WeightedObjectComparator</code> using
     * the supplied comparator to compare weight objects.
     *
     * @param weightComparator the comparator to use for weight comparison;
     *        must not be null.
     */
    public WeightedObjectComparator(Comparator<? super W> weightComparator) {
        super();

        // initialize this instance state.
        setWeightComparator(weightComparator);
    }

    public int compare(WeightedObject<W, T> o1, WeightedObject<W, T> o2) {
        // Only the weights reach the comparator; the wildcard lets a comparator written for a
        // supertype of W be used.
        return getWeightComparator().compare(o1.getWeight(), o2.getWeight());
    }

    public Comparator<? super W> getWeightComparator() {
        return weightComparator;
    }

    protected void setWeightComparator(Comparator<? super W> weightComparator) {
        this.weightComparator = weightComparator;
    }

}
