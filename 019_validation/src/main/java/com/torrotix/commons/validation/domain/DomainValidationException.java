package com.torrotix.commons.validation.domain;

import com.torrotix.commons.validation.ValidationException;
import com.torrotix.commons.validation.ValidationRule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A ValidationException about a domain object. The object being validated is held in targetId, so
 * getSourceObject and setSourceObject read and write that same field.
 */
public class DomainValidationException extends ValidationException {
    //
    // Private Attributes
    //
    private Map domainExceptionMap = new HashMap();

    
    //
    // Public Methods
    //
    /**
     * Creates an instance of DomainValidationException.java.
     */
    public DomainValidationException() {
    }

    /**
     * Creates an instance of DomainValidationException.java.
     * 
     * @param ve the ValidationException from which to copy exception data
     */
    public DomainValidationException(ValidationException ve) {
        // Copies the rule, owner and target of the passed exception, so this one reports the same
        // failure as the original.
        this.rule = ve.getValidationRule();
        this.targetOwner = ve.getTargetOwner();
        this.targetId = ve.getTargetId();
        addValidationException(ve);
    }

    /**
     * Creates an instance of DomainValidationException.java.
     * 
     * @param validationRule the ValidationRule which triggered this exception
     * @param sourceObject the object which is the target of this ValidationException 
     */
    public DomainValidationException(ValidationRule validationRule, Object sourceObject) {
        this.rule = validationRule;
        this.targetId = sourceObject;
        // The warning flag follows the rule, so a rule marked as a warning produces a warning
        // rather than an error.
        this.setWarning(validationRule.isWarning());
    }

    /**
     * Returns the object being validated.
     * 
     * @return the Object being validated
     */
    public Object getSourceObject() {
        return targetId;
    }

    /**
     * Sets the object being validated.
     * 
     * @param sourceObject - Object being validated
     */
    public void setSourceObject(Object sourceObject) {
        this.targetId = sourceObject;
    }

    /**
     * Returns the domain exceptions for the passed domain object.
     * 
     * @param object the object whose DomainValidatonExceptions will be 
     *      returned
     * @return an array of DomainValidationExceptions for the passed domain object, or
     *      <code>null</code> if none is found
     */
    public DomainValidationException[] getDomainExceptionsForObject(Object object) {
        // The lookup uses the map's key equality on the passed object. An object with no list
        // gives null, not an empty array.
        List exceptionList = (List) domainExceptionMap.get(object);
        if (exceptionList == null) {
            return null;
        }
        else {
            return (DomainValidationException[]) exceptionList.toArray(new DomainValidationException[0]);
        }
    }
    
    public void addValidationException(ValidationException exception) {
        super.addValidationException(exception);
        // Domain exceptions are also listed by source object, for getDomainExceptionsForObject.
        if (exception instanceof DomainValidationException) {
            Object sourceObject = ((DomainValidationException) exception).getSourceObject();
            List exceptionList = (List) domainExceptionMap.get(sourceObject);
            if (exceptionList == null) {
                exceptionList = new ArrayList();
                domainExceptionMap.put(sourceObject, exceptionList);
            }
            exceptionList.add(exception);
        }
    }
}
