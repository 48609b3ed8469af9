/*
 * Enumerates five HTTP request methods as constants for use in shared code.
 */
package com.fenmemex.ra.commons.shared;

public enum HttpMethod {
    
    GET,
    POST,
    PUT,
    DELETE,
    PATCH;
}
