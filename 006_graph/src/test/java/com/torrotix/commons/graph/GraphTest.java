/*
 * Tests Graph as a directed acyclic graph of string values built from "X>Y" arc strings. It covers
 * refused cycles and duplicate vertices, sources and sinks, ordering by depth, cascading and
 * non-cascading vertex removal, and the gcd and lcm helpers of EuclideanAlgorithm.
 */
package com.torrotix.commons.graph;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class GraphTest {

    /**
     * Each arc string is split at '>' into tail and head. Vertices are created on first sight, so
     * a shared value gets one vertex; for example, "V>A", "A>C" gives three vertices and two arcs.
     */
    private static Graph<String> graph(String... arcs) {
        Graph<String> g = new Graph<String>();
        for (String arc : arcs) {
            String[] ends = arc.split(">");
            for (String end : ends) {
                if (!g.contains(end)) {
                    g.createVertex(end);
                }
            }
            g.addArc(ends[0], ends[1]);
        }
        return g;
    }

    private static Object[] data(Vertex<String>[] vertices) {
        Object[] result = new Object[vertices.length];
        for (int i = 0; i < vertices.length; i++) {
            result[i] = vertices[i].getData();
        }
        return result;
    }

    @Test
    public void dagRefusesCyclesAndOrdersDataByDepth() {
        Graph<String> g = graph("V>A", "V>C", "A>C");
        try {
            // C is reachable from V, so an arc from C to V would close a cycle and must throw
            // IllegalArgumentException.
            g.addArc("C", "V");
            fail("cycle accepted");
        }
        catch (IllegalArgumentException expected) {
        }
        try {
            // Each value has one vertex, so creating A again throws IllegalStateException.
            g.createVertex("A");
            fail("second vertex for one value");
        }
        catch (IllegalStateException expected) {
        }
        // The refused arc left nothing behind, so the three arcs remain.
        assertEquals(3, g.getArcSet().size());
        assertArrayEquals(new Object[] {"V"}, data(g.getSourceVertexArray()));
        assertArrayEquals(new Object[] {"C"}, data(g.getSinkVertexArray()));
        List<String> ordered = new ArrayList<String>();
        g.addOrderedDataToList(ordered);
        // C comes after A, not just after V, because it is also reached through A.
        assertEquals("[V, A, C]", ordered.toString());

        // depths are computed again once the graph has changed
        g.createVertex("X");
        g.addArc("C", "X");
        ordered.clear();
        g.addOrderedDataToList(ordered);
        assertEquals("[V, A, C, X]", ordered.toString());
    }

    @Test
    public void cascadeRemovesADescendantReachedTwiceOnce() {
        Graph<String> g = graph("P>V", "V>A", "V>C", "A>C");
        // The cascade removes V, A and C, and C is removed once although it is reached both
        // directly and through A. That leaves P alone as both source and sink.
        assertTrue(g.removeVertex("V", true));
        assertEquals(1, g.getVertexCount());
        assertArrayEquals(new Object[] {"P"}, data(g.getSourceVertexArray()));
        assertArrayEquals(new Object[] {"P"}, data(g.getSinkVertexArray()));
        try {
            // Removing a vertex that is already gone throws IllegalStateException.
            g.removeVertex("V", true);
            fail("removed twice");
        }
        catch (IllegalStateException expected) {
        }
    }

    @Test
    public void removalWithoutCascadeLinksParentsToChildren() {
        Graph<String> g = graph("P>V", "V>C", "Q>C");
        // Without a cascade, V's parent P is linked to V's child C, so C has two parents and the
        // sources are P and Q.
        g.removeVertex("V", false);
        assertFalse(g.contains("V"));
        assertTrue(g.getVertex("P").isImmediateChild(g.getVertex("C")));
        assertEquals(2, g.getSourceVertexCount());
        assertArrayEquals(new Object[] {"C"}, data(g.getSinkVertexArray()));
        g.removeArc("P", "C");
        // Dropping the arc from P to C makes P a sink too, giving two sinks.
        assertEquals(2, g.getSinkVertexCount());
    }

    @Test
    public void euclideanGcdAndLcm() {
        assertEquals(6, EuclideanAlgorithm.gcd(12, 18));
        // A single zero is accepted: gcd(0, 5) is 5.
        assertEquals(5L, EuclideanAlgorithm.gcd(0L, 5L));
        assertEquals(12, EuclideanAlgorithm.lcm(4, 6));
        assertEquals(12L, EuclideanAlgorithm.lcm(6L, 4L));
        // lcm with one zero argument is 0 rather than an error.
        assertEquals(0, EuclideanAlgorithm.lcm(0, 7));
        // Negative arguments and a pair of zeros are rejected with IllegalArgumentException.
        for (int[] bad : new int[][] {{-2, 4}, {0, 0}}) {
            try {
                EuclideanAlgorithm.gcd(bad[0], bad[1]);
                fail("accepted " + bad[0] + ", " + bad[1]);
            }
            catch (IllegalArgumentException expected) {
            }
        }
    }
}
