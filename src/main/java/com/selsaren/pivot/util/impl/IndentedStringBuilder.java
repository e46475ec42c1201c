package com.selsaren.pivot.util.impl;

/**
 * A string builder writing tree-like text: each {@link #newLine() new line} starts with one tab
 * per depth level.
 */
public class IndentedStringBuilder {

	/** The text written so far. */
	protected final StringBuilder underlying = new StringBuilder();

	/** The current depth. */
	protected int depth = 0;

	/**
	 * Appends the text of an object.
	 *
	 * @param o the object
	 * @return this builder
	 */
	public IndentedStringBuilder append(final Object o) {
		underlying.append(o);
		return this;
	}

	/**
	 * Starts a new line, indented to the current depth.
	 *
	 * @return this builder
	 */
	public IndentedStringBuilder newLine() {
		underlying.append(System.lineSeparator());
		for (int i = 0; i < depth; i++) {
			underlying.append('\t');
		}
		return this;
	}

	/**
	 * Indents the next lines one level more.
	 *
	 * @return this builder
	 */
	public IndentedStringBuilder increaseDepth() {
		depth++;
		return this;
	}

	/**
	 * Indents the next lines one level less.
	 *
	 * @return this builder
	 */
	public IndentedStringBuilder decreaseDepth() {
		if (depth == 0) {
			throw new IllegalStateException("The depth is already 0");
		}
		depth--;
		return this;
	}

	/**
	 * @return the underlying builder, to append to it directly
	 */
	public StringBuilder getUnderlying() {
		return underlying;
	}

	@Override
	public String toString() {
		return underlying.toString();
	}

}
