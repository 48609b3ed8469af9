package com.torrotix.commons.validation.domain;

import com.torrotix.commons.validation.ValidationConfigurationException;
import com.torrotix.commons.validation.ValidationRule;
import com.torrotix.commons.validation.ValidationRuleConfigurator;
import com.torrotix.commons.xml.DOMUtils;

import org.w3c.dom.Element;

/**
 * DomainValidationRuleConfigurator.java
 * 
 */
public class DomainValidationRuleConfigurator extends ValidationRuleConfigurator {
    /**
     * These are the names of the child elements of a rule element that hold the field name and the
     * getter name.
     */
    private static String FIELD_NAME_KEY = "fieldName";
    private static String FIELD_GETTER_KEY = "fieldGetter";
    
    /**
     * Creates an instance of DomainValidationRuleConfigurator.java.
     */
    public DomainValidationRuleConfigurator() {
    }

    /**
     * Configures the passed ValidationRule object based on the parameters set
     * on the passed Element object.
     * 
     * @param validationRule the ValidationRule to configure
     * @param validationElement the Element from which to configure the ValidationRule
     */
    @Override
    public void configureRule(ValidationRule validationRule, Element validationElement) throws ValidationConfigurationException {
        // A new resolver is built for each rule element. A missing child element leaves the
        // matching property null.
        DomainValidationRuleTargetResolver targetResolver = new DomainValidationRuleTargetResolver();

        try {
            String fieldName = DOMUtils.getFirstChildText(validationElement, FIELD_NAME_KEY);
            if (fieldName != null) {
                targetResolver.setFieldName(fieldName);
            }
            String fieldGetter = DOMUtils.getFirstChildText(validationElement, FIELD_GETTER_KEY);
            if (fieldGetter != null) {
                targetResolver.setFieldGetter(fieldGetter);
            }
        }
        catch (Exception e) {
            // Any failure while reading the element is reported as a configuration error.
            throw new ValidationConfigurationException(e);
        }
        // The resolver is registered under the element's tag name, even when neither child element
        // is present.
        validationRule.addTargetResolver(validationElement.getTagName(), targetResolver);
    }
}
