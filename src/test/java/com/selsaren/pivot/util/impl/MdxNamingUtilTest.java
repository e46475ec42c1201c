/*
 * Checks that escapeAndAppend with a null builder still returns the escaped text, with the closing
 * bracket doubled: Price]EUR gives Price]]EUR.
 */
package com.selsaren.pivot.util.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * Tests {@link MdxNamingUtil}.
 */
public class MdxNamingUtilTest {

	@Test
	void escapingWithoutABuilderReturnsTheEscapedName() {
		assertEquals("Price]]EUR", MdxNamingUtil.escapeAndAppend("Price]EUR", null).toString());
	}
}
