package com.torrotix.commons.validation.domain;

import com.torrotix.commons.validation.ValidationRule;
import com.torrotix.commons.validation.ValidationRuntimeException;

import java.lang.reflect.Method;

/**
 * Base class for rules that read one field of a domain object. The field is read either through a
 * named no-argument getter or by field name.
 */
public abstract class DomainValidationRule extends ValidationRule {
    private String fieldName;
    private String fieldGetter;

    public DomainValidationRule() {
    }

    /**
     * Returns the fieldName value.
     * 
     * @return Returns the fieldName.
     */
    public String getFieldName() {
        return fieldName;
    }
    /**
     * Sets the fieldName value.
     * 
     * @param fieldName The fieldName to set.
     */
    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }
    /**
     * Returns the fieldGetter value.
     * 
     * @return Returns the fieldGetter.
     */
    public String getFieldGetter() {
        return fieldGetter;
    }
    /**
     * Sets the fieldGetter value.
     * 
     * @param fieldGetter The fieldGetter to set.
     */
    public void setFieldGetter(String fieldGetter) {
        this.fieldGetter = fieldGetter;
    }

    protected Object getFieldValue(Object o) throws NoSuchFieldException {
        Object fieldValue = null;

        // A configured getter takes precedence, and fieldName is used only when fieldGetter is
        // null.
        if (fieldGetter != null) {
            try {
                // getMethod finds only a public no-argument method. Any failure to find or invoke
                // it is rethrown as ValidationRuntimeException.
                Method getter = o.getClass().getMethod(fieldGetter, (Class[]) null);
            
                fieldValue = getter.invoke(o, (Object[]) null);
            }
            catch (Exception e) {
                throw new ValidationRuntimeException("Unable to invoke getter: " + fieldGetter + " on object: " + o, e);
            }
        }
        else {
            // Here NoSuchFieldException reaches the caller unwrapped, unlike a getter failure
            // above.
            fieldValue = DomainValidatorUtil.getFieldValue(o, fieldName);
        }

        return fieldValue;
    }
}
