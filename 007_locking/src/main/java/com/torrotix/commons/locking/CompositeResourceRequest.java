package com.torrotix.commons.locking;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A resource request that is made up of other resource requests. For a composite to be satisfied, the requested
 * number of component requests must be satisfied.
 */
public class CompositeResourceRequest<T extends ResourceRequest> implements ResourceRequest {
  /*============================================================================================================================
  | Static
  */

  /*****************************************************************************************************************************
   * Fixed ID for serialization.
   */
  private static final long serialVersionUID = 7511571266076094941L;
  
  
  
  /*============================================================================================================================
  | Instance
  */
  /*****************************************************************************************************************************
   * The request list.
   */
  private List<T> requestList = new ArrayList<T>();
  
  /*****************************************************************************************************************************
   * The number of requests that must be satisfied.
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
   * Constructs a request from a request list that needs one request to be satisfied.
   */
  public CompositeResourceRequest(List<? extends T> requestList) {
    // Defaults to needing one satisfied component request, non-exclusively.
    this(requestList, 1, false);
  }



  /*****************************************************************************************************************************
   * Constructs a request from a request list.
   */
  public CompositeResourceRequest(List<? extends T> requestList, int numberToLock) {
    this(requestList, numberToLock, false);
  }
  
  
  
  /*****************************************************************************************************************************
   * Constructs a request from a request list.
   */
  public CompositeResourceRequest(List<? extends T> requestList, int numberToLock, boolean exclusive) {
    // enforce allowed number of requests to lock
    if (numberToLock == 0 || numberToLock < -1) {
      // Zero and anything below -1 are rejected; -1 means every supplied request must be
      // satisfied.
      throw new IllegalArgumentException(
          "Illegal number of requests to lock." +
              " Must be -1 (lock all) or 1 to the number of requests supplied."
        );
    }
    else if (numberToLock > requestList.size()) {
      throw new IllegalArgumentException("Number of requests to lock is greater than the requests supplied");
    }

    // Copies the elements into the field's list, so later edits to the caller's list do not change
    // this request.
    getRequestList().addAll(requestList);
    setNumberToLock(numberToLock);
    setExclusive(exclusive);
  }
  


  /**
   * @see com.torrotix.commons.locking.ResourceRequest#getResources()
   */
  public List<? extends Resource> getResources() {
    // A composite has no direct resources; its resources are reached through getRequests.
    return Collections.emptyList();
  }



  /**
   * @see com.torrotix.commons.locking.ResourceRequest#getRequests()
   */
  public List<T> getRequests() {
    // Read-only view over the current list. It reflects later in-place changes such as a
    // subclass's sort, but not a list swapped in by setRequestList.
    return Collections.unmodifiableList(getRequestList());
  }



  /**
   * @see com.torrotix.commons.locking.ResourceRequest#isComposite()
   */
  public boolean isComposite() {
    return true;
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



  /**
   * Setter for the number to lock.
   */
  protected void setNumberToLock(int numberToLock) {
    // Unlike the constructor, this applies no range check to the value.
    this.numberToLock = numberToLock;
  }



  /**
   * Setter for the exclusive flag.
   */
  protected void setExclusive(boolean exclusive) {
    this.exclusive = exclusive;
  }



  /**
   * Setter for the sub-request list.
   */
  protected void setRequestList(List<T> requestList) {
    // Stores the given list itself, not a copy, so the caller can still change it.
    this.requestList = requestList;
  }



  /**
   * Getter for the sub-request list.
   */
  protected List<T> getRequestList() {
    return requestList;
  }
  
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("composite request for ");
    sb.append(getNumberToLock());
    sb.append(" of [");
    for (T request : requestList) {
      // Uses each component's toString, so nested composites print their own contents inside the
      // brackets.
      sb.append(request);
      sb.append(", ");
    }
    sb.append("]");
    return sb.toString();
  }
}
