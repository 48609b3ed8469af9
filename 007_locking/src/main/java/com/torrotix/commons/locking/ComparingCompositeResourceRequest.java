package com.torrotix.commons.locking;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A composite request that instances pass a comparator instance to which sorts the requests such that the order they
 * are returned from {@link #getRequests()} is well defined.
 */
public class ComparingCompositeResourceRequest<T extends ResourceRequest> extends CompositeResourceRequest {
  /*============================================================================================================================
  | Static
  */
  private static final long serialVersionUID = 1L;

  /*****************************************************************************************************************************
   * The comparator to sort by.
   */
  private Comparator<ResourceRequest> comparator;
  
  
  
  /*****************************************************************************************************************************
   * @see CompositeResourceRequest#CompositeResourceRequest(List)
   */
  public ComparingCompositeResourceRequest(Comparator<ResourceRequest> comparator, List<? extends T> requestList) {
    // Defaults to needing one satisfied request and to a shared, non-exclusive request.
    this(comparator, requestList, 1);
  }
  

  
  /*****************************************************************************************************************************
   * @see CompositeResourceRequest#CompositeResourceRequest(List, int)
   */
  public ComparingCompositeResourceRequest(Comparator<ResourceRequest> comparator,
      List<? extends T> requestList, int numberToLock) {
    this(comparator, requestList, numberToLock, false);
  }
  

  
  /*****************************************************************************************************************************
   * @see CompositeResourceRequest#CompositeResourceRequest(List, int, boolean)
   */
  public ComparingCompositeResourceRequest(Comparator<ResourceRequest> comparator, List<? extends T> requestList,
      int numberToLock, boolean exclusive) {
    super(requestList, numberToLock, exclusive);
    this.comparator = comparator;
  }



  @Override
  public List<T> getRequests() {
    // With a null comparator, requests keep the order in which they were supplied.
    if (comparator != null) {
      // Sorts the stored list in place on every call, so toString and getRequestList also see the
      // sorted order afterwards.
      Collections.sort(getRequestList(), comparator);
    }
    return Collections.unmodifiableList(getRequestList());
  }
}
