package com.syvirel.biz.pivot.cube.hierarchy.impl;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syvirel.biz.pivot.cube.hierarchy.IPatternMatcher;

import org.junit.jupiter.api.Test;

/**
 * Tests the member names that the matchers of search patterns accept.
 */
public class PatternMatcherTest {

	@Test
	public void testAPrefixAndASuffixNeedTheirOwnCharacters() {
		final IPatternMatcher matcher = new PatternMatcherFactoryCaseSensitive().create("ab*ba");
		assertTrue(matcher.match("abba"));
		assertFalse(matcher.match("aba"));
	}

	@Test
	public void testACaseInsensitiveSearchFindsAFirstCharacterMatchedByOneCaseForm() {
		// The final sigma has the upper-case form of the pattern's sigma, but its own lower-case form.
		final IPatternMatcher matcher = new PatternMatcherFactoryCaseInsensitive().create("*\u03c3*");
		assertTrue(matcher.match("\u03c2"));
	}

}
