package com.torrotix.commons.validation.domain;

import com.torrotix.commons.validation.ValidationException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * DomainValidationResult.java
 * 
 */
public class DomainValidationResult {
    //
    // Protected Attributes
    //
    /** 
     * The domain object validated by this DomainValidationResult's exceptions
     */
    protected Object object;
    
    /**
     * The parent DomainValidationResult object of this DomainValidationResult object
     */
    protected DomainValidationResult parentResult;
    
    /**
     * The DomainValidationResult objects of this DomainValidationResult's children
     */
    protected Map childResultMap;
    
    /**
     * The ValidationExceptions associated with object
     */
    protected List validationExceptionList;
    
    
    //
    // Public Methods
    //
    /**
     * Creates an instance of DomainValidationResult.java.
     * 
     * @param object the object being validated
     */
    public DomainValidationResult(Object object) {
        // A new result starts with no parent, no children and no exceptions.
        this.parentResult = null;
        this.childResultMap = new HashMap();
        this.validationExceptionList = new ArrayList();
        
        this.object = object;
    }

    /**
     * Returns the object being validated.
     * 
     * @return the Object being validated
     */
    public Object getObject() {
        return object;
    }

    /**
     * Sets the object being validated.
     * 
     * @param object - Object being validated
     */
    public void setObject(Object object) {
        this.object = object;
    }

    /**
     * Returns the parent DomainValidationResult object of this 
     * DomainValidationResult object.
     * 
     * @return the parentResult
     */
    public DomainValidationResult getParentResult() {
        return parentResult;
    }

    /**
     * Sets the parent DomainValidationResult object of this DomainValidationResult object.
     * 
     * @param parentResult the parentResult to set
     */
    public void setParentResult(DomainValidationResult parentResult) {
        this.parentResult = parentResult;
    }

    /**
     * Adds a ValidationException to the list of validation exceptions for this
     * object.
     * 
     * @param validationException the ValidationException to add
     */
    public void addValidationException(ValidationException validationException) {
        validationExceptionList.add(validationException);
    }

    /**
     * Returns an array of ValidationExceptions for this domain object.
     * 
     * @return an array of ValidationExceptions for this domain object.
     */
    public ValidationException[] getValidationExceptionArray() {
        ValidationException[] exceptions = new ValidationException[validationExceptionList.size()];
        exceptions = (ValidationException[]) validationExceptionList.toArray(exceptions);
        
        return exceptions;
    }

    /**
     * Adds a DomainValidationResult object for a child of this object to the 
     * childResultMap attribute. If there is already some DomainValidationResults
     * mapped to the child object, then the passed childResult will be merged
     * into the existing result and not added to the map.
     * 
     * @param childResult the DomainValidationResult object to be added
     */
    public void addChildValidationResult(DomainValidationResult childResult) {
        // The parent is set even when the child is merged into an existing entry. In that case the
        // passed result still points back here, and the existing entry keeps its own parent.
        childResult.setParentResult(this);
        // Children are keyed by their object, so results for equal objects share one entry. A
        // later result's exceptions and children are folded into the first one.
        DomainValidationResult existingResult = (DomainValidationResult) childResultMap.get(childResult.getObject());
        if (existingResult != null) {
            existingResult.mergeResult(childResult);
        }
        else {
            childResultMap.put(childResult.getObject(), childResult);
        }
    }

    /**
     * Returns an array of DomainValidationResults mapped to this object's children
     * 
     * @return an array of DomainValidationResults mapped to this object's children
     */
    public DomainValidationResult[] getChildValidationResultArray() {
        // The array follows HashMap order, not the order in which children were added.
        DomainValidationResult[] results = new DomainValidationResult[childResultMap.values().size()];
        results = (DomainValidationResult[]) childResultMap.values().toArray(results);
        
        return results;
    }

    /**
     * Returns the DomainValidationResult reachable from this object which 
     * is for the passed domain object.
     * 
     * @param object the object whose DomainValidatonResult will be 
     *      returned
     * @return a DomainValidationResult object for the passed domain object, or
     *      <code>null</code> if none is found
     */
    public DomainValidationResult getValidationResultForObject(Object object) {
        // A null object never matches, even if some result in the tree holds null.
        if (object == null) {
            return null;
        }
        // Equality, not identity, decides a match. This result's own object must not be null here,
        // or equals throws.
        if (this.object.equals(object)) {
            return this;
        }
        else {
            DomainValidationResult result = null;
            
            // A direct child is checked before any descent, so a match among children wins over
            // deeper ones. Deeper matches are then searched depth-first in map order.
            result = (DomainValidationResult) childResultMap.get(object);
            if (result != null) {
                return result;
            }
            
            for (Iterator itr= childResultMap.values().iterator(); itr.hasNext();) {
                DomainValidationResult childResult = (DomainValidationResult) itr.next();
                result = childResult.getValidationResultForObject(object);
                if (result != null) {
                    return result;
                }
            }

            return null;
        }
    }

