package com.selsaren.msg.keyvalue;

/**
 * Utility interface used as a functional interface for methods that check if a key is linked to something.
 * Linking can be checked based on several criteria, like prefix or suffix, or anything else.
 * Examples of use include matching keys based on key value or tags
 *
 *
 */
public interface IKeyMatcher {
	/**
	 * Return true if the signature matched the matcher used
	 * @param signature signature to match against the matcher
	 * @return true if the signature is linked with the current instance, false otherwise
	 */
	boolean matches(String signature);
}
