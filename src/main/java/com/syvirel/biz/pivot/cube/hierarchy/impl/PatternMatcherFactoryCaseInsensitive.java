/*
 * Provides case-insensitive member-search matchers as a plugin keyed
 * MEMBERS_SEARCH_CASE_INSENSITIVE. Two hooks of the base factory return one of two matchers.
 * CaseInsensitivePatternMatcher is built from the pattern split into parts plus flags for a
 * leading or trailing asterisk. CaseInsensitiveEqualStringMatcher handles a single plain pattern.
 * The pattern matcher makes upper- and lower-case copies of every part once, and its indexOf,
 * startsWith and endsWith compare each source character against both copies, so the parts are
 * never recased during a search.
 */
package com.syvirel.biz.pivot.cube.hierarchy.impl;

/**
 * This {@link IPatternMatcherFactory} creates simple case insensitive matchers.
 *
 */
public class PatternMatcherFactoryCaseInsensitive extends APatternMatcherFactory {
    
	/** Serial Version UID */
	private static final long serialVersionUID = -6044539367742052895L;

	/** Plugin key */
	public static final String PLUGIN_KEY = "MEMBERS_SEARCH_CASE_INSENSITIVE";

	@Override
	protected APatternMatcher correctPatternMatcher(String pattern, String[] patternArray, boolean startsWithAsterisk, boolean endsWithAsterisk) {

		return new CaseInsensitivePatternMatcher(pattern, patternArray, startsWithAsterisk, endsWithAsterisk);
	}

	@Override
	protected APatternMatcher getCorrectEqualStringMatcher(String pattern) {
		return new CaseInsensitiveEqualStringMatcher(pattern);
	}

	@Override
	public String description() {
		return "A factory that creates simple case insensitive matchers";
	}

	@Override
	public Object key() {
		return PLUGIN_KEY;
	}

	protected static class CaseInsensitivePatternMatcher extends APatternMatcher {

		// Parts of the pattern
		protected final String[] patternArray;

		/**
		 * Uppercase pattern array
		 */
		protected final String[] patternArrayUpper;

		/**
		 * Lowercase pattern array
		 */
		protected final String[] patternArrayLower;

		// Start by an asterisk
		protected final boolean startsWithAsterisk;

		// End by an asterisk
		protected final boolean endsWithAsterisk;

		/**
		 * Case insensitive pattern matcher
		 * 
		 * @param pattern
		 *            Pattern String
		 * @param patternArray
		 *            Pattern array
		 * @param startsWithAsterisk
		 *            Starts with asterisk
		 * @param endsWithAsterisk
		 *            Ends with asterisk
		 */
		public CaseInsensitivePatternMatcher(String pattern, String[] patternArray, boolean startsWithAsterisk, boolean endsWithAsterisk) {
			super(pattern);

			this.patternArray = patternArray;
			this.startsWithAsterisk = startsWithAsterisk;
			this.endsWithAsterisk = endsWithAsterisk;

			// Each part is recased one char at a time with Character rather than
			// String.toUpperCase, so both copies keep the original length and index k points at
			// the same character in target, targetUpper and targetLower.
			this.patternArrayUpper = new String[patternArray.length];
			this.patternArrayLower = new String[patternArray.length];

			for (int i = 0; i < patternArray.length; i++) {
				String currStr = patternArray[i];
				char[] charArrayUpper = new char[currStr.length()];
				char[] charArrayLower = new char[currStr.length()];

				for (int j = 0; j < currStr.length(); j++) {

					charArrayUpper[j] = Character.toUpperCase(currStr.charAt(j));
					charArrayLower[j] = Character.toLowerCase(currStr.charAt(j));
				}

				this.patternArrayUpper[i] = new String(charArrayUpper);
				this.patternArrayLower[i] = new String(charArrayLower);
			}

		}

		@Override
		public boolean match(String string) {
			// Passes the precomputed cased arrays, together with the original parts and asterisk
			// flags, to the inherited match.
			return match(string, patternArray, patternArrayUpper, patternArrayLower, startsWithAsterisk, endsWithAsterisk);
		}

