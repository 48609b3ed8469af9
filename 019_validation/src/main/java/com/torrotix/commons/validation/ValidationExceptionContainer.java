/*
 * Collects ValidationException instances in insertion order as one throwable, merges other
 * containers into it and prints each held exception in turn. It keeps no messages of its own, so
 * all its output comes from the held exceptions.
 */
package com.torrotix.commons.validation;

import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

public class ValidationExceptionContainer extends Exception {
    List validationExceptionList = new ArrayList();

    public void addException(ValidationException validationException) {
        validationExceptionList.add(validationException);
    }

    public boolean isEmpty() {
        return validationExceptionList.isEmpty();
    }

    public ValidationException[] getValidationExceptionArray()
    {
        ValidationException[] result = new ValidationException[validationExceptionList.size()];
        result = (ValidationException[]) validationExceptionList.toArray(result);
        return result;
    }

    public void addExceptionContainer(ValidationExceptionContainer exceptionContainer)
    {
        // Copies the other container's exceptions as they are now. Later additions to it are not
        // reflected, and merging a container into itself doubles its contents.
        ValidationException[] exceptionArray = exceptionContainer.getValidationExceptionArray();
        for (ValidationException exception : exceptionArray) {
            validationExceptionList.add(exception);
        }
    }

    @Override
    public void printStackTrace() {
        printStackTrace(new PrintStream(System.err));
    }

    @Override
    public void printStackTrace(PrintStream ps) {
        PrintWriter pw = new PrintWriter(new OutputStreamWriter(ps));
        printStackTrace(pw);
        pw.flush();
    }

    @Override
    public void printStackTrace(PrintWriter pw) {
        // Prints nothing about this container itself: only a header line and the full trace of
        // each held exception.
        ValidationException[] exceptionArray = getValidationExceptionArray();
        for (ValidationException element : exceptionArray) {
            pw.println("ValidationException: " + element.getMessage());
            element.printStackTrace(pw);
        }
    }
}
