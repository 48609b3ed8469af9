package com.fenmemex.ra.subsys;

/**
 * An object that carries an identifier.
 *
 * @param <T> the type of the identifier
 */
public interface IdentifiableObject<T> {

    T getId();
}
