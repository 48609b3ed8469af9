/*
 * Subtype of ValidationException. Its own validationMessageList hides the inherited field, and the
 * inherited methods keep using the inherited one.
 */
package com.torrotix.commons.validation;

import java.util.ArrayList;
import java.util.List;

public class ValidationWarningException extends ValidationException {
    
    List validationMessageList = new ArrayList();
    
    public ValidationWarningException() {
        super();
    }
    
    public ValidationWarningException(String firstMessage) {
        super(firstMessage);
    }
}
