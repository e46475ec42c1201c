package com.syvirel.biz.pivot.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.ILocationPattern;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;

/**
 * Tests the patterns of the range coordinates of locations, and the locations they generate.
 */
public class LocationPatternTest {

	/** [AllMember, (EUR|USD)] | [2024, *] */
	private static ILocation rangeLocation() {
		return new Location(new Object[][] {
				{ "AllMember", Arrays.asList("EUR", "USD") },
				{ "2024", null } });
	}

	@Test
	public void testRangeCoordinatesArePositionsInOrder() {
		final ILocationPattern pattern = new LocationPattern(rangeLocation());
		assertEquals(2, pattern.getPatternCount());
		assertEquals(0, pattern.getHierarchy(0));
		assertEquals(1, pattern.getLevel(0));
		assertEquals(1, pattern.getHierarchy(1));
		assertEquals(1, pattern.getLevel(1));
		assertEquals(-1, pattern.getPatternIndex(0, 0));
		assertEquals(1, pattern.getPatternIndex(1, 1));
		assertTrue(pattern.coversAllRangeCoords());
		// A mask leaving a range coordinate out does not cover it
		assertFalse(new LocationPattern(rangeLocation(), new boolean[][] { { false, true }, { false, false } }).coversAllRangeCoords());
	}

	@Test
	public void testGeneratedLocationsEqualPlainLocations() {
		final ILocationPattern pattern = new LocationPattern(rangeLocation());
		final ILocation generated = pattern.generate(new Object[] { "EUR", "Q1" });
		final ILocation expected = new Location(new Object[][] { { "AllMember", "EUR" }, { "2024", "Q1" } });
		assertTrue(LocationUtil.equals(expected, generated));
		assertFalse(generated.isRange());
		assertArrayEquals(new Object[] { "EUR", "Q1" }, pattern.extractValues(expected));
	}

	@Test
	public void testContainsAndIntersect() {
		final ILocationPattern pattern = new LocationPattern(rangeLocation());
		assertTrue(pattern.contains(new Location(new Object[][] { { "AllMember", "USD" }, { "2024", "Q3" } })));
		// Outside the collection
		assertFalse(pattern.contains(new Location(new Object[][] { { "AllMember", "JPY" }, { "2024", "Q3" } })));
		// A fixed coordinate differs
		assertFalse(pattern.contains(new Location(new Object[][] { { "AllMember", "USD" }, { "2023", "Q3" } })));

		final ILocation narrower = new Location(new Object[][] {
				{ "AllMember", Arrays.asList("USD", "JPY") },
				{ "2024", "Q2" } });
		final ILocation intersection = pattern.intersect(narrower);
		assertEquals(List.of("USD"), intersection.getCoordinate(0, 1));
		assertEquals("Q2", intersection.getCoordinate(1, 1));
		assertNull(pattern.intersect(new Location(new Object[][] { { "AllMember", "JPY" }, { "2024", "Q2" } })));
	}

}
