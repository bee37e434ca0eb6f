package com.ibm.cloud.torrotix.sync.util;

import java.io.File;
import java.util.regex.Pattern;

import org.springframework.stereotype.Component;

/**
 * Methods for validating input parameters that come from the model.
 */
@Component("InputValidator")
public class InputValidator {
	
	/*
	 * Make sure the passed in String contains only letters, digits and hyphens
	 * throws IllegalArgumentException if the passed in String contains any other character
	 */
	public boolean lettersNumbers(String input) {
		// Empty input matches, and the trailing hyphen in the class is literal. Null input throws
		// NullPointerException. The method never returns false.
		Pattern pattern = Pattern.compile("^[a-zA-Z0-9-]*$");
	    if (!pattern.matcher(input).matches()) {
	        throw new IllegalArgumentException("Invalid Input: this should be anything");
	    }
		return true;
    }
	
	/**
	 * Accepts any String that matches ".*".
	 * throws IllegalArgumentException if the passed in String does not match
	 */
    public boolean any(String s) {
        // Without DOTALL, '.' does not match line terminators, so input containing a line break
        // throws.
        Pattern pattern = Pattern.compile(".*");
        if (!pattern.matcher(s).matches()) {
            throw new IllegalArgumentException("Invalid Input: this should be anything");
        }
        return true;
    }
    
    /**
     * Allow anything
     */
    public boolean any(byte[] b) {
        return true;
    }

    /**
     * No validation is performed.
     */
    public boolean any(File f) {
        return true;
    }
}
