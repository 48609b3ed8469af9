package com.torrotix.commons.validation.domain;

import com.torrotix.commons.validation.ValidationRuleTargetResolver;
import com.torrotix.commons.validation.ValidationRuntimeException;

import java.lang.reflect.Method;

/**
 * DomainValidationRuleTargetResolver.java
 * 
 */
public class DomainValidationRuleTargetResolver implements ValidationRuleTargetResolver {
    //
    // Private Attributes
    //
    private String fieldName;
    private String fieldGetter;

    
    //
    // Constructors
    //
    /**
     * Creates an instance of DomainValidationRuleTargetResolver.java.
     */
    public DomainValidationRuleTargetResolver() {
        this.fieldName = null;
        this.fieldGetter = null;
    }

    
    //
    // Public Methods
    //
    /**
     * Given a target object, resolves the true target of the ValidationRule based on logic
     * encapsulated in this class.
     * 
     * @param o the target object
     * @return the resolved target object
     */
    public Object resolveTarget(Object o) {
        // The rule's target is the value of the configured field of o, not o itself. A null field
        // value is returned as is.
        return getFieldValue(o);
    }
    /**
     * Returns the field name for this ValidationRuleTargetResolver object.
     * 
     * @return the fieldName
     */
    public String getFieldName() {
        return fieldName;
    }

    /**
     * Sets the field name for this ValidationRuleTargetResolver object.
     * 
     * @param fieldName the fieldName to set
     */
    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    /**
     * Returns the field getter for this ValidationRuleTargetResolver object.
     * 
     * @return the fieldGetter
     */
    public String getFieldGetter() {
        return fieldGetter;
    }

    /**
     * Sets the field getter for this ValidationRuleTargetResolver object.
     * 
     * @param fieldGetter the fieldGetter to set
     */
    public void setFieldGetter(String fieldGetter) {
        this.fieldGetter = fieldGetter;
    }
    
    /**
     * Returns an object encoding the state of this ValidationRuleTargetResolver.
     * 
     * @return an Object encoding the state of this ValidationRuleTargetResolver
     */
    public Object getTargetId() {
        // When set, the field name identifies this resolver; otherwise the getter name does. If
        // neither is set, this returns null.
        return fieldName != null ? fieldName : fieldGetter;
    }    
    
    //
    // Protected Methods
    //
    protected Object getFieldValue(Object o) {
        Object fieldValue = null;

        // When both are set, the getter is used while getTargetId reports the field name.
        if (fieldGetter != null) {
            try {
                // Only a public method taking no arguments matches.
                Method getter = o.getClass().getMethod(fieldGetter, (Class[]) null);
            
                fieldValue = getter.invoke(o, (Object[]) null);
            }
            catch (Exception e) {
                throw new ValidationRuntimeException("Unable to invoke getter: " + fieldGetter + " on object: " + o, e);
            }
        }
        else {
            // Unlike in DomainValidationRule, a missing field is wrapped in
            // ValidationRuntimeException here, so resolveTarget throws no checked exception.
            try {
                fieldValue = DomainValidatorUtil.getFieldValue(o, fieldName);
            }
            catch (Exception e) {
                throw new ValidationRuntimeException("Unable to get field value for: " + fieldName + " on object: " + o, e);
            }
        }

        return fieldValue;
    }
}
