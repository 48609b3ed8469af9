/*
 * Declares shared string constants; interface fields are implicitly public, static and final.
 */
package com.fenmemex.ra.commons;

public interface Constants {
    String ACTOR_SYSTEM = "ActorSystem";
    String ACTOR_DISPATCHER = "my-pinned-dispatcher";
    
    String RELEASE_VERSION_6_1_2 = "6.1.2";
}
