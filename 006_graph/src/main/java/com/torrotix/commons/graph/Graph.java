package com.torrotix.commons.graph;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Directed graph with exactly one vertex per data value, keeping lists of sources and sinks
 * current as vertices and arcs change.
 */
public class Graph<E>
implements Serializable, Cloneable {
    private static final Logger log = Logger.getLogger(Graph.class);
    
    private static final long serialVersionUID = -53535995287236706L;

    /**
     * Arc is built on demand by getArcSet; two arcs are equal when both endpoints are equal.
     */
    public static class Arc<E>
    implements Serializable {
        private static final long serialVersionUID = -1770027537718830019L;

        private Vertex<E> from;
        private Vertex<E> to;

        private int hashCode;

        public Arc(Vertex<E> from, Vertex<E> to) {
            this.setFrom(from);
            this.setTo(to);
            // The hash is computed once here, so it relies on the endpoint vertices' hashCode
            // staying fixed.
            this.calculateHashCode();
        }

        public Vertex<E> getFrom() {
            return from;
        }

        private void setFrom(Vertex<E> from) {
            if (from == null) {
                throw new IllegalArgumentException("The parameter 'from' must be non-null.");
            }

            this.from = from;
        }

        public Vertex<E> getTo() {
            return to;
        }

        private void setTo(Vertex<E> to) {
            if (to == null) {
                throw new IllegalArgumentException("The parameter 'to' must be non-null.");
            }

            this.to = to;
        }

        @Override
        public boolean equals(Object that) {
            if (that == null) {
                return false;
            }

            // Requires the exact same class, so an instance of a subclass never equals a plain
            // Arc.
            if (!this.getClass().equals(that.getClass())) {
                return false;
            }

            Arc<E> thatArc = (Arc<E>)that;

            return
                (this.getTo().equals(thatArc.getTo())) &&
                (this.getFrom().equals(thatArc.getFrom()));
        }

        private void calculateHashCode() {
            this.hashCode = 11;

            // Different weights for the two ends make a->b and b->a usually hash differently.
            this.hashCode ^= 7 * this.getTo().hashCode();
            this.hashCode ^= 5 * this.getFrom().hashCode();
        }

        @Override
        public int hashCode() {
            return this.hashCode;
        }
    }

    
    protected Set<Vertex<E>> vertexSet; // a set of all vertexes
    protected Map<E, Vertex<E>> data2vertex; // maps data to vertex to make sure only one vertex exists with a given identifier.
    protected List<Vertex<E>> sourceList; // vertexes with no ancestors
    protected List<Vertex<E>> sinkList; // vertexes with no children
    /**
     * Passed to each new Vertex; this class does not read it otherwise.
     */
    protected boolean allowMultipleInheritance;

    public Graph() {
        this(false);
    }
    
    public Graph(boolean allowMultipleInheritance) {
        this.vertexSet = new HashSet<Vertex<E>>();
        this.data2vertex = new HashMap<E, Vertex<E>>();
        this.sourceList = new ArrayList<Vertex<E>>();
        this.sinkList = new ArrayList<Vertex<E>>();
        this.allowMultipleInheritance = allowMultipleInheritance;
    }

    /**
     * The copy gets its own sets, map and lists, but the Vertex objects are shared. Arc changes
     * made through either graph show up in both.
     */
    public Graph<E> duplicate() {
        if(log.isTraceEnabled()) {
            log.trace("Begin duplicate");
        }
        Graph<E> result;
        try {
            result = (Graph<E>) super.clone();
            result.vertexSet = new HashSet<Vertex<E>>(vertexSet);
            result.data2vertex = new HashMap<E, Vertex<E>>(data2vertex);
            result.sourceList = new ArrayList<Vertex<E>>(sourceList);
            result.sinkList = new ArrayList<Vertex<E>>(sinkList);
            result.allowMultipleInheritance = allowMultipleInheritance;
        }
        catch (CloneNotSupportedException e) {
            // Cannot happen, since the class implements Cloneable.
            throw new AssertionError(e);
        }
        finally {
            if(log.isTraceEnabled()) {
                log.trace("End duplicate");
            }
        }
        return result;
    }
    
    /**
     * Returns an array of vertex data objects.
     */
    public Object[] getDataArray() {
        return data2vertex.keySet().toArray();
    }
    
    /**
     * Returns a Set of vertex data objects.
     */
    public Set<E> getDataSet() {
        // Read-only view backed by the map, so it reflects later additions and removals.
        return Collections.unmodifiableSet(data2vertex.keySet());
    }
    
    /**
     * creates a new Vertex.
     * @param data the data object of the new Vertex.
     * @return a newly created Vertex.
     */
    public Vertex<E> createVertex(E data) {
        if (data == null) {
            throw new IllegalArgumentException("Data object is null");
        }

        // An existing data value is an error; the existing vertex is never returned.
        Vertex<E> result = this.getVertex(data);
        if (result == null) {
            result = new Vertex<E>(data, this.allowMultipleInheritance);
            data2vertex.put(data, result);
            vertexSet.add(result);
            // A new vertex has no arcs, so it starts as both a source and a sink.
            sourceList.add(result);
            sinkList.add(result);
        }
        else {
            throw new IllegalStateException("Vertex already exists: " + data);
        }
        
        return result;
    }
    
    /**
     * removes a Vertex.
     * @param data of the Vertex that we want to remove
     * @param cascade set to 'true' for recursive removal.
     * @return boolean indicating success 
     */
    public boolean removeVertex(E data, boolean cascade) {
        // Every path returns true or throws; false is never returned.
        boolean result = false;

        if (data == null) {
            throw new IllegalArgumentException("Data object is null");
        }

        Vertex<E> vertex = this.getVertex(data);
        if (vertex != null) {
            result = this.removeVertex(vertex, cascade);
        }
        else {
            throw new IllegalStateException("Vertex does not exists: " + data);
        }
            return result;
        }
        
        /**
         * removes a Vertex.
         * @param vertex that we want to remove
         * @param cascade set to 'true' for recursive removal.
         * @return boolean indicating success 
         */
        public boolean removeVertex(Vertex<E> vertex, boolean cascade) {
            boolean result = false;

            if (vertex == null) {
            throw new IllegalArgumentException("Vertex object is null");
            }

        if (vertexSet.contains(vertex)) {
            // Snapshots are taken before any arc is changed, because the loops below detach these
            // same arcs.
            @SuppressWarnings("unchecked")
            Vertex<E>[] incomingArray = vertex.getIncomingArcsVertexArray();
            @SuppressWarnings("unchecked")
            Vertex<E>[] outgoingArray = vertex.getOutgoingArcsVertexArray();
            
            // Detach the vertex from every parent first, in both modes.
            for (Vertex<E> element : incomingArray) {
                element.removeArcTo(vertex);
            }

            if (cascade) {
                for (Vertex<E> element : outgoingArray) {
                    // Cascade removes every child recursively, even a child that still has other
                    // parents; one reached twice is already gone by then.
                    if (vertexSet.contains(element)) {
                        removeVertex(element, cascade);
                    }
                }

                // add all childless ancestors to sinkList
                for (int i = 0; i < incomingArray.length; i++) {
                    // A parent that has lost its last child becomes a sink, once, even when the
                    // cascade reaches it from several removed children.
                    if (!incomingArray[i].hasChild() && !sinkList.contains(incomingArray[i])) {
                            sinkList.add(incomingArray[i]);
                    }
                }
            }
            else {
                // Without cascade, the vertex is unlinked from its children and each parent is
                // linked directly to each child.
                for (Vertex<E> element : outgoingArray) {
                    vertex.removeArcTo(element);
                }
                
                // re-link existing incoming and outgoing arcs
                for (int i = 0; i < incomingArray.length; i++) {
                    for (int j = 0; j < outgoingArray.length; j++) {
                        // Skips the pair when isAncestor reports the parent for that child.
                        if (!outgoingArray[j].isAncestor(incomingArray[i])) {
                            incomingArray[i].addArcTo(outgoingArray[j]);
                            }
                        }
                }
                
                // calculates new sources and sinks
                for (int i = 0; i < incomingArray.length; i++) {
                    // A parent only ends up childless here when the removed vertex had no
                    // children.
                    if (!incomingArray[i].hasChild()) {
                            sinkList.add(incomingArray[i]);
                    }
                }
                for (int i = 0; i < outgoingArray.length; i++) {
                    // A child only ends up without ancestors here when the removed vertex had no
                    // parents.
                    if (!outgoingArray[i].hasAncestor()) {
                        sourceList.add(outgoingArray[i]);
                    }
                }
            }

            // Drop the vertex from every index last; the list removals cover a vertex that was a
            // source or sink.
            data2vertex.remove(vertex.getData());
            vertexSet.remove(vertex);
            sourceList.remove(vertex);
            sinkList.remove(vertex);
            
            result = true;
        }
        else {
            throw new IllegalStateException("Vertex does not exists: " + vertex.getData());
        }
        
        return result;
    }
    
    /** 
     * Returns an array of vertexes.
     */
    public Vertex<E>[] getVertexArray() {
        return vertexSet.toArray(new Vertex[0]);
    }

    /**
     * Returns the number of vertexes in the graph.
     */
    public int getVertexCount() {
        return vertexSet.size();
    }
    
    /**
     * Returns an array of vertex data objects.
     */
    public Object[] getVertexDataArray() {
        return data2vertex.keySet().toArray();
    }
    
    /**
     * Returns an array of root vertexes
     */
    public Vertex<E>[] getSourceVertexArray() {
        return sourceList.toArray(new Vertex[0]);
    }
    
    /**
     * Returns the number of root vertexes in the graph.
     */
    public int getSourceVertexCount() {
        return sourceList.size();
    }

    /**
     * Returns an array of leaf vertexes
     */
    public Vertex<E>[] getSinkVertexArray() {
        return sinkList.toArray(new Vertex[0]);
    }
    
    /**
     * Returns the number of leaf vertexes in the graph.
     */
    public int getSinkVertexCount() {
        return sinkList.size();
    }
    
    /**
     * Recomputes every depth: all are reset, sources get depth 1, and the deeper values come from
     * Vertex.setDepth.
     */
    public void updateAllVerticesDepth() {
        for (Vertex<E> v : vertexSet) {
            v.resetDepth();
        }
        for (Vertex<E> v : this.getSourceVertexArray()) {
            v.setDepth(1);
        }
    }
    
    /**
     * Returns a Set of all arcs.
     */
    public Set<Arc<E>> getArcSet() {
        Set<Arc<E>> arcSet = new HashSet<Arc<E>>();
        for (Vertex<E> fromVertex : vertexSet) {
            for (Vertex<E> toVertex : fromVertex.getOutgoingArcsVertexArray()) {
                arcSet.add(new Arc<E>(fromVertex, toVertex));

            }
        }
        return arcSet;
    }
    
    /**
     * adds an arc between two vertexes specified by data
     * @param fromData
     * @param toData
     */
    public void addArc(E fromData, E toData) {
        Vertex<E> from = this.getVertex(fromData);
        if (from == null) {
            throw new IllegalArgumentException("No Vertex found for source data: " + fromData);
        }
        Vertex<E> to = this.getVertex(toData);
        if (to == null) {
            throw new IllegalArgumentException("No Vertex found for destination data: " + toData);
        }
        this.addArc(from, to);
    }
    
    /**
     * adds an arc between two vertexes
     * @param from
     * @param to
     */
    public void addArc(Vertex<E> from, Vertex<E> to) {
        if (!vertexSet.contains(from)) {
            throw new IllegalArgumentException("From Vertex is not in this Graph.");
        }
        if (!vertexSet.contains(to)) {
            throw new IllegalArgumentException("To Vertex is not in this Graph.");
        }
            
            // Now from has a child and to has an ancestor, so neither can stay a sink or source.
            from.addArcTo(to);
        sinkList.remove(from);
        sourceList.remove(to);
    }

    /**
     * removes an arc between two vertexes specified by data
     * @param fromData
     * @param toData
     */
    public void removeArc(E fromData, E toData) {
        Vertex<E> from = this.getVertex(fromData);
        if (from == null) {
            throw new IllegalArgumentException("No Vertex found for source data: " + fromData);
        }
        Vertex<E> to = this.getVertex(toData);
        if (to == null) {
            throw new IllegalArgumentException("No Vertex found for destination data: " + toData);
        }
        this.removeArc(from, to);
    }
    
    /**
     * Removes an arc between two vertexes.
     * @param from
     * @param to
     */
    public void removeArc(Vertex<E> from, Vertex<E> to) {
        if (!vertexSet.contains(from)) {
            throw new IllegalArgumentException("From Vertex is not in this Graph.");
        }
        if (!vertexSet.contains(to)) {
            throw new IllegalArgumentException("To Vertex is not in this Graph.");
        }

        from.removeArcTo(to);
        // Either endpoint may now have become a source or a sink.
        if (!to.hasAncestor()) {
            sourceList.add(to);
        }
        if (!from.hasChild()) {
            sinkList.add(from);
        }
    }
    
    /**
     * Returns the vertex with the given data.
     */
    public Vertex<E> getVertex(E data) {
        // Returns null for unknown data, including null.
        return data2vertex.get(data);
    }
    
    /**
     * Returns true if the graph containes the given data.
     */
    public boolean contains(Object data) {
        return data2vertex.containsKey(data);
    }

    /**
     * Returns true if the graph containes the given Vertex.
     */
    public boolean containsVertex(Vertex<E> vertex) {
        return vertexSet.contains(vertex);
    }

    /**
     * Appends to the caller's list without clearing it, with depths recomputed first and order set
     * by VertexDepthComparator.
     */
    public void addOrderedDataToList(List<E> list) {
        updateAllVerticesDepth();
        Vertex<E>[] vertexArray = getVertexArray();
        Arrays.sort(vertexArray, new VertexDepthComparator());
        for (Vertex<E> vertex : vertexArray) {
            list.add(vertex.getData());
        }
    }

}
