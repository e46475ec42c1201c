package com.selsaren.pivot.util.impl;

import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;

/**
 * Utility methods dedicated to pivot objects naming.
 * <p>
 * It allows to quote and unquote unique names as well as escaping internal members names.
 * <p>
 * Unique names are quoted using '[' and ']' characters (cf. {@link #quote(CharSequence...)}).
 * <p>
 * Internal members names escape ']' by doubling it to preserve the identifier syntax (cf. {@link #escapeAndAppend(CharSequence, StringBuilder)}).
 */
public class MdxNamingUtil {

	/** MDX Identifier separator character = '.' */
	static final char SEPARATOR = '.';
	/** MDX Identifier opening character = '[' */
	static final char IDENTIFIER_START = '[';
	/** MDX Identifier closing character = ']' */
	static final char IDENTIFIER_END = ']';

	/**
	 * Quotes the pattern dimName.hierName to create a valid unique name for a hierarchy.
	 * 
	 * @param dimName
	 *            the dimension name
	 * @param hierName
	 *            the hierarchy name
	 * @return the hierarchy unique name
	 */
	public static String hierarchyUniqueName(String dimName, String hierName) {
		StringBuilder sb = new StringBuilder();
		// Given a builder, quoteAndAppend returns that same builder, so the reassignment keeps sb.
		sb = quoteAndAppend(dimName, sb);
		// The 'Measures' hierarchy is only dimName (e.g. [Measures])
		if (!dimName.equals("Measures")) {
			sb.append(SEPARATOR);
			quoteAndAppend(hierName, sb);
		}

		return sb.toString();
	}

	/**
	 * Quotes the provided dimension name to create a valid unique name for a dimension, namely [dimName].
	 * 
	 * @param dimName
	 *            the dimension name
	 * @return the dimension unique name
	 */
	public static String dimensionUniqueName(String dimName) {
		return quote(dimName);
	}

	/**
	 * Quotes the patterns [dimName].[hierName].[levelName] to create a valid unique name for a level.
	 * 
	 * @param level
	 *            the level
	 * @return the level unique name
	 */
	public static String levelUniqueName(ILevelInfo level) {
		final String dimName = level.getHierarchyInfo().getDimensionInfo().getName();
		final String hierName = level.getHierarchyInfo().getName();

		// For example, dimension Geo, hierarchy City and level Town give [Geo].[City].[Town].
		return quote(dimName, hierName, level.getName());
	}

	/**
	 * Quotes the patterns [Measures].[measureName] to create a valid unique name for a measure.
	 * 
	 * @param measureName
	 *            the measure name
	 * @return the measure unique name
	 */
	public static String measureUniqueName(String measureName) {
		// For example, "pnl" gives [Measures].[pnl].
		return quote("Measures", measureName);
	}

	/**
	 * Quotes multiple identifiers and separate them with a '.' character.
	 * <p>
	 * Internal members name are escaped/quoted to double their ']' characters e.g. for a member names
	 * <code>member]name</code>, the resulting output would be [member]]name].
	 * 
	 * @param segments
	 *            the identifiers objects
	 * @return the full name of the given segments
	 */
	public static String quote(CharSequence... segments) {
		StringBuilder sb = new StringBuilder();
		for (CharSequence segment : segments) {
			quoteAndAppend(segment, sb);
			sb.append(SEPARATOR);
		}
		// This drops the trailing separator. At least one segment is needed: with none, the length
		// would become -1 and setLength throws.
		sb.setLength(sb.length() - 1);
		return sb.toString();
	}

	/**
	 * MDX identifier escaping is pretty straightforward when done iteratively.
	 * <p>
	 * Each time a ']' is found in the identifier content, it is doubled.
	 * Then the identifier is surrounded by brackets.
	 * <p>
	 * Resulting pseudo code:
	 * <code>
	 * StringBuilder sb;
	 * for(char c: content)
	 * {
	 * if(c == ']')
	 * {
	 * sb.append(c);
	 * }
	 * sb.append(c);
	 * }
	 * </code>
	 * 
	 * @param toQuote
	 *            The content to escape
	 * @param builder
	 *            The {@link StringBuilder} to use
	 * @return The enriched {@link StringBuilder} or the newly created one.
	 */
	public static StringBuilder quoteAndAppend(CharSequence toQuote, StringBuilder builder) {
		int toQL = toQuote.length();
		if (null == builder) {
			builder = new StringBuilder(toQL + 2);
		} else {
			// Room is reserved for the content and both brackets. Each doubled ']' can still make
			// the builder grow.
			builder.ensureCapacity(builder.length() + toQL + 2);
		}

		builder.append(IDENTIFIER_START);

		escapeAndAppend(toQuote, builder);
		builder.append(IDENTIFIER_END);
		return builder;
	}

