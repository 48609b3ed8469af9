/*
 * Sorts vertices by ascending depth, shallower first.
 */
package com.torrotix.commons.graph;

import java.util.Comparator;

public class VertexDepthComparator
implements Comparator<Vertex<?>> {

    @Override
    public int compare(Vertex<?> v1, Vertex<?> v2) {
        // An UNKNOWN depth (-1) sorts before any computed depth.
        return v1.getDepth() - v2.getDepth();
    }

}
