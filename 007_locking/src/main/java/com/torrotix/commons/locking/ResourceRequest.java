package com.torrotix.commons.locking;

import java.io.Serializable;
import java.util.List;

/**
 * This interface provides a means for requesting a simple resource or a grouped resource.
 */
public interface ResourceRequest extends Serializable {
  /**
   * Get the resources that make up this request.
   * 
   * @return The resources that make up this request. Must not be null.
   */
  public List<? extends Resource> getResources();
  
  
  
  /**
   * Get the requests that make up this request.
   * 
   * @return The requests that make up this request. Must not be null.
   */
  public List<? extends ResourceRequest> getRequests();
  
  
  
  /**
   * Determines if this request is composed of other requests.
   * 
   * @return <code>true</code> if this request is a composite request or <code>false</code> if this request is a simple
   * request.
   */
  public boolean isComposite();
  
  
  
  /**
   * Gets the minimum number of resources to lock for this request to be fulfilled. Permitted values are in the
   * inclusive range [1, requestCount] or -1, which indicates that all resources or requests must be satisfied. If the
   * value is outside of this range, an {@link IllegalArgumentException} must be thrown when the request is made.
   * 
   * @return The minimum number of resources to lock for this request to be fulfilled.
   */
  public int getNumberToLock();
  

  
  /**
   * Returns <code>true</code> if this request is exclusive, <code>false</code> otherwise.
   */
  public boolean isExclusive();
}
