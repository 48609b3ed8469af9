package com.torrotix.commons.validation.domain;

import com.torrotix.commons.validation.ValidationException;

/**
 * Adds no state of its own and is constructed exactly like DomainValidationException.
 */
public class DomainValidationWarningException extends DomainValidationException {
    /**
     * Creates an instance of DomainValidationWarningException.java.
     */
    public DomainValidationWarningException() {
    }

    /**
     * Creates an instance of DomainValidationWarningException.java.
     * 
     * @param ve the ValidationException from which to copy exception data
     */
    public DomainValidationWarningException(ValidationException ve) {
        super(ve);
    }
}
