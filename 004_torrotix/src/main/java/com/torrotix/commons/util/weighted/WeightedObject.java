package com.torrotix.commons.util.weighted;

import java.io.Serializable;

/**
 * An object, weighted by comparable weight of another described by an
 * {@link WeightFunction}.
 */
public class WeightedObject<W extends Comparable<W>, T>
            implements Comparable<WeightedObject<W, T>>, Serializable {
    /**
     * Static factory method that computes and wraps an object and it's weight
     * into an instance of <code>WeightedObject</code> using the given
     * <code>function</code>.
     *
     * @param object the object to weight and wrap; must not be null.
     * @param function a function that computes a weight value for an
     *        <code>object</code>; must not be null.
     *
     * @return a <code>WeightedObject</code> created using the given
     *         <code>object</code> and <code>function</code>; never null.
     */
    public static <W extends Comparable<W>, T> WeightedObject<W, T> weight(
                T object, WeightFunction<W, T> function) {
        // The function is called once here, so the weight is fixed when the object is wrapped.
        W weight = function.weight(object);
        return create(weight, object);
    }

    public static <W extends Comparable<W>, T> WeightedObject<W, T> create(
                W weight, T object) {
        return new WeightedObject<W, T>(weight, object);
    }

    /**
     * Serialization succeeds only when both the weight and the wrapped object are serializable
     * themselves.
     */
    private static final long serialVersionUID = 1L;

    private T object;
    private W weight;

    /**
     * Creates an instance of <code>WeightedObject</code> by wrapping the given
     * <code>object</code> and <code>weight</code> value.
     *
     * @param object the object to wrap; must not be null.
     * @param weight the object's weight; must not be null.
     */
    public WeightedObject(W weight, T object) {
        super();

        // initialize this instance state.
        this.object = object;
        this.weight = weight;
    }

    public String toString() {
        return "(" + getWeight() + ", " + getObject() + ")";
    }

    /**
     * Orders by weight alone; the wrapped object plays no part, so distinct objects of equal
     * weight compare as 0. A null weight on either side throws NullPointerException here.
     */
    public int compareTo(WeightedObject<W, T> o) {
        return getWeight().compareTo(o.getWeight());
    }

    public W getWeight() {
        return weight;
    }

    protected void setWeight(W weight) {
        this.weight = weight;
    }

    public T getObject() {
        return object;
    }

    protected void setObject(T object) {
        this.object = object;
    }

}
