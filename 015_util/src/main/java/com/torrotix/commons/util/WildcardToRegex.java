package com.torrotix.commons.util;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;

import java.util.regex.Pattern;

/**
 * Takes a wildcard string and converts it to a regular expression
 * Valid wildcards are: 
 * 		*	- any number of any characters
 * 		?	- a single instance of any character
 */
@BridgeMethodsAdded
public class WildcardToRegex {
	
	
	/**
	 *  Converts wildcards to regex
	 *  @param input the wildcard string
	 */
	public static Pattern convert(String input) {
		StringBuffer result = new StringBuffer();
		
		// Null, empty or whitespace-only input yields an empty pattern, which matches only the
		// empty string.
		if (input != null && input.trim().length() > 0) {
			
			for (int i = 0; i < input.length(); i++) {
				String converted = null;
				char c = input.charAt(i);
				
				// Wildcards map to regex: '*' becomes ".*" and '?' becomes ".".
				if (c == '*') {
					converted = ".*";
				} 
				else if (c == '?') {
					converted = ".";
				}
				else if (c == '{' || c == '}' || c == '(' || c == ')'
						|| c == '[' || c == ']' || c == '|' || c == '+' 
						|| c == '-' || c == '^' || c == '&'
						|| c == '.' || c == '$' || c == '\\') {
					// Regex metacharacters are escaped so they match literally.
					converted = "\\" + c;
				}
				else {
					// All other characters pass through unchanged.
					converted = "" + c;
				}
				
				result.append(converted);
			}
		}
		
		// throws PatternSyntaxException 
		return Pattern.compile(result.toString());
	}
}
