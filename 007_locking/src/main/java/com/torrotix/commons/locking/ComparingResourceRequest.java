/*
 * Describes a non-composite lock request over a list of resources, where callers supply a
 * comparator that fixes the order in which the resources are handed out. The constructor checks
 * the requested count and copies the caller's resources into a private list. Each call to
 * getResources sorts that list in place, then returns a read-only view of it. getRequests and
 * isComposite mark this as a leaf request, so a lock manager reads its resources rather than
 * sub-requests.
 */
package com.torrotix.commons.locking;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A resource request that instances pass a comparator instance to which sorts the resources such that the order they
 * are returned from {@link #getResources()} is well defined.
 */
public class ComparingResourceRequest implements ResourceRequest {
  /*============================================================================================================================
  | Static
  */
  private static final long serialVersionUID = 1L;

  /*****************************************************************************************************************************
   * The comparator to sort by.
   */
  private Comparator<Resource> comparator;
  
  /*****************************************************************************************************************************
   * The resources being requested; sorted when calling {@link #getResources()}.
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
  
  
  
  /*****************************************************************************************************************************
   * @see SimpleResourceRequest#SimpleResourceRequest(List)
   */
  public ComparingResourceRequest(Comparator<Resource> comparator, List<? extends Resource> resourceList) {
    // Defaults to locking one resource, non-exclusively; with an empty list the size check below
    // throws, since 1 exceeds 0.
    this(comparator, resourceList, 1, false);
  }
  

  
  /*****************************************************************************************************************************
   * @see SimpleResourceRequest#SimpleResourceRequest(List, boolean)
   */
  public ComparingResourceRequest(Comparator<Resource> comparator, List<? extends Resource> resourceList, boolean exclusive) {
    this(comparator, resourceList, 1, exclusive);
  }
  

  
  /*****************************************************************************************************************************
   * @see SimpleResourceRequest#SimpleResourceRequest(List, int)
   */
  public ComparingResourceRequest(Comparator<Resource> comparator, List<? extends Resource> resourceList,
      int numberToLock) {
    this(comparator, resourceList, numberToLock, false);
  }
  

  
  /*****************************************************************************************************************************
   * @see SimpleResourceRequest#SimpleResourceRequest(List, int, boolean)
   */
  public ComparingResourceRequest(Comparator<Resource> comparator, List<? extends Resource> resourceList,
      int numberToLock, boolean exclusive) {
    // enforce allowed number of resources to lock
    if (numberToLock == 0 || numberToLock < -1) {
      // Only -1 (lock all) and positive counts get past here; for example 0 and -2 are rejected,
      // while -1 is accepted for any list size.
      throw new IllegalArgumentException(
          "Illegal number of resources to lock." +
              " Must be -1 (lock all) or 1 to the number of resources supplied."
        );
    }
    else if (numberToLock > resourceList.size()) {
      // With three resources, a count of 4 fails here, while -1 passes because -1 is not greater
      // than 3.
      throw new IllegalArgumentException("Number of resources to lock is greater than the resources supplied");
    }
    
    this.comparator = comparator;
    // Copies the elements, so later adds or removes on the caller's list do not change this
    // request.
    this.resourceList.addAll(resourceList);
    this.numberToLock = numberToLock;
    this.exclusive = exclusive;
  }



  @Override
  public List<Resource> getResources() {
    // A null comparator leaves the resources in the order they were supplied.
    if (comparator != null) {
      // Sorting happens on every call and reorders the stored list itself, so toString and earlier
      // returned views show the sorted order afterwards.
      Collections.sort(resourceList, comparator);
    }
    return Collections.unmodifiableList(resourceList);
  }



  @Override
  public List<ResourceRequest> getRequests() {
    // Returns a fresh empty list, since a leaf request has no sub-requests.
    return Collections.unmodifiableList(new ArrayList<ResourceRequest>());
  }



  @Override
  public boolean isComposite() {
    return false;
  }



  @Override
  public int getNumberToLock() {
    return numberToLock;
  }



  @Override
  public boolean isExclusive() {
    return exclusive;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("request for ");
    sb.append(getNumberToLock());
    sb.append(" of [");
    // Walks the stored list in its current order, which is unsorted until getResources has run;
    // for resources a and b the result is "request for 1 of [a, b, ]".
    for (Resource resource : resourceList) {
      sb.append(resource.getName());
      sb.append(", ");
    }
    sb.append("]");
    return sb.toString();
  }
}
