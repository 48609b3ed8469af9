/*
 * Base for validation rules. Subclasses override the three-argument validate and throw
 * ValidationException on failure, while configuration code sets parameters and the warning flag.
 * Named target resolvers let a rule validate an object derived from the one it was given.
 */
package com.torrotix.commons.validation;

import java.util.HashMap;
import java.util.Map;

public abstract class ValidationRule {
    protected boolean isWarning = false;
    
    protected Map targetResolverMap = new HashMap();
    
    /**
     * Rejects every parameter by default, so any param given to a rule that does not override this
     * fails configuration.
     */
    public void setParameter(String paramName, String paramValue) throws ValidationConfigurationException {
        throw new ValidationConfigurationException("This validation rule does not accept any parameters");
    }
    
    public void validate(Object o, ValidationRules rules) throws ValidationException {
        validate(o, rules, null);
    }
    
    public void validate(Object o, ValidationRules rules, String configuratorName) throws ValidationException {
    }
    
    @Override
    public String toString() {
        return this.getClass().getName();
    }
    
    public ValidationRuleTargetResolver getTargetResolver(String name) {
        return (ValidationRuleTargetResolver)targetResolverMap.get(name);
    }
    
    public void addTargetResolver(String name, ValidationRuleTargetResolver targetResolver) {
        this.targetResolverMap.put(name, targetResolver);
    }
    
    public boolean isWarning() {
        return isWarning;
    }
    
    public void setWarning(boolean isWarning) {
        this.isWarning = isWarning;
    }
    
    /**
     * Falls back to the given object itself when no resolver is registered under resolverName.
     */
    protected Object resolveTarget(Object o, String resolverName) {
        ValidationRuleTargetResolver targetResolver = getTargetResolver(resolverName);
        if (targetResolver != null) {
            return targetResolver.resolveTarget(o);
        }
        else {
            return o;
        }
    }

}
