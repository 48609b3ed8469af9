package com.torrotix.commons.validation.rules;

import com.torrotix.commons.validation.ValidationException;
import com.torrotix.commons.validation.ValidationRule;
import com.torrotix.commons.validation.ValidationRules;

import java.io.File;

/**
 * Validation rule that tests if a string or File is a valid path to a non-empty directory, and
 * throws a ValidationException if no directory is found at the given location, the location exists
 * but does not point to a directory or it points to a directory that does not contain any files
 * or sub-directories.
 */
public class NonEmptyDirectoryRule
extends ValidationRule {

	public NonEmptyDirectoryRule() {
		super();
	}
	
	public void validate(Object newValue, ValidationRules rules, String configuratorName) throws ValidationException {
        File f = null;
        String dirName = null;
        
        if (newValue instanceof File 
        		|| (newValue instanceof String)) {
    		if (newValue instanceof File) {
    			f = (File)newValue;
        		dirName = f.getPath();
    		} else {
    			dirName = (String)newValue;
    			// String paths go through createFile so subclasses can change how they resolve.
    			f = createFile(dirName);
    		}

			// Checks run in this order so the message names the first failing condition, and the
			// directory is listed only once it exists.
			if (!f.exists()) {
    			throw new ValidationException(String.format("Nothing found at path \"%s\".", dirName));
    		} else if (!f.isDirectory()) {
    			throw new ValidationException(String.format("Path \"%s\" is not a directory.", dirName));
    		} else if (f.listFiles() == null) {
    			throw new ValidationException(String.format("Directory at location \"%s\" cannot be read.", dirName));
    		} else if (f.listFiles().length < 1) {
    			throw new ValidationException(String.format("Directory at location \"%s\" is empty.", dirName));
    		}
    		return;
        }
        // Reached for null and for any type other than File or String.
        throw new ValidationException("Validation object must be a file or string");
    }
	
	/**
	 * Creates the File for a path given as a string; subclasses may override it.
	 */
	protected File createFile(String s) {
		return new File(s);
	}
}
