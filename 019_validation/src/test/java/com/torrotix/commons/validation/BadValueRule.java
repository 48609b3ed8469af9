package com.torrotix.commons.validation;

/**
 * A caller's rule for the tests: its target, resolved by the configurator name, fails when it
 * equals the "bad" parameter.
 */
public class BadValueRule extends ValidationRule {
    private String bad;

    @Override
    public void setParameter(String paramName, String paramValue) {
        bad = paramValue;
    }

    @Override
    public void validate(Object o, ValidationRules rules, String configuratorName) throws ValidationException {
        Object target = resolveTarget(o, configuratorName);
        if (bad.equals(target)) {
            throw new ValidationException(this, o, target, bad);
        }
    }
}
