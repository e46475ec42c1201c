package com.syvirel.biz.pivot.cube.hierarchy.impl;

import com.syvirel.biz.pivot.cube.hierarchy.IPatternMatcher;

/**
 * Base {@link IPatternMatcher} implementation.
 * 
 * Check if input string matches the pattern <br>
 * Currently only asterisk support
 *
 */
public abstract class APatternMatcher implements IPatternMatcher {

	/**
	 * The pattern to use to accept member labels
	 */
	protected final String pattern;

	/**
	 * Constructor.
	 *
	 * @param pattern The pattern to use.
	 */
	protected APatternMatcher(String pattern) {
		this.pattern = pattern;
	}

	@Override
	public String getPattern() {
		return this.pattern;
	}

	/**
	 * Returns the index within the given string of the first occurrence of the
	 * specified substring, starting the search at the given index.
	 *
	 * @param line           The string to check.
	 * @param substring      The substring.
	 * @param upperSubstring The upper case substring (<code>null</code> if case
	 *                       insensitive is not needed).
	 * @param lowerSubstring The lower case substring (<code>null</code> if case
	 *                       insensitive is not needed).
	 * @param fromIndex      The index to start the search from.
	 * @return If no such value of k exists, then -1 is returned.
	 */
	protected abstract int indexOf(String line, String substring, String upperSubstring, String lowerSubstring,
			int fromIndex);

	/**
	 * Tests if the string starts with the specified prefix.
	 *
	 * @param line       The string to check.
	 * @param prefix     The prefix.
	 * @param upperCasePrefix The upper case prefix (<code>null</code> if case
	 *                        insensitive is not needed).
	 * @param lowerCasePrefix The lower case prefix (<code>null</code> if case
	 *                        insensitive is not needed).
	 * @return <code>true</code> is the substring starts with the prefix.
	 */
	protected abstract boolean startsWith(String line, String prefix, String upperCasePrefix, String lowerCasePrefix);

	/**
	 * Tests if this string ends with the specified suffix. 
	 *
	 * @param line       The string to check.
	 * @param suffix     The suffix.
	 * @param upperCaseSuffix The upper case suffix (<code>null</code> if case
	 *                        insensitive is not needed).
	 * @param lowerCaseSuffix The lower case suffix (<code>null</code> if case
	 *                        insensitive is not needed).
	 * @return <code>true</code> if the string ends with the suffix and
	 *         <code>false</code> otherwise.
	 */
	protected abstract boolean endsWith(String line, String suffix, String upperCaseSuffix, String lowerCaseSuffix);

	/**
	 * Check if <code>line</code> is matched by <code>patternSplit</code>.
	 *
	 * @param line               The string to test.
	 * @param patternSplit       The pattern split in pass through substrings.
	 * @param patternSplitUpper  Th upper case version of <code>patternSplit</code>
	 *                           (<code>null</code> if case sensitive).
	 * @param patternSplitLower  The lower case version of
	 *                           <code>patternSplit</code> (<code>null</code> if case
	 *                           sensitive).
	 * @param patternStartsWithAsterisk True if the pattern starts with an asterisk.
	 * @param patternEndsWithAsterisk True if the pattern ends with an asterisk.
	 * @return <code>true</code> if line starts with <code>patternSplit[0]</code>,
	 *         ends with <code>patternSplit[patternSplit.length-1]</code> and
	 *         contains each substring in <code>patternSplit[i]</code> in the
	 *         correct order.
	 */
	protected boolean match(final String line, final String[] patternSplit, final String[] patternSplitUpper,
			final String[] patternSplitLower, final boolean patternStartsWithAsterisk,
			final boolean patternEndsWithAsterisk) {

		// Limit positions
		int leftLineLim = 0;
		// Line positions [leftLineLim, rightLineLim) still free for middle pieces. Pattern indexes
		// [leftPatLim, rightPatLim) are the pieces still to find.
		int rightLineLim = line.length();

		int leftPatLim = 0;
		int rightPatLim = patternSplit.length;

		// No leading asterisk means piece 0 is an anchored prefix. A null upper array means
		// case-sensitive, and then the lower array is never read.
		if (!patternStartsWithAsterisk) {
			if (patternSplitUpper == null) {
				if (!startsWith(line, patternSplit[0], null, null)) {
					return false;
				}
			} else {
				if (!startsWith(line, patternSplit[0], patternSplitUpper[0], patternSplitLower[0])) {
					return false;
				}
			}
			// The prefix is consumed, so middle pieces are searched after it and piece 0 is
			// skipped.
			leftLineLim = patternSplit[0].length();
			leftPatLim++;
		}

		// No trailing asterisk means the last piece is an anchored suffix.
		if (!patternEndsWithAsterisk) {
			if (patternSplitUpper == null) {
				if (!endsWith(line, patternSplit[rightPatLim - 1], null, null)) {
					return false;
				}
			} else {
				if (!endsWith(line, patternSplit[rightPatLim - 1], patternSplitUpper[rightPatLim - 1],
						patternSplitLower[rightPatLim - 1])) {
					return false;
				}
			}
			// The suffix reserves the tail of the line. Example: for line "abXcdYef" and pieces
			// ["ab","cd","ef"], rightLineLim becomes 6.
			rightLineLim -= patternSplit[rightPatLim - 1].length();
			rightPatLim--;
			// A distinct prefix and suffix must not overlap within the line.
			if (rightPatLim >= leftPatLim && leftLineLim > rightLineLim) {
				return false;
			}
		}

		for (int i = leftPatLim; i < rightPatLim; i++) {
			int newLeftLineLim;
			if (patternSplitUpper == null) {
				newLeftLineLim = indexOf(line, patternSplit[i], null, null, leftLineLim);
			} else {
				newLeftLineLim = indexOf(line, patternSplit[i], patternSplitUpper[i], patternSplitLower[i], leftLineLim);
			}
			if (newLeftLineLim == -1) {
				return false;
			}

			// The next piece is searched from the end of this one, so pieces must appear in order
			// and cannot overlap. Continuing the example, "cd" is found at 3 and leftLineLim
			// becomes 5.
			leftLineLim = newLeftLineLim + patternSplit[i].length();
			// The piece runs into the reserved suffix. Example: pattern "a*bc*c" on "abc" gives
			// prefix limit 1 and suffix limit 2; "bc" ends at 3 > 2, so the match is rejected.
			if (leftLineLim > rightLineLim) {
				return false;
			}
		}

		// All pieces were found in order between the prefix and the suffix.
		return true;
	}

}
