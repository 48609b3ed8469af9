package com.torrotix.commons.validation;

import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * A validation exception allows exceptions to be rolled up with messages
 */
public class ValidationException 
    extends Exception {
    
    private static final long serialVersionUID = 9149545515493001119L;
    
    /**
     * A list of this exception's own messages plus those copied from nested exceptions when they
     * are added.
     */
    protected List validationMessageList;
    
    /**
     * Nested validation exceptions, kept in the order they were added.
     */
    protected List validationExceptionList;
    
    protected boolean isWarning;
    
    protected ValidationRule rule;
    protected Object targetOwner;
    protected Object targetId;
    
    /**
     * Constructor
     */
    public ValidationException() {
        validationMessageList = new ArrayList();
        validationExceptionList = new ArrayList();
        isWarning = false;
        rule = null;
        targetOwner = null;
        targetId = null;
    }
    
    /**
     * Constructor
     */
    public ValidationException(String firstMessage) {
        this();
        validationMessageList.add(firstMessage);
    }
    
    /**
     * Constructor
     */
    public ValidationException(ValidationRule rule,
                               Object targetOwner,
                               Object targetId) {
        this();
        this.rule = rule;
        this.targetOwner = targetOwner;
        this.targetId = targetId;
        // The rule must be non-null. The warning flag is copied from the rule once, here; a later
        // setWarning call replaces it.
        isWarning = rule.isWarning();
    }
    
    /**
     * Constructor
     */
    public ValidationException(ValidationRule rule,
                               Object targetOwner,
                               Object targetId,
                               String message) {
        // This constructor does not chain to this(), so it creates both lists itself. The message
        // becomes the Throwable message and is not added to validationMessageList.
        super(message);
        validationMessageList = new ArrayList();
        validationExceptionList = new ArrayList();
        this.rule = rule;
        this.targetOwner = targetOwner;
        this.targetId = targetId;
        isWarning = rule.isWarning();
    }
    
    /**
     * Tells if this is a warning exception or an error exception
     * @return True if it is a warning exception
     */
    public boolean isWarning(){
        return isWarning;
    }

    /**
     * Sets the nature of this exception 
     * @param isWarning True if it is a warning exception
     */
    public void setWarning(boolean isWarning) {
        this.isWarning = isWarning;
    }

    /**
     * Gets the ValidationRule that this exception is for
     * @return The validation rule
     */
    public ValidationRule getValidationRule() {
        return rule;
    }

    /**
     * Sets the ValidationRule that this exception is for
     * @param rule The validation rule
     */
    public void setValidationRule(ValidationRule rule) {
        this.rule = rule;
    }
    
    /**
     * Gets the object this exception applies to
     * @return The target owner object
     */
    public Object getTargetOwner() {
        return targetOwner;
    }

    /**
     * Sets the object this exception applies to
     * @param targetOwner The object
     */
    public void setTargetOwner(Object targetOwner) {
        this.targetOwner = targetOwner;
    }

    /**
     * Gets the unique id of the target this exception applies to
     * @return The target owner's unique id
     */
    public Object getTargetId() {
        return targetId;
    }

    /**
     * Sets the unique id of the target this exception applies to
     * @param targetId The target owner's unique id
     */
    public void setTargetId(Object targetId) {
        this.targetId = targetId;
    }

    /**
     * Add a message to the list
     * @param message The message
     */
    public void addMessage(String message) {
        validationMessageList.add(message);
    }
    
    /**
     * Tells if this exception has no nested validation exceptions
     * @return True if this exception is empty
     */
    public boolean isEmpty() {
        // Only nested exceptions count, so an exception holding only messages from addMessage
        // still reports empty.
        return validationExceptionList.isEmpty();
    }
    
    /**
     * Gets an array of the nested exceptions
     * @return The array
     */
    public ValidationException[] getValidationExceptionArray() {
        ValidationException[] exceptions = new ValidationException[validationExceptionList.size()];
        exceptions = (ValidationException[]) validationExceptionList.toArray(exceptions);
        return exceptions;
    }
    
    /**
     * Gets an array of the validation messages
     * @return The array
     */
    public String[] getValidationMessageArray() {
        String[] result =  new String[validationMessageList.size()];
        result = (String[]) validationMessageList.toArray(result);
        return result;
    }

    /**
     * Adds a nested validation exception
     * @param exception The exception to nest
     */
    public void addValidationException(ValidationException exception) {
        // Messages are copied at the moment of nesting. Messages added to the nested exception
        // afterwards do not appear here. Because the nested exception already holds its own
        // children's copied messages, the whole tree ends up flattened into this list.
        validationExceptionList.add(exception);
        String messageArray[] = exception.getValidationMessageArray();
        for (String message : messageArray) {
            validationMessageList.add(message);
        }
    }
    
    /** (non-Javadoc)
     * @see java.lang.Throwable#printStackTrace()
     */
    public void printStackTrace() {
        // Routes through the PrintWriter overload so the validation messages are printed before
        // the normal trace.
        printStackTrace(new PrintStream(System.err));
    }

    /** (non-Javadoc)
     * @see java.lang.Throwable#printStackTrace(java.io.PrintStream)
     */
    public void printStackTrace(PrintStream ps) {
        // The writer is flushed, but not closed, so the output reaches ps before returning and ps
        // stays open.
        PrintWriter pw = new PrintWriter(new OutputStreamWriter(ps));
        printStackTrace(pw);
        pw.flush();
    }

    /** (non-Javadoc)
     * @see java.lang.Throwable#printStackTrace(java.io.PrintWriter)
     */
    public void printStackTrace(PrintWriter pw) {
        String messageArray[] = getValidationMessageArray();
        for (String element : messageArray) {
            pw.println("ValidationException message: " + element);
        }
        
        // The trace header printed by Throwable comes from toString() below, so it shows the rule
        // and target fields rather than the message text.
        super.printStackTrace(pw);
    }

    /** (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString() {
        // Leaves out both the messages and the Throwable message.
        return "ValidationException {\n" 
                   + "validationRule:    " + rule + "\n"
                   + "targetOwner:        " + targetOwner + "\n"
                   + "targetId:            " + targetId + "\n"
                   + "isWarning:            " + isWarning + "\n"
                   + "}\n";
    }

}
