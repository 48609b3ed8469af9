package com.torrotix.air.halock;

/**
 * The lock manager of a highly available installation. The repository only keeps it for its
 * callers.
 */
public interface HALockManager {
}
