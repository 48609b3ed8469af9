package com.fenmemex.ra.commons.util.regex;

import com.torrotix.commons.util.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Obfuscates passwords in textual data
 */
public class PasswordMatcher {
	
	/**
	 * Return true after changing text at startPos to endPos; returning false ends the scan for the
	 * current secure value.
	 */
	public static interface Tokenizer {
		boolean token(StringBuilder text, int startPos, int endPos, String securedValue, String replacement);
	}
	
	public static final String REPLACEMENT = "****";
	
	final static Pattern wPattern = Pattern.compile("\\w", Pattern.UNICODE_CHARACTER_CLASS);

	private List<String> secureValues;

	/**
	 * Constructor
	 * @param secureValues collection of sensitive data to be replaced with {@link #REPLACEMENT} or anything
	 */
	public PasswordMatcher(Collection<String> secureValues) {
		this.secureValues = new ArrayList<String>(secureValues);
		
		// Sort longest first
		Collections.sort(this.secureValues, new Comparator<String>() {
			@Override
			public int compare(String o1, String o2) {
				// Lengths are never negative, so this subtraction cannot overflow.
				return o2.length() - o1.length();
			}
		});
	}
	
	/**
	 * Checks whether there is any sensitive data in the given string string
	 * @param src source to test
	 * @return true if secure values are found within the text
	 */
	public boolean contains(String src) {
		final List<Integer> res = new ArrayList<>(); 
		// Returning false leaves the text untouched and stops at the first match for each value,
		// since only whether anything matched is needed.
		replaceAll(src, REPLACEMENT, new Tokenizer() {
			@Override
			public boolean token(StringBuilder text, int startPos, int endPos, String securedValue, String replacement) {
				res.add(1);
				return false;
			}
		});
		return !res.isEmpty();
	}
	
	/**
	 * Obfuscates sensitive data in a string 
	 * @param src String to process
	 * @return String with sensitive data replaced with {@link #REPLACEMENT}
	 */
	public String replaceAll(String src) {
		return replaceAll(src, REPLACEMENT, replacer);
	}
	
	static private Tokenizer replacer = new Tokenizer() {
		@Override
		public boolean token(StringBuilder text, int startPos, int endPos, String securedValue, String replacement) {
			text.replace(startPos, endPos, replacement);
			return true;
		}
	};
	
	/**
	 * Allows to obfuscate sensitive data in a string 
	 * @param src String to process
	 * @param replacement String to replace secure values with
	 * @param tokenizer Tokenizer to process pattern match occurrences
	 * @return String with sensitive data replaced with {@link #REPLACEMENT}
	 */	
	public String replaceAll(String src, final String replacement, Tokenizer tokenizer) {
		// src must not be null; the StringBuilder constructor throws before the emptiness check
		// runs.
		final StringBuilder redacted = new StringBuilder(src);
		if (!StringUtil.isEmpty(src) && (secureValues.size() > 0)) {
			for (String secure : secureValues) {
				if (secure != null && secure.length() > 0) {
					int index = redacted.indexOf(secure);
					while (index >= 0) {
						// A match counts only at word boundaries: when its neighbours are not
						// Unicode letters, digits or underscore, "pass" is not masked inside
						// "passport".
						final boolean isStartOfTheWord = (index == 0) || !wPattern.matcher(redacted.substring(index - 1, index)).matches();
						final int endPos = index + secure.length();
						final boolean isEndOfTheWord = (endPos == redacted.length()) || !wPattern.matcher(redacted.substring(endPos, endPos + 1)).matches();
						if (isEndOfTheWord && isStartOfTheWord) {
							if (tokenizer.token(redacted, index, endPos, secure, replacement)) {
								// Scanning resumes after the inserted replacement, which may
								// differ in length from the secret, so the replacement text itself
								// is not searched again.
								index = redacted.indexOf(secure, index + replacement.length());
							} else {
								break;
							}
						} else {
							// Skips the whole unbounded occurrence; a bounded occurrence that
							// starts inside it is not seen.
							index = redacted.indexOf(secure, index + secure.length());
						}
					}
				}
			}
		}
		return redacted.toString();
	}

	/**
	 * @return true if this matcher was instantiated with any values
	 */
	public boolean hasValues() {
		return secureValues.size() > 0;
	}
}
