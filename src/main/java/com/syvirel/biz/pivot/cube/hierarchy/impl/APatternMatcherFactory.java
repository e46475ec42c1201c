package com.syvirel.biz.pivot.cube.hierarchy.impl;

import com.syvirel.biz.pivot.cube.hierarchy.IPatternMatcher;
import com.syvirel.biz.pivot.cube.hierarchy.IPatternMatcherFactory;
import com.syvirel.fwk.types.impl.PluginValue;

import java.util.regex.Pattern;

/**
 * Abstract {@link IPatternMatcherFactory} implementation that returns the correct {@link APatternMatcher} for a given pattern.
 *
 */
public abstract class APatternMatcherFactory extends PluginValue implements IPatternMatcherFactory {

	/**
	 * The asterisk character.
	 */
	public static final String ASTERISK = "*";

	/**
	 * A pattern that matches one or more {@link #ASTERISK}.
	 */
	protected static final Pattern MULTIPLE_ASTERISK_PATTERN = Pattern.compile("\\*+");
	/**
	 * A pattern that matches {@link #ASTERISK}.
	 */
	protected static final Pattern SINGLE_ASTERISK_PATTERN = Pattern.compile("\\*");

	/**
	 * A MatchAllStringMatcher.
	 */
	public static class MatchAllStringMatcher implements IPatternMatcher {
		/**
		 * The singleton instance of this match all matcher.
		 */
		public static final MatchAllStringMatcher INSTANCE = new MatchAllStringMatcher();

		/**
		 * Protected so that INSTANCE is the usual instance; match-all needs no state.
		 */
		protected MatchAllStringMatcher() {
			super();
		}

		@Override
		public boolean match(String line) {
			return true;
		}

		@Override
		public String getPattern() {
			return ASTERISK;
		}
	}

	@Override
	public IPatternMatcher create(String pattern) {
		if (null == pattern) {
			throw new IllegalArgumentException("The pattern cannot be null");
		}
		// Collapses runs, so "a**b" becomes "a*b". This keeps the split from yielding empty middle
		// pieces.
		pattern = MULTIPLE_ASTERISK_PATTERN.matcher(pattern).replaceAll(ASTERISK);

		if (pattern.contains(ASTERISK)) {
			boolean startsWithAsterisk = pattern.startsWith(ASTERISK);
			boolean endsWithAsterisk = pattern.endsWith(ASTERISK);

			// After collapsing, any all-asterisk pattern such as "***" is just "*", which matches
			// everything.
			if (pattern.length() == 1) {
				return MatchAllStringMatcher.INSTANCE;
			}

			// Pattern.split keeps a leading empty piece but drops trailing ones. Example:
			// "*ab*cd*" gives ["", "ab", "cd"]. This is why the start and end flags are passed
			// separately.
			String[] patternArray = SINGLE_ASTERISK_PATTERN.split(pattern);
			return correctPatternMatcher(pattern, patternArray, startsWithAsterisk, endsWithAsterisk);
		} else {
			// No asterisk, including the empty pattern, means an exact comparison.
			return getCorrectEqualStringMatcher(pattern);
		}
	}

	/**
	 * Gets the correct {@link APatternMatcher}.
	 *
	 * @param pattern                The pattern for which to get a correct {@link APatternMatcher}.
	 * @param patternSplit          The pattern splitted by {@link #ASTERISK}.
	 * @param patternStartsWithAsterisk True if the pattern starts with {@link #ASTERISK}.
	 * @param patternEndsWithAsterisk True if the pattern ends with {@link #ASTERISK}.
	 * @return The correct {@link APatternMatcher}.
	 */
	protected abstract APatternMatcher correctPatternMatcher(String pattern, String[] patternSplit,
			boolean patternStartsWithAsterisk, boolean patternEndsWithAsterisk);

	/**
	 * Gets the correct {@link APatternMatcher} when there is no {@link #ASTERISK}.
	 *
	 * @param pattern                the pattern for which to get the correct equal string matched.
	 * @return The correct equal string matcher.
	 */
	protected abstract APatternMatcher getCorrectEqualStringMatcher(String pattern);
}
