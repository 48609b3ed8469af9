/*
 * Reports failed validation. One exception can stand for a single rule failure, tagged with the
 * rule, the owning object, a target id and a warning flag. It can also act as a container that
 * gathers other such exceptions. Adding a nested exception copies its messages upward, so the
 * outermost list holds every message below it. Each printStackTrace overload ends in the
 * PrintWriter form, which prints the gathered messages before the normal trace.
 */
package com.torrotix.commons.validation;

import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

public class ValidationException extends Exception {
    private static final long serialVersionUID = 9149545515493001119L;
    
    protected List validationMessageList = new ArrayList(); // The list of messages this exception has gathered (these are strings)
    
    protected List validationExceptionList = new ArrayList(); // The list of exceptions this exception has gathered
    
    protected boolean isWarning = false; // A flag indicating if this is a warning or not
    
    protected ValidationRule rule = null; // The rule this exception was thrown from
    
    /**
     * Object that owns the validated target; it is only stored, read back and printed by toString.
     */
    protected Object targetOwner = null;
    
    protected Object targetId = null;
    
    public ValidationException() {
        super();
    }

    /**
     * The message goes only into the message list, not to the superclass, so getMessage returns
     * null for exceptions built this way.
     */
    public ValidationException(String firstMessage) {
        validationMessageList.add(firstMessage);
    }
    
    /**
     * rule must be non-null, because the warning flag is copied from it here; later changes to the
     * rule's flag are not seen.
     */
    public ValidationException(ValidationRule rule, Object targetOwner, Object targetId) {
        super();

        this.rule = rule;
        this.targetOwner = targetOwner;
        this.targetId = targetId;
        this.isWarning = rule.isWarning();
    }

    public ValidationException(ValidationRule rule, Object targetOwner, Object targetId, String message) {
        super(message);
        this.rule = rule;
        this.targetOwner = targetOwner;
        this.targetId = targetId;
        
        this.isWarning = rule.isWarning();
    }
    
    public boolean isWarning() {
        return isWarning;
    }
    
    public void setWarning(boolean isWarning) {
        this.isWarning = isWarning;
    }
    
    public ValidationRule getValidationRule() {
        return rule;
    }
    
    public void setValidationRule(ValidationRule rule) {
        this.rule = rule;
    }
    
    public Object getTargetOwner() {
        return targetOwner;
    }
    
    public void setTargetOwner(Object targetOwner) {
        this.targetOwner = targetOwner;
    }
    
    public Object getTargetId() {
        return targetId;
    }
    
    public void setTargetId(Object targetId) {
        this.targetId = targetId;
    }
    
    
    public void addMessage(String message) {
        validationMessageList.add(message);
    }
    

    /**
     * Looks only at gathered exceptions, so an exception holding only messages from the
     * constructor or addMessage still counts as empty. ValidationRules.validate uses this to
     * decide whether to throw.
     */
    public boolean isEmpty() {
        return validationExceptionList.isEmpty();
    }
    
    public ValidationException[] getValidationExceptionArray() {
        ValidationException[] result = new ValidationException[validationExceptionList.size()];
        result = (ValidationException[]) validationExceptionList.toArray(result);
        return result;
    }
    
    public String[] getValidationMessageArray() {
        String[] result = new String[validationMessageList.size()];
        result = (String[]) validationMessageList.toArray(result);
        return result;
    }

    /**
     * Messages are copied at the time of the call, so later additions to the nested exception do
     * not appear here. Example: nesting an exception with two messages into one with one message
     * leaves three.
     */
    public void addValidationException(ValidationException exception) {
        validationExceptionList.add(exception);
        String[] messageArray = exception.getValidationMessageArray();
        for (String message : messageArray) {
            validationMessageList.add(message);
        }
    }

    @Override
    public void printStackTrace() {
        printStackTrace(new PrintStream(System.err));
    }

    @Override
    public void printStackTrace(PrintStream ps) {
        // Wraps the stream so the PrintWriter overload does the printing. The flush is needed
        // because the writer buffers; the stream itself is left open.
        PrintWriter pw = new PrintWriter(new OutputStreamWriter(ps));
        printStackTrace(pw);
        pw.flush();
    }

    @Override
    public void printStackTrace(PrintWriter pw) {
        String[] messageArray = getValidationMessageArray();
        for (String element : messageArray) {
            pw.println("ValidationException message: " + element);
        }
        super.printStackTrace(pw);
    }

    @Override
    public String toString() {
        return "ValidationException {\n" +
               "validationRule:    " + rule + "\n" +
               "targetOwner:        " + targetOwner + "\n" +
               "targetId:            " + targetId + "\n" +
               "isWarning:            " + isWarning + "\n" +
               "}\n";
    }

}
