/*
 * Literal type for a Java class whose parser key is the class name followed by a bracketed
 * pattern. parseKey checks a key's shape and prefix and returns a new instance for the same class
 * with that key.
 */
package com.selsaren.literal.impl;

import com.selsaren.msg.IVariablePluginValue;

public class VariableLiteralType<T> extends LiteralType implements IVariablePluginValue {

	protected final Class<T> clazz;

	public VariableLiteralType(Class<T> clazz, String parserPluginKey) {
		super(clazz, parserPluginKey);
		this.clazz = clazz;
	}

	@Override
	public IVariablePluginValue parseKey(String parserPluginKey) {
		if (parserPluginKey == null) {
			return null;
		}

		final int firstLeftBracketIndex = parserPluginKey.indexOf('[');
		// Rejects keys with no '[' (index -1) or starting with one, such as "[x]" (index 0).
		if (firstLeftBracketIndex < 1) {
			return null;
		}

		final int lastRightBracketIndex = parserPluginKey.lastIndexOf(']');
		// Requires a ']' after the first '['; "date[]" passes because 5 is not below 4 + 1.
		if (lastRightBracketIndex < firstLeftBracketIndex + 1) {
			return null;
		}

		final String className = clazz.getSimpleName();
		final String classNameInKey = parserPluginKey.substring(0, firstLeftBracketIndex);
		// The prefix match ignores case, so "DATE[yyyy]" is accepted for Date.
		if (!className.equalsIgnoreCase(classNameInKey)) {
			return null;
		}

		return new VariableLiteralType<>(clazz, parserPluginKey);
	}

}
