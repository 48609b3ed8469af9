/*
 * Lists three endpoint kinds; ordinals follow declaration order, so reordering changes them.
 */
package com.fenmemex.ra.commons.shared;

public enum EndpointType {
    SERVER,
    AGENT,
    RELAY;
}