		@Override
		protected int indexOf(String source, String target, String targetUpper, String targetLower, int fromIndex) {
			int sourceCount = source.length();
			int targetCount = target.length();

			// A start index past the end follows String.indexOf: an empty target is found at the
			// source length, and anything else is not found.
			if (fromIndex >= sourceCount) {
				return (targetCount == 0 ? sourceCount : -1);
			}
			if (fromIndex < 0) {
				fromIndex = 0;
			}
			if (targetCount == 0) {
				return fromIndex;
			}

			char firstUpper = targetUpper.charAt(0);
			char firstLower = targetLower.charAt(0);

			// The last start index at which the whole target still fits; if the target is longer
			// than the source, max is negative, the loop never runs and -1 is returned.
			int max = sourceCount - targetCount;

			for (int i = fromIndex; i <= max; i++) {
				/* Look for first character. */
				if (Character.toUpperCase(source.charAt(i)) != firstUpper && Character.toLowerCase(source.charAt(i)) != firstLower) {
					// Skips ahead to the next candidate first character; if there is none, i
					// passes max and the check below skips the comparison.
					while (++i <= max && Character.toUpperCase(source.charAt(i)) != firstUpper && Character.toLowerCase(source.charAt(i)) != firstLower)
						;
				}

				/* Found first character, now look at the rest of the target */
				if (i <= max) {
					int j = i + 1;
					int end = j + targetCount - 1;
					// Compares the remaining target characters from k 1 and stops at the first
					// mismatch, so j reaches end only when all of them match.
					for (int k = 1; j < end && (Character.toUpperCase(source.charAt(j)) == targetUpper.charAt(k) || Character.toLowerCase(source.charAt(j)) == targetLower
							.charAt(k)); j++, k++)
						;

					if (j == end) {
						/* Found whole string. */
						return i;
					}
				}
			}

			return -1;
		}

		@Override
		protected boolean startsWith(String line, String prefix, String prefixUpper, String prefixLower) {
			return startsWith(line, prefix, prefixUpper, prefixLower, 0);
		}

		/**
		 * Checks each character of prefix against line from toffset using both cased copies; a
		 * prefix longer than the rest of the line fails the range check.
		 */
		protected boolean startsWith(String line, String prefix, String prefixUpper, String prefixLower, int toffset) {
			int to = toffset;
			int po = 0;
			int pc = prefix.length();
			// Note: toffset might be near -1>>>1.
			if ((toffset < 0) || (toffset > line.length() - pc)) {
				return false;
			}
			while (--pc >= 0) {
				if (Character.toUpperCase(line.charAt(to)) != prefixUpper.charAt(po) && Character.toLowerCase(line.charAt(to)) != prefixLower.charAt(po)) {
					return false;
				}
				to++;
				po++;
			}
			return true;
		}

		@Override
		protected boolean endsWith(String line, String suffix, String suffixUpper, String suffixLower) {
			// Tests the suffix as a prefix at the last offset where it fits; if the suffix is
			// longer than the line, that offset is negative and the range check returns false.
			return startsWith(line, suffix, suffixUpper, suffixLower, line.length() - suffix.length());
		}
	}

	/**
	 * In case the search pattern doesn't contain any '*', we only require an
	 * {@link String#equalsIgnoreCase}
	 */
	public static class CaseInsensitiveEqualStringMatcher extends APatternMatcher {

		/**
		 * Constructor for {@link CaseInsensitiveEqualStringMatcher}
		 * 
		 * @param pattern
		 *            Pattern {@link String}
		 */
		public CaseInsensitiveEqualStringMatcher(String pattern) {
			// The null check runs after super, so APatternMatcher receives the pattern before it
			// is rejected.
			super(pattern);

			if (null == pattern) {
				throw new IllegalArgumentException("null");
			}
		}

		@Override
		public boolean match(String value) {
			// This comparison alone decides a match; it does not call the helper overrides below,
			// which report not found.
			return this.pattern.equalsIgnoreCase(value);
		}

		@Override
		protected int indexOf(String source, String target, String targetUpper, String targetLower, int fromIndex) {
			return -1;
		}

		@Override
		protected boolean startsWith(String line, String prefix, String prefixUpper, String prefixLower) {
			return false;
		}

		@Override
		protected boolean endsWith(String line, String suffix, String suffixUpper, String suffixLower) {
			return false;
		};
	}

}
