/*
 * Applies an XML element's settings to a rule. Each param child becomes a setParameter call, and
 * then the element's isWarning attribute sets the warning flag. Any exception on the way,
 * including one from setParameter, is rethrown wrapped in a new ValidationConfigurationException.
 */
package com.torrotix.commons.validation;

import com.torrotix.commons.xml.DOMUtils;

import java.util.List;

import org.w3c.dom.Element;

public class ValidationRuleConfigurator {
    
    private static String PARAMETER_KEY = "param";
    
    private static String VALUE_KEY = "value";
    
    private static String IS_WARNING_KEY = "isWarning";
    
    private static String NAME_KEY = "name";

    
    public void configureRule(ValidationRule validationRule, Element validationElement)
        throws ValidationConfigurationException {
        
        try {
            List paramList = DOMUtils.getChildElementList(validationElement, PARAMETER_KEY);
            for (int j = 0; j < paramList.size(); j++) {
                Element paramElement = (Element) paramList.get(j);
                String name = paramElement.getAttribute(NAME_KEY);
                String value = paramElement.getAttribute(VALUE_KEY);
    
                validationRule.setParameter(name, value);
            }
            
            String isWarningAttr = validationElement.getAttribute(IS_WARNING_KEY);
            // Only "true" or "yes", in any case, make a warning. An absent attribute or any other
            // value sets the flag false, overwriting what an earlier call set.
            boolean isWarning = (("true".equalsIgnoreCase(isWarningAttr)) ||
                                 ("yes".equalsIgnoreCase(isWarningAttr)));
            validationRule.setWarning(isWarning);
        }
        catch (Exception e) {
            throw new ValidationConfigurationException(e);
        }
    }

}
