package com.syvirel.biz.pivot.cube.hierarchy.impl;

/**
 * This {@link IPatternMatcherFactory} creates simple case sensitive matchers.
 * 
 */
public class PatternMatcherFactoryCaseSensitive extends APatternMatcherFactory {
    
	/** Serial Version UID */
	private static final long serialVersionUID = -9172690689456131872L;

	/** Plugin Key */
	public static final String PLUGIN_KEY = "MEMBERS_SEARCH_CASE_SENSITIVE";

	@Override
	protected APatternMatcher correctPatternMatcher(String pattern, String[] patternArray, boolean startsWithAsterisk, boolean endsWithAsterisk) {
		return new CaseSensitivePatternMatcher(pattern, patternArray, startsWithAsterisk, endsWithAsterisk);
	}

	@Override
	protected APatternMatcher getCorrectEqualStringMatcher(String pattern) {
		return new CaseSensitiveEqualStringMatcher(pattern);
	}

	@Override
	public Object key() {
		return PLUGIN_KEY;
	}

	@Override
	public String description() {
		return "A factory that creates simple case sensitive matchers";
	}

	/**
	 * Matcher for patterns with asterisks that compares characters exactly through the standard
	 * String methods.
	 */
	protected static class CaseSensitivePatternMatcher extends APatternMatcher {

		// Parts of the pattern
		protected final String[] patternArray;

		// Start by an asterisk
		protected final boolean startsWithAsterisk;

		// End by an asterisk
		protected final boolean endsWithAsterisk;

		/**
		 * Case sensitive pattern matcher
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
		public CaseSensitivePatternMatcher(String pattern, String[] patternArray, boolean startsWithAsterisk, boolean endsWithAsterisk) {
			super(pattern);
			this.patternArray = patternArray;
			this.startsWithAsterisk = startsWithAsterisk;
			this.endsWithAsterisk = endsWithAsterisk;
		}

		@Override
		public boolean match(String string) {
			// Passes null upper and lower arrays because the case-sensitive helpers ignore them.
			return match(string, patternArray, null, null, startsWithAsterisk, endsWithAsterisk);
		}

		@Override
		protected int indexOf(String source, String target, String targetUpper, String targetLower, int fromIndex) {
			return source.indexOf(target, fromIndex);
		}

		@Override
		protected boolean startsWith(String line, String prefix, String prefixUpper, String prefixLower) {
			return line.startsWith(prefix);
		}

		@Override
		protected boolean endsWith(String line, String suffix, String suffixUpper, String suffixLower) {
			return line.endsWith(suffix);
		}

	}

	/**
	 * In case the search pattern doesn't contain any "*", we only require an
	 * {@link String#equals}
	 */
	public static class CaseSensitiveEqualStringMatcher extends APatternMatcher {

		/**
		 * Constructor for {@link CaseSensitiveEqualStringMatcher}
		 * 
		 * @param pattern
		 *            Pattern {@link String}
		 */
		public CaseSensitiveEqualStringMatcher(String pattern) {
			super(pattern);

			// Rejected here so that match can call equals on the pattern without a null check.
			if (null == pattern) {
				throw new IllegalArgumentException("null");
			}
		}

		@Override
		public boolean match(String value) {
			// Returns false for a null value.
			return this.pattern.equals(value);
		}

		@Override
		protected int indexOf(String source, String target, String targetUpper, String targetLower, int fromIndex) {
			// These helpers play no part in the whole-string match and always report no match.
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
