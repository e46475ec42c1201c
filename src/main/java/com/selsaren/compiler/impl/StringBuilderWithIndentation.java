package com.selsaren.compiler.impl;

import java.util.Map;

/**
 * @param <BuilderT> The type of the builder. Allows builder methods to return the concrete builder.
 */
public class StringBuilderWithIndentation<BuilderT extends StringBuilderWithIndentation<BuilderT>> {

	/** New line macro */
	protected static final String NEW_LINE = "\n";

	/** Indentation macro */
	protected static final String INDENTATION = "\t";

	/** The object to build the compiled bindings */
	private final StringBuilder builder = new StringBuilder();

	/** The level of indentation */
	private int indentLevel = 0;

	/** The macros to replace in the source code */
	private final Map<String, String> macros;

	/**
	 * Constructs a builder.
	 *
	 * @param macros
	 * 		The macros to replace in the source code.
	 */
	protected StringBuilderWithIndentation(final Map<String, String> macros) {
		// May be null; replaceMacros then returns text unchanged.
		this.macros = macros;
	}

	/**
	 * Gives the level of indentation.
	 *
	 * @return The current level of indentation.
	 */
	protected int getIndentLevel() {
		return this.indentLevel;
	}

	/**
	 * Gets the value of the macro.
	 *
	 * @param macro
	 * 		The macro to get.
	 *
	 * @return The value of the macro.
	 */
	protected String getMacro(final String macro) {
		return this.macros.get(macro);
	}

	/**
	 * Replaces the macro by their value.
	 *
	 * @param str
	 * 		The string in which to make the replacements.
	 *
	 * @return The macro-replaced string.
	 */
	protected String replaceMacros(String str) {
		if (null != this.macros) {
			for (final Map.Entry<String, String> macro : this.macros.entrySet()) {
				// Each "$KEY$" is replaced by the value for KEY; with TYPE=Int, "$TYPE$Array"
				// becomes "IntArray". Entries apply in map iteration order, so whether a value
				// that contains another placeholder is expanded depends on that order.
				str = str.replace("$" + macro.getKey() + "$", macro.getValue());
			}
		}
		return str;
	}

	/**
	 * Builds the string corresponding to all the characters appended to the builder. Contrary to {@link #toString()},
	 * it will catch the macros {@link #macros} ans replace them by their value.
	 *
	 * @return The string corresponding to all the characters appended to the builder.
	 */
	protected String buildString() {
		return replaceMacros(this.builder.toString());
	}

	/**
	 * Adds a new line to the builder and returns it.
	 *
	 * @return The current appender.
	 */
	protected BuilderT startNewLine() {
		// Lines are started, not terminated: each new line writes the newline first, then the
		// indentation.
		return endLine()
				.appendIndentation();
	}

	/**
	 * Adds an empty line to the builder and returns it.
	 *
	 * @return The current appender.
	 */
	protected BuilderT emptyLine() {
		// Writes a bare newline without indentation; followed by appendNewLine it leaves one blank
		// line.
		return endLine();
	}

	/**
	 * Ends the current line of the builder.
	 *
	 * @return The current appender.
	 */
	protected BuilderT endLine() {
		return append(NEW_LINE);
	}

	/**
	 * Writes an indentation depending on the indent level set by calling {@link #indent()} or {@link #outdent()}.
	 *
	 * @return The current appender.
	 */
	protected BuilderT appendIndentation() {
		return append(INDENTATION.repeat(this.indentLevel));
	}

	/**
	 * Writes the specified object to this appender.
	 *
	 * @param object
	 * 		The object to append.
	 *
	 * @return The current appender.
	 */
	protected BuilderT append(final Object object) {
		// StringBuilder writes a null object as "null".
		this.builder.append(object);
		return getThis();
	}

	/**
	 * Writes the specified objects to this appender.
	 *
	 * @param objects
	 * 		The objects to append.
	 *
	 * @return The current appender.
	 */
	protected BuilderT append(
			final Object... objects) {

		for (final Object object : objects) {
			append(object);
		}
		return getThis();
	}

	/**
	 * Appends the objects specified depending on the condition.
	 *
	 * @param condition
	 * 		The condition
	 * @param objects
	 * 		The objects.
	 *
	 * @return The current appender.
	 */
	protected BuilderT appendIf(
			final boolean condition,
			final Object... objects) {

		return condition ? append(objects) : getThis();
	}

	/**
	 * Appends an object on a new line. The position of the builder is the same as {@link #append(Object)} except
	 * for the indentation that depends on {@link #indentLevel}..
	 *
	 * @param object
	 * 		The object to append.
	 *
	 * @return The current appender.
	 */
	protected BuilderT appendNewLine(final Object object) {
		return startNewLine()
				.append(object);
	}

	/**
	 * Appends objects on a new line. See {@link #appendNewLine(Object)} for more details.
	 *
	 * @param objects
	 * 		The objects to append.
	 *
	 * @return The current appender.
	 */
	protected BuilderT appendNewLine(
			final Object... objects) {

		// With no objects only a newline is written, without indentation.
		if (objects.length == 0) {
			return emptyLine();
		}

		startNewLine();
		for (final Object object : objects) {
			append(object);
		}
		return getThis();
	}

	/**
	 * Appends the objects specified depending on the condition on a new line.
	 *
	 * @param condition
	 * 		The condition
	 * @param objects
	 * 		The objects.
	 *
	 * @return The current appender.
	 */
	protected BuilderT appendNewLineIf(
			final boolean condition,
			final Object... objects) {

		return condition ? appendNewLine(objects) : getThis();
	}

	/**
	 * Appends one object to a new line with a specific indentation.
	 * More details are done on {@link #appendNewLine(Object...)} and the other functions starting with the
	 * name {@code appendNewLine}.
	 *
	 * @param additionalIndentation
	 * 		The additional number of tab.
	 * @param objects
	 * 		The objects to append.
	 *
	 * @return The current appender.
	 */
	protected BuilderT appendNewLineWithAdditionalIndentation(
			final int additionalIndentation,
			final Object... objects) {

		if (objects.length == 0) {
			return emptyLine();
		}

		// This writes newline, base indentation, then the extra tabs; at level 1 with 2 extra that
		// is three tabs.
		appendNewLine(INDENTATION.repeat(additionalIndentation));
		for (final Object object : objects) {
			append(object);
		}
		return getThis();
	}

	/**
	 * Returns a typed version of {@code 'this'} appender.
	 *
	 * @return The current appender.
	 */
	protected BuilderT getThis() {
		// The unchecked cast is valid only when a subclass passes its own type as BuilderT.
		return (BuilderT) this;
	}

	/**
	 * Increments by one the level of indentation.
	 *
	 * @return The current appender.
	 */
	protected BuilderT indent() {
		this.indentLevel++;
		return getThis();
	}

	/**
	 * Decrements by one the level of indentation.
	 *
	 * @return The current appender.
	 */
	protected BuilderT outdent() {
		// Clamped at zero, so an extra outdent is ignored rather than making the level negative.
		if (this.indentLevel > 0) {
			this.indentLevel--;
		}
		return getThis();
	}
}
