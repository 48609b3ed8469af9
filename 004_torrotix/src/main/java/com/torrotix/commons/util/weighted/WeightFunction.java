package com.torrotix.commons.util.weighted;

/**
 * Computes the weight of an object, by which {@link Weighted} sorts it.
 *
 * @param <W> The type of weight calculated by the function.
 * @param <T> The type of object weighted.
 */
public interface WeightFunction<W extends Comparable<W>, T> {

    W weight(T object);
}
