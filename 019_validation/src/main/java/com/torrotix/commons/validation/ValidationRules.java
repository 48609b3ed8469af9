/*
 * Holds an ordered list of rules and runs all of them against one object, gathering every failure
 * into one thrown ValidationException.
 */
package com.torrotix.commons.validation;

import java.util.ArrayList;
import java.util.List;

public class ValidationRules {
    private List ruleList = new ArrayList();
    
    public ValidationRules() {
    }
    
    public void addRule(ValidationRule rule) {
        ruleList.add(rule);
    }
    
    
    public void addValidationRules(ValidationRules validationRules) {
        if (validationRules != null) {
            ValidationRule[] rules = validationRules.getRuleArray();
            for (ValidationRule rule : rules) {
                addRule(rule);
            }
        }
    }
    
    public void validate(Object obj) throws ValidationException {
        validate(obj, null);
    }
    
    /**
     * A failing rule does not stop the loop. Each ValidationException is nested into a container,
     * and the container is thrown only after all rules have run. Example: with three rules where
     * the first and third fail, the thrown exception holds two nested exceptions and their
     * messages. Any other exception from a rule ends the loop at once.
     */
    public void validate(Object obj, String configuratorName) throws ValidationException {
        ValidationException container = new ValidationException();
        for (int i=0; i<ruleList.size(); i++) {
            try {
                ValidationRule rule = (ValidationRule)ruleList.get(i);
                if (configuratorName==null) {
                    rule.validate(obj, this);
                }
                else {
                    rule.validate(obj, this, configuratorName);
                }
            }
            catch (ValidationException ve) {
                container.addValidationException(ve);
            }
        }
        if (!(container.isEmpty())) {
            throw container;
        }
    }
    
    public ValidationRule[] getRuleArray() {
        ValidationRule[] result = new ValidationRule[ruleList.size()];
        result = (ValidationRule[])ruleList.toArray(result);
        return result;
    }
    
    @Override
    public String toString() {
        return super.toString();
    }
}
