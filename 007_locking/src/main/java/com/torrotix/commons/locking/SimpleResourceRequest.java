package com.torrotix.commons.locking;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A set of resources a lock owner desires to lock.
 * 
 * A resource request is satisfied when the requested number of resources in the request are successfully locked.
 */
public class SimpleResourceRequest implements ResourceRequest {
    /*============================================================================================================================
    | Instance
    */
    /*****************************************************************************************************************************
     * The resources.
     */
    private List<Resource> resourceList = new ArrayList<Resource>();
    
    /*****************************************************************************************************************************
     * The number of resources to lock.
     */
    private int numberToLock;
    
    /*****************************************************************************************************************************
     * Indicates if this request is exclusive of all others.
     */
    private boolean exclusive;
    
    

    /*============================================================================================================================
    | Methods
    */
    /*****************************************************************************************************************************
     * Constructs a request for one resource.
     */
    public SimpleResourceRequest(Resource resource) {
        // Defaults to a shared, non-exclusive request.
        this(resource, false);
    }
    
    
    
    /*****************************************************************************************************************************
     * Constructs a request for one resource.
     */
    public SimpleResourceRequest(Resource resource, boolean exclusive) {
        // Needs no range check: the list holds exactly one entry and numberToLock is fixed at 1.
        resourceList.add(resource);
        numberToLock = 1;
        this.exclusive = exclusive;
    }
    
    
    
    /*****************************************************************************************************************************
     * Constructs a request from a resource list.
     */
    public SimpleResourceRequest(List<? extends Resource> resourceList) {
        // Defaults to locking any one of the resources, non-exclusively.
        this(resourceList, 1, false);
    }
    
    
    
    /*****************************************************************************************************************************
     * Constructs a request from a resource array.
     */
    public SimpleResourceRequest(Resource[] resources) {
        // Each array overload forwards the same defaults as its list counterpart.
        this(resources, 1, false);
    }
    
    
    
    /*****************************************************************************************************************************
     * Constructs a request from a resource list.
     */
    public SimpleResourceRequest(List<? extends Resource> resourceList, boolean exclusive) {
        this(resourceList, 1, exclusive);
    }
    
    
    
    /*****************************************************************************************************************************
     * Constructs a request from a resource array.
     */
    public SimpleResourceRequest(Resource[] resources, boolean exclusive) {
        this(resources, 1, exclusive);
    }
    
    
    
    /*****************************************************************************************************************************
     * Constructs a request from a resource list.
     */
    public SimpleResourceRequest(List<? extends Resource> resourceList, int numberToLock) {
        this(resourceList, numberToLock, false);
    }
    
    
    
    /*****************************************************************************************************************************
     * Constructs a request from a resource array.
     */
    public SimpleResourceRequest(Resource[] resources, int numberToLock) {
        this(resources, numberToLock, false);
    }
    
    
    
    /*****************************************************************************************************************************
     * Constructs a request from a resource list.
     */
    public SimpleResourceRequest(List<? extends Resource> resourceList, int numberToLock, boolean exclusive) {
        // enforce allowed number of resources to lock
        if (numberToLock == 0 || numberToLock < -1) {
            // Zero and anything below -1 are rejected; -1 means every supplied resource must be
            // locked.
            throw new IllegalArgumentException(
                    "Illegal number of resources to lock." +
                    " Must be -1 (lock all) or 1 to the number of resources supplied."
                );
        }
        else if (numberToLock > resourceList.size()) {
            throw new IllegalArgumentException("Number of resources to lock is greater than the resources supplied");
        }
        
        // Copies the elements, so later edits to the caller's list do not change this request.
        this.resourceList.addAll(resourceList);
        this.numberToLock = numberToLock;
        this.exclusive = exclusive;
    }
    
    
    
    /*****************************************************************************************************************************
     * Constructs a request from a resource array.
     */
    public SimpleResourceRequest(Resource[] resources, int numberToLock, boolean exclusive) {
        // enforce allowed number of resources to lock
        if (numberToLock == 0 || numberToLock < -1) {
            // Same rule as the list constructor; the two checks must be changed together.
            throw new IllegalArgumentException(
                    "Illegal number of resources to lock." +
                    " Must be -1 (lock all) or 1 to the number of resources supplied."
                );
        }
        else if (numberToLock > resources.length) {
            throw new IllegalArgumentException("Number of resources to lock is greater than the resources supplied");
        }
        
        // Copies the array's elements in order; later writes to the array are not seen.
        Collections.addAll(resourceList, resources);
        this.numberToLock = numberToLock;
        this.exclusive = exclusive;
    }

    
    
    /**
     * @see com.torrotix.commons.locking.ResourceRequest#getResources()
     */
    public List<Resource> getResources() {
        // Returns the resources in the order supplied; unlike ComparingResourceRequest, nothing is
        // sorted.
        return Collections.unmodifiableList(resourceList);
    }

    
    
    /**
     * @see com.torrotix.commons.locking.ResourceRequest#getRequests()
     */
    public List<ResourceRequest> getRequests() {
        // A new empty list on each call; a simple request has no sub-requests, but the interface
        // forbids null.
        return Collections.unmodifiableList(new ArrayList<ResourceRequest>());
    }



    /**
     * @see com.torrotix.commons.locking.ResourceRequest#isComposite()
     */
    public boolean isComposite() {
        return false;
    }



    /**
     * @see com.torrotix.commons.locking.ResourceRequest#getNumberToLock()
     */
    public int getNumberToLock() {
        return numberToLock;
    }



    /**
     * @see com.torrotix.commons.locking.ResourceRequest#isExclusive()
     */
    public boolean isExclusive() {
        return exclusive;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("request for ");
        sb.append(getNumberToLock());
        sb.append(" of [");
        // Prints names with a separator after each, e.g. "request for -1 of [a, b, ]".
        for (Resource resource : resourceList) {
            sb.append(resource.getName());
            sb.append(", ");
        }
        sb.append("]");
        return sb.toString();
    }
}
