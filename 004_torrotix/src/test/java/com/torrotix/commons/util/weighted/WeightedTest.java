/*
 * Checks that Weighted sorts a list in place by the weight a WeightFunction gives each element,
 * optionally ordering the weights with a comparator. Elements of equal weight keep their order.
 */
package com.torrotix.commons.util.weighted;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class WeightedTest {

    /**
     * Weighs each string by its length.
     */
    private static final WeightFunction<Integer, String> LENGTH = new WeightFunction<Integer, String>() {
        public Integer weight(String s) {
            return s.length();
        }
    };

    /** The list is sorted in place by weight; equal weights keep their order. */
    @Test
    public void sortsByWeight() {
        List<String> list = new ArrayList<String>(Arrays.asList("ccc", "a", "bb", "x", "dddd"));
        new Weighted().sort(list, LENGTH);
        // "a" and "x" both weigh 1 and stay in their input order.
        assertEquals(Arrays.asList("a", "x", "bb", "ccc", "dddd"), list);
    }

    @Test
    public void sortsWeightsWithTheComparator() {
        List<String> list = new ArrayList<String>(Arrays.asList("bb", "a", "ccc", "x"));
        new Weighted().sort(list, LENGTH, Collections.<Integer>reverseOrder());
        // The comparator puts the longest first, and the tied "a" and "x" still keep their input
        // order.
        assertEquals(Arrays.asList("ccc", "bb", "a", "x"), list);
    }
}
