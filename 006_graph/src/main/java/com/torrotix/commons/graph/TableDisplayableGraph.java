package com.torrotix.commons.graph;

import com.torrotix.commons.util.ObjectUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 *  TableDisplayableGraph - A graph that calculates the depth, width and order of its vertices
 *  so that it can be laid out as a table.
 *
 */
public class TableDisplayableGraph<E>
extends Graph<E>
implements Serializable, Cloneable {

    /*==========================================================================*
     * CONSTANTS
     *==========================================================================*/

    /**
     * The serial version UID of this class. Needed for serialization.
     */
    private static final long serialVersionUID = 1L;

    private static final Logger log =
        Logger.getLogger(TableDisplayableGraph.class.getName());

    /*==========================================================================*
     * FIELDS
     *==========================================================================*/

        // This field is used to prevent this class from caching vertex spacing information when it
        // shouldn't be used.  The calculateVertexSpacing() method is responsible for setting
        // this value to true.
        private boolean spacingHasBeenCalculated = false;


    /*==========================================================================*
     * CONSTRUCTORS
     *==========================================================================*/

    /**
     * Creates a new empty graph.
     */
    public TableDisplayableGraph() {
        super();
    }


    /**
     * Creates a new empty graph.
     *
     * @param allowMultipleInheritance allow multiple inheritance when true.
     */
    public TableDisplayableGraph(boolean allowMultipleInheritance) {
        super(allowMultipleInheritance);
    }

    /**
     * The cast assumes super.duplicate() returns an instance of this class, and any other
     * Graph makes it throw ClassCastException. The spacing flag is copied as is, so the copy
     * treats its vertex spacing as current until a change clears it.
     */
    @Override
    public TableDisplayableGraph<E> duplicate() {
        if (log.isTraceEnabled()) {
            log.trace("Begin duplicate");
            }

            TableDisplayableGraph<E> result;
            try {
            result =
                (TableDisplayableGraph<E>) super.duplicate();
            result.spacingHasBeenCalculated = this.spacingHasBeenCalculated;
            } finally {
            if (log.isTraceEnabled()) {
                log.trace("End duplicate");
                }
            }

            return result;
    }

    /*==========================================================================*
     * PUBLIC METHODS
     *==========================================================================*/

    /**
     * Creates a new vertex.
     *
     * @param data the data to store in the vertex.
     */
    @Override
    public Vertex<E> createVertex(E data) {
        // Spacing is cleared before every structural change so that the next read recalculates it.
        // It is cleared even when the change then throws, which only costs an extra recalculation.
        this.clearVertexSpacing();
        return super.createVertex(data);
    }


    /**
     * Removes the vertex that contains the given data.
     *
     * @param data the vertex to be removed.
     * @param cascade cause a cascading deletion when true
     * @return true when a vertex is removed.
     */
    @Override
    public boolean removeVertex(E data, boolean cascade) {
        // Clearing runs while the vertex is still in the vertex set, so the removed vertex, and
        // any vertices removed by cascade, are reset too.
        this.clearVertexSpacing();
        return super.removeVertex(data, cascade);
    }


    /**
     * Removes the given vertex.
     *
     * @param vertex the vertex to be removed.
     * @param cascade cause a cascading deletion when true
     * @return true when a vertex is removed.
     */
    @Override
    public boolean removeVertex(Vertex<E> vertex, boolean cascade) {
        this.clearVertexSpacing();
        return super.removeVertex(vertex, cascade);
    }


    /**
     * Adds an arc from the Vertex that contains the first data object and to the Vertex that
     * contains the second data object.  Convenience method.
     *
     * @param fromData Vertex that represents the starting vertex of the arc.
     * @param toData Vertex that represents the ending vertex of the arc.
     *
     * @exception IllegalArgumentException if either Vertex is not in this Graph,
     *          or addition of this arc would cause a cycle in the Graph.
     * @exception NoSuchVertexException if either vertex to or from can not be found.
     */
    @Override
    public void addArc(E fromData, E toData) {
        this.clearVertexSpacing();
        super.addArc(fromData, toData);
    }


    /**
     * Adds an arc from one Vertex to another.
     *
     * @param from Vertex that represents the starting vertex of the arc.
     * @param to Vertex that represents the ending vertex of the arc.
     *
     * @exception IllegalArgumentException if either Vertex is not in this Graph,
     *          or addition of this arc would cause a cycle in the Graph.
     */
    @Override
    public void addArc(Vertex<E> from, Vertex<E> to) {
        this.clearVertexSpacing();
        super.addArc(from, to);
    }


    /**
     * Removes an arc between the two given Vertices.  Convenience method.
     *
     * @param fromData The start data object of the arc to remove.
     * @param toData The end data object of the arc to remove.
     *
     * @exception IllegalArgumentException if the Vertex fromData does not have an arc to
     *          the Vertex toData in this Graph.
     * @exception NoSuchVertexException if either vertex to or from can not be found.
     */
    @Override
    public void removeArc(E fromData, E toData) {
        this.clearVertexSpacing();
        super.removeArc(fromData, toData);
    }


    /**
     * Removes an arc between the two given Vertices.
     *
     * @param from The start Vertex of the arc to remove.
     * @param to The end Vertex of the arc to remove.
     *
     * @exception IllegalArgumentException if Vertex to is not connected to Vertex
     *          from in this Graph.
     */
    @Override
    public void removeArc(Vertex<E> from, Vertex<E> to) {
        this.clearVertexSpacing();
        super.removeArc(from, to);
    }


    /**
     * This is the sum of the source widths, in the same relative units that calculateVertexWidth
     * reduces by their gcd. An empty graph gives 0.
     */
    public int getWidth() {
        if (!spacingHasBeenCalculated) {
                this.calculateVertexSpacing();
        }
        int width = 0;
        for (Vertex<E> v : this.sourceList) {
            width += v.getWidth();
        }

        return width;
    }


    /**
     * Depths are 1-based, so 0 means no vertex has a calculated depth, which includes the empty
     * graph.
     */
    public int getMaxDepth() {
        if (!spacingHasBeenCalculated) {
                this.calculateVertexSpacing();
        }
        int maxDepth = 0;
        for (Vertex<E> v : this.vertexSet) {
            maxDepth = Math.max(maxDepth, v.getDepth());
        }

        return maxDepth;
    }


    /**
     * @return a list of all vertices ordered by depth, where depth 1 is the first element in the list.
     */
    public List<List<Vertex<E>>> getVerticesByDepth() {
        // Element d-1 holds the vertices at depth d. An empty graph yields an empty list.
        this.calculateVertexSpacing();
        int depth = this.getMaxDepth();
        List<List<Vertex<E>>> list = new ArrayList<List<Vertex<E>>>(depth);
        for (int d = 1; d <= depth; d++) {
                list.add(this.getVerticesAtDepth(d));
        }

        return list;
    }


    /**
     * @param depth the depth to inspect
     * @return the list of Vertex items at the given depth.  The depth parameter corresponds
     *  so that depth == 1 would return the first list in the List.
     */
    public List<Vertex<E>> getVerticesAtDepth(int depth) {
        // Vertices at the given depth are collected by walking down from the sources. The walk
        // stops at any vertex deeper than the target, because depth only grows along arcs. A depth
        // with no vertices gives an empty list.
        this.calculateVertexSpacing();

            // The LinkedHashSet drops vertices that are reached by more than one path.
            LinkedHashSet<Vertex<E>> localVertexSet = new LinkedHashSet<Vertex<E>>();

                for (Vertex<E> v : this.sourceList) {
                        if (v.getDepth() == depth) {
                                localVertexSet.add(v);
                        }
                        else if (v.getDepth() < depth) {
                                this.getVerticesAtDepth(depth, localVertexSet, v);
                        }
                }

            // Sorting by order gives the left-to-right sequence within the level. Orders are meant
            // to be unique per depth. On a clash the later vertex replaces the earlier one, and
            // the earlier one is then missing from the result.
            SortedMap<Integer, Vertex<E>> vertexMap = new TreeMap<Integer, Vertex<E>>();
            for (Vertex<E> v : localVertexSet) {
                    Integer order = Integer.valueOf(v.getOrder());
                    Vertex<E> oldValue = vertexMap.put(order, v);
                    if (oldValue != null) {
                            log.error("Two vertices at the same depth='" +
                                    depth + "', have the same order!");
                    }
            }

            return new ArrayList<Vertex<E>>(vertexMap.values());
    }


    /**
     * This recursive step adds the children of vertex that sit exactly at depth, and it only
     * descends into children that are still above that depth. A shared descendant is visited once
     * per path that reaches it.
     */
    private void getVerticesAtDepth(int depth,
            LinkedHashSet<Vertex<E>> vertexSet, Vertex<E> vertex) {

            Vertex<E>[] childArray = vertex.getOutgoingArcsVertexArray();
            Vertex<E> childVertex;
            int childDepth;
            for (int i = 0; i < childArray.length; i++) {
                    childVertex = childArray[i];

                    childDepth = childVertex.getDepth();
                    if (childDepth == depth) {
                            vertexSet.add(childVertex);
                    } else if (childDepth < depth) {
                            this.getVerticesAtDepth(depth, vertexSet, childVertex);
                    }
            }
    }


    /**
     * This method calculates the width, depth, and order of all the vertices within the graph.
     */
    public void calculateVertexSpacing() {
        // The steps run in a fixed order. Depths come first because the maximum depth feeds
        // getHeight for childless vertices. Widths come next, and orders last, since ordering
        // throws when a depth is unknown.
        if (!spacingHasBeenCalculated) {
                this.clearVertexSpacing();

                this.calculateVertexHeight();
                // The flag is set before getMaxDepth below. That method calls back into this one
                // while the flag is false, which would otherwise recurse without end.
                this.spacingHasBeenCalculated = true;

                int maxDepth = this.getMaxDepth();
                for (Vertex<E> v : this.vertexSet) {
                        v.setMaxDepthOfGraph(maxDepth);
                }


                this.calculateVertexWidth();
                this.calculateVertexOrder();
        }
    }


    /**
     * This only acts on a calculated graph, so repeated changes before the next read cost nothing.
     */
    private void clearVertexSpacing() {
        if (spacingHasBeenCalculated) {
            if (this.vertexSet != null) {
                        for (Vertex<E> v : this.vertexSet) {
                                v.resetSpacing();
                        }
                }

                this.spacingHasBeenCalculated = false;
        }
    }

    /**
     * Returns every vertex reachable from parent, not counting parent itself. The HashSet absorbs
     * vertices that are reached along several paths.
     */
    private Set<Vertex<E>> getChildSet(Vertex<E> parent) {
        Set<Vertex<E>> result = new HashSet<Vertex<E>>();

        Vertex<E>[] children = parent.getOutgoingArcsVertexArray();
        for (int i = 0; i < children.length; i++) {
            result.add(children[i]);
            result.addAll(this.getChildSet(children[i]));
        }

        return result;
    }


    /**
     * Counts arc steps from v down to the first child that lies in descendentSet, where 1 means an
     * immediate child of v is in the set. Returns Integer.MAX_VALUE when no descendant of v is in
     * the set. For example, with the set {X}, B→X gives 1 and B→Y→X gives 2.
     */
    private int computeShortestDistanceToSharedDescendent(Set<Vertex<E>> descendentSet, Vertex<E> v, int distance) {
        if (v.getOutgoingArcCount() == 0) {
            return Integer.MAX_VALUE;
        }

        Vertex<E>[] children = v.getOutgoingArcsVertexArray();
        for (int i = 0; i < children.length; i++) {
            if (descendentSet.contains(children[i])) {
                return distance;
            }
        }

        int minDistance = Integer.MAX_VALUE;
        for (int i = 0; i < children.length; i++) {
            int d = this.computeShortestDistanceToSharedDescendent(descendentSet, children[i], distance + 1);
            if (d < minDistance) {
                minDistance = d;
            }
        }

        return minDistance;
    }


    /**
     * This is not symmetric: it measures how far below "to" the descendants of "from" are met. A
     * "from" with no children shares nothing, so the result is Integer.MAX_VALUE.
     */
    private int computeShortestDistanceToSharedDescendent(Vertex<E> from, Vertex<E> to) {
        if (from.getOutgoingArcCount() == 0) {
            return Integer.MAX_VALUE;
        }

        Set<Vertex<E>> childSet = this.getChildSet(from);

        return this.computeShortestDistanceToSharedDescendent(childSet, to, 1);
    }


    /**
     * Sorts vertexList in place and assigns consecutive orders starting at order. The caller's
     * list is reordered, and for the sources that list is the graph's own sourceList.
     */
    private void orderByNearestDescendent(List<Vertex<E>> vertexList, int order) {
        // order all vertexes by data, so there isn't any unnecessary movement in the layout
        Collections.sort(vertexList, new Comparator<Vertex<E>>() {
            // Vertices whose data are not both Comparable compare as equal. Collections.sort is
            // stable, so such vertices keep their incoming relative order.
            public int compare(Vertex<E> o1, Vertex<E> o2) {
                E first = o1.getData();
                E second = o2.getData();
                if (Comparable.class.isInstance(first) && Comparable.class.isInstance(second)) {
                    return ObjectUtil.compare((Comparable) first, (Comparable) second);
                }
                else {
                    return 0;
                }
            }
        });

        // find the vertices closest to the last vertex that was ordered
        for (int i = 0; i < vertexList.size(); i++) {
            // This is a greedy chain: each position takes the remaining vertex nearest to the one
            // just placed. The strict < keeps the earliest candidate on ties, so the data sort
            // decides between equals. When nothing shares a descendant, every distance is
            // Integer.MAX_VALUE and no swap happens.
            if (i != 0) {
                int closestSibling = -1;
                int shortestDistance = Integer.MAX_VALUE;
                for (int j = i; j < vertexList.size(); j++) {
                    // Taking the larger of the two directions makes the measure symmetric. Two
                    // vertices count as close only when each reaches the other's descendants
                    // quickly.
                    int distance = Math.max(
                                this.computeShortestDistanceToSharedDescendent(vertexList.get(i - 1), vertexList.get(j)),
                                        this.computeShortestDistanceToSharedDescendent(vertexList.get(j), vertexList.get(i - 1)));
                    if (distance < shortestDistance) {
                        closestSibling = j;
                        shortestDistance = distance;
                    }
                }

                if (closestSibling >= 0) {
                    Collections.swap(vertexList, i, closestSibling);
                }
            }
            vertexList.get(i).setOrder(order++);
        }
    }


    /**
     * Orders restart at 0 on every level, so an order is only a position within its own depth.
     */
    private void calculateVertexOrder() {
        // order all the items at the source of the graph
        this.orderByNearestDescendent(this.sourceList, 0);

        // Each pass takes the unordered vertices whose parents are all ordered. A vertex's depth
        // is one more than its deepest parent, so that set is exactly the next depth level. A
        // parentless vertex missing from sourceList has an unknown depth and makes this call
        // throw.
        List<Vertex<E>> calculableVertexList = this.getVerticesWhoseOrderIsCalculable();
        while (calculableVertexList.size() > 0) {
            // Children are grouped by their leftmost parent, and TreeMap iteration then places the
            // groups left to right in parent order.
            SortedMap<Integer, Set<Vertex<E>>> vertexGroupMap = new TreeMap<Integer, Set<Vertex<E>>>();
            for (Vertex<E> vertex : calculableVertexList) {
                Integer minParent = Integer.valueOf(vertex.getMinimumParentOrder());
                Set<Vertex<E>> vertexGroup = vertexGroupMap.get(minParent);
                if (vertexGroup == null) {
                    vertexGroup = new HashSet<Vertex<E>>();
                    vertexGroupMap.put(minParent, vertexGroup);
                }
                vertexGroup.add(vertex);
            }

            int order = 0;
            for (Map.Entry<Integer, Set<Vertex<E>>> vertexGroupEntry : vertexGroupMap.entrySet()) {
                Integer key = vertexGroupEntry.getKey();
                Set<Vertex<E>> vertexGroup = vertexGroupEntry.getValue();

                // The siblings are all vertices in every group to the left or right of this one,
                // not only the adjacent groups.
                Set<Vertex<E>> leftSiblings = new HashSet<Vertex<E>>();
                Set<Vertex<E>> rightSiblings = new HashSet<Vertex<E>>();
                for (Map.Entry<Integer, Set<Vertex<E>>> entry : vertexGroupMap.entrySet()) {
                    Integer aKey = entry.getKey();
                    if (aKey.intValue() < key.intValue()) {
                        leftSiblings.addAll(entry.getValue());
                    } else if (aKey.intValue() > key.intValue()) {
                        rightSiblings.addAll(entry.getValue());
                    }
                }

                List<Vertex<E>> leftSideSubGroup = new ArrayList<Vertex<E>>();
                List<Vertex<E>> rightSideSubGroup = new ArrayList<Vertex<E>>();
                // Each vertex joins the side whose siblings it shares a descendant with soonest.
                // The distance is measured one way, from this vertex's descendants down each
                // sibling. Ties, including no shared descendant on either side, go to the right
                // subgroup.
                for (Vertex<E> vertex : vertexGroup) {
                    int leftDistance = Integer.MAX_VALUE;
                    for (Vertex<E> leftSibling : leftSiblings) {
                        int d = this.computeShortestDistanceToSharedDescendent(vertex, leftSibling);
                        if (d < leftDistance) {
                            leftDistance = d;
                        }
                    }

                    int rightDistance = Integer.MAX_VALUE;
                    for (Vertex<E> rightSibling : rightSiblings) {
                        int d = this.computeShortestDistanceToSharedDescendent(vertex, rightSibling);
                        if (d < rightDistance) {
                            rightDistance = d;
                        }
                    }

                    if (leftDistance < rightDistance) {
                        leftSideSubGroup.add(vertex);
                    } else {
                        rightSideSubGroup.add(vertex);
                    }
                }

                // The left subgroup takes the lower orders so that it sits beside the groups on
                // its left. The order advances by each subgroup's size to keep the numbers
                // consecutive.
                this.orderByNearestDescendent(leftSideSubGroup, order);
                order += leftSideSubGroup.size();

                this.orderByNearestDescendent(rightSideSubGroup, order);
                order += rightSideSubGroup.size();
            }

            calculableVertexList = this.getVerticesWhoseOrderIsCalculable();
        }
    }


    /**
     * setDepth propagates downward and only ever raises a depth, so every reachable vertex ends at
     * 1 plus its longest path from a source. For A→B, A→C, C→B, vertex B ends at depth 3, not 2.
     */
    private void calculateVertexHeight() {
        for (Vertex<E> vertex : this.sourceList) {
            vertex.setDepth(1);
        }
    }


    /**
     * This method calculates how wide each vertex in the graph is.
     * The widths are solved numerically, level by level, starting from the sources of the graph.
     */
    protected void calculateVertexWidth() {
        // Widths are relative integers. A child with a single parent gets that parent's width
        // split evenly among the parent's single-parent children. A joining vertex gets the sum of
        // its parents' widths.
        List<Vertex<E>> assignedVertexList = new ArrayList<Vertex<E>>(this.vertexSet.size());

        // assign all the terminal sources a width of one
        for (Vertex<E> vertex : this.sourceList) {
            vertex.setWidth(1L);
            assignedVertexList.add(vertex);
        }

        List<Vertex<E>> calculableVertexList = this.getVerticesWhoseWidthIsCalculable();
        while (calculableVertexList.size() > 0) {
            // assign all terminal destinations
            for (Vertex<E> vertex : calculableVertexList) {
                // Joining vertices are summed before any scaling in this pass. They are in
                // assignedVertexList, so they are then scaled together with their parents and the
                // sum stays correct.
                if (vertex.getIncomingArcCount() > 1) {
                    int width = 0;
                    Vertex<E>[] incomingVertices = vertex.getIncomingArcsVertexArray();
                    for (int i = 0; i < incomingVertices.length; i++) {
                        width += incomingVertices[i].getWidth();
                    }
                    vertex.setWidth(width);
                    assignedVertexList.add(vertex);
                }
            }
            // Only vertices with at most one parent are left after this.
            calculableVertexList.removeAll(assignedVertexList);

            if (calculableVertexList.size() > 0) {
                // group all the vertices that have a single parent by that parent
                Map<Vertex<E>, Set<Vertex<E>>> vertexGroupMap = new HashMap<Vertex<E>, Set<Vertex<E>>>();
                for (Vertex<E> vertex : calculableVertexList) {
                    Vertex<E>[] incomingArray = vertex.getIncomingArcsVertexArray();
                    if (incomingArray.length == 1) {
                        Vertex<E> parent = incomingArray[0];
                        Set<Vertex<E>> childSet = vertexGroupMap.get(parent);
                        if (childSet == null) {
                            childSet = new HashSet<Vertex<E>>();
                            vertexGroupMap.put(parent, childSet);
                        }
                        childSet.add(vertex);
                    }
                }

                // we assume that if we find the size of each group we know what the width of each child is in its group
                long[] groupSizeArray = new long[vertexGroupMap.size()];
                int groupIndex = 0;
                for (Map.Entry<Vertex<E>, Set<Vertex<E>>> entry : vertexGroupMap.entrySet()) {
                    Set<Vertex<E>> childSet = entry.getValue();
                    groupSizeArray[groupIndex++] = childSet.size();
                }

                // compute the lcm of all these group sizes, so we can safety divide everything from this group
                // by the values of this lcm, without producing rounding errors
                long lcm = groupSizeArray[0];
                for (int i = 1; i < groupSizeArray.length; i++) {
                    lcm = EuclideanAlgorithm.lcm(lcm, groupSizeArray[i]);
                }

                // compute how wide each vertex should be in each group
                for (Map.Entry<Vertex<E>, Set<Vertex<E>>> entry : vertexGroupMap.entrySet()) {
                    Vertex<E> parent = entry.getKey();
                    Set<Vertex<E>> childSet = entry.getValue();

                    // One scaling by lcm makes every assigned width a multiple of it, so this
                    // triggers at most once per pass. Children assigned earlier in the same pass
                    // are scaled too, which keeps all ratios. Example: a source of width 1 with
                    // three children becomes 3, and each child gets 1.
                    if (parent.getWidth() % lcm != 0) {
                        // an increase to a multiple of the lcm, prevents rounding errors when the group
                        // has an size that is a multiple of lcm
                        for (Vertex<E> vertex : assignedVertexList) {
                            vertex.setWidth(vertex.getWidth() * lcm);
                        }
                    }

                    // The division is exact, because the parent width is now a multiple of lcm and
                    // lcm is a multiple of the group size.
                    long childWidth = parent.getWidth() / childSet.size();

                    for (Vertex<E> child : childSet) {
                        child.setWidth(childWidth);
                        assignedVertexList.add(child);
                    }
                }
            }

            calculableVertexList = this.getVerticesWhoseWidthIsCalculable();
        }

        // reduce all the width values by their greatest common divisor
        Set<Long> widthSet = new HashSet<Long>();
        // This divides out the common factor left by scaling, so widths become the smallest
        // integers with the same ratios: {4, 2, 2} becomes {2, 1, 1}. An empty graph skips it.
        if (assignedVertexList.size() > 0) {
            for (Vertex<E> vertex : assignedVertexList) {
                widthSet.add(vertex.getWidth());
            }
            Long[] widthArray = new Long[widthSet.size()];
            widthSet.toArray(widthArray);

            long gcd = widthArray[0];
            for (int i = 1; i < widthArray.length; i++) {
                gcd = EuclideanAlgorithm.gcd(gcd, widthArray[i]);
            }

            if (gcd > 1) {
                for (Vertex<E> vertex : assignedVertexList) {
                    vertex.setWidth(vertex.getWidth() / gcd);
                }
            }
        }
    }


    /**
     * Sources are excluded because they already hold width 1. A vertex with no parents counts as
     * having all parent widths known.
     */
    private List<Vertex<E>> getVerticesWhoseWidthIsCalculable() {
        List<Vertex<E>> result = new ArrayList<Vertex<E>>();
        for (Vertex<E> vertex : this.vertexSet) {
            if (vertex.getWidth() == Vertex.UNKNOWN && vertex.isParentWidthKnown()) {
                result.add(vertex);
            }
        }

        return result;
    }


    /**
     * Each pass must cover a single depth, because orders restart per level. This throws rather
     * than mixing levels.
     */
    private List<Vertex<E>> getVerticesWhoseOrderIsCalculable() {
        int depth = Vertex.UNKNOWN;

        List<Vertex<E>> result = new ArrayList<Vertex<E>>();
        for (Vertex<E> vertex : this.vertexSet) {
            if (vertex.getOrder() == Vertex.UNKNOWN && vertex.isParentOrderKnown()) {
                // An unknown depth means the depth pass never reached this vertex from a source.
                if (vertex.getDepth() == Vertex.UNKNOWN) {
                    RuntimeException e = new RuntimeException(
                            "The depth of a vertex must be known in order to calculate its order.");
                    log.error(e.getMessage(), e);
                    throw e;
                }

                if (depth == Vertex.UNKNOWN) {
                    depth = vertex.getDepth();
                } else if (depth != vertex.getDepth()) {
                    RuntimeException e = new RuntimeException(
                            "This method should only return vertices at the same depth!");
                    log.error(e.getMessage(), e);
                    throw e;
                }

                result.add(vertex);
            }
        }

        return result;
    }

}