	/**
	 * Unquote and unescape the specified {@link CharSequence}.
	 * <p>
	 * Warning this method does not check that the unescaping will drop {@link #IDENTIFIER_END} character.
	 * Unquoting and unescaping traditional pivot names using this method may therefore involve data loss.
	 * <p>
	 * Pseudo code:
	 * <code>
	 * StringBuilder sb;
	 * for(char c: content)
	 * {
	 * if(c == ']')
	 * {
	 * if(end)
	 * {
	 * sb.append(']'); // Only keep one of the two double ']'
	 * end = false; // Escape extra duplication
	 * }
	 * else
	 * {
	 * end = true;
	 * }
	 * }
	 * else
	 * {
	 * end=false;
	 * sb.append(c);
	 * }
	 * }
	 * </code>
	 * 
	 * @param toUnquote
	 *            the string to unescape
	 * @return the unescaped string
	 */
	public static CharSequence unquote(CharSequence toUnquote) {
		int i;
		int from = 1; // Copy starting index. Begin after first '['
		boolean firstQuote = false; // Whether or not we are testing a following ']'.
		final int lastCharIndex = toUnquote.length() - 1;
		// An empty input fails here on charAt(0). Text not wrapped in brackets comes back
		// unchanged, without unescaping.
		if (toUnquote.charAt(0) != IDENTIFIER_START || toUnquote.charAt(lastCharIndex) != IDENTIFIER_END) {
			// Not an escaped identifier, returns its content without decoding
			return toUnquote;
		}
		StringBuilder tmpBuilder = new StringBuilder();
		// from marks the start of text not yet copied. For "[a]]b]", the ']' at index 3 copies
		// "a]" (indices 1 to 2) and moves from past it, dropping the duplicate. The tail "b" is
		// copied after the loop, giving a]b.
		for (i = 1; i < lastCharIndex; i++) { // Do not care about first and last character since it's our brackets.
			if (toUnquote.charAt(i) == IDENTIFIER_END) {
				if (firstQuote) {
					tmpBuilder.append(toUnquote, from, i);
					from = i + 1;
					firstQuote = false;
				} else {
					firstQuote = true;
				}
			} else {
				// A lone ']' is kept as is; only adjacent pairs collapse.
				firstQuote = false;
			}
		}
		// from moves only if a pair collapsed. Otherwise the inner text is returned as a
		// subsequence without copying.
		if (from > 1) {
			// Nothing is left to copy when the content ended with a doubled ']'.
			if (from < lastCharIndex) {
				tmpBuilder.append(toUnquote, from, lastCharIndex);
			}
			return tmpBuilder;
		}
		// "Default" case: no substitution of double ']' is necessary.
		return toUnquote.subSequence(from, lastCharIndex);
	}

	/**
	 * Escapes the occurrences of terminator (e.g. '[' or ']' ) by duplicating them.
	 * 
	 * @param toQuote
	 *            the string which will be quoted
	 * @param builder
	 *            the builder which will receive the escaped string
	 * @param terminator
	 *            the character to replace
	 * @return the provided {@link StringBuilder} containing the escaped version of the provided content
	 */
	public static CharSequence escapeAndAppend(CharSequence toQuote, StringBuilder builder, char terminator) {
		final int toQL = toQuote.length();
		if (builder == null) {
			// no builder provided, create one
			builder = new StringBuilder(toQL);
		}
		int from = 0; // copy starting index
		for (int i = 0; i < toQL; i++) {
			if (terminator == toQuote.charAt(i)) {
				// The unescaped run is copied in one append rather than character by character.
				// For example, "a]b" becomes a]]b.
				if (from != i) {
					builder.append(toQuote, from, i);
				}
				// Duplicate terminator for escaping purposes
				builder.append(terminator);
				builder.append(terminator);
				from = i + 1;
			}
		}
		if (from < toQL) {
			builder.append(toQuote, from, toQL);
		}
		return builder;
	}

	/**
	 * Escapes the occurrences of ']' by duplicating them.
	 * 
	 * @param toQuote
	 *            the string which will be quoted
	 * @param builder
	 *            the builder which will receive the escaped string
	 * @return the provided {@link StringBuilder} containing the escaped version of the provided content
	 */
	public static CharSequence escapeAndAppend(CharSequence toQuote, StringBuilder builder) {
		return MdxNamingUtil.escapeAndAppend(toQuote, builder, ']');
	}
}
