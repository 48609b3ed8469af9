package com.torrotix.commons.validation;

/**
 * Finds the object a rule validates, given the object the rule was handed. A rule looks its
 * resolvers up by configurator name.
 */
public interface ValidationRuleTargetResolver {

    Object resolveTarget(Object o);
}
