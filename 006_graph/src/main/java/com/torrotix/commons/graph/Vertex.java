package com.torrotix.commons.graph;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 *  Vertex - Represents a single Vertex in a Graph.
 *
 */
public class Vertex<E>
implements Serializable {

    /*==========================================================================*
     * CONSTANTS
     *==========================================================================*/

    /**
     * The serial version UID of this class. Needed for serialization.
     */
    private static final long serialVersionUID = 1L;

    private static final Logger log =
        Logger.getLogger(Vertex.class.getName());

    /**
     * This marks a depth, width, height or order as not yet calculated. Calculated depths start at
     * 1 and orders at 0, so they never equal -1.
     */
    public static final int UNKNOWN = -1;

    // the default height of a vertex is one, which means that it is connected directly to something
    // on the layer above it, and to something on the layer below it.  If a block
    // feeds directly into something 2 layers below it, the block would have a height of two.
    private static final int DEFAULT_HEIGHT = 1;

    /*==========================================================================*
     * FIELDS
     *==========================================================================*/

    // this contains all the immediate ancestors
    private List<Vertex<E>> incomingSet = new ArrayList<Vertex<E>>();

    // this contains all the immediate children
    private List<Vertex<E>> outgoingSet = new ArrayList<Vertex<E>>();

    private E data = null;

    private boolean allowMultipleInheritance = false;

    // depth is the 1 based vertical index of this vertex
    private int depth = UNKNOWN;

    // this is the maxDepth value from the graph this vertex belongs to (this has a default value)
    private int maxDepthOfGraph = UNKNOWN;

    // width defines how much horizontal area this vertex consumes
    // this is used to layout the graph
    private long width = UNKNOWN;

    // height is how many blocks the arcs span to connect the vertex
    private int height = UNKNOWN;

    // order defines the vertex order in the set of vertices in this depth level
    private int order = UNKNOWN;


    /*==========================================================================*
     * CONSTRUCTORS
     *==========================================================================*/

    /**
     * Creates a new Vertex that contains the Object/data.  Will not allow multiple inheritance.
     *
     * @param data The Object/data that this Vertex will contain.
     */
    protected Vertex(E data) {
        this(data, false);
    }


    /**
     * Creates a new Vertex that contains the Object/data, and if multiple inheritance should be
     * allowed.
     *
     * @param data The Object/data that this Vertex will contain.
     * @param allowMultipleInheritance allow multiple inheritance when true.
     */
    protected Vertex(E data, boolean allowMultipleInheritance) {
        this.data = data;
        this.allowMultipleInheritance = allowMultipleInheritance;
    }


    /*==========================================================================*
     * CLASS PROPERTY METHODS
     *==========================================================================*/

    /**
     * Returns the Object/Data associated with this Vertex.
     *
     * @return The Object/Data associated with this Vertex.
     */
    public E getData() {
        return this.data;
    }


    /**
     * Allows you to set the Object/Data associated with this Vertex.
     *
     * @param data the Object/Data to set.
     */
    void setData(E data) {
        this.data = data;
    }


    /*==========================================================================*
     * PUBLIC METHODS
     *==========================================================================*/

    /**
     * Allows you to add Arc between this Vertex and another Vertex.
     *
     * @param to The other Vertex to add an Arc to.
     */
    public void addArcTo(Vertex<E> to) {
        // An arc that already exists is ignored without error. Membership checks on these lists
        // are linear and use equals.
        if (!this.isImmediateChild(to)) {
            // verify that adding this child wouldn't cause a loop in the graph
            if (this.isAncestor(to)) {
                throw new IllegalArgumentException("Destination Vertex " + to.getData()
                    + " is an ancestor of " + this.getData() + ".");
            }

            // This is checked separately because isAncestor only follows incoming arcs and never
            // reports this vertex itself.
            if (this.equals(to)) {
                throw new IllegalArgumentException("Destination Vertex " + to.getData()
                        + " is this vertex.");
            }

            // Without multiple inheritance, no arc may be added to a vertex this one already
            // reaches indirectly. The direct case was already handled above.
            if (!this.allowMultipleInheritance) {
                if (this.isChild(to)) {
                    throw new IllegalArgumentException("Destination Vertex " + to.getData()
                            + " is a child of " + this.getData() + ".");
                }
            }

            // Both sides are updated so that this vertex's outgoingSet and the target's
            // incomingSet always mirror each other, which walks in both directions depend on.
            this.outgoingSet.add(to);
            to.addArcFrom(this);
        }
    }


    /**
     * Allows you to remove an Arc between this Vertex and another Vertex.
     *
     * @param to The Vertex to remove an Arc to.
     */
    public void removeArcTo(Vertex<E> to) {
        // Removing an arc that does not exist throws, unlike adding one that already exists.
        if (!this.isImmediateChild(to)) {
            throw new IllegalArgumentException("Destination Vertex is not a child.");
        }

        this.outgoingSet.remove(to);
        to.removeArcFrom(this);
    }


    /**
     * Returns a Vertex array containing all of the immediate incoming Vertices of the graph.
     *
     * @return a Vertex array containing all of the immediate incoming Vertices of the graph.
     */
    public Vertex<E>[] getIncomingArcsVertexArray() {
        // A new array is built on each call, so callers may change it without touching the
        // vertex's lists.
        Vertex<E>[] result = new Vertex[this.incomingSet.size()];
        this.incomingSet.toArray(result);
        return result;
    }


    /**
     * Gets the number of incoming arcs for this Vertex.
     *
     * @return The number of incoming arcs for this Vertex.
     */
    public int getIncomingArcCount() {
        return this.incomingSet.size();
    }


    /**
     * A vertex is considered joining when there are multiple incoming arcs.
     *
     * @return true when there are more than one incoming arc to this vertex.
     */
    public boolean isJoining() {
        return this.getIncomingArcCount() > 1;
    }


    /**
     * Returns a Vertex array containing all of the immediate outgoing Vertices of the graph.
     *
     * @return a Vertex array containing all of the immediate outgoing Vertices of the graph.
     */
    public Vertex<E>[] getOutgoingArcsVertexArray() {
        // This builds a fresh copy in the same way as the incoming array.
        Vertex<E>[] result = new Vertex[this.outgoingSet.size()];
        this.outgoingSet.toArray(result);
        return result;
    }


    /**
     * Gets the number of outgoing arcs for this Vertex.
     *
     * @return The number of outgoing arcs for this Vertex.
     */
    public int getOutgoingArcCount() {
        return this.outgoingSet.size();
    }


    /**
     * A vertex is considered splitting when there are multiple outgoing arcs.
     *
     * @return true when there are more than one outgoing arc from this vertex.
     */
    public boolean isSplitting() {
        return this.getOutgoingArcCount() > 1;
    }


    /**
     * @return true when this vertex has any ancestor.
     */
    public boolean hasAncestor() {
        return incomingSet.isEmpty() == false;
    }


    /**
     * @return true when this vertex has any child.
     */
    public boolean hasChild() {
        return outgoingSet.isEmpty() == false;
    }


    /**
     * @return the number of immediate ancestors for this vertex.
     */
    public int getImmediateAncestorCount() {
        return incomingSet.size();
    }


    /**
     * @return the number of immediate child vertices for this vertex.
     */
    public int getImmediateChildCount() {
        return outgoingSet.size();
    }


    /**
     * Indicates whether the given Vertex is an ancestor of this Vertex.  I.e. Is it an input of this vertex,
     * its incoming input's incoming input, and somehow through that chain be able to connect into
     * this Vertex.
     *
     * @param ancestor The (possible) ancestor Vertex.
     * @return true when the given Vertex is an ancestor.
     */
    public boolean isAncestor(Vertex<E> ancestor) {
        // Walks every incoming path with no visited set. It ends only because addArcTo rejects
        // cycles, and a shared ancestor is re-walked once per path.
        boolean result = false;

        // allows immediate parents to return true.
        if (!incomingSet.contains(ancestor)) {
            Vertex<E>[] inputArray = this.getIncomingArcsVertexArray();
            for (Vertex<E> element : inputArray) {
                if (element.isAncestor(ancestor)) {
                    result = true;
                    break;
                }
            }
        }
        else {
            result = true;
        }

        return result;
    }


    /**
     * Indicates whether the given Vertex is a child of this Vertex.  I.e. Is it an output of this vertex,
     * its outgoing output's outgoing output, and somehow through that chain be able to connect into
     * this Vertex.
     *
     * @param child The (possible) child Vertex.
     * @return true When the given Vertex is an child.
     */
    public boolean isChild(Vertex<E> child) {
        // This is the same unbounded walk as isAncestor, going downward.
        boolean result = false;

        // allows immediate children to return true.
        if (!this.isImmediateChild(child)) {
            Vertex<E>[] outputArray = this.getOutgoingArcsVertexArray();
            for (Vertex<E> element : outputArray) {
                if (element.isChild(child)) {
                    result = true;
                    break;
                }
            }
        }
        else {
            result = true;
        }

        return result;
    }


    /**
     * Indicates whether the given Vertex is an immediate child of this Vertex.  I.e. Is it listed
     * in the outputList that is immediately connected to this Vertex or not.
     *
     * @param child The (possible) child Vertex.
     * @return true when the given Vertex is an immediate child.
     */
    public boolean isImmediateChild(Vertex<E> child) {
        boolean result = false;

        if (outgoingSet.contains(child)) {
            result = true;
        }

        return result;
    }


    /**
     * Allows you to add an Arc to this from another Vertex.
     *
     * @param from The Vertex the Arc comes from.
     */
    private void addArcFrom(Vertex<E> from) {
        this.incomingSet.add(from);
    }


    /**
     * Allows you to remove an Arc to this from another Vertex.
     *
     * @param from The Vertex to remove the Arc from.
     */
    private void removeArcFrom(Vertex<E> from) {
        this.incomingSet.remove(from);
    }


    /**
     * Calculates the blocks that this vertex needs to be a self-contained graph.
     *
     * @return the blocks that this vertex needs to be a self-contained graph.
     */
    public int getVertexWidth() {
        // This structural width is independent of the width field set during layout. It is the
        // larger of the downward and upward spread, and never below 1.
        int vertexWidth = 1;
        if (this.hasChild()) {
            int childWidth = this.getChildWidth();
            if (childWidth > vertexWidth) {
                vertexWidth = childWidth;
            }
        }

        if (this.hasAncestor()) {
            int ancestorWidth = this.getAncestorWidth();
            if (ancestorWidth > vertexWidth) {
                vertexWidth = ancestorWidth;
            }
        }

        return vertexWidth;
    }


    /**
     * @return the width of this graph downwards.
     */
    protected int getChildWidth() {
        // Each extra child adds one, and each child adds its own spread beyond 1. Two leaf
        // children give 2. Two children with two leaves each give 1 + 1 + 1 + 1 = 4. A descendant
        // reached by several paths is counted once per path.
        int vertexWidth = 1;

        Vertex<E>[] childArray = this.getOutgoingArcsVertexArray();

                // there are at least childArray.length children on the next level
        if (childArray.length > 1) {
            vertexWidth += childArray.length - 1;
        }

        for (Vertex<E> element : childArray) {
            vertexWidth += element.getChildWidth() - 1;
        }

        return vertexWidth;
    }


    /**
     * @return the width of this graph upwards.
     */
    protected int getAncestorWidth() {
        // Mirrors getChildWidth over the incoming arcs.
        int vertexWidth = 1;

        Vertex<E>[] ancestorArray = this.getIncomingArcsVertexArray();

                // there are at least ancestorArray.length ancestors on the previous level
        if (ancestorArray.length > 1) {
            vertexWidth += ancestorArray.length - 1;
        }

        for (Vertex<E> element : ancestorArray) {
            vertexWidth += element.getAncestorWidth() - 1;
        }

        return vertexWidth;
    }


    public int getAncestorDepth() {
        // Returns the longest upward path, or 0 with no parents. For A→B→C, vertex C gives 2.
        int depth = 0;

        Vertex<E>[] inputArray = this.getIncomingArcsVertexArray();

        for (Vertex<E> element : inputArray) {
            int inputDepth = 1 + element.getAncestorDepth();

            if (inputDepth > depth) {
                depth = inputDepth;
            }
        }

        return depth;
    }


    public long getWidth() {
        return width;
    }


    protected void setWidth(long width) {
        this.width = width;
    }


    public int getOrder() {
        return this.order;
    }


    protected void setOrder(int order) {
        this.order = order;
    }


    /**
     * Signifies how many levels the arcs of this vertex span between its deepest parent and its children.
     * <br/>
     * i.e. having a height of one means all its connected vertices
     * are on the level directly adjacent to the vertex
     *
     * The height can't be found until the calculateVertexSpacing() method as been called.
     * @return the height of this vertex.
     */
    public int getHeight() {
        // The value is cached once computed, and resetSpacing clears it.
        if (height != UNKNOWN) {
            return height;
        }

        // The default is returned without caching, so a call made after the depth pass computes
        // the real value.
        if (this.getDepth() == UNKNOWN) {
            log.warn("The method vertex.getHeight() will not return useful information until "
                    + "the calculateVertexSpacing() method is first called on the graph!");
            return DEFAULT_HEIGHT;
        }

        // This stays 0 when there are no parents, so a source at depth 1 with children at depth 2
        // gets height 1.
        int maxParentDepth = 0;
        for (Vertex<E> parent : this.incomingSet) {
            maxParentDepth = Math.max(maxParentDepth, parent.getDepth());
        }

        int childDepth = maxParentDepth + DEFAULT_HEIGHT + 1;
        int lastChildDepth = UNKNOWN;

        // Only the last child's depth is used. Differing child depths are logged, not rejected.
        if (this.outgoingSet.size() > 0) {
            for (Vertex<E> child : this.outgoingSet) {
                childDepth = child.getDepth();

                if (lastChildDepth != UNKNOWN
                        && lastChildDepth != childDepth) {
                    log.warn("All of the direct children of a vertex should have the same depth.");
                }

                lastChildDepth = childDepth;
            }
        } else {
                    // if there are no children this vertex is part of the last layer, and has one
            // default height (to the terminal point)
            childDepth = maxDepthOfGraph + 1;
        }

        // Example: a deepest parent at depth 2 and children at depth 5 give 5 - 2 - 1 = 2.
        this.setHeight(childDepth - maxParentDepth  - 1);

        return this.height;
    }


    protected void setHeight(int height) {
        this.height = height;
    }


    public int getDepth() {
        return this.depth;
    }


    protected void setDepth(int depth) {
        // This only raises the depth, and pushes depth+1 to every child on each raise. Calls from
        // different parents therefore settle on the longest path, and the lack of cycles makes the
        // recursion end.
        if (this.depth < depth) {
            this.depth = depth;

            for (Vertex<E> child : this.outgoingSet) {
                child.setDepth(this.depth + 1);
            }
        }
    }


    /**
     * Marks the depth unknown, so that the next depth pass computes it again.
     */
    void resetDepth() {
        this.depth = UNKNOWN;
    }


    /**
     * Returns true when there are no parents.
     */
    protected boolean isParentWidthKnown() {
        for (Vertex<E> v : this.incomingSet) {
            if (v.getWidth() == Vertex.UNKNOWN) {
                return false;
            }
        }

        return true;
    }


    protected boolean isParentOrderKnown() {
        for (Vertex<E> v : this.incomingSet) {
            if (v.getOrder() == Vertex.UNKNOWN) {
                return false;
            }
        }

        return true;
    }


    protected int getMinimumParentOrder() {
        // UNKNOWN serves both as "unset" and as the result for a vertex without parents. The graph
        // only calls this once all parent orders are known, so a parent's own UNKNOWN never enters.
        int minParentOrder = UNKNOWN;
        for (Vertex<E> v : this.incomingSet) {
            if (minParentOrder == UNKNOWN) {
                minParentOrder = v.getOrder();
            } else if (v.getOrder() < minParentOrder) {
                minParentOrder = v.getOrder();
            }
        }

        return minParentOrder;
    }


    protected int getSumOfParentWidth() {
        int result = 0;
        for (Vertex<E> v : this.incomingSet) {
            result += v.getWidth();
        }

        return result;
    }


    /**
     * getHeight uses this value for vertices without children.
     */
    protected void setMaxDepthOfGraph(int maxDepthOfGraph) {
        this.maxDepthOfGraph = maxDepthOfGraph;
    }


        /**
         * Resets the depth, height, width and order of this vertex to unknown.
         */
        public void resetSpacing() {
                // maxDepthOfGraph is not reset here, because calculateVertexSpacing overwrites it
                // on every vertex.
                this.depth = Vertex.UNKNOWN;
                this.height = Vertex.UNKNOWN;
                this.width = Vertex.UNKNOWN;
                this.order = Vertex.UNKNOWN;
        }

}