    /**
     * Merges the DomainValidationExceptions and child domain exceptions of the 
     * passed result into this one. 
     *  
     * @param result the DomainValidationResult to merge into this one
     */
    public void mergeResult(DomainValidationResult result) {
        ValidationException[] exceptions = result.getValidationExceptionArray();
        // Exceptions are appended, so merging the same result twice records them twice.
        for (ValidationException exception : exceptions) {
            this.addValidationException(exception);
        }

        DomainValidationResult[] childResults = result.getChildValidationResultArray();
        // Each child goes through addChildValidationResult. Children for equal objects are
        // therefore merged recursively, and each added child's parent becomes this result.
        for (DomainValidationResult childResult : childResults) {
            this.addChildValidationResult(childResult);
        }
    }

    /**
     * Returns true if any ValidationExceptions for this object are errors
     * (i.e. !isWarning).
     * 
     * @return a boolean indicating if any ValidationExceptions for this object are errors
     */
    public boolean hasErrors() {
        // Only this result's own exceptions count here, and an empty list gives false. Descendants
        // are checked by childrenHaveErrors.
        for (Iterator itr = validationExceptionList.iterator(); itr.hasNext();) {
            ValidationException ve = (ValidationException) itr.next();
            if (!ve.isWarning()) {
                return true;
            }
        }
        
        return false;
    }

    /**
     * Returns true if any ValidationExceptions for this object are warnings.
     * 
     * @return a boolean indicating if any ValidationExceptions for this object are warnings
     */
    public boolean hasWarnings() {
        // Only this result's own exceptions count here, and an empty list gives false.
        for (Iterator itr = validationExceptionList.iterator(); itr.hasNext();) {
            ValidationException ve = (ValidationException) itr.next();
            if (ve.isWarning()) {
                return true;
            }
        }
        
        return false;
    }

    /**
     * Returns true if any of the ValidationExceptions for any of this result's children are
     * errors (i.e. !isWarning).
     * 
     * @return a boolean indicating if any ValidationExceptions for this object's children are errors
     */
    public boolean childrenHaveErrors() {
        // Searches the whole subtree depth-first. It stops at the first child that has an error,
        // either itself or anywhere below it.
        for (Iterator itr = childResultMap.values().iterator(); itr.hasNext();) {
            DomainValidationResult result = (DomainValidationResult) itr.next();

            if (result.hasErrors()) {
                return true;
            }
            
            if (result.childrenHaveErrors()) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Returns true if any of the ValidationExceptions for any of this result's children are
     * warnings.
     * 
     * @return a boolean indicating if any ValidationExceptions for this object's children are warnings
     */
    public boolean childrenHaveWarnings() {
        // Searches the whole subtree depth-first. It stops at the first child that has a warning,
        // either itself or anywhere below it.
        for (Iterator itr = childResultMap.values().iterator(); itr.hasNext();) {
            DomainValidationResult result = (DomainValidationResult) itr.next();

            if (result.hasWarnings()) {
                return true;
            }
            
            if (result.childrenHaveWarnings()) {
                return true;
            }
        }
        
        return false;
    }

    /**
     * Returns a String representation of this DomainValidationResult object.
     * 
     * @return a String representation of this DomainValidationResult object.
     */
    @Override
    public String toString() {
        // Child results are printed nested inside this result's braces, in map order.
        StringBuffer buf = new StringBuffer("DomainValidationResult {\n");

        buf.append("object : " + this.object + "\n");
        ValidationException[] exceptions = this.getValidationExceptionArray();
        for (ValidationException exception : exceptions) {
            buf.append(exception.toString() + "\n");
        }
        DomainValidationResult[] results = this.getChildValidationResultArray();
        for (DomainValidationResult result : results) {
            buf.append(result.toString() + "\n");
        }
        buf.append("}\n");
        
        return buf.toString();
    }
}
